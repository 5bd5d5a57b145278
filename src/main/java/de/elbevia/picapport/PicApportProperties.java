/*
 * Loads the server settings from picapport.properties in a home directory into one shared instance
 * and serves typed values with built-in defaults. init must run first. It creates the home
 * directory, reloads the file if present, and parses the photo root folders and path filter
 * patterns into lists. The other getters read the loaded Properties on every call, trimming the
 * text and parsing it as int, float or boolean. Until init has run, isReady is false, home is null
 * and both lists are empty.
 */
package de.elbevia.picapport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import de.elbevia.picapport.directoryservices.RootFolder;

/**
 * The settings of the server: the file picapport.properties in the home directory. A key that is absent
 * takes the default given here.
 */
public class PicApportProperties {

    public static final String PROPERTIES_FILE = "picapport.properties";

    private static final PicApportProperties instance = new PicApportProperties();

    private final Properties props = new Properties();
    private File home;
    private boolean ready = false;
    private List<RootFolder> rootFolders = new ArrayList<>();
    private List<Pattern> pathFilters = new ArrayList<>();

    public static PicApportProperties getInstance() {
        return instance;
    }

    /** Loads the settings of the home directory (created if missing). */
    public static synchronized void init(File home) throws IOException {
        home.mkdirs();
        instance.home = home.getAbsoluteFile();
        // Clears earlier values so that a repeated init does not keep keys that were removed from
        // the file.
        instance.props.clear();
        File f = new File(home, PROPERTIES_FILE);
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                instance.props.load(in);
            }
        }
        List<RootFolder> roots = new ArrayList<>();
        // foto.dirs is a semicolon list of name=path entries. For example, "Holiday =
        // /photos/h;bad" has eq 8 in the first entry and gives one RootFolder named Holiday for
        // /photos/h. The entry bad (no '=') is skipped, and so is any entry starting with '=',
        // because eq must be above 0.
        for (String entry : instance.getString("foto.dirs", "").split(";")) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                roots.add(new RootFolder(entry.substring(0, eq).trim(), new File(entry.substring(eq + 1).trim())));
            }
        }
        List<Pattern> filters = new ArrayList<>();
        // foto.pathfilters is a semicolon list of regular expressions, and blank items are
        // skipped. An invalid pattern throws PatternSyntaxException out of init before
        // rootFolders, pathFilters or ready are assigned.
        for (String regex : instance.getString("foto.pathfilters", "").split(";")) {
            if (!regex.trim().isEmpty()) {
                filters.add(Pattern.compile(regex.trim()));
            }
        }
        // Both new lists replace the old ones only after both have been parsed, and ready is set
        // last.
        instance.rootFolders = roots;
        instance.pathFilters = filters;
        instance.ready = true;
    }

    private String getString(String key, String dflt) {
        // A key that is present but blank yields "", not the default. The numeric getters then
        // throw NumberFormatException for it.
        return props.getProperty(key, dflt).trim();
    }

    private int getInt(String key, int dflt) {
        // Defaults take the same text path as file values. A non-numeric file value throws
        // NumberFormatException on every call, not once at init.
        return Integer.parseInt(getString(key, String.valueOf(dflt)));
    }

    private float getFloat(String key, float dflt) {
        return Float.parseFloat(getString(key, String.valueOf(dflt)));
    }

    private boolean getBoolean(String key, boolean dflt) {
        // Any text other than "true", ignoring case, reads as false.
        return Boolean.parseBoolean(getString(key, String.valueOf(dflt)));
    }

    public boolean isReady() {
        return ready;
    }

    public File getFileInPicApportHome(String relPath) {
        return new File(home, relPath);
    }

    public int getServerPort() {
        return getInt("server.port", 8080);
    }

    public List<RootFolder> getRootFolders() {
        // Returns the list held since the last init itself, so edits by a caller change it for
        // everyone.
        return rootFolders;
    }

    public boolean hasPathFilters() {
        return !pathFilters.isEmpty();
    }

    public List<Pattern> getPathFiltersPatterns() {
        return pathFilters;
    }

    public int getThumbHeight() {
        return getInt("foto.thumb.height", 200);
    }

    public float getFotoThumbQuality() {
        return getFloat("foto.thumb.quality", 0.7f);
    }

    /** 0 = no cache, 1 = cache built on demand, 2 = also built while crawling. */
    public int getFotoJpgUseCache() {
        return getInt("foto.jpg.usecache", 1);
    }

    public int getFotoJpgCacheWidth() {
        return getInt("foto.jpg.cache.width", 1920);
    }

    public int getFotoJpgCacheHeight() {
        return getInt("foto.jpg.cache.height", 1080);
    }

    public float getFotoJpgQuality() {
        return getFloat("foto.jpg.quality", 0.8f);
    }

    /** An org.imgscalr.Scalr.Method name. */
    public String getFotoJpgScaleMethod() {
        return getString("foto.jpg.scalemethod", "QUALITY");
    }

    public int getFotoJpgCacheFreeSpacePercentage() {
        return getInt("foto.jpg.cache.freespacepercentage", 10);
    }

    /** Folders in the folder browser are ordered by name. */
    public Comparator<File> getClientFolderComparator() {
        // Builds a new comparator on each call. Names compare ignoring case, so "Photos" and
        // "photos" tie.
        return Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER);
    }

    public int getUserEncryptionIterations() {
        return getInt("user.encryption.iterations", 65813);
    }

    public int getUserPasswordMin() {
        return getInt("user.password.min", 4);
    }

    public int getUserPasswordMax() {
        return getInt("user.password.max", 75);
    }

    public boolean getUserLogAccess() {
        return getBoolean("user.logaccess", false);
    }

    /** Seconds. */
    public int getServerCookieTimeout() {
        return getInt("server.cookie.timeout", 2592000);
    }

    public int getAutoUpdatePhotoBuffer() {
        return getInt("foto.autoupdate.buffer", 20);
    }

    public int getGeoMaxMarkers() {
        return getInt("geo.maxmarkers", 1000);
    }

    public boolean isDemoMode() {
        return getBoolean("server.demomode", false);
    }
}
