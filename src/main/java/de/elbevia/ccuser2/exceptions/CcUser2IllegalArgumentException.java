package de.elbevia.ccuser2.exceptions;

/**
 * An argument was null, empty or not acceptable. The reason constants are the key suffixes of
 * "IllegalArgumentException.*" in de.elbevia.ccuser2.Res.
 */
public class CcUser2IllegalArgumentException extends CcUser2Exception {

    private static final long serialVersionUID = 1L;

    public static final String SET_CANT_BE_EMPTY = "SetCantBeEmpty";
    public static final String CANT_BE_NULL = "CantBeNull";
    public static final String INVALID_PASSWORD_TO_SHORT = "InvalidPasswordToShort";
    public static final String INVALID_PASSWORD_TO_LONG = "InvalidPasswordToLong";
    public static final String INVALID_CHARS_IN_ID = "InvalidCharsInID";

    public CcUser2IllegalArgumentException() {
        super(getText("IllegalArgumentException.Default"));
    }

    /**
     * @param reason one of the constants above; null stands for a parameter that was null
     */
    public CcUser2IllegalArgumentException(String reason) {
        super(getText("IllegalArgumentException." + (null == reason ? CANT_BE_NULL : reason)));
    }

}
