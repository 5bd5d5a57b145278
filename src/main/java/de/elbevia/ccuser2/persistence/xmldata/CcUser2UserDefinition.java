package de.elbevia.ccuser2.persistence.xmldata;

import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;
import de.elbevia.ccuser2.persistence.CcUser2UserDAO;
import de.elbevia.ccuser2.persistence.filesystem.CcUser2FileSystem;

import java.io.File;
import java.io.IOException;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A CcUser2UserDefinition represents a user in the user realm. It is used as
 * root element for JAXB.
 */

@XmlRootElement(name = "userdefinition", namespace = "http://www.vendor.example/2015/ccuser/V1")
public class CcUser2UserDefinition {

   /**
    * The encapsulated user object.
    */
   @XmlElement(name = "user", namespace = "http://www.vendor.example/2015/ccuser/V1", nillable = false, required = true)
   private CcUser2User user = new CcUser2User();

   /**
    * The File to read/write the data from/into.
    */
   @XmlTransient
   protected File      file = null;

   /**
    * Default constructor.
    */
   public CcUser2UserDefinition() {

      this.user = new CcUser2User();

   }

   /**
    * Constructor bases on a CcUser2UserDAO.
    * 
    * @param userDAO
    * 
    */
   public CcUser2UserDefinition(CcUser2UserDAO userDAO) {

      // The file reference stays null until writeToFile or setFile assigns one.
      this.user = new CcUser2User(userDAO);
   }

   /**
    * Update this object with data from the CcUser2UserDAO object.
    *
    * @param userDAO
    *           the data to update the object
    */
   public void updateWithDAO(CcUser2UserDAO userDAO) {
      // Null and zero values in the DAO leave the stored ones as they are; password and tokens are
      // not changed.
      this.user.updateWithDAO(userDAO);
   }

   /**
    * Method to convert the instance to a CcUser2UserDAO.
    * 
    * @return an CcUser2UserDAO
    * @throws CcUser2IllegalArgumentException
    * @throws CcUser2InvalidIdException
    */
   public CcUser2UserDAO toUserDAO() throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {

      // Only the first token's value survives the conversion.
      return this.user.toUserDAO();
   }

   /**
    * Add a token to the user definitiion.
    * 
    * @param id
    *           the token id
    * @param value
    *           the token value
    */
   public void addToken(String id, String value) {

      // Replaces any existing token with the same id.
      this.user.addToken(id, value);
   }

   /**
    * XmlTransient funcions
    */

   @XmlTransient
   public CcUser2UserSecurity getUserSecurity() {

      return this.user.getUserSecurity();
   }

   /**
    * Id, name, description and timestamps are written as attributes of the nested user element;
    * XmlTransient keeps them from appearing a second time on the root.
    */
   @XmlTransient
   public String getId() {

      return this.user.getId();
   }

   public void setId(String id) {

      this.user.setId(id);
   }

   @XmlTransient
   public String getName() {

      return this.user.getName();
   }

   public void setName(String name) {

      this.user.setName(name);
   }

   @XmlTransient
   public String getDescription() {

      return this.user.getDescription();
   }

   public void setDescription(String description) {

      this.user.setDescription(description);
   }

   /**
    * Replaces the user's token list, so lists obtained earlier from the user keep the old tokens.
    */
   public void removeAllTokens() {

      this.user.removeAllTokens();
   }

   /**
    * Creation timestamp.
    * 
    * @return the creation timestamp
    */
   @XmlTransient
   public long getCreated() {

      return this.user.getCreated();
   }

   public void setCreated(long created) {

      this.user.setCreated(created);
   }

   /**
    * Last update timestamp.
    * 
    * @return the last update timestamp
    */
   @XmlTransient
   public long getLastupdate() {

      return this.user.getLastupdate();
   }

   public void setLastupdate(long lastupdate) {

      this.user.setLastupdate(lastupdate);
   }

   /**
    * Timestamp until which the user is active.
    * 
    * @return the active-until timestamp
    */
   @XmlTransient
   public long getActive_until() {

      return this.user.getActive_until();
   }

   /**
    * Setter function for the hashed_value of the password.
    * 
    * @param hashedPassword
    *           the hashed password
    */
   @XmlTransient
   public void setHashedPassword(String hashedPassword) {

      // Drops any unhashed password entry as well.
      this.user.setHashedPassword(hashedPassword);
   }

   /**
    * Getter function for the users owner object,
    * 
    * @return the user object
    */
   public CcUser2User getUser() {

      // Returns the wrapped user itself; changes to it are written out with this definition.
      return this.user;
   }

   /**
    * XmlTransient getter function. Getter function for the {@link File} with
    * which the user is used.
    * 
    * @return the file object
    */
   @XmlTransient
   public File getFile() {

      return this.file;
   }

   /**
    * Static function to read the user data from a File.
    * 
    * @param fileSystem
    * @param userRealmId
    * 
    * @return the read user data.
    * @throws JAXBException
    * @throws IOException
    */
   public static CcUser2UserDefinition readFromFile(CcUser2FileSystem fileSystem, CcUser2RealmId userRealmId) throws JAXBException, IOException {

      // Locating and parsing the file are left entirely to the file system object.
      return fileSystem.readUserFromFile(userRealmId);
   }

   /**
    * Function to write the user data to a File. If this object has no File
    * associated yet this will also be done here.
    * 
    * @param fileSystem
    * @param userRealmId
    * 
    * @throws JAXBException
    * @throws IOException
    * @throws CcUser2PersistenceDataException
    */
   public void writeToFile(CcUser2FileSystem fileSystem, CcUser2RealmId userRealmId) throws JAXBException, IOException, CcUser2PersistenceDataException {

      // The data is written on every call, but the file reference is set only on the first, so a
      // different File returned later is not stored.
      File newFile = fileSystem.writeUserToFile(userRealmId, this);
      if (this.file == null) {
         this.file = newFile;
      }
   }

   /**
    * Set the {@link File} to get the data from the file system.
    *
    * @param f
    */
   public void setFile(File f) {

      // Overwrites the file reference unconditionally, unlike writeToFile.
      this.file = f;
   }
}
