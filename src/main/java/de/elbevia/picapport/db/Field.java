package de.elbevia.picapport.db;

/**
 * Properties of the records in the database: the photo class (PHOTO_*) and the directory class
 * (DIRECTORY_*).
 */
public enum Field {
    /** Canonical path of the photo file (String, unique). */
    PHOTO_PATH("path"),
    /** File name (String). */
    PHOTO_FILE_NAME("fileName"),
    /** Canonical path of the folder holding the photo (String). */
    PHOTO_FOLDER("folder"),
    /** EXIF original date, else the file time (Date). */
    PHOTO_CREATION_DATE("creationDate"),
    /** Date of the first insert (Date). */
    PHOTO_IMPORTED_DATE("importedDate"),
    /** File time when the record was written (Long, epoch ms). */
    PHOTO_FILE_DATE("fileDate"),
    PHOTO_LATITUDE("latitude"),
    PHOTO_LONGITUDE("longitude"),
    PHOTO_RATING("rating"),
    /** Keywords separated by "; " (String). */
    PHOTO_KEYWORDS("keywords"),
    PHOTO_TITLE("title"),
    /** Thumbnail JPEG (byte[]). */
    PHOTO_THUMB("thumb"),
    /** Keywords, title, file name and folder, lower case and accent-folded (String). */
    PHOTO_SEARCH_TEXT("searchText"),

    DIRECTORY_PATH("path"),
    DIRECTORY_PHOTO_COUNT("photoCount"),
    DIRECTORY_FILE_DATE("fileDate");

    private final String name;

    Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
