/*
 * Exposes user, role and permission management through one facade whose state all lives in a
 * single CcUser2ManagerModel, built in the constructor; each instance method forwards to it, and
 * most first wrap their string ids in CcUser2RealmId. init hands an optional crypt setting to the
 * model and registers a JVM shutdown hook that calls shutdown. Many convenience overloads fill
 * defaults such as a null key pair, force false or a null name, and then call a fuller overload.
 * Several overloads catch CcUser2InvalidEncryptionException or CcUser2MembershipException, log the
 * message through GenLog and return null instead of throwing, so their callers must check for
 * null. Two static helpers report the library version from constants and a resource bundle.
 */
package de.elbevia.ccuser2;

import de.elbevia.ccuser2.authorization.permission.CcUser2PermissionChecker;
import de.elbevia.ccuser2.clientcrypt.CcUser2ClientCryptJS;
import de.elbevia.ccuser2.clientcrypt.CcUser2ClientCryptKeyPair;
import de.elbevia.ccuser2.clientcrypt.CcUser2CryptSetting;
import de.elbevia.ccuser2.clientcrypt.ICcUser2ClientCryptHandler;
import de.elbevia.ccuser2.exceptions.CcUser2AuthenticationException;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidEncryptionException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidTokenException;
import de.elbevia.ccuser2.exceptions.CcUser2MembershipException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;
import de.elbevia.ccuser2.handler.ICcUser2LogHandler;
import de.elbevia.ccuser2.handler.ICcUser2TokenHandler;
import de.elbevia.ccuser2.persistence.CcUser2RoleDAO;
import de.elbevia.ccuser2.persistence.CcUser2UserDAO;
import de.elbevia.ccuser2.persistence.ICcUser2PersistenceHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import net.essc.util.CryptUtil;
import net.essc.util.GenLog;
import net.essc.util.Version;

import org.json.JSONObject;

/**
 * Adds no locking or caching of its own, so concurrent calls reach the model exactly as they
 * arrive and any thread safety comes from the model.
 */
public class CcUser2Manager {

	/**
	 * Loaded once when the class is initialised, so a missing bundle makes class initialisation
	 * fail before any manager exists. Only getVersion reads it, for the program name key.
	 */
	private static final transient ResourceBundle res = ResourceBundle
			.getBundle("de.elbevia.ccuser2.Res");

	/**
	 * The major, minor and build numbers below feed both version helpers: getVersion passes only
	 * major and minor to Version, while getVersionString also appends MINOR_BUILD.
	 */
	private static final int MAJOR_VERSION = 1;

	private static final int MINOR_VERSION = 0;

	private static final int MINOR_BUILD = 0;

	/**
	 * Release date text handed to the Version object together with the program name and the two
	 * version numbers.
	 */
	private static final String DATE_VERSION = "12.06.2015";

	/**
	 * Filled by getVersion on its first call and reused afterwards; volatile so a value written by
	 * one thread is seen by the others.
	 */
	private static volatile Version VERSION = null;

	/**
	 * The only delegate. Both public constructors assign it before returning, and every instance
	 * method goes through it.
	 */
	private CcUser2ManagerModel model = null;

	/**
	 * Private, so outside code can only reach the public constructors; this one would leave model
	 * null and is never called from the shown code.
	 */
	@SuppressWarnings("unused")
	private CcUser2Manager() {
	}

	/**
	 * Convenience form that passes null for the persistence handler, crypt utility, client crypt
	 * handler, token handler and log handler; how those nulls are treated is up to the model.
	 */
	public CcUser2Manager(Properties configProperties, File userDir) throws CcUser2Exception {
		this(configProperties, userDir, null, null, null, null, null);
	}

	/**
	 * Handler arguments go to the model unchanged, so whatever is injected here is what every
	 * later call uses.
	 */
	public CcUser2Manager(
			Properties configProperties,
			File userDir,
			ICcUser2PersistenceHandler persistenceHandler,
			CryptUtil cryptUtil,
			ICcUser2ClientCryptHandler clientCryptHandler,
			ICcUser2TokenHandler tokenHandler,
			ICcUser2LogHandler logHandler) throws CcUser2Exception {
		// A CcUser2Exception while building the model reaches the caller, so no instance without
		// a model is returned.
		this.model = new CcUser2ManagerModel(configProperties, userDir,
				persistenceHandler, cryptUtil, clientCryptHandler,
				tokenHandler, logHandler);
	}

	/**
	 * Same as init(null): the model receives no crypt setting.
	 */
	public void init() throws CcUser2Exception {
		this.init(null);
	}

	/**
	 * The model is initialised first, so if model.init throws, the exception leaves before the
	 * hook is added and a failed start registers no shutdown hook.
	 */
	public void init(CcUser2CryptSetting cryptSetting) throws CcUser2Exception {
		this.model.init(cryptSetting);

		// Each successful init adds one more hook, so at JVM exit shutdown runs once per
		// registered hook. The anonymous thread holds this manager through CcUser2Manager.this,
		// which keeps it reachable until exit.
		Runtime.getRuntime().addShutdownHook(new Thread() {

			@Override
			public void run() {
				// A shutdown hook has no caller to report to, so a CcUser2Exception from shutdown
				// is logged here instead of rethrown; only that exception type is caught.
				try {
					CcUser2Manager.this.shutdown();
					GenLog.dumpInfoMessage("User manager has been successfully shut down.");
				} catch (CcUser2Exception e) {
					GenLog.dumpErrorMessage(e.getLocalizedMessage());
				}
			}

		});
	}

	/**
	 * Can be called directly as well as by the hook registered in init, and a CcUser2Exception
	 * from the model reaches the caller.
	 */
	public void shutdown() throws CcUser2Exception {
		this.model.shutdown();
	}

	public void reload() throws CcUser2Exception {
		this.model.reload();
	}

	/**
	 * Returns the model's boolean result, and an IOException from the model propagates unchanged.
	 */
	public boolean backup(File targetDir) throws IOException {
		return this.model.backup(targetDir);
	}

	/**
	 * Forwarded to the model with no checked exception declared.
	 */
	public void setConfigProperty(String key, String value) {
		this.model.setConfigProperty(key, value);
	}

	/**
	 * Calls the three-argument overload with a null key pair. An encryption failure is logged and
	 * turned into a null result, while authentication, id and persistence failures still
	 * propagate, so callers must handle null as well as exceptions.
	 */
	public CcUser2PermissionChecker authenticateUser(String realmId,
			String password) throws CcUser2InvalidIdException,
			CcUser2IllegalArgumentException, CcUser2AuthenticationException,
			CcUser2PersistenceDataException {
		try {
			return this.authenticateUser(realmId, password, null);
		} catch (CcUser2InvalidEncryptionException e) {
			GenLog.dumpErrorMessage(e.getMessage());
			return null;
		}
	}

	/**
	 * Unlike the two-argument form, CcUser2InvalidEncryptionException reaches the caller here, so
	 * a caller passing a key pair can tell an encryption failure apart from an authentication
	 * failure by exception type.
	 */
	public CcUser2PermissionChecker authenticateUser(
			String realmId,
			String password,
			CcUser2ClientCryptKeyPair keyPair)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
			CcUser2AuthenticationException, CcUser2PersistenceDataException,
			CcUser2InvalidEncryptionException {
		return this.model.authenticateUser(new CcUser2RealmId(realmId),
				password, keyPair);
	}

	/**
	 * The token string is passed as is, without CcUser2RealmId wrapping;
	 * CcUser2InvalidTokenException is the extra failure this path can report.
	 */
	public CcUser2PermissionChecker authenticateUser(String token)
			throws CcUser2IllegalArgumentException,
			CcUser2PersistenceDataException, CcUser2InvalidIdException,
			CcUser2AuthenticationException, CcUser2InvalidTokenException {
		return this.model.authenticateUser(token);
	}

	/**
	 * Only the id is wrapped here; the token string itself comes from the model.
	 */
	public String createToken(String realmId)
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException,
			CcUser2PersistenceDataException {
		return this.model.createToken(new CcUser2RealmId(realmId));
	}

	/**
	 * The key pair comes from the model and matches the parameter type taken by the key-pair
	 * overloads of authenticateUser, createUser and updateUserPassword.
	 */
	public CcUser2ClientCryptKeyPair createCryptKeyPair() {
		return this.model.createCryptKeyPair();
	}

	/**
	 * getCryptJS may throw CcUser2Exception, while getCryptJSVersion below declares no checked
	 * exception.
	 */
	public CcUser2ClientCryptJS getCryptJS() throws CcUser2Exception {
		return this.model.getCryptJS();
	}

	public String getCryptJSVersion() {
		return this.model.getCryptJSVersion();
	}

	/**
	 * The role id goes through CcUser2RealmId, the same wrapper used for user ids, so the model
	 * receives both kinds of id as one type.
	 */
	public CcUser2RoleDAO createRole(
			String roleId,
			String name,
			String description,
			boolean active)
			throws CcUser2InvalidIdException,
			CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
		return this.model.createRole(new CcUser2RealmId(roleId), name,
				description, active);
	}

	/**
	 * Plain-password form: forwards with passwordEncrypted false.
	 */
	public CcUser2UserDAO createUser(String roleId, String userId,
			String name, String description, String password,
			boolean active) throws CcUser2InvalidIdException,
			CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
		return this.createUser(roleId, userId, name, description, password,
				active, false);
	}

	/**
	 * Passes a null key pair. CcUser2InvalidEncryptionException is logged and null is returned, so
	 * a caller must check the result instead of relying on an exception.
	 */
	public CcUser2UserDAO createUser(String roleId, String userId,
			String name, String description, String password,
			boolean active, boolean passwordEncrypted)
			throws CcUser2InvalidIdException,
			CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
		try {
			return this.model.createUser(new CcUser2RealmId(roleId),
					new CcUser2RealmId(userId), name, description, password,
					null, active, passwordEncrypted);
		} catch (CcUser2InvalidEncryptionException e) {
			GenLog.dumpErrorMessage(e.getMessage());
			return null;
		}
	}

	/**
	 * Role-set variant with no key pair. It resolves to the private eight-argument
	 * overload below because null is passed in the key-pair position.
	 */
	public CcUser2UserDAO createUser(Set<String> roles, String userId,
			String name, String password, String description,
			boolean active, boolean passwordEncrypted)
			throws CcUser2InvalidIdException,
			CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
		// This role-set variant takes password before description, the reverse of the single-role
		// overloads; the private overload then passes description and password to the model in its
		// order, so swapping arguments here would store the password as the description.
		return this.createUser(roles, userId, name, password, description,
				null, active, passwordEncrypted);
	}

	/**
	 * Key-pair form with passwordEncrypted fixed to false; encryption failures are logged and
	 * turned into null like the other single-role overloads.
	 */
	public CcUser2UserDAO createUser(String roleId, String userId,
			String name, String description, String password,
			CcUser2ClientCryptKeyPair keyPair, boolean active)
			throws CcUser2InvalidIdException,
			CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
		try {
			return this.model.createUser(new CcUser2RealmId(roleId),
					new CcUser2RealmId(userId), name, description, password,
					keyPair, active, false);
		} catch (CcUser2InvalidEncryptionException e) {
			GenLog.dumpErrorMessage(e.getMessage());
			return null;
		}
	}

	/**
	 * Role ids stay raw strings in a set; only the user id is wrapped in CcUser2RealmId before the
	 * model call.
	 */
	private CcUser2UserDAO createUser(
			Set<String> roles,
			String userId,
			String name,
			String password,
			String description,
			CcUser2ClientCryptKeyPair keyPair,
			boolean active,
			boolean passwordEncrypted)
			throws CcUser2InvalidIdException,
			CcUser2PersistenceDataException, CcUser2IllegalArgumentException {

		// Encryption and membership failures are both logged and end in the null return below.
		try {
			return this.model.createUser(roles, new CcUser2RealmId(userId),
					name, description, password, keyPair,
					active, passwordEncrypted);
		} catch (CcUser2InvalidEncryptionException e1) {
			GenLog.dumpErrorMessage(e1.getMessage());
		} catch (CcUser2MembershipException e1) {
			GenLog.dumpErrorMessage(e1.getMessage());
		}

		// Reached only after one of the two caught exceptions, because a successful model call
		// returns inside the try.
		return null;
	}

	/**
	 * hasRole and hasUser pass the raw string without wrapping and declare no checked exceptions.
	 */
	public boolean hasRole(String roleId) {
		return this.model.hasRole(roleId);
	}

	public boolean hasUser(String userId) {
		return this.model.hasUser(userId);
	}

	public CcUser2RoleDAO getRole(String anId)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
		return this.model.getRole(new CcUser2RealmId(anId));
	}

	public CcUser2UserDAO getUser(String anId)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
		return this.model.getUser(new CcUser2RealmId(anId));
	}

	/**
	 * The IP string is passed unchanged and the result is a permission checker, the same type the
	 * authenticateUser overloads return.
	 */
	public CcUser2PermissionChecker getUserByIp(String ip)
			throws CcUser2IllegalArgumentException,
			CcUser2InvalidIdException, CcUser2PersistenceDataException {
		return this.model.getUserByIp(ip);

	}

	public String getNameFromId(String anId)
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
		return this.model.getNameFromId(new CcUser2RealmId(anId));
	}

	/**
	 * Never throws: an invalid id prints a stack trace and an illegal argument is swallowed, and
	 * both leave result at false. A false result therefore cannot tell a non-member apart from a
	 * rejected id.
	 */
	public boolean isMemberOf(String userId, String roleId) {
		boolean result = false;
		try {
			// The inner try handles CcUser2InvalidIdException; the outer one handles
			// CcUser2IllegalArgumentException raised by the same inner call.
			try {
				result = this.model.isMemberOf(new CcUser2RealmId(userId),
						new CcUser2RealmId(roleId));
			} catch (CcUser2InvalidIdException e) {
				e.printStackTrace();
			}
		} catch (CcUser2IllegalArgumentException e1) {
			result = false;
		}
		return result;
	}

	/**
	 * Uses depth 1; the two-argument form passes a caller's depth to the model unchanged.
	 */
	public List<CcUser2RoleDAO> getAllRolesAsList(String rootId)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
		return this.getAllRolesAsList(rootId, 1);
	}

	public List<CcUser2RoleDAO> getAllRolesAsList(String rootId, int depth)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
		return this.model.getAllRolesAsList(rootId, depth);
	}

	/**
	 * Same default depth of 1 as getAllRolesAsList.
	 */
	public List<CcUser2UserDAO> getAllUsersAsList(String rootId)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
		return this.getAllUsersAsList(rootId, 1);
	}

	public List<CcUser2UserDAO> getAllUsersAsList(String rootId, int depth)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
		return this.model.getAllUsersAsList(rootId, depth);
	}

	public int getRoleCount() {
		return this.model.getRoleCount();
	}

	public int getUserCount() {
		return this.model.getUserCount();
	}

	/**
	 * Goes through the one-argument overload with a null parent id; what null selects is left to
	 * the model.
	 */
	public ArrayList<String> getRoleIds()
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
		return this.getRoleIds(null);
	}

	public ArrayList<String> getRoleIds(String parentId)
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
		return this.model.getRoleIds(parentId);
	}

	/**
	 * Calls the model directly with null, the same value getUserIds(null) would pass.
	 */
	public ArrayList<String> getUserIds() throws CcUser2InvalidIdException,
			CcUser2IllegalArgumentException {
		return this.model.getUserIds(null);
	}

	public ArrayList<String> getUserIds(String rootId)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
		return this.model.getUserIds(rootId);
	}

	public CcUser2UserDAO updateUser(CcUser2UserDAO user)
			throws CcUser2PersistenceDataException,
			CcUser2IllegalArgumentException, CcUser2InvalidIdException {
		return this.model.updateUser(user);
	}

	/**
	 * The JSON form hands the object to the model unchanged; both update forms return the model's
	 * DAO.
	 */
	public CcUser2UserDAO updateUser(JSONObject userJSON)
			throws CcUser2PersistenceDataException,
			CcUser2IllegalArgumentException, CcUser2InvalidIdException {
		return this.model.updateUser(userJSON);
	}

	/**
	 * The null argument binds to the CcUser2ClientCryptKeyPair overload, because null cannot
	 * convert to the primitive boolean of the other three-argument form. Encryption failures from
	 * there are logged and become a null result.
	 */
	public CcUser2UserDAO updateUserPassword(String id, String password)
			throws CcUser2IllegalArgumentException,
			CcUser2InvalidIdException,
			CcUser2PersistenceDataException {
		try {
			return this.updateUserPassword(id, password, null);
		} catch (CcUser2InvalidEncryptionException e) {
			GenLog.dumpErrorMessage(e.getMessage());
			return null;
		}
	}

	/**
	 * No key pair; the flag tells the model whether the password is already encrypted, and
	 * encryption failures become a logged null result.
	 */
	public CcUser2UserDAO updateUserPassword(
			String id,
			String password,
			boolean passwordEncrypted) throws CcUser2IllegalArgumentException,
			CcUser2InvalidIdException,
			CcUser2PersistenceDataException {
		try {
			return this.model.updateUserPassword(new CcUser2RealmId(id),
					password, null, passwordEncrypted);
		} catch (CcUser2InvalidEncryptionException e) {
			GenLog.dumpErrorMessage(e.getMessage());
			return null;
		}
	}

	/**
	 * Key-pair form with passwordEncrypted false; CcUser2InvalidEncryptionException propagates
	 * here instead of being logged.
	 */
	public CcUser2UserDAO updateUserPassword(
			String id,
			String password,
			CcUser2ClientCryptKeyPair keyPair) throws CcUser2IllegalArgumentException,
			CcUser2InvalidIdException,
			CcUser2PersistenceDataException,
			CcUser2InvalidEncryptionException {
		return this.model.updateUserPassword(new CcUser2RealmId(id),
				password, keyPair, false);
	}

	public CcUser2RoleDAO updateRole(CcUser2RoleDAO role)
			throws CcUser2PersistenceDataException,
			CcUser2IllegalArgumentException, CcUser2InvalidIdException {
		return this.model.updateRole(role);
	}

	/**
	 * Mirrors updateUser: the JSON object goes to the model unchanged and the model's role DAO is
	 * returned.
	 */
	public CcUser2RoleDAO updateRole(JSONObject roleJSON)
			throws CcUser2PersistenceDataException,
			CcUser2IllegalArgumentException, CcUser2InvalidIdException {
		return this.model.updateRole(roleJSON);
	}

	/**
	 * Default force false.
	 */
	public List<String> assignUser(String userId, String roleId)
			throws CcUser2PersistenceDataException,
			CcUser2InvalidIdException,
			CcUser2IllegalArgumentException,
			CcUser2MembershipException {
		return this.assignUser(userId, roleId, false);
	}

	/**
	 * Returns the model's list of strings, and CcUser2MembershipException reaches the caller,
	 * unlike the role-set createUser which logs it.
	 */
	public List<String> assignUser(
			String userId,
			String roleId,
			boolean force)
			throws CcUser2PersistenceDataException,
			CcUser2InvalidIdException,
			CcUser2IllegalArgumentException,
			CcUser2MembershipException {
		return this.model.assignUser(new CcUser2RealmId(userId),
				new CcUser2RealmId(roleId), force);
	}

	/**
	 * Both the role set and the child id go to the model as raw strings without CcUser2RealmId
	 * wrapping.
	 */
	public void setUserRoles(Set<String> roles, String childId)
			throws CcUser2InvalidIdException,
			CcUser2IllegalArgumentException,
			CcUser2PersistenceDataException {
		this.model.setUserRoles(roles, childId);
	}

	/**
	 * Default force false, mirroring assignUser.
	 */
	public List<String> unassignUser(String userId, String roleId)
			throws CcUser2InvalidIdException,
			CcUser2IllegalArgumentException,
			CcUser2PersistenceDataException,
			CcUser2MembershipException {
		return this.unassignUser(userId, roleId, false);
	}

	public List<String> unassignUser(
			String userId,
			String roleId,
			boolean force) throws CcUser2InvalidIdException,
			CcUser2IllegalArgumentException,
			CcUser2PersistenceDataException,
			CcUser2MembershipException {
		return this.model.unassignUser(new CcUser2RealmId(userId),
				new CcUser2RealmId(roleId), force);
	}

	/**
	 * Passes null for both name and password to the four-argument form.
	 */
	public void copyUser(String sourceId, String targetId)
			throws CcUser2IllegalArgumentException,
			CcUser2PersistenceDataException, CcUser2InvalidIdException {
		this.copyUser(sourceId, targetId, null, null);
	}

	public void copyUser(String sourceId, String targetId, String name,
			String password) throws CcUser2IllegalArgumentException,
			CcUser2PersistenceDataException, CcUser2InvalidIdException {
		this.model.copyUser(new CcUser2RealmId(sourceId), new CcUser2RealmId(
				targetId), name ,password);
	}

	/**
	 * Passes null name and description to the six-argument form; the member and privilege flags go
	 * through unchanged.
	 */
	public void copyRole(String sourceId, String targetId, boolean withMembers,
			boolean withPrivileges) throws CcUser2IllegalArgumentException,
			CcUser2PersistenceDataException, CcUser2InvalidIdException {
		this.copyRole(sourceId, targetId, null, null, withMembers, withPrivileges);
	}

	public void copyRole(
			String sourceId,
			String targetId,
			String aName,
			String aDescription,
			boolean withMembers,
			boolean withPrivileges)
			throws CcUser2IllegalArgumentException,
			CcUser2PersistenceDataException, CcUser2InvalidIdException {
		this.model.copyRole(new CcUser2RealmId(sourceId), new CcUser2RealmId(
				targetId), aName, aDescription, withMembers, withPrivileges);
	}

	public void deleteUser(String id) throws CcUser2InvalidIdException,
			CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
		this.model.deleteUser(new CcUser2RealmId(id));
	}

	public void deleteRole(String roleId) throws CcUser2InvalidIdException,
			CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
		this.model.deleteRole(new CcUser2RealmId(roleId));
	}

	/**
	 * Returns the model's list of strings and takes no argument, so the model decides which users
	 * are expired.
	 */
	public List<String> deleteExpiredUsers()
			throws CcUser2InvalidIdException,
			CcUser2IllegalArgumentException,
			CcUser2PersistenceDataException {
		return this.model.deleteExpiredUsers();
	}

	/**
	 * The id is passed as a raw string, unlike deleteUser, which wraps it in CcUser2RealmId.
	 */
	public boolean deleteUserIfExpired(String id)
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException,
			CcUser2PersistenceDataException {
		return this.model.deleteUserIfExpired(id);
	}

	/**
	 * The set of role ids is passed through unchanged; no CcUser2RealmId wrapping is applied.
	 */
	public List<String> assembleEffectiveUserPermissions(Set<String> userRoles)
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
		return this.model.assembleEffectiveUserPermissions(userRoles);
	}

	/**
	 * setPermissions and setNegativePermissions hand the whole array to the model and return
	 * nothing, while the add and remove variants below return the model's list.
	 */
	public void setPermissions(String roleId, String[] permissions)
			throws CcUser2InvalidIdException,
			CcUser2IllegalArgumentException,
			CcUser2PersistenceDataException {
		this.model.setPermissions(new CcUser2RealmId(roleId), permissions);
	}

	public void setNegativePermissions(String roleId, String[] permissions)
			throws CcUser2InvalidIdException,
			CcUser2IllegalArgumentException,
			CcUser2PersistenceDataException {
		this.model.setNegativePermissions(new CcUser2RealmId(roleId),
				permissions);
	}

	/**
	 * Works by permission name only; no id is wrapped, so only CcUser2IllegalArgumentException is
	 * declared.
	 */
	public void renamePermission(String oldName, String newName)
			throws CcUser2IllegalArgumentException {
		this.model.renamePermission(oldName, newName);
	}

	/**
	 * Returns only the model's boolean result; none of the conditional or unconditional permission
	 * setters declare a checked exception.
	 */
	public boolean setConditionalPermission(
			float minVersion,
			String permission,
			String additionalPermission) {
		return this.model.setConditionalPermission(minVersion, permission,
				additionalPermission);
	}

	public boolean setUnconditionalPermission(float minVersion, String permission) {
		return this.model.setUnconditionalPermission(minVersion, permission);
	}

	public boolean setConditionalNegativePermission(
			float minVersion,
			String permission,
			String additionalPermission) {
		return this.model.setConditionalNegativePermission(minVersion,
				permission, additionalPermission);
	}

	/**
	 * Single-name add; addPermissions and addNegativePermissions take arrays.
	 */
	public List<String> addPermission(String id, String aPermissionName)
			throws CcUser2PersistenceDataException,
			CcUser2IllegalArgumentException, CcUser2InvalidIdException {
		return this.model.addPermission(new CcUser2RealmId(id), aPermissionName);
	}

	public List<String> addNegativePermission(String id, String aPermissionName)
			throws CcUser2IllegalArgumentException,
			CcUser2InvalidIdException,
			CcUser2PersistenceDataException {
		return this.model.addNegativePermission(new CcUser2RealmId(id),
				aPermissionName);
	}

	public List<String> addPermissions(String id, String[] aPermission)
			throws CcUser2InvalidIdException,
			CcUser2IllegalArgumentException,
			CcUser2PersistenceDataException {
		return this.model
				.addPermissions(new CcUser2RealmId(id), aPermission);
	}

	public List<String> addNegativePermissions(String id, String[] aPermission)
			throws CcUser2InvalidIdException,
			CcUser2IllegalArgumentException,
			CcUser2PersistenceDataException {
		return this.model.addNegativePermissions(new CcUser2RealmId(id),
				aPermission);
	}

	public List<String> removePermission(String id, String aPermissionName)
			throws CcUser2PersistenceDataException, CcUser2InvalidIdException,
			CcUser2IllegalArgumentException {
		return this.model.removePermission(new CcUser2RealmId(id),
				aPermissionName);
	}

	public List<String> removeNegativePermission(String id, String aPermissionName)
			throws CcUser2PersistenceDataException, CcUser2InvalidIdException,
			CcUser2IllegalArgumentException {
		return this.model.removeNegativePermission(new CcUser2RealmId(id),
				aPermissionName);
	}

	public List<String> removePermissions(String id, String[] aPermission)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
			CcUser2PersistenceDataException {
		return this.model.removePermissions(new CcUser2RealmId(id),
				aPermission);
	}

	public List<String> removeNegativePermissions(String id, String[] aPermission)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
			CcUser2PersistenceDataException {
		return this.model.removeNegativePermissions(
				new CcUser2RealmId(id), aPermission);
	}

	/**
	 * Obtains the user's permission checker from the model and asks it for one permission; the
	 * checker is not kept, so each call fetches it again.
	 */
	public boolean checkUserPermission(String userId, String permission)
			throws CcUser2InvalidIdException,
			CcUser2IllegalArgumentException,
			CcUser2PersistenceDataException {
		return this.model.getUserPermissionChecker(new CcUser2RealmId(userId))
				.hasPermission(permission);
	}

	public List<String> getRolePermissions(String id)
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
		return this.model.getRolePermissions(new CcUser2RealmId(id));
	}

	public List<String> getRoleNegativePermissions(String id)
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
		return this.model.getRoleNegativePermissions(new CcUser2RealmId(id));
	}

	public List<String> getRoleEffectivePermissions(String id)
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
		return this.model.getRoleEffectivePermissions(new CcUser2RealmId(id));
	}

	public List<String> getUserEffectivePermissions(String id)
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
		return this.model.getUserEffectivePermissions(new CcUser2RealmId(id));
	}

	public JSONObject getUserPermissionsAsJSON(String id)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
		return this.model.getUserPermissionsAsJSON(new CcUser2RealmId(id));
	}

	public JSONObject getUserNegativePermissionsAsJSON(String id)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
		return this.model.getUserNegativePermissionsAsJSON(new CcUser2RealmId(
				id));
	}

	public JSONObject getUserEffectivePermissionsAsJSON(String id)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
		return this.model.getUserEffectivePermissionsAsJSON(new CcUser2RealmId(
				id));
	}

	public JSONObject getRolePermissionsAsJSON(String id)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
		return this.model.getRolePermissionsAsJSON(new CcUser2RealmId(id));
	}

	public JSONObject getRoleNegativePermissionsAsJSON(String id)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
		return this.model.getRoleNegativePermissionsAsJSON(new CcUser2RealmId(
				id));
	}

	public JSONObject getRoleEffectivePermissionsAsJSON(String id)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
		return this.model.getRoleEffectivePermissionsAsJSON(new CcUser2RealmId(
				id));
	}

	/**
	 * The constant 2 is passed as the model's second argument here and in every JSON accessor
	 * below, so all of them request the same value from the model.
	 */
	public JSONObject getUserAsJSON(String id) throws CcUser2InvalidIdException,
			CcUser2IllegalArgumentException {
		return this.model.getUserAsJSON(new CcUser2RealmId(id), 2);
	}

	public JSONObject getRoleAsJSON(String id) throws CcUser2InvalidIdException,
			CcUser2IllegalArgumentException {
		return this.model.getRoleAsJSON(new CcUser2RealmId(id), 2);
	}

	public JSONObject getUserMemberships(String id)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
		return this.model.getUserMemberships(new CcUser2RealmId(id), 2);
	}

	public JSONObject getUserMembershipsShort(String id)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
		return this.model.getUserMembershipsShort(new CcUser2RealmId(id), 2);
	}

	/**
	 * This full form declares checked exceptions while getAllRolesAsShortJSON declares none.
	 */
	public JSONObject getAllRolesAsJSON() throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
		return this.model.getAllRolesAsJSON(2);
	}

	public JSONObject getAllRolesAsShortJSON() {
		return this.model.getAllRolesAsShortJSON(2);
	}

	/**
	 * Unlike the role listings, both user listings take an id that is wrapped in CcUser2RealmId
	 * before the model call.
	 */
	public JSONObject getAllUsersAsShortJSON(String id) throws CcUser2InvalidIdException,
			CcUser2IllegalArgumentException {
		return this.model.getAllUsersAsShortJSON(new CcUser2RealmId(id), 2);
	}

	public JSONObject getAllUsersAsJSON(String id) throws CcUser2InvalidIdException,
			CcUser2IllegalArgumentException {
		return this.model.getAllUsersAsJSON(new CcUser2RealmId(id), 2);
	}

	/**
	 * The attribute methods wrap the id and pass name and value to the model as given.
	 */
	public void setAttribute(String id, String name, String value)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
			CcUser2PersistenceDataException {
		this.model.setAttribute(new CcUser2RealmId(id), name, value);
	}

	public String getAttributeValue(String id, String name)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
			CcUser2PersistenceDataException {
		return this.model.getAttributeValue(new CcUser2RealmId(id), name);
	}

	/**
	 * Returns the model's boolean result.
	 */
	public boolean removeAttribute(String id, String name)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
			CcUser2PersistenceDataException {
		return this.model.removeAttribute(new CcUser2RealmId(id), name);
	}

	/**
	 * Declares Throwable, so callers must catch or declare Throwable, which also covers errors
	 * raised while the model runs the command.
	 */
	public void executeCmd(String cmdLine) throws Throwable {
		this.model.executeCmd(cmdLine);
	}

	/**
	 * The float is passed straight to the model, which may throw any of the four declared
	 * exceptions.
	 */
	public void setDataVersion(float newVersion)
			throws CcUser2MembershipException,
			CcUser2IllegalArgumentException,
			CcUser2PersistenceDataException,
			CcUser2InvalidIdException {
		this.model.setDataVersion(newVersion);
	}

	/**
	 * The first call builds the Version from the bundle's program name plus major, minor and date,
	 * and later calls return the cached object.
	 */
	public static Version getVersion() {
		if (VERSION == null) {
			VERSION = new Version(res.getString("Programmname"),
					MAJOR_VERSION, MINOR_VERSION, DATE_VERSION);
		}
		return VERSION;
	}

	/**
	 * Built from the constants on each call; with the current values 1, 0 and 0 it yields V1.0.0.
	 */
	public static String getVersionString() {
		return "V" + MAJOR_VERSION + "." + MINOR_VERSION + "." + MINOR_BUILD;
	}

	/**
	 * Returned by the model, which was given userDir in the constructor.
	 */
	public File getUserDirectory() {
		return this.model.getUserDirectory();
	}


	/**
	 * Also supplied by the model; the manager keeps no directory fields of its own.
	 */
	public File getRolesDirectory() {
		return this.model.getRolesDirectory();
	}

}
