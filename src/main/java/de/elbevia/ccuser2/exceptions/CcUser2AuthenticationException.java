package de.elbevia.ccuser2.exceptions;

/**
 * A logon was refused.
 */
public class CcUser2AuthenticationException extends CcUser2Exception {

    private static final long serialVersionUID = 1L;

    public static final String IS_EXPIRED = "RealmIsExpired";
    public static final String IS_INACTIVE = "RealmIsInactive";

    public CcUser2AuthenticationException() {
        super(getText("AuthenticationException.Default"));
    }

    /**
     * @param realmId the id of the refused user
     * @param reason  IS_EXPIRED or IS_INACTIVE
     */
    public CcUser2AuthenticationException(String realmId, String reason) {
        super(realmId + " " + getText("AuthenticationException." + reason));
    }

}
