/*
 * Wraps an RSA KeyPair with its crypt setting, and precomputes the public modulus and exponent as
 * hex strings for the client script. Only code in the same package or in subclasses can read the
 * private key.
 */
package de.elbevia.ccuser2.clientcrypt;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

public class CcUser2ClientCryptKeyPair {

    private KeyPair keypair = null;
    private String modulus = null;
    private String exponent = null;
    private CcUser2CryptSetting setting = null;

    protected CcUser2ClientCryptKeyPair(KeyPair pair, CcUser2CryptSetting setting) {
        keypair = pair;
        // Both values are lowercase hex without leading zeros; for example, exponent 65537 becomes
        // "10001". The public key must be an RSAPublicKey, or the cast fails.
        modulus = ((RSAPublicKey)pair.getPublic()).getModulus().toString(16);
        exponent = ((RSAPublicKey)pair.getPublic()).getPublicExponent().toString(16);
        this.setting = setting;
    }

    public PublicKey getPublic() {
        return keypair.getPublic();
    }

    protected PrivateKey getPrivate() {
        return keypair.getPrivate();
    }

    public String getPublicExponent() {
        return exponent;
    }

    public String getPublicModulus() {
        return modulus;
    }

    public CcUser2CryptSetting getSetting() {
        return setting;
    }

}
