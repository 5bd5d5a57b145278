package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.record.impl.ODocument;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * A photo record of the database.
 */
public class Photo {

    private final ODocument doc;

    public Photo(ODocument doc) {
        this.doc = doc;
    }

    /** The stored thumbnail JPEG, or null if the record has none. */
    public byte[] getThumb() {
        return doc.field(Field.PHOTO_THUMB.getName());
    }

    public File getFile() {
        return new File((String) doc.field(Field.PHOTO_PATH.getName()));
    }

    /**
     * Adds the metadata to target: fileName, folder, creationDate, importedDate (yyyy-MM-dd
     * HH:mm:ss), and when present latitude, longitude, rating, keywords, title.
     */
    public JSONObject toJSON(JSONObject target) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        target.put(Field.PHOTO_FILE_NAME.getName(), (String) doc.field(Field.PHOTO_FILE_NAME.getName()));
        target.put(Field.PHOTO_FOLDER.getName(), (String) doc.field(Field.PHOTO_FOLDER.getName()));
        target.put(Field.PHOTO_CREATION_DATE.getName(), df.format((Date) doc.field(Field.PHOTO_CREATION_DATE.getName())));
        target.put(Field.PHOTO_IMPORTED_DATE.getName(), df.format((Date) doc.field(Field.PHOTO_IMPORTED_DATE.getName())));
        for (Field f : new Field[] { Field.PHOTO_LATITUDE, Field.PHOTO_LONGITUDE, Field.PHOTO_RATING, Field.PHOTO_KEYWORDS, Field.PHOTO_TITLE }) {
            Object value = doc.field(f.getName());
            if (value != null) {
                target.put(f.getName(), value);
            }
        }
        return target;
    }
}
