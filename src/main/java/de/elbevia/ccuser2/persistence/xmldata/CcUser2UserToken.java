package de.elbevia.ccuser2.persistence.xmldata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The <token> XML Element.
 */
public class CcUser2UserToken extends CcUser2PropertyContainer {

   /**
    * The Token id.
    */
   private String                  id        = "";

   /**
    * The token value.
    */
   private String                  value     = "";

   /**
    * List of <token> XML Elements.
    */
   @XmlElement(name = "token", namespace = "http://www.vendor.example/2015/ccuser/V1", nillable = false, required = true)
   private List<CcUser2Property> tokens    = new ArrayList<CcUser2Property>();

   /**
    * Default constructor.
    */
   public CcUser2UserToken() {

      super();
   }

   /**
    * Method from base class CcUser2PropertyContainer.
    * 
    * @return List of CCUser2Property
    */
   @Override
   protected List<CcUser2Property> getPropList() {

      // Gives the base class the nested token elements of this token.
      return this.tokens;
   }

   /**
    * Getter/Setter Methods.
    */

   @XmlAttribute(name = "id")
   public String getId() {

      return this.id;
   }

   public void setId(String id) {

      // Null becomes "", so removeToken can call equals on every stored id; a token set with a
      // null id ends up with id "".
      this.id = (id != null) ? id : "";
   }

   @XmlAttribute(name = "value")
   public String getValue() {

      return this.value;
   }

   public void setValue(String value) {

      // Null becomes "", so the DAO built by toUserDAO gets "" rather than null for such a token.
      this.value = (value != null) ? value : "";
   }

}
