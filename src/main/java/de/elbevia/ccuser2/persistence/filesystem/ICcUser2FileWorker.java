/*
 * Contract for storage back ends that persist role and user definitions keyed by realm id. It
 * covers directory handling, listing, existence checks, closing and backup. The lifecycle methods
 * init, shutdown and requiresFilesystem come from ICcUser2Handler.
 */
package de.elbevia.ccuser2.persistence.filesystem;

import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;
import de.elbevia.ccuser2.handler.ICcUser2Handler;
import de.elbevia.ccuser2.persistence.xmldata.CcUser2RoleDefinition;
import de.elbevia.ccuser2.persistence.xmldata.CcUser2UserDefinition;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javax.xml.bind.JAXBException;

public interface ICcUser2FileWorker extends ICcUser2Handler {

	public CcUser2RoleDefinition readRoleFromFile( CcUser2RealmId realmId ) throws JAXBException, IOException;

	public CcUser2UserDefinition readUserFromFile( CcUser2RealmId realmId ) throws JAXBException, IOException;

	public File writeRoleToFile( CcUser2RealmId realmId, final CcUser2RoleDefinition role ) throws JAXBException, IOException;

	public File writeUserToFile( CcUser2RealmId realmId, final CcUser2UserDefinition user ) throws JAXBException, IOException;

	/**
	 * Creates the directory relativPath/key for one realm id under the back end's base; the
	 * single-argument form creates relativPath itself.
	 */
	public boolean mkdir( CcUser2RealmId realmId, String relativPath );

	public boolean mkdir( String relativPath );

	/**
	 * Removes the realm id's directory under relativPath; the single-argument form removes
	 * relativPath itself.
	 */
	public boolean rmdir( CcUser2RealmId realmId, String relativPath );

	public boolean rmdir( String relativPath );

	public Collection<File> listFiles( String directory );

	public void initFileSystem() throws CcUser2PersistenceDataException;

	public File getRolesDirectory();

	public File getUserDirectory();

	public String getRolesDirectoryName();

	public String getUserDirectoryName();

	public boolean existsUser( CcUser2RealmId realmId );

	public boolean existsRole( CcUser2RealmId realmId );

	public void close();

	/**
	 * Returns the outcome as a boolean; I/O failures are thrown as IOException.
	 */
	public boolean backup( File file ) throws IOException;

}
