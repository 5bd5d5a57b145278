/*
 * Starts a server from a temporary home folder that holds only a port setting and one theme image,
 * then checks the web front end over plain HTTP. It checks that the root redirects to the index
 * page, that pages and theme images are served and that an unknown file gives 404. It also checks
 * that the index page has the client crypt script inlined, contains the English logon label and
 * contains no "$$" or "@NA" markers.
 */
package de.elbevia.picapport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.elbevia.ccuser2.clientcrypt.CcUser2ClientCrypt;

public class PicApportServerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static PicApportServer server;

    @BeforeClass
    public static void start() throws Exception {
        // The expected texts ("Log on", "english") are the English ones, so the default locale is
        // fixed before the server starts.
        Locale.setDefault(Locale.ENGLISH);
        File home = tmp.newFolder("home");
        // Port 0 lets the server take any free port; requests read the real one back through
        // getPort.
        Files.writeString(new File(home, "picapport.properties").toPath(), "server.port=0\n");
        new File(home, "themes").mkdirs();
        // The content is checked back unchanged when fetched as /images/x.png, so files in the
        // themes folder are served under /images/.
        Files.writeString(new File(home, "themes/x.png").toPath(), "theme-png");
        server = PicApportServer.start(home);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private HttpURLConnection get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + path).openConnection();
        // Redirects are not followed, so the 302 answer for "/" can be asserted instead of the
        // page it points to.
        c.setInstanceFollowRedirects(false);
        return c;
    }

    private String body(HttpURLConnection c) throws Exception {
        // HttpURLConnection.getInputStream throws for error statuses, so this is only used on
        // responses expected to succeed.
        return IOUtils.toString(c.getInputStream(), StandardCharsets.UTF_8);
    }

    @Test
    public void servesTheWebResources() throws Exception {
        HttpURLConnection root = get("/");
        assertEquals(302, root.getResponseCode());
        assertTrue(root.getHeaderField("Location").endsWith("/index.html"));

        HttpURLConnection index = get("/index.html");
        assertEquals(200, index.getResponseCode());
        assertTrue(index.getContentType().startsWith("text/html"));

        assertEquals(404, get("/no-such-file.html").getResponseCode());
        assertEquals("theme-png", body(get("/images/x.png")));
        assertEquals("<p>english $$5</p>\n", body(get("/nls/a.html")));
    }

    @Test
    public void pageComesWithCryptScriptAndLabels() throws Exception {
        String page = body(get("/index.html"));
        String script = IOUtils.toString(CcUser2ClientCrypt.class.getResourceAsStream("js/ccu_crypt.js"),
                StandardCharsets.UTF_8);
        // The script is trimmed so whitespace around it in the resource need not match the page.
        assertTrue(page.contains(script.trim()));
        assertTrue(page.contains("<button>Log on</button>"));
        assertFalse(page.contains("$$"));
        assertFalse(page.contains("@NA"));
    }
}
