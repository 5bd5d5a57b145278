/*
 * Holds one name/value pair that JAXB writes and reads as two XML attributes, and sorts pairs by
 * name. Both fields start as empty strings, so an element without one of the attributes leaves
 * that field at "".
 */
package de.elbevia.ccuser2.persistence.xmldata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A name/value pair, ordered by name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CcUser2Property implements Comparable<CcUser2Property> {

    @XmlAttribute(name = "name")
    private String name = "";

    @XmlAttribute(name = "value")
    private String value = "";

    /**
     * For JAXB.
     */
    CcUser2Property() {
    }

    public CcUser2Property(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int compareTo(CcUser2Property other) {
        // The comparison is case-sensitive and uses the name only, so two pairs with equal names
        // compare as 0 whatever their values. A null name given to the public constructor makes
        // this throw NullPointerException.
        return name.compareTo(other.name);
    }

}
