package de.elbevia.ccuser2.exceptions;

/**
 * Reading or writing the stored user management data failed.
 */
public class CcUser2PersistenceDataException extends CcUser2Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Key suffix of "CcUser2PersistenceDataException.Create": a file or directory could not be
     * created.
     */
    public static final String CREATE_FAILED = "Create";

    public CcUser2PersistenceDataException(String detail) {
        super(getText("CcUser2PersistenceDataException.Default") + " " + detail);
    }

    public CcUser2PersistenceDataException(String reason, String path) {
        super(getText("CcUser2PersistenceDataException." + reason) + " " + path);
    }

}
