/*
 * Represents one folder below a RootFolder, addressed by a path relative to that root, and caches
 * a scan of its contents. The constructor normalizes the relative path, appends it to the root's
 * absolute path and scans at once. rescan recomputes validity, the JPEG count and the sorted list
 * of subdirectories under the object lock, which the getters share. extractRelativePath maps a
 * file below the root back to a normalized relative path, and createIdString builds the "rootId:
 * path" text that toString returns.
 */
package de.elbevia.picapport.directoryservices;

import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportUtil;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import net.essc.util.StringUtil;

/**
 * Bildet einen Ordner mit Fotos ab
 */
public class RelativeFolder {
    private RootFolder root;
    /**
     * True only if the folder was a directory at the last rescan.
     */
    private boolean   isValid = false;
    private String    relativePath;
    private File      folder;
    private int       numFotosInFolder;
    private List<File> childs;

    public RelativeFolder(RootFolder root, String relativePath) {
        if (root == null) {
            throw new NullPointerException("root");
        }
        if (relativePath == null) {
            throw new NullPointerException("relativePath");
        }
        // Normalized before the folder is built, so the concatenation below always has a leading
        // separator between root and relative path.
        this.relativePath = normalizeRelativePath(relativePath);

        this.root         = root;
        this.folder       = new File(root.getFolder().getAbsoluteFile() + this.relativePath);
        this.rescan();
    }

    private String normalizeRelativePath(String path) {
        // A path that is empty or starts with neither slash gets File.separator prepended: "2020"
        // becomes "/2020" on Unix and "" becomes "/", before removeDotDot runs.
        if ((path.length() == 0) || (!(path.startsWith("\\") || path.startsWith("/")))) {
            return removeDotDot(File.separator + path);
        } else {
            return removeDotDot(path);
        }
    }

    private String removeDotDot(String path) {
        return StringUtil.substString(path, "..", "");
    }

    public synchronized List<File> getChildDirectorys() {
        return this.childs;
    }

    public synchronized void rescan() {
        // All results are reset first, so a folder that has vanished reads as invalid, with zero
        // photos and no children.
        this.isValid          = false;
        this.numFotosInFolder = 0;
        this.childs           = new LinkedList<File>();
        
        if (this.folder.isDirectory()) {
            this.isValid = true;
            File[] files = this.folder.listFiles();
            // listFiles gives null for a folder that cannot be read; it then counts as empty.
            if (files == null) {
                files = new File[0];
            }
            for (File f : files) {  
                if (f.isDirectory()) {
                    childs.add(f);
                } else if (isValidPhoto(f)) {
                    numFotosInFolder++;
                }
            }
            // When no comparator is configured, children keep the listFiles order, which is
            // unspecified.
            Comparator  clientFolderComparator = PicApportProperties.getInstance().getClientFolderComparator();
            if (clientFolderComparator != null) {
                Collections.sort(childs, clientFolderComparator);
            }
        }
    }

    public synchronized boolean isValid() {
        return this.isValid;
    }

    public synchronized int getNumPhotos() {
        return this.numFotosInFolder;
    }

    public synchronized int getNumChilds() {
        return this.childs.size();
    }

    private boolean isValidPhoto(File f) {
        String name = f.getName().toLowerCase();
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return true;
        }
        return false;
    }

    public String getRootId() {
        return this.root.getId();
    }

    public String getRelativePath() {
        return this.relativePath;
    }
    
    /**
     * For example "r1" and "/2020" give "r1: /2020".
     */
    public static final String createIdString(String RootId, String relativeFolderName) {
        return RootId + ": " + relativeFolderName;
    }
    
    public String toString() {
        return createIdString(getRootId(), getRelativePath());
    }

    public String extractRelativePath(File f) {
        // Drops as many leading characters as the root's absolute path has, so f must lie below
        // the root. With /photos and /photos/2020 the remainder "/2020" is then normalized.
        return normalizeRelativePath(PicApportUtil.getAbsolutePath(f).substring(PicApportUtil.getAbsolutePath(this.root.getFolder()).length()));
    }
    public File getAbsolutFolder() {
        return this.folder;
    }

}
