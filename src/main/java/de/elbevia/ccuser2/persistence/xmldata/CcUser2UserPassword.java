package de.elbevia.ccuser2.persistence.xmldata;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The &lt;password&gt; XML Element.
 */
class CcUser2UserPassword {

   /**
    * The password.
    */
   private String unhashed_value = null;
   /**
    * Either value may be null. CcUser2UserSecurity prefers an entry with an unhashed value and
    * treats a null hashed value as unhashed.
    */
   private String hashed_value   = null;

   /**
    * Getter/Setter Methods.
    */

   /**
    * @return the unhashed_value
    */
   @XmlAttribute(name = "unhashed-value")
   public String getUnhashed_value() {

      return unhashed_value;
   }

   /**
    * @param unhashed_value
    *           the unhashed_value to set
    */
   public void setUnhashed_value(String unhashed_value) {

      this.unhashed_value = unhashed_value;
   }

   /**
    * @return the hashed_value
    */
   @XmlAttribute(name = "hashed-value")
   public String getHashed_value() {

      return hashed_value;
   }

   /**
    * @param hashed_value
    *           the hashed_value to set
    */
   public void setHashed_value(String hashed_value) {

      this.hashed_value = hashed_value;
   }

}
