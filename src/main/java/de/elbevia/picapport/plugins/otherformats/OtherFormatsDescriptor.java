package de.elbevia.picapport.plugins.otherformats;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.plugins.PluginManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * A plugin descriptor, read from a properties file:
 * <ul>
 * <li>type = otherformat (originals of another image format, shown through a JPEG substitute)</li>
 * <li>extensions = file extensions, separated by commas</li>
 * <li>mimetype = MIME type of the original for downloads</li>
 * <li>texts such as menudownload.text, with language variants such as menudownload.text_de</li>
 * </ul>
 */
public class OtherFormatsDescriptor {

    public static final String TYPE_OTHERFORMAT = "otherformat";

    private final Properties props = new Properties();

    public OtherFormatsDescriptor(File descriptorFile) throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream(descriptorFile), StandardCharsets.UTF_8)) {
            props.load(in);
        }
    }

    public List<String> getExtensions() {
        List<String> result = new ArrayList<String>();
        for (String ext : props.getProperty("extensions", "").split(",")) {
            if (ext.trim().length() > 0) {
                result.add(ext.trim().toLowerCase(Locale.ROOT));
            }
        }
        return result;
    }

    public boolean isOtherFileFormatPlugin() {
        return TYPE_OTHERFORMAT.equals(props.getProperty("type", "").trim());
    }

    public File getSubstituteFile(File original) {
        return new File(original.getPath() + PluginManager.SUBSTITUTE_SUFFIX);
    }

    /**
     * Decodes the original with javax.imageio and writes it as JPEG to substitute; transparent
     * parts become white.
     */
    public void createSubstitute(File substitute, File original) throws IOException {
        BufferedImage img = ImageIO.read(original);
        if (img == null) {
            throw new IOException("No image reader for " + original.getAbsolutePath());
        }
        try (OutputStream out = new FileOutputStream(substitute)) {
            CcJpegUtils.getInstance().writeImage(img, out, PicApportProperties.getInstance().getFotoJpgQuality());
        }
    }

    /** The text for the default language (key_&lt;lang&gt;), else key, else defaultText. */
    public String getLocalisedText(String key, String defaultText) {
        String text = props.getProperty(key + "_" + Locale.getDefault().getLanguage());
        return text != null ? text : props.getProperty(key, defaultText);
    }

    public String getMimeType() {
        return props.getProperty("mimetype", "application/octet-stream");
    }
}
