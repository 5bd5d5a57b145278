package de.elbevia.ccuser2.persistence.xmldata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The <ip-address> XML element.
 */
public class CcUser2UserIpAddress extends CcUser2PropertyContainer {

   /**
    * The IP address.
    */
   private String                  value     = "";

   /**
    * List of <ip-address> XML Elements.
    */
   @XmlElement(name = "ip-address", namespace = "http://www.vendor.example/2015/ccuser/V1", nillable = false, required = true)
   private List<CcUser2Property> ipAddress = new ArrayList<CcUser2Property>();

   /**
    * Default constructor.
    */
   public CcUser2UserIpAddress() {

      super();
   }

   /**
    * Method from base class CcUser2PropertyContainer.
    * 
    * @return List of CCUser2Property
    */
   @Override
   protected List<CcUser2Property> getPropList() {

      // Gives the base class the nested ip-address elements of this entry.
      return this.ipAddress;
   }

   /**
    * Getter/Setter Methods.
    */

   /**
    * @return the IP address
    */
   @XmlAttribute(name = "value")
   public String getValue() {

      return this.value;
   }

   /**
    * @param value
    *           the IP address
    */
   public void setValue(String value) {

      // Null becomes "", so toUserDAO never adds a null to the DAO's IP list.
      this.value = (value != null) ? value : "";
   }

}
