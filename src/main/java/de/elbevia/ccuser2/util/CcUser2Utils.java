package de.elbevia.ccuser2.util;

import java.io.File;

/**
 * Static helpers of the user management.
 */
public final class CcUser2Utils {

    private CcUser2Utils() {
    }

    /**
     * @return the absolute path of the file as a string
     */
    public static String getAbsolutePath(File file) {
        return file.getAbsolutePath();
    }

}
