/*
 * Starts one PicApport server in a temporary home holding five pictures (four JPEGs and a PNG that
 * a plugin properties file makes known), two design folders and a properties file, and waits until
 * an empty query counts all five. Each test then drives the HTTP command API through fresh
 * PicApportHttp clients (anonymous, logged on, cookie or IP based) and asserts on JSON status
 * fields, image sizes, headers and files under the home folder. User, group, IP and design data
 * are shared by every test, so tests that change them restore them in finally blocks.
 */
package de.elbevia.picapport.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.elbevia.picapport.PicApportServer;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.userservices.Permission;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server's HTTP API, one test per job, then the rules grouped. All run against one server.
 */
public class PicApportServerApiTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static PicApportServer server;
    private static File home;
    private static File photos;

    @BeforeClass
    public static void start() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        home = tmp.newFolder("home");
        photos = new File(home, "photos");
        // Only the two beach pictures get the two extra arguments; viewCommands expects a beach
        // query to give exactly two map markers.
        PicApportHttp.jpeg(new File(photos, "beach sun.jpg"), 800, 600, 48.1375, 11.575);
        PicApportHttp.jpeg(new File(photos, "beach sand.jpg"), 800, 600, 43.3, 5.4);
        // Together with the two beach pictures these are the three files directly in the root,
        // which folders() expects as the count 3 of r1.
        PicApportHttp.jpeg(new File(photos, "city.jpg"), 640, 480);
        PicApportHttp.jpeg(new File(photos, "mountains/alps.jpg"), 600, 800);
        new File(photos, "art").mkdirs();
        // A PNG is only counted in the five because of the plugin file written next, which maps
        // the png extension to image/png.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", new File(photos, "art/drawing.png"));
        new File(home, "plugins").mkdirs();
        // The mimetype and menu text set here come back in imagesOfAView as the Content-Type of
        // /of and as the GetViewOriginalText answer.
        Files.writeString(new File(home, "plugins/png.properties").toPath(),
                "type=otherformat\nextensions=png\nmimetype=image/png\nmenudownload.text=Open the PNG\n");
        // Designs are listed by folder name; designs() expects exactly dark and light.
        new File(home, "designs/dark").mkdirs();
        new File(home, "designs/light").mkdirs();
        // Backslashes are turned into slashes because the properties format reads a backslash as
        // an escape, so a Windows path would lose them; the client later reads the real port from
        // server.getPort().
        Files.writeString(new File(home, "picapport.properties").toPath(), "server.port=0\nfoto.dirs=r1="
                + photos.getAbsolutePath().replace("\\", "/") + "\nuser.encryption.iterations=1000\n");
        server = PicApportServer.start(home);
        PicApportHttp c = client();
        // optInt gives 0 while numPhotos is absent, so the wait keeps polling instead of throwing
        // until the first crawl has indexed all five files.
        waitFor(() -> c.cmd("RunQuery", "query", "").optInt("numPhotos") == 5);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Polls every 200 ms for up to 60 seconds and fails with "timeout" after that; an exception
     * thrown by the condition ends the wait at once.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timeout", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    private static PicApportHttp client() {
        return new PicApportHttp(server.getPort());
    }

    /** A new session, logged on implicitly by GetStatus as the web page does. */
    private static PicApportHttp visitor() throws Exception {
        PicApportHttp c = client();
        user(c);
        return c;
    }

    /**
     * Logs on without remember and asserts OK, so a wrong password fails the test right here
     * rather than later at a refused command.
     */
    private static PicApportHttp as(String uid, String pw) throws Exception {
        PicApportHttp c = client();
        assertEquals("OK", c.logon(uid, pw, false).getString("status"));
        return c;
    }

    private static JSONObject user(PicApportHttp c) throws Exception {
        return c.cmd("GetStatus").getJSONObject("user");
    }

    /**
     * Name ascending order fixes index 0: for "beach" it is "beach sand.jpg" before "beach
     * sun.jpg", which viewCommands relies on.
     */
    private static int vid(PicApportHttp c, String query) throws Exception {
        return c.cmd("RunQuery", "query", query, "sort", "sort:nameascending").getInt("vid");
    }

    /**
     * The list goes in as a JSON string {"ipaddresses":[...]}; with no addresses it clears the
     * list, as the finally blocks use it.
     */
    private static JSONObject setIps(PicApportHttp admin, String uid, String... ips) throws Exception {
        return admin.cmd("UmSetIpListForUser", "userid", uid, "ipaddresses",
                new JSONObject().put("ipaddresses", new JSONArray(ips)).toString());
    }

    /**
     * The password is the id plus "pw", so "tina" logs on with "tinapw" later.
     */
    private static JSONObject newUser(PicApportHttp admin, String uid, String group) throws Exception {
        JSONObject u = new JSONObject().put("id", uid).put("name", uid).put("description", "").put("password", uid + "pw")
                .put("active", true);
        return admin.cmd("UmCreateUser", "user", u.toString(), "grpid", group, "userid", uid);
    }

    /**
     * Collects one field per array element in array order; a missing key makes JSONObject.get
     * throw.
     */
    private static List<Object> ids(JSONArray a, String key) {
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            l.add(a.getJSONObject(i).get(key));
        }
        return l;
    }

    @Test
    public void logonLogoffAndStatus() throws Exception {
        PicApportHttp c = client();
        // With no logon the session gets the default user "picapport"; getCrypt adds the crypt
        // object with its modulus.
        JSONObject u = c.cmd("GetStatus", "getCrypt", "true").getJSONObject("user");
        assertEquals("picapport", u.getString("uid"));
        assertEquals("picapport", u.getString("logontype"));
        assertTrue(u.getJSONObject("guiConfig").getJSONArray("showClasses").toList().contains("pa-perm-req-pap-feature-search"));
        assertTrue(u.has("numNewFotos"));
        assertTrue(u.getJSONObject("crypt").has("modulus"));

        assertEquals("NOTAUTHORIZED", c.logon("admin", "wrong", true).getString("status"));
        // Logon with remember set is what makes the server hand out the patoken cookie read next.
        assertEquals("OK", c.logon("admin", "admin", true).getString("status"));
        String token = c.cookie("patoken");
        assertNotNull(token);
        // A second client carrying only that cookie is recognised as admin with logontype
        // "cookie".
        PicApportHttp d = client();
        d.addCookie("patoken", token);
        assertEquals("admin", user(d).getString("uid"));
        assertEquals("cookie", user(d).getString("logontype"));

        // The view is created before logoff so the request after it shows that views of the ended
        // session answer 205.
        int vid = vid(c, "");
        assertFalse(c.cmd("Logoff").getJSONObject("user").getBoolean("isValid"));
        assertEquals(205, c.get("/lp?vid=" + vid + "&index=0&cx=100&cy=100").statusCode());
        assertNull(c.cookie("patoken"));
        JSONObject init = c.cmd("GetDbInitMsg");
        assertEquals("OK", init.getString("status"));
        assertFalse(init.getBoolean("isInInitialBuild"));
    }

    @Test
    public void search() throws Exception {
        PicApportHttp c = client();
        JSONObject r = c.cmd("RunQuery", "query", "beach", "sort", "sort:datetimedescending");
        assertEquals("OK", r.getString("status"));
        assertEquals(2, r.getInt("numPhotos"));
        assertEquals("2 photos found.", r.getString("message"));
        assertTrue(r.getInt("vid") > 0);
        assertTrue(r.has("maprect"));
        assertEquals("NORESULT", c.cmd("RunQuery", "query", "nosuchword").getString("status"));

        PicApportHttp admin = as("admin", "admin");
        JSONObject role = admin.cmd("UmGetGroup", "grpid", "guests").getJSONObject("role");
        role.getJSONObject("attributes").put("fotofilter", "city");
        admin.cmd("UmUpdateGroup", "grpid", "guests", "role", role.toString());
        // The guests filter "city" narrows gast from five photos to one; the finally block empties
        // it again because every test shares this group.
        try {
            assertEquals(1, as("gast", "gast").cmd("RunQuery", "query", "").getInt("numPhotos"));
        } finally {
            role.getJSONObject("attributes").put("fotofilter", "");
            admin.cmd("UmUpdateGroup", "grpid", "guests", "role", role.toString());
        }
    }

    @Test
    public void imagesOfAView() throws Exception {
        PicApportHttp c = client();
        int vid = vid(c, "sand");
        // An 800x600 picture asked for in a 300x300 box comes back 300 wide.
        HttpResponse<byte[]> r = c.get("/lp?vid=" + vid + "&index=0&cx=300&cy=300");
        assertEquals("image/jpeg", r.headers().firstValue("Content-Type").get());
        assertEquals(300, PicApportHttp.image(r.body()).getWidth());
        // Without cx or cy the original file bytes are sent unchanged.
        assertArrayEquals(Files.readAllBytes(new File(photos, "beach sand.jpg").toPath()), c.get("/lp?vid=" + vid + "&index=0").body());
        PicApportHttp gast = as("gast", "gast");
        // gast asks for the original and gets a 64 pixel wide image instead of the 800 pixel file.
        BufferedImage denied = PicApportHttp.image(gast.get("/lp?vid=" + vid(gast, "sand") + "&index=0").body());
        assertEquals(64, denied.getWidth());
        // An unknown view id gives status 205, as a view of a logged off session does.
        assertEquals(205, c.get("/lp?vid=999&index=0&cx=10").statusCode());

        int pngVid = vid(c, "drawing");
        r = c.get("/of?vid=" + pngVid + "&index=0");
        assertEquals("image/png", r.headers().firstValue("Content-Type").get());
        // The original of the PNG is sent as a download under its file name.
        assertEquals("attachment; filename=drawing.png", r.headers().firstValue("Content-Disposition").get());
        assertArrayEquals(Files.readAllBytes(new File(photos, "art/drawing.png").toPath()), r.body());
        assertEquals("Open the PNG", c.cmd("GetViewOriginalText", "vid", "" + pngVid, "index", "0").getString("text"));
    }

    @Test
    public void viewCommands() throws Exception {
        PicApportHttp c = client();
        String vid = "" + vid(c, "beach");
        JSONObject meta = c.cmd("GetMetaData", "vid", vid, "index", "0");
        assertEquals("OK", meta.getString("status"));
        // Index 0 of the name sorted beach view is "beach sand.jpg".
        assertTrue(meta.toString().contains("beach sand.jpg"));
        // gast may run the query but is refused metadata of the same view.
        assertEquals("ACCESSDENIED", as("gast", "gast").cmd("GetMetaData", "vid", vid, "index", "0").getString("status"));

        JSONObject markers = c.cmd("GetMapMarkers", "vid", vid, "maprect", "true");
        assertEquals("OK", markers.getString("status"));
        assertEquals(2, markers.getInt("count"));
        assertEquals(2, markers.getJSONArray("marker").length());
        assertTrue(markers.has("maprect"));

        assertFalse(c.cmd("TestIfVidNeedsUpdate", "vid", vid).getBoolean("vidNeedsUpdate"));
        // The new file lies under the photos root but is picked up only once its folder is handed
        // to the crawler.
        PicApportHttp.jpeg(new File(photos, "late/newcomer.jpg"), 200, 200);
        server.getCrawler().addCrawlDirectory(new File(photos, "late"));
        waitFor(() -> c.cmd("RunQuery", "query", "newcomer").getInt("numPhotos") == 1);
        // Once the newcomer is indexed, an earlier view reports it is stale.
        assertTrue(c.cmd("TestIfVidNeedsUpdate", "vid", vid).getBoolean("vidNeedsUpdate"));

        assertEquals("OK", c.cmd("ClearVid", "vid", vid).getString("status"));
        // After ClearVid the view is gone, so metadata for it gives NORESULT rather than
        // ACCESSDENIED.
        assertEquals("NORESULT", c.cmd("GetMetaData", "vid", vid, "index", "0").getString("status"));
    }

    @Test
    public void folders() throws Exception {
        PicApportHttp c = client();
        String html = c.cmd("GetFoldersAsHtml").getString("html");
        // The link is HTML escaped (&amp;) and the count covers only files directly in the root;
        // the html is the failure message.
        assertTrue(html, html.contains("rootid=r1&amp;folder=%2F\">r1</a> <span class=\"pa-count\">3</span>"));
        html = new String(c.get("/picapport_folder?rootid=r1&folder=%2F").body(), "UTF-8");
        assertTrue(html, html.contains("folder=%2Fmountains\">mountains</a> <span class=\"pa-count\">1</span>"));
    }

    @Test
    public void savedQueries() throws Exception {
        PicApportHttp p = visitor();
        // Each row is type, display name and expected file: spaces become underscores, private
        // queries go under user/<uid> and group queries under roles/<grpid>.
        String[][] saves = { { "global", "Beach All", "Beach_All.xml" }, { "private", "My Beach", "user/picapport/My_Beach.xml" },
                { "group", "Family Beach", "roles/family/Family_Beach.xml" } };
        for (String[] s : saves) {
            JSONObject r = p.cmd("SaveQuery", "query", "beach", "qName", s[1], "qDesc", "d", "sort", "sort:nameascending",
                    "view", "thumbs", "viewtime", "3", "type", s[0], "grpid", "family");
            assertEquals("OK", r.getString("status"));
            assertTrue(s[2], new File(home, "queries/" + s[2]).exists());
        }
        // The owner sees global, group and private queries sorted by id; gast below sees only the
        // global one.
        assertEquals(List.of("Beach_All", "Family_Beach", "My_Beach"), ids(p.list("ListQueries"), "id"));
        assertEquals(List.of("Beach_All"), ids(as("gast", "gast").list("ListQueries"), "id"));

        File icon = new File(home, "queries/Beach_All.jpg");
        server.getCrawler().addCrawlDirectory(new File(photos, "mountains"));
        // The icon file is awaited after another crawl directory is added.
        waitFor(() -> icon.exists());
        assertArrayEquals(Files.readAllBytes(icon.toPath()), p.get("/qicon?qid=Beach_All").body());

        for (String id : new String[] { "Beach_All", "Family_Beach", "My_Beach" }) {
            assertEquals(id, p.cmd("RemoveQuery", "qid", id).getString("qid"));
        }
        assertFalse(new File(home, "queries/Beach_All.xml").exists());
        assertFalse(icon.exists());
        // With the icon deleted, /qicon answers with the dummy thumbnail instead of an error.
        assertArrayEquals(PicApportUtil.getDummyThumb(), p.get("/qicon?qid=Beach_All").body());
        assertEquals(0, p.list("ListQueries").length());
    }

    @Test
    public void designs() throws Exception {
        PicApportHttp p = visitor();
        assertEquals(List.of("dark", "light"), ids(p.list("GetDesigns"), "id"));
        // The design is saved for the default user picapport, so a brand new anonymous session
        // sees it too.
        assertEquals("OK", p.cmd("UmSaveCurrentDesignForUser", "designid", "dark").getString("status"));
        try {
            assertEquals("dark", user(client()).getJSONObject("guiConfig").getString("designId"));
            // isDefault follows list order dark, light, marking only the saved design.
            assertEquals(List.of(true, false), ids(p.list("GetDesigns"), "isDefault"));
        } finally {
            // An empty design id resets the choice for the other tests.
            p.cmd("UmSaveCurrentDesignForUser", "designid", "");
        }
    }

    @Test
    public void groupAdministration() throws Exception {
        PicApportHttp a = as("admin", "admin");
        JSONObject all = a.cmd("UmGetAllGroups");
        assertTrue(ids(all.getJSONArray("roles"), "id").containsAll(List.of("admins", "family", "guests")));
        // The answer carries one permission entry for each Permission constant.
        assertEquals(Permission.values().length, all.getJSONArray("permissions").length());

        JSONObject role = new JSONObject().put("id", "testers").put("name", "Testers").put("description", "t").put("active", true);
        role = a.cmd("UmCreateGroup", "role", role.toString(), "grpid", "testers").getJSONObject("role");
        // A group created without permissions gets the default set; both sides go into TreeSets so
        // order does not matter.
        assertEquals(new TreeSet<>(Permission.getDefaultPermissions()), new TreeSet<>(role.getJSONArray("permissions").toList()));
        role.put("permissions", new JSONArray(List.of("pap:access:metadata")));
        role.getJSONObject("attributes").put("fotofilter", "beach");
        a.cmd("UmUpdateGroup", "grpid", "testers", "role", role.toString());
        role = a.cmd("UmGetGroup", "grpid", "testers").getJSONObject("role");
        assertEquals(List.of("pap:access:metadata"), role.getJSONArray("permissions").toList());
        assertEquals("beach", role.getJSONObject("attributes").getString("fotofilter"));

        assertEquals("testers", a.cmd("UmDeleteGroup", "grpid", "testers").getString("id"));
        // post gives the raw response: a deleted group makes UmGetGroup fail with HTTP 500 instead
        // of a JSON error.
        assertEquals(500, a.post("UmGetGroup", "grpid", "testers").statusCode());
    }

    @Test
    public void userAdministration() throws Exception {
        PicApportHttp a = as("admin", "admin");
        assertEquals("family", newUser(a, "tina", "family").getJSONObject("user").getJSONArray("roles").getJSONObject(0).getString("id"));
        JSONObject u = new JSONObject().put("id", "tina").put("name", "Tina T").put("description", "").put("active", true);
        // With updpw false the password is left alone, so the object carries none.
        assertEquals("Tina T", a.cmd("UmUpdateUser", "userid", "tina", "user", u.toString(), "updpw", "false")
                .getJSONObject("user").getString("name"));
        assertEquals("Tina T", a.cmd("UmGetUser", "userid", "tina").getJSONObject("user").getString("name"));

        PicApportHttp t = as("tina", "tinapw");
        u.put("password", "newpw").put("currentPassword", "wrong");
        // A user changing their own password must send the current one; a wrong one gives ERROR.
        assertEquals("ERROR", t.cmd("UmUpdateUser", "userid", "tina", "user", u.toString(), "updpw", "true").getString("status"));
        u.put("currentPassword", "tinapw");
        assertEquals("OK", t.cmd("UmUpdateUser", "userid", "tina", "user", u.toString(), "updpw", "true").getString("status"));
        // as asserts OK, so this proves the new password is in force.
        as("tina", "newpw");

        JSONArray roles = new JSONArray().put(new JSONObject().put("id", "guests").put("isMember", true));
        // Setting guests as member leaves the family membership in place, as the next assertion
        // shows.
        a.cmd("UmSetGroupListForUser", "userid", "tina", "roles", new JSONObject().put("roles", roles).toString());
        JSONObject groups = a.cmd("UmGetGroupListForUser", "userid", "tina");
        assertEquals(List.of(true, true), memberships(groups, "family", "guests"));
        assertEquals("OK", a.cmd("UmRemoveUserFromGroup", "grpid", "guests", "userid", "tina").getString("status"));
        assertEquals(List.of(true, false), memberships(a.cmd("UmGetGroupListForUser", "userid", "tina"), "family", "guests"));
        assertEquals("OK", a.cmd("UmDeleteUser", "userid", "tina").getString("status"));
        // A deleted user can no longer log on.
        assertEquals("NOTAUTHORIZED", client().logon("tina", "newpw", false).getString("status"));
    }

    /**
     * A role id missing from the list makes indexOf give -1 and getJSONObject then throws.
     */
    private static List<Object> memberships(JSONObject groups, String... roleIds) {
        List<Object> l = new ArrayList<>();
        JSONArray roles = groups.getJSONArray("roles");
        for (String id : roleIds) {
            l.add(roles.getJSONObject(ids(roles, "id").indexOf(id)).getBoolean("isMember"));
        }
        return l;
    }

    @Test
    public void ipLogon() throws Exception {
        PicApportHttp a = as("admin", "admin");
        JSONArray ips = a.cmd("UmGetIpListForUser", "userid", "gast").getJSONArray("ipaddresses");
        // The first entry is the caller's own address, offered but not yet assigned.
        assertEquals("127.0.0.1 (your own address)", ips.getJSONObject(0).getString("name"));
        assertFalse(ips.getJSONObject(0).getBoolean("isMember"));
        assertEquals(List.of("127.0.0.1"), setIps(a, "gast", "127.0.0.1").getJSONArray("ipaddresses").toList());
        try {
            JSONObject u = user(client());
            assertEquals("gast", u.getString("uid"));
            assertEquals("ipaddress", u.getString("logontype"));
            assertTrue(a.cmd("UmGetIpListForUser", "userid", "gast").getJSONArray("ipaddresses").getJSONObject(0).getBoolean("isMember"));
        } finally {
            setIps(a, "gast");
        }
    }

    @Test
    public void commandPermissionsRefuseAGuest() throws Exception {
        PicApportHttp g = as("gast", "gast");
        String role = new JSONObject().put("id", "x").put("name", "x").put("description", "").put("active", true)
                .put("permissions", new JSONArray()).put("attributes", new JSONObject()).toString();
        // Each row is a command name followed by key/value pairs; all of them must be refused to
        // gast.
        String[][] refused = { { "UmCreateGroup", "role", role }, { "UmUpdateGroup", "grpid", "guests", "role", role },
                { "UmDeleteGroup", "grpid", "guests" }, { "UmCreateUser", "user", "{}", "grpid", "guests" },
                { "UmGetUser", "userid", "admin" }, { "UmGetUser", "userid", "gast" },
                { "UmUpdateUser", "userid", "admin", "user", "{\"id\":\"admin\"}", "updpw", "false" },
                { "UmDeleteUser", "userid", "admin" }, { "UmRemoveUserFromGroup", "userid", "admin", "grpid", "admins" },
                { "UmGetGroupListForUser", "userid", "admin" }, { "UmSetGroupListForUser", "userid", "gast", "roles", "{\"roles\":[]}" },
                { "UmGetIpListForUser", "userid", "gast" }, { "UmSetIpListForUser", "userid", "gast", "ipaddresses", "{\"ipaddresses\":[]}" },
                { "UmSaveCurrentDesignForUser", "designid", "dark" } };
        for (String[] r : refused) {
            // Strips the command name so only the key/value pairs are passed on.
            String[] kv = Arrays.copyOfRange(r, 1, r.length);
            assertEquals(r[0], "ERROR", g.cmd(r[0], kv).getString("status"));
        }
        JSONObject all = g.cmd("UmGetAllGroups");
        // gast still gets an answer here, with no roles but the full permission list.
        assertEquals(0, all.getJSONArray("roles").length());
        assertTrue(all.getJSONArray("permissions").length() > 0);
        assertEquals(500, g.post("UmGetGroup", "grpid", "guests").statusCode());
    }

    @Test
    public void queryTypeChecksOfSaveAndRemove() throws Exception {
        PicApportHttp p = visitor();
        PicApportHttp g = as("gast", "gast");
        // Shared key/value pairs; concat appends the type and, where needed, the group.
        String[] q = { "query", "city", "qName", "Q", "sort", "", "viewtime", "1" };
        assertEquals("ERROR", g.cmd("SaveQuery", concat(q, "type", "global")).getString("status"));
        // The default user may not save a query for a group it does not belong to.
        assertEquals("ERROR", p.cmd("SaveQuery", concat(q, "type", "group", "grpid", "admins")).getString("status"));
        assertEquals("ERROR", p.cmd("SaveQuery", concat(q, "type", "bogus")).getString("status"));
        // None of the refused saves wrote a file.
        assertFalse(new File(home, "queries/Q.xml").exists());

        assertEquals("OK", p.cmd("SaveQuery", concat(q, "type", "private")).getString("status"));
        PicApportHttp a = as("admin", "admin");
        newUser(a, "fam2", "family");
        try {
            // A second family member may not remove another user's private query, nor may gast;
            // the file stays until its owner removes it.
            assertEquals("ERROR", as("fam2", "fam2pw").cmd("RemoveQuery", "qid", "Q").getString("status"));
            assertEquals("ERROR", g.cmd("RemoveQuery", "qid", "Q").getString("status"));
            assertTrue(new File(home, "queries/user/picapport/Q.xml").exists());
            assertEquals("OK", p.cmd("RemoveQuery", "qid", "Q").getString("status"));
        } finally {
            a.cmd("UmDeleteUser", "userid", "fam2");
        }
    }

    /**
     * Copies a padded with nulls to the combined length, then fills the tail with b; 8 plus 2
     * elements gives 10.
     */
    private static String[] concat(String[] a, String... b) {
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void lpSizeAndRightDecisions() throws Exception {
        PicApportHttp p = client();
        String lp = "/lp?vid=" + vid(p, "sun") + "&index=0";
        // sq asks for a square: 50x50 whatever the 800x600 source.
        BufferedImage square = PicApportHttp.image(p.get(lp + "&sq=50").body());
        assertEquals(List.of(50, 50), List.of(square.getWidth(), square.getHeight()));
        // With only cy given the height decides the size.
        assertEquals(100, PicApportHttp.image(p.get(lp + "&cy=100").body()).getHeight());
        // A 1000x1000 box scales 800x600 by 1.25 to 1000x750, larger than the source.
        BufferedImage fromCache = PicApportHttp.image(p.get(lp + "&cx=1000&cy=1000").body());
        assertEquals(List.of(1000, 750), List.of(fromCache.getWidth(), fromCache.getHeight()));
        // Scaled images are written as .jpg files somewhere below home/cache.
        assertTrue(Files.walk(new File(home, "cache").toPath()).anyMatch(f -> f.toString().endsWith(".jpg")));

        PicApportHttp g = as("gast", "gast");
        // gast may get a scaled preview even though originals are refused.
        assertEquals(120, PicApportHttp.image(g.get("/lp?vid=" + vid(g, "sun") + "&index=0&cx=120").body()).getWidth());
        // a session whose logon failed keeps its views but gets the no-access image, even sized
        assertEquals("NOTAUTHORIZED", p.logon("admin", "wrong", false).getString("status"));
        BufferedImage denied = PicApportHttp.image(p.get(lp + "&cx=120").body());
        // The no-access image is 200x200 here, ignoring cx=120.
        assertEquals(List.of(200, 200), List.of(denied.getWidth(), denied.getHeight()));
    }

    @Test
    public void logonOrderIpThenCookieThenDefault() throws Exception {
        PicApportHttp a = as("admin", "admin");
        PicApportHttp c = client();
        c.logon("admin", "admin", true);
        String token = c.cookie("patoken");
        setIps(a, "gast", "127.0.0.1");
        try {
            PicApportHttp both = client();
            both.addCookie("patoken", token);
            // The address rule wins: the client holding the admin cookie is logged on as gast.
            assertEquals("gast", user(both).getString("uid"));
        } finally {
            setIps(a, "gast");
        }
        PicApportHttp badCookie = client();
        badCookie.addCookie("patoken", "bogus");
        // An unknown token falls back to the default picapport logon instead of failing.
        assertEquals("picapport", user(badCookie).getString("logontype"));
        c.cmd("Logoff");
        assertFalse(user(c).getBoolean("isValid"));
    }
}
