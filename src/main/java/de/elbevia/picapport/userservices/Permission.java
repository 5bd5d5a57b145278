package de.elbevia.picapport.userservices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The permissions of the photo server. The ids are the permission ids stored in the roles; the
 * texts are in the bundle de.elbevia.picapport.userservices.Res (key = id).
 */
public enum Permission {
    PAP_ADMIN_USER("pap:admin:user"),
    PAP_ADMIN_GROUP("pap:admin:group"),
    PAP_ADMIN_CHANGEOWNPASSWORD("pap:admin:changeownpassword"),
    PAP_ADMIN_ASSIGNIPADRESS("pap:admin:assignipadress"),
    PAP_ACCESS_UPLOADS("pap:access:uploads"),
    PAP_ACCESS_UPLOADSOWNVISIBLE("pap:access:ownuploadsvisible"),
    PAP_ACCESS_DOWNLOADS("pap:access:downloads"),
    PAP_ACCESS_METADATA("pap:access:metadata"),
    PAP_FEATURE_SEARCH("pap:feature:search"),
    PAP_FEATURE_OPTIONS("pap:feature:options"),
    PAP_FEATURE_DYNCOL("pap:feature:dyncol:view"),
    PAP_FEATURE_DYNCOL_EDIT_GLOB("pap:feature:dyncol:edit:glob"),
    PAP_FEATURE_DYNCOL_EDIT_GROUP("pap:feature:dyncol:edit:group"),
    PAP_FEATURE_DYNCOL_EDIT_USER("pap:feature:dyncol:edit:user"),
    PAP_FEATURE_OFFCOL("pap:feature:offcol"),
    PAP_FEATURE_DIRBROWSER("pap:feature:dirbrowser"),
    PAP_FEATURE_MSG_NEWFOTOS("pap:feature:msg:newfotos"),
    PAP_FEATURE_MSG_QUERY_RESULT("pap:feature:msg:queryresult"),
    PAP_FEATURE_MAP("pap:feature:map"),
    PAP_FEATURE_DESIGN_SELECT("pap:feature:designs:select"),
    PAP_FEATURE_DESIGN_CHANGEDEFAULT("pap:feature:designs:changedefault"),
    PAP_FEATURE_THUMBS_CANSELECT("pap:feature:thumbs:canselect");

    /** The role whose permissions a new role gets. */
    private static final String DEFAULT_ROLE = "guests";

    private final String id;

    Permission(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The bundle is read on use only: it refers to this enum while it initialises. */
    private static ResourceBundle getBundle() {
        return ResourceBundle.getBundle("de.elbevia.picapport.userservices.Res");
    }

    /**
     * All permissions for the role editor: [{id, description, group}], group being the name of
     * the permission group (administration, photo access or features).
     */
    public static JSONArray getAllPermissionsAsJSON() {
        ResourceBundle res = getBundle();
        JSONArray result = new JSONArray();
        for (Permission p : values()) {
            String group = p.id.startsWith("pap:admin:") ? "PermGrpAdmin"
                    : p.id.startsWith("pap:access:") ? "PermGrpFotoAccess" : "PermGrpFeature";
            result.put(new JSONObject().put("id", p.id).put("description", res.getString(p.id)).put("group", res.getString(group)));
        }
        return result;
    }

    /** The permission ids of the guests role of the bundle, given to a newly created role. */
    public static List<String> getDefaultPermissions() {
        return new ArrayList<String>(Arrays.asList(getBundle().getStringArray(DEFAULT_ROLE)));
    }
}
