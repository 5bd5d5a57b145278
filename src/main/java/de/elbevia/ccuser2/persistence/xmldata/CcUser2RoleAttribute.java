/*
 * Binds one role attribute: its name and value as XML attributes, plus nested "attribute" property
 * elements. CcUser2PropertyContainer reads and rewrites those nested elements through getPropList.
 * Both setters store null as the empty string, so getName and getValue never return null.
 */
package de.elbevia.ccuser2.persistence.xmldata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class CcUser2RoleAttribute extends CcUser2PropertyContainer
{
	@Override
	protected List<CcUser2Property> getPropList()
	{
		return attributes;
	}

	private String name 								= "";
	private String value 								= "";

	@XmlElement(name = "attribute", namespace = "http://www.elbevia.de/2015/ccuser/V1", nillable = false, required = true)
	private List<CcUser2Property> attributes = new ArrayList<CcUser2Property>();

	@XmlAttribute(name = "name")
	public String getName()
	{
		return name;
	}

	public void setName(final String name)
	{
		this.name = name == null ? "" : name;
	}

	@XmlAttribute(name = "value")
	public String getValue()
	{
		return value;
	}

	public void setValue(final String value)
	{
		this.value = value == null ? "" : value;
	}
}
