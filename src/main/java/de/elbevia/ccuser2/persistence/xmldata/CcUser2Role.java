/*
 * Holds one role as the JAXB-bound content of the role XML and converts it both ways with
 * CcUser2RoleDAO. The DAO constructor copies every scalar and wraps each member, permission,
 * negative permission and attribute string in its own element object. updateWithDAO merges a later
 * DAO into an existing role, changing only what that DAO supplies. toRoleDAO unwraps the four
 * lists back into plain string lists and a map. The list getters return the live lists, so changes
 * made through them appear in the next marshal or toRoleDAO call.
 */
package de.elbevia.ccuser2.persistence.xmldata;

import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.persistence.CcUser2RoleDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * The scalar fields are bound through the annotated getters further down, while the four lists are
 * bound directly through their fields. Each list is wrapped in its own container element, all in
 * the same namespace.
 */
class CcUser2Role
{
	/**
	 * Marshalled as an attributes element holding one attribute element per entry. Entries added
	 * through addRoleAttribute stay unique by name.
	 */
	@XmlElementWrapper(name = "attributes", namespace = "http://www.elbevia.de/2015/ccuser/V1")
	@XmlElement(name = "attribute", namespace = "http://www.elbevia.de/2015/ccuser/V1", nillable = false, required = true)
	private List<CcUser2RoleAttribute> roleAttributes = new ArrayList<CcUser2RoleAttribute>();

	@XmlElementWrapper(name = "permissions", namespace = "http://www.elbevia.de/2015/ccuser/V1")
	@XmlElement(name = "permission", namespace = "http://www.elbevia.de/2015/ccuser/V1", nillable = false, required = true)
	private List<CcUser2RolePermission> rolePermissions = new ArrayList<CcUser2RolePermission>();

	/**
	 * Negative permissions reuse the element name "permission". Only the wrapper element
	 * "not-permitted" tells them apart from the positive permissions list.
	 */
	@XmlElementWrapper(name = "not-permitted", namespace = "http://www.elbevia.de/2015/ccuser/V1")
	@XmlElement(name = "permission", namespace = "http://www.elbevia.de/2015/ccuser/V1", nillable = false, required = true)
	private List<CcUser2RoleNegativePermission> roleNegativePermissions = new ArrayList<CcUser2RoleNegativePermission>();

	@XmlElementWrapper(name = "members", namespace = "http://www.elbevia.de/2015/ccuser/V1")
	@XmlElement(name = "member", namespace = "http://www.elbevia.de/2015/ccuser/V1", nillable = false, required = true)
	private List<CcUser2RoleMember> roleMembers = new ArrayList<CcUser2RoleMember>();

	private String id = null;
	private String name = null;
	private String description = null;
	/**
	 * A new role is active unless a DAO or the XML says otherwise. The long and float fields start
	 * at zero, which updateWithDAO treats as "not set".
	 */
	private boolean isActive = true;
	private long created = 0;
	private long lastupdate = 0;
	private float version = 0;
	private long active_until = 0;

	/**
	 * create result object for JAXB
	 */
	public CcUser2Role()
	{
	}

	/**
	 * create File representation from DAO
	 * 
	 * @param dao
	 */
	public CcUser2Role(CcUser2RoleDAO dao)
	{
		id = dao.getId();
		name = dao.getName();
		description = dao.getDescription();
		// dao.isActive() returns an object, as the null test in updateWithDAO shows. It is unboxed
		// into the primitive here, so a DAO passed to this constructor must carry a value.
		isActive = dao.isActive();
		created = dao.getCreated();
		lastupdate = dao.getLastupdate();
		version = dao.getVersion();
		active_until = dao.getActive_until();

		// Each of the four lists is filled only when the DAO has one. A null DAO list leaves the
		// matching list empty, and the DAO's order is kept.
		if (dao.getMembers() != null)
		{
			for (String entry : dao.getMembers())
			{
				CcUser2RoleMember cmember = new CcUser2RoleMember();
				cmember.setValue(entry);
				roleMembers.add(cmember);
			}
		}

		ArrayList<String> permissions = dao.getPermissions();
		if (permissions != null)
		{
			for (String entry : permissions)
			{
				CcUser2RolePermission permission = new CcUser2RolePermission();
				permission.setValue(entry);
				rolePermissions.add(permission);
			}
		}

		ArrayList<String> negativePermissions = dao.getNegativePermissions();
		if (negativePermissions != null)
		{
			for (String entry : negativePermissions)
			{
				CcUser2RoleNegativePermission cnpermission = new CcUser2RoleNegativePermission();
				cnpermission.setValue(entry);
				roleNegativePermissions.add(cnpermission);
			}
		}

		if (dao.getAttributes() != null)
		{
			// Map keys are unique, so the attribute list gets one entry per name, in the map's
			// iteration order.
			for (Map.Entry<String, String> entry : dao.getAttributes().entrySet())
			{
				CcUser2RoleAttribute attribute = new CcUser2RoleAttribute();
				attribute.setName(entry.getKey());
				attribute.setValue(entry.getValue());
				roleAttributes.add(attribute);
			}
		}

	}

	/**
	 * @param dao to update values for (null and zero values are skipped)
	 */
	public void updateWithDAO(CcUser2RoleDAO dao)
	{
		// The id is always taken over, even when it is null, unlike the fields below.
		id = dao.getId();

		if (dao.getName() != null)
		{
			name = dao.getName();
		}

		if (dao.getDescription() != null)
		{
			description = dao.getDescription();
		}

		if (dao.isActive() != null)
		{
			isActive = dao.isActive();
		}

		// Zero means "not set" here, so created, lastupdate, version and active_until cannot be
		// reset to zero through this method.
		if (dao.getCreated() != 0)
		{
			created = dao.getCreated();
		}

		if (dao.getLastupdate() != 0)
		{
			lastupdate = dao.getLastupdate();
		}

		if (dao.getVersion() != 0)
		{
			version = dao.getVersion();
		}

		if (dao.getActive_until() != 0)
		{
			active_until = dao.getActive_until();
		}

		if (dao.getMembers() != null)
		{
			// Members get a new list while the other lists are cleared in place. A list taken
			// earlier from getRoleMemberList() keeps the old members.
			roleMembers = new ArrayList<CcUser2RoleMember>();
			for (String entry : dao.getMembers())
			{
				CcUser2RoleMember cmember = new CcUser2RoleMember();
				cmember.setValue(entry);
				roleMembers.add(cmember);
			}
		}

		ArrayList<String> permissions = dao.getPermissions();
		if (permissions != null)
		{
			// A non-null DAO list replaces the permissions as a whole, so an empty DAO list clears
			// them. A null DAO list keeps the current permissions.
			rolePermissions.clear();
			for (String entry : permissions)
			{
				CcUser2RolePermission permission = new CcUser2RolePermission();
				permission.setValue(entry);
				rolePermissions.add(permission);
			}
		}

		ArrayList<String> negativePermissions = dao.getNegativePermissions();
		if (negativePermissions != null)
		{
			roleNegativePermissions.clear();
			for (String entry : negativePermissions)
			{
				CcUser2RoleNegativePermission cnpermission = new CcUser2RoleNegativePermission();
				cnpermission.setValue(entry);
				roleNegativePermissions.add(cnpermission);
			}
		}

		if (dao.getAttributes() != null)
		{
			roleAttributes.clear();
			for (Map.Entry<String, String> entry : dao.getAttributes().entrySet())
			{
				CcUser2RoleAttribute attribute = new CcUser2RoleAttribute();
				attribute.setName(entry.getKey());
				attribute.setValue(entry.getValue());
				roleAttributes.add(attribute);
			}
		}
	}

	/**
	 * @return List containing CcUser2RoleAttribute elements
	 */
	public List<CcUser2RoleAttribute> getRoleAttributeList()
	{
		return this.roleAttributes;
	}

	/**
	 * Stops at the first attribute whose name matches and reports whether one was removed. Calling
	 * equals on item names never fails, because setName stores null as "".
	 */
	public boolean removeRoleAttribute(String name)
	{
		boolean removed = false;
		for (Iterator<CcUser2RoleAttribute> itr = roleAttributes.iterator(); itr.hasNext();)
		{
			if (itr.next().getName().equals(name))
			{
				itr.remove();
				removed = true;
				break;
			}
		}

		return removed;
	}

	/**
	 * Replaces rather than appends. For example, adding ("x","1") and then ("x","2") leaves a
	 * single x with value "2", moved to the end of the list.
	 */
	public void addRoleAttribute(String name, String value)
	{
		removeRoleAttribute(name); // remove an existing attribute with given name

		CcUser2RoleAttribute attribute = new CcUser2RoleAttribute();
		attribute.setName(name);
		attribute.setValue(value);
		roleAttributes.add(attribute);
	}

	/**
	 * Same replace-then-append behaviour as the name/value overload, but taking name and value
	 * from the property.
	 */
	public void addRoleAttribute(CcUser2Property prop)
	{
		removeRoleAttribute(prop.getName()); // remove an existing attribute with given name
		CcUser2RoleAttribute attribute = new CcUser2RoleAttribute();
		attribute.setName(prop.getName());
		attribute.setValue(prop.getValue());
		roleAttributes.add(attribute);
	}

	/**
	 * Returns a new CcUser2Property built from the first attribute with this name, or null when
	 * none matches. Changing the returned object does not change the role.
	 */
	public CcUser2Property getRoleAttribute(String name)
	{
		CcUser2Property prop = null;

		for (CcUser2RoleAttribute item : roleAttributes)
		{
			if (item.getName().equals(name))
			{
				prop = new CcUser2Property(name, item.getValue());
				break;
			}
		}

		return prop;
	}

	/**
	 * @return List containing CcUser2RolePermission elements
	 */
	public List<CcUser2RolePermission> getRolePermissionList()
	{
		return this.rolePermissions;
	}

	/**
	 * @return List containing CcUser2RoleNegativePermission elements
	 */
	public List<CcUser2RoleNegativePermission> getRoleNegativePermissionList()
	{
		return this.roleNegativePermissions;
	}

	/**
	 * @return List containing CcUser2RoleMember elements
	 */
	public List<CcUser2RoleMember> getRoleMemberList()
	{
		return this.roleMembers;
	}

	/**
	 * Clear all existing role permissions
	 */
	public void removeAllRolePermissions()
	{
		rolePermissions.clear();
	}

	/**
	 * Clear all existing negative role permissions
	 */
	public void removeAllNegativeRolePermissions()
	{
		roleNegativePermissions.clear();
	}

	/**
	 * @param value member id to add as role member
	 */
	public void addRoleMember(String value)
	{
		// There is no duplicate check, so the same id can be added twice. A later removeRoleMember
		// call removes both entries.
		CcUser2RoleMember cmember = new CcUser2RoleMember();
		cmember.setValue(value);
		roleMembers.add(cmember);
	}

	/**
	 * remove all existing members
	 */
	public void removeAllRoleMember()
	{
		roleMembers.clear();
	}

	/**
	 * Unlike removeRoleAttribute, this does not stop after a match, so it removes every member
	 * with the given id. The iterator's remove is used so the list can be changed while it is
	 * being walked.
	 */
	public void removeRoleMember(String value)
	{
		for (Iterator<CcUser2RoleMember> itr = roleMembers.iterator(); itr.hasNext();)
		{
			if (itr.next().getValue().equals(value))
			{
				itr.remove();
			}
		}
	}

	/**
	 * @param value member id to look for
	 * @return true, if member exists
	 */
	public boolean hasRoleMember(String value)
	{
		// Returns true on the first member whose id equals the given value, and false for an empty
		// list.
		for (CcUser2RoleMember member : roleMembers)
		{
			if (member.getValue().equals(value))
			{
				return true;
			}
		}
		return false;
	}

	@XmlAttribute(name = "id")
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	@XmlAttribute(name = "name")
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@XmlAttribute(name = "description")
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@XmlAttribute(name = "active")
	public boolean isActive()
	{
		return isActive;
	}

	public void setActive(boolean isActive)
	{
		this.isActive = isActive;
	}

	@XmlAttribute(name = "created")
	public long getCreated()
	{
		return created;
	}

	public void setCreated(long created)
	{
		this.created = created;
	}

	@XmlAttribute(name = "lastupdate")
	public long getLastupdate()
	{
		return lastupdate;
	}

	public void setLastupdate(long lastupdate)
	{
		this.lastupdate = lastupdate;
	}

	@XmlAttribute(name = "version")
	public float getVersion()
	{
		return version;
	}

	public void setVersion(float version)
	{
		this.version = version;
	}

	@XmlAttribute(name = "active-until")
	public long getActive_until()
	{
		return active_until;
	}

	public void setActive_until(long active_until)
	{
		this.active_until = active_until;
	}

	public CcUser2RoleDAO toRoleDAO() throws CcUser2IllegalArgumentException, CcUser2InvalidIdException
	{
		// The id is handed to the DAO constructor, which may throw the declared exceptions.
		// Everything else is copied after that.
		CcUser2RoleDAO dao = new CcUser2RoleDAO(id);
		dao.setActive(isActive);
		dao.setDescription(description);
		dao.setName(name);
		dao.setCreated(created);
		dao.setLastupdate(lastupdate);
		dao.setVersion(version);
		dao.setActive_until(active_until);

		// Attributes go into a HashMap, so list order is lost. If two entries share a name, the
		// one later in the list wins.
		Map<String, String> attributes = new HashMap<String, String>();
		for (CcUser2RoleAttribute attribute : roleAttributes)
		{
			attributes.put(attribute.getName(), attribute.getValue());
		}

		// Members, permissions and negative permissions are unwrapped in list order into new
		// lists, so the DAO does not share the role's element lists.
		List<String> members = new ArrayList<String>();
		for (CcUser2RoleMember roleMember : roleMembers)
		{
			members.add(roleMember.getValue());
		}

		List<String> permissions = new ArrayList<String>();
		for (CcUser2RolePermission rolePermission : rolePermissions)
		{
			permissions.add(rolePermission.getValue());
		}

		List<String> negativePermissions = new ArrayList<String>();
		for (CcUser2RoleNegativePermission negRolePermission : roleNegativePermissions)
		{
			negativePermissions.add(negRolePermission.getValue());
		}

		dao.setPermissions(permissions);
		dao.setNegativePermissions(negativePermissions);
		dao.setAttributes(attributes);
		dao.setMembers(members);

		return dao;
	}
}
