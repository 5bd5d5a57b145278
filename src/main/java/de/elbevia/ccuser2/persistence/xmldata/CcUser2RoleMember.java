/*
 * Binds one role member, whose id is the XML attribute "id". Nested "member" elements hold
 * properties that CcUser2PropertyContainer manages through getPropList. setValue stores null as
 * "", so CcUser2Role can compare member ids with equals.
 */
package de.elbevia.ccuser2.persistence.xmldata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class CcUser2RoleMember extends CcUser2PropertyContainer
{
	@Override
	protected List<CcUser2Property> getPropList()
	{
		return member;
	}

	private String value								= "";
	
	@XmlElement(name = "member", namespace = "http://www.elbevia.de/2015/ccuser/V1", nillable = false, required = true)
	private List<CcUser2Property> member = new ArrayList<CcUser2Property>();

	@XmlAttribute(name = "id")
	public String getValue()
	{
		return value;
	}

	public void setValue(final String value)
	{
		this.value = value == null ? "" : value;
	}
}
