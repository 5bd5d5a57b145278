/*
 * Hands a fixed key/value table to CcResourceBundle through getContents; Permission.getBundle
 * loads it by its base name. Values come in three types: String for texts, String[][] for the
 * groups and users rows, and String[] for the permission ids of each group.
 * Permission.getAllPermissionsAsJSON calls getString for every enum id and for the three group
 * keys. Each of those keys therefore needs a String row here, or ResourceBundle throws
 * MissingResourceException. Permission.getDefaultPermissions reads the "guests" row with
 * getStringArray, so that value must stay a String[].
 */
package de.elbevia.picapport.userservices;

import de.elbevia.base.CcResourceBundle;

/**
 * English base bundle for the base name "Res", used for every locale without its own variant.
 * Same keys and row shapes as Res_de: permission descriptions, permission group names, the
 * "groups" rows {group id, display name, description}, the "users" rows {group id, user id,
 * display name, description} and, per group id, the String[] of its permission ids.
 */
public final class Res extends CcResourceBundle {

    /**
     * The group permission lists take their ids from Permission.getId, so renaming an id in the
     * enum moves these lists with it. The description keys above are literal strings and must be
     * changed by hand to match. The first column of each "users" row names a group id from the
     * "groups" rows. The admins list holds all 22 enum ids. The family list holds 19, lacking user
     * and group administration and IP assignment. The guests list holds 4: search, options,
     * viewing dynamic collections and selecting designs.
     */
    static final Object[][] contents = { { "PermGrpFotoAccess", "Access to photos" },
            { "PermGrpAdmin", "Administration" }, { "PermGrpFeature", "Program features" },

            { "pap:admin:user", "Permission to create, change or delete users." },
            { "pap:admin:user:local", "Permission to admit further users to the own group(s)." },
            { "pap:admin:group", "Permission to create, change or delete user groups." },
            { "pap:admin:changeownpassword", "Permission to change the own password." },
            { "pap:admin:assignipadress", "Permission to link an IP address with the own account." },
            { "pap:access:uploads", "Permission to upload files." },
            { "pap:access:ownuploadsvisible",
                    "A user's uploads are always visible to this user, whatever the filter settings." },
            { "pap:access:downloads", "Permission to download / view original files (photos in original size)." },
            { "pap:access:metadata", "Permission to view the metadata of the photos." },
            { "pap:feature:search", "Permission to run full-text searches (visibility: the global search field)." },
            { "pap:feature:options", "Permission to set search options (visibility: the search options)." },
            { "pap:feature:dyncol:view",
                    "Permission to show 'dynamic collections' (visibility: 'dynamic collection')." },
            { "pap:feature:dyncol:edit:glob", "Save, change and delete global 'dynamic collections'." },
            { "pap:feature:dyncol:edit:group", "Save, change and delete 'dynamic collections' within the own group(s)." },
            { "pap:feature:dyncol:edit:user", "Save, change and delete 'dynamic collections' for the own user account." },
            { "pap:feature:offcol", "Permission to create 'local collections'." },
            { "pap:feature:dirbrowser", "Permission to use the folder browser (visibility: folders)." },
            { "pap:feature:msg:newfotos",
                    "Info about new photos. If set, the user is told on the start page when there are new photos." },
            { "pap:feature:msg:queryresult",
                    "If set, the title of the thumbnail view shows the query and the number of photos found." },
            { "pap:feature:map", "Permission to use the built-in map." },
            { "pap:feature:designs:select", "Permission to select designs." },
            { "pap:feature:designs:changedefault", "Permission to set the default design." },
            { "pap:feature:thumbs:canselect", "Permission to select photos in the thumbnail view." },

            { "groups", new String[][] {
                    { "admins", "System administrators",
                            "Default group for system administration with extended rights for user management." },
                    { "family", "Family", "Default group for family members with extended rights." },
                    { "guests", "Guests", "Default group for guests with reduced rights." } } },

            { "users", new String[][] {
                    { "admins", "admin", "System administrator",
                            "Important! On a new system do not forget to change the password." },
                    { "family", "picapport", "PicApport",
                            "If this user exists and is active, visitors are always logged on automatically as this user." },
                    { "guests", "gast", "Guest", "Default user for guests with reduced rights." } } },

            { "admins", new String[] {
                    Permission.PAP_ADMIN_USER.getId(),
                    Permission.PAP_ADMIN_GROUP.getId(),
                    Permission.PAP_ADMIN_CHANGEOWNPASSWORD.getId(),
                    Permission.PAP_ADMIN_ASSIGNIPADRESS.getId(),
                    Permission.PAP_ACCESS_UPLOADS.getId(),
                    Permission.PAP_ACCESS_UPLOADSOWNVISIBLE.getId(),
                    Permission.PAP_ACCESS_DOWNLOADS.getId(),
                    Permission.PAP_ACCESS_METADATA.getId(),
                    Permission.PAP_FEATURE_SEARCH.getId(),
                    Permission.PAP_FEATURE_OPTIONS.getId(),
                    Permission.PAP_FEATURE_DYNCOL.getId(),
                    Permission.PAP_FEATURE_DYNCOL_EDIT_GLOB.getId(),
                    Permission.PAP_FEATURE_DYNCOL_EDIT_GROUP.getId(),
                    Permission.PAP_FEATURE_DYNCOL_EDIT_USER.getId(),
                    Permission.PAP_FEATURE_OFFCOL.getId(),
                    Permission.PAP_FEATURE_DIRBROWSER.getId(),
                    Permission.PAP_FEATURE_MSG_NEWFOTOS.getId(),
                    Permission.PAP_FEATURE_MSG_QUERY_RESULT.getId(),
                    Permission.PAP_FEATURE_MAP.getId(),
                    Permission.PAP_FEATURE_DESIGN_SELECT.getId(),
                    Permission.PAP_FEATURE_DESIGN_CHANGEDEFAULT.getId(),
                    Permission.PAP_FEATURE_THUMBS_CANSELECT.getId()
            } },

            { "family", new String[] {
                    Permission.PAP_ADMIN_CHANGEOWNPASSWORD.getId(),
                    Permission.PAP_ACCESS_UPLOADS.getId(),
                    Permission.PAP_ACCESS_UPLOADSOWNVISIBLE.getId(),
                    Permission.PAP_ACCESS_DOWNLOADS.getId(),
                    Permission.PAP_ACCESS_METADATA.getId(),
                    Permission.PAP_FEATURE_SEARCH.getId(),
                    Permission.PAP_FEATURE_OPTIONS.getId(),
                    Permission.PAP_FEATURE_DYNCOL.getId(),
                    Permission.PAP_FEATURE_DYNCOL_EDIT_GLOB.getId(),
                    Permission.PAP_FEATURE_DYNCOL_EDIT_GROUP.getId(),
                    Permission.PAP_FEATURE_DYNCOL_EDIT_USER.getId(),
                    Permission.PAP_FEATURE_OFFCOL.getId(),
                    Permission.PAP_FEATURE_DIRBROWSER.getId(),
                    Permission.PAP_FEATURE_MSG_NEWFOTOS.getId(),
                    Permission.PAP_FEATURE_MSG_QUERY_RESULT.getId(),
                    Permission.PAP_FEATURE_MAP.getId(),
                    Permission.PAP_FEATURE_DESIGN_SELECT.getId(),
                    Permission.PAP_FEATURE_DESIGN_CHANGEDEFAULT.getId(),
                    Permission.PAP_FEATURE_THUMBS_CANSELECT.getId()
            } },

            { "guests", new String[] {
                    Permission.PAP_FEATURE_SEARCH.getId(),
                    Permission.PAP_FEATURE_OPTIONS.getId(),
                    Permission.PAP_FEATURE_DYNCOL.getId(),
                    Permission.PAP_FEATURE_DESIGN_SELECT.getId()
            } },

    };

    @Override
    public Object[][] getContents() {
        // Hands out the static table itself rather than a copy, so every lookup sees the same
        // rows.
        return contents;
    }
}
