package de.elbevia.ccuser2.persistence;

import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidTokenException;
import de.elbevia.ccuser2.exceptions.CcUser2MembershipException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;
import de.elbevia.ccuser2.handler.ICcUser2Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Interface to explicitly define all methods needing to manipulate the user and
 * role persistence.
 *
 */
public interface ICcUser2PersistenceHandler extends ICcUser2Handler
{
    /**
     * Reloads the persisted user and role data.
     *
     * @throws CcUser2Exception
     */
    public void reload() throws CcUser2Exception;

    /**
     *
     * @param dataBaseVersion
     *            the database version to set
     * @throws CcUser2MembershipException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public void setDataBaseVersion( float dataBaseVersion )
            throws CcUser2MembershipException,
            CcUser2PersistenceDataException,
            CcUser2InvalidIdException,
            CcUser2IllegalArgumentException;

    /**
     * @return the current database version
     */
    public float getDataBaseVersion();

    /**
     * Loads every persisted user into a map keyed by realm id. The map type is plain Map, not
     * TreeMap as in getAllUsersAsMap, so no key order is part of this contract. Because keys are
     * realm ids, at most one DAO can be held per id. The method takes no arguments, so the
     * declared CcUser2InvalidIdException and CcUser2IllegalArgumentException cannot describe a
     * caller-supplied id. They can only arise during the load itself.
     */
    public Map<CcUser2RealmId, CcUser2UserDAO> preLoadUsers()
            throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException,
            CcUser2InvalidIdException;

    /**
     * Loads every persisted role into a map keyed by realm id. The same rules apply as for
     * preLoadUsers: no key order is promised, and there is one DAO per id. The id and argument
     * exceptions, like the data exception, can only arise during the load, since the caller passes
     * nothing in.
     */
    public Map<CcUser2RealmId, CcUser2RoleDAO> preLoadRoles()
            throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException,
            CcUser2InvalidIdException;

    /**
     *
     * @param roleId
     * @param name
     * @param description
     * @param active
     * @return Role DAO
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public CcUser2RoleDAO createRole(
            CcUser2RealmId roleId,
            String name,
            String description,
            boolean active )
            throws CcUser2PersistenceDataException,
            CcUser2InvalidIdException,
            CcUser2IllegalArgumentException;

    /**
     *
     * @param roleId
     * @param userId
     * @param name
     * @param description
     * @param password
     * @param active
     * @return User DAO
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public CcUser2UserDAO createUser(
            CcUser2RealmId roleId,
            CcUser2RealmId userId,
            String name,
            String description,
            String password,
            boolean active )
            throws CcUser2PersistenceDataException,
            CcUser2InvalidIdException,
            CcUser2IllegalArgumentException;

    /**
     * Copy a role
     *
     * @param roleId
     *            - the id of the role to copy
     * @param newRoleId
     *            - the id of the new role
     * @param newName
     *            - the name of the new role
     * @param newDescription
     *            - the description of the new role
     * @param copyMembers
     *            - whether to copy members
     * @param copyPermissions
     *            - whether to copy permissions
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public void copyRole(
            CcUser2RealmId roleId,
            CcUser2RealmId newRoleId,
            String newName,
            String newDescription,
            boolean copyMembers,
            boolean copyPermissions )
            throws CcUser2PersistenceDataException,
            CcUser2InvalidIdException,
            CcUser2IllegalArgumentException;

    /**
     * Copy a user
     *
     * @param userId
     *            - the id of the user to copy
     * @param newUserId
     *            - the id of the new user
     * @param newName
     *            - the name of the new user
     * @param password
     *            - the password related to the user id
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public void copyUser(
            CcUser2RealmId userId,
            CcUser2RealmId newUserId,
            String newName,
            String password )
            throws CcUser2PersistenceDataException,
            CcUser2InvalidIdException,
            CcUser2IllegalArgumentException;

    /**
     * Returns the User persistence directory
     *
     * @return the user persistence directory
     */
    public File getUserDirectory();

    /**
     * Returns the Roles persistence directory
     *
     * @return the roles persistence directory
     */
    public File getRolesDirectory();

    /**
     * @return true if user/role data are located externally, false otherwise
     */
    public boolean isExternalData();

    /**
     * Returns the role persistence object for the id specified.
     *
     * @param roleId
     * @return The role persistence object
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public CcUser2RoleDAO getRole( CcUser2RealmId roleId )
            throws CcUser2InvalidIdException,
            CcUser2IllegalArgumentException;

    /**
     * Returns the user persistence object for the id specified.
     *
     * @param userId
     * @return The user persistence object
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public CcUser2UserDAO getUser( CcUser2RealmId userId )
            throws CcUser2InvalidIdException,
            CcUser2IllegalArgumentException;

    /**
     * Checks if the role exists.
     *
     * @param roleId
     * @return true if the role is existing, else false
     */
    public boolean hasRole( CcUser2RealmId roleId );

    /**
     * Checks if the user exists.
     *
     * @param userId
     * @return true if the user is existing, else false
     */
    public boolean hasUser( CcUser2RealmId userId );

    /**
     * Returns a sorted map of all role daos. Sorting is done depending on the
     * sorting type. This operation creates a new map intentionally, so this
     * map-ADT can be used for modifying operations - like sorting for example.
     *
     * @param sortBy
     * @return a sorted Map of all role daos
     */
    public TreeMap<String, CcUser2RoleDAO> getAllRolesAsMap( int sortBy );

    /**
     * Always returns a sorted map of all role daos with realmId as prefix.
     *
     * @param realmId
     *            - the id aka prefix preceding the role id
     * @param sortBy
     *            - the sort order
     * @return a sorted Map of role daos
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    public TreeMap<String, CcUser2RoleDAO> getAllRolesAsMap(
            CcUser2RealmId realmId,
            int sortBy )
            throws CcUser2IllegalArgumentException,
            CcUser2InvalidIdException;

    /**
     * Returns a sorted map of all user daos. Sorting is done depending on the
     * sorting type. This operation creates a new map intentionally, so this
     * map-ADT can be used for modifying operations - like sorting for example.
     *
     * @param sortBy
     * @return a sorted Map of user daos
     */
    public TreeMap<String, CcUser2UserDAO> getAllUsersAsMap( int sortBy );

    /**
     * Always returns a sorted map of all user daos with realmId as prefix.
     *
     * @param realmId
     *            - the id aka prefix preceding the user id
     * @param sortBy
     *            - the sort order
     * @return a sorted Map of user daos
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    public TreeMap<String, CcUser2UserDAO> getAllUsersAsMap(
            CcUser2RealmId realmId,
            int sortBy )
            throws CcUser2IllegalArgumentException,
            CcUser2InvalidIdException;

    /**
     * Returns the amount of roles in the system.
     *
     * @return amount of roles in the system
     */
    public int getRoleCount();

    /**
     * Returns the amount of users in the system.
     *
     * @return amount of users in the system
     */
    public int getUserCount();

    /**
     * @return the ids of all roles
     */
    public ArrayList<String> getAllRoleIds();

    /**
     * @return the ids of all users
     */
    public ArrayList<String> getAllUserIds();

    /**
     *
     * @param realmId
     * @return the ids of all roles with realmId as prefix
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public ArrayList<String> getAllRoleIds( CcUser2RealmId realmId )
            throws CcUser2InvalidIdException,
            CcUser2IllegalArgumentException;

    /**
     *
     * @param realmId
     * @return the ids of all users with realmId as prefix
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public ArrayList<String> getAllUserIds( CcUser2RealmId realmId )
            throws CcUser2InvalidIdException,
            CcUser2IllegalArgumentException;

    /**
     * Always returns a sorted list of all role daos with realmId as prefix.
     *
     * @param realmId
     *            - the id aka prefix preceding the role id
     * @param sortBy
     *            - the sort order
     * @return a sorted list of role daos
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public ArrayList<CcUser2RoleDAO> getAllRolesAsList(
            CcUser2RealmId realmId,
            int sortBy )
            throws CcUser2InvalidIdException,
            CcUser2IllegalArgumentException;

    /**
     * Always returns a sorted list of all role daos.
     *
     * @param sortBy
     * @return a sorted list of role daos
     *
     */
    public ArrayList<CcUser2RoleDAO> getAllRolesAsList( int sortBy );

    /**
     * Always returns a sorted list of all user daos with realmId as prefix.
     *
     * @param realmId
     *            - the id aka prefix preceding the user id
     * @param sortBy
     *            - the sort order
     * @return a sorted list of user daos
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     *
     */
    public ArrayList<CcUser2UserDAO> getAllUsersAsList(
            CcUser2RealmId realmId,
            int sortBy )
            throws CcUser2InvalidIdException,
            CcUser2IllegalArgumentException;

    /**
     * Always returns a sorted list of all user daos.
     *
     * @param sortBy
     * @return a sorted list of user daos
     *
     */
    public ArrayList<CcUser2UserDAO> getAllUsersAsList( int sortBy );

    /**
     * Returns the value of an attribute of an user or role.
     *
     * @param id
     *            - the role/user id
     * @param attributeName
     *            - the name of the attribute
     * @return the value of the attribute
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     */
    public String getAttributeValue( CcUser2RealmId id,
            String attributeName )
            throws CcUser2IllegalArgumentException,
            CcUser2InvalidIdException,
            CcUser2PersistenceDataException;

    /**
     * Assembles the effective permissions granted by the given roles.
     *
     * @param roleIds
     * @return the effective permissions
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    public List<String> assembleEffectiveUserPermissions(
            Set<CcUser2RealmId> roleIds )
            throws CcUser2IllegalArgumentException,
            CcUser2InvalidIdException;

    /**
     * Returns the permissions of a user.
     *
     * @param userId
     *            The user id
     * @return a List containing the permissions of the user
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public List<String> getUserPermissions( CcUser2RealmId userId )
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException;

    /**
     * Returns the effective permissions a user has. I.e. all assembled
     * permissions by assigned roles for the user.
     *
     * @param userId
     *            The user id
     * @return The user's effective permissions
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public List<String> getUserEffectivePermissions( CcUser2RealmId userId )
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException;

    /**
     * Returns all explicitly denied permissions for a user.
     *
     * @param userId
     *            The user id
     * @return the denied permissions
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public List<String> getUserNegativePermissions( CcUser2RealmId userId )
            throws CcUser2InvalidIdException,
            CcUser2IllegalArgumentException;

    /**
     * Returns the permissions a role is assigned to.
     *
     * @param roleId
     *            The role id
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @return The permissions the role has been assigned to
     */
    public List<String> getRolePermissions( CcUser2RealmId roleId )
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException;

    /**
     * Returns all negative permissions for the role.
     *
     * @param roleId
     * @return the negative permissions
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public List<String> getRoleNegativePermissions( CcUser2RealmId roleId )
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException;

    /**
     * Returns the effective permissions of the role.
     *
     * @param roleId
     *            The role id
     * @return Returns the effective permissions
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public List<String> getRoleEffectivePermissions( CcUser2RealmId roleId )
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException;

    /**
     * Get the user associated with the specified token.
     *
     * @param token
     *            The token
     * @return the user associated with the token
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidTokenException
     */
    public CcUser2UserDAO getUserByToken( String token )
            throws CcUser2IllegalArgumentException,
            CcUser2InvalidTokenException;

    /**
     * Returns the current amount of roles a user has been assigned to.
     *
     * @param userId
     *            - the user id
     * @return the amount of roles
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    public int getMembershipsCount( CcUser2RealmId userId )
            throws CcUser2IllegalArgumentException,
            CcUser2InvalidIdException;

    /**
     * Checks if the user is the last member of the role.
     *
     * @param roleId
     *            - the role id
     * @param userId
     *            - the user id
     * @return true if the user is the last member of the role
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    public boolean isLastMember( CcUser2RealmId roleId, CcUser2RealmId userId )
            throws CcUser2IllegalArgumentException,
            CcUser2InvalidIdException;

    /**
     * Tests whether a user has membership in at least one active role.
     *
     * @param userId
     *            - the user
     * @return true if the user if a member of at least one active role
     */
    public boolean hasActiveRoles( CcUser2RealmId userId );

    /**
     * Tests if a user is a member of a role.
     *
     * @param userId
     *            - the user id
     * @param roleId
     *            - the role id
     * @return true if the user is a member of the role
     */
    public boolean isMemberOf( CcUser2RealmId userId, CcUser2RealmId roleId );

    /**
     * Returns the id of the user associated with the given IP address.
     *
     * @param ip
     * @return the user id
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    public CcUser2RealmId getUserIdByIp( String ip )
            throws CcUser2IllegalArgumentException,
            CcUser2InvalidIdException;

    /**
     * Returns the name for the given id.
     *
     * @param userId
     * @return the name
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    public String getNameFromId( CcUser2RealmId userId )
            throws CcUser2IllegalArgumentException,
            CcUser2InvalidIdException;

    /**
     * Get the timestamp of the last role/user update
     *
     * @param realmId
     * @return the timestamp of the last update
     */
    public long getLastUpdateTimeStamp( CcUser2RealmId realmId );

    /**
     * Updates a role in the DAO, optionally there can be a name change in the
     * process.
     *
     * @param roleId
     *            The current role id
     * @param role
     *            - the current role
     * @return the updated role
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    public CcUser2RoleDAO updateRole(
            CcUser2RealmId roleId,
            CcUser2RoleDAO role )
            throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException,
            CcUser2InvalidIdException;

    /**
     * Updates a user in the DAO, optionally there can be a name change in the
     * process.
     *
     * @param userId
     *            The user id
     * @param user
     *            - the user dao
     * @return the updated user
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    public CcUser2UserDAO updateUser( CcUser2RealmId userId, CcUser2UserDAO user )
            throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException,
            CcUser2InvalidIdException;

    /**
     * Updates the password of a user and indirectly the loginTime/Date
     *
     * @param userId
     *            The user id to modify
     * @param password
     *            The password to assign
     * @return the updated user
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     */
    public CcUser2UserDAO updateUserPassword(
            CcUser2RealmId userId, String password )
            throws CcUser2InvalidIdException,
            CcUser2IllegalArgumentException,
            CcUser2PersistenceDataException;

    /**
     * Stores the passed token for the user.
     *
     * @param userId
     *            - the user for which the token is to be stored
     * @param token
     *            - the token
     * @return the token
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     */
    public String createToken( CcUser2RealmId userId, String token )
            throws CcUser2InvalidIdException,
            CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException;

    /**
     * Sets the roles of a user.
     *
     * @param roleIds
     * @param userId
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     */
    public void setUserRoles( Set<String> roleIds, CcUser2RealmId userId )
            throws CcUser2IllegalArgumentException,
            CcUser2InvalidIdException,
            CcUser2PersistenceDataException;

    /**
     * Assigns a user to the role specified.
     *
     * @param userId
     *            The user id to modify
     * @param roleId
     *            The role to assign the user to
     * @param force
     *            Not interested in upstanding exceptions
     * @return A list of messages from problems, if any, or null if everything was
     *         ok
     *
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public List<String> assignUser(
            CcUser2RealmId userId,
            CcUser2RealmId roleId,
            boolean force )
            throws CcUser2PersistenceDataException,
            CcUser2InvalidIdException,
            CcUser2IllegalArgumentException,
            CcUser2MembershipException;

    /**
     * Unassigns a user from the role specified.
     *
     * @param userId
     *            The user id to modify
     * @param roleId
     *            The role to unassign from the user
     * @param force
     *            Not interested in upstanding exceptions
     *
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public List<String> unassignUser(
            CcUser2RealmId userId,
            CcUser2RealmId roleId,
            boolean force )
            throws CcUser2InvalidIdException,
            CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException,
            CcUser2MembershipException;

    /**
     * Renames a permission for all users and roles in the system.
     *
     * @param oldPermission
     * @param newPermission
     * @return A list of users and roles affected by the rename
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public List<String> renamePermission(
            String oldPermission,
            String newPermission )
            throws CcUser2PersistenceDataException,
            CcUser2InvalidIdException,
            CcUser2IllegalArgumentException;

    /**
     *
     * @param id
     *            - the role/user id
     * @param permissions
     *            - array of permissions
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     */
    public List<String> setPermissions( CcUser2RealmId id, String[] permissions )
            throws CcUser2InvalidIdException,
            CcUser2IllegalArgumentException,
            CcUser2PersistenceDataException;

    /**
     *
     * @param id
     *            - the role/user id
     * @param permissions
     *            - the negative permissions to set
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     */
    public List<String> setNegativePermissions(
            CcUser2RealmId id,
            String[] permissions )
            throws CcUser2InvalidIdException,
            CcUser2IllegalArgumentException,
            CcUser2PersistenceDataException;

    /**
     *
     * @param id
     *            - the role/user id
     * @param permission
     *            - a permission
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    public List<String> addPermission( CcUser2RealmId id, String permission )
            throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException,
            CcUser2InvalidIdException;

    /**
     *
     * @param id
     *            - the role/user id
     * @param permission
     *            - a permission
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    public List<String> addNegativePermission( CcUser2RealmId id,
            String permission )
            throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException,
            CcUser2InvalidIdException;

    /**
     * Add more than one permission to a role or user
     *
     * @param id
     *            - the role/user id
     * @param permissions
     *            - array of permissions
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    public List<String> addPermissions( CcUser2RealmId id, String[] permissions )
            throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException,
            CcUser2InvalidIdException;

    /**
     * Add more than one negative permission to a role or user
     *
     * @param id
     *            - the role/user id
     * @param permissions
     *            - array of permissions
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    public List<String> addNegativePermissions(
            CcUser2RealmId id,
            String[] permissions )
            throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException,
            CcUser2InvalidIdException;

    /**
     *
     * @param id
     *            - the role/user id
     * @param permission
     *            - a permission
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    public List<String> removePermission( CcUser2RealmId id, String permission )
            throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException,
            CcUser2InvalidIdException;

    /**
     *
     * @param id
     *            - the role/user id
     * @param permission
     *            - a permission
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    public List<String> removeNegativePermission( CcUser2RealmId id,
            String permission )
            throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException,
            CcUser2InvalidIdException;

    /**
     * Remove more than one permission from a role or user
     *
     * @param id
     *            - the role/user id
     * @param permissions
     *            - array of permissions
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    public List<String> removePermissions( CcUser2RealmId id,
            String[] permissions )
            throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException,
            CcUser2InvalidIdException;

    /**
     * Remove more than one negative permission from a role or user
     *
     * @param id
     *            - the role/user id
     * @param permissions
     *            - array of permissions
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    public List<String> removeNegativePermissions( CcUser2RealmId id,
            String[] permissions )
            throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException,
            CcUser2InvalidIdException;

    /**
     * Removes an attribute from an user or role.
     *
     * @param id
     *            - the role/user id
     * @param attributeName
     *            - the name of the attribute
     * @return false if the attribute is not existing, else true
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     */
    public boolean removeAttribute( CcUser2RealmId id, String attributeName )
            throws CcUser2InvalidIdException,
            CcUser2IllegalArgumentException,
            CcUser2PersistenceDataException;

    /**
     * Sets/adds an attribute to an user or role.
     *
     * @param id
     *            - the role/user id
     * @param attributeName
     *            - the name of the attribute
     * @param attributeValue
     *            - the value of the attribute
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     */
    public void setAttribute( CcUser2RealmId id,
            String attributeName,
            String attributeValue )
            throws CcUser2InvalidIdException,
            CcUser2IllegalArgumentException,
            CcUser2PersistenceDataException;

    /**
     * Updates last login time for and user and returns the user object. A null
     * value is returned in case of an invalid userId specified
     *
     * @param userId
     * @return null or the updated user object
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     */
    public CcUser2UserDAO updateLoginTime( CcUser2RealmId userId )
            throws CcUser2IllegalArgumentException,
            CcUser2InvalidIdException,
            CcUser2PersistenceDataException;

    /**
     * Deletes a role.
     *
     * @param roleId
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public void deleteRole( CcUser2RealmId roleId )
            throws CcUser2PersistenceDataException,
            CcUser2InvalidIdException,
            CcUser2IllegalArgumentException;

    /**
     * Deletes a user.
     *
     * @param userId
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public void deleteUser( CcUser2RealmId userId )
            throws CcUser2PersistenceDataException,
            CcUser2InvalidIdException,
            CcUser2IllegalArgumentException;

    /**
     * Deletes all expired Users
     *
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public List<String> deleteExpiredUsers()
            throws CcUser2PersistenceDataException,
            CcUser2InvalidIdException,
            CcUser2IllegalArgumentException;

    /**
     * Checks if user is expired
     *
     * @param userId
     * @param deleteIfExpired
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public boolean isUserExpired( CcUser2RealmId userId, boolean deleteIfExpired )
            throws CcUser2PersistenceDataException,
            CcUser2InvalidIdException,
            CcUser2IllegalArgumentException;

    /**
     *
     * @param userId
     * @throws CcUser2PersistenceDataException
     */
    public CcUser2UserDAO loadUserFromStorage( CcUser2RealmId userId )
            throws CcUser2PersistenceDataException;

    /**
     *
     * @param roleId
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     */
    public CcUser2RoleDAO loadRoleFromStorage( CcUser2RealmId roleId )
            throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException;

    /**
     * Removes the user's persisted data. Only CcUser2PersistenceDataException is declared, unlike
     * deleteUser, so no implementation may throw CcUser2InvalidIdException or
     * CcUser2IllegalArgumentException here. A caller that needs those checks must make them before
     * calling. Any outcome short of a storage failure has to come back through the boolean result.
     * Callers should check that result, because it is the only way a non-exceptional outcome
     * reaches them.
     */
    public boolean deleteUserFromStorage( CcUser2RealmId userId )
            throws CcUser2PersistenceDataException;

    /**
     * Removes the role's persisted data. As with deleteUserFromStorage, only
     * CcUser2PersistenceDataException may be thrown, not the id or argument exceptions that
     * deleteRole declares. Id validation therefore belongs before this call. Callers should check
     * the boolean result, because any outcome short of a storage failure reaches them only through
     * it.
     */
    public boolean deleteRoleFromStorage( CcUser2RealmId roleId )
            throws CcUser2PersistenceDataException;

    /**
     * Persists a role from plain field values rather than from a DAO and returns the resulting
     * role DAO. The time stamp is passed in rather than chosen by this method, so the caller
     * decides which time is stored. Name and description are adjacent String parameters, so
     * passing them in swapped order still compiles. Such a mistake shows up only in the stored
     * data.
     */
    public CcUser2RoleDAO writeRoleToStorage(
            CcUser2RealmId roleId,
            String name,
            String description,
            long timeStamp,
            boolean active )
            throws CcUser2PersistenceDataException,
            CcUser2InvalidIdException,
            CcUser2IllegalArgumentException;

    /**
     *
     * @param role
     * @param userId
     * @param name
     * @param description
     * @param password
     * @param now
     * @param active
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public CcUser2UserDAO writeUserToStorage(
            CcUser2RoleDAO role,
            CcUser2RealmId userId,
            String name,
            String description,
            String password,
            long now,
            boolean active )
            throws CcUser2PersistenceDataException,
            CcUser2InvalidIdException,
            CcUser2IllegalArgumentException;

    /**
     *
     * @param sourceRole
     * @param targetId
     * @param name
     * @param description
     * @param copyMembers
     * @param copyPermissions
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public CcUser2RoleDAO copyRoleAtStorage(
            CcUser2RoleDAO sourceRole,
            String targetId,
            String name,
            String description,
            boolean copyMembers,
            boolean copyPermissions )
            throws CcUser2PersistenceDataException,
            CcUser2InvalidIdException,
            CcUser2IllegalArgumentException;

    /**
     * Persists a copy of an existing user under a new id and returns the DAO of the copy. The
     * target id is a plain String rather than a CcUser2RealmId, as in copyRoleAtStorage, so the
     * type system does not enforce the realm id form here. The roles arrive as DAOs instead of
     * ids, so the caller resolves them before calling. Name and password are adjacent String
     * parameters, so swapping them still compiles.
     */
    public CcUser2UserDAO copyUserAtStorage(
            CcUser2UserDAO sourceUser,
            List<CcUser2RoleDAO> roles,
            String targetId,
            String name,
            String password )
            throws CcUser2PersistenceDataException,
            CcUser2InvalidIdException,
            CcUser2IllegalArgumentException;

    /**
     * Storage-level counterpart of updateRole, with the same parameters and the same checked
     * exceptions. The id argument is the current role id and is passed separately from the DAO.
     * Because the checked exceptions match updateRole's, updateRole can delegate here without
     * wrapping or widening them.
     */
    public CcUser2RoleDAO updateRoleAtStorage(
            CcUser2RealmId roleId,
            CcUser2RoleDAO role )
            throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException,
            CcUser2InvalidIdException;

    /**
     * Storage-level counterpart of updateUser, with the same parameters and the same checked
     * exceptions. The id argument is the current user id and is passed separately from the DAO.
     * Because the checked exceptions match updateUser's, updateUser can delegate here without
     * wrapping or widening them.
     */
    public CcUser2UserDAO updateUserAtStorage(
            CcUser2RealmId userId,
            CcUser2UserDAO user )
            throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException,
            CcUser2InvalidIdException;

}
