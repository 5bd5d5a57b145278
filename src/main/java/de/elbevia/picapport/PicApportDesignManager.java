package de.elbevia.picapport;

import de.elbevia.picapport.userservices.UserManager;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the directory of the UI designs, one design per subfolder.
 */
public class PicApportDesignManager {

    private static PicApportDesignManager instance = null;

    private final File designDirectory;

    private PicApportDesignManager(File designDirectory) {
        this.designDirectory = designDirectory;
    }

    public static void init(File designDirectory) {
        designDirectory.mkdirs();
        instance = new PicApportDesignManager(designDirectory);
    }

    public static PicApportDesignManager getInstance() {
        return instance;
    }

    public File getDesignDirectrory() {
        return designDirectory;
    }

    /**
     * Lists the designs (subfolders, by name) as {id, name, isDefault}; isDefault marks the user's
     * default design. An empty userId (nobody logged on) has no default.
     */
    public JSONArray getDesignsAsJSON(String userId) throws Exception {
        String defaultDesign = (userId.length() > 0)
                ? UserManager.getInstance().getCcum().getUser(userId).getAttribute(UserManager.ATTR_DEFAULT_DESIGN) : null;
        File[] dirs = designDirectory.listFiles(File::isDirectory);
        JSONArray designs = new JSONArray();
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                designs.put(new JSONObject().put("id", dir.getName()).put("name", dir.getName())
                        .put("isDefault", dir.getName().equals(defaultDesign)));
            }
        }
        return designs;
    }
}
