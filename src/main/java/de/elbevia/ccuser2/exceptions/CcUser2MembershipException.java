package de.elbevia.ccuser2.exceptions;

/**
 * A user cannot be assigned to or removed from a role.
 */
public class CcUser2MembershipException extends CcUser2Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Key suffix of "MembershipException.CantUnassign": the last membership of a user cannot be
     * removed.
     */
    public static final String CANTUNASSIGN = "CantUnassign";

    public CcUser2MembershipException(String reason) {
        super(getText("MembershipException." + reason));
    }

    public CcUser2MembershipException(String roleId, String userId) {
        super(getText("MembershipException.Between") + " " + roleId + " / " + userId);
    }

}
