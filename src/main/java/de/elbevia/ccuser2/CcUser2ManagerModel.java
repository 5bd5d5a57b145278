/*
 * Acts as the entry point of the user management: it checks input, decrypts client-encrypted
 * passwords, hashes them, and forwards storage of users, roles, permissions and attributes to a
 * pluggable persistence handler. The constructor chooses a default implementation for each handler
 * passed as null, and init must run next to check the data directory, initialise the configuration
 * and handlers in a fixed order and create the permission manager; shutdown closes them again.
 * Login checks expiry, activity and the stored hash, then returns a permission checker. JSON
 * methods build views from the DAOs, and the doCmd_ methods parse comma-separated command strings
 * into the same operations.
 */
package de.elbevia.ccuser2;

import de.elbevia.ccuser2.authorization.permission.CcUser2PermissionChecker;
import de.elbevia.ccuser2.authorization.permission.CcUser2PermissionManager;
import de.elbevia.ccuser2.clientcrypt.CcUser2ClientCrypt;
import de.elbevia.ccuser2.clientcrypt.CcUser2ClientCryptJS;
import de.elbevia.ccuser2.clientcrypt.CcUser2ClientCryptKeyPair;
import de.elbevia.ccuser2.clientcrypt.CcUser2CryptSetting;
import de.elbevia.ccuser2.clientcrypt.ICcUser2ClientCryptHandler;
import de.elbevia.ccuser2.crypt.CcUser2EncryptionHandlerCcCrypt;
import de.elbevia.ccuser2.exceptions.CcUser2AuthenticationException;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidEncryptionException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidTokenException;
import de.elbevia.ccuser2.exceptions.CcUser2MembershipException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;
import de.elbevia.ccuser2.handler.CcUser2LogHandlerGenLog;
import de.elbevia.ccuser2.handler.CcUser2TokenHandlerSimple;
import de.elbevia.ccuser2.handler.ICcUser2LogHandler;
import de.elbevia.ccuser2.handler.ICcUser2TokenHandler;
import de.elbevia.ccuser2.persistence.CcUser2PersistenceHandlerXML;
import de.elbevia.ccuser2.persistence.CcUser2RoleDAO;
import de.elbevia.ccuser2.persistence.CcUser2UserDAO;
import de.elbevia.ccuser2.persistence.ICcUser2PersistenceHandler;
import de.elbevia.ccuser2.persistence.filesystem.CcUser2FileSystem;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import net.essc.util.CryptUtil;
import net.essc.util.GenLog;
import net.essc.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Central model of the user management. It manages users, roles, permissions and attributes by delegating to the
 * persistence, encryption, client crypt, token and log handlers.
 *
 * @see CcUser2PermissionChecker
 */
public class CcUser2ManagerModel {
    /**
     * Message bundle shared by all instances; doCmd_help reads "cmdhelp-<command>" keys from it
     * and doCmd_reload reads its progress messages.
     */
    private static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.ccuser2.Res");

    /**
     * Directory for the user management data; it may stay null only when no handler reports that
     * it needs the file system, as checked in init.
     */
    private File dataPath = null;
    /**
     * Created in the constructor but only filled from properties and dataPath in init, so its
     * values (password bounds, id blacklist, expiry flags) are meaningful only after init.
     */
    private CcUser2ConfigProperties configProperties = null;
    /**
     * Raw properties handed to the constructor; they are read once, by configProperties.init.
     */
    private Properties properties = null;
    /**
     * Receives nearly every data operation of this class; defaults to the XML handler when the
     * constructor gets null.
     */
    private ICcUser2PersistenceHandler persistenceHandler = null;
    /**
     * Produces the stored password digests and compares plain passwords against them; defaults to
     * CcUser2EncryptionHandlerCcCrypt, the only type that init initialises.
     */
    private CryptUtil encryptionHandler = null;
    private ICcUser2LogHandler logHandler = null;
    /**
     * Decrypts passwords sent together with a key pair and supplies the key pairs and client
     * script; init passes it the crypt setting.
     */
    private ICcUser2ClientCryptHandler clientCryptHandler = null;
    /**
     * Token handler; it is initialised and shut down here, while the token methods of this class
     * go through the persistence handler.
     */
    private ICcUser2TokenHandler tokenHandler = null;
    private CcUser2FileSystem fileSystem = null;
    /**
     * Stays null until init creates it, so permission checks and authentication before init end in
     * a NullPointerException.
     */
    private CcUser2PermissionManager permissionManager = null;

    /**
     * Used as the regular expression for String.split in the doCmd_ methods; a comma has no
     * special meaning in a regex, so it splits on each literal comma.
     */
    private final static String CMD_SEPARATOR = ",";

    /**
     * One static SecureRandom shared by every instance, used only to draw the nonce in
     * createToken.
     */
    private static final SecureRandom TOKEN_RANDOM = new SecureRandom();


    /**
     * Creates a new <code>CcUser2ManagerModel</code> instance.<br>
     *
     * @param p
     *         the Properties object
     * @param dataPath
     *         the location of the user management data
     * @param persistence
     *         optionally the ICcUser2PersistenceHandler
     * @param crypt
     *         optionally the CryptUtil handler (encryption)
     * @param clientCrypt
     *         optionally the ICcUser2ClientCryptHandler
     * @param token
     *         optionally the ICcUser2TokenHandler
     * @param log
     *         optionally the ICcUser2LogHandler
     */
    protected CcUser2ManagerModel(final Properties p, File dataPath, ICcUser2PersistenceHandler persistence,
                                  CryptUtil crypt, final ICcUser2ClientCryptHandler clientCrypt, final ICcUser2TokenHandler token,
                                  final ICcUser2LogHandler log
                                 ) throws CcUser2Exception {
        //register all interfaces before init is called

        // Define Default if no handlers was defined
        this.dataPath = dataPath;
        // Only stores references and builds defaults; no handler is initialised here, so init must
        // be called before the model is used.
        properties = p;
        configProperties = new CcUser2ConfigProperties();
        fileSystem = new CcUser2FileSystem();
        // Each handler falls back to a default when null, so the model always holds four non-null
        // handlers after construction.
        logHandler = (null != log ? log : new CcUser2LogHandlerGenLog());
        persistenceHandler = (null != persistence ? persistence :
                              new CcUser2PersistenceHandlerXML());
        encryptionHandler = (null != crypt ? crypt : new CcUser2EncryptionHandlerCcCrypt());
        clientCryptHandler = (null != clientCrypt ? clientCrypt : new CcUser2ClientCrypt());
        tokenHandler = (null != token ? token : new CcUser2TokenHandlerSimple());
    }


    //Start all submodules which needs to be started
    protected void init(CcUser2CryptSetting cryptSetting) throws CcUser2Exception {
        //initialize everything

        //Check if Datapath exist and  is a directory
        if (null != dataPath) {
            // An existing path must be a directory; a plain file with that name stops init with an
            // exception.
            if (dataPath.exists()) {
                if (!dataPath.isDirectory()) {
                    // Thrown before any handler is initialised, so nothing needs shutting down
                    // when it occurs.
                    throw new CcUser2Exception("Data path is not a directory");
                }
            } else {
                //Try to create the Directory, if that fails throw exception
                if (!dataPath.mkdir()) {
                    // File.mkdir creates only the last path element, so init fails here when the
                    // parent directory does not exist either.
                    throw new CcUser2Exception("Data path cant be created");
                }
            }
        } else { //If no data is set but it is required, throw exception
            // A null data path is accepted only if none of the log, persistence, client crypt or
            // token handlers reports that it needs the file system; the default handlers decide
            // this through requiresFilesystem.
            if (logHandler.requiresFilesystem() || persistenceHandler.requiresFilesystem() ||
                clientCryptHandler.requiresFilesystem() || tokenHandler.requiresFilesystem()) {
                throw new CcUser2Exception("Data path required");
            }
        }

        // Any failure while reading the configuration is printed and init carries on, so later
        // steps then work with whatever the configuration holds at that point.
        try {
            configProperties.init(properties, dataPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the built-in encryption type gets an init call; any other CryptUtil passed to the
        // constructor is used as handed over.
        if (encryptionHandler instanceof CcUser2EncryptionHandlerCcCrypt) {
            ((CcUser2EncryptionHandlerCcCrypt) encryptionHandler).init(this, null);
        }
        logHandler.init(this, null);
        // The crypt setting given to init reaches only the client crypt handler; the other
        // handlers get null as their second argument.
        clientCryptHandler.init(this, cryptSetting);
        tokenHandler.init(this, null);
        // The permission manager gets the configuration and the persistence handler before
        // persistenceHandler.init runs below, so it must not need loaded data while being
        // constructed.
        permissionManager = new CcUser2PermissionManager(configProperties, persistenceHandler);

        // An IOException from the file system setup is printed and ignored, so init still goes on
        // to initialise persistence.
        try {
            fileSystem.init(this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Persistence is initialised last among the handlers, after configuration, logging, client
        // crypt, token, permission manager and file system are ready.
        persistenceHandler.init(this, null);

        //If a property is defined delete all expired users
        if (configProperties.shouldDeleteExpiredUsersOnStartup()) {
            // Runs only when the configuration asks for it, and only after persistence is
            // initialised, because it works on the loaded user data.
            persistenceHandler.deleteExpiredUsers();
        }

    }


    public CcUser2ConfigProperties getConfigProperties() {
        return configProperties;
    }


    public CcUser2FileSystem getFileSystem() {
        return fileSystem;
    }


    /**
     * Shuts down everything thats needs to be shutdown.
     */
    protected void shutdown() throws CcUser2Exception {
        // Closes persistence first and the token handler last; the encryption handler and the
        // permission manager have no shutdown step here.
        persistenceHandler.shutdown();
        clientCryptHandler.shutdown();
        logHandler.shutdown();
        fileSystem.shutdown();
        tokenHandler.shutdown();
    }

    /**
     * Reloads all persistencedata from somewhere. how and what source depends on the persistenceHandler
     */
    protected void reload() throws CcUser2Exception {
        // Forwards straight to the persistence handler; the permission manager is not recreated,
        // and it still holds the same persistence handler reference.
        persistenceHandler.reload();
    }


    public boolean backup(final File target) throws IOException {
        // Delegates to the file system helper, which init has set up; the returned flag comes from
        // it unchanged.
        return fileSystem.backup(target);
    }


    /**
     * Sets a ConfigProperty
     */
    public void setConfigProperty(String key, String value) {
        // Changes the live configuration object, so later calls that read these values (for
        // example password bounds or the id blacklist) see the new value.
        configProperties.setProperty(key, value);
    }

    public String hash(String input) {
        // Uses the same digest as createUser, updateUserPassword and copyUser use for the
        // passwords they store.
        return encryptionHandler.digest(input);
    }


    protected CcUser2ClientCryptKeyPair createCryptKeyPair() {
        // Key pairs created here are the ones to pass back as keyPair to authenticateUser,
        // createUser and updateUserPassword, so that the encrypted password can be decrypted.
        return clientCryptHandler.createKeyPair();
    }


    protected CcUser2ClientCryptJS getCryptJS() throws CcUser2Exception {
        // Hands out the client-side script from the client crypt handler, which needs init to have
        // passed it the crypt setting.
        return clientCryptHandler.getJs();
    }


    protected String getCryptJSVersion() {
        return clientCryptHandler.getVersion();
    }


    /**
     * Checks run in a fixed order: decrypt, load user, expiry, active flag, password; so an
     * expired user is reported as expired even with a wrong password, and an inactive one as
     * inactive before the password is compared.
     */
    protected CcUser2PermissionChecker authenticateUser(CcUser2RealmId id, String password,
                                                        final CcUser2ClientCryptKeyPair keyPair
                                                       ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2AuthenticationException, CcUser2PersistenceDataException, CcUser2InvalidEncryptionException {
        // With a key pair the password arrives encrypted and is decrypted first; without one it is
        // taken as the plain password.
        if (null != keyPair) {
            password = clientCryptHandler.decrypt(password, keyPair);
        }

        // The user is loaded before the expiry check; isUserExpired may delete the user when the
        // logon delete flag is set, so the DAO has to be read first.
        CcUser2UserDAO user = persistenceHandler.getUser(id);
        // The same flag as the second argument of isUserExpired: when the configuration allows it,
        // an expired user is deleted during this check.
        boolean shouldDeleteOnLogin = configProperties.shouldDeleteExpiredUsersOnLogon();
        if (persistenceHandler.isUserExpired(id, shouldDeleteOnLogin)) {
            // Expiry and inactivity errors carry the id and a reason code, while a wrong password
            // raises an exception without details.
            throw new CcUser2AuthenticationException(id.toString(),
                                                     CcUser2AuthenticationException.IS_EXPIRED);
        } else //User isnt expired
        {
            if (user.isActive()) {
                // The plain password is compared with the stored digest by the encryption handler,
                // not by comparing strings.
                if (encryptionHandler.matches(password, user.getPassword())) {
                    // The login time is recorded only after a successful match, just before the
                    // permission checker is returned.
                    persistenceHandler.updateLoginTime(id);
                    return getUserPermissionChecker(id);
                } else {
                    throw new CcUser2AuthenticationException();
                }
            } else {
                throw new CcUser2AuthenticationException(id.toString(),
                                                         CcUser2AuthenticationException.IS_INACTIVE);
            }
        }
    }


    /**
     * Token login follows the same expiry and active checks as password login, but no password is
     * compared; holding a token that the persistence handler resolves is enough.
     */
    protected CcUser2PermissionChecker authenticateUser(final String token
                                                       ) throws CcUser2IllegalArgumentException, CcUser2AuthenticationException, CcUser2PersistenceDataException, CcUser2InvalidTokenException, CcUser2InvalidIdException {
        // A null token is rejected with an argument exception before the persistence handler is
        // asked.
        if (null != token) {
            //Get User by Token
            CcUser2UserDAO user = persistenceHandler.getUserByToken(token);

            //Get The user ID
            CcUser2RealmId id = user.getRealmId();
            // Same logon-delete flag as in the password login, so an expired user can be removed
            // here as well.
            boolean shouldDeleteOnLogin = configProperties.shouldDeleteExpiredUsersOnLogon();
            if (persistenceHandler.isUserExpired(id, shouldDeleteOnLogin)) {
                throw new CcUser2AuthenticationException(id.toString(),
                                                         CcUser2AuthenticationException.IS_EXPIRED);
            } //User isnt expired
            else {
                if (user.isActive()) {

                    // A successful token login also updates the login time before the permission
                    // checker is built.
                    persistenceHandler.updateLoginTime(id);
                    return getUserPermissionChecker(id);
                } else {
                    throw new CcUser2AuthenticationException(id.toString(),
                                                             CcUser2AuthenticationException.IS_INACTIVE);
                }
            }
        } else {
            throw new CcUser2IllegalArgumentException(null);
        }
    }


    /**
     * The token is a digest of "<key>:<nonce>", where the nonce is a 256-bit random number written
     * in base 32 (at most 52 digits, since 256 bits / 5 bits per digit rounds up to 52); the
     * persistence handler stores it for the user and its return value is passed on.
     */
    protected String createToken(CcUser2RealmId id) throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
        String nonce = new BigInteger(256, TOKEN_RANDOM).toString(32);
        String token = encryptionHandler.digest(id.getKey() + ":" + nonce);
        return persistenceHandler.createToken(id, token);
    }


    protected CcUser2PermissionChecker getUserPermissionChecker(CcUser2RealmId id) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        // Looks up the checker by the id's string form (toString).
        return this.permissionManager.getPermissionCheckerObject(id.toString());
    }


    /**
     * The id is refused when its whole string form matches the configured blacklist regex, since
     * String.matches needs a full match; otherwise the role is created by the persistence handler.
     */
    protected CcUser2RoleDAO createRole(CcUser2RealmId id, String name, String description,
                                        boolean active
                                       ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        if (!id.toString().matches(configProperties.getIdBlacklistRegex())) {
            return persistenceHandler.createRole(id, name, description, active);
        } else {
            throw new CcUser2IllegalArgumentException(CcUser2IllegalArgumentException.INVALID_CHARS_IN_ID);
        }
    }


    /**
     * Validates all roles before creating anything: if any name in memberSet is not a known role,
     * an invalid id exception is thrown and no user is created.
     */
    protected CcUser2UserDAO createUser(final Set<String> memberSet, CcUser2RealmId id, String name, String description, String password, CcUser2ClientCryptKeyPair keyPair, boolean active, boolean isHashed) throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2InvalidEncryptionException, CcUser2MembershipException {

        // An empty set is rejected with SET_CANT_BE_EMPTY; a null set fails on isEmpty with a
        // NullPointerException.
        if (!memberSet.isEmpty()) {
            CcUser2RealmId roleId;

            for (String roleString : memberSet) {
                roleId = new CcUser2RealmId(roleString);
                if (!persistenceHandler.hasRole(roleId)) {

                    throw new CcUser2InvalidIdException(roleId.getId());
                }
            }

            // The user is first created in whichever role the set's iterator yields first, then
            // assigned to every role of the set, including that first one again.
            roleId = new CcUser2RealmId(memberSet.iterator().next());

            createUser(roleId, id, name, description, password, keyPair, active, isHashed);
            for (String roleString : memberSet) {
                roleId = new CcUser2RealmId(roleString);

                // forceToRootRole is passed as true for each of these assignments, unlike
                // doCmd_assignuser, which passes false.
                assignUser(id, roleId, true);

            }

            // Re-reads the user so the returned DAO reflects all the assignments made above rather
            // than the state right after creation.
            return getUser(id);
        } else {
            throw new CcUser2IllegalArgumentException(CcUser2IllegalArgumentException.SET_CANT_BE_EMPTY);
        }
    }


    /**
     * Validation order: null password, decryption, id blacklist, minimum length, maximum length;
     * only then is the password digested (unless already hashed) and the user created in roleId.
     */
    protected CcUser2UserDAO createUser(CcUser2RealmId roleId, CcUser2RealmId id,
                                        String name, String description,
                                        String password, CcUser2ClientCryptKeyPair keyPair,
                                        boolean active, boolean isHashed
                                       ) throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2InvalidEncryptionException {
        // A null password fails at once with an argument exception carrying no reason code.
        if (null != password) {
            if (null != keyPair) {
                // Length checks below apply to the decrypted text, not to the encrypted form sent
                // by the client.
                password = clientCryptHandler.decrypt(password, keyPair);
            }
            // The blacklist check is on the id's full string form; a match means forbidden
            // characters and ends in INVALID_CHARS_IN_ID.
            if (!id.toString().matches(configProperties.getIdBlacklistRegex())) {
                // With isHashed both length checks are skipped; for example, if the minimum were
                // 8, a plain "secret" (6 characters) fails with INVALID_PASSWORD_TO_SHORT, but the
                // same string with isHashed is stored as is.
                if (password.length() >= configProperties.getPasswordMinLength() || isHashed) {
                    if (password.length() <= configProperties.getPasswordMaxLength() || isHashed) {
                        String passwordToStore;
                        // A hashed password is stored verbatim; a plain one is digested, so the
                        // store never receives the plain text for it.
                        if (isHashed) {
                            passwordToStore = password;
                        } else {
                            passwordToStore = encryptionHandler.digest(password);
                        }
                        return persistenceHandler.createUser(roleId, id, name, description, passwordToStore, active);
                    } else {
                        throw new CcUser2IllegalArgumentException(CcUser2IllegalArgumentException.INVALID_PASSWORD_TO_LONG);
                    }
                } else {
                    throw new CcUser2IllegalArgumentException(CcUser2IllegalArgumentException.INVALID_PASSWORD_TO_SHORT);
                }

            } else {
                throw new CcUser2IllegalArgumentException(CcUser2IllegalArgumentException.INVALID_CHARS_IN_ID);
            }


        } else {
            throw new CcUser2IllegalArgumentException(null);
        }
    }


    /**
     * Delegates directly; no blacklist or existence check is made here.
     */
    protected CcUser2RoleDAO getRole(CcUser2RealmId roleId
                                    ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        return persistenceHandler.getRole(roleId);
    }


    /**
     * Never throws: an id that the persistence handler rejects is written to the debug log and
     * reported as false.
     */
    protected boolean hasRole(String id) {
        boolean returnValue = false;
        try {
            returnValue = persistenceHandler.hasRole(new CcUser2RealmId(id));
        } catch (CcUser2IllegalArgumentException e) {
            GenLog.dumpDebugMessage(e.getLocalizedMessage());
        } catch (CcUser2InvalidIdException e) {
            GenLog.dumpDebugMessage(e.getLocalizedMessage());
        }
        return returnValue;
    }


    /**
     * Same as hasRole for users: rejected ids are logged at debug level and give false.
     */
    protected boolean hasUser(String id) {
        boolean ret = false;
        try {
            ret = persistenceHandler.hasUser(new CcUser2RealmId(id));
        } catch (CcUser2IllegalArgumentException e) {
            GenLog.dumpDebugMessage(e.getLocalizedMessage());
        } catch (CcUser2InvalidIdException e) {
            GenLog.dumpDebugMessage(e.getLocalizedMessage());
        }
        return ret;
    }


    /**
     * Delegates directly; authenticateUser and the JSON methods use the persistence handler's
     * getUser the same way.
     */
    protected CcUser2UserDAO getUser(CcUser2RealmId userId
                                    ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        return persistenceHandler.getUser(userId);
    }


    /**
     * Returns null instead of throwing when no user is registered for the IP; the checker is
     * looked up with id.getId(), while getUserPermissionChecker uses id.toString().
     */
    protected CcUser2PermissionChecker getUserByIp(String ip) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException {
        CcUser2RealmId id = persistenceHandler.getUserIdByIp(ip);
        if (null != id) {
            return this.permissionManager.getPermissionCheckerObject(id.getId());
        } else {
            return null;
        }
    }


    /**
     * Delegates to the persistence handler, which resolves the name stored under the given id.
     */
    protected String getNameFromId(CcUser2RealmId id) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        return persistenceHandler.getNameFromId(id);
    }


    /**
     * Any exception from the persistence handler, including unknown ids, is caught and the result
     * stays false.
     */
    protected boolean isMemberOf(CcUser2RealmId userId, CcUser2RealmId roleId) {

        boolean ret = false;
        try {
            ret = persistenceHandler.isMemberOf(userId, roleId);
        } catch (Exception e) {

        }
        return ret;
    }


    /**
     * A null realmId returns all roles; otherwise the roles related to that id; recursionLevel is
     * passed through unchanged in both cases.
     */
    protected List<CcUser2RoleDAO> getAllRolesAsList(final String realmId, int recursionLevel) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        if (null == realmId) {
            return persistenceHandler.getAllRolesAsList(recursionLevel);
        } else {
            return persistenceHandler.getAllRolesAsList(new CcUser2RealmId(realmId), recursionLevel);
        }
    }


    /**
     * Same null switch as getAllRolesAsList: null means all users, otherwise those related to the
     * given id.
     */
    protected List<CcUser2UserDAO> getAllUsersAsList(final String realmId, int recursionLevel) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        if (null == realmId) {
            return persistenceHandler.getAllUsersAsList(recursionLevel);
        } else {
            return persistenceHandler.getAllUsersAsList(new CcUser2RealmId(realmId), recursionLevel);
        }
    }


    /**
     * Counts come straight from the persistence handler; this method and getUserCount are public,
     * unlike most operations here.
     */
    public int getRoleCount() {
        return persistenceHandler.getRoleCount();
    }


    public int getUserCount() {
        return persistenceHandler.getUserCount();
    }


    /**
     * A null realmId lists all role ids; otherwise only the role ids for that id, which
     * getUserMemberships also uses to mark memberships.
     */
    protected ArrayList<String> getRoleIds(String realmId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        if (null == realmId) {
            return persistenceHandler.getAllRoleIds();
        } else {
            return persistenceHandler.getAllRoleIds(new CcUser2RealmId(realmId));
        }
    }


    /**
     * A null realmId lists all user ids; otherwise those for the given id.
     */
    protected ArrayList<String> getUserIds(String realmId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        if (null == realmId) {
            return persistenceHandler.getAllUserIds();
        } else {
            return persistenceHandler.getAllUserIds(new CcUser2RealmId(realmId));
        }
    }


    /**
     * The target record is chosen by the realm id inside the DAO, so the DAO must carry the id of
     * an existing user.
     */
    protected CcUser2UserDAO updateUser(final CcUser2UserDAO user) throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        return persistenceHandler.updateUser(user.getRealmId(), user);
    }


    protected CcUser2UserDAO updateUser(final JSONObject jsonUser) throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        // Builds a DAO from the JSON and hands it to updateUser(CcUser2UserDAO), so the JSON has
        // to hold the user's id.
        return updateUser(new CcUser2UserDAO(jsonUser));
    }


    /**
     * Same password rules as createUser, but without the id blacklist check and with an explicit
     * rejection of empty input.
     */
    protected CcUser2UserDAO updateUserPassword(final CcUser2RealmId id, String password, final CcUser2ClientCryptKeyPair keyPair, final boolean hashedPasswordSent) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2InvalidEncryptionException {

        // Null and empty input are rejected before decryption, so the emptiness test applies to
        // the string as received.
        if (null != password && password.length() > 0) {
            if (null != keyPair) {
                password = clientCryptHandler.decrypt(password, keyPair);
            }
            // If hashed is sent, we assume to have received the password already hashed
            // Else we assume a normal string
            if (password.length() >= configProperties.getPasswordMinLength() || hashedPasswordSent) {
                if (password.length() <= configProperties.getPasswordMaxLength() || hashedPasswordSent) {
                    String passwordToStore;
                    // A hashed password is stored verbatim; otherwise the decrypted plain password
                    // is digested first.
                    if (hashedPasswordSent) {
                        passwordToStore = password;
                    } else {
                        passwordToStore = encryptionHandler.digest(password);
                    }
                    return persistenceHandler.updateUserPassword(id, passwordToStore);
                } else {

                    throw new CcUser2IllegalArgumentException(CcUser2IllegalArgumentException.INVALID_PASSWORD_TO_LONG);
                }
            } else {
                throw new CcUser2IllegalArgumentException(CcUser2IllegalArgumentException.INVALID_PASSWORD_TO_SHORT);
            }


        } else {
            // Thrown without a reason code, unlike the length failures above, which carry TO_LONG
            // or TO_SHORT.
            throw new CcUser2IllegalArgumentException();
        }
    }


    /**
     * The role to change is chosen by the realm id inside the DAO.
     */
    protected CcUser2RoleDAO updateRole(final CcUser2RoleDAO role) throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        return persistenceHandler.updateRole(role.getRealmId(), role);
    }


    protected CcUser2RoleDAO updateRole(final JSONObject jsonRole) throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        // The JSON must carry the role's id, because the DAO built from it selects the role to
        // update.
        return updateRole(new CcUser2RoleDAO(jsonRole));
    }


    /**
     * Returns the list produced by the persistence handler; createUser(Set) calls this with
     * forceToRootRole true, the command interface with false.
     */
    protected List<String> assignUser(CcUser2RealmId userId, CcUser2RealmId roleId,
                                      final boolean forceToRootRole
                                     ) throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2MembershipException {
        return persistenceHandler.assignUser(userId, roleId, forceToRootRole);
    }


    /**
     * Guards the last member of a role: a user who is the only member and listed among the role's
     * members cannot be unassigned.
     */
    protected List<String> unassignUser(CcUser2RealmId userId, CcUser2RealmId roleId,
                                        final boolean forceToRootRole
                                       ) throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2MembershipException {
        List<String> ret;

        // isLastMember takes the role id first and the user id second, the reverse of
        // unassignUser's order.
        if (!persistenceHandler.isLastMember(roleId, userId)) {
            ret = persistenceHandler.unassignUser(userId, roleId, forceToRootRole);
        } else {
            CcUser2RoleDAO role = persistenceHandler.getRole(roleId);

            // If the user is the last member, CANTUNASSIGN is thrown; if the user is not a member
            // at all, nothing is changed and an empty list is returned.
            if (role.getMembers().contains(userId.getId())) {
                throw new CcUser2MembershipException(CcUser2MembershipException.CANTUNASSIGN);

            } else {
                ret = new ArrayList<String>();
            }
        }
        return ret;
    }


    protected void setUserRoles(final Set<String> roleIds, final String userId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        // Converts the user id string into a realm id; the role ids stay strings for the
        // persistence handler.
        persistenceHandler.setUserRoles(roleIds, new CcUser2RealmId(userId));
    }


    protected void copyUser(CcUser2RealmId sourceId, CcUser2RealmId targetId, String userFullName,
                            String userPassword
                           ) throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        // A given password is digested before copying; a null password is passed on as null and is
        // left to the persistence handler.
        persistenceHandler.copyUser(sourceId, targetId, userFullName, null == userPassword ? null : encryptionHandler.digest(userPassword));
    }


    protected void copyRole(CcUser2RealmId sourceId, CcUser2RealmId targetId,
                            final String name, final String description,
                            boolean withMembers, boolean withPrivileges
                           ) throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        // The two flags decide whether the copy takes over the members and the privileges of the
        // source role; doCmd_copyrole sets both to true when they are not given.
        persistenceHandler.copyRole(sourceId, targetId, name, description, withMembers,
                                    withPrivileges);
    }


    protected void deleteUser(final CcUser2RealmId id) throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
        // Delegates directly; no check against last-member rules is made here.
        persistenceHandler.deleteUser(id);
    }


    protected void deleteRole(final CcUser2RealmId id) throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
        // Delegates directly to the persistence handler.
        persistenceHandler.deleteRole(id);
    }


    /**
     * @return list of all user id's that were deleted
     */
    protected List<String> deleteExpiredUsers() throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        // The same deletion that init runs at startup when the configuration asks for it.
        return persistenceHandler.deleteExpiredUsers();
    }


    /**
     * @return true if the user was deleted, false otherwise
     */
    protected boolean deleteUserIfExpired(String userId) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException {
        // Passing true as the delete flag makes the expiry check remove an expired user; the
        // returned value is the expiry result.
        return persistenceHandler.isUserExpired(new CcUser2RealmId(userId), true);
    }


    protected List<String> addPermission(final CcUser2RealmId id,
                                         final String permission
                                        ) throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        // Each permission method returns or stores what the persistence handler gives back, with
        // no checks of its own.
        return persistenceHandler.addPermission(id, permission);
    }


    protected List<String> addNegativePermission(final CcUser2RealmId id,
                                                 final String permission
                                                ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        // Negative permissions are kept separately from the positive ones and have their own add,
        // remove and set methods.
        return persistenceHandler.addNegativePermission(id, permission);
    }


    /**
     * Array form of addPermission; the whole array goes to the persistence handler in one call.
     */
    protected List<String> addPermissions(CcUser2RealmId id, final String[] permission
                                         ) throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        return persistenceHandler.addPermissions(id, permission);
    }


    protected List<String> addNegativePermissions(CcUser2RealmId id,
                                                  final String[] permission
                                                 ) throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        // Array form of addNegativePermission, forwarded unchanged.
        return persistenceHandler.addNegativePermissions(id, permission);
    }


    protected List<String> removePermission(final CcUser2RealmId id,
                                            final String permission
                                           ) throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        // Removes a single positive permission and returns the handler's resulting list.
        return persistenceHandler.removePermission(id, permission);
    }


    protected List<String> removeNegativePermission(final CcUser2RealmId id,
                                                    final String permission
                                                   ) throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        // Removes a single negative permission and returns the handler's resulting list.
        return persistenceHandler.removeNegativePermission(id, permission);
    }


    protected List<String> removePermissions(final CcUser2RealmId id,
                                             final String[] permission
                                            ) throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        // Array form of removePermission, forwarded unchanged.
        return persistenceHandler.removePermissions(id, permission);
    }


    protected List<String> removeNegativePermissions(final CcUser2RealmId id,
                                                     final String[] permission
                                                    ) throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        // Array form of removeNegativePermission, forwarded unchanged.
        return persistenceHandler.removeNegativePermissions(id, permission);
    }


    protected void setPermissions(final CcUser2RealmId id, final String[] permissions
                                 ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        // Replaces the positive permissions of the id with the given array, as done by the
        // persistence handler.
        persistenceHandler.setPermissions(id, permissions);
    }


    protected void setNegativePermissions(final CcUser2RealmId id,
                                          final String[] permissions
                                         ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {

        // Replaces the negative permissions of the id with the given array.
        persistenceHandler.setNegativePermissions(id, permissions);
    }


    /**
     * A null name throws an argument exception that is not caught below and reaches the caller;
     * persistence and id errors are only logged as errors.
     */
    protected void renamePermission(final String oldName, final String newName) throws CcUser2IllegalArgumentException {
        try {
            if (null == oldName || null == newName) {
                throw new CcUser2IllegalArgumentException(null);
            }

            persistenceHandler.renamePermission(oldName, newName);
        } catch (CcUser2PersistenceDataException ex) {
            GenLog.dumpErrorMessage(ex.getLocalizedMessage());
        } catch (CcUser2InvalidIdException ex) {
            GenLog.dumpErrorMessage(ex.getLocalizedMessage());
        }


    }


    /**
     * For each role (recursion level 0) with a version strictly below minVersion that already
     * holds permission, additionalPermission is added; for example with minVersion 2.0, a role at
     * 1.5 holding it gets the extra permission, a role at 2.0 does not.
     */
    protected boolean setConditionalPermission(float minVersion, final String permission,
                                               final String additionalPermission
                                              ) {
        boolean ret = false;
        if (null != permission && null != additionalPermission) {
            // Failures for one role are logged and the loop goes on to the next role.
            for (CcUser2RoleDAO role : persistenceHandler.getAllRolesAsList(0)) {
                if (role.getVersion() < minVersion) {
                    if (role.getPermissions().contains(permission)) {
                        try {
                            persistenceHandler.addPermission(role.getRealmId(), additionalPermission);
                        } catch (CcUser2PersistenceDataException ex) {
                            GenLog.dumpErrorMessage(ex.getLocalizedMessage());
                        } catch (CcUser2IllegalArgumentException ex) {
                            GenLog.dumpErrorMessage(ex.getLocalizedMessage());
                        } catch (CcUser2InvalidIdException ex) {
                            GenLog.dumpErrorMessage(ex.getLocalizedMessage());
                        }
                    }
                }
            }
            // True means only that both names were non-null; it stays true even if some additions
            // failed.
            ret = true;
        }
        return ret;


    }


    /**
     * Adds permission to every role whose version is below minVersion, with no condition on the
     * role's current permissions.
     */
    protected boolean setUnconditionalPermission(float minVersion, final String permission
                                                ) {
        boolean ret = false;
        if (null != permission) {
            for (CcUser2RoleDAO role : persistenceHandler.getAllRolesAsList(0)) {
                // Logs each role's key and version at debug level, including roles that are
                // skipped.
                GenLog.dumpDebugMessage("Role: " + role.getKey() + " Version: " + role.getVersion());
                if (role.getVersion() < minVersion) {
                    try {
                        // Errors for a role are logged and do not stop the remaining roles.
                        persistenceHandler.addPermission(role.getRealmId(), permission);
                    } catch (CcUser2PersistenceDataException ex) {
                        GenLog.dumpErrorMessage(ex.getLocalizedMessage());
                    } catch (CcUser2IllegalArgumentException ex) {
                        GenLog.dumpErrorMessage(ex.getLocalizedMessage());
                    } catch (CcUser2InvalidIdException ex) {
                        GenLog.dumpErrorMessage(ex.getLocalizedMessage());
                    }
                }
            }
            // Returns true whenever permission is non-null, regardless of individual failures.
            ret = true;
        }
        return ret;
    }


    /**
     * Negative counterpart of setConditionalPermission: a role below minVersion that has
     * permission among its negative permissions also gets additionalPermission as a negative
     * permission.
     */
    protected boolean setConditionalNegativePermission(float minVersion, final String permission,
                                                       final String additionalPermission
                                                      ) {
        boolean ret = false;
        if (null != permission && null != additionalPermission) {
            for (CcUser2RoleDAO role : persistenceHandler.getAllRolesAsList(0)) {
                if (role.getVersion() < minVersion) {
                    if (role.getNegativePermissions().contains(permission)) {
                        try {
                            // Per-role failures are logged and the loop continues.
                            persistenceHandler.addNegativePermission(role.getRealmId(),
                                                                     additionalPermission);
                        } catch (CcUser2PersistenceDataException ex) {
                            GenLog.dumpErrorMessage(ex.getLocalizedMessage());
                        } catch (CcUser2IllegalArgumentException ex) {
                            GenLog.dumpErrorMessage(ex.getLocalizedMessage());
                        } catch (CcUser2InvalidIdException ex) {
                            GenLog.dumpErrorMessage(ex.getLocalizedMessage());
                        }
                    }
                }
            }
            // True only says that both arguments were non-null.
            ret = true;
        }
        return ret;


    }


    /**
     * Check for permissions
     *
     * @param id
     *         user id
     * @param permission
     *         permission
     *
     * @return success
     */
    protected boolean checkUserPermission(String id, String permission) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        // The id string is passed unchanged to the permission manager, which init must have
        // created.
        return permissionManager.checkPermission(id, permission);
    }


    // ------------------------------------------------------------------------
    // JSON Interface
    // ------------------------------------------------------------------------

    protected JSONObject getRolePermissionsAsJSON(CcUser2RealmId roleId
                                                 ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        // Each of the six permission JSON methods returns an object with a single "permissions"
        // array; which list it holds depends only on the method called.
        List<String> permissions = persistenceHandler.getRolePermissions(roleId);
        JSONObject json;
        JSONArray permissionsArray;
        permissionsArray = new JSONArray();
        for (String s : permissions) {
            permissionsArray.put(s);
        }
        json = new JSONObject();
        json.put("permissions", permissionsArray);
        return json;
    }


    protected JSONObject getRoleNegativePermissionsAsJSON(CcUser2RealmId roleId
                                                         ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        // Negative permissions use the same "permissions" key as positive ones, so callers must
        // know which method they called.
        List<String> permissions = persistenceHandler.getRoleNegativePermissions(roleId);
        JSONObject json;
        JSONArray permissionsArray;
        permissionsArray = new JSONArray();
        for (String s : permissions) {
            permissionsArray.put(s);
        }
        json = new JSONObject();
        json.put("permissions", permissionsArray);
        return json;
    }


    protected JSONObject getRoleEffectivePermissionsAsJSON(CcUser2RealmId roleId
                                                          ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        // The effective list is computed by the persistence handler; this method only wraps it.
        List<String> permissions = persistenceHandler.getRoleEffectivePermissions(roleId);
        JSONObject json;
        JSONArray permissionsArray;
        permissionsArray = new JSONArray();
        for (String s : permissions) {
            permissionsArray.put(s);
        }
        json = new JSONObject();
        json.put("permissions", permissionsArray);
        return json;
    }


    protected JSONObject getUserPermissionsAsJSON(CcUser2RealmId userId
                                                 ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        // Direct user permissions only; getUserEffectivePermissionsAsJSON is the variant for the
        // effective list.
        List<String> permissions = persistenceHandler.getUserPermissions(userId);
        JSONObject json;
        JSONArray permissionsArray;
        permissionsArray = new JSONArray();
        for (String s : permissions) {
            permissionsArray.put(s);
        }
        json = new JSONObject();
        json.put("permissions", permissionsArray);
        return json;
    }


    protected JSONObject getUserNegativePermissionsAsJSON(CcUser2RealmId userId
                                                         ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        // Negative permissions of the user, again under the key "permissions".
        List<String> permissions = persistenceHandler.getUserNegativePermissions(userId);
        JSONObject json;
        JSONArray permissionsArray;
        permissionsArray = new JSONArray();
        for (String s : permissions) {
            permissionsArray.put(s);
        }
        json = new JSONObject();
        json.put("permissions", permissionsArray);
        return json;
    }


    protected JSONObject getUserEffectivePermissionsAsJSON(CcUser2RealmId userId
                                                          ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        // Same list that getUserEffectivePermissions returns, wrapped in JSON.
        List<String> permissions = persistenceHandler.getUserEffectivePermissions(userId);
        JSONObject json;
        JSONArray permissionsArray;
        permissionsArray = new JSONArray();
        for (String s : permissions) {
            permissionsArray.put(s);
        }
        json = new JSONObject();
        json.put("permissions", permissionsArray);
        return json;
    }


    /**
     * Computes effective permissions for a set of role names without needing a stored user, by
     * turning each name into a realm id.
     */
    protected List<String> assembleEffectiveUserPermissions(final Set<String> roles
                                                           ) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        // A null set is rejected; an empty set is passed on as an empty set of ids.
        if (null != roles) {
            Set<CcUser2RealmId> roleIds = new HashSet<CcUser2RealmId>();
            for (String roleString : roles) {
                roleIds.add(new CcUser2RealmId(roleString));
            }

            return persistenceHandler.assembleEffectiveUserPermissions(roleIds);
        } else {
            throw new CcUser2IllegalArgumentException(null);
        }
    }


    protected List<String> getUserEffectivePermissions(CcUser2RealmId userId
                                                      ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        // Unwrapped variant of getUserEffectivePermissionsAsJSON.
        return persistenceHandler.getUserEffectivePermissions(userId);
    }


    protected List<String> getRoleNegativePermissions(CcUser2RealmId id
                                                     ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        // Returns the role's negative permissions as list, without JSON wrapping.
        return persistenceHandler.getRoleNegativePermissions(id);

    }


    protected List<String> getRolePermissions(CcUser2RealmId id
                                             ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        // Returns the role's own positive permissions as list.
        return persistenceHandler.getRolePermissions(id);

    }


    protected List<String> getRoleEffectivePermissions(CcUser2RealmId id
                                                      ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        // Returns the role's effective permissions as computed by the persistence handler.
        return persistenceHandler.getRoleEffectivePermissions(id);

    }


    /**
     * Builds {id, name, description, active, attributes, permissions, members}; permissions come
     * sorted from the DAO, and members are the users found for the role with the given recursion
     * level.
     */
    protected JSONObject getRoleAsJSON(CcUser2RealmId roleId, int recursionLevel
                                      ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        CcUser2RoleDAO role = persistenceHandler.getRole(roleId);
        JSONObject json;
        JSONObject attributes;
        JSONArray permissionsArray;
        JSONArray membersArray;
        JSONObject member;
        json = new JSONObject();
        json.put("id", role.getId());
        json.put("name", role.getName());
        json.put("description", role.getDescription());
        json.put("active", role.isActive());

        attributes = new JSONObject();
        for (Map.Entry<String, String> entry : role.getAttributes().entrySet()) {
            attributes.put(entry.getKey(), entry.getValue());
        }
        permissionsArray = new JSONArray();
        for (String s : role.getPermissionsSorted()) {
            permissionsArray.put(s);
        }
        membersArray = new JSONArray();
        // Each member is reduced to id, name, description and active; attributes and permissions
        // of members are not included.
        for (CcUser2UserDAO dao : persistenceHandler.getAllUsersAsList(roleId, recursionLevel)) {
            member = new JSONObject();
            member.put("id", dao.getId());
            member.put("name", dao.getName());
            member.put("description", dao.getDescription());
            member.put("active", dao.isActive());
            membersArray.put(member);
        }
        json.put("attributes", attributes);
        json.put("permissions", permissionsArray);
        json.put("members", membersArray);
        return json;
    }


    /**
     * Lists every role from getAllRolesAsList(recursionLevel) with an isMember flag, so the client
     * sees all roles and which of them the user belongs to.
     */
    protected JSONObject getUserMemberships(CcUser2RealmId userId, int recursionLevel
                                           ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        JSONObject json = new JSONObject();
        JSONArray roleArray = new JSONArray();
        CcUser2UserDAO userData = persistenceHandler.getUser(userId);
        json.put("id", userData.getId());
        json.put("name", userData.getName());
        // The user's role ids, taken with getAllRoleIds of the user's realm id, drive the isMember
        // flag below.
        ArrayList<String> userRoleList = persistenceHandler.getAllRoleIds(userData.getRealmId());

        for (CcUser2RoleDAO role : persistenceHandler.getAllRolesAsList(recursionLevel)) {
            JSONObject roleObject = new JSONObject();
            roleObject.put("id", role.getId());
            roleObject.put("name", role.getName());
            // Membership is decided by comparing role.getId() with the strings in userRoleList.
            roleObject.put("isMember", userRoleList.contains(role.getId()));
            roleArray.put(roleObject);
        }
        json.put("roles", roleArray);
        return json;
    }


    /**
     * Unlike getUserMemberships, only the roles found for the user are listed, with id and name
     * and no membership flag.
     */
    protected JSONObject getUserMembershipsShort(CcUser2RealmId userId, int recursionLevel
                                                ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        JSONObject json = new JSONObject();
        JSONArray roleArray = new JSONArray();

        for (CcUser2RoleDAO role : persistenceHandler.getAllRolesAsList(userId, recursionLevel)) {
            JSONObject roleObject = new JSONObject();
            roleObject.put("id", role.getId());
            roleObject.put("name", role.getName());
            roleArray.put(roleObject);
        }
        json.put("roles", roleArray);
        return json;
    }


    /**
     * Builds {id, name, description, active, active-until, attributes, ipaddresses, permissions,
     * roles} for one user.
     */
    @SuppressWarnings("unchecked")
    protected JSONObject getUserAsJSON(CcUser2RealmId id, int recursionLevel
                                      ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        CcUser2UserDAO user = persistenceHandler.getUser(id);
        // These are the user's direct permissions from getUserPermissions, not the effective ones.
        List<String> permissions = persistenceHandler.getUserPermissions(id);
        JSONObject json;
        JSONObject attributes;
        JSONArray ipAddresses;
        JSONArray permissionsArray;
        JSONArray roleArray;
        JSONObject roleObject;

        json = new JSONObject();
        json.put("id", user.getId());
        json.put("name", user.getName());
        json.put("description", user.getDescription());
        json.put("active", user.isActive());
        json.put("active-until", user.getActive_until());
        attributes = new JSONObject();
        for (Map.Entry<String, String> entry : user.getAttributes().entrySet()) {
            attributes.put(entry.getKey(), entry.getValue());
        }
        ipAddresses = new JSONArray();
        for (String s : user.getIpAddresses()) {
            ipAddresses.put(s);
        }
        roleArray = new JSONArray();
        // Roles are those found for the user with the given recursion level, each reduced to id,
        // name, description and active.
        for (CcUser2RoleDAO role : persistenceHandler.getAllRolesAsList(id, recursionLevel)) {
            roleObject = new JSONObject();
            roleObject.put("id", role.getId());
            roleObject.put("name", role.getName());
            roleObject.put("description", role.getDescription());
            roleObject.put("active", role.isActive());
            roleArray.put(roleObject);
        }
        permissionsArray = new JSONArray();
        for (String s : permissions) {
            permissionsArray.put(s);
        }
        json.put("attributes", attributes);
        json.put("ipaddresses", ipAddresses);
        json.put("permissions", permissionsArray);
        json.put("roles", roleArray);
        return json;
    }


    /**
     * Builds the full form of getRoleAsJSON for each role and collects the results under "roles".
     */
    protected JSONObject getAllRolesAsJSON(int recursionLevel
                                          ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        JSONObject json = new JSONObject();
        JSONObject roleObject;
        JSONArray rolesArray = new JSONArray();
        JSONObject attributes;
        JSONArray permissionsArray;
        JSONArray membersArray;
        JSONObject member;

        // The same recursionLevel selects both the listed roles and, below, the members shown for
        // each role.
        for (CcUser2RoleDAO role : persistenceHandler.getAllRolesAsList(recursionLevel)) {
            roleObject = new JSONObject();
            roleObject.put("id", role.getId());
            roleObject.put("name", role.getName());
            roleObject.put("description", role.getDescription());

            roleObject.put("active", role.isActive());
            attributes = new JSONObject();
            for (Map.Entry<String, String> entry : role.getAttributes().entrySet()) {
                attributes.put(entry.getKey(), entry.getValue());
            }
            permissionsArray = new JSONArray();
            for (String s : role.getPermissionsSorted()) {
                permissionsArray.put(s);
            }
            membersArray = new JSONArray();
            // Members are looked up through each role's realm id; each member shows only id, name,
            // description and active.
            for (CcUser2UserDAO dao : persistenceHandler.getAllUsersAsList(role.getRealmId(), recursionLevel)) {
                member = new JSONObject();
                member.put("id", dao.getId());
                member.put("name", dao.getName());
                member.put("description", dao.getDescription());
                member.put("active", dao.isActive());
                membersArray.put(member);
            }
            roleObject.put("attributes", attributes);
            roleObject.put("permissions", permissionsArray);
            roleObject.put("members", membersArray);
            rolesArray.put(roleObject);
        }
        json.put("roles", rolesArray);
        return json;
    }


    /**
     * Short form: id, name, description and active per role, with no attributes, permissions or
     * members.
     */
    protected JSONObject getAllRolesAsShortJSON(int recursionLevel) {
        JSONObject json = new JSONObject();
        JSONObject roleObject;
        JSONArray rolesArray = new JSONArray();

        for (CcUser2RoleDAO role : persistenceHandler.getAllRolesAsList(recursionLevel)) {
            roleObject = new JSONObject();
            roleObject.put("id", role.getId());
            roleObject.put("name", role.getName());
            roleObject.put("description", role.getDescription());
            roleObject.put("active", role.isActive());
            rolesArray.put(roleObject);
        }
        json.put("roles", rolesArray);
        return json;
    }


    /**
     * Short form of the users of parentRoleId: id, name, description and active each, under
     * "users".
     */
    protected JSONObject getAllUsersAsShortJSON(CcUser2RealmId parentRoleId, int recursionLevel
                                               ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        JSONObject json = new JSONObject();
        JSONArray userArray = new JSONArray();
        JSONObject userObject;
        for (CcUser2UserDAO user : persistenceHandler.getAllUsersAsList(parentRoleId, recursionLevel)) {
            userObject = new JSONObject();
            userObject.put("id", user.getId());
            userObject.put("name", user.getName());
            userObject.put("description", user.getDescription());
            userObject.put("active", user.isActive());
            userArray.put(userObject);
        }
        json.put("users", userArray);
        return json;
    }


    /**
     * For every user of parentRoleId builds the same shape as getUserAsJSON, so the cost grows
     * with one permission lookup and one role lookup per user.
     */
    protected JSONObject getAllUsersAsJSON(CcUser2RealmId parentRoleId, int recursionLevel
                                          ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        JSONObject json = new JSONObject();
        JSONArray userArray = new JSONArray();
        JSONObject userObject;
        JSONObject attributes;
        JSONArray permissionsArray;
        JSONArray roleArray;
        JSONArray ipAddresses;
        JSONObject roleObject;
        List<String> permissions;


        for (CcUser2UserDAO user : persistenceHandler.getAllUsersAsList(parentRoleId, recursionLevel)) {

            userObject = new JSONObject();
            userObject.put("id", user.getId());
            userObject.put("name", user.getName());
            userObject.put("description", user.getDescription());
            userObject.put("active", user.isActive());
            // A realm id is rebuilt from the user's id for the per-user permission and role
            // lookups.
            CcUser2RealmId userId = new CcUser2RealmId(user.getId());
            permissions = persistenceHandler.getUserPermissions(userId);

            attributes = new JSONObject();
            for (Map.Entry<String, String> entry : user.getAttributes().entrySet()) {
                attributes.put(entry.getKey(), entry.getValue());
            }
            ipAddresses = new JSONArray();
            for (String s : user.getIpAddresses()) {
                ipAddresses.put(s);
            }
            roleArray = new JSONArray();
            for (CcUser2RoleDAO role : persistenceHandler.getAllRolesAsList(userId, recursionLevel)) {
                roleObject = new JSONObject();
                roleObject.put("id", role.getId());
                roleObject.put("name", role.getName());
                roleObject.put("description", role.getDescription());
                roleObject.put("active", role.isActive());
                roleArray.put(roleObject);
            }
            permissionsArray = new JSONArray();
            for (String s : permissions) {
                permissionsArray.put(s);
            }
            userObject.put("attributes", attributes);
            userObject.put("ipaddresses", ipAddresses);
            userObject.put("permissions", permissionsArray);
            userObject.put("roles", roleArray);
            userArray.put(userObject);
        }
        json.put("users", userArray);
        return json;
    }

    // ------------------------------------------------------------------------
    // Values attribute
    // ------------------------------------------------------------------------

    protected void setAttribute(CcUser2RealmId id, String name, String value) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {

        // Attribute methods work on any realm id and forward to the persistence handler with no
        // checks here.
        persistenceHandler.setAttribute(id, name, value);

    }


    protected String getAttributeValue(CcUser2RealmId id,
                                       String name
                                      ) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException {
        // The value comes from the persistence handler; what an unknown name yields is decided
        // there.
        return persistenceHandler.getAttributeValue(id, name);
    }


    protected boolean removeAttribute(CcUser2RealmId id, String name
                                     ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        // The returned flag comes from the persistence handler's removal.
        return persistenceHandler.removeAttribute(id, name);
    }


    protected void setDataVersion(float version
                                 ) throws CcUser2MembershipException, CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        // The version set here is stored by the persistence handler; the role versions compared in
        // the setConditional and setUnconditional methods are read from the role DAOs.
        persistenceHandler.setDataBaseVersion(version);

    }

    // ------------------------------------------------------------------------
    // Commands - executed by the command interface
    // ------------------------------------------------------------------------

    /**
     * Execute command by calling the related doCmd_<command> method
     *
     * @param command
     *         command: <command> [paramater1 [,parameter2]]
     */
    protected void executeCmd(final String command) throws Throwable {
        // Dispatching is done by the CcUser2UserCmd singleton, with this model as the target of
        // the command methods.
        CcUser2UserCmd.getInstance().executeCmd(this, command);
    }


    /**
     * Expects "role,id,name,description,password"; with a split limit of 5 any further commas stay
     * in the password, e.g. "r1,u1,Name,Desc,pw,x" gives the password "pw,x".
     */
    public void doCmd_createuser(final String args) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2InvalidEncryptionException {
        String[] ps = args.split(CMD_SEPARATOR, 5);
        // The user is created active, with no key pair and an unhashed password, so the length
        // rules and digesting of createUser apply.
        if (ps.length >= 5) {
            createUser(new CcUser2RealmId(ps[0]), new CcUser2RealmId(ps[1]), ps[2], ps[3],
                       ps[4], null, true, false);

        } else {
            throw new CcUser2IllegalArgumentException();
        }
    }


    public void doCmd_createrole(final String args) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        // Expects "id,name,description"; the description keeps any further commas, and the role is
        // created active.
        String[] ps = args.split(CMD_SEPARATOR, 3);
        if (ps.length >= 3) {
            createRole(new CcUser2RealmId(ps[0]), ps[1], ps[2], true);

        } else {
            throw new CcUser2IllegalArgumentException();
        }
    }


    public void doCmd_addpermission(final String args) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        // Expects "id,permission"; because of the split limit the permission keeps any further
        // commas.
        String[] ps = args.split(CMD_SEPARATOR, 2);
        if (ps.length >= 2) {
            addPermission(new CcUser2RealmId(ps[0]), ps[1]);

        } else {
            throw new CcUser2IllegalArgumentException();
        }
    }


    public void doCmd_removepermission(final String args) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        // Same format as addpermission: "id,permission".
        String[] ps = args.split(CMD_SEPARATOR, 2);
        if (ps.length >= 2) {
            removePermission(new CcUser2RealmId(ps[0]), ps[1]);

        } else {
            throw new CcUser2IllegalArgumentException();
        }
    }


    public void doCmd_getuserasjson(final String args) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        // With a limit of 1, split returns the whole string as the only element, so the id is args
        // as given, commas included.
        String[] ps = args.split(CMD_SEPARATOR, 1);
        if (ps.length >= 1) {
            // Uses recursion level 2 and writes the JSON to the log instead of returning it.
            JSONObject json = getUserAsJSON(new CcUser2RealmId(ps[0]), 2);
            GenLog.dumpMessage(json.toString());

        } else {
            throw new CcUser2IllegalArgumentException();
        }
    }


    public void doCmd_getroleasjson(final String args) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        // Same as getuserasjson for a role: the whole args string is the id, recursion level 2.
        String[] ps = args.split(CMD_SEPARATOR, 1);
        if (ps.length >= 1) {
            JSONObject json = getRoleAsJSON(new CcUser2RealmId(ps[0]), 2);
            GenLog.dumpMessage(json.toString());

        } else {
            throw new CcUser2IllegalArgumentException();
        }
    }


    public void doCmd_assignuser(final String args) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2MembershipException {
        // Expects "user,role" and assigns without forceToRootRole, unlike createUser(Set), which
        // forces it.
        String[] ps = args.split(CMD_SEPARATOR, 2);
        if (ps.length >= 2) {
            assignUser(new CcUser2RealmId(ps[0]), new CcUser2RealmId(ps[1]), false);

        } else {
            throw new CcUser2IllegalArgumentException();
        }
    }


    public void doCmd_unassignuser(final String args) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2MembershipException {
        // Expects "user,role"; the last-member rule of unassignUser applies.
        String[] ps = args.split(CMD_SEPARATOR, 2);
        if (ps.length >= 2) {
            unassignUser(new CcUser2RealmId(ps[0]), new CcUser2RealmId(ps[1]),
                         false);

        } else {
            throw new CcUser2IllegalArgumentException();
        }
    }


    public void doCmd_deleteuser(final String args) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        // The whole args string, commas included, is taken as the user id.
        String[] ps = args.split(CMD_SEPARATOR, 1);
        if (ps.length >= 1) {

            deleteUser(new CcUser2RealmId(ps[0]));
        } else {
            throw new CcUser2IllegalArgumentException();
        }
    }


    public void doCmd_deleterole(final String args) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        // The whole args string is taken as the role id.
        String[] ps = args.split(CMD_SEPARATOR, 1);
        if (ps.length >= 1) {

            deleteRole(new CcUser2RealmId(ps[0]));
        } else {
            throw new CcUser2IllegalArgumentException();
        }
    }


    public void doCmd_copyuser(final String args) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        // Expects "source,target,name,password"; the password keeps further commas and is digested
        // by copyUser.
        String[] ps = args.split(CMD_SEPARATOR, 4);
        if (ps.length >= 4) {

            copyUser(new CcUser2RealmId(ps[0]), new CcUser2RealmId(ps[1]), ps[2], ps[3]);
        } else {
            throw new CcUser2IllegalArgumentException();
        }
    }


    public void doCmd_copyrole(final String args) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        // With a limit of 6, five fields or more than six are rejected, e.g.
        // "r1,r2,Name,Desc,false,true" copies privileges but no members, since
        // Boolean.parseBoolean yields true only for "true" in any case.
        String[] ps = args.split(CMD_SEPARATOR, 6);
        // With exactly four fields, members and privileges are both copied. Six fields add the
        // two flags for members and privileges.
        if (ps.length == 4) {
            copyRole(new CcUser2RealmId(ps[0]), new CcUser2RealmId(ps[1]), ps[2], ps[3], true,
                     true);
        } else if (ps.length == 6) {
            copyRole(new CcUser2RealmId(ps[0]), new CcUser2RealmId(ps[1]), ps[2], ps[3],
                     Boolean.parseBoolean(ps[4]), Boolean.parseBoolean(ps[5]));
        } else {
            throw new CcUser2IllegalArgumentException();
        }
    }


    /**
     * The command list is built from the public methods of the runtime class, so public doCmd_
     * methods of subclasses appear too.
     */
    public void doCmd_help(final String args) {
        // read all command methods of this class, a command method has the naming pattern "doCmd_<command>"
        Method[] methods = getClass().getMethods();
        // A TreeMap keyed by the name after the six-character "doCmd_" prefix gives an
        // alphabetical listing, e.g. "doCmd_help" becomes "help".
        Map<String, Method> sortMap = new TreeMap<String, Method>(); // just to get the methods sorted
        for (Method method : methods) {
            if (method.getName().startsWith("doCmd_")) {
                sortMap.put(method.getName().substring(6), method);
            }
        }
        // show support commands
        for (String name : sortMap.keySet()) {
            String cmdHelpText;
            try {
                // A missing "cmdhelp-<name>" key throws, and the generic "cmdhelp-notavailable"
                // text is used instead.
                cmdHelpText = res.getString("cmdhelp-" + name);
            } catch (Exception ignore) {
                cmdHelpText = res.getString("cmdhelp-notavailable");
            }
            // A help text of exactly "@hide" keeps the command out of the listing.
            if (!"@hide".equals(cmdHelpText)) {
                GenLog.dumpMessage(name + StringUtil.substString("\n" + cmdHelpText, "\n", "\n  ") + "\n");
            }
        }
    }


    /**
     * Reloads all data
     */
    public void doCmd_reload(final String args) throws CcUser2Exception {
        // The two bundle messages frame the reload, so the log shows when reloading starts and
        // when it has finished.
        GenLog.dumpMessage(res.getString("cmd.reloadingData"));
        reload();
        GenLog.dumpMessage(res.getString("cmd.reloadingDataFinished"));
    }


    protected File getUserDirectory() {
        // Directories come from the persistence handler; the handler decides what they are.
        return persistenceHandler.getUserDirectory();
    }


    protected File getRolesDirectory() {
        return persistenceHandler.getRolesDirectory();
    }
}
