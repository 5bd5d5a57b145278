package de.elbevia.ccuser2.persistence.xmldata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The &lt;security&gt; XML element.
 */
public class CcUser2UserSecurity {

   /**
    * The &lt;password&gt; XML Elements.
    */
   @XmlElement(name = "password", namespace = "http://www.vendor.example/2015/ccuser/V1", nillable = false, required = true)
   private List<CcUser2UserPassword>     passwordObjectList = new ArrayList<CcUser2UserPassword>();

   /**
    * The &lt;password&gt; XML Element.
    */
   private CcUser2UserPassword            pwObj              = null;

   /**
    * Default constructor.
    */
   public CcUser2UserSecurity() {

      // A new object has an empty list, so this leaves pwObj null; the read methods call init
      // again once the list has been filled.
      this.init();
   }

   /**
    * Copy constructor.
    */
   public CcUser2UserSecurity(CcUser2UserSecurity securityObj) {

      // The list is copied but the password entries in it are shared with the source; init may
      // then replace both list and pwObj.
      this.pwObj = securityObj.getPasswordObject();
      this.passwordObjectList = new ArrayList<CcUser2UserPassword>(securityObj.getPasswordObjectList());

      this.init();
   }

   /**
    * Reduces the password list to a single entry, preferring an unhashed
    * password, and sets the current password object.
    */
   private void init() {

      // With several entries, the first one holding an unhashed value wins. If none has one, list
      // and pwObj stay as they were.
      if (this.passwordObjectList.size() > 1) {
         for (CcUser2UserPassword pw : this.passwordObjectList) {
            if (null != pw.getUnhashed_value()) {
               // The copy keeps only the unhashed value, so isUnhashed reports true afterwards.
               CcUser2UserPassword cleanPw = new CcUser2UserPassword();
               cleanPw.setUnhashed_value(pw.getUnhashed_value());
               this.passwordObjectList.clear();
               this.passwordObjectList.add(cleanPw);
               this.pwObj = cleanPw;
               break;
            }
         }
      }
      else if (this.passwordObjectList.size() == 1) {
         CcUser2UserPassword pw = this.passwordObjectList.get(0);
         if (null != pw.getUnhashed_value()) {
            CcUser2UserPassword cleanPw = new CcUser2UserPassword();
            cleanPw.setUnhashed_value(pw.getUnhashed_value());
            this.passwordObjectList.clear();
            this.passwordObjectList.add(cleanPw);
            this.pwObj = cleanPw;
         }
         else {
            // A hashed-only entry is kept as it is.
            this.pwObj = pw;
         }
      }
   }

   protected CcUser2UserPassword getPasswordObject() {

      return this.pwObj;
   }

   private List<CcUser2UserPassword> getPasswordObjectList() {

      return this.passwordObjectList;
   }

   /**
    * Return the hashed password.
    * 
    * @return hashed password
    */
   public String getHashedPassword() {

      // JAXB fills the list after the no-arg constructor has run, so the first read call does the
      // reduction.
      if (null == this.pwObj) {
         this.init();
      }

      return this.pwObj.getHashed_value();
   }

   /**
    * Return the unhashed password.
    * 
    * @return unhashed password
    */
   public String getUnhashedPassword() {

      if (null == this.pwObj) {
         this.init();
      }

      return this.pwObj.getUnhashed_value();
   }

   /**
    * Return true if user has a password definition.
    * 
    * @return true if user has a password definition
    */
   public boolean hasPasswordObject() {

      if (null == this.pwObj) {
         this.init();
      }

      // False when init found no single or unhashed entry to use.
      return this.pwObj != null;
   }

   /**
    * Return true if user has a unhashed password definition.
    * 
    * @return true if user has a unhashed password definition
    */
   public boolean isUnhashed() {

      if (null == this.pwObj) {
         this.init();
      }

      // True whenever no hashed value is set, even if the unhashed value is null too.
      return null == this.pwObj.getHashed_value();
   }

   /**
    * Setter for a hashed password.
    * 
    * @param hashedPassword
    *           the hashed password.
    */
   @XmlTransient
   public void setPassword(String hashedPassword) {

      // Replaces all entries with this single hashed entry. A null argument gives an entry with
      // both values null, which isUnhashed reports as unhashed.
      CcUser2UserPassword pw = new CcUser2UserPassword();
      pw.setHashed_value(hashedPassword);

      this.passwordObjectList.clear();
      this.passwordObjectList.add(pw);

      this.pwObj = pw;
   }

}
