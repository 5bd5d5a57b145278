// Replacement for outside code (net.essc.util, not served by any registry): string helpers, handing on to commons-lang3.
package net.essc.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

    /** Replaces every literal occurrence of search. */
    public static String substString(String src, String search, String repl) {
        return StringUtils.replace(src, search, repl);
    }

    /** Replaces search[i] by repl[i] in one left-to-right pass; inserted text is not scanned again. */
    public static String substString(String src, String[] search, String[] repl) {
        return StringUtils.replaceEach(src, search, repl);
    }

    /**
     * Replaces each char search[i][0] by the chars repl[i], in one pass. With strongMode, chars that
     * have no replacement and are not plain ASCII are dropped; otherwise they are kept.
     */
    public static String substString(char[] src, char[][] search, char[][] repl, boolean strongMode) {
        StringBuilder sb = new StringBuilder(src.length);
        outer:
        for (char c : src) {
            for (int i = 0; i < search.length; i++) {
                if (search[i].length > 0 && search[i][0] == c) {
                    sb.append(repl[i]);
                    continue outer;
                }
            }
            if (!strongMode || c < 128) sb.append(c);
        }
        return sb.toString();
    }

    /** Lenient: 0 for null, empty or non-numeric input. */
    public static int string2int(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static String getFormattedString(ResourceBundle res, String key, String arg) {
        return MessageFormat.format(res.getString(key), arg);
    }
}
