// Replacement for outside code (net.essc.util, not served by any registry): a salted, iterated one-way hash
// (PBKDF2 with HMAC-SHA256 from the JDK). A digest reads "<iterations>.<salt>.<hash>", salt and hash in
// unpadded base64url, so it is safe in cookies and XML and carries what matches() needs.
package net.essc.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class CryptUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private int iterations = 65813;
    private int saltSize = 17;

    public CryptUtil() {
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    public void setSaltSize(int saltSize) {
        this.saltSize = saltSize;
    }

    public String digest(String input) {
        byte[] salt = new byte[saltSize];
        RANDOM.nextBytes(salt);
        return iterations + "." + encode(salt) + "." + encode(derive(input, salt, iterations));
    }

    public boolean matches(String plain, String storedDigest) {
        if (plain == null || storedDigest == null) return false;
        String[] parts = storedDigest.split("\\.");
        try {
            byte[] salt = Base64.getUrlDecoder().decode(parts[1]);
            byte[] hash = derive(plain, salt, Integer.parseInt(parts[0]));
            return MessageDigest.isEqual(hash, Base64.getUrlDecoder().decode(parts[2]));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static byte[] derive(String input, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(input.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
