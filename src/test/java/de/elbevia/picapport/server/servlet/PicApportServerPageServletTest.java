package de.elbevia.picapport.server.servlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.elbevia.ccuser2.clientcrypt.CcUser2ClientCrypt;
import de.elbevia.picapport.PicApportServer;

public class PicApportServerPageServletTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pageComesWithCryptScriptAndLabels() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        File home = tmp.newFolder("home");
        Files.writeString(new File(home, "picapport.properties").toPath(), "server.port=0\n");
        PicApportServer server = PicApportServer.start(home);
        try {
            String page = IOUtils.toString(new URL("http://localhost:" + server.getPort() + "/index.html"),
                    StandardCharsets.UTF_8);
            String script = IOUtils.toString(CcUser2ClientCrypt.class.getResourceAsStream("js/ccu_crypt.js"),
                    StandardCharsets.UTF_8);
            assertTrue(page.contains(script.trim()));
            assertTrue(page.contains("<button>Log on</button>"));
            assertFalse(page.contains("$$"));
            assertFalse(page.contains("@NA"));
        } finally {
            server.stop();
        }
    }
}
