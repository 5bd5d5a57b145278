/*
 * File-system implementation of ICcUser2FileWorker that stores each role and user as JAXB XML.
 * Paths follow base/dir/key/key.xml, where base is the canonical user data path from the
 * configuration, dir is the configured roles or users directory name, and key is the realm id's
 * key. init resolves these paths and creates both top directories. The read, write, exists, mkdir
 * and rmdir methods all build their paths from the same fields. backup renames any earlier archive
 * with a time prefix, then zips the whole user data tree into the target.
 */
package de.elbevia.ccuser2.persistence.filesystem;

import com.google.common.io.Files;

import de.elbevia.ccuser2.CcUser2ConfigProperties;
import de.elbevia.ccuser2.CcUser2ManagerModel;
import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;
import de.elbevia.ccuser2.persistence.xmldata.CcUser2RoleDefinition;
import de.elbevia.ccuser2.persistence.xmldata.CcUser2UserDefinition;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import net.essc.util.GenLog;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;

public class CcUser2SimpleFileWorker implements ICcUser2FileWorker {

	private CcUser2ConfigProperties	props;

	private final static String		XML_FILE_EXTENSION		= ".xml";
	/**
	 * RegexFileFilter matches the whole file name, so "admin.xml" is listed and "admin.xml.bak" is
	 * not.
	 */
	private final static String		XML_FILE_FILTER_REGEX	= "^(.*?.xml)";

	private String					rolesDirectoryName, userDirectoryName;
	private File					roles_directory, users_directory;

	/**
	 * Defaults to the working directory; init replaces it with the canonical configured path.
	 */
	private String					base_path	= ".";

	@Override
	public void init( CcUser2ManagerModel model, Object initObject ) throws CcUser2Exception {

		if ( model != null ) {
			this.props = model.getConfigProperties();
		} else {
			this.props = new CcUser2ConfigProperties();
		}

		this.rolesDirectoryName = this.props.getRole_dir();
		this.userDirectoryName = this.props.getUser_dir();

		try {
			// Canonicalising resolves "." and ".." segments. An IOException from it is turned into
			// a bare CcUser2Exception, and the cause is not kept.
			this.base_path = this.props.getUserDataPath().getCanonicalFile().toString();

			this.roles_directory = new File( this.base_path + File.separator + this.rolesDirectoryName );
			this.users_directory = new File( this.base_path + File.separator + this.userDirectoryName );

		} catch ( IOException e ) {
			throw new CcUser2Exception();
		}

		GenLog.dumpInfoMessage( "Base path: " + this.base_path );
		GenLog.dumpInfoMessage( "roles dir: " + this.rolesDirectoryName );
		GenLog.dumpInfoMessage( "users dir: " + this.userDirectoryName + "\n" );

		this.initFileSystem();

	}

	@Override
	public void initFileSystem() throws CcUser2PersistenceDataException {

		this.roles_directory = new File( this.base_path + File.separator + this.rolesDirectoryName );
		this.users_directory = new File( this.base_path + File.separator + this.userDirectoryName );

		GenLog.dumpDebugMessage( this.roles_directory + " created" );
		GenLog.dumpDebugMessage( this.users_directory + " created" );

		// Creates only what is missing; an existing directory is left alone. A failed creation
		// throws CREATE_FAILED with the absolute path.
		if ( !this.roles_directory.exists() && !this.roles_directory.isDirectory() ) {
			if ( !this.mkdir( this.rolesDirectoryName ) ) {
				throw new CcUser2PersistenceDataException(//
						CcUser2PersistenceDataException.CREATE_FAILED, this.roles_directory.getAbsolutePath() );
			}
		}

		if ( !this.users_directory.exists() && !this.users_directory.isDirectory() ) {
			if ( !this.mkdir( this.userDirectoryName ) ) {
				throw new CcUser2PersistenceDataException(//
						CcUser2PersistenceDataException.CREATE_FAILED, this.users_directory.getAbsolutePath() );
			}
		}

	}

	@Override
	public boolean requiresFilesystem() {
		return true;
	}

	@Override
	public void shutdown() throws CcUser2Exception {
		this.close();
	}

	/**
	 * Nothing to do here
	 */
	@Override
	public void close() {

	}

	/**
	 * Create a backup of data in directory
	 * 
	 * @throws IOException
	 */
	@Override
	public synchronized boolean backup( File backupFile ) throws IOException {

		// A bare name such as "users.zip" has no parent. With base "/srv/data" it is then placed
		// in "/srv", giving "/srv/users.zip".
		String targetDir = backupFile.getParent();

		File targetFile;
		if ( targetDir == null ) {
			targetDir = new File( this.base_path ).getParent();
			targetFile = new File( targetDir + File.separator + backupFile.getName() );
		}
		else {
			targetFile = backupFile;
		}

		// An existing "/srv/users.zip" becomes "/srv/<current millis>_users.zip", so earlier
		// backups are kept, not overwritten.
		if ( targetFile.exists() ) {
			// Keep an existing backup under a timestamped name
			Files.move(
					targetFile, new File(
							targetDir + File.separator + System.currentTimeMillis() + "_"
									+ targetFile.getName() ) );
		}

		FileOutputStream backupFileOutputStream = null;
		BufferedOutputStream backupOutputStream = null;
		ZipArchiveOutputStream backupZipOutputStream = null;

		try {

			backupFileOutputStream = new FileOutputStream( targetFile );
			backupOutputStream = new BufferedOutputStream( backupFileOutputStream );

			// Create a ZipOutputStream to write the data as bytes to the target file
			backupZipOutputStream = new ZipArchiveOutputStream( backupOutputStream );
			// The root entry is named after the data directory itself, so every entry in the
			// archive sits under that folder name.
			CcUser2SimpleFileWorker.addFileToZip(
					backupZipOutputStream, this.props.getUserDataPath().getAbsolutePath(), "" );

		} finally {

			// Close the streams
			if ( backupZipOutputStream != null ) {
				// finish writes the ZIP central directory; without it the archive is unreadable.
				// It is not run if the zip stream was never created.
				backupZipOutputStream.finish();
				backupZipOutputStream.close();
			}
			if ( backupOutputStream != null ) {
				backupOutputStream.close();
			}
			if ( backupFileOutputStream != null ) {
				backupFileOutputStream.close();
			}

		}

		return true;

	}

	/**
	 * Adds the file, or the folder with all its children, to the ZIP stream
	 */
	private static void addFileToZip( ZipArchiveOutputStream zipOutputStream, String filePath, String parent ) //
			throws IOException {

		File file = new File( filePath );

		// Example for data "/srv/data" holding roles/admin/admin.xml: the entries are "data",
		// "data/roles", "data/roles/admin" and "data/roles/admin/admin.xml".
		String entryName = parent + file.getName();

		// add ZIP entry to output stream
		zipOutputStream.putArchiveEntry( new ZipArchiveEntry( file, entryName ) );

		if ( file.isFile() ) {

			FileInputStream fileInputStream = null;

			try {

				// transfer bytes from the file to the ZIP file
				fileInputStream = new FileInputStream( file );
				IOUtils.copy( fileInputStream, zipOutputStream );

				// complete the entry
				zipOutputStream.closeArchiveEntry();

			} finally {

				// close FileInputStream for each file
				if ( fileInputStream != null ) {
					fileInputStream.close();
				}

			}

		} else {

			// it's a folder, so close the ZIP entry
			zipOutputStream.closeArchiveEntry();

			// now add all children inside the current folder to the ZIP file
			final File[] children = file.listFiles();

			// listFiles returns null on an I/O error or for a non-directory; such a folder is
			// archived as an empty entry.
			if ( children != null ) {

				for ( final File child : children ) {

					CcUser2SimpleFileWorker.addFileToZip( zipOutputStream, child.getAbsolutePath(), entryName + "/" );

				}

			}

		}

	}

	@Override
	public boolean mkdir( CcUser2RealmId realmId, String directoryName ) {

		// For realm key "admin" and directory "roles" this is base/roles/admin. True if the path
		// already exists, even as a plain file.
		File mkDir = new File(
				this.base_path + File.separator + directoryName + File.separator + realmId.getKey() );

		if ( mkDir.exists() ) {
			return true;
		} else {
			return mkDir.mkdirs();
		}

	}

	@Override
	public boolean mkdir( String relativPath ) {

		File mkDir = new File( this.base_path + File.separator + relativPath );

		if ( mkDir.exists() ) {
			return true;
		} else {
			return mkDir.mkdirs();
		}

	}

	/**
	 * Unmarshals without DTD and external entity processing
	 */
	private static Object unmarshalSafely( Unmarshaller unmarshaller, FileInputStream fileInStream ) throws JAXBException {
		try {
			// Turning off DTD support and external entities means a file's DOCTYPE declarations
			// and external entity references are not processed during unmarshalling.
			XMLInputFactory factory = XMLInputFactory.newFactory();
			factory.setProperty( XMLInputFactory.SUPPORT_DTD, Boolean.FALSE );
			factory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE );
			return unmarshaller.unmarshal( factory.createXMLStreamReader( fileInStream ) );
		} catch ( XMLStreamException e ) {
			// Wrapped so callers see only JAXBException for any parse failure.
			throw new JAXBException( e );
		}
	}

	@Override
	public CcUser2RoleDefinition readRoleFromFile( CcUser2RealmId realmId ) throws JAXBException, IOException {

		// roles_directory already includes the base path, so this resolves to
		// base/roles/key/key.xml.
		File roleFile = new File(
				this.roles_directory + File.separator + realmId.getKey() + File.separator + realmId.getKey()
						+ CcUser2SimpleFileWorker.XML_FILE_EXTENSION );

		// Throws FileNotFoundException when the file is missing, and IOException when the path is
		// a directory or unreadable.
		FileInputStream fileInStream = FileUtils.openInputStream( roleFile );

		CcUser2RoleDefinition role;
		try {
			// A new JAXBContext is built on every read; nothing is cached between calls.
			JAXBContext ctx = JAXBContext.newInstance( CcUser2RoleDefinition.class );
			Unmarshaller unmarshaller = ctx.createUnmarshaller();

			role = (CcUser2RoleDefinition) unmarshalSafely( unmarshaller, fileInStream );
		} finally {
			fileInStream.close();
		}

		// Records the source file on the definition so callers can tell where it came from.
		role.setFile( roleFile );
		return role;

	}

	@Override
	public CcUser2UserDefinition readUserFromFile( CcUser2RealmId realmId ) throws JAXBException, IOException {

		File userFile = new File(
				this.users_directory + File.separator + realmId.getKey() + File.separator + realmId.getKey()
						+ CcUser2SimpleFileWorker.XML_FILE_EXTENSION );

		FileInputStream fileInStream = FileUtils.openInputStream( userFile );

		CcUser2UserDefinition user;
		try {
			final JAXBContext ctx = JAXBContext.newInstance( CcUser2UserDefinition.class );
			final Unmarshaller unmarshaller = ctx.createUnmarshaller();

			user = (CcUser2UserDefinition) unmarshalSafely( unmarshaller, fileInStream );
		} finally {
			fileInStream.close();
		}
		user.setFile( userFile );

		return user;

	}

	@Override
	public File getRolesDirectory() {
		return this.roles_directory;
	}

	@Override
	public File getUserDirectory() {
		return this.users_directory;
	}

	@Override
	public String getRolesDirectoryName() {
		return this.rolesDirectoryName;
	}

	@Override
	public String getUserDirectoryName() {
		return userDirectoryName;
	}

	@Override
	public boolean existsUser( CcUser2RealmId realmId ) {

		File userFile = new File(
				this.users_directory + File.separator + realmId.getKey() + File.separator + realmId.getKey()
						+ CcUser2SimpleFileWorker.XML_FILE_EXTENSION );

		// True when anything exists at the path, whether a file or a directory.
		return userFile.exists() || userFile.isDirectory();

	}

	@Override
	public boolean existsRole( CcUser2RealmId realmId ) {

		File roleFile = new File(
				this.roles_directory + File.separator + realmId.getKey() + File.separator + realmId.getKey()
						+ CcUser2SimpleFileWorker.XML_FILE_EXTENSION );

		return roleFile.exists() || roleFile.isDirectory();

	}

	/**
	 * @param directory
	 *            directory below the base path to search
	 * @return all XML files in the directory and its subdirectories
	 */
	@Override
	public Collection<File> listFiles( String directory ) {

		// DirectoryFileFilter.DIRECTORY makes the search descend into every subdirectory, so it
		// finds each key/key.xml below the given directory.
		return FileUtils.listFiles(
				new File( this.base_path + File.separator + directory ),
				new RegexFileFilter( CcUser2SimpleFileWorker.XML_FILE_FILTER_REGEX ), DirectoryFileFilter.DIRECTORY
				);

	}

	@Override
	public File writeRoleToFile( CcUser2RealmId realmId, final CcUser2RoleDefinition role )

			throws JAXBException, IOException {

		// Same path as readRoleFromFile builds, but assembled from base_path and the name instead
		// of roles_directory.
		File roleFile = new File(
				this.base_path + File.separator + this.rolesDirectoryName + File.separator + realmId.getKey()
						+ File.separator + realmId.getKey() + CcUser2SimpleFileWorker.XML_FILE_EXTENSION );

		// openOutputStream creates any missing parent directories and truncates an existing file,
		// so a write replaces the whole role.
		FileOutputStream fileOutStream = FileUtils.openOutputStream( roleFile );

		try {
			final JAXBContext ctx = JAXBContext.newInstance( CcUser2RoleDefinition.class );
			final Marshaller marshaller = ctx.createMarshaller();
			marshaller.setProperty( Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE );
			marshaller.marshal( role, fileOutStream );
		} finally {
			fileOutStream.close();
		}

		return roleFile;

	}

	@Override
	public File writeUserToFile( CcUser2RealmId realmId, final CcUser2UserDefinition user )

			throws JAXBException, IOException {

		File userFile = new File(
				this.base_path + File.separator + this.userDirectoryName + File.separator + realmId.getKey()
						+ File.separator + realmId.getKey() + CcUser2SimpleFileWorker.XML_FILE_EXTENSION );

		FileOutputStream fileOutStream = FileUtils.openOutputStream( userFile );

		try {
			final JAXBContext ctx = JAXBContext.newInstance( CcUser2UserDefinition.class );
			final Marshaller marshaller = ctx.createMarshaller();
			// No JAXB_FORMATTED_OUTPUT here, so user XML is written unindented, unlike role XML.
			marshaller.marshal( user, fileOutStream );
		} finally {
			fileOutStream.close();
		}

		return userFile;

	}

	@Override
	public boolean rmdir( CcUser2RealmId realmId, String relativPath ) {

		// Deletes base/relativPath/key with all its contents. deleteQuietly returns false instead
		// of throwing when the path is missing or deletion fails.
		return FileUtils.deleteQuietly(
				new File(
						this.base_path + File.separator + relativPath + File.separator + realmId.getKey() ) );

	}

	@Override
	public boolean rmdir( final String relativPath ) {

		return FileUtils.deleteQuietly( new File( this.base_path + File.separator + relativPath ) );

	}

}
