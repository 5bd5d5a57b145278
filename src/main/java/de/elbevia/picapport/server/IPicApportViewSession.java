package de.elbevia.picapport.server;

import de.elbevia.picapport.db.Photo;
import de.elbevia.picapport.geo.GeoRect;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * The result of one query, shown to the client under its view id (vid).
 */
public interface IPicApportViewSession {

    int getVid();

    /** The query text including its sort token. */
    String getQuery();

    int getNumPhotos();

    /** Epoch ms at which the query was run. */
    long getTimeStampCreated();

    Photo getPhoto(int index);

    File getPhotoFile(int index);

    GeoRect getGeoRect();

    /**
     * Writes the photo at index as JPEG: cx, cy and sq all below 1 give the original file, sq above 0
     * a square of edge sq, otherwise an image that fits cx x cy (a value below 1 leaves that side open).
     */
    void writeImageToStream(OutputStream out, int index, int cx, int cy, int sq) throws Exception;

    /** Writes the map marker members of the result (see QueryResult.writeMarkerToStream). */
    void writeMarkerToStream(Writer out, boolean calcMapRect) throws IOException;
}
