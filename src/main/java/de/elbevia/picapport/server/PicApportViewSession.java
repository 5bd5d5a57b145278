/*
 * Runs one query when the session is built, restricted by the user's group filter, and keeps the
 * QueryResult so that later calls read its count, photos by index, map rectangle and markers from
 * that one result. Each photo read borrows a pooled database instance just for that call.
 * writeImageToStream turns an index and a requested size into JPEG bytes. It picks the stored
 * thumbnail, then the cache image, then the original file, whichever is the first large enough. It
 * then crops to a centred square when one is asked for, and either writes the chosen bytes as they
 * are or rescales them.
 */
package de.elbevia.picapport.server;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.cache.PicApportPhotoCache;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.db.Photo;
import de.elbevia.picapport.db.QueryResult;
import de.elbevia.picapport.db.UserFilterManager;
import de.elbevia.picapport.geo.GeoRect;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.util.BitSet;

import javax.imageio.ImageIO;

/**
 * A query run once, within the filter of the user's groups, and the photos it found.
 */
public class PicApportViewSession implements IPicApportViewSession {

    /**
     * View id handed back by getVid; the session only stores it.
     */
    private final int vid;
    private final String query;
    private final long timeStampCreated;
    /**
     * Holds the matching photos for the whole life of the session, so a later change in the
     * database shows only through timeStampCreated, not in this result.
     */
    private final QueryResult queryResult;

    /**
     * @param userId the user whose group filters restrict the result, null for no restriction
     */
    public PicApportViewSession(int vid, String queryWithSort, String userId) {
        this.vid = vid;
        this.query = queryWithSort;
        // Taken before the query runs, so an insert during the run marks the view as outdated.
        this.timeStampCreated = System.currentTimeMillis();
        // The DbWrapper is closed before the photos load. Its only jobs are tokenizing the query
        // and building the result bit set, restricted by the filter (null means no restriction).
        try (DbWrapper dbWrapper = PicApportDBService.getInstance().getDbWrapper()) {
            BitSet filter = (userId == null) ? null : UserFilterManager.getInstance().getFilterBitSet(dbWrapper, userId);
            this.queryResult = dbWrapper.loadBitSet(dbWrapper.tokenizeQuery(queryWithSort), filter);
        }
        // A second, pooled document connection fills the result with photo records; it goes back
        // to the pool when the block ends.
        try (ODatabaseDocumentTx db = PicApportDBService.getInstance().getPooledDbInstance()) {
            this.queryResult.loadPhotos(db);
        }
    }

    @Override
    public int getVid() {
        return vid;
    }

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public int getNumPhotos() {
        return queryResult.getNumPhotosFound();
    }

    @Override
    public long getTimeStampCreated() {
        return timeStampCreated;
    }

    @Override
    public Photo getPhoto(int index) {
        // The pooled instance is held only for this one lookup, so getPhotoFile and
        // writeImageToStream each pay for a borrow and release.
        try (ODatabaseDocumentTx db = PicApportDBService.getInstance().getPooledDbInstance()) {
            return queryResult.getPhoto(db, index);
        }
    }

    @Override
    public File getPhotoFile(int index) {
        return getPhoto(index).getFile();
    }

    @Override
    public GeoRect getGeoRect() {
        return queryResult.getGeoRect();
    }

    @Override
    public void writeMarkerToStream(Writer out, boolean calcMapRect) throws IOException {
        queryResult.writeMarkerToStream(out, calcMapRect);
    }

    @Override
    public void writeImageToStream(OutputStream out, int index, int cx, int cy, int sq) throws Exception {
        Photo photo = getPhoto(index);
        // With all three sizes below 1 the original file bytes are copied unchanged, with no
        // decoding or scaling.
        if ((cx < 1) && (cy < 1) && (sq < 1)) {
            Files.copy(photo.getFile().toPath(), out);
            return;
        }
        PicApportProperties props = PicApportProperties.getInstance();
        // A square size sq overrides cx and cy; a size below 1 means no bound on that side.
        // Example: cx=200, cy=0, sq=0 gives w=200 and h=Integer.MAX_VALUE.
        int w = (sq > 0) ? sq : ((cx < 1) ? Integer.MAX_VALUE : cx);
        int h = (sq > 0) ? sq : ((cy < 1) ? Integer.MAX_VALUE : cy);
        // Smallest source that is large enough: the stored thumbnail, the cache image, the original.
        byte[] data = photo.getThumb();
        if (data == null) {
            data = PicApportUtil.getDummyThumb();
        }
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        // For a square the thumbnail's shorter edge must reach sq; otherwise one side reaching its
        // bound is enough. Example: a 320x240 thumb with w=200, h=MAX_VALUE passes because 200 <=
        // 320.
        boolean thumbLargeEnough = (sq > 0) ? (sq <= Math.min(img.getWidth(), img.getHeight()))
                : ((w <= img.getWidth()) || (h <= img.getHeight()));
        if (!thumbLargeEnough) {
            PicApportPhotoCache cache = PicApportPhotoCache.getInstance();
            // The cache is used only when enabled and present, and when each bounded side fits the
            // configured cache size; an unbounded side (MAX_VALUE) passes this check.
            if ((props.getFotoJpgUseCache() > 0) && (cache != null)
                    && (w == Integer.MAX_VALUE || w <= props.getFotoJpgCacheWidth())
                    && (h == Integer.MAX_VALUE || h <= props.getFotoJpgCacheHeight())) {
                data = cache.readCache(photo.getFile());
                img = ImageIO.read(new ByteArrayInputStream(data));
            } else {
                // Clearing data means the original file is never written raw here; it always goes
                // through the scaler below.
                data = null;
                img = ImageIO.read(photo.getFile());
            }
        }
        if (sq > 0) {
            int edge = Math.min(img.getWidth(), img.getHeight());
            // Centred crop. Example: 400x300 gives edge 300, x offset (400-300)/2 = 50, y offset
            // 0.
            img = img.getSubimage((img.getWidth() - edge) / 2, (img.getHeight() - edge) / 2, edge, edge);
            // The cropped image no longer matches the encoded bytes, so they must not be passed
            // through.
            data = null;
        }
        // Bytes are passed through only if the chosen source already fits within w and h.
        // Otherwise the image is scaled with the configured JPEG quality and scale method.
        if ((data != null) && (img.getWidth() <= w) && (img.getHeight() <= h)) {
            out.write(data);
        } else {
            CcJpegUtils.getInstance().writeScaledImage(out, img, w, h, props.getFotoJpgQuality(),
                    props.getFotoJpgScaleMethod());
        }
    }
}
