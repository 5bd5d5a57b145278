/*
 * Sets up and serves the application's user and permission store, which a CcUser2Manager keeps in
 * a user directory. init must run before any other instance method. It builds the manager from the
 * password and encryption settings in PicApportProperties. If the directory did not exist yet, it
 * seeds default groups and users from the Res bundle; otherwise it applies permission updates to
 * the existing store. The other methods then read and write per-user attributes and check
 * permissions through that same manager, and one shared instance is kept in a static field that
 * callers set and read.
 */
package de.elbevia.picapport.userservices;

import de.elbevia.ccuser2.CcUser2Manager;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2MembershipException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;
import de.elbevia.ccuser2.persistence.CcUser2UserDAO;
import de.elbevia.picapport.PicApportProperties;

import java.io.File;
import java.util.Properties;
import java.util.ResourceBundle;

import net.essc.util.GenLog;

public class UserManager {

    /**
     * Loaded for the default locale, so a German setup gets its seed names and texts from Res_de.
     * createDefaultUserSystem reads its groups, users and permission lists from this bundle.
     */
    private static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.userservices.Res");

    public static final String ATTR_PHOTO_FILTER = "fotofilter";
    public static final String ATTR_MARKER_NEW_PHOTOS = "markerNewPhotos";
    public static final String ATTR_DEFAULT_DESIGN = "defaultDesign";


    /**
     * Stamped into the store after both seeding and updating, and matches the version passed to
     * the last three calls in doVersionUpdate.
     */
    private static final float CURRENT_DATA_VERSION = 6.03f;

    public static String DIRECTORY_USERS = "users";

    /**
     * Stays null until setGlobalInstance is called, because getInstance never creates an instance.
     */
    private static UserManager instance = null;

    private File userDirectory = null;

    private CcUser2Manager ccum;

    public static UserManager getInstance() {
        return instance;
    }

    public static void setGlobalInstance(UserManager instance) {
        UserManager.instance = instance;
    }

    public UserManager() {
    }

    /**
     * Whether the directory exists before this call decides between seeding and updating; a
     * missing directory is created and then treated as a new user system. The manager is built and
     * initialized before either path, because both paths call into it.
     */
    public void init(File userDirectory) throws CcUser2Exception {
        this.userDirectory = userDirectory;

        boolean createUserSystem=false;

        GenLog.dumpFormattedMessage("Load users from " + getUserDirectory().getAbsolutePath());

        if (!userDirectory.exists()) {
            userDirectory.mkdirs();
            createUserSystem=true;
        }

        Properties ccumProps = new Properties();
        PicApportProperties props = PicApportProperties.getInstance();
        // Properties only stores strings here, so each int setting is converted to text.
        ccumProps.put("encryption.iterations", "" + props.getUserEncryptionIterations());
        ccumProps.put("password.min", "" + props.getUserPasswordMin());
        ccumProps.put("password.max", "" + props.getUserPasswordMax());

        ccum = new CcUser2Manager(ccumProps, userDirectory);
        ccum.init();

        if (createUserSystem) {
            createDefaultUserSystem();
        } else {
            doVersionUpdate();
        }

    }

    /**
     * Runs on every start with an existing directory, not just once. Each call passes a data
     * version and permission ids, and afterwards the store is stamped with CURRENT_DATA_VERSION.
     */
    private void doVersionUpdate() throws CcUser2Exception {

        ccum.setConditionalPermission(5.30f, "pap:access:metadata", "pap:feature:map");
        ccum.setUnconditionalPermission(6.03f, "pap:feature:designs:select");
        ccum.setConditionalPermission(6.03f, "pap:admin:changeownpassword", "pap:feature:designs:changedefault");
        ccum.setConditionalPermission(6.03f, "pap:access:metadata", "pap:feature:thumbs:canselect");

        ccum.setDataVersion(CURRENT_DATA_VERSION);
    }

    /**
     * Groups are created first, each with its permission list looked up under the group's id,
     * because each user created afterwards names a group in its first column. Each user row passes
     * its second column twice to createUser, and each new user's new-photos marker starts at the
     * creation time in milliseconds.
     */
    private void createDefaultUserSystem() throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2MembershipException {
        String[][] groups = (String[][]) res.getObject("groups");
        for (int x=0; x<groups.length;x++) {
        	 GenLog.dumpFormattedMessage("Init user management: Create Group: " + groups[x][1]);
        	 ccum.createRole(groups[x][0], groups[x][1], groups[x][2], true);
        	 ccum.setPermissions(groups[x][0], res.getStringArray(groups[x][0]));
        }

        String[][] users = (String[][]) res.getObject("users");
        for (int x=0; x<users.length;x++) {
        	GenLog.dumpFormattedMessage("Init user management: Create user: " + users[x][2] + " for group " + users[x][0]);
        	CcUser2UserDAO newUser=ccum.createUser(users[x][0], users[x][1], users[x][2], users[x][3], users[x][1], true);
        	newUser.setAttribute(ATTR_MARKER_NEW_PHOTOS, System.currentTimeMillis());
        	ccum.updateUser(newUser);
        }
        ccum.setDataVersion(CURRENT_DATA_VERSION);
   }

    public File getUserDirectory() {
        return userDirectory;
    }

    public CcUser2Manager getCcum() {
        return ccum;
    }

    /**
     * Reads the user, replaces the new-photos marker with lastSeen and writes the user back.
     */
    public void setUserMarker(String usr,long lastSeen) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
      CcUser2UserDAO user=ccum.getUser(usr);
      user.setAttribute(UserManager.ATTR_MARKER_NEW_PHOTOS, lastSeen);
      ccum.updateUser(user);
    }

    public void setUserDesign(String userId,String design) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        CcUser2UserDAO user=ccum.getUser(userId);
        // Null, empty or whitespace-only input removes the attribute, so the user is left with no
        // default design; for example "  " trims to length 0. A non-blank value is stored
        // untrimmed.
        if (design!=null && design.trim().length()>0) {
            user.setAttribute(UserManager.ATTR_DEFAULT_DESIGN,design);
        } else {
            user.removeAttribute(UserManager.ATTR_DEFAULT_DESIGN);
        }
        ccum.updateUser(user);
    }

    /**
     * Any exception from the check, such as for an unknown user id, a null perm or a call before
     * init, is caught and answered with false. Callers therefore cannot tell a denial from a
     * failure.
     */
    public boolean hasPermission(String userId,Permission perm) {
        try {
            return ccum.checkUserPermission(userId, perm.getId());
        } catch (Exception e) {    }
        return false;
    }
}
