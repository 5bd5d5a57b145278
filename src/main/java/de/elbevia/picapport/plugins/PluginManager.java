/*
 * Scans a plugin directory for descriptor files, registers each descriptor under every extension
 * it lists, and answers which descriptor handles a file. The static helpers turn a JPEG substitute
 * name back into its original by stripping the suffix. The instance exists only after init, so
 * getInstance returns null before that.
 */
package de.elbevia.picapport.plugins;

import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.essc.util.GenLog;

/**
 * Loads the plugin descriptors (&lt;home&gt;/plugins/*.properties) and maps originals of other
 * formats to their JPEG substitutes (&lt;original&gt;.pa.jpg) and back.
 */
public class PluginManager {

    public static final String SUBSTITUTE_SUFFIX = ".pa.jpg";

    private static PluginManager instance;

    /** Descriptor by lower-case file extension. */
    private final Map<String, OtherFormatsDescriptor> descriptors = new HashMap<String, OtherFormatsDescriptor>();
    /**
     * Only stored and returned here; volatile so a value set in one thread is seen by readers in
     * others.
     */
    private volatile boolean forceSustituteUpdate = false;

    public static PluginManager getInstance() {
        return instance;
    }

    public static void init(File pluginDir) {
        instance = new PluginManager(pluginDir);
    }

    private PluginManager(File pluginDir) {
        // listFiles gives null when the directory is missing or unreadable, which leaves the map
        // empty and hasPlugins false.
        File[] files = pluginDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".properties"));
        if (files != null) {
            for (File f : files) {
                try {
                    OtherFormatsDescriptor descriptor = new OtherFormatsDescriptor(f);
                    for (String ext : descriptor.getExtensions()) {
                        // A later descriptor listing the same extension replaces the earlier one,
                        // and listFiles gives no fixed order.
                        descriptors.put(ext, descriptor);
                    }
                    GenLog.dumpFormattedMessage("PluginManager: loaded " + f.getAbsolutePath());
                } catch (Exception e) {
                    GenLog.dumpExceptionError("PluginManager: " + f.getAbsolutePath(), e);
                }
            }
        }
    }

    public boolean hasPlugins() {
        return !descriptors.isEmpty();
    }

    public static boolean isFileSubstituteFile(File f) {
        return f.getName().toLowerCase(Locale.ROOT).endsWith(SUBSTITUTE_SUFFIX);
    }

    /** The original of a substitute, or null if f is no substitute or the original is gone. */
    public static File getOriginalFileFromSubstitue(File f) {
        if (!isFileSubstituteFile(f)) {
            return null;
        }
        String name = f.getName();
        // The suffix test ignores case and keeps its length, so "a.nef.PA.JPG" yields "a.nef".
        File original = new File(f.getParentFile(), name.substring(0, name.length() - SUBSTITUTE_SUFFIX.length()));
        return original.exists() ? original : null;
    }

    /** The descriptor handling the extension of f, or null. */
    public OtherFormatsDescriptor getPlugInDescriptor(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        // Uses only the text after the last dot, lower-cased: "x.tar.NEF" looks up "nef", and a
        // name without a dot gives null.
        return dot < 0 ? null : descriptors.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    public void setForceSustituteUpdate(boolean force) {
        forceSustituteUpdate = force;
    }

    public boolean isForceSustituteUpdate() {
        return forceSustituteUpdate;
    }
}
