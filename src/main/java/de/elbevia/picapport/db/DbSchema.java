/*
 * Sets up the database schema for photos and directories on first use and leaves an existing
 * schema alone. createIfRequired checks each class separately, so a database that already has
 * Photo but lacks Directory only gets Directory added. Photo is created through a CREATE CLASS
 * command bound to a newly added cluster named photos. Its typed properties and a unique hash
 * index on the path are then defined. Directory gets a path, a photo count and a file date, with a
 * unique hash index on its path.
 */
package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.metadata.schema.OType;

/**
 * Owner of the schema. Every photo lives in the one cluster DEFAULT_CLUSTER_PHOTOS, so a bit of a
 * query BitSet is the cluster position of a photo record.
 */
public class DbSchema {

    public static final String DEFAULT_CLUSTER_PHOTOS = "photos";
    public static final String CLASS_PHOTO = "Photo";
    public static final String CLASS_DIRECTORY = "Directory";

    /**
     * Creates the classes, their properties and indexes if missing.
     */
    static void createIfRequired(ODatabaseDocumentTx db) {
        OSchema schema = db.getMetadata().getSchema();
        if (!schema.existsClass(CLASS_PHOTO)) {
            // The cluster must exist before the class is created so that the class can be bound to
            // it. The returned id goes into the command text.
            int clusterId = db.addCluster(DEFAULT_CLUSTER_PHOTOS);
            // The command's result is not needed, so it is closed at once.
            db.command("CREATE CLASS " + CLASS_PHOTO + " CLUSTER " + clusterId).close();
            // The class is read back from the schema because the command does not hand it back.
            OClass photo = db.getMetadata().getSchema().getClass(CLASS_PHOTO);
            photo.createProperty(Field.PHOTO_PATH.getName(), OType.STRING);
            photo.createProperty(Field.PHOTO_FILE_NAME.getName(), OType.STRING);
            photo.createProperty(Field.PHOTO_FOLDER.getName(), OType.STRING);
            // Creation and import dates are stored as DATETIME, while the file date is stored as a
            // LONG number.
            photo.createProperty(Field.PHOTO_CREATION_DATE.getName(), OType.DATETIME);
            photo.createProperty(Field.PHOTO_IMPORTED_DATE.getName(), OType.DATETIME);
            photo.createProperty(Field.PHOTO_FILE_DATE.getName(), OType.LONG);
            photo.createProperty(Field.PHOTO_LATITUDE.getName(), OType.DOUBLE);
            photo.createProperty(Field.PHOTO_LONGITUDE.getName(), OType.DOUBLE);
            photo.createProperty(Field.PHOTO_RATING.getName(), OType.INTEGER);
            photo.createProperty(Field.PHOTO_KEYWORDS.getName(), OType.STRING);
            photo.createProperty(Field.PHOTO_TITLE.getName(), OType.STRING);
            photo.createProperty(Field.PHOTO_THUMB.getName(), OType.BINARY);
            photo.createProperty(Field.PHOTO_SEARCH_TEXT.getName(), OType.STRING);
            // With a unique index on the path, inserting a second photo with the same path fails,
            // so each path maps to one record. A hash index serves exact lookups, not range scans.
            photo.createIndex(CLASS_PHOTO + "." + Field.PHOTO_PATH.getName(), OClass.INDEX_TYPE.UNIQUE_HASH_INDEX, Field.PHOTO_PATH.getName());
        }
        if (!schema.existsClass(CLASS_DIRECTORY)) {
            OClass dir = db.getMetadata().getSchema().createClass(CLASS_DIRECTORY);
            dir.createProperty(Field.DIRECTORY_PATH.getName(), OType.STRING);
            dir.createProperty(Field.DIRECTORY_PHOTO_COUNT.getName(), OType.INTEGER);
            dir.createProperty(Field.DIRECTORY_FILE_DATE.getName(), OType.LONG);
            // Directories follow the same rule: one record per path.
            dir.createIndex(CLASS_DIRECTORY + "." + Field.DIRECTORY_PATH.getName(), OClass.INDEX_TYPE.UNIQUE_HASH_INDEX, Field.DIRECTORY_PATH.getName());
        }
    }
}
