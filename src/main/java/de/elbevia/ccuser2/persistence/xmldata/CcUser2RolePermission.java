/*
 * Binds one granted role permission: its text sits in the "value" attribute. Nested "permission"
 * property elements are handed to CcUser2PropertyContainer through getPropList. setValue stores
 * null as the empty string, so getValue never returns null.
 */
package de.elbevia.ccuser2.persistence.xmldata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class CcUser2RolePermission extends CcUser2PropertyContainer
{
	@Override
	protected List<CcUser2Property> getPropList()
	{
		return permission;
	}

	private String value								= "";
	
	@XmlElement(name = "permission", namespace = "http://www.elbevia.de/2015/ccuser/V1", nillable = false, required = true)
	private List<CcUser2Property> permission = new ArrayList<CcUser2Property>();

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
