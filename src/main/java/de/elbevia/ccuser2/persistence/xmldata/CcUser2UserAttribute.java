package de.elbevia.ccuser2.persistence.xmldata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The <attribute> XML Element.
 */
public class CcUser2UserAttribute extends CcUser2PropertyContainer {

   /**
    * The attribute name.
    */
   private String                  name       = "";

   /**
    * The attribute value.
    */
   private String                  value      = "";

   /**
    * List of <attribute> XML Elements.
    */
   @XmlElement(name = "attribute", namespace = "http://www.vendor.example/2015/ccuser/V1", nillable = false, required = true)
   private List<CcUser2Property> attributes = new ArrayList<CcUser2Property>();

   /**
    * Default constructor.
    */
   public CcUser2UserAttribute() {

      super();
   }

   /**
    * Method from base class CcUser2PropertyContainer.
    * 
    * @return List of CcUser2Property
    */
   @Override
   protected List<CcUser2Property> getPropList() {

      // Gives the base class the nested attribute elements of this attribute.
      return this.attributes;
   }

   /**
    * Getter/Setter Methods.
    */

   @XmlAttribute(name = "name")
   public String getName() {

      return this.name;
   }

   public void setName(String name) {

      // Null becomes "", so the name lookups in CcUser2User can call equals on the stored name.
      this.name = (name != null) ? name : "";
   }

   @XmlAttribute(name = "value")
   public String getValue() {

      return this.value;
   }

   public void setValue(String value) {

      // Null becomes "", so toUserDAO never puts a null value into the attribute map.
      this.value = (value != null) ? value : "";
   }

}
