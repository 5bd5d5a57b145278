// Replacement for outside code (net.essc.util, not served by any registry): a small log facade writing to standard error.
package net.essc.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GenLog {

    private static final int TRACELEVEL = 2;

    public static boolean isTracelevel(int level) {
        return TRACELEVEL >= level;
    }

    public static void dumpErrorMessage(String msg) {
        write("ERROR", msg);
    }

    public static void dumpWarningMessage(String msg) {
        write("WARN ", msg);
    }

    public static void dumpInfoMessage(String msg) {
        if (isTracelevel(3)) write("INFO ", msg);
    }

    public static void dumpDebugMessage(String msg) {
        if (isTracelevel(4)) write("DEBUG", msg);
    }

    public static void dumpFormattedMessage(String msg) {
        write("MSG  ", msg);
    }

    public static void dumpMessage(String msg) {
        System.err.println(msg);
    }

    public static void dumpException(Throwable e) {
        write("ERROR", String.valueOf(e));
        e.printStackTrace();
    }

    public static void dumpExceptionError(String source, Throwable e) {
        write("ERROR", source + ": " + e);
    }

    private static void write(String level, String msg) {
        System.err.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + level + " " + msg);
    }
}
