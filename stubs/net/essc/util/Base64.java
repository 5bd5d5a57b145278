// Replacement for outside code (net.essc.util, not served by any registry): Base64 decoding, handing on to the JDK.
package net.essc.util;

public class Base64 {

    /** Standard alphabet; white space and line breaks are ignored. */
    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
