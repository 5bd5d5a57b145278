package de.elbevia.ccuser2.clientcrypt;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Type-safe crypt setting (method and key size) with predefined singleton instances.
 */
public final class CcUser2CryptSetting implements Cloneable, java.io.Serializable {

	/**
     * Registry of the predefined settings by name
     */
    private static final ConcurrentHashMap<String, CcUser2CryptSetting> cache =
            new ConcurrentHashMap<String, CcUser2CryptSetting>(2);

    private final String method;
    private final int bits;

    private CcUser2CryptSetting(String method, int bits) {
        this.method = method;
        this.bits = bits;
    }

    private static CcUser2CryptSetting createSingleton(String name, String method, int bits) {
        final CcUser2CryptSetting instance = new CcUser2CryptSetting(method, bits);
        cache.put(name, instance);
        return instance;
    }

    public static final CcUser2CryptSetting RSA_1024 = createSingleton("rsa_1024", "RSA",1024);
    public static final CcUser2CryptSetting RSA_512 = createSingleton("rsa_512", "RSA",512);
    public static final CcUser2CryptSetting RSA_2048 = createSingleton("rsa_2048", "RSA",2048);

    public String getMethod() {
        return method;
    }

    public int getBits() {
        return bits;
    }

    /**
     * Shallow cloning
     *
     * @return A shallow copy of this object.
     */
    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            // This should never happen
            throw new InternalError();
        }
    }

    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Compares method (by reference) and key size
     *
     * @param obj Another object
     * @return <code>true</code> if obj is a setting with the same method and bits
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        else if (!(obj instanceof CcUser2CryptSetting))
            return false;
        else {
            CcUser2CryptSetting setting = (CcUser2CryptSetting)obj;
            return (this.method == setting.method) && (this.bits == setting.bits);
        }
    }

}
