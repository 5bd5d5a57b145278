package de.elbevia.picapport.directoryservices;

import java.io.File;

/**
 * A configured photo root: a directory with its id.
 */
public class RootFolder {

    private final String id;
    private final File folder;

    public RootFolder(String id, File folder) {
        this.id = id;
        this.folder = folder;
    }

    public String getId() {
        return id;
    }

    public File getFolder() {
        return folder;
    }
}
