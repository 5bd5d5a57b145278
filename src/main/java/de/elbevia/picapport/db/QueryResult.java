/*
 * Turns a bit set of matching photo record positions into an ordered list of positions within the
 * photo cluster, then serves photo documents by list index and writes map markers as a JSON
 * fragment. setSortByString chooses the comparator and sort field, and setBits supplies the
 * matches. loadPhotos must run after both, since it reads the bit set, the sort settings and the
 * limit to fill photoList, clusterId and the geo rectangle. The marker writers and
 * getPhotoDocument read photoList afterwards, and the marker writers take their own pooled
 * database. In auto-update slideshow mode the list is capped and padded to a configured buffer
 * size.
 */
package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.geo.GeoRect;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.ResourceBundle;

import net.essc.util.StringUtil;

public class QueryResult {
    /**
     * Localized messages, used here only for the max-markers notice in writeMarkerToStream.
     */
    private final static transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    private final static Random rnd = new Random();

    /**
     * Natural order of the sort keys.
     */
    private static Comparator<SortRec> SORT_ASCENDING = new Comparator<SortRec>() {
        @Override
        public int compare(SortRec o1, SortRec o2) {
            return o1.sort.compareTo(o2.sort);
        }
    };

    /**
     * Reverse order, obtained by swapping the operands.
     */
    private static Comparator<SortRec> SORT_DESCENDING = new Comparator<SortRec>() {
        @Override
        public int compare(SortRec o1, SortRec o2) {
            return o2.sort.compareTo(o1.sort);
        }
    };

    /**
     * Same default as the fallback branch of setSortByString.
     */
    private String sortField = Field.PHOTO_CREATION_DATE.getName();

    private Comparator sortComparator = SORT_ASCENDING;

    /**
     * Zero means no limit; setResultLimit ignores non-positive values, so a limit once set cannot
     * be cleared through it.
     */
    private int resultLimit = 0;

    /**
     * Bit n set means record position n in the photo cluster matches; while this is null,
     * loadPhotos leaves photoList untouched.
     */
    private BitSet bitSet = null;
    /**
     * Record positions within clusterId in display order; its length is the result count.
     */
    private int[] photoList = new int[0];
    private int clusterId;

    private boolean isAutoUpdateSlideshow = false;

    private GeoRect geoRect = new GeoRect();

    /**
     * index must lie in 0..getNumPhotosFound()-1, and clusterId is only set once loadPhotos has
     * run.
     */
    public ODocument getPhotoDocument(ODatabaseDocumentTx db, int index) {
        return db.load(new ORecordId(clusterId, photoList[index]));
    }

    public Photo getPhoto(ODatabaseDocumentTx db, int index) {
        return new Photo(getPhotoDocument(db, index));
    }

    /**
     * Updates the photoList of the current instance with
     * data from queryResult, shifted about the value of shift
     */
    public void updateForSlideshowWithShift(final QueryResult queryResult, final int shift) {
        // Keeps this list's length and overwrites it with the other result rotated right by shift.
        // Example: source length 4, shift 1 gives i=0 -> (4-1)%4=3 and i=1 -> 0. If this list is
        // longer than the source, entries wrap around.
        if (this.isAutoUpdateSlideshow() && this.getNumPhotosFound() > 0 && queryResult.getNumPhotosFound() > 0) {
            int idx;
            for (int i = 0; i < this.photoList.length; i++) {
                idx = (queryResult.photoList.length + (i - shift)) % queryResult.photoList.length;
                this.photoList[i] = queryResult.photoList[idx];
            }
        }
    }

    public BitSet getBits() {
        return bitSet;
    }

    public void setBits(BitSet bits) {
        this.bitSet = bits;
    }

    /**
     * BitSet.size() counts allocated bits, not set bits, so this is not the number of matches.
     */
    public int getBitSetSize() {
        return bitSet != null ? bitSet.size() : 0;
    }

    public int getNumPhotosFound() {
        return photoList.length;
    }

    /**
     * Random order is encoded as a null comparator or field, as set by "sort:random".
     */
    public boolean isRandomSorted() {
        return (sortComparator == null || sortField == null);
    }

    public boolean isAutoUpdateSlideshow() {
        return isAutoUpdateSlideshow;
    }

    public boolean hasResultLimit() {
        return resultLimit > 0;
    }

    public void setResultLimit(int maxResults) {
        if (maxResults > 0) {
            this.resultLimit = maxResults;
        }
    }

    /**
     * Any call clears auto-update unless "sort:newestwithupdate" is given; unknown or null strings
     * fall back to creation date ascending.
     */
    public void setSortByString(String sort) {
        isAutoUpdateSlideshow = false;
        if ("sort:datetimeascending".equals(sort)) {
            sortComparator = SORT_ASCENDING;
            sortField = Field.PHOTO_CREATION_DATE.getName();
        } else if ("sort:datetimedescending".equals(sort)) {
            sortComparator = SORT_DESCENDING;
            sortField = Field.PHOTO_CREATION_DATE.getName();
        } else if ("sort:nameascending".equals(sort)) {
            sortComparator = SORT_ASCENDING;
            sortField = Field.PHOTO_FILE_NAME.getName();
        } else if ("sort:namedescending".equals(sort)) {
            sortComparator = SORT_DESCENDING;
            sortField = Field.PHOTO_FILE_NAME.getName();
        } else if ("sort:random".equals(sort)) {
            sortComparator = null;
            sortField = null;
        } else if ("sort:importdatetimeascending".equals(sort)) {
            sortComparator = SORT_ASCENDING;
            sortField = Field.PHOTO_IMPORTED_DATE.getName();
        } else if ("sort:importdatetimedescending".equals(sort)) {
            sortComparator = SORT_DESCENDING;
            sortField = Field.PHOTO_IMPORTED_DATE.getName();
        } else if ("sort:newestwithupdate".equals(sort)) {
            sortComparator = SORT_DESCENDING;
            sortField = Field.PHOTO_IMPORTED_DATE.getName();
            // The flag makes loadPhotos cap and pad the list to the configured buffer.
            isAutoUpdateSlideshow = true;
        } else {
            sortComparator = SORT_ASCENDING;
            sortField = Field.PHOTO_CREATION_DATE.getName();
        }
    }

    public void loadPhotos(ODatabaseDocumentTx db) {
        // Record ids are built from this cluster id and the bit positions.
        clusterId = db.getStorage().getClusterIdByName(DbSchema.DEFAULT_CLUSTER_PHOTOS);

        if (bitSet != null) {
            // One entry per set bit.
            photoList = new int[bitSet.cardinality()];
            PriorityQueue<SortRec> prioQ = null;
            ODocument doc = null;
            // A queue is only needed for more than one match with a defined order.
            if (photoList.length > 1 && !isRandomSorted()) {
                prioQ = new PriorityQueue<SortRec>(photoList.length, sortComparator);
            } else if (photoList.length == 1) {
                int idx = bitSet.nextSetBit(0);
                doc = db.load(new ORecordId(clusterId, idx));
                geoRect.addFoto(doc.field(Field.PHOTO_LATITUDE.getName()),doc.field(Field.PHOTO_LONGITUDE.getName()));
            }

            int idx = -1;
            for (int i = 0; i < photoList.length; i++) {
                // Starting at -1 makes the first search begin at bit 0, so set bits are visited in
                // ascending order.
                idx = bitSet.nextSetBit(idx + 1);
                if (prioQ != null) {
                    doc = db.load(new ORecordId(clusterId, idx));
                    prioQ.add(new SortRec(idx, doc.field(sortField)));
                    geoRect.addFoto(doc.field(Field.PHOTO_LATITUDE.getName()),doc.field(Field.PHOTO_LONGITUDE.getName()));
                } else {
                    photoList[i] = idx;
                }
            }
            if (prioQ != null) {
                // Repeated remove() yields the elements in comparator order; the queue's iteration
                // order would not be sorted.
                for (int i = 0; i < photoList.length; i++) {
                    photoList[i] = prioQ.remove().recId;
                }
            }

            // Shuffles the ascending bit order written by the loop above.
            if (isRandomSorted())
                shuffle();

            // With auto-update and no explicit limit, the configured buffer size becomes the
            // limit.
            if (isAutoUpdateSlideshow() && !hasResultLimit())
                setResultLimit(PicApportProperties.getInstance().getAutoUpdatePhotoBuffer());

            // Truncation runs after sorting or shuffling, so the first entries in display order
            // are kept.
            if (hasResultLimit())
                limitResult();

            // Pads by repetition, e.g. 3 photos a,b,c with limit 8 give a,b,c,a,b,c,a,b; the >0
            // check avoids a modulo by zero.
            if (isAutoUpdateSlideshow() && getNumPhotosFound() > 0 && getNumPhotosFound() < resultLimit)
               fillResult(resultLimit);
        }
    }

    public GeoRect getGeoRect() {
        return geoRect;
    }

    private void fillResult(int resultLimit) {
        int[] filled = new int[resultLimit];
        for (int i = 0; i < filled.length; i++)
            filled [i] = photoList [i % photoList.length];
        photoList = filled;
    }

    /**
     * Fisher–Yates shuffle: for each i from the length down to 2, the slot i-1 is swapped with a
     * random index in [0,i).
     */
    private void shuffle() {
        int idx;
        int tmp;
        for( int i=photoList.length; i>1; i-- ) {
            idx = rnd.nextInt(i);
            tmp = photoList[i - 1];
            photoList[i - 1] = photoList[idx];
            photoList[idx] = tmp;
        }
    }

    /**
     * Keeps only the first resultLimit entries.
     */
    private void limitResult() {
        if (resultLimit > 0 && photoList.length > resultLimit)
            photoList = Arrays.copyOf(photoList, resultLimit);
    }



    /**
     * Appends "marker":[...], then an optional "msg" and "maprect", then "count":n, with no
     * enclosing braces, so the caller wraps the object. The capped writer is chosen when there are
     * more photos than maxMarkers and geoRect is either uninitialized or holds more than
     * maxMarkers photos.
     */
    public void writeMarkerToStream(Writer out, boolean calcMapRect) throws IOException {
        int maxMarkers = PicApportProperties.getInstance().getGeoMaxMarkers();
        int countWrittenMarker = 0;
        String exceedMaxMarkers = null;
        // Collects only the coordinates of markers actually written.
        final GeoRect mapRect = (calcMapRect) ? new GeoRect():null;

        out.append("\"marker\":[");
        if (getNumPhotosFound() > maxMarkers &&
              (!geoRect.isInitialized() || geoRect.getPhotoCount()> maxMarkers) ) {
            countWrittenMarker = writeMarkersOptimized(out, maxMarkers, mapRect);
            exceedMaxMarkers = StringUtil.getFormattedString(res,"MapMsgMaxMarkersReached",""+maxMarkers);
        } else {
            countWrittenMarker = writeMarkers(out, maxMarkers, mapRect);
        }
        out.append("],");

        if (exceedMaxMarkers !=null) {
            // The message is inserted between quotes as is.
            out.append("\"msg\":\"" + exceedMaxMarkers + "\",");
        }
        if (mapRect != null) {
            out.append("\"maprect\":" + mapRect.toJSON().toString() + ",");
        }
        out.append("\"count\":" + countWrittenMarker );
    }



    /**
     * Stops once maxMarkers markers are written; photos without coordinates add nothing to the
     * count, so more than maxMarkers documents may be read.
     */
    private final int writeMarkersOptimized(Writer out, int maxMarkers, final GeoRect mapRect) throws IOException {
        int countWrittenMarker=0;

        try (ODatabaseDocumentTx db = PicApportDBService.getInstance().getPooledDbInstance()) {
            for (int i = 0; i < photoList.length; i++) {
                countWrittenMarker += writeMarker(out, i, getPhotoDocument(db,i), (countWrittenMarker > 0), mapRect);
                if (countWrittenMarker >= maxMarkers)
                    break;
            }
        }
        return countWrittenMarker;
    }

    /**
     * Writes a marker for every photo of the result that has coordinates, in result order.
     */
    private final int writeMarkers(Writer out, int maxMarkers, final GeoRect mapRect) throws IOException {
        int countWrittenMarker=0;
        // The pooled instance is closed by try-with-resources after the loop.
        try (ODatabaseDocumentTx db = PicApportDBService.getInstance().getPooledDbInstance()) {
            for (int i = 0; i < photoList.length; i++) {
                countWrittenMarker += writeMarker(out, i, getPhotoDocument(db,i), (countWrittenMarker > 0), mapRect);
            }
        }

        return countWrittenMarker;
    }

    /**
     * Returns 1 if a marker was written and 0 if either coordinate is missing. addComma is true
     * once any marker exists, so separators fall only between markers.
     */
    private final int writeMarker(Writer out, int i, ODocument doc, boolean addComma, final GeoRect mapRect) throws IOException {
        int countWrittenMarker = 0;

        Double vlatitude  = doc.field(Field.PHOTO_LATITUDE.getName());
        Double vlongitude = doc.field(Field.PHOTO_LONGITUDE.getName());

        if (vlatitude != null && vlongitude !=null) {
            Integer vrating = doc.field(Field.PHOTO_RATING.getName());
            if (addComma) out.append(",");
            write(out, i, vrating != null ? vrating : 0, vlatitude, vlongitude);
            countWrittenMarker = 1;
            if (mapRect != null)
                mapRect.addFoto(vlatitude, vlongitude);
        }
        return countWrittenMarker;
    }


    private final void write(final Writer out, final int id, final int rating, final double lat, final double lon) throws IOException {
        // Writes the marker as [index, rating, lat, lon], where index is the photoList position
        // usable with getPhoto. The rating is folded into 0..5 by abs(rating % 6), e.g. 7 -> 1 and
        // -2 -> 2.
        out.append('[').append(Integer.toString(id)).append(',').append(Integer.toString(Math.abs(rating % 6))).append(',').append(normalize(lat)).append(',').append(normalize(lon)).append(']');
    }

    // Cuts the decimal representation to at most five digits after the dot; a value in exponent
    // form (below 0.001) is left whole, so its exponent is kept
    private final String normalize(final double d) {
        String s = Double.toString(d);
        int iDot = s.indexOf('.');
        // Keeps the dot plus five digits, e.g. 13.4049543 -> "13.40495".
        int iCut = iDot + 1 + 5;
        if (s.length() > iCut && s.indexOf('E') < 0) {
            s = s.substring(0, iCut);
        }
        return s;
    }

    /**
     * Inner class pairing a record position with its sort key; the constructor casts the key to
     * Comparable.
     */
    public final class SortRec {
        int recId;
        Comparable sort;

        public SortRec(int recId, Object sort) {
            this.recId = recId;
            this.sort = (Comparable) sort;
        }
    }

}
