// Replacement for outside code (net.essc.util, not served by any registry): Properties with typed optional getters.
package net.essc.util;

import java.util.Properties;

public class GenProperties extends Properties {

    public GenProperties() {
    }

    public GenProperties(Properties config) {
        super(config);
    }

    public String getOptionalString(String key, String dflt) {
        String v = getProperty(key);
        return v == null ? dflt : v;
    }

    public boolean getOptionalBoolean(String key, boolean dflt) {
        String v = getProperty(key);
        return v == null || v.trim().isEmpty() ? dflt : Boolean.parseBoolean(v.trim());
    }

    public int getOptionalInt(String key, int dflt) {
        try {
            return Integer.parseInt(getProperty(key).trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    public double getOptionalDouble(String key, double dflt) {
        try {
            return Double.parseDouble(getProperty(key).trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }
}
