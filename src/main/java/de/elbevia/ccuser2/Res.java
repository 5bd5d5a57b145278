/*
 * Holds the English texts for the user manager's console commands and exception messages as a
 * fixed table of key/value pairs, which getContents hands out as a copy. The keys fall into three
 * groups: the program name and the reload notices, the cmdhelp- entries used as command help, and
 * texts keyed by an exception name plus a case such as Default, UnknownId or
 * InvalidPasswordToShort.
 */
package de.elbevia.ccuser2;

import de.elbevia.base.CcResourceBundle;

/******************************************************************************************
 * A class representing a ResourceBundle - Resources for commands and the error classes.
 * 
 * 
 *****************************************************************************************/
public final class Res extends CcResourceBundle {

    /**
     * Each inner array is one pair, key first and text second. Every command help text splits at
     * its newline into a one-line description and a usage line that starts with > and lists
     * bracketed, comma-separated arguments. Res_de holds the same keys in the same order, so a key
     * added or renamed here needs the matching change there. Texts ending in a colon and
     * lower-case fragments such as "is inactive." are not whole sentences by themselves, so keep
     * that form when rewording. The $NON-NLS-2$ markers tag the second literal on their line, the
     * text, as excluded from externalization checks.
     */
    static final Object[][] contents = { { "Programmname", "CcUser2" },


                                        { "cmd.reloadingData", "Reloading data ..." },
                                        { "cmd.reloadingDataFinished", "Data reloaded." },


                                        { "cmdhelp-help", "Shows this help." },
                                        { "cmdhelp-notavailable", "No help available." },
                                        { "cmdhelp-createuser", "Creates a new user.\n>createuser [roleid], [userid], [username], [user description], [password]" }, //$NON-NLS-2$
                                        { "cmdhelp-createrole", "Creates a new role. \n>createrole [roleid], [rolename], [role description]" }, //$NON-NLS-2$
                                        { "cmdhelp-deleteuser", "Deletes a user. \n>deleteuser [userid]" }, //$NON-NLS-2$
                                        { "cmdhelp-deleterole", "Deletes a role. \n>deleterole [roleid]" }, //$NON-NLS-2$
                                        { "cmdhelp-copyuser", "Copies a user. \n>copyuser [srcUserId], [newUserId], [newUserName], [newUserPassword]" }, //$NON-NLS-2$
                                        { "cmdhelp-copyrole", "Copies a role. \n>copyrole [srcRoleId], [newRoleId], [newRoleName], [newRoleDesc]" }, //$NON-NLS-2$
                                        { "cmdhelp-getuserasjson", "Returns all data of a user as JSON. \n>getuserasjson [userid]" }, //$NON-NLS-2$
                                        { "cmdhelp-getroleasjson", "Returns all data of a role as JSON. \n>getroleasjson [roleid]" }, //$NON-NLS-2$
                                        { "cmdhelp-assignuser", "Assigns a user to a role. \n>assignuser [userid], [roleid]" }, //$NON-NLS-2$
                                        { "cmdhelp-unassignuser", "Unassigns a user from a role. \n>unassignuser [userid], [roleid]" }, //$NON-NLS-2$
                                        { "cmdhelp-addpermission", "Adds a permission to a role. \n>addpermission [roleid], [permission-string]" }, //$NON-NLS-2$
                                        { "cmdhelp-removepermission", "Removes a permission from a role. \n>removepermission [roleid], [permission-string]" }, //$NON-NLS-2$
                                        { "cmdhelp-reload", "Reloads all user and role data from hard drive." }, //$NON-NLS-2$


                                        { "InvalidIdException.Default", "Unknown ID!" },
                                        { "InvalidIdException.UnknownId", "Unknown ID:" },
                                        { "InvalidIdException.DuplicatedId", "Duplicated ID:" },
                                        { "IllegalArgumentException.Default", "Illegal arguments" },
                                        { "IllegalArgumentException.SetCantBeEmpty", "Illegal argument: Set<?> cant be empty" },
                                        { "IllegalArgumentException.CantBeNull", "Illegal argument: Parameter cant be null" },
                                        { "IllegalArgumentException.InvalidPassword", "Invalid password." },
                                        { "IllegalArgumentException.InvalidPasswordToShort", "Password is to short." },
                                        { "IllegalArgumentException.InvalidPasswordToLong", "Password is to long." },
                                        { "IllegalArgumentException.InvalidCharsInID", "Invalid characters in ID. Whitespace and special characters are forbidden." },
                                        { "NoSuchMethodException.Default", "Unknown method!" },
                                        { "NoSuchMethodException.UnknownMethod", "Unknown method:" },

                                        { "MembershipException.Default", "Membership error" },
                                        { "MembershipException.Between", "Membership error between" },
                                        { "MembershipException.CantUnassign", "Can not unassign user." },
                                        { "AuthenticationException.Default", "Authentication failed" },
                                        { "AuthenticationException.RealmIsInactive", "is inactive." },
                                        { "AuthenticationException.RealmIsExpired", "is expired." },
                                        { "CcUser2PersistenceDataException.Default", "Error at user management data store." },
                                        { "CcUser2PersistenceDataException.Create", "Error while creating:" },
                                        { "CcUser2InvalidEncryptionException.Default", "Error while en- or decryption." },

    };

    /**
     * Each call builds a new outer array the size of the table, so the copying cost grows with the
     * number of rows.
     */
    @Override
    public Object[][] getContents() {
        // The clone copies only the outer array: a caller may reorder, drop or replace rows in the
        // result without touching contents, but the inner pair arrays are the same objects, so
        // writing into one of them changes the shared table for every later caller. The final
        // modifier on contents fixes only the reference, so code in this package can still change
        // the rows in place.
        return contents.clone();
    }

}
