package de.elbevia.ccuser2.persistence;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import de.elbevia.ccuser2.CcUser2ConfigProperties;
import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.authorization.permission.CcUser2Permission;
import de.elbevia.ccuser2.comparator.CcUser2Comparator;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidTokenException;
import de.elbevia.ccuser2.exceptions.CcUser2MembershipException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.essc.util.GenLog;

/**
 * Keeps the GuavaCache and the persistence handler in step for users, roles, memberships, IP
 * addresses, tokens and permissions. Ids are checked against the cache only. Most writes go to
 * storage first, and the object storage returns is what gets put into the cache, so the cache
 * holds what was actually stored. Nothing works until init has run, because the cache and handler
 * stay null until then.
 */
public class CcUser2DataCacheWorker {

    private ICcUser2PersistenceHandler persistenceHandler = null;

    private GuavaCache                 cache              = null;

    private CcUser2ConfigProperties    props              = null;

    protected CcUser2DataCacheWorker(CcUser2ConfigProperties props) {
        super();
        this.props = props;
    }

    /**
     * initialize cache.
     *
     * @param persistenceHandler
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException 
     * @pre ---
     *
     */
    protected void init(ICcUser2PersistenceHandler persistenceHandler) throws CcUser2InvalidIdException,
        CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        // The handler must be set before the cache loads from it.
        this.persistenceHandler = persistenceHandler;
        cache = new GuavaCache(props);
        cache.init(persistenceHandler);
    }

    /**
     * change results back to default.
     *
     * @pre ---
     *
     */
    protected void shutdown() {

        // Only resets the cache through setDefaults. The handler and cache fields stay set.
        cache.setDefaults();
    }

    /**
     * @param id
     * @param authToken
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     * @pre ---
     *
     */
    protected void addUserToken(CcUser2RealmId id, String authToken) throws CcUser2InvalidIdException,
        CcUser2IllegalArgumentException, CcUser2PersistenceDataException, ExecutionException {
        // The token is written to storage first. Then the cache's token entry is updated, and then
        // the cached user object is replaced with the stored one.
        if (hasUser(id)) {
            // load CcUser2UserDAO and set authToken.
            CcUser2UserDAO userObj = getUser(id);
            userObj.setToken(authToken);
            // store persistent
            CcUser2UserDAO storedObj = persistenceHandler.updateUserAtStorage(id, userObj);
            // update cache token
            cache.addUserToken(id, authToken);
            // store CcUser2UserDAO returned by the persistence layer in cache.

            cache.updateUserObj(id, storedObj);
        }
        else {
            throw new CcUser2InvalidIdException(id.getId());
        }

    }

    /**
     * @param id
     * @param ipaddr
     * @throws ExecutionException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException 
     * @pre ---
     *
     */
    protected void removeUserIp(CcUser2RealmId id, String ipaddr) throws ExecutionException,
        CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {

        // Storage and the cached user object are updated before the IP is dropped from the cache's
        // IP index.
        CcUser2UserDAO u = getUser(id);
        u.removeIpAddress(ipaddr);
        updateUserObjInCache(id, persistenceHandler.updateUserAtStorage(id, u));
        this.cache.removeUserIp(id, ipaddr);
    }

    /**
     * @param id
     * @param ipaddr
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws ExecutionException
     * @throws CcUser2IllegalArgumentException
     * @pre ---
     *
     */
    protected void addUserIp(CcUser2RealmId id, String ipaddr) throws CcUser2InvalidIdException,
        CcUser2PersistenceDataException, ExecutionException, CcUser2IllegalArgumentException {
        
        // move IP to new user.
        CcUser2UserDAO userOld = addUserIpInCache(id, ipaddr);
        // store changes if user has been changed
        if (null != userOld) {
            updateUserObjInCache(userOld.getRealmId(), persistenceHandler.updateUser(userOld.getRealmId(), userOld));
        }
        
        // Read only after the move, so this copy reflects the cache after cache.addUserIp.
        CcUser2UserDAO u = getUser(id);
        u.addIpAddress(ipaddr);
        updateUserObjInCache(id, persistenceHandler.updateUserAtStorage(id, u));
    }
    /**
     * @param id
     * @param ipaddr
     * @return
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws ExecutionException
     * @throws CcUser2IllegalArgumentException
     * @pre ---
     *
     */
    private CcUser2UserDAO addUserIpInCache(CcUser2RealmId id, String ipaddr) throws CcUser2InvalidIdException,
        CcUser2PersistenceDataException, ExecutionException, CcUser2IllegalArgumentException {
        CcUser2UserDAO oldUser = null;
        // The lookup has to happen before cache.addUserIp below. Afterwards the IP would already
        // map to id, and the previous owner could no longer be found.
        CcUser2RealmId ownerId = this.cache.getUserIdByIp(ipaddr);
        
        // An IP that already belongs to id, or to nobody, needs no move, and null is returned.
        // Otherwise the previous owner is returned with the IP taken off its address list. The
        // caller must store that object, because nothing here writes it back.
        if ((ownerId != null) && (!ownerId.equals(id))) {
            
            oldUser = getUser(ownerId);// oldUser != null means, that user has to be stored.
            oldUser.removeIpAddress(ipaddr);
        }
        this.cache.addUserIp(id, ipaddr);
        return oldUser;
    }

    /**
     * @param ip
     * @return
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException 
     * @pre ---
     *
     */
    protected CcUser2RealmId getUserIdByIp(String ip) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        CcUser2RealmId userId = this.cache.getUserIdByIp(ip);
        if (userId != null) {
            return userId;
        }
        else {
            throw new CcUser2InvalidIdException(CcUser2InvalidIdException.UNKNOWN_ID, ip);
        }

    }

    /**
     *
     * @param id
     * @return name
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     * @throws CcUser2IllegalArgumentException 
     */
    protected String getNameFromId(CcUser2RealmId id) throws CcUser2InvalidIdException, ExecutionException,
        CcUser2IllegalArgumentException {
        // Role ids are checked before user ids. An id known as neither throws with UNKNOWN_ID.
        String result = "";
        if (hasRole(id)) {
            result = getRole(id).getName();
        }
        else if (hasUser(id)) {
            result = getUser(id).getName();
        }
        else {
            throw new CcUser2InvalidIdException(CcUser2InvalidIdException.UNKNOWN_ID, id.getId());
        }
        return result;
    }

    /**
     *
     * @param token
     * @return
     * @throws CcUser2InvalidTokenException
     * @throws CcUser2IllegalArgumentException 
     * @throws ExecutionException 
     */
    protected CcUser2UserDAO getUserByToken(String token) throws CcUser2InvalidTokenException, CcUser2IllegalArgumentException, ExecutionException {
        // A token with no cached user throws CcUser2InvalidTokenException. If building the
        // returned DAO fails with CcUser2InvalidIdException, the method returns null instead.
        CcUser2UserDAO dao = this.cache.getUserByToken(token);
        if (dao != null) {
            try {
                return new CcUser2UserDAO(dao);
            }
            catch (CcUser2InvalidIdException e) {
                e.printStackTrace();
                return null;
            }
        }
        else {
            throw (new CcUser2InvalidTokenException());
        }

    }

    /**
     *
     * @param id
     * @param role
     */
    protected void updateRoleObjInCache(CcUser2RealmId id, CcUser2RoleDAO role) {
        this.cache.updateRoleObj(id, role);
    }

    /**
     *
     * @param id
     * @param role
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     * @throws CcUser2MembershipException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     */
    protected CcUser2RoleDAO updateRole(CcUser2RealmId id, CcUser2RoleDAO role) throws CcUser2InvalidIdException,
        CcUser2IllegalArgumentException, ExecutionException, CcUser2MembershipException, CcUser2PersistenceDataException {
        // Replaces a role. Member ids are synced with the cache, and positive and negative
        // permission strings are normalised through CcUser2Permission before the role is stored.
        // If role.getMembers() is null, memberships are left as they are. getNegativePermissions()
        // and getPermissions() must be non-null, because they are iterated directly.
        if (hasRole(id)) {

            // update members.
            if (role.getMembers() != null) {

                // Every listed member is validated before any membership changes, so one unknown
                // user id aborts the update with nothing changed.
                for (String userIdAsString : role.getMembers()) {
                    if (!this.hasUser(new CcUser2RealmId(userIdAsString))) {
                        throw new CcUser2InvalidIdException(userIdAsString);
                    }
                }
                // delete users which were removed from role.
                for (String userIdAsString : this.getRoleUser(id)) {
                    if (!role.hasMember(new CcUser2RealmId(userIdAsString))) {
                        CcUser2RealmId userId = new CcUser2RealmId(userIdAsString);
                        CcUser2RealmId deleteId = this.cache.unassignUserFromRole(userId, id);
                        if (null != deleteId) {
                            this.persistenceHandler.deleteUserFromStorage(deleteId);
                        }
                    }
                }
                // add new role <-> user assignments.
                for (String userIdAsString : role.getMembers()) {
                    CcUser2RealmId userId = new CcUser2RealmId(userIdAsString);
                    if (!this.hasRoleMember(id, userId)) {
                        cache.assignUserToRole(userId, id);
                    }
                }
            }

            // assemble negative permissions
            List<String> negPermissionsAsString = new ArrayList<String>();
            // assemble negative permissions (1). parse 'old' permission. 
            for (String s : role.getNegativePermissions()) {
                if (s != null) {
                    // allways complete, a new permissionsobj will be created by every entry.
                    Iterators.addAll(negPermissionsAsString, new CcUser2Permission(this.props).getThisPermissionsAsSet(s).iterator());
                }
            }
            // add new negative permission in
            role.setNegativePermissions(negPermissionsAsString);

            // assemble permissions
            List<String> permissionsAsString = new ArrayList<String>();
            // assemble permissions (1) parse 'old' permission. 
            for (String s : role.getPermissions()) {
                if (s != null) {
                    // allways complete, a new permissionsobj will be created by every entry.
                    Iterators.addAll(permissionsAsString, new CcUser2Permission(this.props).getThisPermissionsAsSet(s).iterator());
                }
            }
            // add new permission in
            role.setPermissions(permissionsAsString);
           
            // Storage is written before the cache, and the cache receives the stored version.
            CcUser2RoleDAO cachedRole = persistenceHandler.updateRoleAtStorage(id, role);
            updateRoleObjInCache(id, cachedRole);
            return cachedRole;
        }
        else {
            throw (new CcUser2InvalidIdException(id.getId()));
        }
    }

    protected void updateUserObjInCache(CcUser2RealmId id, CcUser2UserDAO user) {
        this.cache.updateUserObj(id, user);
    }
    
    /**
     *
     * @param id
     * @param user
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     */
    protected CcUser2UserDAO updateUser(CcUser2RealmId id, CcUser2UserDAO user) throws CcUser2InvalidIdException,
        CcUser2IllegalArgumentException, CcUser2PersistenceDataException, ExecutionException {
        // The replacement's IP list is compared with the stored user's list. IPs only in the
        // stored list are dropped from the cache index and from the replacement. IPs only in the
        // replacement are moved away from whichever user held them. If the replacement's IP list
        // is null, IP mappings are left unchanged.
        if (hasUser(id)) {
                // delete/ add IP address of a user. Also IpAddr have to be added to new list of user.
                if (user.getIpAddresses() != null) {
                    List<String> usersToStoreIpAddr = user.getIpAddresses();
                    List<String> actualUserIpAddr = getUser(id).getIpAddresses();
                    for (String ipaddr : actualUserIpAddr) {
                        if (!usersToStoreIpAddr.contains(ipaddr)) {
                            // delete IP from cache.
                            this.cache.removeUserIp(id, ipaddr);
                            // delete IP from user.
                            user.removeIpAddress(ipaddr);
                        }
                    }
                    // add new IP to user.
                    for (String ipaddr : usersToStoreIpAddr) {
                        // A new IP may belong to another user. That user is stored without the IP
                        // before this user is written, the same way addUserIp does it.
                        if (!actualUserIpAddr.contains(ipaddr)) {
                            // move IP to new user.
                            CcUser2UserDAO userOld = addUserIpInCache(id, ipaddr);
                            // store changes if user has been changed
                            if (null != userOld) {
                                updateUserObjInCache(userOld.getRealmId(), persistenceHandler.updateUser(userOld.getRealmId(), userOld));
                            }
                            // store ip address to user.
                            user.addIpAddress(ipaddr);
                        }
                    }
                }
                
                // update storage
                CcUser2UserDAO cachedUser = persistenceHandler.updateUserAtStorage(id, user);
                updateUserObjInCache(id, cachedUser);
                return new CcUser2UserDAO(cachedUser);

        }
        else {
            throw (new CcUser2InvalidIdException(id.getId()));
        }
    }

    /**
     * Computes effective permissions for an explicit set of role ids in three passes: collect
     * positives, remove exact negatives, then remove positives that imply a negative. An empty set
     * yields an empty list. The result order is not defined because it comes from a HashSet. An
     * unknown role id throws from getRole.
     */
    protected List<String> assembleEffectiveUserPermissions(Set<CcUser2RealmId> roles) throws CcUser2IllegalArgumentException,
        CcUser2InvalidIdException {
        // fill list with permission
        Set<String> permissions = new HashSet<String>(); // only positive permissions
        Set<String> negPermissions = new HashSet<String>(); // only negative permissions

        // (1) add all permissions.
        for (CcUser2RealmId id : roles) {
            CcUser2RoleDAO roleDAO = getRole(id);
            if (roleDAO.isActive()) {
                Iterators.addAll(permissions, roleDAO.getPermissionsRAW().iterator());
            }
        }
        // (2) add all negative permissions.
        for (CcUser2RealmId id : roles) {
            CcUser2RoleDAO roleDAO = getRole(id);
            if (roleDAO.isActive()) {
                negPermissions.addAll(roleDAO.getNegativePermissionsRAW());
                //remove negative permissions by (wildcard like deleching) in positive permissions.
                Iterators.removeAll(permissions.iterator(), roleDAO.getNegativePermissionsRAW());
            }
        }
        // analyse negative permissions, "-" was removed.
        // check again for occurances of neg permission in Permission (anchor).
        for (Iterator<String> it = permissions.iterator(); it.hasNext();) {
            String p = it.next();
            CcUser2Permission permission = new CcUser2Permission(this.props, p);
            for (String n : negPermissions) {
                if (permission.implies(n)) {
                    it.remove();
                    break;
                }
            }
        }
        
        return new ArrayList<String>(permissions);
    }

    /**
     *
     * @param id
     * @return
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     * @throws CcUser2IllegalArgumentException
     */
    protected List<String> getUserEffectivePermissions(CcUser2RealmId id) throws CcUser2InvalidIdException,
        ExecutionException, CcUser2IllegalArgumentException {
        if (hasUser(id)) {
            // 1. fill list with permission
            Set<String> permissions = new HashSet<String>(); // only positive permissions
            Set<String> negPermissions = new HashSet<String>(); // only negative permissions
            Set<CcUser2RealmId> memberships = this.cache.getUserRoleIds(id);

            // 1.1 add all permissions.
            for (CcUser2RealmId roleId : memberships) {
                CcUser2RoleDAO roleDAO = getRole(roleId);
                if (roleDAO.isActive()) {
                    Iterators.addAll(permissions, roleDAO.getPermissionsRAW().iterator());
                }
            }
            // 1.2 add all negative permissions.
            for (CcUser2RealmId roleId : memberships) {
                CcUser2RoleDAO roleDAO = getRole(roleId);
                if (roleDAO.isActive()) {
                    negPermissions.addAll(roleDAO.getNegativePermissionsRAW());
                    //remove negative permissions by (wildcard like deleching) in positive permissions.
                    Iterators.removeAll(permissions.iterator(), roleDAO.getNegativePermissionsRAW());
                }
            }
            // 1.3 analyse negative permissions,"-" was removed.
            // check again for occurances of neg permission in Permission (anchor).
            for (Iterator<String> it = permissions.iterator(); it.hasNext();) {
                String p = it.next();
                CcUser2Permission permission = new CcUser2Permission(this.props, p);
                for (String n : negPermissions) {
                    if (permission.implies(n)) {
                        it.remove();
                        break;
                    }
                }
            }
            return new ArrayList<String>(permissions);
        }
        else {
            throw new CcUser2InvalidIdException(id.getId());
        }
    }

    /**
     * Returns a list with the user's permissions.
     *
     * <p>
     * <b>usage and invariants...</b>
     *
     *
     * @param id
     * @return
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     * @throws CcUser2IllegalArgumentException
     */
    protected List<String> getUserPermissions(CcUser2RealmId id) throws CcUser2InvalidIdException,
        ExecutionException, CcUser2IllegalArgumentException {
        // Positive permissions of the user's active roles only. No negatives are applied.
        if (hasUser(id)) {
            HashSet<String> permissions = new HashSet<String>();
            Set<CcUser2RealmId> memberships = this.cache.getUserRoleIds(id);
            for (CcUser2RealmId roleId : memberships) {
                CcUser2RoleDAO roleDAO = getRole(roleId);
                if (roleDAO.isActive()) {
                    Iterators.addAll(permissions, roleDAO.getPermissionsRAW().iterator());
                }
            }
            // return values back.
            return new ArrayList<String>(permissions);
        }
        else {
            throw new CcUser2InvalidIdException(id.getId());
        }
    }

    /**
     * @param id
     * @return
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     * @throws CcUser2IllegalArgumentException
     *
     */
    protected List<String> getUserNegativePermissions(CcUser2RealmId id) throws CcUser2InvalidIdException,
        ExecutionException, CcUser2IllegalArgumentException {
        // Negative permissions of the user's active roles, merged without duplicates.
        if (hasUser(id)) {
            HashSet<String> permissions = new HashSet<String>();
            Set<CcUser2RealmId> memberships = this.cache.getUserRoleIds(id);
            for (CcUser2RealmId roleId : memberships) {
                CcUser2RoleDAO roleDAO = getRole(roleId);
                if (roleDAO.isActive()) {
                    Iterators.addAll(permissions, roleDAO.getNegativePermissionsRAW().iterator());
                }
            }
            // return values back.
            return new ArrayList<String>(permissions);
        }
        else {
            throw new CcUser2InvalidIdException(id.getId());
        }
    }

    /**
     *
     * @param id
     * @return
     * @throws ExecutionException
     */
    protected boolean hasActiveRoles(CcUser2RealmId id) throws ExecutionException {
        return cache.hasActiveRoles(id);
    }

    /**
     * Returns a list with role's permission.
     *
     * <p>
     * <b>usage and invariants...</b>
     *
     *
     * @param id
     * @return
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     */
    protected List<String> getRolePermissions(CcUser2RealmId id) throws CcUser2InvalidIdException, ExecutionException {
        if (hasRole(id)) {
            return this.cache.getRole(id).getPermissionsSorted();
        }
        else {
            throw new CcUser2InvalidIdException(id.getId());
        }
    }

    /**
     * @param id
     * @return
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     *
     */
    protected List<String> getRoleNegativePermissions(CcUser2RealmId id) throws CcUser2InvalidIdException,
        ExecutionException {
        if (hasRole(id)) {
            return this.cache.getRole(id).getNegativePermissionsSorted();
        }
        else {
            throw new CcUser2InvalidIdException(id.getId());
        }
    }
    /**
     * Returns the role's permissions without its exact negative permissions.
     *
     * @param id
     * @return
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     *
     */
    protected List<String> getRoleEffectivePermissions(CcUser2RealmId id) throws CcUser2InvalidIdException,
        ExecutionException {
        if (hasRole(id)) {
            // Removes only exact string matches of the negatives, one occurrence each. Wildcard
            // implication and the role's active flag are not considered here.
            List<String> effectivePermissions = Lists.newArrayList(this.cache.getRole(id).getPermissionsRAW());
            
            Iterator<String> iter = Lists.newArrayList(this.cache.getRole(id).getNegativePermissionsRAW()).iterator();
            while (iter.hasNext()) {
                effectivePermissions.remove(iter.next());
            }
            
            return effectivePermissions;
        }
        else {
            throw new CcUser2InvalidIdException(id.getId());
        }
    }

    /**
     * Returns, whether database contains user with id.
     *
     * <p>
     * <b>usage and invariants...</b>
     *
     * @param id
     * @return
     */
    protected boolean hasUser(CcUser2RealmId id) throws ExecutionException {
        return this.cache.hasUser(id);
    }

    /**
     * Returns, whether database contains role with id.
     *
     * <p>
     * <b>usage and invariants...</b>
     *
     * @param id
     * @return
     */
    protected boolean hasRole(CcUser2RealmId id) {
        return this.cache.hasRole(id);
    }

    /**
     * Returns, whether database contains any role.
     *
     * <p>
     * <b>usage and invariants...</b>
     *
     * @return
     */
    protected boolean hasAnyRoles() {
        return this.cache.hasAnyRoles();
    }

    /**
     * Creates new role in cache.
     *
     * <p>
     * <b>usage and invariants...</b>
     *
     *
     * @param id
     * @param name
     * @param description
     * @param active
     * @return
     * @pre id is a valid RealmId, name not null or empty
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException 
     */
    protected CcUser2RoleDAO createRole(CcUser2RealmId id, String name, String description, boolean active) throws CcUser2InvalidIdException,
        CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
        // Only role ids are checked here. The stored role, stamped with the current time as its
        // last change, is cached, and a new DAO built from it is returned.
        if (!hasRole(id)) {
            CcUser2RoleDAO role = this.persistenceHandler.writeRoleToStorage(id, name, description,
                System.currentTimeMillis(), /* lastchange */
                active);

            this.cache.addRole(id, role);
            return new CcUser2RoleDAO(role);
        }
        else {
            throw new CcUser2InvalidIdException(CcUser2InvalidIdException.DUPLICATED_ID, id.getId());

        }
    }
    /**
     * Creates a copy of role and store this copy in cache.
     *
     * <p>
     * <b>usage and invariants...</b>
     *
     *
     * @param oldRoleId
     * @param newRoleId
     * @param name
     * @param description
     * @param copyMember
     * @param copyPermissions
     * @return
     * @pre oldRoleId, newRoleId is a valid RealmId, name not null or empty
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2MembershipException
     * @throws ExecutionException
     */
    protected CcUser2RoleDAO copyRole(CcUser2RealmId oldRoleId, CcUser2RealmId newRoleId, String name, String description, boolean copyMember, boolean copyPermissions) throws CcUser2InvalidIdException,
        CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2MembershipException, ExecutionException {
        // The persistence layer copies the role. If copyMember is set, the old role's current
        // users are then assigned to the new role in the cache. newRoleId must be unused by any
        // role or user.
        if (hasRole(oldRoleId)) {
            if (isIdUnique(newRoleId)) {
                CcUser2RoleDAO newRole = persistenceHandler.copyRoleAtStorage(getRole(oldRoleId), newRoleId.getId(), name, description, copyMember, copyPermissions);
                this.cache.addRole(newRoleId, newRole);

                // add user to new role
                if (copyMember) {
                    List<String> listOfUser = getRoleUser(oldRoleId);

                    if (listOfUser != null) {
                        for (String user : listOfUser) {
                            CcUser2RealmId realmId = new CcUser2RealmId(user);
                            this.cache.assignUserToRole(realmId, newRoleId);
                        }
                    }
                }
                return new CcUser2RoleDAO(newRole);
            }
            else {
                throw new CcUser2InvalidIdException(newRoleId.getId());

            }
        }
        else {
            throw new CcUser2InvalidIdException(oldRoleId.getId());
        }
    }

    /**
     * @param oldUserId
     * @param newUserId
     * @param name
     * @param fullname
     * @return
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     * @throws ExecutionException
     * @pre ---
     *
     */
    protected CcUser2UserDAO copyUser(CcUser2RealmId oldUserId, CcUser2RealmId newUserId, String name, String fullname) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException, ExecutionException {
        // The new user gets the same role memberships as oldUserId. newUserId must be unused by
        // any role or user.
        if (hasUser(oldUserId)) {
            if (isIdUnique(newUserId)) {
                List<CcUser2RoleDAO> roleList = new ArrayList<CcUser2RoleDAO>();
                List<CcUser2RoleDAO> listOfOldRoleDAO = new ArrayList<CcUser2RoleDAO>();
                //1) collect all roles of the old user.
                for (String roleIdAsString : getUserRoles(oldUserId)) {
                    CcUser2RoleDAO roleDAO = getRole(new CcUser2RealmId(roleIdAsString));
                    listOfOldRoleDAO.add(roleDAO);
                    roleList.add(roleDAO);
                }

                //2) creating new user and store new information in cache.
                CcUser2UserDAO newUser = persistenceHandler.copyUserAtStorage(getUser(oldUserId), roleList, newUserId.getId(), name, fullname);
                addUser(newUserId, newUser, listOfOldRoleDAO);
                return new CcUser2UserDAO(newUser);
            }
            else {
                throw new CcUser2InvalidIdException(newUserId.getId());
            }
        }
        else {
            throw new CcUser2InvalidIdException(oldUserId.getId());
        }
    }

    /**
     * @param newUserId
     * @param persistentUser
     * @param listOfRoleDAO
     * @throws ExecutionException  
     * @throws CcUser2InvalidIdException 
     * @pre ---
     *
     */
    private void addUser(CcUser2RealmId newUserId, CcUser2UserDAO persistentUser, List<CcUser2RoleDAO> listOfRoleDAO) throws ExecutionException, CcUser2InvalidIdException {
        //1) add user to cache.
        cache.addUser(newUserId, persistentUser, listOfRoleDAO);
    }

    /**
     * Creates a new user, in case role id exists. If User was created, gets real back. At exception,
     * null is returned.
     *
     * <p>
     * <b>usage and invariants...</b>
     *
     *
     * @param roleId
     * @param id
     * @param name
     * @param description
     * @param password
     * @param active
     * @return null or created User DAO.
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException 
     */
    protected CcUser2UserDAO createUser(CcUser2RealmId roleId, CcUser2RealmId id, String name, String description, String password, boolean active)
        throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        // Checks run in this order: the role exists, the id is used by no role and no user, and
        // the user is not already a member. An ExecutionException from the cache is printed and
        // turns into a null return instead of being thrown.
        try {
            if (hasRole(roleId)) {
                if (isIdUnique(id)) {
                    // Rejects the id if it is already listed as a member of the role.
                    if (!hasRoleMember(roleId, id)) {

                        CcUser2RoleDAO roleDAO = getRole(roleId);

                        // source roleId may vary, when clone user is created.
                        CcUser2UserDAO persistentUser = this.persistenceHandler.writeUserToStorage(roleDAO, id, name,
                            description, password, System.currentTimeMillis(), active);
                        // add user from persistent storage to cache.
                        cache.addUser(id, persistentUser, roleDAO.getRealmId());
                        return new CcUser2UserDAO(persistentUser);
                    }
                    else {

                        throw new CcUser2InvalidIdException(id.getId());

                    }
                }
                else {
                    throw new CcUser2InvalidIdException(CcUser2InvalidIdException.DUPLICATED_ID, id.getId());
                }
            }
            else {
                throw new CcUser2InvalidIdException(roleId.getId());
            }

        }
        catch (ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns boolean if User or Role Id is 'free' (unique).
     * <p>
     *
     * @param id
     * @return
     * @throws ExecutionException
     * @pre ---
     *
     */
    private boolean isIdUnique(CcUser2RealmId id) throws ExecutionException {
        // Roles and users share one id space, so an id counts as taken if either kind uses it.
        return (hasRole(id) || hasUser(id)) ? false : true;
    }

    /**
     * Returns a read-only-role Class (CcUser2RoleDAO).
     *
     * <p>
     * <b>usage and invariants...</b>
     *
     * @param roleId
     * @return CcUser2RoleDAO
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    protected CcUser2RoleDAO getRole(CcUser2RealmId roleId) throws CcUser2InvalidIdException,
        CcUser2IllegalArgumentException {

        // An ExecutionException from the cache is printed and reported as
        // CcUser2InvalidIdException for this id, so callers see a single exception type.
        try {
            if (hasRole(roleId)) {
                return new CcUser2RoleDAO(this.cache.getRole(roleId));
            }
            else {
                throw new CcUser2InvalidIdException(roleId.getId());
            }
        }
        catch (ExecutionException e) {
            e.printStackTrace();
            throw new CcUser2InvalidIdException(roleId.getId());
        }

    }

    /**
     * Returns a map of all system roles.
     *
     * <p>
     * <b>usage and invariants...</b>
     *
     * @return CcUser2RoleDAO
     * @throws ExecutionException
     */
    protected HashMap<String, CcUser2RoleDAO> getAllRoles() throws ExecutionException {
        return this.cache.getAllRoles();
    }

    /**
     * @param id
     * @param name
     * @return
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws ExecutionException
     * @pre ---
     *
     */
    protected String getAttributeValue(CcUser2RealmId id, String name) throws CcUser2InvalidIdException,
        CcUser2IllegalArgumentException, ExecutionException {
        // As in getNameFromId, a role with this id takes precedence over a user.
        if (hasRole(id)) {
            return getRole(id).getAttribute(name);
        }
        else if (hasUser(id)) {
            return getUser(id).getAttribute(name);
        }
        else {
            throw new CcUser2InvalidIdException(id.getId());
        }
    }

    /**
     * @param id
     * @param name
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     * @throws ExecutionException
     * @pre ---
     *
     */
    protected boolean removeAttribute(CcUser2RealmId id, String name) throws CcUser2InvalidIdException,
        CcUser2IllegalArgumentException, CcUser2PersistenceDataException, ExecutionException {
        // Returns the result of removeAttribute on the role or user. The object is still written
        // back to storage and the cache either way.
        if (hasRole(id)) {
            CcUser2RoleDAO roleObj = getRole(id);
            boolean removed = roleObj.removeAttribute(name);
            CcUser2RoleDAO roleObjFromStorage = this.persistenceHandler.updateRoleAtStorage(id, roleObj);
            updateRoleObjInCache(id, roleObjFromStorage);
            return removed;
        }
        else if (hasUser(id)) {
            CcUser2UserDAO userObj = getUser(id);
            boolean removed = userObj.removeAttribute(name);
            CcUser2UserDAO userObjFromStorage = this.persistenceHandler.updateUserAtStorage(id, userObj);
            updateUserObjInCache(id, userObjFromStorage);
            return removed;
        }
        else {
            throw new CcUser2InvalidIdException(id.getId());
        }
    }

    /**
     * @param id
     * @param name
     * @param content
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException 
     * @throws CcUser2PersistenceDataException 
     * @throws ExecutionException 
     * @pre ---
     *
     */
    public void setAttribute(CcUser2RealmId id, String name, String content) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException, ExecutionException {
        // The changed object is stored, and the cache then holds the version storage returned.
        if (hasRole(id)) {
            CcUser2RoleDAO roleObj = getRole(id);
            roleObj.setAttribute(name, content);
            CcUser2RoleDAO roleObjFromStorage = this.persistenceHandler.updateRoleAtStorage(id, roleObj);
            updateRoleObjInCache(id, roleObjFromStorage);
        }
        else if (hasUser(id)) {
            CcUser2UserDAO u = getUser(id);
            u.setAttribute(name, content);
            CcUser2UserDAO userObjFromStorage = this.persistenceHandler.updateUserAtStorage(id, u);
            updateUserObjInCache(id, userObjFromStorage);
        }
        else {
            throw new CcUser2InvalidIdException(id.getId());
        }
    }

   
    /**
     * @param userId
     * @return
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     * @pre ---
     *
     */
    protected HashMap<String, CcUser2RoleDAO> getAllRoles(CcUser2RealmId userId) throws CcUser2InvalidIdException,
        ExecutionException {

        // An ExecutionException is printed and yields an empty map, so callers cannot tell it
        // apart from a user with no roles.
        if (hasUser(userId)) {
            try {
                return this.cache.getAllRoles(userId);
            }
            catch (ExecutionException e) {
                e.printStackTrace();
                return new HashMap<String, CcUser2RoleDAO>();
            }
        }
        else {

            throw new CcUser2InvalidIdException(userId.getId());

        }
    }

    /**
     * @param newVersion
     * @throws ExecutionException 
     * @throws CcUser2PersistenceDataException 
     * @throws CcUser2IllegalArgumentException 
     * @throws CcUser2MembershipException 
     * @throws CcUser2InvalidIdException 
     *
     */
    protected void setDataBaseVersionForAll(float newVersion) throws ExecutionException, CcUser2MembershipException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2InvalidIdException {
        // update version of all roles

        for (CcUser2RoleDAO roleDAO : this.cache.getAllRoles().values()) {
            if ((roleDAO.getVersion() < newVersion)) {
                roleDAO.setVersion(newVersion);
                // store data to cache and persistent layer.
                updateRole(roleDAO.getRealmId(), roleDAO);
            }
        }

        // update version of all users.
        for (CcUser2UserDAO userDAO : this.cache.getAllUser().values()) {
            if ((userDAO.getVersion() < newVersion)) {
                userDAO.setVersion(newVersion);
                updateUser(userDAO.getRealmId(), userDAO);
            }
        }
    }

 

    /**
     * Returns a map with all users.
     *
     * <p>
     * <b>usage and invariants...</b>
     *
     * @return
     * @throws ExecutionException
     */

    protected HashMap<String, CcUser2UserDAO> getAllUser() throws ExecutionException {
        return this.cache.getAllUser();
    }

    /**
     * Returns the number of available roles.
     *
     * <p>
     * <b>usage and invariants...</b>
     *
     * @return
     */
    protected int getRoleCount() {
        return this.cache.getRoleCount();
    }

    /**
     * Returns the number of available users.
     *
     * <p>
     * <b>usage and invariants...</b>
     *
     * @return
     */
    protected int getUserCount() {
        return this.cache.getUserCount();
    }

    /**
     * @param roleId
     * @return
     * @throws CcUser2InvalidIdException
     * @pre ---
     *
     */
    protected HashMap<String, CcUser2UserDAO> getAllUser(CcUser2RealmId roleId) throws CcUser2InvalidIdException {
        // An ExecutionException is printed and yields an empty map, so it looks the same as a role
        // with no users.
        if (this.hasRole(roleId)) {
            try {
                return this.cache.getAllUser(roleId);
            }
            catch (ExecutionException e) {

                e.printStackTrace();

                return new HashMap<String, CcUser2UserDAO>();

            }
        }
        else {

            throw new CcUser2InvalidIdException(roleId.getId());

        }
    }


    /**
     * @param userId
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     * @throws CcUser2IllegalArgumentException
     * @pre ---
     *
     */
    protected CcUser2UserDAO getUser(CcUser2RealmId userId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, ExecutionException {

        // An unknown id throws. An ExecutionException while reading the cache reaches the caller.
        if (this.hasUser(userId)) {
            return new CcUser2UserDAO(this.cache.getUser(userId));
        }
        else {
            throw new CcUser2InvalidIdException(userId.getId());
        }
    }

    /**
     * Tries to delete a persisted user.
     *
     * <p>
     * <b>usage and invariants...</b>
     *
     * @param id
     * @return
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException 
     */
    protected List<CcUser2RealmId> deleteUser(CcUser2RealmId id) throws CcUser2InvalidIdException,
            CcUser2PersistenceDataException, CcUser2IllegalArgumentException, ExecutionException {

        if (hasUser(id)) {

            // remove user from cache, returns ids of the user's roles
            List<CcUser2RealmId> listOfRoleIds = this.cache.removeUser(id);

            // remove user as member from each of its roles.

            for (CcUser2RealmId roleId : listOfRoleIds) {

                final CcUser2RoleDAO roleDAO = this.cache.getRole(roleId);

                roleDAO.removeMember(id.getId());

                updateRoleObjInCache(roleId, this.persistenceHandler.updateRoleAtStorage(roleId, roleDAO));

            }

            this.persistenceHandler.deleteUserFromStorage(id);

            // Returns a new list, so the caller does not hold the list the cache returned.
            return new ArrayList<CcUser2RealmId>(listOfRoleIds);
        }
        else {
            throw new CcUser2InvalidIdException(id.getId());
        }

    }

    /**
     * @param id
     * @return
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     * @pre ---
     *
     */
    protected List<CcUser2RealmId> deleteRole(CcUser2RealmId id) throws CcUser2InvalidIdException,
        CcUser2IllegalArgumentException, CcUser2PersistenceDataException, ExecutionException {
        // Users the cache reports for deletion are removed completely through deleteUser,
        // including their other roles' member lists, before the role itself is deleted from
        // storage.
        if (hasRole(id)) {

            // this.cache.deleteRole returns a list of user realmids to be deleted.

            List<CcUser2RealmId> listOfUserRealmId = this.cache.deleteRole(id);

            for (CcUser2RealmId userid : listOfUserRealmId) {

                this.deleteUser(userid);

            }

            this.persistenceHandler.deleteRoleFromStorage(id);

            return new ArrayList<CcUser2RealmId>(listOfUserRealmId);
        }
        else {
            throw new CcUser2InvalidIdException(id.getId());
        }
    }

    /**
     *
     * @return
     * @throws ExecutionException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     */
    protected List<String> deleteExpiredUsers() throws ExecutionException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        long now = System.currentTimeMillis();
        List<String> listOfUserRealmId = new ArrayList<String>();

        // Iterates over a snapshot of the values, because deleteUser removes entries from the
        // cache inside the loop.
        for (CcUser2UserDAO dao : new ArrayList<CcUser2UserDAO>(this.cache.getAllUser().values()))

        {
            // An active_until of 0 means the user never expires. Otherwise the user has expired
            // once active_until is strictly earlier than the current time in milliseconds.
            if ((dao.getActive_until() < now) && (dao.getActive_until() != 0)) {

                deleteUser(dao.getRealmId());

                listOfUserRealmId.add(dao.getId());
                GenLog.dumpInfoMessage("Expired user deleted: " + dao.getId());
            }

        }

        return (listOfUserRealmId);
    }

    /**
     *
     * @param id
     * @param deleteIt
     * @return
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     */
    protected boolean isUserExpired(CcUser2RealmId id, boolean deleteIt) throws CcUser2InvalidIdException, ExecutionException,
        CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        long now = System.currentTimeMillis();

        CcUser2UserDAO u = this.getUser(id);

        // Same expiry rule as deleteExpiredUsers: 0 never expires, and any other value expires
        // when it is strictly before now.
        if ((u.getActive_until() < now) && (u.getActive_until() != 0)) {

            if (deleteIt) {
                deleteUser(u.getRealmId());
                GenLog.dumpInfoMessage("Expired user deleted: " + u.getId());
            }

            return true;
        }
        else {
            return false;
        }
    }

    /**
     *
     * @param roleId
     * @param userId
     */
    protected boolean hasRoleMember(CcUser2RealmId roleId, CcUser2RealmId userId) {
        return this.cache.hasRoleMember(roleId, userId);
    }

    /**
     * @param roleSet
     * @param id
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException 
     * @throws CcUser2PersistenceDataException 
     * @throws ExecutionException 
     * @pre ---
     *
     */
    protected void setUserRoles(Set<String> roleSet, CcUser2RealmId id) throws ExecutionException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        // Replaces all of a user's memberships with roleSet. Every role id is validated before any
        // old membership is removed, so an unknown id throws with memberships unchanged. An empty
        // set leaves the user with no roles.
        if (hasUser(id)) {
            List<CcUser2RoleDAO> listOfRoleDAO = new ArrayList<CcUser2RoleDAO>();
            for (String roleIdAsString : roleSet) {
                CcUser2RealmId roleId = new CcUser2RealmId(roleIdAsString);
                if (hasRole(roleId)) {
                    listOfRoleDAO.add(getRole(roleId));
                }
                else {
                    throw new CcUser2InvalidIdException(roleIdAsString);
                }
            }

            // clean up old roles
            for (CcUser2RoleDAO oldRoleDAO : getAllRoles(id).values()) {
                oldRoleDAO.removeMember(id.getId());
                // it's not necessary to use method cache.unassignUserFromRole
                // because there is no possibility to delete the user.
                this.cache.unassignUserFromRoleWithoutDelete(id, oldRoleDAO.getRealmId());
                updateRoleObjInCache(oldRoleDAO.getRealmId(), this.persistenceHandler.updateRoleAtStorage(oldRoleDAO.getRealmId() ,oldRoleDAO));
            }
            
            // add new roles.
            for (CcUser2RoleDAO newRoleDAO : listOfRoleDAO) {
                newRoleDAO.addMember(id.getId());
                cache.assignUserToRole(id, newRoleDAO.getRealmId());
                updateRoleObjInCache(newRoleDAO.getRealmId(), this.persistenceHandler.updateRoleAtStorage(newRoleDAO.getRealmId() ,newRoleDAO));
            }
        }
        else {
            throw new CcUser2InvalidIdException(id.getId());
        }
    }

    /**
     * Tries to add a user to a CcUser2Role group and returns the group's permissions.
     *
     * An exception is thrown when hasMember(roleId,userId)==true, unless doNotCheckMembership is set.
     *
     * <p>
     * <b>usage and invariants...</b>
     *
     * @param userId
     * @param roleId
     * @param doNotCheckMembership
     * @return
     * @throws CcUser2MembershipException
     * @throws CcUser2PersistenceDataException
     * @throws ExecutionException
     * @throws CcUser2IllegalArgumentException 
     */
    protected List<String> assignUserToRole(CcUser2RealmId userId, CcUser2RealmId roleId, boolean doNotCheckMembership)
            throws CcUser2MembershipException, CcUser2InvalidIdException, ExecutionException,
            CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
        
        // With doNotCheckMembership set, the duplicate-membership check is skipped. The role and
        // user must still exist. The returned list is a new list holding the role's sorted
        // positive permissions.
        if (doNotCheckMembership || !hasRoleMember(roleId, userId)) {

            if (hasRole(roleId)) {
                if (hasUser(userId)) {

                    CcUser2RoleDAO roleDAO = this.cache.getRole(roleId);
                    roleDAO.addMember(userId.getId());

                    this.cache.assignUserToRole(userId, roleId);
                    updateRoleObjInCache(roleId, this.persistenceHandler.updateRoleAtStorage(roleId, roleDAO));
                    
                    List<String> list = new ArrayList<String>();
                    Iterators.addAll(list, roleDAO.getPermissionsSorted().iterator());
                    return list;
                }
                else {
                    throw new CcUser2InvalidIdException(userId.getId());
                }
            }
            else {
                throw new CcUser2InvalidIdException(roleId.getId());

            }
        }
        else {

            throw new CcUser2MembershipException(roleId.getId(), userId.getId());

        }
    }


    /**
     * Tries to delete a user from a CcUser2Role group and returns the group's permissions.
     *
     * An exception is thrown when hasMember(roleId,userId)==false, unless doNotCheckMembership is set.
     *
     * <p>
     * <b>usage and invariants...</b>
     *
     * @param userId
     * @param roleId
     * @param doNotCheckMembership
     * @return
     * @throws CcUser2InvalidIdException
     * @throws CcUser2MembershipException
     * @throws ExecutionException
     * @throws CcUser2PersistenceDataException 
     * @throws CcUser2IllegalArgumentException 
     */
    protected List<String> unassignUserFromRole(CcUser2RealmId userId, CcUser2RealmId roleId, boolean doNotCheckMembership)
        throws CcUser2InvalidIdException, CcUser2MembershipException, ExecutionException,
        CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
        // With doNotCheckMembership set, the user is unassigned even if the cache does not list
        // the membership.
        if (doNotCheckMembership || hasRoleMember(roleId, userId)) {

            if (hasRole(roleId)) {
                if (hasUser(userId)) {

                    CcUser2RoleDAO roleDAO = this.cache.getRole(roleId);

                    roleDAO.removeMember(userId.getId());

                    // The role is stored before the cache unassignment. The cache is then
                    // refreshed with the stored role.
                    CcUser2RoleDAO roleFromStorage = this.persistenceHandler.updateRoleAtStorage(roleId, roleDAO);

                    CcUser2RealmId deleteUserId = this.cache.unassignUserFromRole(userId, roleId);

                    updateRoleObjInCache(roleId, roleFromStorage);

                    // user information not needed
                    if (null != deleteUserId) {
                        this.persistenceHandler.deleteUserFromStorage(deleteUserId);
                    }

                    return roleDAO.getPermissionsSorted();

                }
                else {
                    throw new CcUser2InvalidIdException(userId.getId());
                }
            }
            else {
                throw new CcUser2InvalidIdException(roleId.getId());
            }
        }
        else {

            throw new CcUser2MembershipException(roleId.getId(), userId.getId());

        }
    }
    /**
     * @param userId
     * @return
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     * @pre ---
     *
     */
    protected ArrayList<String> getUserRoles(CcUser2RealmId userId) throws CcUser2InvalidIdException, ExecutionException {
        // Role ids are sorted with the id comparator, so the order is stable across calls.
        if (hasUser(userId)) {
            ArrayList<String> result = new ArrayList<String>();
            for (CcUser2RealmId roleId : this.cache.getUserRoleIds(userId)) {
                result.add(roleId.getId());
            }
            Collections.sort(result, CcUser2Comparator.getSortedByIdComparator());

            return result;
        }
        else {
            throw new CcUser2InvalidIdException(userId.getId());
        }
    }

    /**
     * @param roleId
     * @return
     * @throws CcUser2InvalidIdException
     * @pre ---
     *
     */
    protected List<String> getRoleUser(CcUser2RealmId roleId) throws CcUser2InvalidIdException {
        if (hasRole(roleId)) {
            return this.cache.getRoleUser(roleId);
        }
        else {
            throw new CcUser2InvalidIdException(roleId.getId());
        }
    }

    /**
     * @param userId
     * @return
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     * @pre ---
     *
     */
    protected int getMembershipsCount(CcUser2RealmId userId) throws CcUser2InvalidIdException, ExecutionException {

        // Same test as hasUser, read directly from the cache.
        if (this.cache.hasUser(userId)) {
            return this.cache.getMembershipsCount(userId);
        }
        else {
            throw new CcUser2InvalidIdException(userId.getId());
        }
    }

    /**
     * Sets current System-Time to lastlogin field in user. Useful at login.
     *
     * @param id
     * @return
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException 
     */
    public CcUser2UserDAO updateLoginTime(CcUser2RealmId id) throws CcUser2IllegalArgumentException,
        CcUser2InvalidIdException, CcUser2PersistenceDataException, ExecutionException {

        if (hasUser(id)) {
            // load CcUser2UserDAO and set last login time.

            CcUser2UserDAO userObj = getUser(id);
            // Last login is the current time in milliseconds. It is stored first, and then the
            // cached user is replaced with the stored version.
            userObj.setLastlogin(System.currentTimeMillis());

            // store persistent

            CcUser2UserDAO storedObj = persistenceHandler.updateUserAtStorage(id, userObj);
            this.updateUserObjInCache(id, storedObj);

            return new CcUser2UserDAO(storedObj);

        }
        else {
            throw new CcUser2InvalidIdException(id.getId());
        }
    }

    /**
     * (wildcard unaware) Removes a permission or wildcard permission from a role-permission-set. Removes only
     * the exact positive permission string.
     * 
     * @return ArrayList<String> with the ids of the role's users.
     */
    public synchronized List<String> removePermission(CcUser2RealmId roleRealmId, String permission_remove)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        // Only the exact strings produced by getThisPermissionsAsSet for permission_remove are
        // removed. The role's user ids are read before the change, and a new list is returned.
        if (hasRole(roleRealmId)) {
            CcUser2RoleDAO roleDao = getRole(roleRealmId);
            List<String> permList = Lists.newArrayList(new CcUser2Permission(this.props).getThisPermissionsAsSet(permission_remove));
            List<String> ids = Lists.newArrayList(getRoleUser(roleRealmId));
            roleDao.removePermissions(permList);
            updateRoleObjInCache(roleRealmId, this.persistenceHandler.updateRoleAtStorage(roleRealmId, roleDao));
            return new ArrayList<String>(ids);
        }
        else {
            throw new CcUser2InvalidIdException(roleRealmId.getId());
        }
    }
    
    /**
     * (wildcard unaware) Removes a negative permission or wildcard permission from a role's negative
     * permission set.
     * 
     * @return ArrayList<String> with the ids of the role's users.
     */
    public synchronized List<String> removeNegativePermission(CcUser2RealmId roleRealmId, String permission_remove)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        // Exact-string removal, as in removePermission, but applied to the negative set.
        if (hasRole(roleRealmId)) {
            CcUser2RoleDAO roleDao = getRole(roleRealmId);
            List<String> permList = new ArrayList<String>(new CcUser2Permission(this.props).getThisPermissionsAsSet(permission_remove));
            List<String> ids = Lists.newArrayList(getRoleUser(roleRealmId));
            roleDao.removeNegativePermissions(permList);
            updateRoleObjInCache(roleRealmId, this.persistenceHandler.updateRoleAtStorage(roleRealmId, roleDao));
            return new ArrayList<String>(ids);
        }
        else {
            throw new CcUser2InvalidIdException(roleRealmId.getId());
        }
    }
    
    /**
     * Remove permissions from a role.
     * 
     * @param roleRealmId
     * @param permission_remove
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */

    public List<String> removePermissions(CcUser2RealmId roleRealmId, String[] permission_remove) throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        // Null entries in permission_remove are skipped. Every other entry is expanded before
        // removal.
        if (hasRole(roleRealmId)) {
            List<String> ids = Lists.newArrayList();
            CcUser2RoleDAO roleDao = getRole(roleRealmId);

            List<String> permList = Lists.newArrayList();
            // add users which will be updated in storage
            Iterators.addAll(ids, getRoleUser(roleRealmId).iterator());
            // assemble permission
            for (String s : permission_remove) {
                if (s != null) {
                    Iterators.addAll(permList, new CcUser2Permission(this.props).getThisPermissionsAsSet(s).iterator());
                }
            }
            roleDao.removePermissions(permList);
            updateRoleObjInCache(roleRealmId, this.persistenceHandler.updateRoleAtStorage(roleRealmId, roleDao));
            return ids;
        }
        else {
            throw new CcUser2InvalidIdException(roleRealmId.getId());
        }
    }

    /**
     * Remove negative permissions from a role.
     * 
     * @param roleRealmId
     * @param permission_remove
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */

    public List<String> removeNegativePermissions(CcUser2RealmId roleRealmId, String[] permission_remove) throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        if (hasRole(roleRealmId)) {
            List<String> ids = Lists.newArrayList();
            CcUser2RoleDAO roleDao = getRole(roleRealmId);

            List<String> permList = Lists.newArrayList();
            // add users which will be updated in storage
            Iterators.addAll(ids, getRoleUser(roleRealmId).iterator());
            // assemble permission
            for (String s : permission_remove) {
                if (s != null) {
                    Iterators.addAll(permList, new CcUser2Permission(this.props).getThisPermissionsAsSet(s).iterator());
                }
            }
            roleDao.removeNegativePermissions(permList);
            updateRoleObjInCache(roleRealmId, this.persistenceHandler.updateRoleAtStorage(roleRealmId, roleDao));
            return ids;
        }
        else {
            throw new CcUser2InvalidIdException(roleRealmId.getId());
        }
    }

    
    

    /**
     * Try to rename a permission.
     * 
     * @return ids of the changed roles
     */
    protected List<String> renamePermission(String permission_old, String permission_new) throws ExecutionException,
            CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        final HashMap<String, CcUser2RoleDAO> map = getAllRoles();
        List<CcUser2RealmId> rolesChanged = Lists.newArrayList();
        List<String> changedRoleIds = Lists.newArrayList();

        // Only roles whose permission list contains permission_old as an exact string are renamed.
        // Negative permissions are not touched.
        for (final Iterator<Map.Entry<String, CcUser2RoleDAO>> it = map.entrySet().iterator(); it.hasNext();) {

            final CcUser2RoleDAO roleDAO = it.next().getValue();

            // if role has that permission
            if (roleDAO.getPermissions().contains(permission_old)) {
                rolesChanged.add(roleDAO.getRealmId());
            }

            it.remove();

        }

        // iterate over changed roles and update permissions.
        for (CcUser2RealmId roleId : rolesChanged) {
            removePermission(roleId, permission_old);
            addPermission(roleId, permission_new);

            // collect ids of changed roles.
            changedRoleIds.add(roleId.getId());
        }

       
        return changedRoleIds;
    }


    /**
     * put permissions into a role.
     * 
     * @param roleRealmId
     * @param permissions
     * @return List of changed users
     * @throws CcUser2InvalidIdException 
     * @throws CcUser2IllegalArgumentException 
     * @throws CcUser2PersistenceDataException 
     */
    protected List<String> setPermissions(CcUser2RealmId roleRealmId, String[] permissions) throws CcUser2InvalidIdException,
        CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        // Replaces the role's whole positive list with the expanded form of permissions. Null
        // entries are skipped, and an empty array clears the list. Returns the role's user ids.
        if (hasRole(roleRealmId)) {

            // add users which will be updated in storage
            List<String> ids = Lists.newArrayList(this.getRoleUser(roleRealmId));
            CcUser2RoleDAO roleDao = getRole(roleRealmId);

            List<String> permList = Lists.newArrayList();

            // assemble permission
            for (String s : permissions) {
                if (s != null) {
                    Iterators.addAll(permList, new CcUser2Permission(this.props).getThisPermissionsAsSet(s).iterator());
                }
            }

            roleDao.setPermissions(permList);
            CcUser2RoleDAO roleDaoFromStorage = this.persistenceHandler.updateRoleAtStorage(roleRealmId, roleDao);
            this.updateRoleObjInCache(roleRealmId, roleDaoFromStorage);
            // return all ids
            return Lists.newArrayList(ids);
        }
        else {
            throw new CcUser2InvalidIdException(roleRealmId.getId());
        }
    }

    /**
     * put permission into a role.
     * 
     * @param roleRealmId
     * @param permissions
     * @return List of changed users
     * @throws CcUser2InvalidIdException 
     * @throws CcUser2IllegalArgumentException 
     * @throws CcUser2PersistenceDataException 
     */
    protected List<String> addPermission(CcUser2RealmId roleRealmId, String permissions) throws CcUser2PersistenceDataException,
        CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        if (hasRole(roleRealmId)) {
            CcUser2RoleDAO roleDao = getRole(roleRealmId);
            
            // The single permission string is expanded first, so it may add several entries.
            List<String> permList = Lists.newArrayList(new CcUser2Permission(this.props).getThisPermissionsAsSet(permissions));
            List<String> ids = Lists.newArrayList(getRoleUser(roleRealmId));
            roleDao.addPermissions(permList);
            updateRoleObjInCache(roleRealmId, this.persistenceHandler.updateRoleAtStorage(roleRealmId, roleDao));
            return Lists.newArrayList(ids);
        }
        else {
            throw new CcUser2InvalidIdException(roleRealmId.getId());
        }
    }
    /**
     * Add permissions to a role.
     *
     * @param roleRealmId
     * @param permissions
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */

    protected List<String> addPermissions(CcUser2RealmId roleRealmId, String[] permissions) throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        if (hasRole(roleRealmId)) {
            List<String> ids = Lists.newArrayList();
            CcUser2RoleDAO roleDao = getRole(roleRealmId);

            List<String> permList = Lists.newArrayList();
            // add users which will be updated in storage
            ids.addAll(getRoleUser(roleRealmId));
            // assemble permission
            for (String s : permissions) {
                if (s != null) {
                    Iterators.addAll(permList, new CcUser2Permission(this.props).getThisPermissionsAsSet(s).iterator());
                }
            }
            roleDao.addPermissions(permList);
            updateRoleObjInCache(roleRealmId, this.persistenceHandler.updateRoleAtStorage(roleRealmId, roleDao));
            return Lists.newArrayList(ids);
        }
        else {
            throw new CcUser2InvalidIdException(roleRealmId.getId());
        }
    }
    
    
    
    /**
     * Changes role negative permissions.
     * 
     * @param realmId
     * @param permissions
     * @return
     * @throws CcUser2InvalidIdException 
     * @throws CcUser2IllegalArgumentException 
     * @throws CcUser2PersistenceDataException 
     */
    protected List<String> setNegativePermissions(CcUser2RealmId realmId, String[] permissions) throws CcUser2InvalidIdException,
        CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        // Replaces the whole negative list. Null entries are skipped, and an empty array clears
        // it.
        if (hasRole(realmId)) {
            // get list of affected users.
            List<String> ids = Lists.newArrayList(this.getRoleUser(realmId));
            CcUser2RoleDAO roleDao = this.getRole(realmId);

            List<String> resultList = Lists.newArrayList();

            // assemble permission
            for (String s : permissions) {
                if (s != null) {
                    Iterators.addAll(resultList, new CcUser2Permission(this.props).getThisPermissionsAsSet(s).iterator());

                }
            }
            roleDao.setNegativePermissions(resultList);
            updateRoleObjInCache(realmId, this.persistenceHandler.updateRoleAtStorage(realmId, roleDao));
            // return all ids
            
            return Lists.newArrayList(ids);
        }
        else {
            throw new CcUser2InvalidIdException(realmId.getId());
        }
    }

    /**
     * Adds a negative permission to a role.
     * 
     * @param roleRealmId
     * @param permissions
     * @return
     * @throws CcUser2InvalidIdException 
     * @throws CcUser2IllegalArgumentException 
     * @throws CcUser2PersistenceDataException 
     */
    protected List<String> addNegativePermission(CcUser2RealmId roleRealmId, String permissions) throws CcUser2PersistenceDataException,
        CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        // The negative string is expanded through getThisPermissionsAsSet before it is added.
        if (hasRole(roleRealmId)) {
            CcUser2RoleDAO roleDao = getRole(roleRealmId);
            List<String> permList = new ArrayList<String>(new CcUser2Permission(this.props).getThisPermissionsAsSet(permissions));

            List<String> ids = new ArrayList<String>();
            ids.addAll(this.getRoleUser(roleRealmId));
            roleDao.addNegativePermissions(permList);
            updateRoleObjInCache(roleRealmId, this.persistenceHandler.updateRoleAtStorage(roleRealmId, roleDao));
            return Lists.newArrayList(ids);
        }
        else {

            throw new CcUser2InvalidIdException(roleRealmId.getId());
        }
    }

    /**
     * Add negative permissions to a role.
     * 
     * @param roleRealmId
     * @param permissions
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    protected List<String> addNegativePermissions(CcUser2RealmId roleRealmId, String[] permissions) throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        // Null entries are skipped. The rest are expanded and added to the role's negative list.
        if (hasRole(roleRealmId)) {
            List<String> ids = new ArrayList<String>();
            CcUser2RoleDAO roleDao = getRole(roleRealmId);

            List<String> permList = new ArrayList<String>();

            ids.addAll(getRoleUser(roleRealmId));

            // assemble permission
            for (String s : permissions) {
                if (s != null) {
                    Iterators.addAll(permList, new CcUser2Permission(this.props).getThisPermissionsAsSet(s).iterator());
                }
            }
            roleDao.addNegativePermissions(permList);
            updateRoleObjInCache(roleRealmId, this.persistenceHandler.updateRoleAtStorage(roleRealmId, roleDao));
            return Lists.newArrayList(ids);
        }
        else {

            throw new CcUser2InvalidIdException(roleRealmId.getId());

        }
    }

}
