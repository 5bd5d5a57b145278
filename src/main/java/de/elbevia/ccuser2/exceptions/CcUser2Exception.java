package de.elbevia.ccuser2.exceptions;

import java.util.ResourceBundle;

/**
 * Base of all checked exceptions of the user management. The subclasses take their messages from
 * the bundle de.elbevia.ccuser2.Res.
 */
public class CcUser2Exception extends Exception {

    private static final long serialVersionUID = 1L;

    private static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.ccuser2.Res");

    public CcUser2Exception() {
        super();
    }

    public CcUser2Exception(String message) {
        super(message);
    }

    public CcUser2Exception(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Returns the text of a key of de.elbevia.ccuser2.Res.
     */
    protected static String getText(String key) {
        return res.getString(key);
    }

}
