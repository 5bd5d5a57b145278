/*
 * Prepares properties and the design manager in a temporary home, puts files under themes/t,
 * designs/d1 and the home root, and checks how PicApportResourceServlet.getResource maps paths:
 * /images/ reads from themes, /designs/ from designs, while ".." paths and missing files give
 * null.
 */
package de.elbevia.picapport.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.elbevia.picapport.PicApportDesignManager;
import de.elbevia.picapport.PicApportProperties;

public class PicApportResourceServletTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A null stream gives null instead of throwing; try-with-resources skips closing a null
     * resource and closes any other.
     */
    private String read(InputStream in) throws Exception {
        try (InputStream is = in) {
            return is == null ? null : IOUtils.toString(is, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void pathRules() throws Exception {
        File home = tmp.newFolder("home");
        PicApportProperties.init(home);
        PicApportDesignManager.init(new File(home, "designs"));
        new File(home, "themes/t").mkdirs();
        Files.writeString(new File(home, "themes/t/a.png").toPath(), "theme");
        Files.writeString(new File(home, "secret.txt").toPath(), "secret");
        new File(home, "designs/d1").mkdirs();
        Files.writeString(new File(home, "designs/d1/a.css").toPath(), "design");

        PicApportResourceServlet servlet = new PicApportResourceServlet();
        assertEquals("theme", read(servlet.getResource(null, null, "/images/t/a.png")));
        assertEquals("design", read(servlet.getResource(null, null, "/designs/d1/a.css")));
        // secret.txt exists one level up, so null here shows ".." is refused rather than the file
        // being absent.
        assertNull(read(servlet.getResource(null, null, "/images/../secret.txt")));
        assertNull(read(servlet.getResource(null, null, "/designs/../secret.txt")));
        assertNull(read(servlet.getResource(null, null, "/images/t/missing.png")));
    }
}
