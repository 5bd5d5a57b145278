package de.elbevia.ccuser2.persistence;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import de.elbevia.ccuser2.CcUser2ConfigProperties;
import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.essc.util.GenLog;

/**
 * {@link GuavaCache} controls access to the internal caches of guava. The
 * implementation wraps the cache implementation of guava.
 * <p>
 * <b>Relations between user and role data:</b>
 * <ul>
 * <li>A user can only be assigned to exactly one or many roles.</li>
 * <li>One or more roles can be assigned to one user.</li>
 * <li>Each user must be assigned to a role.</li>
 * <li>A role can be assigned to by one or more users.</li>
 * <li>A role can be empty (there is no user assigned to it).</li>
 * </ul>
 * <p>
 * Data is loaded on demand from the persistence layer. This is done by 2 cache
 * loaders. The caches are limited in size and rely on a configured expire time
 * after a cache entry was accessed.
 * <p>
 * The implementation adds additionally capabilities to manage maps for
 * reference of roles, users and ip addresses and their relations. Be aware that
 * the cache maps have no expire time or limitation in size. The assumption is
 * that the memory usage is modest and the system will not run in to memory
 * issues.
 * <p>
 * On explicitly invalidating a user or a role, the data is deleted from the
 * persistence layer. This is done using a removal listener. The listener is
 * registered for both caches.
 * <p>
 * Data loading from and to the persistence layer, beside loaders and removal
 * listener is done by using {@link ICcUser2PersistenceHandler}. The
 * initialization of the cache can be done by calling the init method.
 * <p>
 * Within the implementation, a Universally unique identifier (
 * {@link CcUser2RealmId}) is used as main reference.
 */
public class GuavaCache {

  /**
   * Guava cache to store user DAO's. Using a cache loader to retrieve data from
   * configured external persistence DAO object. Using a removal listener to
   * propagate explicit deletes to the persistence layer.
   */
  private LoadingCache<CcUser2RealmId, CcUser2UserDAO> userCache = null;

  /**
   * Guava cache to store role DAO's. Using a cache loader to retrieve data from
   * configured external persistence DAO object. Using a removal listener to
   * propagate explicit deletes to the persistence layer.
   */
  private LoadingCache<CcUser2RealmId, CcUser2RoleDAO> roleCache = null;

  /**
   * Reference to configured external persistence layer to load users and roles.
   */
  private ICcUser2PersistenceHandler persistenceHandler = null;

  /**
   * Set of all available roles to allow a cheap read of all roles within the
   * system.
   */
  private Set<CcUser2RealmId> allRoles = new HashSet<>();

  /**
   * Multi Map of all users. A user can have multiple roles assigned, so the
   * Multimap is used to allow a cheap lookup for all roles assigned to a user.
   */
  private SetMultimap<CcUser2RealmId, CcUser2RealmId> userMap = HashMultimap.create();

  /**
   * Multi Map of all roles. A role can have multiple users assigned, so the
   * Multimap is used to allow a cheap lookup for all users assigned to a role.
   */
  private SetMultimap<CcUser2RealmId, CcUser2RealmId> roleMap = HashMultimap.create();

  /**
   * Map to store a user reference for every used IP address available. This
   * allows a quick lookup of a user while a refresh or new login requests the
   * session token.
   */
  private Map<String, CcUser2RealmId> ipMap = new HashMap<>();

  /**
   * Map to store a user reference for every used token available. This allows a
   * quick lookup of a user by a token.
   */
  private Map<String, CcUser2RealmId> tokenMap = new HashMap<>();

  /**
   * Reference to the configured properties. Will be used to initialize the
   * cache objects.
   */
  private CcUser2ConfigProperties props;

  /**
   * Constructor. Will set initial reference to properties configuration.
   * 
   * @param props
   *          {@link CcUser2ConfigProperties} initialized properties
   *          configuration.
   */
  public GuavaCache(CcUser2ConfigProperties props) {
    super();
    // setDefaults reads props, so it must be non-null before init is called.
    this.props = props;
  }

  /**
   * Inits the default map objects and preloads the cache with all users and
   * roles. After preloading all data the internal maps are build based on the
   * pre loaded user and role data.
   * <p>
   * Within the parsing of all loaded user and role data, role members that are
   * unknown users are removed from the roles and users without any role
   * membership are removed. Beside role and user relations, the parsing also
   * builds the session token and ip references. If an ip address is used by
   * more than one user, it will be removed from the user that used it before.
   * 
   * @param persistenceHandler
   *          {@link ICcUser2PersistenceHandler} initialized persistence handler
   *          to load and store code.
   * @throws CcUser2PersistenceDataException
   *           if loading of persistence data fails
   * @throws CcUser2IllegalArgumentException
   *           if invalid user or role ids are loaded from persistence
   * @throws CcUser2InvalidIdException
   *           if user or role ids are loaded that do not exists in the
   *           persistence
   */
  public void init(ICcUser2PersistenceHandler persistenceHandler) throws CcUser2PersistenceDataException,
          CcUser2IllegalArgumentException, CcUser2InvalidIdException {
    // This creates new maps and new caches. The old caches are dropped without invalidate, so no
    // removal listener fires and nothing is deleted from storage. A repeated init therefore
    // rebuilds everything from a fresh preload.
    setDefaults();

    // Set persistence handler internaly
    this.persistenceHandler = persistenceHandler;

    // Preload users and roles
    Map<CcUser2RealmId, CcUser2UserDAO> loadedUsers = persistenceHandler.preLoadUsers();
    Map<CcUser2RealmId, CcUser2RoleDAO> loadedRoles = persistenceHandler.preLoadRoles();

    // Time consuming process to load all objects and consolidate data
    try {
      // persistenceHandler must be set before this call, because the cache loaders and removal
      // listeners used during parsing delegate to it.
      this.parseData(loadedRoles, loadedUsers);
    } catch (ExecutionException e) {
      // An invalid id inside parseData reaches the caller as it is, a cache load failure as a
      // persistence failure, so init never returns normally with the maps only partly built.
      throw new CcUser2PersistenceDataException(e.getMessage());
    }

  }

  /**
   * Inits the cache objects. Register cache loader for users and roles and the
   * related cache controlling listeners.
   */
  protected void setDefaults() {
    // Reset all reference maps
    allRoles = new HashSet<>();
    // Unlike the Guava caches, these HashMap and HashMultimap instances are not thread-safe;
    // concurrent callers need their own synchronization.
    userMap = HashMultimap.create();
    roleMap = HashMultimap.create();
    ipMap = new HashMap<>();
    tokenMap = new HashMap<>();

    // Guava rejects a negative maximum size or expire time with IllegalArgumentException. Expiry
    // counts from the last read or write of an entry.
    userCache = CacheBuilder.newBuilder().maximumSize(this.props.getCachMaxEntries())
            .expireAfterAccess(props.getCacheExpireAfter(), TimeUnit.SECONDS).removalListener(userCacheRemovalListener)
            .build(userCacheLoader);
    roleCache = CacheBuilder.newBuilder().maximumSize(this.props.getCachMaxEntries())
            .expireAfterAccess(props.getCacheExpireAfter(), TimeUnit.SECONDS).removalListener(roleCacheRemovalListener)
            .build(roleCacheLoader);
  }

  /**
   * A parser to consolidate all data fetched by preload of the external
   * persistence layer by using preloadUsers() and preloadRoles().
   * <p>
   * Setup all required user and role relations. Within the processing of all
   * fetched data, only current role and user relations are considered. Roles
   * with unknown members are updated in the persistence layer, users without
   * role membership are invalidated and deleted from the persistence layer.
   * 
   * @param loadedRoles
   *          {@link Map} of prefetched roles
   * @param loadedUsers
   *          {@link Map} of prefetched users
   * @throws CcUser2PersistenceDataException
   *           if persistence exceptions occurs
   * @throws CcUser2IllegalArgumentException
   *           if invalid parameters exists
   * @throws CcUser2InvalidIdException
   *           if invalid user id found
   * @throws ExecutionException
   *           if cache loading of a thread fails
   */
  private void parseData(Map<CcUser2RealmId, CcUser2RoleDAO> loadedRoles, Map<CcUser2RealmId, CcUser2UserDAO> loadedUsers)
          throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException,
          ExecutionException {
    // Init some counters and temp references
    int totalUser = loadedUsers.size();
    int totalRole = loadedRoles.size();
    boolean roleUpdated = false;

    // Iterate over all loaded roles
    for (CcUser2RoleDAO role : loadedRoles.values()) {
      // Prepare for cleanup from unknown users
      roleUpdated = false;
      // Create role assignment within caching layer
      addRole(role.getRealmId(), role);

      // Iterate over all assigned users by role and add user membership
      for (String userId : role.getMembers()) {
        // The member string becomes a realm id so it can match the keys of loadedUsers; this
        // depends on equals and hashCode of CcUser2RealmId.
        CcUser2RealmId userRealmId = new CcUser2RealmId(userId);
        if (loadedUsers.containsKey(userRealmId)) {
          // known user -> create relation
          addUser(userRealmId, loadedUsers.get(userRealmId), role.getRealmId());
        } else {
          // unknown user -> remove relation from role to no existing user
          role.removeMember(userId);
          roleUpdated = true;
        }
      }

      // Role has been updated due to user cleanup membership so ->
      // obsolete membership entries within the role are removed
      if (roleUpdated == true) {
        // Cache first, then storage. The put replaces the cached role and raises REPLACED, which
        // the removal listener ignores, so no delete is triggered.
        updateRoleObj(role.getRealmId(), role);
        persistenceHandler.updateRoleAtStorage(role.getRealmId(), role);
      }
    }

    // Create a sorted set of users to read membership and session info
    // from newly created user entries
    Set<CcUser2RealmId> allUsers = new TreeSet<>(loadedUsers.keySet());

    // Setup users by looping over all user and obtain IP and session key
    // information to create relations
    for (CcUser2RealmId userId : allUsers) {
      CcUser2UserDAO user = loadedUsers.get(userId);

      // hasUser falls back to userCache.get, so every loaded user gets into the cache here via the
      // loader, even one without roles. The cleanup below then invalidates those without roles.
      if (hasUser(user.getRealmId())) {
        // Check all IP addresses of the user
        for (String ip : user.getIpAddresses()) {
          if (ipMap.containsKey(ip)) {
            // IP address has been assigned -> remove ip since
            // another user allready uses this address
            CcUser2UserDAO removeFromUser = userCache.get(ipMap.get(ip));
            removeFromUser.removeIpAddress(ip);
            updateUserObj(removeFromUser.getRealmId(), removeFromUser);
            persistenceHandler.updateUserAtStorage(removeFromUser.getRealmId(), removeFromUser);
          }
          // (Re)Add IP address to user on locals cache
          this.ipMap.put(ip, user.getRealmId());
        }

        // add token
        if (user.getToken() != null) {
          // Users without a token are skipped, so this loop never stores a null key in tokenMap.
          this.tokenMap.put(user.getToken(), user.getRealmId());
        }
      }
    }

    // Cleanup users without role/member relation
    for (CcUser2RealmId userId : loadedUsers.keySet()) {
      // userMap only holds users that addUser linked to at least one role above. HashMultimap
      // keeps no key without values.
      if (!userMap.containsKey(userId)) {
        // invalidate reaches the removal listener, and so storage, only for a user that is still
        // cached. The direct delete below applies whether or not it is.
        userCache.invalidate(userId);
        persistenceHandler.deleteUserFromStorage(userId);
      }
    }

    // Print some statistics after parsing of loaded data is done
    GenLog.dumpInfoMessage("##### User Management data cache info #####");
    // Counts are taken after cleanup, so deleted users drop out. Example: 10 preloaded users, 2 of
    // them without a role, give "Loaded users: 8" and "Ignored users: 2", as long as the size
    // bound has evicted nothing.
    GenLog.dumpInfoMessage("Loaded users:  " + userCache.asMap().size());
    GenLog.dumpInfoMessage("Loaded roles:  " + roleCache.asMap().size());
    GenLog.dumpInfoMessage("Ignored users: " + (totalUser - userCache.asMap().size()));
    GenLog.dumpInfoMessage("Ignored roles: " + (totalRole - roleCache.asMap().size()));
    GenLog.dumpDebugMessage("Memberships:   " + roleMap.asMap().entrySet().toString());
    GenLog.dumpDebugMessage("Users:   " + userMap.asMap().keySet().toString());
    GenLog.dumpDebugMessage("Roles:   " + roleMap.asMap().keySet().toString());
    GenLog.dumpDebugMessage("Ip-addresses:  " + ipMap.entrySet());

  }

  // ======================================================================
  // Add new user DAO
  // ======================================================================
  /**
   * Adds a new user as member to a role. The user an role must be known. The
   * user gets a new role assigned and vice versa.
   * 
   * @param userId
   *          {@link CcUser2RealmId} realm of user
   * @param userDAO
   *          {@link CcUser2UserDAO} new user
   * @param roleId
   *          {@link CcUser2RealmId} realm of any existing role
   * @throws ExecutionException
   *           if cache loading fails due of an exception by an algorithm.
   * @throws CcUser2InvalidIdException
   *           if referenced role is unknown
   */
  protected void addUser(CcUser2RealmId userId, CcUser2UserDAO userDAO, CcUser2RealmId roleId)
          throws ExecutionException, CcUser2InvalidIdException {
    // Create new user to role relation
    this.userMap.get(userId).add(roleId);
    // HashMultimap.get returns a live view even for an unknown key, so adding to it creates the
    // key. A repeated pair is ignored, because values form a set.
    this.roleMap.get(roleId).add(userId);

    this.userCache.put(userId, userDAO);

    // Obtain, relate and -> add user to role
    CcUser2RoleDAO roleDAO = this.getRole(roleId);
    roleDAO.addMember(userId.getId());
    // Putting the role again raises REPLACED, which does not delete it from storage.
    this.roleCache.put(roleId, roleDAO);
  }

  /**
   * Adds a new user to any existing roles.
   * 
   * @param userId
   *          {@link CcUser2RealmId} realm of new user
   * @param userDAO
   *          {@link CcUser2UserDAO} new user DAO object
   * @param roles
   *          {@link List} of {@link CcUser2RoleDAO} assigned roles
   * @throws ExecutionException
   *           if cache loading fails due of an exception by an algorithm.
   * @throws CcUser2InvalidIdException
   *           if realm of any referenced role cant be parsed
   */
  protected void addUser(CcUser2RealmId userId, CcUser2UserDAO userDAO, List<CcUser2RoleDAO> roles)
          throws ExecutionException, CcUser2InvalidIdException {

    // Add new user to local cache object
    this.userCache.put(userId, userDAO);
    // With an empty list the user is cached but gets no userMap entry, so getUserCount and
    // getAllUser do not see it.
    for (CcUser2RoleDAO roleDAO : roles) {
      CcUser2RealmId roleId = roleDAO.getRealmId();

      // Create bi-direction membership (user to role and role to
      // user)
      this.userMap.get(userId).add(roleId);
      this.roleMap.get(roleId).add(userId);

      // Update the role object with the new user id
      roleDAO.addMember(userId.getId());
      this.roleCache.put(roleId, roleDAO);
    }
  }

  // ======================================================================
  // Add new role DAO
  // ======================================================================

  /**
   * Adds a new role to the system.
   * 
   * @param roleId
   *          {@link CcUser2RealmId} realm id of new role
   * @param roleDAO
   *          {@link CcUser2RoleDAO} new configured role object
   */
  protected void addRole(CcUser2RealmId roleId, CcUser2RoleDAO roleDAO) {
    // allRoles is unbounded while roleCache may evict; an evicted role is reloaded from storage on
    // the next get.
    this.allRoles.add(roleId);
    this.roleCache.put(roleId, roleDAO);
  }

  // ======================================================================
  // Refresh of DAO Session Tokens
  // ======================================================================
  /**
   * Maintains token map and add new token to an user. If an old token exists,
   * it will be removed.
   *
   * @param userId
   *          {@link CcUser2RealmId} of user
   * @param userToken
   *          {@link String} new generated session token
   * @throws ExecutionException
   *           User must be known
   */
  protected void addUserToken(CcUser2RealmId userId, String userToken) throws ExecutionException {
    // Check if User already uses an different token
    CcUser2UserDAO user = this.userCache.get(userId);
    String currentToken = user.getToken();
    // Only the map changes here; the token held by the user DAO is not set. The old token is
    // removed so it no longer resolves to this user.
    if (tokenMap.containsKey(currentToken)) {
      // Remove existing token entry
      tokenMap.remove(currentToken);
    }
    // Add new token
    tokenMap.put(userToken, userId);
  }

  /**
   * Adds an ip address reference for the given user.
   * 
   * @param userId
   *          {@link CcUser2RealmId} user id
   * @param newIp
   *          {@link String} ip address to reference
   */
  protected void addUserIp(CcUser2RealmId userId, String newIp) {
    // Add new ip for user object for referential lookup
    ipMap.put(newIp, userId);
  }

  // ======================================================================
  // Small helper methods
  // ======================================================================
  private boolean hasUserAny(CcUser2RealmId userKey) {
    // get returns an empty view for an unknown key, so this is false for a user that was never
    // assigned.
    return !this.userMap.get(userKey).isEmpty();
  }

  private boolean hasRoleAny(CcUser2RealmId roleKey) {
    return !this.roleMap.get(roleKey).isEmpty();
  }

  // ======================================================================
  // Cache getter methods
  // ======================================================================
  /**
   * Return user DAO object directly from the cache
   * 
   * @param userId
   *          {@link CcUser2RealmId} user id
   * @return {@link CcUser2UserDAO} user object
   * @throws ExecutionException
   *           if cache loading fails due of an exception by an algorithm.
   * @throws CcUser2InvalidIdException
   *           if referenced user is unknown
   */
  protected CcUser2UserDAO getUser(CcUser2RealmId userId) throws ExecutionException, CcUser2InvalidIdException {
    // On a miss the loader reads from storage. A null from the loader makes get throw
    // CacheLoader.InvalidCacheLoadException, and a checked loader exception arrives wrapped in
    // ExecutionException.
    return this.userCache.get(userId);
  }

  /**
   * Return role DAO object directly from the cache.
   * 
   * @param roleId
   *          {@link CcUser2RealmId} role id
   * @return {@link CcUser2RoleDAO} role object
   * @throws ExecutionException
   *           if cache loading fails due of an exception by an algorithm.
   * @throws CcUser2InvalidIdException
   *           if referenced role is unknown
   */
  protected CcUser2RoleDAO getRole(CcUser2RealmId roleId) throws ExecutionException, CcUser2InvalidIdException {
    return this.roleCache.get(roleId);
  }

  /**
   * Returns only all known role DAO objects
   * 
   * @return {@link HashMap} of {@link CcUser2RoleDAO} and their id as
   *         keys(id)/objects(values).
   * @throws ExecutionException
   *           if cache loading fails due of an exception by an algorithm.
   */
  protected HashMap<String, CcUser2RoleDAO> getAllRoles() throws ExecutionException {
    HashMap<String, CcUser2RoleDAO> roles = new HashMap<String, CcUser2RoleDAO>();
    for (CcUser2RealmId roleId : this.allRoles) {
      // Keys are the id strings. Roles evicted from roleCache are reloaded from storage one by
      // one.
      roles.put(roleId.getId(), this.roleCache.get(roleId));
    }
    return roles;
  }

  protected HashMap<String, CcUser2RoleDAO> getAllRoles(CcUser2RealmId userId) throws ExecutionException,
          CcUser2InvalidIdException {
    Set<CcUser2RealmId> roleList = this.userMap.get(userId);
    HashMap<String, CcUser2RoleDAO> roles = new HashMap<String, CcUser2RoleDAO>();

    if (roleList != null) {
      for (CcUser2RealmId roleId : roleList) {
        roles.put(roleId.getId(), this.roleCache.get(roleId));
      }
    }

    return roles;
  }

  /**
   * Return all user DAO objects directly from the cache.
   * 
   * @return {@link HashMap} of {@link CcUser2UserDAO} and their id as
   *         keys(id)/objects(values).
   * @throws ExecutionException
   *           if cache loading fails due of an exception by an algorithm.
   */
  protected HashMap<String, CcUser2UserDAO> getAllUser() throws ExecutionException {
    HashMap<String, CcUser2UserDAO> users = new HashMap<String, CcUser2UserDAO>();

    // Only users with at least one role are listed; users held in userCache alone are left out.
    for (CcUser2RealmId userId : this.userMap.keySet()) {
      users.put(userId.getId(), this.userCache.get(userId));
    }
    return users;
  }

  /**
   * Return all user DAO's assigned to define role as {@link CcUser2UserDAO}
   * list.
   * 
   * @param roleId
   *          {@link CcUser2RealmId} id of role
   * @return {@link HashMap} of {@link CcUser2UserDAO} and their id as
   *         keys(id)/objects(values).
   * @throws ExecutionException
   *           if cache loading fails due of an exception by an algorithm.
   * @throws CcUser2InvalidIdException
   *           if referenced role is unknown
   */
  protected HashMap<String, CcUser2UserDAO> getAllUser(CcUser2RealmId roleId) throws ExecutionException,
          CcUser2InvalidIdException {

    Set<CcUser2RealmId> userList = this.roleMap.get(roleId);
    HashMap<String, CcUser2UserDAO> users = new HashMap<String, CcUser2UserDAO>();

    if (userList != null) {
      for (CcUser2RealmId userId : userList) {
        users.put(userId.getId(), this.userCache.get(userId));
      }
    }
    return users;
  }

  // ======================================================================
  // Cache info/check/getter methods
  // ======================================================================

  /**
   * Returns count of any roles
   * 
   * @return roles count
   */
  protected int getRoleCount() {
    return this.allRoles.size();
  }

  /**
   * Returns count of any user
   * 
   * @return user count
   */
  protected int getUserCount() {
    // Distinct users: the key set of the multimap, not its user-role pairs.
    return this.userMap.keySet().size();
  }

  /**
   * Checks, if given user is available within user map or can be loaded into
   * the user cache.
   * 
   * @param userId
   *          user map id to check
   * @return true, if in cache otherwise false
   * @throws ExecutionException
   *           if cache loading fails due of an exception by an algorithm.
   */
  protected boolean hasUser(CcUser2RealmId userId) throws ExecutionException {
    // userMap is checked first, so members need no cache access. Otherwise the cache loads from
    // storage, and a null from storage surfaces as InvalidCacheLoadException and yields false. A
    // user found this way stays cached even without a role.
    boolean hasRecord = this.userMap.containsKey(userId);
    if (hasRecord == false) {
      try {
        CcUser2UserDAO userDAO = userCache.get(userId);
        // userDAO get into the cache
        if (userDAO != null) {
          hasRecord = true;
        }
      } catch (CacheLoader.InvalidCacheLoadException e) {
        hasRecord = false;
      }
    }
    return hasRecord;
  }

  /**
   * Checks if role within the internal role list exists.
   * 
   * @param roleId
   *          role id to check
   * @return true, if in cache otherwise false
   */
  protected boolean hasRole(CcUser2RealmId roleId) {
    // Checks allRoles only and never loads from storage, unlike hasUser.
    return this.allRoles.contains(roleId);
  }

  /**
   * Checks, if user is already a role member
   * 
   * @param roleId
   *          {@link CcUser2RealmId} Role id to check
   * @param userId
   *          {@link CcUser2RealmId} User id of sample
   * @return true, if user is a member of given role otherwise false
   */
  protected boolean hasRoleMember(CcUser2RealmId roleId, CcUser2RealmId userId) {
    // False for an unknown role, since get returns an empty view.
    return this.roleMap.get(roleId).contains(userId);
  }

  /**
   * Returns a user DAO object by providing a valid token
   * 
   * @param userToken
   *          {@link String} to fetch the user object
   * @return {@link CcUser2UserDAO} user, identified by provided token
   * @throws ExecutionException
   *           if cache loading fails due of an exception by an algorithm.
   */
  protected CcUser2UserDAO getUserByToken(String userToken) throws ExecutionException {
    // An unknown token gives null; a known token can still trigger a reload of an evicted user.
    CcUser2RealmId userId = this.tokenMap.get(userToken);
    if (userId != null) {
      return this.userCache.get(userId);
    }
    return null;
  }

  /**
   * Returns a user id by providing an IP address if available
   * 
   * @param ip
   *          {@link String} user IP address
   * @return {@link CcUser2RealmId} user id
   */
  protected CcUser2RealmId getUserIdByIp(String ip) {
    CcUser2RealmId userId = this.ipMap.get(ip);
    if (userId != null) {
      return userId;
    }
    return null;
  }

  /**
   * Returns a {@link Set} of all available permissions for given user. The set
   * contains all configured permissions keys over all roles. Keys must not be
   * unique, because different roles have the same configured permissions. To
   * remove duplications, the key names are added to a set.
   * 
   * Only role permissions are returned, that of active roles.
   * 
   * @param userId
   *          {@link CcUser2RealmId} user id of sample
   * @return {@link Set} of configured role permissions
   * @throws ExecutionException
   *           if cache loading fails due of an exception by an algorithm.
   */
  protected Set<String> getUserPermissions(CcUser2RealmId userId) throws ExecutionException {

    Set<String> allPermissions = new HashSet<String>();

    // Loop through all roles that are assigned to user
    for (CcUser2RealmId roleId : this.userMap.get(userId)) {
      // Each role is read through the cache, so evicted roles are reloaded. Keys repeated over
      // several roles collapse in the set, and an unknown user gives an empty set.
      CcUser2RoleDAO roleDAO = this.roleCache.get(roleId);
      // only permissions from active roles are used
      if (roleDAO.isActive()) {
        for (String s : roleDAO.getPermissionsSorted()) {
          allPermissions.add(s);
        }
      }
    }
    return allPermissions;
  }

  protected List<String> getRoleUser(CcUser2RealmId roleId) throws CcUser2InvalidIdException {
    if (this.roleMap.get(roleId) == null) {
      return new ArrayList<String>();
    }

    // An unknown role yields an empty view, so the list is empty.
    ArrayList<String> members = new ArrayList<String>();
    for (CcUser2RealmId userId : this.roleMap.get(roleId)) {
      members.add(userId.getId());
    }

    return members;
  }

  protected Set<CcUser2RealmId> getUserRoleIds(CcUser2RealmId userId) throws CcUser2InvalidIdException,
          ExecutionException {
    // The returned set is the live view of userMap. Changes made by the caller alter the
    // memberships, and later assignments show up in it.
    Set<CcUser2RealmId> roleIds = this.userMap.get(userId);
    if (this.userMap.get(userId) == null) {
      return new HashSet<CcUser2RealmId>();
    }
    return roleIds;
  }

  protected boolean hasActiveRoles(CcUser2RealmId userId) throws ExecutionException {
    for (CcUser2RealmId roleId : this.userMap.get(userId)) {
      // Stops at the first active role; a user without roles gives false. Each role is read
      // through the cache and may be reloaded.
      if (this.roleCache.get(roleId).isActive()) {
        return true;
      }
    }
    return false;
  }

  protected boolean hasAnyRoles() {
    return !this.allRoles.isEmpty();
  }

  /**
   * Counts the overall amount of memberships of all roles for given user.
   * 
   * @param userId
   *          user id to count the memberships for
   * @return number of roles the user is assigned to
   */
  protected int getMembershipsCount(CcUser2RealmId userId) {
    // 0 for an unknown user.
    return this.userMap.get(userId).size();
  }
  
  // ======================================================================
  // Update existing user and role DAO objects
  // ======================================================================

  /**
   * Updates an existing user object
   * 
   * @param userId
   *          {@link CcUser2RealmId} Realm id of user to update
   * @param userUpdate
   *          {@link CcUser2UserDAO} new user DAO
   */
  protected void updateUserObj(CcUser2RealmId userId, CcUser2UserDAO userUpdate) {
    // put raises REPLACED, which the listener ignores. Storage is not written here, so the caller
    // has to store the change.
    this.userCache.put(userId, userUpdate);
  }

  /**
   * Updates an existing role object
   * 
   * @param roleId
   *          {@link CcUser2RealmId} Realm id of role to update
   * @param roleUpdate
   *          {@link CcUser2RoleDAO} new role DAO
   */
  protected void updateRoleObj(CcUser2RealmId roleId, CcUser2RoleDAO roleUpdate) {
    // put raises REPLACED, which the listener ignores. Storage is not written here, so the caller
    // has to store the change.
    this.roleCache.put(roleId, roleUpdate);
  }

  /**
   * Removes user membership of an user to given role
   * 
   * @param userId
   *          user id to unassign from role
   * @param roleId
   *          role id to unassign user from
   * @return user id if user gets obsolete and is to be removed from usermap,
   *         otherwise null
   */
  protected CcUser2RealmId unassignUserFromRole(CcUser2RealmId userId, CcUser2RealmId roleId) {
    // Remove membership
    // Two sides: (1) from Roles to Users and (2) from Users to Roles
    this.roleMap.remove(roleId, userId);
    // Both directions are removed so userMap and roleMap stay mirror images of each other.
    this.userMap.remove(userId, roleId);

    if (!hasUserAny(userId)) {
      // User must be deleted
      userMap.asMap().remove(userId);
      // invalidate fires the removal listener with cause EXPLICIT, so a user losing its last role
      // is also deleted from storage, not only from the cache. Its ipMap and tokenMap entries are
      // not touched here.
      userCache.invalidate(userId);
      return userId;
    }

    return null;
  }

  /**
   * Removes user membership of an user to given role without removing the
   * user, even if it has no memberships left.
   * 
   * @param userId
   *          user id to unassign from role
   * @param roleId
   *          role id to unassign user from
   */
  protected void unassignUserFromRoleWithoutDelete(CcUser2RealmId userId, CcUser2RealmId roleId) {
    // Remove membership
    // Two sides: (1) from Roles to Users and (2) from Users to Roles
    this.roleMap.remove(roleId, userId);
    // The user stays in userCache and storage even with no role left. It drops out of userMap, so
    // getAllUser and getUserCount no longer see it, while hasUser still finds it through the
    // cache.
    this.userMap.remove(userId, roleId);

  }

  /**
   * Applies membership of user to role
   * 
   * @param userId
   *          user id as reference
   * @param roleId
   *          role id as reference
   */
  protected void assignUserToRole(CcUser2RealmId userId, CcUser2RealmId roleId) {
    // Add relations between roles and users
    this.roleMap.get(roleId).add(userId);
    // Only the maps change; the role DAO member list, the caches and storage are left to the
    // caller, unlike addUser.
    this.userMap.get(userId).add(roleId);
  }

  /**
   * Completely removes an user from all roles. Force the user to be removed and
   * return all affected roles as {@link List} after removal
   * 
   * @param userId
   *          user id to remove
   * @return {@link List} of affected roles
   * @throws ExecutionException
   *           if cache loading fails due of an exception by an algorithm.
   * @throws CcUser2InvalidIdException
   *           if referenced user is unknown
   * @throws CcUser2PersistenceDataException
   *           if persistence exceptions occurs
   * @throws CcUser2IllegalArgumentException
   *           if invalid parameters exists
   */
  protected List<CcUser2RealmId> removeUser(CcUser2RealmId userId) throws ExecutionException, CcUser2InvalidIdException,
          CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
    // Cleanup all roleMap references to current user
    // Copy first. The set from userMap.get is a live view, and removing pairs from userMap inside
    // the loop while iterating that view would throw ConcurrentModificationException.
    Set<CcUser2RealmId> relatedRoles = new HashSet<>(this.userMap.get(userId));
    for (CcUser2RealmId roleId : relatedRoles) {
      this.roleMap.remove(roleId, userId);
      this.userMap.remove(userId, roleId);
    }

    // remove all ip adress reference
    CcUser2UserDAO user = this.userCache.get(userId);
    for (String ip : user.getIpAddresses()) {
      this.ipMap.remove(ip);
    }

    // remove token
    String token = this.userCache.get(userId).getToken();
    this.tokenMap.remove(token);

    // Remove all user map references to and user
    userMap.removeAll(userId);
    userMap.asMap().remove(userId);

    // Finally remove user from user cache
    userCache.invalidate(userId);

    // The invalidate above deletes the user from storage through the removal listener. Role DAOs
    // are not changed here, so the returned role ids tell the caller which roles lost this member.
    return new ArrayList<CcUser2RealmId>(relatedRoles);
  }

  /**
   * Remove ip reference for given user id value if exists
   * 
   * @param userId
   *          user realm id to search for
   * @param ip
   *          ip address value to remove
   * @throws ExecutionException
   *           if cache loading fails due of an exception by an algorithm.
   * @throws CcUser2InvalidIdException
   *           if referenced user is unknown
   * @throws CcUser2IllegalArgumentException
   *           if invalid parameters exists
   * @throws CcUser2PersistenceDataException
   *           if persistence exceptions occurs
   */
  protected void removeUserIp(CcUser2RealmId userId, String ip)
          throws ExecutionException, CcUser2InvalidIdException,
          CcUser2IllegalArgumentException,
          CcUser2PersistenceDataException {

    CcUser2RealmId ipUserId = this.ipMap.get(ip);
    // The address is released only if it still points to this user. If another user has taken it
    // over since, that mapping is kept.
    if (ipUserId != null && ipUserId.equals(userId)) {
      this.ipMap.remove(ip);
    }
  }

  /**
   * Removes role from cache and references all directly related user objects
   * from all role members.
   * 
   * @param roleId
   *          {@link CcUser2RealmId} realm id of role
   * @return {@link List} of obsolete user realm ids
   * @throws ExecutionException
   *           if cache loading fails due of an exception by an algorithm.
   * @throws CcUser2InvalidIdException
   *           if referenced user is unknown
   * @throws CcUser2PersistenceDataException
   *           if persistence exceptions occurs
   * @throws CcUser2IllegalArgumentException
   *           if invalid parameters exists
   */
  protected List<CcUser2RealmId> deleteRole(CcUser2RealmId roleId) throws ExecutionException,
          CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
    List<CcUser2RealmId> deleteUserList = new ArrayList<>();
    // Iterating the live view of roleMap works because the loop only changes userMap. roleMap is
    // cleared after the loop.
    for (CcUser2RealmId userId : this.roleMap.get(roleId)) {
      // Remove membership for loop mapping
      this.userMap.remove(userId, roleId);
      // Keep in mind, that user id can be deleted from user cache and
      // persistence layer lately
      if (!hasUserAny(userId)) {
        // Example: a user in roles R1 and R2 is not listed when R1 is deleted; a user only in R1
        // is.
        deleteUserList.add(userId);
      }
    }
    // Remove all remaining relations and cache objects
    this.roleMap.removeAll(roleId);
    this.roleMap.asMap().remove(roleId);
    // This invalidate fires the role removal listener, which deletes the role from storage.
    // Members that lost their last role are only returned; their cache entries and stored records
    // stay as they are.
    this.roleCache.invalidate(roleId);

    this.allRoles.remove(roleId);

    return new ArrayList<CcUser2RealmId>(deleteUserList);
  }

  // ======================================================================
  // Methods used exclusively by guava cache loader and removal listener
  // ======================================================================

  /**
   * Method to load users from the external persistence layer. It's invoked by
   * the CacheLoader automatically, when a cache get for an user or the complete
   * cache is requested.
   * 
   * @param userId
   *          {@link CcUser2RealmId} user id
   * @return {@link CcUser2UserDAO} the related user object.
   * @throws CcUser2PersistenceDataException
   *           any persistence exception
   */
  private CcUser2UserDAO loadUserFromPersistence(CcUser2RealmId userId) throws CcUser2PersistenceDataException {
    return persistenceHandler.loadUserFromStorage(userId);
  }

  /**
   * Method to load roles from the external persistence layer. It's invoked by
   * the CacheLoader automatically, when a cache get for an role or the complete
   * cache is requested.
   * 
   * @param roleId
   *          {@link CcUser2RealmId} role id
   * @return {@link CcUser2RoleDAO} the related role object.
   * @throws CcUser2PersistenceDataException
   *           any persistence exception
   * @throws CcUser2IllegalArgumentException
   *           any illegal argument
   */
  private CcUser2RoleDAO loadRoleFromPersistence(CcUser2RealmId roleId) throws CcUser2PersistenceDataException,
          CcUser2IllegalArgumentException {
    return persistenceHandler.loadRoleFromStorage(roleId);
  }

  /**
   * After cache removal the user will be removed from the external persistence
   * layer.
   * 
   * @param userId
   *          {@link CcUser2RealmId} user id of user to delete
   * @throws CcUser2PersistenceDataException
   *           any persistence exception
   */
  private void deleteUserFromPersistence(CcUser2RealmId userId) throws CcUser2PersistenceDataException {
    persistenceHandler.deleteUserFromStorage(userId);
  }

  /**
   * After cache removal the role will be removed from the external persistence
   * layer.
   * 
   * @param roleId
   *          {@link CcUser2RealmId} role id of role to delete
   * @throws CcUser2PersistenceDataException
   *           any persistence exception regarding role delete process.
   */
  private void deleteRoleFromPersistence(CcUser2RealmId roleId) throws CcUser2PersistenceDataException {
    persistenceHandler.deleteRoleFromStorage(roleId);
  }

  // ======================================================================
  // *** Cache loader definitions
  // ======================================================================
  /**
   * Anonymous cache loader to load user information from external persistence
   * layer.
   */
  CacheLoader<CcUser2RealmId, CcUser2UserDAO> userCacheLoader =
          new CacheLoader<CcUser2RealmId, CcUser2UserDAO>() {

            @Override
            public CcUser2UserDAO load(CcUser2RealmId userId) throws Exception {
              // Guava does not accept null from a CacheLoader; get then throws
              // InvalidCacheLoadException, which hasUser relies on to report an unknown user.
              return loadUserFromPersistence(userId);
            }
          };

  /**
   * Anonymous cache loader to load role information from external persistence
   * layer.
   */
  CacheLoader<CcUser2RealmId, CcUser2RoleDAO> roleCacheLoader =
          new CacheLoader<CcUser2RealmId, CcUser2RoleDAO>() {

            @Override
            public CcUser2RoleDAO load(CcUser2RealmId roleId) throws Exception {
              // Exceptions from storage reach callers of roleCache.get wrapped in
              // ExecutionException or UncheckedExecutionException.
              return loadRoleFromPersistence(roleId);
            }
          };

  // ======================================================================
  // Cache removal listener
  // ======================================================================
  /**
   * Cache removal listener to delete explicitly removed users from the
   * persistence layer.
   */
  RemovalListener<CcUser2RealmId, CcUser2UserDAO> userCacheRemovalListener =
          new RemovalListener<CcUser2RealmId, CcUser2UserDAO>() {

            @Override
            public void onRemoval(RemovalNotification<CcUser2RealmId, CcUser2UserDAO> notification) {

              // Ignore all automated evictions but delete all
              // explicitly removed users from persistence
              if (notification.getCause() == RemovalCause.EXPLICIT) {
                try {
                  deleteUserFromPersistence(notification.getKey());
                } catch (CcUser2PersistenceDataException e) {
                  // The entry has already left the cache at this point. A failed storage delete
                  // therefore leaves the user stored but no longer cached, and the exception does
                  // not reach the caller of invalidate.
                  e.printStackTrace();
                }
              }
            }
          };

  /**
   * Anonymous removal listener to delete explicitly removed roles from the
   * persistence layer.
   */
  RemovalListener<CcUser2RealmId, CcUser2RoleDAO> roleCacheRemovalListener =
          new RemovalListener<CcUser2RealmId, CcUser2RoleDAO>() {

            @Override
            public void onRemoval(RemovalNotification<CcUser2RealmId, CcUser2RoleDAO> notification) {

              // Ignore all automatic evict notifications
              if (notification.getCause() == RemovalCause.EXPLICIT) {
                try {
                  deleteRoleFromPersistence(notification.getKey());
                } catch (CcUser2PersistenceDataException e) {
                  // As for users, the role is already out of the cache when the storage delete
                  // fails, and the failure stays inside the listener.
                  e.printStackTrace();
                }
              }
            }
          };
}
