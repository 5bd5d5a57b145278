package de.elbevia.ccuser2.persistence.xmldata;

import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;
import de.elbevia.ccuser2.persistence.CcUser2RoleDAO;
import de.elbevia.ccuser2.persistence.filesystem.CcUser2FileSystem;

import java.io.File;
import java.io.IOException;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * JAXB base definition class for the main xml file structure
 *
 */
@XmlRootElement(name = "roledefinition", namespace  = "http://www.elbevia.de/2015/ccuser/V1")
public class CcUser2RoleDefinition
{
	/**
	 * All role data lives in this single element. The wrapper adds only the file association.
	 */
	@XmlElement(name = "role", namespace  = "http://www.elbevia.de/2015/ccuser/V1", nillable = false, required = true)
	private CcUser2Role role;

	/** associated file */
	@XmlTransient
	protected File file			= null;

	/**
	 * Needed by JAXB. It starts with an empty role, so the delegating getters never meet a null
	 * role.
	 */
	public CcUser2RoleDefinition()
	{
		this.role = new CcUser2Role();
	}

	/**
	 * @param dao importing DAO object
	 */
	public CcUser2RoleDefinition(CcUser2RoleDAO dao)
	{
		this.role = new CcUser2Role(dao);
	}

	public void setId(String id)
	{
		this.role.setId(id);
	}

	/**
	 * Update current object with new dao data
	 * @param dao
	 */
	public void updateWithDAO(CcUser2RoleDAO dao)
	{
		// Same rules as CcUser2Role.updateWithDAO: null and zero values leave the current data as
		// it is.
		this.role.updateWithDAO(dao);
	}

	/**
	 * create DAO from current role information
	 */
	public CcUser2RoleDAO toRoleDAO() throws CcUser2IllegalArgumentException, CcUser2InvalidIdException
	{
		return this.role.toRoleDAO();
	}

	/**
	 * @return CcUser2Role
	 * @throws CcUser2IllegalArgumentException
	 */
	public CcUser2Role getRole() throws CcUser2IllegalArgumentException
	{
		return this.role;
	}
	
	/**
	 * @return currently associated file
	 */
	@XmlTransient
	public File getFile()
	{
		return file;
	}
	
	/**
	 * Marked transient so id, name and the other values are written only inside the role element
	 * and not a second time on the root.
	 */
	@XmlTransient
	public String getId()
	{
		return role.getId();
	}
	
	@XmlTransient
	public String getName()
	{
		return role.getName();
	}
	
	public void setName(String name)
	{
		role.setName(name);
	}
	
	@XmlTransient
	public String getDescription()
	{
		return role.getDescription();
	}
	
	public void setDescription(String description)
	{
		role.setDescription(description);
	}
	
	@XmlTransient
	public long getCreated()
	{
		return role.getCreated();
	}

	public void setCreated(long created)
	{
		role.setCreated(created);
	}
	
	@XmlTransient
	public long getLastupdate()
	{
		return role.getLastupdate();
	}
	
	public void setLastupdate(long lastupdate)
	{
		role.setLastupdate(lastupdate);
	}
	
	@XmlTransient
	public long getActive_until()
	{
		return role.getActive_until();
	}
	
	public void removeAllRoleMember()
	{
		role.removeAllRoleMember();
	}

	public void removeAllRolePermissions()
	{
		role.removeAllRolePermissions();
	}

	public void removeAllNegativeRolePermissions()
	{
		role.removeAllNegativeRolePermissions();
	}

	/**
	 * Read a role definition from file
	 * 
	 * @param fs from which the file is created (path, etc.)
	 * @param id of the role
	 * @return role definition
	 */
	public static CcUser2RoleDefinition readFromFile(CcUser2FileSystem fs, CcUser2RealmId id) throws JAXBException, IOException
	{
		// The file system decides the path from the id. Whether the returned definition has a file
		// set depends on that call.
		return fs.readRoleFromFile(id);
	}

	/**
	 * write role definition to file
	 * 
	 * @param id
	 */
	public void writeToFile(CcUser2FileSystem fs, CcUser2RealmId id) throws JAXBException, IOException, CcUser2PersistenceDataException
	{
		File file = fs.writeRoleToFile(id, this);
		// Only the first write sets the associated file. Later writes never replace it; use
		// setFile to change it.
		if (this.file == null)
		{
			this.file = file;
		}
	}
	
	/**
	 * @param file to associate with this role definition
	 */
	public void setFile(File file)
	{
		this.file = file;
	}
}
