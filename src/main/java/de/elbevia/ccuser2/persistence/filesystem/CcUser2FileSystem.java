/*
 * Front end for role and user persistence. init picks an ICcUser2FileWorker and initialises it;
 * every other method delegates to that worker. On runtimes reported above 1.6, the worker class is
 * named by the configuration and loaded by reflection, with CcUser2SimpleFileWorker as the
 * fallback. On older runtimes the simple worker is always used. init must run before any
 * delegating method, since fileWorker is null until then. Backups and writes are synchronized on
 * this instance; reads and existence checks are not.
 */
package de.elbevia.ccuser2.persistence.filesystem;

import de.elbevia.ccuser2.CcUser2ConfigProperties;
import de.elbevia.ccuser2.CcUser2ManagerModel;
import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;
import de.elbevia.ccuser2.persistence.xmldata.CcUser2RoleDefinition;
import de.elbevia.ccuser2.persistence.xmldata.CcUser2UserDefinition;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javax.xml.bind.JAXBException;

import net.essc.util.GenLog;

/**
 * Creates/configures the file system structure, reads/writes role files and loads them into the memory
 */
public class CcUser2FileSystem {

	/**
	 * Null until init; every method except shutdown dereferences it without a check.
	 */
	private ICcUser2FileWorker			fileWorker	;
	private CcUser2ConfigProperties	props;

	public void init( final CcUser2ManagerModel mgrModel ) throws IOException {

		GenLog.dumpInfoMessage( "##### UserManagement file system config" );

		if ( mgrModel != null ) {
			this.props = mgrModel.getConfigProperties();
		} else {
			this.props = new CcUser2ConfigProperties();
		}

		// The first branch asks the configuration for a worker class. The other branch reuses the
		// current worker only if it is already a CcUser2SimpleFileWorker. On a first init the
		// field is null, so a new simple worker is created.
		if ( getJavaVersion() > 1.6 ) {

			GenLog.dumpDebugMessage( "CcUser2: java -version > 1.6" );
			// Java newer 1.6
			this.fileWorker = this.loadFileWorker();

		} else {

			// Java 1.6
			this.fileWorker = this.fileWorker instanceof CcUser2SimpleFileWorker ? this.fileWorker : new CcUser2SimpleFileWorker();

		}

		try {
			// Passes null as the handler's init object. Worker failures are rethrown as
			// IOException, the only checked exception init declares.
			this.fileWorker.init( mgrModel, null );
		} catch ( final CcUser2Exception e ) {
			throw new IOException( e );
		}

	}

	private static double getJavaVersion() {
		final String version = System.getProperty( "java.version" );
		// Keeps the text up to the second dot. "1.8.0_292" gives pos 1 and pos2 3, so "1.8"
		// becomes 1.8. "1.6.0_45" becomes 1.6, which is not above 1.6. "17" has no dot, so both
		// indexOf calls return -1 and the whole string gives 17.0.
		final int pos = version.indexOf( '.' );
		final int pos2 = version.indexOf( '.', pos + 1 );
		// versions like "17" have no second dot
		final int end = pos2 < 0 ? version.length() : pos2;
		return Double.parseDouble( version.substring( 0, end ) );
	}

	private ICcUser2FileWorker loadFileWorker() {
		final String fileWorkerClassPath = this.props.getFilesystemClass();
		Object fileworkerCandidateObject;
		try {
			// Needs a public no-argument constructor. An object that does not implement
			// ICcUser2FileWorker is dropped without logging and the fallback below is used.
			fileworkerCandidateObject = Class.forName( fileWorkerClassPath ).newInstance();

			if ( fileworkerCandidateObject instanceof ICcUser2FileWorker ) {
				return (ICcUser2FileWorker) fileworkerCandidateObject;
			}
		} catch ( final ClassNotFoundException e ) {
			GenLog.dumpErrorMessage( e.getLocalizedMessage() );
		} catch ( final InstantiationException e ) {
			GenLog.dumpErrorMessage( e.getLocalizedMessage() );
		} catch ( final IllegalAccessException e ) {
			GenLog.dumpErrorMessage( e.getLocalizedMessage() );
		}

		// Reached when loading fails with one of the caught exceptions, or when the class is of
		// the wrong type.
		return new CcUser2SimpleFileWorker();
	}

	public void shutdown() throws CcUser2Exception {

		if ( this.fileWorker != null ) {
			this.fileWorker.shutdown();
		}

	}

	/**
	 * Create a backup of data in directory
	 * 
	 * @throws IOException
	 */
	public synchronized boolean backup( final File backupFile ) throws IOException {
		// Synchronized so that two backups on this instance do not write the same target at once.
		return this.fileWorker.backup( backupFile );
	}

	/**
	 * Create directory
	 */
	public boolean mkdir( CcUser2RealmId realmId, final String relativPath ) {
		return this.fileWorker.mkdir( realmId, relativPath );
	}

	public synchronized File writeRoleToFile( CcUser2RealmId realmId, final CcUser2RoleDefinition role ) //
			throws JAXBException, IOException, CcUser2PersistenceDataException {

		// The worker's mkdir creates base/rolesDir/key when it is missing and returns true when it
		// already exists, so writing only happens once the role's own directory is there.
		if ( this.fileWorker.mkdir( realmId, this.fileWorker.getRolesDirectoryName() ) ) {
			try {
				return this.fileWorker.writeRoleToFile( realmId, role );
			} catch ( final JAXBException e ) {
				throw new CcUser2PersistenceDataException( e.getMessage() );
			} catch ( final IOException e ) {
				throw new CcUser2PersistenceDataException( e.getMessage() );
			}
		}

		// Reached when the directory could not be created; the message is the roles directory name
		// joined to the realm id's string form.
		throw new CcUser2PersistenceDataException( this.fileWorker.getRolesDirectoryName() + File.separator + realmId );

	}

	public synchronized File writeUserToFile( CcUser2RealmId realmId, final CcUser2UserDefinition user ) //
			throws JAXBException, IOException, CcUser2PersistenceDataException {

		if ( this.fileWorker.mkdir( realmId, this.fileWorker.getUserDirectoryName() ) ) {
			try {
				return this.fileWorker.writeUserToFile( realmId, user );
			} catch ( final JAXBException e ) {
				throw new CcUser2PersistenceDataException( e.getMessage() );
			} catch ( final IOException e ) {
				throw new CcUser2PersistenceDataException( e.getMessage() );
			}
		}

		throw new CcUser2PersistenceDataException( this.fileWorker.getUserDirectoryName() + File.separator + realmId );

	}

	/**
	 * Not synchronized, so a read can run while a write to the same file is in progress.
	 */
	public CcUser2RoleDefinition readRoleFromFile( CcUser2RealmId realmId ) throws JAXBException, IOException {
		return this.fileWorker.readRoleFromFile( realmId );
	}

	public CcUser2UserDefinition readUserFromFile( CcUser2RealmId realmId ) throws JAXBException, IOException {
		return this.fileWorker.readUserFromFile( realmId );
	}

	public Collection<File> listFiles( String directory ) {
		return this.fileWorker.listFiles( directory );
	}

	public File getRolesDirectory() {
		return this.fileWorker.getRolesDirectory();
	}

	public File getUserDirectory() {
		return this.fileWorker.getUserDirectory();
	}

	public String getRolesDirectoryName() {
		return this.fileWorker.getRolesDirectoryName();
	}

	public String getUserDirectoryName() {
		return this.fileWorker.getUserDirectoryName();
	}

	public boolean existsUser( CcUser2RealmId realmId ) {
		return this.fileWorker.existsUser( realmId );
	}

	public boolean existsRole( CcUser2RealmId realmId ) {
		return this.fileWorker.existsRole( realmId );
	}

	public boolean rmdir( CcUser2RealmId realmId, String relativPath ) {
		return this.fileWorker.rmdir( realmId, relativPath );
	}

}
