/*
 * Builds a photo tree, writes a configuration and starts the real server on it, then waits for the
 * initial crawl before any test runs. The configuration sets one photo root, a path filter for
 * "skip", cache use 2 with 32x24 cache images, thumbnails 20 high and an auto-update buffer of 3.
 * Tests query the database through DbWrapper and QueryResult as a view does, and cover EXIF and
 * file-time metadata, thumbnails, query syntax, sort orders, user filters, the photo cache,
 * substitute JPEGs for other formats, in-place updates and removal of vanished files. The server,
 * its database and the status and filter singletons are shared by all tests through static state.
 * Some tests add and crawl folders under root (news, upd, gone, formats2), but none of these lie
 * under base, so results for "base" and "beach" stay fixed. restart() starts a new server on the
 * same home, so the database survives it.
 */
package de.elbevia.picapport.db;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.sql.executor.OResultSet;

import de.elbevia.picapport.PicApportServer;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.cache.PicApportPhotoCache;
import de.elbevia.picapport.plugins.PluginManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The photo database through the server's own start-up: a root with photos in nested folders
 * (base/beach, base/beach/dunes, base/city), a filtered folder (skip) and a PNG (formats).
 */
public class PhotoDbTest {

    /**
     * One temporary folder for the whole class holds both the server home and the photo root.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static PicApportServer server;
    /**
     * b1 and c2 are kept to compare folder paths and cache paths against the real files.
     */
    private static File home, root, b1, c2;
    /**
     * Read right after start-up, before a test's crawl or restart can overwrite the crawler
     * message.
     */
    private static String firstCrawlMessage;

    /**
     * Parses in the default time zone, so "2022-01-01" gives local midnight; used as file
     * modification times, which also serve as import dates and as the creation date of photos
     * without EXIF.
     */
    private static long time(String date) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
    }

    @BeforeClass
    public static void start() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        home = tmp.newFolder("home");
        root = tmp.newFolder("photos");
        // b1: EXIF date 2020, GPS 54.1 N / 10.9 E, two keywords, rating 4, modified 2022-01-01.
        b1 = TestPhotos.jpeg(new File(root, "base/beach/b1.jpg"), "2020:07:01 10:00:00", new double[] { 54.1, 10.9 }, "Strand;Möwe", 4, time("2022-01-01"));
        TestPhotos.jpeg(new File(root, "base/beach/dunes/d1.jpg"), "2019:05:01 08:00:00", null, null, null, time("2022-02-01"));
        // c1 has no EXIF, so its creation date comes from its modification time (2021-01-01), as
        // indexPhotos checks.
        TestPhotos.jpeg(new File(root, "base/city/c1.jpg"), null, null, null, null, time("2021-01-01"));
        c2 = TestPhotos.jpeg(new File(root, "base/city/c2.jpg"), "2018:01:01 12:00:00", new double[] { 48.1, -11.5 }, null, null, time("2022-03-01"));
        // Lies under the folder that foto.pathfilters=skip excludes, so it never gets indexed.
        TestPhotos.jpeg(new File(root, "skip/s1.jpg"), null, null, null, null, time("2022-01-01"));
        TestPhotos.png(new File(root, "formats/pic.png"));
        new File(home, "plugins").mkdirs();
        // Registers png as another format; the server then indexes a PNG through a substitute JPEG
        // named like pic.png.pa.jpg.
        Files.writeString(new File(home, "plugins/png.properties").toPath(),
                "type=otherformat\nextensions=png\nmimetype=image/png\nmenudownload.text=Download the PNG\n");
        // foto.autoupdate.buffer=3 is the list length that autoUpdateLimitAndFill expects, and the
        // thumb height of 20 gives the 30x20 thumbnail checked for a 60x40 photo.
        Files.writeString(new File(home, "picapport.properties").toPath(), "server.port=0\nfoto.dirs=r1=" + root
                + "\nfoto.pathfilters=skip\nfoto.jpg.usecache=2\nfoto.jpg.cache.width=32\nfoto.jpg.cache.height=24\n"
                + "foto.jpg.cache.freespacepercentage=0\nfoto.thumb.height=20\nfoto.autoupdate.buffer=3\nuser.encryption.iterations=1000\n");
        server = PicApportServer.start(home);
        // The crawler message is only final once the crawl has stopped, so it is read after
        // waiting.
        waitForCrawl();
        firstCrawlMessage = PicApportStatus.getInstance().toJSON().getString("crawlerMessage");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Polls every 100 ms, at most 300 times (about 30 s), then checks once more so a timeout fails
     * with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits until the crawler reports that it stopped. */
    private static void waitForCrawl() throws InterruptedException {
        // A crawl counts as finished once the status message is non-empty, which is why crawl()
        // clears it before starting.
        waitFor(() -> !PicApportStatus.getInstance().toJSON().getString("statusMessage").isEmpty());
    }

    private static void crawl(File dir) throws InterruptedException {
        // Must be cleared before the directory is added; otherwise the message left by the
        // previous crawl would end the wait at once.
        PicApportStatus.getInstance().setStatusMessage("");
        server.getCrawler().addCrawlDirectory(dir);
        waitForCrawl();
    }

    private static void restart() throws Exception {
        server.stop();
        server = PicApportServer.start(home);
        waitForCrawl();
    }

    /**
     * Returns the set of database positions that match the query, with no user filter; the empty
     * query matches every photo record (checked in queryFormsAndCombination).
     */
    private static BitSet bits(String query) {
        try (DbWrapper w = PicApportDBService.getInstance().getDbWrapper()) {
            return w.loadBitSet(w.tokenizeQuery(query), null).getBits();
        }
    }

    /** Runs a query as a view does and returns the metadata of the photos in result order. */
    private static List<JSONObject> query(String query) {
        // The bit set is resolved first, then loadPhotos and getPhoto read the records through a
        // pooled database instance; both handles are closed by try-with-resources.
        try (DbWrapper w = PicApportDBService.getInstance().getDbWrapper()) {
            QueryResult r = w.loadBitSet(w.tokenizeQuery(query), null);
            try (ODatabaseDocumentTx db = PicApportDBService.getInstance().getPooledDbInstance()) {
                r.loadPhotos(db);
                List<JSONObject> result = new ArrayList<>();
                for (int i = 0; i < r.getNumPhotosFound(); i++) {
                    result.add(r.getPhoto(db, i).toJSON(new JSONObject()));
                }
                return result;
            }
        }
    }

    private static List<String> names(String query) {
        List<String> result = new ArrayList<>();
        for (JSONObject jo : query(query)) {
            result.add(jo.getString("fileName"));
        }
        return result;
    }

    /**
     * Counts stored Photo records directly, as an independent check on what the empty query
     * returns.
     */
    private static long photoRecords() {
        try (ODatabaseDocumentTx db = PicApportDBService.getInstance().getPooledDbInstance()) {
            return db.countClass(DbSchema.CLASS_PHOTO);
        }
    }

    @Test
    public void indexPhotos() throws Exception {
        // The indexed count is matched with \d+, so only the wording of the initial-build message
        // is fixed.
        assertTrue(firstCrawlMessage, firstCrawlMessage.matches("Initial build of the photo database, photos indexed: \\d+"));
        assertFalse(PicApportStatus.getInstance().isInInitialDbBuild());
        JSONObject b = query("strand").get(0);
        assertEquals("2020-07-01 10:00:00", b.getString("creationDate"));
        assertEquals(54.1, b.getDouble("latitude"), 1e-6);
        assertEquals(10.9, b.getDouble("longitude"), 1e-6);
        assertEquals(4, b.getInt("rating"));
        // The stored keywords read "Strand; Möwe" for the EXIF text "Strand;Möwe": the separator
        // gets a space after it.
        assertEquals("Strand; Möwe", b.getString("keywords"));
        assertEquals(PicApportUtil.getAbsolutePath(b1.getParentFile()), b.getString("folder"));
        JSONObject c = query("c1").get(0);
        assertEquals("2021-01-01 00:00:00", c.getString("creationDate"));
        assertFalse(c.has("latitude"));
        try (DbWrapper w = PicApportDBService.getInstance().getDbWrapper()) {
            QueryResult r = w.loadBitSet(w.tokenizeQuery("b1"), null);
            try (ODatabaseDocumentTx db = PicApportDBService.getInstance().getPooledDbInstance()) {
                r.loadPhotos(db);
                // The 60x40 photo is scaled to the configured thumb height of 20 with its aspect
                // ratio kept, giving 30x20.
                BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(r.getPhoto(db, 0).getThumb()));
                assertEquals(20, thumb.getHeight());
                assertEquals(30, thumb.getWidth());
            }
        }
        // After a restart there must be no new initial build, the same bit positions and as many
        // records as matches, so no photo is re-added or moved.
        BitSet before = bits("");
        restart();
        assertFalse(PicApportStatus.getInstance().isInInitialDbBuild());
        assertEquals(before, bits(""));
        assertEquals(before.cardinality(), photoRecords());
    }

    @Test
    public void queryPhotos() throws Exception {
        try (DbWrapper w = PicApportDBService.getInstance().getDbWrapper()) {
            // By name, base gives b1, c1, c2, d1, so index 1 is c1.
            QueryResult r = w.loadBitSet(w.tokenizeQuery("base sort:nameascending"), null);
            try (ODatabaseDocumentTx db = PicApportDBService.getInstance().getPooledDbInstance()) {
                r.loadPhotos(db);
                assertEquals("c1.jpg", r.getPhoto(db, 1).getFile().getName());
            }
            // Only b1 and c2 have GPS: the minimum longitude -11.5 comes from c2 and the maximum
            // latitude 54.1 from b1.
            assertEquals(2, r.getGeoRect().getPhotoCount());
            JSONObject rect = r.getGeoRect().toJSON();
            assertEquals(-11.5, rect.getDouble("minLon"), 1e-6);
            assertEquals(54.1, rect.getDouble("maxLat"), 1e-6);

            // With the guests filter set to "beach", user gast only sees what "beach" matches; the
            // finally block clears it again because the filter manager is shared by all tests.
            UserFilterManager.getInstance().updateFilter("guests", "beach");
            try {
                BitSet filter = UserFilterManager.getInstance().getFilterBitSet(w, "gast");
                assertEquals(bits("beach"), w.loadBitSet(w.tokenizeQuery(""), filter).getBits());
                assertTrue(w.loadBitSet(w.tokenizeQuery("city"), filter).getBits().isEmpty());
            } finally {
                UserFilterManager.getInstance().updateFilter("guests", null);
            }
        }
    }

    @Test
    public void newPhotos() throws Exception {
        // The query keeps whole seconds only, so waiting a second keeps photos stamped moments
        // earlier by other tests out of the count.
        Thread.sleep(1000);
        long since = System.currentTimeMillis();
        String query = "imported>" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(since);
        TestPhotos.jpeg(new File(root, "news/n1.jpg"), null, null, null, null, since);
        TestPhotos.jpeg(new File(root, "news/n2.jpg"), null, null, null, null, since);
        crawl(new File(root, "news"));
        try (DbWrapper w = PicApportDBService.getInstance().getDbWrapper()) {
            // Both new photos count for picapport; gast, limited to beach, sees none of them,
            // because news lies outside beach.
            assertEquals(2, w.getNumNewPhotosSince(query, "picapport"));
            UserFilterManager.getInstance().updateFilter("guests", "beach");
            try {
                assertEquals(0, w.getNumNewPhotosSince(query, "gast"));
            } finally {
                UserFilterManager.getInstance().updateFilter("guests", null);
            }
        }
    }

    @Test
    public void photoCache() throws Exception {
        restart(); // the first crawl after the initial build fills the cache (cache use 2)
        // The cache file's place is derived from the photo file and the cache directory under
        // home.
        File cached = PicApportUtil.getCachePath(c2, new File(home, PicApportPhotoCache.DIRECTORY_CACHE));
        assertTrue(cached.exists());
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(PicApportPhotoCache.getInstance().readCache(c2)));
        assertTrue(img.getWidth() <= 32 && img.getHeight() <= 24);
        // Backdating the cache file below the photo's time makes readCache regenerate it, so its
        // time moves past the photo's.
        cached.setLastModified(c2.lastModified() - 10000);
        PicApportPhotoCache.getInstance().readCache(c2);
        assertTrue(cached.lastModified() > c2.lastModified());

        // A file with a .jpg name but no image data must not leave a cache file behind.
        File broken = new File(tmp.newFolder("broken"), "x.jpg");
        Files.writeString(broken.toPath(), "no image");
        PicApportPhotoCache.getInstance().createCache(broken);
        assertFalse(PicApportUtil.getCachePath(broken, new File(home, PicApportPhotoCache.DIRECTORY_CACHE)).exists());
    }

    @Test
    public void otherFormats() throws Exception {
        File png = new File(root, "formats/pic.png");
        File substitute = new File(root, "formats/pic.png.pa.jpg");
        // Searching by the PNG's name lists its substitute JPEG, not the PNG itself.
        assertEquals(asList("pic.png.pa.jpg"), names("pic.png"));
        // The original is found by dropping ".pa.jpg" from the substitute's name.
        assertEquals(png, PluginManager.getOriginalFileFromSubstitue(substitute));
        assertEquals("Download the PNG", PluginManager.getInstance().getPlugInDescriptor(png).getLocalisedText("menudownload.text", "x"));

        // A PNG whose original is deleted must lose its substitute file on the next crawl; the
        // database entry may disappear later, hence the wait.
        File orphan = TestPhotos.png(new File(root, "formats2/o.png"));
        crawl(orphan.getParentFile());
        assertEquals(asList("o.png.pa.jpg"), names("o.png"));
        orphan.delete();
        crawl(orphan.getParentFile());
        assertFalse(new File(orphan.getPath() + ".pa.jpg").exists());
        waitFor(() -> names("o.png").isEmpty());
    }

    @Test
    public void queryFormsAndCombination() {
        assertEquals(asList("c2.jpg"), names("c2"));
        // Folder names match: d1 lies in beach/dunes, so both match, listed by creation date (2019
        // before 2020).
        assertEquals(asList("d1.jpg", "b1.jpg"), names("beach"));
        assertEquals(asList("d1.jpg"), names("DUNES"));
        // Matching ignores case, and "oe" in the query matches the "ö" in "Möwe".
        assertEquals(asList("b1.jpg"), names("MOEWE"));
        // A quoted phrase must match the stored keyword text in that order; the reversed words
        // find nothing.
        assertEquals(asList("b1.jpg"), names("\"strand; möwe\""));
        assertEquals(0, names("\"möwe strand\"").size());
        // Several terms are combined with AND: "beach c2" has no photo in common.
        assertEquals(asList("b1.jpg"), names("beach strand"));
        assertEquals(0, names("beach c2").size());
        // Imported after 2022-01-15 leaves c2 (2022-03-01) and d1 (2022-02-01); order is by
        // creation date, 2018 before 2019, and term order does not matter.
        assertEquals(asList("c2.jpg", "d1.jpg"), names("base imported>2022-01-15T00:00:00"));
        assertEquals(asList("b1.jpg", "c1.jpg"), names("imported<2022-01-15T00:00:00 base"));
        assertTrue(bits("@gast").isEmpty());
        assertEquals(photoRecords(), bits("").cardinality());
    }

    @Test
    public void sortOrders() {
        // Default order is creation date ascending: c2 2018, d1 2019, b1 2020, c1 2021 (from its
        // file time).
        List<String> byDate = asList("c2.jpg", "d1.jpg", "b1.jpg", "c1.jpg");
        assertEquals(byDate, names("base"));
        assertEquals(byDate, names("base sort:datetimeascending"));
        assertEquals(asList("c1.jpg", "b1.jpg", "d1.jpg", "c2.jpg"), names("base sort:datetimedescending"));
        assertEquals(asList("b1.jpg", "c1.jpg", "c2.jpg", "d1.jpg"), names("base sort:nameascending"));
        assertEquals(asList("d1.jpg", "c2.jpg", "c1.jpg", "b1.jpg"), names("base sort:namedescending"));
        // Import order follows the file times: c1 2021-01-01, b1 2022-01-01, d1 2022-02-01, c2
        // 2022-03-01.
        assertEquals(asList("c1.jpg", "b1.jpg", "d1.jpg", "c2.jpg"), names("base sort:importdatetimeascending"));
        assertEquals(asList("c2.jpg", "d1.jpg", "b1.jpg", "c1.jpg"), names("base sort:importdatetimedescending"));
        assertEquals(new HashSet<>(byDate), new HashSet<>(names("base sort:random")));
    }

    @Test
    public void autoUpdateLimitAndFill() {
        // The list is cut to the buffer of 3: base's four photos give the first three.
        assertEquals(asList("c2.jpg", "d1.jpg", "b1.jpg"), names("base sort:newestwithupdate"));
        // beach has only two photos, so the list is filled up to 3 by repeating from the start.
        assertEquals(asList("d1.jpg", "b1.jpg", "d1.jpg"), names("beach sort:newestwithupdate"));
    }

    @Test
    public void pathFilters() {
        assertTrue(names("s1").isEmpty());
        // A directory under a path filter must not start a crawl, so the crawler is idle right
        // after the call.
        server.getCrawler().addCrawlDirectory(new File(root, "skip"));
        assertFalse(server.getCrawler().isCrawling());
    }

    @Test
    public void updateOnlyWhenChanged() throws Exception {
        File u = TestPhotos.jpeg(new File(root, "upd/u1.jpg"), null, null, "Alt", null, time("2023-01-01"));
        crawl(u.getParentFile());
        BitSet position = bits("u1");
        String imported = query("u1").get(0).getString("importedDate");
        // New keywords with an unchanged modification time must not count as a change, so the
        // crawl keeps "Alt".
        TestPhotos.jpeg(u, null, null, "Neu", null, u.lastModified());
        try (DbWrapper w = PicApportDBService.getInstance().getDbWrapper()) {
            assertFalse(w.photoMustBeUpdated(u));
        }
        crawl(u.getParentFile());
        assertEquals(asList("u1.jpg"), names("alt"));

        // Only a later modification time triggers the update, which must keep the photo's bit
        // position and import date.
        u.setLastModified(u.lastModified() + 2000);
        try (DbWrapper w = PicApportDBService.getInstance().getDbWrapper()) {
            assertTrue(w.photoMustBeUpdated(u));
        }
        crawl(u.getParentFile());
        assertEquals(asList("u1.jpg"), names("neu"));
        assertEquals(position, bits("u1"));
        assertEquals(imported, query("u1").get(0).getString("importedDate"));
    }

    @Test
    public void vanishedFiles() throws Exception {
        File g = TestPhotos.jpeg(new File(root, "gone/sub/g1.jpg"), null, null, null, null, time("2023-01-01"));
        crawl(new File(root, "gone"));
        File cached = PicApportUtil.getCachePath(g, new File(home, PicApportPhotoCache.DIRECTORY_CACHE));
        // readCache creates the cache file, so there is one to be removed.
        PicApportPhotoCache.getInstance().readCache(g);
        assertTrue(cached.exists());
        String dirPath = PicApportUtil.getAbsolutePath(g.getParentFile());
        g.delete();
        // File.delete removes a directory only when it is empty, which it is once g1 is gone.
        g.getParentFile().delete();
        crawl(new File(root, "gone"));
        // Removal runs after the crawl reports done, so the test waits until the photo, its cache
        // file and its Directory record are all gone.
        waitFor(() -> names("g1").isEmpty() && !cached.exists() && directoryRecords(dirPath) == 0);
    }

    private static long directoryRecords(String path) {
        try (ODatabaseDocumentTx db = PicApportDBService.getInstance().getPooledDbInstance();
                OResultSet rs = db.query("SELECT FROM Directory WHERE path = ?", path)) {
            return rs.stream().count();
        }
    }
}
