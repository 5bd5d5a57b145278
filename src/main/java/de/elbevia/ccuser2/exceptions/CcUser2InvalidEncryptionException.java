package de.elbevia.ccuser2.exceptions;

/**
 * A client-encrypted text could not be decrypted.
 */
public class CcUser2InvalidEncryptionException extends CcUser2Exception {

    private static final long serialVersionUID = 1L;

    public CcUser2InvalidEncryptionException() {
        super(getText("CcUser2InvalidEncryptionException.Default"));
    }

}
