package de.elbevia.ccuser2.persistence;

import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.persistence.dao.CcUser2DAO;
import de.elbevia.ccuser2.values.CcUser2Values;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-memory user: the common DAO fields plus the stored password digest, the logon token, the
 * time of the last logon and the IP addresses assigned to the user. The IP list is handed out as
 * a copy, so a caller may change the user while iterating over it.
 */
public class CcUser2UserDAO extends CcUser2DAO {

    private String password = null;
    private String token = null;
    private long lastlogin = 0;

    /**
     * null means "not given" (a DAO read from JSON without IP addresses); the stored list is then
     * kept on update.
     */
    private List<String> ipAddresses = null;

    public CcUser2UserDAO(String id, String hashedPassword, String token)
            throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        super(id);
        this.password = hashedPassword;
        this.token = token;
        this.attributes = new HashMap<String, String>();
        this.ipAddresses = new ArrayList<String>();
    }

    /**
     * Deep copy, including attributes, IP addresses, password, token and last logon.
     */
    public CcUser2UserDAO(CcUser2UserDAO obj) throws CcUser2InvalidIdException {
        super(obj);
        this.attributes = obj.getAttributes();
        this.ipAddresses = obj.getIpAddresses();
        this.password = obj.getPassword();
        this.token = obj.getToken();
        this.lastlogin = obj.getLastlogin();
    }

    /**
     * Reads the common keys plus "attributes" (object) and "ipaddresses" (array). Absent keys
     * leave attributes and IP addresses null, so an update keeps the stored ones.
     */
    public CcUser2UserDAO(JSONObject userJson) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        super(userJson);
        if (userJson.has(CcUser2Values.ATTRIBUTES)) {
            JSONObject jsonAttributes = userJson.getJSONObject(CcUser2Values.ATTRIBUTES);
            Map<String, String> map = new HashMap<String, String>();
            for (String key : jsonAttributes.keySet()) {
                map.put(key, jsonAttributes.get(key).toString());
            }
            this.attributes = map;
        }
        if (userJson.has(CcUser2Values.IPADDRESSES)) {
            JSONArray jsonIps = userJson.getJSONArray(CcUser2Values.IPADDRESSES);
            this.ipAddresses = new ArrayList<String>();
            for (int i = 0; i < jsonIps.length(); i++) {
                this.ipAddresses.add(jsonIps.getString(i));
            }
        }
    }

    /**
     * @return the stored password digest
     */
    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getLastlogin() {
        return lastlogin;
    }

    public void setLastlogin(long lastlogin) {
        this.lastlogin = lastlogin;
    }

    /**
     * @return a copy of the IP addresses, or null if none were given
     */
    public List<String> getIpAddresses() {
        return null == ipAddresses ? null : new ArrayList<String>(ipAddresses);
    }

    public void setIpAddresses(List<String> ipAddresses) {
        this.ipAddresses = null == ipAddresses ? null : new ArrayList<String>(ipAddresses);
    }

    /**
     * Adds the address once; an address already held is not added again.
     */
    public void addIpAddress(String ipAddress) {
        if (null == ipAddresses) {
            ipAddresses = new ArrayList<String>();
        }
        if (!ipAddresses.contains(ipAddress)) {
            ipAddresses.add(ipAddress);
        }
    }

    public boolean removeIpAddress(String ipAddress) {
        return null != ipAddresses && ipAddresses.remove(ipAddress);
    }

}
