package de.elbevia.picapport.db;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.jpeg.JpegDirectory;
import com.drew.metadata.xmp.XmpDirectory;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.intent.OIntentMassiveInsert;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.executor.OResultSet;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.PicApportUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One user's access to the photo database: the crawler's writes and the query language. Get one
 * from PicApportDBService.getDbWrapper(), use it in one thread and close it.
 */
public class DbWrapper implements AutoCloseable {

    /** The crawler hands its database instance back to the pool after this many updates. */
    private static final int REOPEN_AFTER_UPDATES = 1000;

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private ODatabaseDocumentTx db;
    private boolean massiveInserts = false;
    private int updatesSinceOpen = 0;

    DbWrapper(ODatabaseDocumentTx db) {
        this.db = db;
    }

    @Override
    public void close() {
        db.activateOnCurrentThread();
        db.close();
    }

    public void setMassiveInserts() {
        massiveInserts = true;
        db.activateOnCurrentThread();
        db.declareIntent(new OIntentMassiveInsert());
    }

    /*------------------------------------------------------------*/
    /* Crawler writes                                              */
    /*------------------------------------------------------------*/

    public void updateDirectory(File dir, int photosInDirectory) {
        db.activateOnCurrentThread();
        String path = PicApportUtil.getAbsolutePath(dir);
        db.command("UPDATE " + DbSchema.CLASS_DIRECTORY + " SET " + Field.DIRECTORY_PATH.getName() + " = ?, "
                + Field.DIRECTORY_PHOTO_COUNT.getName() + " = ?, " + Field.DIRECTORY_FILE_DATE.getName() + " = ? UPSERT WHERE "
                + Field.DIRECTORY_PATH.getName() + " = ?", path, photosInDirectory, dir.lastModified(), path).close();
    }

    public boolean directoryMustBeUpdated(File dir) {
        return fileDateDiffers(DbSchema.CLASS_DIRECTORY, Field.DIRECTORY_PATH, Field.DIRECTORY_FILE_DATE, dir);
    }

    /** True when the photo has no record yet or its file time differs from the recorded one. */
    public boolean photoMustBeUpdated(File f) {
        return fileDateDiffers(DbSchema.CLASS_PHOTO, Field.PHOTO_PATH, Field.PHOTO_FILE_DATE, f);
    }

    private boolean fileDateDiffers(String className, Field pathField, Field dateField, File f) {
        db.activateOnCurrentThread();
        try (OResultSet rs = db.query("SELECT " + dateField.getName() + " FROM " + className + " WHERE "
                + pathField.getName() + " = ?", PicApportUtil.getAbsolutePath(f))) {
            if (!rs.hasNext()) {
                return true;
            }
            Long recorded = rs.next().getProperty(dateField.getName());
            return recorded == null || recorded.longValue() != f.lastModified();
        }
    }

    /**
     * Inserts or updates the record of a photo file with its metadata and thumbnail. The imported
     * date is set on the first insert: the current time, or the file time while the database is
     * built for the first time (so that the first build does not count as new photos).
     */
    public void updatePhoto(File f, boolean notInInitialBuild) throws Exception {
        db.activateOnCurrentThread();
        String path = PicApportUtil.getAbsolutePath(f);
        ODocument doc = null;
        try (OResultSet rs = db.query("SELECT FROM " + DbSchema.CLASS_PHOTO + " WHERE " + Field.PHOTO_PATH.getName() + " = ?", path)) {
            if (rs.hasNext()) {
                doc = (ODocument) rs.next().toElement();
            }
        }
        if (doc == null) {
            doc = new ODocument(DbSchema.CLASS_PHOTO);
            doc.field(Field.PHOTO_IMPORTED_DATE.getName(), notInInitialBuild ? new Date() : new Date(f.lastModified()));
        }
        Metadata md = ImageMetadataReader.readMetadata(f);
        File folder = f.getParentFile();
        String folderPath = PicApportUtil.getAbsolutePath(folder);

        Date created = null;
        ExifSubIFDDirectory exif = md.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
        if (exif != null) {
            created = exif.getDateOriginal(TimeZone.getDefault());
        }
        Double lat = null;
        Double lon = null;
        GpsDirectory gps = md.getFirstDirectoryOfType(GpsDirectory.class);
        GeoLocation loc = gps != null ? gps.getGeoLocation() : null;
        if (loc != null && !loc.isZero()) {
            lat = loc.getLatitude();
            lon = loc.getLongitude();
        }
        ExifIFD0Directory ifd0 = md.getFirstDirectoryOfType(ExifIFD0Directory.class);
        IptcDirectory iptc = md.getFirstDirectoryOfType(IptcDirectory.class);
        XmpDirectory xmp = md.getFirstDirectoryOfType(XmpDirectory.class);
        Integer rating = ifd0 != null ? ifd0.getInteger(ExifIFD0Directory.TAG_RATING) : null;
        if (rating == null && xmp != null && xmp.getXmpProperties().containsKey("xmp:Rating")) {
            rating = (int) Double.parseDouble(xmp.getXmpProperties().get("xmp:Rating"));
        }
        List<String> keywords = new ArrayList<String>();
        if (iptc != null && iptc.getKeywords() != null) {
            keywords.addAll(iptc.getKeywords());
        }
        if (ifd0 != null && ifd0.containsTag(ExifIFD0Directory.TAG_WIN_KEYWORDS)) {
            for (String k : ifd0.getDescription(ExifIFD0Directory.TAG_WIN_KEYWORDS).split(";")) {
                if (k.trim().length() > 0 && !keywords.contains(k.trim())) {
                    keywords.add(k.trim());
                }
            }
        }
        String title = iptc != null ? iptc.getString(IptcDirectory.TAG_OBJECT_NAME) : null;
        if (title == null && ifd0 != null) {
            title = ifd0.containsTag(ExifIFD0Directory.TAG_WIN_TITLE) ? ifd0.getDescription(ExifIFD0Directory.TAG_WIN_TITLE)
                    : ifd0.getString(ExifIFD0Directory.TAG_IMAGE_DESCRIPTION);
        }
        String keywordText = keywords.isEmpty() ? null : String.join("; ", keywords);

        doc.field(Field.PHOTO_PATH.getName(), path);
        doc.field(Field.PHOTO_FILE_NAME.getName(), f.getName());
        doc.field(Field.PHOTO_FOLDER.getName(), folderPath);
        doc.field(Field.PHOTO_CREATION_DATE.getName(), created != null ? created : new Date(f.lastModified()));
        doc.field(Field.PHOTO_FILE_DATE.getName(), f.lastModified());
        doc.field(Field.PHOTO_LATITUDE.getName(), lat);
        doc.field(Field.PHOTO_LONGITUDE.getName(), lon);
        doc.field(Field.PHOTO_RATING.getName(), rating);
        doc.field(Field.PHOTO_KEYWORDS.getName(), keywordText);
        doc.field(Field.PHOTO_TITLE.getName(), title);
        doc.field(Field.PHOTO_SEARCH_TEXT.getName(), normalize((keywordText != null ? keywordText : "") + "\n"
                + (title != null ? title : "") + "\n" + f.getName() + "\n" + folderPath));
        doc.field(Field.PHOTO_THUMB.getName(), createThumb(f, md.getFirstDirectoryOfType(JpegDirectory.class)));
        doc.save();
        PicApportStatus.getInstance().setLatestUpdateOrInsertTimestamp(System.currentTimeMillis());
    }

    /** A JPEG of thumb height, its width following the aspect ratio of the photo. */
    private byte[] createThumb(File f, JpegDirectory jpeg) throws Exception {
        PicApportProperties props = PicApportProperties.getInstance();
        int height = props.getThumbHeight();
        int width = height;
        if (jpeg != null && jpeg.containsTag(JpegDirectory.TAG_IMAGE_HEIGHT) && jpeg.getImageHeight() > 0) {
            width = Math.max(1, (int) Math.round(height * (double) jpeg.getImageWidth() / jpeg.getImageHeight()));
        }
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        CcJpegUtils.getInstance().writeScaledImage(bs, f, width, height, props.getFotoThumbQuality(), props.getFotoJpgScaleMethod());
        return bs.toByteArray();
    }

    /** In bulk-insert mode the database instance goes back to the pool now and then. */
    public void testForReopenAfterUpdate() {
        if (++updatesSinceOpen >= REOPEN_AFTER_UPDATES) {
            updatesSinceOpen = 0;
            close();
            db = PicApportDBService.getInstance().getPooledDbInstance();
            if (massiveInserts) {
                db.declareIntent(new OIntentMassiveInsert());
            }
        }
    }

    /*------------------------------------------------------------*/
    /* Queries                                                     */
    /*------------------------------------------------------------*/

    /**
     * Splits a query on blanks; a double-quoted phrase is one term and keeps its quotes.
     */
    public List<String> tokenizeQuery(String query) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        boolean inQuotes = false;
        for (char c : query.toCharArray()) {
            if (c == '"') {
                inQuotes = !inQuotes;
            }
            if (Character.isWhitespace(c) && !inQuotes) {
                if (sb.length() > 0) {
                    tokens.add(sb.toString());
                    sb.setLength(0);
                }
            } else {
                sb.append(c);
            }
        }
        if (sb.length() > 0) {
            tokens.add(sb.toString());
        }
        return tokens;
    }

    /**
     * All terms must hold: "sort:..." sets the sort of the result, "imported&gt;DATE" and
     * "imported&lt;DATE" compare the imported date, "@user" selects the user's uploads (none), any
     * other term or quoted phrase is looked for in keywords, title, file name and folder. No term
     * selects every photo. The bits are the cluster positions of the photos, and-ed with restrict
     * when it is not null.
     */
    public QueryResult loadBitSet(List<String> tokens, BitSet restrict) {
        db.activateOnCurrentThread();
        QueryResult result = new QueryResult();
        StringBuilder where = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        boolean selectsNone = false;
        for (String token : tokens) {
            String lower = token.toLowerCase(Locale.ROOT);
            if (lower.startsWith("sort:")) {
                result.setSortByString(lower);
                continue;
            }
            if (token.startsWith("@")) {
                // Nothing in this program uploads photos, so no photo belongs to a user.
                selectsNone = true;
                continue;
            }
            Date date = (lower.startsWith("imported>") || lower.startsWith("imported<")) ? parseDate(token.substring(9)) : null;
            where.append(where.length() == 0 ? " WHERE " : " AND ");
            if (date != null) {
                where.append(Field.PHOTO_IMPORTED_DATE.getName()).append(' ').append(lower.charAt(8)).append(" ?");
                params.add(date);
            } else {
                where.append(Field.PHOTO_SEARCH_TEXT.getName()).append(" CONTAINSTEXT ?");
                params.add(normalize(token.startsWith("\"") ? PicApportUtil.removeQuotes(token) : token));
            }
        }
        BitSet bits = new BitSet();
        if (!selectsNone) {
            try (OResultSet rs = db.query("SELECT @rid AS rid FROM " + DbSchema.CLASS_PHOTO + where, params.toArray())) {
                while (rs.hasNext()) {
                    OIdentifiable rid = rs.next().getProperty("rid");
                    bits.set((int) rid.getIdentity().getClusterPosition());
                }
            }
        }
        if (restrict != null) {
            bits.and(restrict);
        }
        result.setBits(bits);
        return result;
    }

    /** Number of photos matching query inside the filter of the user. */
    public int getNumNewPhotosSince(String query, String userId) {
        BitSet filter = UserFilterManager.getInstance().getFilterBitSet(this, userId);
        return loadBitSet(tokenizeQuery(query), filter).getBits().cardinality();
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Case- and accent-insensitive form of a text. */
    private static String normalize(String text) {
        return PicApportUtil.translateKeyForNls(text, false).toLowerCase(Locale.ROOT);
    }
}
