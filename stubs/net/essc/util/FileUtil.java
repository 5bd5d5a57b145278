// Replacement for outside code (net.essc.util, not served by any registry): file helpers, handing on to commons-io.
package net.essc.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FileUtil {

    public static void writeBytesToFile(byte[] data, File target) throws IOException {
        FileUtils.writeByteArrayToFile(target, data);
    }
}
