package de.elbevia.ccuser2.exceptions;

/**
 * No user holds the given logon token. The bundle has no text of its own for this, so the logon
 * failure text is used.
 */
public class CcUser2InvalidTokenException extends CcUser2Exception {

    private static final long serialVersionUID = 1L;

    public CcUser2InvalidTokenException() {
        super(getText("AuthenticationException.Default"));
    }

}
