// Replacement for outside code (net.essc.util, not served by any registry): a program version value.
package net.essc.util;

public class Version {

    private final String programName;
    private final int major;
    private final int minor;
    private final String date;

    public Version(String programName, int major, int minor, String date) {
        this.programName = programName;
        this.major = major;
        this.minor = minor;
        this.date = date;
    }

    @Override
    public String toString() {
        return programName + " " + major + "." + minor + " (" + date + ")";
    }
}
