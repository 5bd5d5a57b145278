package de.elbevia.ccuser2.persistence.xmldata;

import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.persistence.CcUser2UserDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Class to represent a CcUser2 user.
 */
class CcUser2User {

   /**
    * The <security> part of a user.
    */
   @XmlElement(name = "security", namespace = "http://www.vendor.example/2015/ccuser/V1", nillable = false, required = true)
   private CcUser2UserSecurity      userSecurity    = new CcUser2UserSecurity();

   /**
    * List of the <attributes> sections.
    */
   @XmlElementWrapper(name = "attributes", namespace = "http://www.vendor.example/2015/ccuser/V1")
   @XmlElement(name = "attribute", namespace = "http://www.vendor.example/2015/ccuser/V1", nillable = false, required = true)
   private List<CcUser2UserAttribute> userAttributes  = new ArrayList<CcUser2UserAttribute>();

   /**
    * List of <ip-addresse> sections.
    */
   @XmlElementWrapper(name = "ip-addresses", namespace = "http://www.vendor.example/2015/ccuser/V1")
   @XmlElement(name = "ip-address", namespace = "http://www.vendor.example/2015/ccuser/V1", nillable = false, required = true)
   private List<CcUser2UserIpAddress> userIpAddresses = new ArrayList<CcUser2UserIpAddress>();

   /**
    * List of <tokens> sections.
    */
   @XmlElementWrapper(name = "tokens", namespace = "http://www.vendor.example/2015/ccuser/V1")
   @XmlElement(name = "token", namespace = "http://www.vendor.example/2015/ccuser/V1", nillable = false, required = true)
   private List<CcUser2UserToken>     userTokens      = new ArrayList<CcUser2UserToken>();

   /**
    * The user id.
    */
   private String                     id              = null;

   /**
    * The user name.
    */
   private String                     name            = null;

   /**
    * User description.
    */
   private String                     description     = null;

   /**
    * Active flag.
    */
   private boolean                    isActive        = true;

   /**
    * Creation timestamp.
    */
   private long                       created         = 0;

   /**
    * Last update timestamp.
    */
   private long                       lastupdate      = 0;

   /**
    * Last login timestamp.
    */
   private long                       lastlogin       = 0;

   /**
    * Timestamp until which the user is active.
    */
   private long                       active_until    = 0;

   /**
    * User version.
    */
   private float                      version         = 0;

   /**
    * Default constructor.
    */
   public CcUser2User() {

   }

   /**
    * Create CcUser2USer from CcUser2UserDAO.
    * 
    * @param userDAO
    *           the CcUser2UserDAO
    */
   public CcUser2User(CcUser2UserDAO userDAO) {

      // Scalars are copied as given, nulls and zeros included; updateWithDAO instead skips such
      // values.
      this.id = userDAO.getId();
      this.name = userDAO.getName();
      this.description = userDAO.getDescription();

      // The DAO's isActive() returns a Boolean that can be null, as updateWithDAO checks; here it
      // is unboxed directly, so the DAO must supply a value.
      this.isActive = userDAO.isActive();

      this.created = userDAO.getCreated();
      this.lastlogin = userDAO.getLastlogin();
      this.lastupdate = userDAO.getLastupdate();
      this.active_until = userDAO.getActive_until();

      this.version = userDAO.getVersion();

      // Convert List<String> IP addrresses
      for (String value : userDAO.getIpAddresses()) {
         // The DAO's IP list and attribute map must be non-null here, since both are iterated
         // without the checks updateWithDAO makes.
         CcUser2UserIpAddress ip = new CcUser2UserIpAddress();
         ip.setValue(value);
         this.userIpAddresses.add(ip);
      }

      // Convert Map<String,String> attributes
      for (Map.Entry<String, String> attr : userDAO.getAttributes().entrySet()) {
         // Attributes are added in the map's iteration order, so their order in the XML follows
         // the map implementation.
         CcUser2UserAttribute a = new CcUser2UserAttribute();
         a.setName(attr.getKey());
         a.setValue(attr.getValue());
         this.userAttributes.add(a);
      }

      // Convert password and token of user
      this.userSecurity.setPassword(userDAO.getPassword());
      // The DAO password goes in as the hashed value, replacing all password entries. The single
      // DAO token is stored under the user's own id; a null token adds none, an empty one is still
      // added.
      if (userDAO.getToken() != null) {
         CcUser2UserToken t = new CcUser2UserToken();
         t.setId(this.id);
         t.setValue(userDAO.getToken());
         this.userTokens.add(t);
      }

   }

   /**
    * Update this object with data from the CcUser2UserDAO object.
    * 
    * @param userDAO
    * 
    */
   public void updateWithDAO(CcUser2UserDAO userDAO) {

      // The id is copied even when null, unlike every other field here. Password and tokens are
      // never touched by this method.
      this.id = userDAO.getId();

      // A null name, description or active flag means the stored value is kept.
      if (userDAO.getName() != null) {
         this.name = userDAO.getName();
      }
      if (userDAO.getDescription() != null) {
         this.description = userDAO.getDescription();
      }
      if (userDAO.isActive() != null) {
         this.isActive = userDAO.isActive();
      }

      // Zero means "not given" for timestamps and version, so this method can never reset them to
      // 0.
      if (userDAO.getCreated() != 0) {
         this.created = userDAO.getCreated();
      }
      if (userDAO.getLastlogin() != 0) {
         this.lastlogin = userDAO.getLastlogin();
      }
      if (userDAO.getLastupdate() != 0) {
         this.lastupdate = userDAO.getLastupdate();
      }
      if (userDAO.getActive_until() != 0) {
         this.active_until = userDAO.getActive_until();
      }

      if (userDAO.getVersion() != 0) {
         this.version = userDAO.getVersion();
      }

      // Convert List<String> IP addrresses
      if (userDAO.getIpAddresses() != null) {
         // A non-null list replaces the stored addresses entirely rather than merging; an empty
         // list clears them.
         this.userIpAddresses.clear();
         for (String value : userDAO.getIpAddresses()) {
            CcUser2UserIpAddress ip = new CcUser2UserIpAddress();
            ip.setValue(value);
            this.userIpAddresses.add(ip);
         }
      }

      // Update attributes
      if (userDAO.getAttributes() != null) {
         // Same replace-not-merge rule as for the IP addresses.
         this.userAttributes.clear();
         for (Map.Entry<String, String> attr : userDAO.getAttributes().entrySet()) {
            CcUser2UserAttribute a = new CcUser2UserAttribute();
            a.setName(attr.getKey());
            a.setValue(attr.getValue());
            this.userAttributes.add(a);
         }
      }

   }

   /**
    * Return a List<CcUser2UserAttribute>.
    * 
    * @return List<CcUser2UserAttributes>
    */
   public List<CcUser2UserAttribute> getUserAttributeList() {

      // Returns the live list, not a copy; changes made by the caller alter this user.
      return this.userAttributes;
   }

   /**
    * Return a List<CcUser2UserIpAddress>
    * 
    * @return List<CcUser2UserIpAddress>
    */
   public List<CcUser2UserIpAddress> getUserIpAddressList() {

      // Live list, as for the attributes.
      return this.userIpAddresses;
   }

   /**
    * Return a List<CcUser2UserToken>.
    * 
    * @return List<CcUser2UserToken>
    */
   public List<CcUser2UserToken> getUserTokenList() {

      // Live list; note that removeAllTokens swaps it for a new one.
      return this.userTokens;
   }

   /**
    * Return the CcUser2UserSecurity section of the user.
    * 
    * @return CcUser2UserSecurity
    */
   public CcUser2UserSecurity getUserSecurity() {

      // The live security object; changes made through it alter this user's password.
      return this.userSecurity;
   }

   /**
    * Remove a user attribute by name.
    * 
    * @param propName
    *           the attribute name
    * 
    * @return true if removed
    */
   public boolean removeUserAttribute(String propName) {

      Iterator<CcUser2UserAttribute> i = this.userAttributes.iterator();
      while (i.hasNext()) {
         // Only the first match is removed; addUserAttribute relies on this to keep names unique.
         // A null name matches nothing.
         if (i.next().getName().equals(propName)) {
            i.remove();
            return true;
         }
      }

      return false;
   }

   /**
    * Remove a user token by id.
    * 
    * @param id
    *           the token id
    * 
    * @return true if removed
    */
   public boolean removeToken(String id) {

      Iterator<CcUser2UserToken> i = userTokens.iterator();
      while (i.hasNext()) {
         // As with attributes, only the first token with this id is removed.
         if (i.next().getId().equals(id)) {
            i.remove();
            return true;
         }
      }

      return false;
   }

   /**
    * Remove all Tokens of the user.
    */
   public void removeAllTokens() {

      // Assigns a new list rather than clearing, so a list obtained earlier from getUserTokenList
      // keeps the old tokens.
      this.userTokens = new ArrayList<CcUser2UserToken>();
   }

   /**
    * Add a token to the user.
    * 
    * @param id
    *           the Token id
    * @param tokenValue
    *           the Token value
    */
   public void addToken(String id, String tokenValue) {

      // Removing first keeps ids unique. A null id is stored as "" by setId but matches nothing
      // here, so repeated null ids add several empty-id tokens.
      this.removeToken(id);

      CcUser2UserToken t = new CcUser2UserToken();
      t.setId(id);
      t.setValue(tokenValue);
      this.userTokens.add(t);
   }

   /**
    * Add a attribute to the user.
    * 
    * @param propName
    *           the attribute name
    * @param value
    *           the attribute value
    */
   public void addUserAttribute(String propName, String value) {

      // Removing first keeps attribute names unique, so the name-keyed map built in toUserDAO
      // loses nothing.
      this.removeUserAttribute(propName);

      CcUser2UserAttribute prop = new CcUser2UserAttribute();
      prop.setName(propName);
      prop.setValue(value);

      this.userAttributes.add(prop);
   }

   /**
    * Add a attribute to the user.
    * 
    * @param prop
    *           the attribute as a CcUser2Property
    */
   public void addUserAttribute(CcUser2Property prop) {

      this.removeUserAttribute(prop.getName());

      CcUser2UserAttribute propAttr = new CcUser2UserAttribute();
      propAttr.setName(prop.getName());
      propAttr.setValue(prop.getValue());

      this.userAttributes.add(propAttr);
   }

   /**
    * Return a user attribute.
    * 
    * @param propName
    *           the attribute name
    * 
    * @return the attribute as CcUser2Property or null if attribute is not
    *         present
    */
   public CcUser2Property getUserAttribute(String propName) {

      for (CcUser2UserAttribute prop : this.userAttributes) {
         if (prop.getName().equals(propName)) {
            // A new property is returned, so changing it leaves the stored attribute as it is.
            // Only the first match is found.
            return new CcUser2Property(propName, prop.getValue());
         }
      }

      return null;
   }

   /**
    * Getter/Setter Methods.
    */

   @XmlAttribute(name = "id")
   public String getId() {

      return this.id;
   }

   public void setId(String id) {

      this.id = id;
   }

   @XmlAttribute(name = "name")
   public String getName() {

      return this.name;
   }

   public void setName(String name) {

      this.name = name;
   }

   @XmlAttribute(name = "description")
   public String getDescription() {

      return this.description;
   }

   public void setDescription(String description) {

      this.description = description;
   }

   @XmlAttribute(name = "active")
   public boolean isActive() {

      return this.isActive;
   }

   public void setActive(boolean active) {

      this.isActive = active;
   }

   /**
    * Creation timestamp.
    * 
    * @return the creation timestamp
    */
   @XmlAttribute(name = "created")
   public long getCreated() {

      return this.created;
   }

   public void setCreated(long created) {

      this.created = created;
   }

   /**
    * Last update timestamp.
    * 
    * @return the last update timestamp
    */
   @XmlAttribute(name = "lastupdate")
   public long getLastupdate() {

      return this.lastupdate;
   }

   public void setLastupdate(long lastupdate) {

      this.lastupdate = lastupdate;
   }

   /**
    * Timestamp until which the user is active.
    * 
    * @return the active-until timestamp
    */
   @XmlAttribute(name = "active-until")
   public long getActive_until() {

      return this.active_until;
   }

   public void setActive_until(long active_until) {

      this.active_until = active_until;
   }

   @XmlAttribute(name = "version")
   public float getVersion() {

      return this.version;
   }

   public void setVersion(float version) {

      this.version = version;
   }

   /**
    * Last login timestamp.
    * 
    * @return the last login timestamp
    */
   @XmlAttribute(name = "lastlogin")
   public long getLastlogin() {

      return this.lastlogin;
   }

   public void setLastlogin(long lastlogin) {

      this.lastlogin = lastlogin;
   }

   /**
    * Setter function for the hashed_value of the password.
    * 
    * @param hashedPassword
    *           the hashed password
    */
   @XmlTransient
   public void setHashedPassword(String hashedPassword) {

      // Replaces every password entry, including an unhashed one, with a single hashed entry.
      this.userSecurity.setPassword(hashedPassword);
   }

   protected String getHashedPassword() {

      return this.userSecurity.getHashedPassword();
   }

   /**
    * Method to convert the instance to an CcUser2UserDAO.
    * 
    * @return an CcUser2UserDAO
    * @throws CcUser2InvalidIdException
    * @throws CcUser2IllegalArgumentException
    */
   public CcUser2UserDAO toUserDAO() throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {

      String token = null;
      if (!this.userTokens.isEmpty()) {
         // Only the first token's value reaches the DAO; any further tokens and all token ids are
         // dropped.
         token = this.userTokens.get(0).getValue();
      }
      // The DAO constructor declares the invalid-id and illegal-argument exceptions passed on by
      // this method.
      CcUser2UserDAO userDAO = new CcUser2UserDAO(this.id, this.userSecurity.getHashedPassword(), token);

      userDAO.setActive(this.isActive);
      userDAO.setDescription(this.description);
      userDAO.setName(this.name);

      userDAO.setCreated(this.created);
      userDAO.setLastlogin(this.lastlogin);
      userDAO.setLastupdate(this.lastupdate);
      userDAO.setActive_until(this.active_until);

      userDAO.setVersion(this.version);

      Map<String, String> attrMap = new HashMap<String, String>();

      for (CcUser2UserAttribute uAttr : this.userAttributes) {
         // Keyed by name: if two attributes share a name the later one wins, and list order is
         // lost.
         attrMap.put(uAttr.getName(), uAttr.getValue());
      }

      List<String> ipList = new ArrayList<String>();
      for (CcUser2UserIpAddress ip : this.userIpAddresses) {
         ipList.add(ip.getValue());
      }

      userDAO.setAttributes(attrMap);
      userDAO.setIpAddresses(ipList);

      return userDAO;
   }
}
