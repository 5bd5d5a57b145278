package de.elbevia.picapport.geo;

import org.json.JSONObject;

/**
 * Bounding box of the coordinates of a set of photos. Photos without coordinates are ignored.
 */
public class GeoRect {

    private double minLat;
    private double maxLat;
    private double minLon;
    private double maxLon;
    private int photoCount = 0;

    public GeoRect() {
    }

    /**
     * Widens the box by one photo; a null latitude or longitude (photo without GPS) is ignored.
     */
    public void addFoto(Double lat, Double lon) {
        if (lat == null || lon == null) {
            return;
        }
        if (photoCount == 0) {
            minLat = maxLat = lat;
            minLon = maxLon = lon;
        } else {
            minLat = Math.min(minLat, lat);
            maxLat = Math.max(maxLat, lat);
            minLon = Math.min(minLon, lon);
            maxLon = Math.max(maxLon, lon);
        }
        photoCount++;
    }

    public boolean isInitialized() {
        return photoCount > 0;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    /**
     * {"minLat","minLon","maxLat","maxLon","count"}; an empty box gives {"count":0}.
     */
    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        if (isInitialized()) {
            jo.put("minLat", minLat).put("minLon", minLon).put("maxLat", maxLat).put("maxLon", maxLon);
        }
        return jo.put("count", photoCount);
    }
}
