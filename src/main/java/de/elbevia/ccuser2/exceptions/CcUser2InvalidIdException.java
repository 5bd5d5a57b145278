package de.elbevia.ccuser2.exceptions;

/**
 * An id is unknown or cannot be used. The reason constants are the key suffixes of
 * "InvalidIdException.*" in de.elbevia.ccuser2.Res.
 */
public class CcUser2InvalidIdException extends CcUser2Exception {

    private static final long serialVersionUID = 1L;

    public static final String UNKNOWN_ID = "UnknownId";
    public static final String DUPLICATED_ID = "DuplicatedId";

    public CcUser2InvalidIdException(String id) {
        super(getText("InvalidIdException.Default") + " " + id);
    }

    public CcUser2InvalidIdException(String reason, String id) {
        super(getText("InvalidIdException." + reason) + " " + id);
    }

}
