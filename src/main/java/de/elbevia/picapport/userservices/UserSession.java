package de.elbevia.picapport.userservices;

import de.elbevia.ccuser2.authorization.permission.CcUser2PermissionChecker;
import de.elbevia.ccuser2.clientcrypt.CcUser2ClientCryptKeyPair;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.persistence.CcUser2UserDAO;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.PicApportDBService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import net.essc.util.GenLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a user session
 */
public class UserSession {

    private static final transient ResourceBundle                res                     = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    private static final SimpleDateFormat                        newPhotosDateformat     = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");


    /**
     * Special permissions
     */
    public final Permission[]                                    ADMIN_USER_PERMISSIONS  = { Permission.PAP_ADMIN_USER,
                                                                 Permission.PAP_ADMIN_GROUP, Permission.PAP_ADMIN_CHANGEOWNPASSWORD,
                                                                 Permission.PAP_ADMIN_ASSIGNIPADRESS            };

    public final Permission[]                                    EDIT_DYNQUERY_PERMISSIONS
                                                                                         = { Permission.PAP_FEATURE_DYNCOL_EDIT_GLOB,
                                                                 Permission.PAP_FEATURE_DYNCOL_EDIT_GROUP, Permission.PAP_FEATURE_DYNCOL_EDIT_USER };

    public static final String                                   PA_TOKEN_COOKIE         = "patoken";

    private boolean                                              manualLogoffExecuted    = false;

    /**
     * These fields are volatile so that reads from other threads see the latest write.
     */
    private volatile int                                         numNewFotos             = 0;

    private volatile long                                        lastUpdateFotos         = 0l;

    private volatile long                                        markerNewPhotos         = 0l;

    private volatile String                                      queryMarkerNewPhotos    = "";

    private Cookie                                               cookie                  = null;

    private String                                               logonType               = "";

    private String                                               currentDesign           = null;

    /**
     * CcUser2 authenticated user
     */
    private CcUser2PermissionChecker                                   authenticatedUser;

    /**
     * CcUser2 user
     */
    private CcUser2UserDAO                                             user;

    private CcUser2ClientCryptKeyPair                                  rsaCryptKeyPair;

    /**
     * Javascript information
     */
    private JSONObject                                           crypt;


    /**
     * Constructor
     */
    public UserSession() {
        super();
        clear();
        setupRsaCrypt();
    }


    /**
     * Setup JS RSA crypt infos
     */
    private void setupRsaCrypt() {
        try {
            // Each session gets its own key pair. On failure the key pair stays null and the
            // client receives an empty crypt object.
            rsaCryptKeyPair = UserManager.getInstance().getCcum().createCryptKeyPair();
            crypt = new JSONObject()
                    .put("modulus", rsaCryptKeyPair.getPublicModulus())
                    .put("exp", rsaCryptKeyPair.getPublicExponent());
        } catch (Exception ex) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(ex);
            } else {
                GenLog.dumpExceptionError("UserSession.setupRsaCrypt", ex);
            }
            crypt = new JSONObject();
        }
    }


    /**
     * Get RSA Crypt-KeyPair
     * 
     * @return {@link CcUser2ClientCryptKeyPair}
     */
    public CcUser2ClientCryptKeyPair getRsaCryptKeyPair() {
        return this.rsaCryptKeyPair;
    }


    /**
     * Reset session content
     */
    private void clear() {
        authenticatedUser = null;
        user = null;
        numNewFotos = 0;
        cookie = null;
        setMarkerNewPhotos(0l);
        logonType = "";
    }


    /**
     * Check if a user is logged on.
     * 
     * @return <code>true</code> if the user is logged on
     */
    public boolean isValid() {
        // Both user and authenticatedUser must be set. Every uid, name, group and permission
        // lookup depends on this check.
        return ((this.user != null) && (authenticatedUser != null));
    }


    /**
     * Get UID of logged on user.
     * 
     * @return uid of user or an empty string if no user logged on
     */
    public String getUid() {
        if (isValid()) {
            return this.user.getId();
        }
        return "";
    }


    /**
     * Get name of user.
     * 
     * @return name of user or an empty string if no user logged on
     */
    private String getName() {
        if (isValid()) {
            return this.user.getName();
        }
        return "";
    }


    /**
     * Get logon type
     * 
     * @return "login", "ipaddress", "cookie", "picapport" or an empty string
     */
    public String getLogonType() {
        return this.logonType;
    }


    /**
     * Check if new photos have arrived
     */
    public void checkForNewPhotos() throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        // An invalid session always reports 0 new photos.
        if (!isValid()) {
            numNewFotos = 0;
        } else if (this.authenticatedUser.hasPermission(Permission.PAP_FEATURE_MSG_NEWFOTOS.getId())) {
                // Only if there has been an index update
                long timestamp = PicApportStatus.getInstance().getLatestUpdateOrInsertTimestamp();
                // The count is recomputed only when the index has changed since the last check, so
                // repeated polling costs no database query. lastUpdateFotos is advanced before the
                // query runs, so if the query throws, the count is not retried until the index
                // changes again.
                if (timestamp > this.lastUpdateFotos) {
                    this.lastUpdateFotos = timestamp;

                    // get number of new items from the database
                    try (DbWrapper dbWrapper = PicApportDBService.getInstance().getDbWrapper()) {
                        // The count is filtered by the marker query and by the user's id.
                        this.numNewFotos = dbWrapper
                                .getNumNewPhotosSince(getQueryMarkerNewPhotos(), this.user.getId());
                    }
                }
            } else {
            // No access to new photos
            this.numNewFotos = 0;
        }
    }


    /**
     * Set marker new Photos time and reset the last update time
     */
    public void setMarkerNewPhotos(long markNewPhotos) {
        this.markerNewPhotos = markNewPhotos;
        // Builds the query text used for both the count and the client. The format has only second
        // precision and uses the JVM default time zone, so milliseconds of the marker are dropped.
        // SimpleDateFormat is not thread-safe, so this shared instance is used under its own lock.
        synchronized (newPhotosDateformat) {
            this.queryMarkerNewPhotos = "imported>" + this.newPhotosDateformat.format(new Date(markNewPhotos));
        }
        // Resetting to 0 makes the next checkForNewPhotos recount, because any positive index
        // timestamp is greater than 0. A new marker therefore always yields a fresh count.
        this.lastUpdateFotos = 0l;
    }


    /**
     * Update current design
     * 
     * @param designId
     *            current design id
     */
    public void updateCurrentDesign(String designId) {
        this.currentDesign = designId;
    }

    /**
     * Set the authenticated user and load its session settings.
     * 
     * @param checker
     *            the authenticated user or null
     * @throws CcUser2IllegalArgumentException 
     * @throws CcUser2InvalidIdException 
     */
    private void setAuthenticatedUser(CcUser2PermissionChecker checker) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        // user and currentDesign are cleared first so that a null checker, or an exception part
        // way through, never leaves the previous user's data behind.
        this.user = null;
        this.currentDesign = null;
        this.authenticatedUser = checker;
        if (this.authenticatedUser != null) {
            this.user = this.authenticatedUser.getUser();
            // The order matters. user must be set before checkForNewPhotos, because that method
            // returns 0 while isValid is false. The marker must be set before the check, because
            // it resets lastUpdateFotos and supplies the query. Without a stored marker the
            // current time is used, so a first logon starts with no new photos.
            setMarkerNewPhotos(user.getOptionalLongAttribute(UserManager.ATTR_MARKER_NEW_PHOTOS, System.currentTimeMillis()));
            checkForNewPhotos();
            updateCurrentDesign(user.getAttribute(UserManager.ATTR_DEFAULT_DESIGN));
        }
    }


    /**
     * Do logon with uid and password.
     * 
     * @param uid
     *            uid of user
     * @param password
     *            password of user
     * @return true if user logged on
     */
    public boolean doLogon(String uid, String password) {
        return doLogon(uid, password, false, null, null);
    }


    /**
     * Do logon with uid and password.
     * Optionally creates authentication cookie.
     * Clears session if login failed.
     * 
     * @param uid
     *            uid of user
     * @param password
     *            password of user
     * @param setCookie
     *            true to create logon cookie
     * @return true if user logged on
     */
    public boolean doLogon(String uid, String password, boolean setCookie, CcUser2ClientCryptKeyPair rsaKey, String clientIp) {
        // Only interactive logons, where rsaKey is non-null, are written to the access log.
        if (PicApportProperties.getInstance().getUserLogAccess() && (rsaKey != null)) {
            GenLog.dumpFormattedMessage("UM.Logon: uid=" + uid + " ip=" + clientIp);
        }
        try {
            setAuthenticatedUser(UserManager.getInstance().getCcum().authenticateUser(uid, password, rsaKey));
            if (setCookie) {
                createTokenCookie();
            } else {
                this.cookie = null;
            }
            // Without an RSA key, logonType keeps whatever value it had before.
            if (rsaKey != null) {
                logonType = "login";
            }
            return true;
        } catch (Exception ex) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(ex);
            } else {
                if (rsaKey != null) {
                    // Login was executed
                    if (PicApportProperties.getInstance().getUserLogAccess()) {
                        GenLog.dumpFormattedMessage("UM.Logon invalid: uid=" + uid + " ip=" + clientIp);
                    }
                    try {
                        // Wait after a failed login
                        Thread.sleep(500l);
                    } catch (Exception e) {
                    }
                }
            }
            // Any failure clears the whole session, so a failed logon also logs out a user who was
            // logged on before.
            clear();
            return false;
        }
    }


    /**
     * Logoff user
     */
    public void doLogoff() {
        if (PicApportProperties.getInstance().getUserLogAccess()) {
            GenLog.dumpFormattedMessage("UM.Logoff: uid=" + getUid());
        }
        clear();
        // Nothing in this class resets the flag. After a logoff, createFromCookie does nothing for
        // this object, but doLogon still works.
        manualLogoffExecuted = true;
    }


    /**
     * Get the manual logoff flag
     * 
     * @return <code>true</code> if logoff executed
     */
    public boolean isManualLogoffExecuted() {
        return manualLogoffExecuted;
    }


    /**
     * Create a logon from a given ip-address.
     * 
     * @param ip
     *            an ip address (String)
     * @return true if the user with this ip-address can log on
     */
    private boolean createFromIPAddress(String ip) {
        try {
            setAuthenticatedUser(UserManager.getInstance().getCcum().getUserByIp(ip));
        } catch (Exception ex) {
            // A failed ip lookup clears the session before the cookie attempt runs.
            clear();
        }
        return isValid();
    }


    /**
     * Create user session from ip-address, cookie or PicApport default user
     * 
     * @param clientIp
     *            ip address of the client
     * @param cookies
     *            cookies of the request
     */
    public void createFromCookie(String clientIp, Cookie[] cookies) {
        // No interaction if user has logged off manually before
        if (isManualLogoffExecuted()) {
            return;
        }

        // Get uid from ip-address
        if (this.createFromIPAddress(clientIp)) {
            // The sources are tried in a fixed order: ip address, then token cookie, then the
            // default user. The first one that gives a valid session wins. Each attempt replaces
            // the state left by the previous one.
            logonType = "ipaddress";
            if (PicApportProperties.getInstance().getUserLogAccess()) {
                GenLog.dumpFormattedMessage("UM.Logon ip: uid=" + getUid() + " ip=" + clientIp);
            }
            return;
        }

        // Try to create session from cookie
        if (createFromCookie(cookies)) {
            logonType = "cookie";
            if (PicApportProperties.getInstance().getUserLogAccess()) {
                GenLog.dumpFormattedMessage("UM.Logon cookie: uid=" + getUid() + " ip=" + clientIp);
            }
            return;
        }

        // Try to create session as PicApport default user
        if (createFromPicApportUser()) {
            logonType = "picapport";
            if (PicApportProperties.getInstance().getUserLogAccess()) {
                GenLog.dumpFormattedMessage("UM.Logon PicApport: uid=" + getUid() + " ip=" + clientIp);
            }
            return;
        }
    }


    /**
     * Create user session from cookie.
     * 
     * @param cookies
     *            cookies of the request
     * @return <code>true</code> if session opened from cookie, else <code>
     *         false</code>
     */
    public boolean createFromCookie(Cookie[] cookies) {
        // Try to get the cookie
        if (cookies != null) {
            // Every cookie named patoken is tried in turn. Failures are ignored and the next one
            // is tried. If authenticateUser throws, the previous session state is left unchanged.
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(PA_TOKEN_COOKIE)) {
                    try {
                        setAuthenticatedUser(UserManager.getInstance().getCcum().authenticateUser(cookie.getValue()));
                        if (isValid()) {
                            // A successful cookie logon issues a fresh token. The new cookie is
                            // sent by the next setCookieInResponse.
                            createTokenCookie();
                            return true;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return false;
    }


    /**
     * Create logon as user "picapport".
     * 
     * @return <code>true</code> if logon successful.
     */
    private boolean createFromPicApportUser() {
        try {
            // This succeeds only if a user with these fixed credentials exists. Otherwise the
            // session is cleared.
            setAuthenticatedUser(UserManager.getInstance().getCcum().authenticateUser("picapport", "picapport"));
        } catch (Exception ex) {
            clear();
        }
        return isValid();
    }


    /**
     * Create the TOKEN cookie and keep it for the next response.
     */
    private void createTokenCookie() {
        if (isValid()) {
            Cookie co = new Cookie(PA_TOKEN_COOKIE, createLogonToken());
            // Cookie max age is in seconds.
            co.setMaxAge(PicApportProperties.getInstance().getServerCookieTimeout());
            this.cookie = co;
        }
    }


    /**
     * get a remove-cookie
     * 
     * @return the remove cookie
     */
    public Cookie getRemoveTokenCookie() {
        Cookie co = new Cookie(PA_TOKEN_COOKIE, "removed");
        // Max age 0 tells the browser to delete the cookie. The value "removed" is never read.
        co.setMaxAge(0);
        return co;
    }


    /**
     * Optionally set a cookie in response
     * 
     * @param response
     *            HttpServletResponse
     */
    public void setCookieInResponse(HttpServletResponse response) {
        // The cookie is sent at most once and then dropped. It is not sent if the session became
        // invalid in the meantime.
        if (isValid() && (cookie != null)) {
            response.addCookie(cookie);
            cookie = null;
        }
    }


    /**
     * Create a logon token if user is already logged on
     * 
     * @return a logon token
     */
    private String createLogonToken() {
        String logonToken = null;
        // A token is created only for an active user. In every other case this returns null.
        if (isActive()) {
            try {
                logonToken = UserManager.getInstance().getCcum().createToken(getUid());
            } catch (Exception e) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(e);
                } else {
                    GenLog.dumpExceptionError("UserSession.createLogonToken", e);
                }

            }
        }
        return logonToken;
    }


    /**
     * Checks if the current user is active
     * 
     * @throws NotAuthorisedException
     */
    public void checkIfActive() throws NotAuthorisedException {
        checkPermission(null);
    }


    /**
     * Looks for a specific permission assigned to the user
     * 
     * @param p
     *            the permission or null to check only for active users
     * @throws NotAuthorisedException
     */
    public void checkPermission(Permission p) throws NotAuthorisedException {
        if (!hasPermission(p)) {
            throw new NotAuthorisedException(res.getString("NotAuthorized"));
        }
    }


    /**
     * Checks if the current user is active
     * 
     * @return <code>true</code> if active
     */
    public boolean isActive() {
        return hasPermission(null);
    }


    /**
     * Looks for at least one of these permissions assigned to the user
     * 
     * @param p
     *            array of permissions
     * @throws NotAuthorisedException
     */
    public void checkHasOneOfThesePermissions(Permission[] p) throws NotAuthorisedException {
        // An empty array always throws NotAuthorisedException.
        for (Permission permission : p) {
            if (hasPermission(permission)) {
                return;
            }
        }
        throw new NotAuthorisedException(res.getString("NotAuthorized"));
    }


    /**
     * Looks for at least one of these permissions assigned to the user
     * 
     * @param p
     *            array of permissions
     * @return <code>true</code> if the user has one of the permissions
     */
    public boolean hasOneOfThesePermissions(Permission[] p) {
        // An empty array returns false.
        for (Permission permission : p) {
            if (hasPermission(permission)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Looks for a specific permission assigned to the user
     * 
     * @param p
     *            the permission or null to check only for active users
     * @return <code>true</code> if the user has the permission
     */
    public boolean hasPermission(Permission p) {
        if (!isValid()) {
            return false;
        }
        // A null permission means "is the user active", which is how checkIfActive and isActive
        // work.
        if (p == null) {
            // Only check if user is active.
            return authenticatedUser.isUserActive();
        }
        try {
            return authenticatedUser.hasPermission(p.getId());
        } catch (Exception e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            }
            return false;
        }
    }


    /**
     * Create JSON Object for this session.
     * 
     * @return {@link JSONObject}
     * @throws JSONException
     * @throws CcUser2IllegalArgumentException 
     * @throws CcUser2InvalidIdException 
     */
    public JSONObject toJSON(boolean withCrypt) throws JSONException, CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        // getGroups returns null when no user is logged on, and org.json put with a null value
        // leaves the key out, so "roles" is missing in that case.
        JSONObject jso = new JSONObject()
                .put("isValid", isValid())
                .put("uid", getUid())
                .put("name", getName())
                .put("guiConfig", getGUIConfiguration())
                .put("roles", getGroups())
                .put("numNewFotos", getNumNewFotos())
                .put("queryNewPhotos", getQueryMarkerNewPhotos())
                .put("logontype", getLogonType())
                .put("ct", PicApportProperties.getInstance().getServerCookieTimeout());
        // crypt holds only the public modulus and exponent. It is an empty object if key setup
        // failed.
        if (withCrypt) {
            jso.put("crypt", crypt);
        }
        return jso;
    }


    /**
     * Get JSONArray with user group-ids
     * 
     * @return {@link JSONArray}
     * @throws JSONException
     * @throws CcUser2IllegalArgumentException 
     * @throws CcUser2InvalidIdException 
     */
    private JSONArray getGroups() throws JSONException, CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        if (isValid()) {
            return UserManager.getInstance().getCcum().getUserMembershipsShort(getUid()).getJSONArray("roles");
        } else {
            return null;
        }
    }


    /**
     * Compose JSONObject with permission related content parameters for the GUI.
     * 
     * @return {@link JSONObject}
     * @throws JSONException
     */
    private JSONObject getGUIConfiguration() throws JSONException {
        JSONObject jsoGUIConfiguration = new JSONObject();
        JSONArray jsaGUIVisibleClasses = new JSONArray();

        // Compose class list for special hidden permissions
        if (hasOneOfThesePermissions(ADMIN_USER_PERMISSIONS)) {
            jsaGUIVisibleClasses.put(getGuiVisibleClass("pap:admin"));
        }
        if (hasOneOfThesePermissions(EDIT_DYNQUERY_PERMISSIONS)) {
            jsaGUIVisibleClasses.put(getGuiVisibleClass("pap:feature:dyncol:edit"));
        }
        // Compose class list an add permission flags for all permisions.
        for (Permission permission : Permission.values()) {
            if (hasPermission(permission)) {
                jsaGUIVisibleClasses.put(this.getGuiVisibleClass(permission.getId()));
                jsoGUIConfiguration.put(this.getGuiPermissionFlag(permission.getId()), true);
            }
        }

        // Put collected classes into the cfg
        jsoGUIConfiguration.put("showClasses", jsaGUIVisibleClasses);
        // designId is left out entirely when no design is set.
        if (this.currentDesign != null) {
            jsoGUIConfiguration.put("designId", this.currentDesign);
        }

        return jsoGUIConfiguration;
    }


    /**
     * Compose class name for visibility control for a permission
     * 
     * @param permissionId
     *            name of permission
     * @return visibility class name
     * @throws JSONException
     */
    private String getGuiVisibleClass(String permissionId) throws JSONException {
        // Example: "pap:feature:dyncol:edit" becomes "pa-perm-req-pap-feature-dyncol-edit".
        return "pa-perm-req-" + permissionId.replace(':', '-');
    }


    /**
     * Compose global js flag name for a permission
     * 
     * @param permissionId
     *            name of permission
     * @return unique flag name
     * @throws JSONException
     */
    private String getGuiPermissionFlag(String permissionId) throws JSONException {
        // Example: "pap:admin" becomes "pap_admin".
        return permissionId.replace(':', '_');
    }


    /**
     * @return the numNewFotos
     */
    public int getNumNewFotos() {
        return this.numNewFotos;
    }


    /**
     * @return the queryMarkerNewPhotos
     */
    public String getQueryMarkerNewPhotos() {
        return this.queryMarkerNewPhotos;
    }


    /**
     * @param numNewFotos
     *            the numNewFotos to set
     */
    public void setNumNewFotos(int numNewFotos) {
        // The value is overwritten by the next recount after an index change.
        this.numNewFotos = numNewFotos;
    }



}
