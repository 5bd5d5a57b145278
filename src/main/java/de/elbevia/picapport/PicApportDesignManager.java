package de.elbevia.picapport;

import java.io.File;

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
}
