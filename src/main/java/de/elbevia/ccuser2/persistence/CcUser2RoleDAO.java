package de.elbevia.ccuser2.persistence;

import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.persistence.dao.CcUser2DAO;
import de.elbevia.ccuser2.values.CcUser2Values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-memory role: the common DAO fields plus its permissions, its negative permissions and the
 * ids of its members. The lists are handed out as copies (except the RAW getters), and adding a
 * member or permission that is already there changes nothing.
 */
public class CcUser2RoleDAO extends CcUser2DAO {

    private ArrayList<String> permissions = new ArrayList<String>();
    private ArrayList<String> negativePermissions = new ArrayList<String>();

    /**
     * null means "not given" (a DAO read from JSON); memberships are then left unchanged on
     * update.
     */
    private List<String> members = null;

    public CcUser2RoleDAO(String id) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        super(id);
        this.attributes = new HashMap<String, String>();
        this.members = new ArrayList<String>();
    }

    /**
     * Deep copy of all fields, lists and attributes.
     */
    public CcUser2RoleDAO(CcUser2RoleDAO obj) {
        super(obj);
        this.attributes = obj.getAttributes();
        this.permissions = obj.getPermissions();
        this.negativePermissions = obj.getNegativePermissions();
        this.members = obj.getMembers();
    }

    /**
     * Reads the common keys plus "permissions" and "not-permitted" (arrays of strings; empty when
     * absent) and "attributes" (object). Members are not read and stay null.
     */
    public CcUser2RoleDAO(JSONObject roleJson) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        super(roleJson);
        this.permissions = toList(roleJson.optJSONArray(CcUser2Values.PERMISSIONS));
        this.negativePermissions = toList(roleJson.optJSONArray(CcUser2Values.NOTPERMITTED));
        if (roleJson.has(CcUser2Values.ATTRIBUTES)) {
            JSONObject jsonAttributes = roleJson.getJSONObject(CcUser2Values.ATTRIBUTES);
            this.attributes = new HashMap<String, String>();
            for (String key : jsonAttributes.keySet()) {
                this.attributes.put(key, jsonAttributes.get(key).toString());
            }
        }
    }

    private static ArrayList<String> toList(JSONArray array) {
        ArrayList<String> list = new ArrayList<String>();
        if (null != array) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- permissions

    public ArrayList<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public ArrayList<String> getNegativePermissions() {
        return new ArrayList<String>(negativePermissions);
    }

    public List<String> getPermissionsSorted() {
        List<String> sorted = getPermissions();
        Collections.sort(sorted);
        return sorted;
    }

    public List<String> getNegativePermissionsSorted() {
        List<String> sorted = getNegativePermissions();
        Collections.sort(sorted);
        return sorted;
    }

    /**
     * @return the stored list itself
     */
    public List<String> getPermissionsRAW() {
        return permissions;
    }

    /**
     * @return the stored list itself
     */
    public List<String> getNegativePermissionsRAW() {
        return negativePermissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = new ArrayList<String>(permissions);
    }

    public void setNegativePermissions(List<String> negativePermissions) {
        this.negativePermissions = new ArrayList<String>(negativePermissions);
    }

    public void addPermissions(List<String> add) {
        addAbsent(permissions, add);
    }

    public void addNegativePermissions(List<String> add) {
        addAbsent(negativePermissions, add);
    }

    public void removePermissions(List<String> remove) {
        permissions.removeAll(remove);
    }

    public void removeNegativePermissions(List<String> remove) {
        negativePermissions.removeAll(remove);
    }

    private static void addAbsent(List<String> target, List<String> add) {
        for (String s : add) {
            if (!target.contains(s)) {
                target.add(s);
            }
        }
    }

    // ---------------------------------------------------------------- members

    /**
     * @return a copy of the member ids, or null if none were given
     */
    public List<String> getMembers() {
        return null == members ? null : new ArrayList<String>(members);
    }

    public void setMembers(List<String> members) {
        this.members = null == members ? null : new ArrayList<String>(members);
    }

    /**
     * Adds the user id once; a member already listed is not added again.
     */
    public void addMember(String userId) {
        if (null == members) {
            members = new ArrayList<String>();
        }
        if (!members.contains(userId)) {
            members.add(userId);
        }
    }

    public void removeMember(String userId) {
        if (null != members) {
            members.removeAll(Collections.singleton(userId));
        }
    }

    public boolean hasMember(CcUser2RealmId userId) {
        return null != members && members.contains(userId.getId());
    }

}
