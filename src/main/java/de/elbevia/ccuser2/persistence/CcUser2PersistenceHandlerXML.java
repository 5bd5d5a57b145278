package de.elbevia.ccuser2.persistence;

import de.elbevia.ccuser2.CcUser2ConfigProperties;
import de.elbevia.ccuser2.CcUser2ManagerModel;
import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.comparator.CcUser2Comparator;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidTokenException;
import de.elbevia.ccuser2.exceptions.CcUser2MembershipException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;
import de.elbevia.ccuser2.persistence.filesystem.CcUser2FileSystem;
import de.elbevia.ccuser2.persistence.xmldata.CcUser2RoleDefinition;
import de.elbevia.ccuser2.persistence.xmldata.CcUser2UserDefinition;
import de.elbevia.ccuser2.persistence.xmldata.CcUser2UserSecurity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import javax.xml.bind.JAXBException;

import net.essc.util.GenLog;

/**
 *
 * CcUser2PersistenceHandlerXML manages all applications users in
 * xml Format at storage directory
 *
 */
public class CcUser2PersistenceHandlerXML implements ICcUser2PersistenceHandler {

    // current database version object
    private static float version = 0.0F;

    /**
     * These three are null after shutdown. model also stays null when init was given null, and
     * that turns off hashing of unhashed passwords on load.
     */
    private CcUser2FileSystem fileSystem;
    private CcUser2DataCacheWorker dataManager;
    private CcUser2ManagerModel model = null;

    // holds nanotime of last update
    private static long lastUpdateTimeStamp = System.nanoTime();

    /**
     * Sets up storage, then loads all data through reload. With a model, its file system and
     * config properties are used and the shared version restarts at 0. Without a model, a new
     * CcUser2FileSystem is initialised with null and default config properties are used. In that
     * case version keeps whatever an earlier instance left in it, and an IOException from the file
     * system init is only printed, so init carries on with that file system.
     */
    @Override
    public void init(CcUser2ManagerModel model, Object options) throws CcUser2Exception {
        CcUser2ConfigProperties configProperties;

        if (model != null) {
            this.fileSystem = model.getFileSystem();
            version = 0.0F;
            configProperties = model.getConfigProperties();
        } else {
            this.fileSystem = new CcUser2FileSystem();
            try {
                fileSystem.init(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            configProperties = new CcUser2ConfigProperties();
        }
        lastUpdateTimeStamp = System.nanoTime();
        this.model = model;
        dataManager = new CcUser2DataCacheWorker(configProperties);

        // reload hands this handler to the worker, so fileSystem, model and dataManager must all
        // be assigned before this call.
        reload();
    }

    /**
     * shutdown method to release the internal storage.
     *
     * @throws CcUser2Exception
     */
    @Override
    public void shutdown() throws CcUser2Exception {
        // After shutdown the handler holds no worker, model or file system. Every method that uses
        // them throws NullPointerException until init runs again.
        dataManager = null;
        model = null;
        fileSystem = null;
    }

    /**
     * reload manager
     *
     * @throws CcUser2Exception
     */
    @Override
    synchronized public void reload() throws CcUser2Exception {
        // synchronized excludes only the other synchronized methods of this instance.
        // Unsynchronized wrappers can still reach the worker while it is being re-initialised.
        dataManager.init(this);
        lastUpdateTimeStamp = System.nanoTime();
    }

    /**
     * Set version for this data
     *
     * @param newVersion new database version
     * @throws CcUser2MembershipException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    @Override
    public void setDataBaseVersion(float newVersion) throws CcUser2MembershipException, CcUser2PersistenceDataException,
            CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        try {
            // version is static, so the new value applies to every handler in the JVM. An
            // ExecutionException from the worker is only printed, and the static value has already
            // changed by then.
            CcUser2PersistenceHandlerXML.version = newVersion;
            dataManager.setDataBaseVersionForAll(version);
            GenLog.dumpInfoMessage("DB-Version updated to: "
                    + CcUser2PersistenceHandlerXML.version);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the actual database version
     *
     * @return
     */
    @Override
    public float getDataBaseVersion() {
        return version;
    }

    /**
     * Load and parse all user from disk at first load. At this time we have all
     * users and roles for pre parsing the xml files and make some upgrades to
     * the new data format.
     *
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    @Override
    public Map<CcUser2RealmId, CcUser2UserDAO> preLoadUsers()
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        CcUser2RealmId realmId;
        CcUser2UserDAO userDAO;
        CcUser2UserDefinition userDefinition;
        Collection<File> files;
        float updateVersion;
        HashMap<CcUser2RealmId, CcUser2UserDAO> loadedUsers = new HashMap<>();

        files = fileSystem.listFiles(fileSystem.getUserDirectoryName());
        for (File file : files) {
            userDAO = loadUserFromStorage(file);
            if (userDAO != null) {
                // The map is keyed by realm id, so a later file that yields the same id replaces
                // the earlier entry.
                loadedUsers.put(userDAO.getRealmId(), userDAO);
                realmId = userDAO.getRealmId();
                updateVersion = userDAO.getVersion();
                // version ends as the highest version seen across user and role files, and it only
                // ever rises here. For example, files at 1.0, 1.2 and 1.1 leave 1.2, provided
                // version started at or below that. init with a model resets it to 0 first.
                if (version < updateVersion) {
                    version = updateVersion;
                }
                // Every loaded user is written straight back. This is how values filled in while
                // loading reach the file: a hashed password, and created or lastupdate set to the
                // load time. A write failure aborts the whole preload with
                // CcUser2PersistenceDataException. Files rewritten before it stay rewritten, and
                // no map is returned.
                userDefinition = new CcUser2UserDefinition(userDAO);
                userDefinition.updateWithDAO(userDAO);
                try {
                    userDefinition.writeToFile(fileSystem, realmId);
                } catch (JAXBException ex) {
                    throw new CcUser2PersistenceDataException(ex.getMessage());
                } catch (IOException ex) {
                    throw new CcUser2PersistenceDataException(ex.getMessage());
                }
            }
        }
        return loadedUsers;
    }

    /**
     * Load and parse all roles from disk.
     *
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    @Override
    public Map<CcUser2RealmId, CcUser2RoleDAO> preLoadRoles()
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        Collection<File> files = null;
        CcUser2RoleDAO roleDAO;
        float updateVersion;
        HashMap<CcUser2RealmId, CcUser2RoleDAO> loadedRoles = new HashMap<>();

        files = fileSystem.listFiles(fileSystem.getRolesDirectoryName());
        for (File file : files) {
            roleDAO = loadRoleFromStorage(file);
            if (roleDAO != null) {
                updateVersion = roleDAO.getVersion();
                if (version < updateVersion) {
                    version = updateVersion;
                }
                loadedRoles.put(roleDAO.getRealmId(), roleDAO);
            }
        }

        return loadedRoles;
    }

    @Override
    public boolean requiresFilesystem() {
        // Data lives in XML files under the file system's user and roles directories, so this
        // handler always needs a file system.
        return true;
    }

    /**
     * Create a new role into storage and load this into data manager.
     *
     * @param realmId
     * @param name
     * @param description
     * @param active
     * @return CcUser2RoleDAO instance of new role
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     */
    @Override
    public CcUser2RoleDAO createRole(CcUser2RealmId realmId, String name, String description, boolean active) throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
        if (name == null || description == null) {
            throw new CcUser2IllegalArgumentException();
        }

        // A null realmId throws NullPointerException here. An id of length 0 is rejected with
        // CcUser2InvalidIdException carrying that id.
        if (realmId.getId().length() > 0) {
            return dataManager.createRole(realmId, name, description, active);
        }
        throw new CcUser2InvalidIdException(realmId.getId());
    }

    @Override
    public boolean isExternalData() {
        return false;
    }

    /**
     * Create a new user into storage and load this into data manager.
     *
     * @param roleId
     * @param userId
     * @param name
     * @param description
     * @param password
     * @param active
     * @return CcUser2UserDAO instance of new user
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    @Override
    public CcUser2UserDAO createUser(CcUser2RealmId roleId, CcUser2RealmId userId, String name, String description, String password, boolean active)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        if (roleId == null || userId == null || name == null || description == null || password == null) {
            throw new CcUser2IllegalArgumentException();
        }
        // Only the user id is tested for length. The role id goes to the worker as given.
        if (userId.getId().length() > 0) {
            return dataManager.createUser(roleId, userId, name, description, password, active);
        }
        throw new CcUser2InvalidIdException(userId.getId());
    }

    /**
     * Create a copy of role.
     *
     * @param sourceId role to copy data from
     * @param destId realmId of destination role
     * @param newName name of the new role
     * @param newDescription description of the new role
     * @param keepMember member of source role have to be set
     * @param keepPermission has destination the permissions of source
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     */
    @Override
    public void copyRole(CcUser2RealmId sourceId, CcUser2RealmId destId, String newName, String newDescription, boolean keepMember, boolean keepPermission)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        if (sourceId == null || destId == null) {
            throw new CcUser2IllegalArgumentException();
        }

        // Membership and execution failures reach the caller as persistence failures.
        try {
            dataManager.copyRole(sourceId, destId,
                    newName, newDescription, keepMember, keepPermission);
        } catch (CcUser2MembershipException ex) {
            throw new CcUser2PersistenceDataException(ex.getMessage());
        } catch (ExecutionException ex) {
            throw new CcUser2PersistenceDataException(ex.getMessage());
        }
    }

    /**
     * Create a copy of user.
     *
     * @param sourceId user to copy data from
     * @param destId realmId of destination user
     * @param newName name of the new user
     * @param password password digest of the new user; null keeps the source user's password
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     */
    @Override
    public void copyUser(CcUser2RealmId sourceId, CcUser2RealmId destId, String newName, String password)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        // An ExecutionException from the worker is printed and swallowed; the caller cannot tell
        // whether the user was copied.
        try {
            if (sourceId == null || destId == null) {
                throw new CcUser2IllegalArgumentException();
            }
            dataManager.copyUser(sourceId, destId, newName, password);

        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Load a role from cache.
     *
     * @param realmId realmId of role to load
     * @return CcUser2RoleDAO with data of role
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    @Override
    public CcUser2RoleDAO getRole(CcUser2RealmId realmId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        if (realmId == null) {
            throw new CcUser2IllegalArgumentException(null);
        }

        return dataManager.getRole(realmId);
    }

    /**
     * Load a user from cache.
     *
     * @param realmId username of user to load
     * @return CcUser2UserDAO with data of user
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    @Override
    public CcUser2UserDAO getUser(CcUser2RealmId realmId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        // An ExecutionException from the worker is printed, and null is returned as if no user
        // existed.
        try {
            if (null == realmId) {
                throw new CcUser2IllegalArgumentException(null);
            }

            return dataManager.getUser(realmId);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Search for a role in cache.
     *
     * @param realmId realmId of role to search for
     * @return true on success, else false
     */
    @Override
    public boolean hasRole(CcUser2RealmId realmId) {
        return dataManager.hasRole(realmId);
    }

    /**
     * Search for a user in cache.
     *
     * @param realmId username of user to search for
     * @return true on success, else false
     */
    @Override
    public boolean hasUser(CcUser2RealmId realmId) {
        try {
            // A failed lookup is reported as false, the same as an unknown user.
            return dataManager.hasUser(realmId);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Load all roles and set them into a TreeMap.
     *
     * @param sortedBy PersistenceManagerIF.NAME or PersistenceManagerIF.ID
     * @return TreeMap&lt;String,CcUser2RoleDAO&gt; with all loaded roles
     */
    @Override
    public TreeMap<String, CcUser2RoleDAO> getAllRolesAsMap(int sortedBy) {
        HashMap<String, CcUser2RoleDAO> roles = null;

        try {
            roles = dataManager.getAllRoles();
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }

        // Keys are role ids, the same key set getAllRoleIds returns, so ordering by name needs the
        // DAOs. That is why the comparator is given the map. A TreeMap keeps only one entry per
        // key the comparator calls equal, so the comparator must not return 0 for two different
        // ids, or a role drops out of the result.
        TreeMap<String, CcUser2RoleDAO> sortedMap
                = new TreeMap<>(CcUser2Comparator.getSortedRoleMapComparator(roles, sortedBy));
        sortedMap.putAll(roles);
        return sortedMap;
    }

    /**
     * Load all roles related to a user.
     *
     * @param realmId username of user to get all related roles
     * @param sortedBy PersistenceManagerIF.NAME or PersistenceManagerIF.ID
     * @return TreeMap&lt;String,CcUser2RoleDAO&gt; with all loaded roles
     * @throws CcUser2IllegalArgumentException
     */
    @Override
    public TreeMap<String, CcUser2RoleDAO> getAllRolesAsMap(CcUser2RealmId realmId, int sortedBy)
            throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        try {
            if (realmId == null) {
                throw new CcUser2IllegalArgumentException(null);
            }

            HashMap<String, CcUser2RoleDAO> roles
                    = dataManager.getAllRoles(realmId);

            TreeMap<String, CcUser2RoleDAO> sortedMap
                    = new TreeMap<>(CcUser2Comparator.getSortedRoleMapComparator(roles, sortedBy));

            sortedMap.putAll(roles);
            return sortedMap;
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Load all users and set them into a TreeMap.
     *
     * @param sortedBy PersistenceManagerIF.NAME or PersistenceManagerIF.ID
     * @return TreeMap&lt;String,CcUser2UserDAO&gt; with all loaded users
     */
    @Override
    public TreeMap<String, CcUser2UserDAO> getAllUsersAsMap(int sortedBy) {
        HashMap<String, CcUser2UserDAO> users = null;

        try {
            users = dataManager.getAllUser();
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }

        // Same rule as for roles: a comparator returning 0 for two different user ids would leave
        // only one of them in the map.
        TreeMap<String, CcUser2UserDAO> sortedMap
                = new TreeMap<>(CcUser2Comparator.getSortedUserMapComparator(users, sortedBy));
        sortedMap.putAll(users);
        return sortedMap;
    }

    /**
     * Load all users related to a role.
     *
     * @param realmId
     * @param sortedBy PersistenceManagerIF.NAME or PersistenceManagerIF.ID
     * @return TreeMap&lt;String,CcUser2UserDAO&gt; with all loaded users
     * @throws CcUser2IllegalArgumentException
     */
    @Override
    public TreeMap<String, CcUser2UserDAO> getAllUsersAsMap(CcUser2RealmId realmId, int sortedBy)
            throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        if (realmId != null) {
            HashMap<String, CcUser2UserDAO> users
                    = dataManager.getAllUser(realmId);
            TreeMap<String, CcUser2UserDAO> sortedMap = new TreeMap<>(CcUser2Comparator.getSortedUserMapComparator(users, sortedBy));
            sortedMap.putAll(users);
            return sortedMap;
        }
        throw new CcUser2IllegalArgumentException(null);
    }

    /**
     * Returns the number of roles in cache.
     *
     * @return int with the amount of roles
     */
    @Override
    public int getRoleCount() {
        return dataManager.getRoleCount();
    }

    /**
     * Returns the number of user in cache.
     *
     * @return int with the amount of user
     */
    @Override
    public int getUserCount() {
        return dataManager.getUserCount();
    }

    /**
     * Returns the ids of all roles in cache.
     *
     * @return ArrayList&lt;String&gt; with the role ids
     */
    @Override
    public ArrayList<String> getAllRoleIds() {
        ArrayList<String> roleIds = null;

        try {
            // null is returned when the worker fails, rather than an empty list.
            roleIds = new ArrayList<>(dataManager.getAllRoles().keySet());
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return roleIds;
    }

    /**
     * Returns the ids of all users in cache.
     *
     * @return ArrayList&lt;String&gt; with the user ids
     */
    @Override
    public ArrayList<String> getAllUserIds() {
        ArrayList<String> userIds = null;
        try {
            userIds = new ArrayList<>(dataManager.getAllUser().keySet());
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return userIds;
    }

    @Override
    public ArrayList<String> getAllRoleIds(CcUser2RealmId userRealmId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        if (null != userRealmId) {
            ArrayList<String> roleIds = null;
            try {
                roleIds = new ArrayList<>(dataManager.getUserRoles(userRealmId));
            } catch (ExecutionException ex) {
                ex.printStackTrace();
            }
            // Ids come back sorted with the id comparator, whatever order the worker holds them
            // in.
            Collections.sort(roleIds, CcUser2Comparator.getSortedByIdComparator());
            return roleIds;
        }
        throw new CcUser2IllegalArgumentException(null);
    }

    @Override
    public ArrayList<String> getAllUserIds(CcUser2RealmId roleRealmId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        if (null != roleRealmId) {
            ArrayList<String> userIds = new ArrayList<>(dataManager.getRoleUser(roleRealmId));
            // Sorted by id, like the role ids of a user.
            Collections.sort(userIds, CcUser2Comparator.getSortedByIdComparator());
            return userIds;
        }
        throw new CcUser2IllegalArgumentException(null);
    }

    /**
     * Load all roles related to a user.
     *
     * @param sortedBy PersistenceManagerIF.NAME or PersistenceManagerIF.ID
     * @return ArrayList&lt;CcUser2RoleDAO&gt; with all loaded roles
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    @Override
    public ArrayList<CcUser2RoleDAO> getAllRolesAsList(CcUser2RealmId realmId, int sortedBy) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        return new ArrayList<>(getAllRolesAsMap(realmId, sortedBy).values());
    }

    /**
     * Load all roles and set them into an ArrayList.
     *
     * @param sortedBy PersistenceManagerIF.NAME or PersistenceManagerIF.ID
     * @return ArrayList&lt;CcUser2RoleDAO&gt; with all loaded roles
     */
    @Override
    public ArrayList<CcUser2RoleDAO> getAllRolesAsList(int sortedBy) {

        return new ArrayList<>(getAllRolesAsMap(sortedBy).values());
    }

    /**
     * Load all users related to a role.
     *
     * @param sortedBy PersistenceManagerIF.NAME or PersistenceManagerIF.ID
     * @return ArrayList&lt;CcUser2UserDAO&gt; with all loaded users
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    @Override
    public ArrayList<CcUser2UserDAO> getAllUsersAsList(CcUser2RealmId realmId, int sortedBy) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        return new ArrayList<>(getAllUsersAsMap(realmId, sortedBy).values());
    }

    /**
     * Load all users and set them into an ArrayList.
     *
     * @param sortedBy PersistenceManagerIF.NAME or PersistenceManagerIF.ID
     * @return ArrayList&lt;CcUser2UserDAO&gt; with all loaded users
     */
    @Override
    public ArrayList<CcUser2UserDAO> getAllUsersAsList(int sortedBy) {
        return new ArrayList<>(getAllUsersAsMap(sortedBy).values());
    }

    @Override
    public String getAttributeValue(CcUser2RealmId realmId, String key) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException {
        try {
            if (realmId == null || key == null) {
                throw new CcUser2IllegalArgumentException(null);
            }

            return dataManager.getAttributeValue(realmId, key);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public List<String> assembleEffectiveUserPermissions(Set<CcUser2RealmId> roleIds)
            throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        return dataManager.assembleEffectiveUserPermissions(roleIds);
    }

    /**
     * Load permission from a given user.
     *
     * @param realmId username of user to get all permissions
     * @return List&lt;String&gt; with the permissions of the user
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    @Override
    public List<String> getUserPermissions(CcUser2RealmId realmId)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        try {
            if (realmId == null) {
                throw new CcUser2IllegalArgumentException(null);
            }

            return dataManager.getUserPermissions(realmId);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Load effective permissions from a given user.
     *
     * @param realmId username of user to get all permissions
     * @return List&lt;String&gt; with the effective permissions of the user
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    @Override
    public List<String> getUserEffectivePermissions(CcUser2RealmId realmId)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        try {
            if (realmId == null) {
                throw new CcUser2IllegalArgumentException(null);
            }
            return dataManager.getUserEffectivePermissions(realmId);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Load negative permissions of given user.
     *
     * @param realmId user to get all negative permissions
     * @return List&lt;String&gt; with permissions of given user
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    @Override
    public List<String> getUserNegativePermissions(CcUser2RealmId realmId)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        try {
            if (realmId == null) {
                throw new CcUser2IllegalArgumentException(null);
            }

            return dataManager.getUserNegativePermissions(realmId);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Load all permissions of given role.
     *
     * @param realmId role to get all permissions
     * @return List&lt;String&gt; with all role permissions
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    @Override
    public List<String> getRolePermissions(CcUser2RealmId realmId)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        try {
            if (realmId == null) {
                throw new CcUser2IllegalArgumentException(null);
            }

            return dataManager.getRolePermissions(realmId);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public List<String> getRoleNegativePermissions(CcUser2RealmId realmId)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        try {
            if (realmId == null) {
                throw new CcUser2IllegalArgumentException(null);
            }
            return dataManager.getRoleNegativePermissions(realmId);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public List<String> getRoleEffectivePermissions(CcUser2RealmId realmId)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        try {
            if (realmId == null) {
                throw new CcUser2IllegalArgumentException(null);
            }
            return dataManager.getRoleEffectivePermissions(realmId);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Finds a user by using a token.
     *
     * @param token token to search for
     * @return CcUser2UserDAO instance of found user
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidTokenException
     */
    @Override
    public CcUser2UserDAO getUserByToken(String token) throws CcUser2IllegalArgumentException, CcUser2InvalidTokenException {
        try {
            if (token == null) {
                throw new CcUser2IllegalArgumentException(null);
            }
            return dataManager.getUserByToken(token);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public int getMembershipsCount(CcUser2RealmId userId) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        try {
            if (userId == null) {
                throw new CcUser2IllegalArgumentException(null);
            }
            return dataManager.getMembershipsCount(userId);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        // -1 marks a lookup that failed in the worker, distinct from any real count.
        return -1;
    }

    /**
     * Check if user is last member of role.
     *
     * @param roleId realmId of role
     * @param userId username of user
     * @return true if this user is the last, else false
     */
    @Override
    public boolean isLastMember(CcUser2RealmId roleId, CcUser2RealmId userId) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        // true when the user has 0 or 1 roles; for example 1 role gives true and 2 gives
        // false. The -1 returned for a failed lookup also gives true. Only userId is counted.
        return getMembershipsCount(userId) < 2;
    }

    @Override
    public boolean isMemberOf(CcUser2RealmId userRealmId, CcUser2RealmId roleRealmId) {

        return dataManager.hasRoleMember(roleRealmId, userRealmId);
    }

    /**
     * Check if user has active roles at all.
     *
     * @param realmId user to check for
     * @return true on success, else false
     */
    @Override
    public boolean hasActiveRoles(CcUser2RealmId realmId) {
        try {
            // A failed lookup is reported as false, the same as having no active roles.
            return dataManager.hasActiveRoles(realmId);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Check if a user has an ip address set. If found return realmId of
     * user.
     *
     * @param ip IP to search in the ip addresses of user
     * @return CcUser2RealmId of found user
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    @Override
    public CcUser2RealmId getUserIdByIp(String ip) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        if (ip != null) {
            return dataManager.getUserIdByIp(ip);
        }
        throw new CcUser2IllegalArgumentException(null);
    }

    /**
     * Gives back name of user or role.
     *
     * @param realmId realmId of user or role
     * @return String with name of user or role
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    @Override
    public String getNameFromId(CcUser2RealmId realmId) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        try {
            if (realmId == null) {
                throw new CcUser2IllegalArgumentException(null);
            }

            return dataManager.getNameFromId(realmId);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Get directory to backup role data files.
     *
     * @return Path of directory to save xml and other role data into
     */
    @Override
    public File getRolesDirectory() {
        return this.fileSystem.getRolesDirectory();
    }

    /**
     * Get directory to backup user data files.
     *
     * @return Path of directory to save xml and other user data into
     */
    @Override
    public File getUserDirectory() {
        return this.fileSystem.getUserDirectory();
    }

    /**
     * Returns the timestamp of last update as long.
     *
     * @return long with nanotime
     */
    @Override
    public long getLastUpdateTimeStamp(CcUser2RealmId realmId) {
        // The stamp is one System.nanoTime value shared by every instance and every realm; realmId
        // plays no part in it. Nano time has an arbitrary origin, so only the difference between
        // two stamps read in the same JVM means anything. It cannot be compared with
        // currentTimeMillis values or kept across a restart.
        return CcUser2PersistenceHandlerXML.lastUpdateTimeStamp;
    }

    /**
     * Set a loaded role into cache.
     *
     * @param realmId
     * @param roleDAO modified DAO object to set into cache
     * @return CcUser2RoleDAO with new or updated data
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    @Override
    public CcUser2RoleDAO updateRole(CcUser2RealmId realmId, CcUser2RoleDAO roleDAO)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        try {
            if (roleDAO != null && realmId != null) {
                lastUpdateTimeStamp = System.nanoTime();
                // The stamp moves before the update, so it changes even if the worker then fails.
                // The caller gets a new CcUser2RoleDAO built from the worker's result.
                return new CcUser2RoleDAO(dataManager.updateRole(realmId, roleDAO));
            }
            throw new CcUser2IllegalArgumentException(null);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        } catch (CcUser2MembershipException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Set a loading user into cache.
     *
     * @param realmId
     * @param userDAO modified DAO object to set into cache
     * @return CcUser2UserDAO with new or updated data
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    @Override
    public CcUser2UserDAO updateUser(CcUser2RealmId realmId, CcUser2UserDAO userDAO)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        try {
            if (userDAO != null && realmId != null) {
                // Unlike the role variant, this does not move the shared stamp itself.
                return dataManager.updateUser(realmId, userDAO);
            }
            throw new CcUser2IllegalArgumentException(null);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * User ia able to change it's own password. For that the security
     * object of username will be set the new password to database.
     *
     * @param realmId User to change password for
     * @param password New password for user
     * @return Updated User DAO object
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     */
    @Override
    public CcUser2UserDAO updateUserPassword(CcUser2RealmId realmId, String password)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        CcUser2UserDefinition userDefinition;

        try {
            // The file is written before the cache is updated. If the write fails it throws first,
            // so the cache never holds a password that is not on disk.
            if (!dataManager.hasUser(realmId)) {
                throw new CcUser2InvalidIdException(realmId.getId());
            }

            userDefinition = new CcUser2UserDefinition(dataManager.getUser(realmId));
            userDefinition.setHashedPassword(password);

            try {
                userDefinition.writeToFile(fileSystem, realmId);
                dataManager.updateUserObjInCache(realmId, userDefinition.toUserDAO());
            } catch (JAXBException ex) {
                throw new CcUser2PersistenceDataException(ex.getMessage());
            } catch (IOException ex) {
                throw new CcUser2PersistenceDataException(ex.getMessage());
            }
            // The returned DAO is built again from the definition, not taken back from the cache.
            return userDefinition.toUserDAO();
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Set a token for user. Token is for using permanently session cookie on
     * browser.
     *
     * @param realmId user to connect token
     * @param token token to store
     * @return the new or unchanged token
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException could not save user to disk
     */
    @Override
    public String createToken(CcUser2RealmId realmId, String token)
            throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
        try {
            if (!dataManager.hasUser(realmId)) {
                throw new CcUser2InvalidIdException(realmId.getId());
            }

            CcUser2UserDefinition userDefinition = new CcUser2UserDefinition(dataManager.getUser(realmId));
            // The token is stored in the definition under realmId.getKey() and registered with the
            // worker before the file is written. If writing fails, the worker has already recorded
            // the token.
            userDefinition.addToken(realmId.getKey(), token);
            dataManager.addUserToken(realmId, token);
            try {
                userDefinition.writeToFile(fileSystem, realmId);
                dataManager.updateUserObjInCache(realmId, userDefinition.toUserDAO());
                // The token is returned exactly as passed in.
                return token;
            } catch (JAXBException ex) {
                throw new CcUser2PersistenceDataException(ex.getMessage());
            } catch (IOException ex) {
                throw new CcUser2PersistenceDataException(ex.getMessage());
            }
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Assign user to given array of roles. All other roles will removed from
     * user.
     *
     * @param roleIds
     * @param realmId Realm object of loading user
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException user.owner not found. Take it fast
     * @throws CcUser2PersistenceDataException
     */
    @Override
    public void setUserRoles(Set<String> roleIds, CcUser2RealmId realmId) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException {
        if (roleIds != null) {
            try {
                // realmId is not checked here and goes to the worker as given. An
                // ExecutionException is only printed.
                dataManager.setUserRoles(roleIds, realmId);
            } catch (ExecutionException ex) {
                ex.printStackTrace();
            }
        } else {
            throw new CcUser2IllegalArgumentException(null);
        }

    }

    /**
     * Assign a user to a existing role. Role will updated to disk.
     *
     * @param realmId user realmId
     * @param roleRealmId realmId of user to assign to
     * @param force true to skip the membership check
     * @return all roles of user
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2MembershipException
     */
    @Override
    public List<String> assignUser(CcUser2RealmId realmId, CcUser2RealmId roleRealmId, boolean force)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2MembershipException {
        if (roleRealmId != null && realmId != null) {
            try {
                // null is returned when the worker fails with an ExecutionException. Null ids are
                // rejected with an exception instead.
                return dataManager.assignUserToRole(realmId, roleRealmId, force);
            } catch (ExecutionException ex) {
                ex.printStackTrace();
            }
            return null;
        } else {
            throw new CcUser2IllegalArgumentException(null);
        }
    }

    /**
     * Unassign a user from existing role. Role will updated to disk.
     *
     * @param realmId
     * @param roleRealmId
     * @param force true to skip the membership check
     * @return all roles of user
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException could not read xml file
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2MembershipException
     */
    @Override
    public List<String> unassignUser(CcUser2RealmId realmId, CcUser2RealmId roleRealmId, boolean force)
            throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2MembershipException {
        if (roleRealmId != null && realmId != null) {
            try {
                // null is returned when the worker fails with an ExecutionException. Null ids are
                // rejected with an exception instead.
                return dataManager.unassignUserFromRole(realmId, roleRealmId, force);
            } catch (ExecutionException ex) {
                ex.printStackTrace();
            }
            return null;
        } else {
            throw new CcUser2IllegalArgumentException(null);
        }
    }

    /**
     * Set all permissions for a user.
     *
     * @param realmId user to add permission
     * @param permissions to set
     * @return List of all permission after saving
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     */
    @Override
    public List<String> setPermissions(CcUser2RealmId realmId, String[] permissions)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        // "|" evaluates both null tests; as they have no side effects, the result is the same as
        // with "||".
        if (realmId == null | permissions == null) {
            throw new CcUser2IllegalArgumentException(null);
        }

        // The stamp moves before the worker call, so anyone polling getLastUpdateTimeStamp sees a
        // change even when the worker then throws.
        lastUpdateTimeStamp = System.nanoTime();
        return dataManager.setPermissions(realmId, permissions);
    }

    /**
     * Set all negative permissions for a user.
     *
     * @param realmId user to add permission
     * @param permissions to set
     * @return List of all permission after saving
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     */
    @Override
    public List<String> setNegativePermissions(CcUser2RealmId realmId, String[] permissions)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        if (realmId == null | permissions == null) {
            throw new CcUser2IllegalArgumentException(null);
        }

        lastUpdateTimeStamp = System.nanoTime();
        return dataManager.setNegativePermissions(realmId, permissions);
    }

    /**
     * Add a permission for a user. Will stored into xml file at filesystem.
     *
     * @param realmId realmId of user to change
     * @param permission to add
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    @Override
    public List<String> addPermission(CcUser2RealmId realmId, String permission)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        if (realmId == null | permission == null) {
            throw new CcUser2IllegalArgumentException(null);
        }

        lastUpdateTimeStamp = System.nanoTime();
        return dataManager.addPermission(realmId, permission);
    }

    /**
     * Add a negative permission for a user. Will stored into xml file at filesystem.
     *
     * @param realmId realmId of user to change
     * @param permission to add
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    @Override
    public List<String> addNegativePermission(CcUser2RealmId realmId, String permission)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        if (realmId == null | permission == null) {
            throw new CcUser2IllegalArgumentException(null);
        }

        lastUpdateTimeStamp = System.nanoTime();
        return dataManager.addNegativePermission(realmId, permission);
    }

    /**
     * rename a permission for all user and roles with old permission. Will
     * stored into xml file at filesystem.
     *
     * @param oldPermission the old permission to change to a new one
     * @param newPermission new permission to replace old ones
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    @Override
    public List<String> renamePermission(String oldPermission, String newPermission)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        try {
            // Neither name is checked here. A worker failure gives null.
            return dataManager.renamePermission(oldPermission, newPermission);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Add an array of permissions to a user. Will stored into xml file at
     * filesystem.
     *
     * @param realmId realmId of user to change
     * @param permissions to add
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    @Override
    public List<String> addPermissions(CcUser2RealmId realmId, String[] permissions)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        if (realmId == null | permissions == null) {
            throw new CcUser2IllegalArgumentException(null);
        }
        lastUpdateTimeStamp = System.nanoTime();

        return dataManager.addPermissions(realmId, permissions);
    }

    /**
     * Add an array of negative permissions to a user. Will stored into xml file
     * at filesystem.
     *
     * @param realmId realmId of user to change
     * @param permissions to add
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    @Override
    public List<String> addNegativePermissions(CcUser2RealmId realmId, String[] permissions)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        if (realmId == null | permissions == null) {
            throw new CcUser2IllegalArgumentException(null);
        }

        lastUpdateTimeStamp = System.nanoTime();
        return dataManager.addNegativePermissions(realmId, permissions);
    }

    /**
     * Remove a permission from user. Will stored into xml file at filesystem.
     *
     * @param realmId realmId of user to change
     * @param permission to remove
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    @Override
    public List<String> removePermission(CcUser2RealmId realmId, String permission)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        if (realmId == null | permission == null) {
            throw new CcUser2IllegalArgumentException(null);
        }

        lastUpdateTimeStamp = System.nanoTime();
        return dataManager.removePermission(realmId, permission);
    }

    /**
     * Remove a negative permission from user. Will stored into xml file at
     * filesystem.
     *
     * @param realmId realmId of user to change
     * @param permission to remove
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    @Override
    public List<String> removeNegativePermission(CcUser2RealmId realmId, String permission)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        if (realmId == null | permission == null) {
            throw new CcUser2IllegalArgumentException(null);
        }

        lastUpdateTimeStamp = System.nanoTime();
        return dataManager.removeNegativePermission(realmId, permission);
    }

    /**
     * Remove an array of permissions from a user. Will stored into xml file at
     * filesystem.
     *
     * @param realmId realmId of user to change
     * @param permissions to remove
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    @Override
    public List<String> removePermissions(CcUser2RealmId realmId, String[] permissions)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        if (realmId == null | permissions == null) {
            throw new CcUser2IllegalArgumentException(null);
        }
        lastUpdateTimeStamp = System.nanoTime();
        return dataManager.removePermissions(realmId, permissions);
    }

    /**
     * Remove an array of negative permissions from a user. Will stored into xml
     * file at filesystem.
     *
     * @param realmId realmId of user to change
     * @param permissions to remove
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    @Override
    public List<String> removeNegativePermissions(CcUser2RealmId realmId, String[] permissions)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        if (realmId == null | permissions == null) {
            throw new CcUser2IllegalArgumentException(null);
        }

        lastUpdateTimeStamp = System.nanoTime();
        return dataManager.removeNegativePermissions(realmId, permissions);
    }

    /**
     * Remove an attribute from user.
     *
     * @param realmId user to remove attribute
     * @param attributesId ID of attributes to remove
     * @return returns info true if attribute was existing before
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException could not save user
     */
    @Override
    public boolean removeAttribute(CcUser2RealmId realmId, String attributesId)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        try {
            if (realmId == null || attributesId == null) {
                throw new CcUser2IllegalArgumentException(null);
            }
            return dataManager.removeAttribute(realmId, attributesId);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Sets an attribute for user.
     *
     * @param realmId username of user. Could not be null!
     * @param attributesId ID of attribute. Has to be unique
     * @param attributesValue attribute for value. Could be empty.
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException could not save user
     */
    @Override
    public void setAttribute(CcUser2RealmId realmId, String attributesId, String attributesValue)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        try {
            if (realmId == null || attributesId == null) {
                throw new CcUser2IllegalArgumentException(null);
            }

            // attributesValue is not checked and may be null or empty. Only the user id and the
            // attribute id are required.
            dataManager.setAttribute(realmId, attributesId, attributesValue);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Update the timestamp of login. Should be called only after successfully
     * credential check and not after every re-authentication.
     *
     * @param realmId username
     * @return CcUser2UserDAO instance with updated data
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     */
    @Override
    public CcUser2UserDAO updateLoginTime(CcUser2RealmId realmId)
            throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException {
        try {
            if (realmId == null) {
                throw new CcUser2IllegalArgumentException(null);
            }
            // Returns null when the worker fails with an ExecutionException.
            return dataManager.updateLoginTime(realmId);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Delete a role object in manager and storage.
     *
     * @param realmId
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     */
    @Override
    public void deleteRole(CcUser2RealmId realmId)
            throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
        try {
            dataManager.deleteRole(realmId);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        // The stamp also moves after an ExecutionException, which is only printed, but not after
        // an exception that propagates.
        lastUpdateTimeStamp = System.nanoTime();
    }

    /**
     * Delete a user object in manager and storage by using owner as reference.
     *
     * @param realmId
     *
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     */
    @Override
    public void deleteUser(CcUser2RealmId realmId)
            throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException {

        try {
            dataManager.deleteUser(realmId);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        // Same rule as deleteRole: the stamp moves unless an exception propagates.
        lastUpdateTimeStamp = System.nanoTime();
    }

    /**
     * Delete by using expiration date of user.
     *
     * @return List of deleted Users
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    @Override
    public List<String> deleteExpiredUsers()
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        try {
            // Returns null, not an empty list, when the worker fails.
            return dataManager.deleteExpiredUsers();
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Check the expiration date of an user.
     *
     * @param realmId user to check
     * @param deleteIfExpired true to delete the user when expired
     * @return true if the user is expired, else false
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    @Override
    public boolean isUserExpired(CcUser2RealmId realmId, boolean deleteIfExpired)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        try {
            // A failed check reports the user as not expired.
            return dataManager.isUserExpired(realmId, deleteIfExpired);
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Write user to external storage. All created users will saved first on
     * filesystem, then will) loaded into cache. So any updates or deletions will
     * managed at filesystem first. All users at filesystem will loaded during
     * startup of model into cache.
     *
     * @param roleDAO role to assign the new user to
     * @param realmId realmId of the new user
     * @param userName name of the new user
     * @param userDescription description
     * @param userPass initial password
     * @param created initial creation time in ms
     * @param active user status
     * @return the new user
     */
    @Override
    public synchronized CcUser2UserDAO writeUserToStorage(CcUser2RoleDAO roleDAO,
            CcUser2RealmId realmId, String userName, String userDescription,
            String userPass, long created, boolean active)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        lastUpdateTimeStamp = System.nanoTime();
        CcUser2UserDefinition userDefinition = new CcUser2UserDefinition();
        userDefinition.setId(realmId.getId());

        userDefinition.setHashedPassword(userPass);
        CcUser2UserDAO newUserDAO = userDefinition.toUserDAO();

        newUserDAO.setName(userName);
        newUserDAO.setDescription(userDescription);
        newUserDAO.setActive(active);
        // created serves as both the creation and the last update time of the new user.
        newUserDAO.setCreated(created);
        newUserDAO.setLastupdate(created);
        // A new user carries the current shared database version.
        newUserDAO.setVersion(getDataBaseVersion());

        // An existing user directory is removed first, so writing an id that already exists
        // replaces that user rather than merging into it.
        if (fileSystem.existsUser(realmId)) {
            fileSystem.rmdir(realmId, fileSystem.getUserDirectoryName());

        }
        if (fileSystem.mkdir(realmId, fileSystem.getUserDirectoryName())) {
            // The role must already exist on disk. Otherwise CcUser2PersistenceDataException
            // carries the role id and no user file is written, although the user directory has
            // just been created.
            if (fileSystem.existsRole(roleDAO.getRealmId())) {
                // write updated role to storage!
                try {
                    // The role file is written with the new member before the user file. If the
                    // user write then fails, the role on disk already lists the member. addMember
                    // also changes the roleDAO the caller passed in.
                    roleDAO.addMember(realmId.getId());
                    CcUser2RoleDefinition roleDefinition = new CcUser2RoleDefinition(roleDAO);
                    roleDefinition.writeToFile(fileSystem, roleDAO.getRealmId());
                } catch (JAXBException ex) {
                    throw new CcUser2PersistenceDataException(ex.getMessage());
                } catch (IOException ex) {
                    throw new CcUser2PersistenceDataException(ex.getMessage());
                }

                try {
                    userDefinition.updateWithDAO(newUserDAO);
                    userDefinition.writeToFile(fileSystem, newUserDAO.getRealmId());
                } catch (JAXBException ex) {
                    throw new CcUser2PersistenceDataException(ex.getMessage());
                } catch (IOException ex) {
                    throw new CcUser2PersistenceDataException(ex.getMessage());
                }
                return newUserDAO;
            } else {
                throw new CcUser2PersistenceDataException(roleDAO.getId());
            }
        } else {
            // When the user directory cannot be created, the exception carries the user file path.
            throw new CcUser2PersistenceDataException(userDefinition.getFile().toString());
        }
    }

    /**
     * Write role a into external storage. Will be updated by data synchronizer.
     * All created roles will saved first on filesystem, then will) loaded into
     * cache. So any updates or deletions will managed at filesystem first. All
     * roles at filesystem will loaded during startup of model into cache.
     *
     * @param roleRealmId realmId of new role
     * @param roleName name of new role
     * @param roleDescription description
     * @param lastupdate update in ms of new role
     * @param active role status
     * @return a new role
     */
    @Override
    public synchronized CcUser2RoleDAO writeRoleToStorage(CcUser2RealmId roleRealmId, String roleName, String roleDescription, long lastupdate, boolean active)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        lastUpdateTimeStamp = System.nanoTime();
        CcUser2RoleDefinition roleDefinition = new CcUser2RoleDefinition();
        // Only the id is set before toRoleDAO. All other fields come from the arguments, and
        // created and lastupdate both take lastupdate.
        roleDefinition.setId(roleRealmId.getId());

        CcUser2RoleDAO newRoleDAO = roleDefinition.toRoleDAO();
        newRoleDAO.setName(roleName);
        newRoleDAO.setDescription(roleDescription);
        newRoleDAO.setActive(active);
        newRoleDAO.setVersion(getDataBaseVersion());
        newRoleDAO.setCreated(lastupdate);
        newRoleDAO.setLastupdate(lastupdate);
        roleDefinition.updateWithDAO(newRoleDAO);

        try {
            // The role file is written without checking whether one already exists for this id.
            roleDefinition.writeToFile(fileSystem, roleRealmId);
        } catch (JAXBException ex) {
            throw new CcUser2PersistenceDataException(ex.getMessage());
        } catch (IOException ex) {
            throw new CcUser2PersistenceDataException(ex.getMessage());
        }
        return newRoleDAO;
    }

    /**
     * Writes a copy of cpRoleDAO under newRoleId and returns the copy's DAO; the cache is not
     * touched here.
     */
    @Override
    public synchronized CcUser2RoleDAO copyRoleAtStorage(CcUser2RoleDAO cpRoleDAO,
            String newRoleId, String newName, String newDescription,
            boolean keepMember, boolean keepPermission)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        lastUpdateTimeStamp = System.nanoTime();

        CcUser2RoleDefinition roleDefinition = new CcUser2RoleDefinition(cpRoleDAO);
        roleDefinition.setId(newRoleId);

        // A null name or description keeps the source role's value.
        roleDefinition.setName(newName == null ? cpRoleDAO.getName() : newName);
        roleDefinition.setDescription(newDescription == null ? roleDefinition.getDescription() : newDescription);
        // The copy gets fresh created and lastupdate times, both set to the same now value.
        long now = System.currentTimeMillis();
        roleDefinition.setCreated(now);
        roleDefinition.setLastupdate(now);

        // Without keepMember the copy has no members. Without keepPermission both positive and
        // negative permissions are cleared, never only one kind.
        if (!keepMember) {
            roleDefinition.removeAllRoleMember();
        }
        if (!keepPermission) {
            roleDefinition.removeAllRolePermissions();
            roleDefinition.removeAllNegativeRolePermissions();
        }

        try {
            roleDefinition.writeToFile(fileSystem, new CcUser2RealmId(newRoleId));
        } catch (JAXBException ex) {
            throw new CcUser2PersistenceDataException(ex.getMessage());
        } catch (IOException ex) {
            throw new CcUser2PersistenceDataException(ex.getMessage());
        }
        return roleDefinition.toRoleDAO();
    }

    /**
     * Writes a copy of cpUserDAO under newUserId, adds it as a member of every role in roleDAOs on
     * disk and in the cache, and returns the copy's DAO.
     */
    @Override
    public synchronized CcUser2UserDAO copyUserAtStorage(CcUser2UserDAO cpUserDAO,
            List<CcUser2RoleDAO> roleDAOs, String newUserId,
            String newName, String password)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        // The stamp moves before the argument check, so it changes even when the call is rejected.
        lastUpdateTimeStamp = System.nanoTime();

        if (cpUserDAO == null || roleDAOs == null || newUserId == null) {
            throw new CcUser2IllegalArgumentException(null);
        }

        CcUser2UserDefinition userDefinition
                = new CcUser2UserDefinition(cpUserDAO);
        userDefinition.setId(newUserId);
        userDefinition.setName(newName == null ? userDefinition.getName() : newName);
        if (password != null) userDefinition.setHashedPassword(password);
        long now = System.currentTimeMillis();
        userDefinition.setCreated(now);
        userDefinition.setLastupdate(now);
        // The copy starts without tokens. getUserByToken finds a user from a token, so a copied
        // token would match both users.
        userDefinition.removeAllTokens();
        try {
            // The user file is written before any role. Each role in roleDAOs then gets the new
            // member, is written to disk and is replaced in the cache. A failure part way leaves
            // the earlier roles updated. The DAOs in roleDAOs are changed in place.
            userDefinition.writeToFile(fileSystem, new CcUser2RealmId(userDefinition.getId()));
            // every participation to role has to be updated!!
            for (CcUser2RoleDAO roleDAO : roleDAOs) {
                roleDAO.addMember(newUserId);
                CcUser2RoleDAO cacheRoleDAO = updateRoleAtStorage(roleDAO.getRealmId(), roleDAO);
                dataManager.updateRoleObjInCache(roleDAO.getRealmId(), cacheRoleDAO);
            }

        } catch (JAXBException ex) {
            throw new CcUser2PersistenceDataException(ex.getMessage());
        } catch (IOException ex) {
            throw new CcUser2PersistenceDataException(ex.getMessage());
        }
        return userDefinition.toUserDAO();
    }

    /**
     * Read role from filesystem.
     *
     * @param roleFullPath parse this file into role DAO object
     * @return DAO instance from file.
     * @throws CcUser2PersistenceDataException if file not could be read
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    private CcUser2RoleDAO loadRoleFromStorage(File roleFullPath)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        // Only names ending in ".xml" are read; any other file gives null, which preLoadRoles
        // skips. replace removes every ".xml" in the name, not just the suffix. For example
        // "admin.xml" gives "admin", "a.xml.xml" gives "a", and "x.xmly.xml" gives "xy".
        if (!roleFullPath.getName().endsWith(".xml")) {
            return null;
        }
        return loadRoleFromStorage(
                new CcUser2RealmId(
                        roleFullPath.getName().replace(".xml", "")));
    }

    /**
     * Read role from filesystem.
     *
     * @param cRealmId realm to load role from
     * @return DAO instance from file.
     * @throws CcUser2PersistenceDataException if file not could be read
     * @throws CcUser2IllegalArgumentException
     */
    @Override
    synchronized public CcUser2RoleDAO loadRoleFromStorage(CcUser2RealmId cRealmId)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException {

        // A role without a file gives null, not an exception.
        if (fileSystem.existsRole(cRealmId)) {
            try {
                CcUser2RoleDefinition roleDefinition = CcUser2RoleDefinition.readFromFile(fileSystem, cRealmId);
                long now = System.currentTimeMillis();
                // A created or lastupdate of 0 counts as unset and is set to the load time in
                // memory only. preLoadRoles does not write roles back, so such a file keeps 0 and
                // gets a new value on every load.
                if (roleDefinition.getCreated() == 0l) {
                    roleDefinition.setCreated(now);
                }
                if (roleDefinition.getLastupdate() == 0l) {
                    roleDefinition.setLastupdate(now);
                }

                // A definition whose id is rejected is printed and gives null, the same result as
                // a missing file.
                try {
                    return roleDefinition.toRoleDAO();
                } catch (CcUser2InvalidIdException ex) {
                    ex.printStackTrace();
                }
                return null;

            } catch (JAXBException ex) {
                throw new CcUser2PersistenceDataException(ex.getMessage());
            } catch (IOException ex) {
                throw new CcUser2PersistenceDataException(ex.getMessage());
            }

        }
        return null;
    }

    /**
     * Read user from filesystem.
     *
     * @param userFullPath file to parse and build user object from
     * @return DAO instance from file.
     * @throws CcUser2PersistenceDataException could not read xml file
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    private synchronized CcUser2UserDAO loadUserFromStorage(File userFullPath)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        // Same naming rule as for roles: non-xml files give null, and every ".xml" in the name is
        // removed to form the id.
        if (!userFullPath.getName().endsWith(".xml")) {
            return null;
        }

        return loadUserFromStorage(
                new CcUser2RealmId(
                        userFullPath.getName().replace(".xml", "")));
    }

    /**
     * Read a user from filesystem.
     *
     * @param cRealmId realmId to create file to load user from
     * @return DAO instance from file.
     * @throws CcUser2PersistenceDataException if file not could be read
     */
    @Override
    synchronized public CcUser2UserDAO loadUserFromStorage(CcUser2RealmId cRealmId)
            throws CcUser2PersistenceDataException {
        if (!fileSystem.existsUser(cRealmId)) {
            return null;
        }
        try {
            CcUser2UserDefinition userDefinition = CcUser2UserDefinition.readFromFile(fileSystem, cRealmId);
            CcUser2UserSecurity userSecurity = userDefinition.getUserSecurity();
            if (!userSecurity.hasPasswordObject()) {
                GenLog.dumpErrorMessage("User [" + userDefinition.getId() + "] not loaded. Cant init user from xml without password!");
                deleteUserFromStorage(cRealmId);
                return null;
            }

            // An unhashed password is replaced by its hash only when a model is present; a handler
            // initialised with a null model keeps it unhashed. The change is made in memory;
            // preLoadUsers is what writes it back to the file.
            if (userSecurity.isUnhashed() && (model != null)) {
                userDefinition.setHashedPassword(model.hash(userSecurity.getUnhashedPassword()));
            }

            final long now = System.currentTimeMillis();
            // A created or lastupdate of 0 counts as unset and takes the load time. Both fields
            // get the same now value.
            if (userDefinition.getCreated() == 0l) {
                userDefinition.setCreated(now);
            }
            if (userDefinition.getLastupdate() == 0l) {
                userDefinition.setLastupdate(now);
            }

            CcUser2UserDAO userDAO = null;
            try {
                userDAO = userDefinition.toUserDAO();
            } catch (CcUser2InvalidIdException ex) {
                ex.printStackTrace();
            }
            return userDAO;

        } catch (JAXBException ex) {
            throw new CcUser2PersistenceDataException(ex.getMessage());
        } catch (IOException ex) {
            throw new CcUser2PersistenceDataException(ex.getMessage());
        } catch (CcUser2IllegalArgumentException ex) {
            // An illegal-argument failure while reading is printed and the user is reported as not
            // loaded by returning null.
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Update a user in xml.
     *
     * @param realmId realmId of owner to idenity xml file for update
     * @param userDAO instance of user update done by update via DAO
     * @return instance of updated user data
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    @Override
    synchronized public CcUser2UserDAO updateUserAtStorage(CcUser2RealmId realmId, CcUser2UserDAO userDAO)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        try {
            if (userDAO == null || realmId == null) {
                throw new CcUser2IllegalArgumentException(null);
            }

            // lastupdate is set on the caller's DAO itself, not on a copy made here.
            userDAO.setLastupdate(System.currentTimeMillis());

            CcUser2UserDefinition userDefinition;

            // A cached user is the base, with userDAO applied on top. A user not in the cache is
            // written from userDAO alone.
            if (dataManager.hasUser(userDAO.getRealmId())) {
                userDefinition = new CcUser2UserDefinition(dataManager.getUser(realmId));
                userDefinition.updateWithDAO(userDAO);
            } else {
                userDefinition = new CcUser2UserDefinition(userDAO);
            }

            try {
                userDefinition.writeToFile(fileSystem, realmId);
            } catch (JAXBException ex) {
                throw new CcUser2PersistenceDataException(ex.getMessage());
            } catch (IOException ex) {
                throw new CcUser2PersistenceDataException(ex.getMessage());
            }
            // The stamp moves only after the file has been written.
            lastUpdateTimeStamp = System.nanoTime();
            return userDefinition.toUserDAO();
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Update a role in xml.
     *
     * @param realmId relmId of owner to identity xml file for update
     * @param roleDAO instance of role update done by update via DAO
     * @return instance of updated roles data
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    @Override
    synchronized public CcUser2RoleDAO updateRoleAtStorage(CcUser2RealmId realmId, CcUser2RoleDAO roleDAO)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        if (roleDAO == null || realmId == null) {
            throw new CcUser2IllegalArgumentException(null);
        }
        // lastupdate is set on the caller's DAO itself.
        roleDAO.setLastupdate(System.currentTimeMillis());

        CcUser2RoleDefinition roleDefinition;

        if (dataManager.hasRole(roleDAO.getRealmId())) {
            roleDefinition = new CcUser2RoleDefinition(roleDAO);
            roleDefinition.updateWithDAO(roleDAO);
        } else {
            roleDefinition = new CcUser2RoleDefinition(roleDAO);
        }

        try {
            roleDefinition.writeToFile(fileSystem, realmId);
        } catch (JAXBException ex) {
            throw new CcUser2PersistenceDataException(ex.getMessage());
        } catch (IOException ex) {
            throw new CcUser2PersistenceDataException(ex.getMessage());
        }
        // The stamp moves only after the file has been written.
        lastUpdateTimeStamp = System.nanoTime();
        return roleDefinition.toRoleDAO();
    }

    /**
     * Delete role xml file at storage. Will done by data synchronizer.
     *
     * @param realmId realm to find xml file for deleting file
     * @return true if xml file was deleted
     * @throws CcUser2PersistenceDataException could not delete role file
     */
    @Override
    synchronized public boolean deleteRoleFromStorage(CcUser2RealmId realmId)
            throws CcUser2PersistenceDataException {
        lastUpdateTimeStamp = System.nanoTime();

        // Returns whether rmdir succeeded. The stamp has already moved, even when nothing was
        // removed.
        return fileSystem.rmdir(realmId, fileSystem.getRolesDirectoryName());
    }

    /**
     * Delete user xml file at storage. Will done by data
     * synchronizer.
     *
     * @param realmId realm to identify xml file for deleting file
     * @return true if user was deleted at storage
     * @throws CcUser2PersistenceDataException could not delete user at disk
     */
    @Override
    synchronized public boolean deleteUserFromStorage(CcUser2RealmId realmId)
            throws CcUser2PersistenceDataException {
        // Returns whether rmdir succeeded. The stamp moves even when nothing was removed.
        lastUpdateTimeStamp = System.nanoTime();
        return fileSystem.rmdir(realmId, fileSystem.getUserDirectoryName());
    }
}
