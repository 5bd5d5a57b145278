package de.elbevia.picapport;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Process-wide state that clients poll (body of the GetStatus reply).
 */
public class PicApportStatus {

    private static PicApportStatus instance;

    /** Epoch ms of the latest insert, update or delete of a photo record. */
    private volatile long latestUpdateOrInsertTimestamp = 0L;
    /** Epoch ms of the latest change of the saved query list. */
    private volatile long queriesUpdate = System.currentTimeMillis();
    /** Epoch ms of the latest change of a role filter; sessions recompute their filter sets. */
    private volatile long filterUpdate = System.currentTimeMillis();
    private volatile boolean inInitialDbBuild = false;
    private volatile String initialBuildMessage = "";
    private volatile long crawlerStarted = 0L;
    private final AtomicInteger photosCrawled = new AtomicInteger();
    private volatile String crawlerMessage = "";
    private volatile String statusMessage = "";

    public static PicApportStatus getInstance() {
        return instance;
    }

    public static void setGlobalInstance(PicApportStatus status) {
        instance = status;
    }

    public void updateQueries() {
        queriesUpdate = System.currentTimeMillis();
    }

    public void updateFilterUpdate() {
        filterUpdate = System.currentTimeMillis();
    }

    public long getLatestUpdateOrInsertTimestamp() {
        return latestUpdateOrInsertTimestamp;
    }

    public void setLatestUpdateOrInsertTimestamp(long timestamp) {
        latestUpdateOrInsertTimestamp = timestamp;
    }

    public boolean isInInitialDbBuild() {
        return inInitialDbBuild;
    }

    public void setInInitialDbBuild(boolean inInitialDbBuild, String msg) {
        this.initialBuildMessage = msg != null ? msg : "";
        this.inInitialDbBuild = inInitialDbBuild;
    }

    /** The initial-build text with the number of photos crawled so far. */
    public String getInitialBuildMessage() {
        return initialBuildMessage + ": " + photosCrawled.get();
    }

    /** A new crawl starts counting its photos from zero. */
    public void setCrawlerStarted() {
        crawlerStarted = System.currentTimeMillis();
        photosCrawled.set(0);
    }

    public void addPhotosCrawled(int n) {
        photosCrawled.addAndGet(n);
    }

    public void setCrawlerMessage(String msg) {
        crawlerMessage = msg;
    }

    public void setStatusMessage(String msg) {
        statusMessage = msg;
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        jo.put("status", "OK");
        jo.put("latestUpdate", latestUpdateOrInsertTimestamp);
        jo.put("queriesUpdate", queriesUpdate);
        jo.put("filterUpdate", filterUpdate);
        jo.put("isInInitialBuild", inInitialDbBuild);
        jo.put("initialBuildMessage", inInitialDbBuild ? getInitialBuildMessage() : "");
        jo.put("crawlerStarted", crawlerStarted);
        jo.put("photosCrawled", photosCrawled.get());
        jo.put("crawlerMessage", crawlerMessage);
        jo.put("statusMessage", statusMessage);
        return jo;
    }
}
