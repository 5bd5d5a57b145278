package de.elbevia.ccuser2;

import de.elbevia.ccuser2.util.CcUser2Utils;

import java.io.File;
import java.util.Properties;

import net.essc.util.GenLog;
import net.essc.util.GenProperties;

/**************************************************************************************************
 * Configuration class for UserManagement.
 *
 *
 *************************************************************************************************/
public class CcUser2ConfigProperties {
    // ~ Static/Instance fields ====================================================================

    // Configuration keys
    private static final String ENCRYPTION_ITERATIONS                        = "encryption.iterations";
    /**
     * These are the property names looked up in the configuration passed to init. A key that is
     * absent leaves the matching field below at its current value.
     */
    private static final String ENCRYPTION_SALT_SIZE                         = "encryption.salt-size";
    private static final String CLIENTCRYPT_KEYPAIR_CACHE_SIZE               = "clientcrypt.keypair-cache.size";
    private static final String CLIENTCRYPT_KEYPAIR_CACHE_THREAD_INTERVAL    = "clientcrypt.keypair-cache.thread-interval";
    private static final String PASSWORD_MIN_LENGTH                          = "password.min";
    private static final String PASSWORD_MAX_LENGTH                          = "password.max";

    private static final String ID_BLACKLIST_CHARS                           = "id.blacklist";
    private static final String PERMISSION_TOKEN_WILDCARD                    = "permission.token.wildcard";
    private static final String PERMISSION_TOKEN_PART_DIVIDER                = "permission.token.part-divider";
    private static final String PERMISSION_TOKEN_SUBPART_DIVIDER             = "permission.token.subpart-divider";
    private static final String PERMISSION_CASE_SENSITIVE                    = "permission.case-sensitive";
    private static final String PERMISSION_FULL_LENGTH                       = "permission.full-length";
    private static final String PERMISSION_REMOVE_WHITESPACES                = "permission.remove-whitespaces";
    private static final String PERMISSION_IGNORE_TOKENS                     = "permission.ignore-tokens";
    private static final String CACHE_MAX_ENTRIES                            = "cache.max-entries";
    private static final String CACHE_EXPIRE_AFTER_MINUTES                   = "cache.expire-after-minutes";

    private static final String AUTO_DELTE_EXPIRED_USERS_ON_STARTUP          = "startup.delete.expired-users";
    private static final String AUTO_DELTE_EXPIRED_USERS_ON_LOGON            = "logon.delete.expired-users";

    private static final String FILESYSTEM_CLASS                             = "filesystem.class";
    private static final String USER_DIR                                     = "dir_name.users";
    private static final String ROLE_DIR                                     = "dir_name.roles";


    // Configuration values.
    private int encryption_iterations                                        = 65813;     // default 65813 - can be overwritten via config
    private int encryption_salt_size                                         = 17;        // default 17 - can be overwritten via config
    /**
     * Both clientcrypt values are only read from config and passed out through the getters below.
     * No range check is applied to them here.
     */
    private int clientcrypt_keypair_cache_size                               = 10;
    private int clientcrypt_keypair_cache_thread_interval                    = 5;
    private int password_min_length                                          = 4;         // default 4 - can be overwritten via config
    private int password_max_length                                          = 75;        // default 75 - can be overwritten via config

    private String id_blacklist_container_left                               = "^.*["; // selbst abgebildete linke begrenzungen keinesfalls mit in beschriebung aufnehmen
    private String id_blacklist_container_right                              = "].*$"; // selbst abgebildete rechte begrenzungen keinesfalls mit in beschriebung aufnehmen
    /**
     * This is the content of a regex character class, not a plain list of characters. The Java
     * literal yields \s (any whitespace) and \\ (one literal backslash in the regex). So the class
     * covers < > : / | * ? ' whitespace, the double quote, backslash, newline and carriage return.
     */
    private String id_blacklist_container_centre                             = "<>:/|*?'\\s\"\\\\\n\r";
    /**
     * Field initializers run in textual order, so the left and centre parts must stay declared
     * above this line. The result has the form ^.*[...].*$. It matches a whole id containing at
     * least one listed character, e.g. "a b" or "x/y", and does not match "abc".
     */
    private String id_blacklist_regex                                        = id_blacklist_container_left + id_blacklist_container_centre + id_blacklist_container_right;

    private char permission_token_wildcard                                   = '*';    // character to define a wildcard in permissions
    private char permission_token_part_divider                               = ':';    // character to logically divide a permission token in parts
    private char permission_token_subpart_divider                            = ',';    // character to logically divide a permission token part in sub-parts
    private boolean permission_case_sensitive                                = true;   // whether case-sensitivity should be applied to permissions
    private boolean permission_full_length                                   = false;  // whether only the minimum length of the two permissions is to be used for compare ( default ) or whether the full length must always be considered as well
    private boolean permission_remove_whitespaces                            = true;   // whether whitespaces should be trimmed from permissions
    private String permission_ignore_tokens                                  = "[]";   // Token which can be ignored e.g. [:read,write:user:edit:]

    /**
     * Static and not final, so one value is shared by every instance. The factor 60 turns the
     * configured minutes into the seconds returned by getCacheExpireAfter.
     */
    private static int CACHE_TIME_FACTOR                                     = 60;     // factor for cache time calculation. Value sets the number whether given cache time is in min (as default) or seconds.
    private double cache_expiere_after                                       = 3;      // cache properties ( in minutes )
    private int cache_max_entries                                            = 2_000;  // cache properties

    private boolean auto_delete_expired_users_on_startup                     = true;   // Configuration value defines whether expired user in filsystem should be delete or not while startup
    private boolean auto_delete_expired_users_on_logon                       = true;   // Configuration value defines whether expired user in filsystem should be delete or not while logon

    private String filesystem_class                                          = "de.elbevia.ccuser2.persistence.filesystem.CcUser2ZipFileWorker";
    private String user_dir                                                  = "user";
    private String role_dir                                                  = "roles";

    /**
     * Holds the parsed configuration only while values are being loaded. init clears it again
     * afterwards; setProperty leaves it set.
     */
    private GenProperties props                                              = null;

    /**
     * Relative default that stays in effect only until init replaces it with the given path.
     */
    private File userDataPath                                                = new File( "user_manager" );
    // ~ Methods ===================================================================================


    /**********************************************************************************************
     * Init method to check first values out of the configuration file.
     *
     * @param config
     * @param userDataPath
     *
     * @throws Exception
     **********************************************************************************************/
    protected void init( Properties config, File userDataPath ) throws Exception {
        // This wrap comes first because loadInitialValues reads everything through this.props, so
        // it must be non-null before that call.
        this.props = new GenProperties( config );
        this.userDataPath = userDataPath;
        // Each field keeps its default unless the config has its key, since every read passes the
        // current value as fallback.
        this.loadInitialValues();
        // By now all values are copied into fields, so the wrapper is no longer needed. Later
        // changes go through setProperty.
        this.props = null;
    }

    // Sets a single configuration property and reloads the configuration values
    protected void setProperty( String key, String value ) {
        // This is a fresh GenProperties holding only this key. Every read in loadInitialValues
        // falls back to the current field, so all other settings keep their present values instead
        // of returning to defaults. Example: setProperty("password.min", "8") changes only the
        // minimum length, and the blacklist regex is rebuilt from the unchanged characters.
        this.props = new GenProperties();
        this.props.setProperty( key, value );
        // Each single change also repeats the full config dump to the log.
        this.loadInitialValues();
    }

    /**
     * Copies every known key into its field, using the field's current value as default, so the
     * method can run repeatedly. It requires props to be non-null.
     */
    private void loadInitialValues() {
        this.auto_delete_expired_users_on_logon = this.props.getOptionalBoolean( AUTO_DELTE_EXPIRED_USERS_ON_LOGON, this.auto_delete_expired_users_on_logon );
        this.auto_delete_expired_users_on_startup = this.props.getOptionalBoolean( AUTO_DELTE_EXPIRED_USERS_ON_STARTUP, this.auto_delete_expired_users_on_startup );
        // Read as a double so fractional minutes are allowed, e.g. 0.5 gives 30 seconds from
        // getCacheExpireAfter.
        this.cache_expiere_after = this.props.getOptionalDouble( CACHE_EXPIRE_AFTER_MINUTES, this.cache_expiere_after );
        this.cache_max_entries = this.props.getOptionalInt( CACHE_MAX_ENTRIES, this.cache_max_entries );
        this.encryption_iterations = this.props.getOptionalInt( ENCRYPTION_ITERATIONS, this.encryption_iterations );
        this.encryption_salt_size = this.props.getOptionalInt( ENCRYPTION_SALT_SIZE, this.encryption_salt_size );
        this.clientcrypt_keypair_cache_size = this.props.getOptionalInt( CLIENTCRYPT_KEYPAIR_CACHE_SIZE, this.clientcrypt_keypair_cache_size );
        this.clientcrypt_keypair_cache_thread_interval = this.props.getOptionalInt( CLIENTCRYPT_KEYPAIR_CACHE_THREAD_INTERVAL, this.clientcrypt_keypair_cache_thread_interval );
        this.password_min_length = this.props.getOptionalInt( PASSWORD_MIN_LENGTH, this.password_min_length );
        this.password_max_length = this.props.getOptionalInt( PASSWORD_MAX_LENGTH, this.password_max_length );

        // Note: All needed special chars are safed in id_blacklist_container_centre. So no additional formating is needed here beside regex related
        this.id_blacklist_container_centre = this.props.getOptionalString( ID_BLACKLIST_CHARS, this.id_blacklist_container_centre );
        // Must follow the read above. Otherwise the regex would keep the old characters while
        // getIdBacklistChars already returns the new ones.
        this.id_blacklist_regex = this.id_blacklist_container_left + this.id_blacklist_container_centre + this.id_blacklist_container_right;

        // Only the first character of each configured value is used, so "::" acts as ":". If an
        // empty string comes back, charAt(0) throws StringIndexOutOfBoundsException.
        this.permission_token_wildcard = this.props.getOptionalString( PERMISSION_TOKEN_WILDCARD, String.valueOf( this.permission_token_wildcard ) ).charAt( 0 );
        this.permission_token_part_divider = this.props.getOptionalString( PERMISSION_TOKEN_PART_DIVIDER, String.valueOf( this.permission_token_part_divider ) ).charAt( 0 );
        this.permission_token_subpart_divider = this.props.getOptionalString( PERMISSION_TOKEN_SUBPART_DIVIDER, String.valueOf( this.permission_token_subpart_divider ) ).charAt( 0 );
        this.permission_case_sensitive = this.props.getOptionalBoolean( PERMISSION_CASE_SENSITIVE, this.permission_case_sensitive );
        this.permission_full_length = this.props.getOptionalBoolean( PERMISSION_FULL_LENGTH, this.permission_full_length );
        this.permission_remove_whitespaces = this.props.getOptionalBoolean( PERMISSION_REMOVE_WHITESPACES, this.permission_remove_whitespaces );
        this.permission_ignore_tokens = this.props.getOptionalString( PERMISSION_IGNORE_TOKENS, this.permission_ignore_tokens );


        // Only the fully qualified class name is stored. No class is loaded or checked here.
        this.filesystem_class = this.props.getOptionalString( FILESYSTEM_CLASS, this.filesystem_class );
        this.role_dir = this.props.getOptionalString( ROLE_DIR, this.role_dir );
        this.user_dir = this.props.getOptionalString( USER_DIR, this.user_dir );

        // The dump covers password lengths, permission tokens and the blacklist. Encryption,
        // cache, clientcrypt and directory values are not logged.
        GenLog.dumpInfoMessage( "##### User Management config" );
        GenLog.dumpInfoMessage( "Password min length:  " + this.password_min_length );
        GenLog.dumpInfoMessage( "Password max length:  " + this.password_max_length );
        GenLog.dumpInfoMessage( "Permission wildcard token:  " + this.permission_token_wildcard );
        GenLog.dumpInfoMessage( "Permission part divider token:  " + this.permission_token_part_divider );
        GenLog.dumpInfoMessage( "Permission sub-part divider token:  " + this.permission_token_subpart_divider );
        GenLog.dumpInfoMessage( "Permission ignore tokens:  " + this.permission_ignore_tokens );
        GenLog.dumpInfoMessage( "Permission remove whitespaces:  " + this.permission_remove_whitespaces );
        GenLog.dumpInfoMessage( "Realm id blacklist:  " + this.id_blacklist_container_centre );

    }


    /**********************************************************************************************
     * Returns whether expired users in filesystem should be delete directly during starup of user
     * manager
     *
     * @return
     **********************************************************************************************/
    public boolean shouldDeleteExpiredUsersOnStartup() {
        return this.auto_delete_expired_users_on_startup;
    }


    /**********************************************************************************************
     * Returns whether expired users in filesystem should be delete during user logon. If set to tru
     * every user will be checked whether he is expired and an relevatn user file ist currently
     * existing in filesystem.
     *
     * @return
     **********************************************************************************************/
    public boolean shouldDeleteExpiredUsersOnLogon() {
        return this.auto_delete_expired_users_on_logon;
    }


    /**********************************************************************************************
     * Returns filesystem class name to be instanciated.
     *
     * @return
     **********************************************************************************************/
    public String getFilesystemClass() {
        return this.filesystem_class;
    }


    /**********************************************************************************************
     * Returns keypair cache size for Clientcrypt functions
     *
     * @return
     **********************************************************************************************/
    public int getClientcrypt_keypair_cache_size() {
        return this.clientcrypt_keypair_cache_size;
    }


    /**********************************************************************************************
     * Returns keypair cache clearup thread interval size for Clientcrypt functions
     *
     * @return
     **********************************************************************************************/
    public int getClientcrypt_keypair_cache_thread_interval() {
        return this.clientcrypt_keypair_cache_thread_interval;
    }


    /**********************************************************************************************
     * Returns the iteration value for key-generation
     *
     * @return
     **********************************************************************************************/
    public int getEncryption_iterations() {
        return this.encryption_iterations;
    }


    /**********************************************************************************************
     * Returns the salt value for the key-generation
     *
     * @return
     **********************************************************************************************/
    public int getEncryption_salt_size() {
        return this.encryption_salt_size;
    }


    /**********************************************************************************************
     * Returns the minimum length for a password
     *
     * @return
     **********************************************************************************************/
    public int getPasswordMinLength() {
        return this.password_min_length;
    }


    /**********************************************************************************************
     * Returns the maximum length for a password
     *
     * @return
     **********************************************************************************************/
    public int getPasswordMaxLength() {
        return this.password_max_length;
    }


    /**********************************************************************************************
     * Returns a RegEx to be used for blocked chars
     *
     * @return
     **********************************************************************************************/
    public String getIdBlacklistRegex() {
        return this.id_blacklist_regex;
    }


    /**********************************************************************************************
     * Returns a String of chars to be blocked in ids
     *
     * @return
     **********************************************************************************************/
    public String getIdBacklistChars() {
        // Returns the raw class content, including regex escapes such as \s, not a plain list of
        // characters.
        return this.id_blacklist_container_centre;
    }


    /**********************************************************************************************
     * Returns a char to be used as token to signal an wildcard for permissions
     * 
     * @return
     **********************************************************************************************/
    public char getPermissionTokenWildcard() {
        return this.permission_token_wildcard;
    }


    /**********************************************************************************************
     * Returns a char to be used as token to signal the part-divider for permissions
     * 
     * @return
     **********************************************************************************************/
    public char getPermissionTokenPartDivider() {
        return this.permission_token_part_divider;
    }


    /**********************************************************************************************
     * Returns a char to be used as token to signal the sub-part-divider for permissions
     * 
     * @return
     **********************************************************************************************/
    public char getPermissionTokenSubpartDivider() {
        return this.permission_token_subpart_divider;
    }


    /**********************************************************************************************
     * Returns a String with all tokens which can be ignored during permission parsing.
     * 
     * @return
     **********************************************************************************************/
    public String getPermissionIgnoreTokens() {
        return this.permission_ignore_tokens;
    }


    /**********************************************************************************************
     * Returns a boolean if permissions should be case sensitive
     * 
     * @return
     **********************************************************************************************/
    public boolean isPermissionCaseSensitive() {
        return this.permission_case_sensitive;
    }


    /**********************************************************************************************
     * Returns a boolean if permissions should be threaded in full lentgh ( true ) or minimum lentgh
     * ( false )
     * 
     * @return
     **********************************************************************************************/
    public boolean isPermissionFullLength() {
        return this.permission_full_length;
    }


    /**********************************************************************************************
     * Returns a boolean if whitespaces should be removed from permissions
     * 
     * @return
     **********************************************************************************************/
    public boolean isPermissionRemoveWhiteSpaces() {
        return this.permission_remove_whitespaces;
    }


    /**********************************************************************************************
     * Returns the cache expire value for CcUser2 in seconds
     *
     * @return
     **********************************************************************************************/
    public int getCacheExpireAfter() {
        // Minutes times 60, truncated toward zero. The default 3 gives 180, 2.5 gives 150, and
        // anything below 1/60 of a minute gives 0. Values too large for an int saturate at
        // Integer.MAX_VALUE.
        return ( int ) ( this.cache_expiere_after * CACHE_TIME_FACTOR );
    }


    /**********************************************************************************************
     * Returns the maximum number of cache entries to be used in CcUser2
     *
     * @return
     **********************************************************************************************/
    public int getCachMaxEntries() {
        return this.cache_max_entries;
    }


    /**********************************************************************************************
     * Returns a file from CCuser home dir ( from default data path )
     *
     * @param fileSpec
     *
     * @return File inside the user manager data path
     **********************************************************************************************/
    public File getFileInCcUser2Home( String fileSpec ) {
        // fileSpec is joined as text after one File.separator with no normalisation, e.g.
        // "users.zip" gives the data path followed by /users.zip on Unix. A new File is built on
        // each call.
        return new File( CcUser2Utils.getAbsolutePath( this.userDataPath  ) + File.separator + fileSpec );
    }

    /**********************************************************************************************
     * Returns the path to persistent user manager data.
     *
     * @return File absolute path for user manager data
     **********************************************************************************************/
    public File getUserDataPath() {
        // Each call builds a new absolute File from the stored path.
        return new File( CcUser2Utils.getAbsolutePath( this.userDataPath ) );
    }


    /**********************************************************************************************
     * Returns configured user subfolder name for user manager data.
     *
     * @return user subfolder name for user manager data ( in case of filesystem worker )
     **********************************************************************************************/
    public String getUser_dir() {
        return this.user_dir;
    }


    /**********************************************************************************************
     * Returns configured role subfolder name for user manager data.
     *
     * @return role subfolder name for user manager data ( in case of filesystem worker )
     **********************************************************************************************/
    public String getRole_dir() {
        return this.role_dir;
    }

}
