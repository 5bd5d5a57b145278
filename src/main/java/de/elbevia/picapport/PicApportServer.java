/*
 * Boots the whole photo server from a home directory and shuts it down again. start builds the
 * parts in dependency order. Settings come first, then the shared status, users and their filters,
 * the photo cache, plugins, the database and command queue, and saved queries and designs. After
 * those come the crawler, fed with each configured root folder, and last Jetty with six servlets
 * on one root context. main runs start, registers stop as a shutdown hook and then blocks on
 * Jetty.
 */
package de.elbevia.picapport;

import java.io.File;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import de.elbevia.picapport.cache.PicApportFilePhotoCache;
import de.elbevia.picapport.cache.PicApportPhotoCache;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.db.UserFilterManager;
import de.elbevia.picapport.directoryservices.PhotoCrawler;
import de.elbevia.picapport.directoryservices.RootFolder;
import de.elbevia.picapport.plugins.PluginManager;
import de.elbevia.picapport.server.servlet.PicApportFolderServlet;
import de.elbevia.picapport.server.servlet.PicApportJsonServlet;
import de.elbevia.picapport.server.servlet.PicApportLPServlet;
import de.elbevia.picapport.server.servlet.PicApportOFServlet;
import de.elbevia.picapport.server.servlet.PicApportQueryIconServlet;
import de.elbevia.picapport.server.servlet.PicApportServerPageServlet;
import de.elbevia.picapport.userservices.UserManager;
import net.essc.util.GenLog;

/**
 * Starts the photo server on a home directory: java de.elbevia.picapport.PicApportServer &lt;home-dir&gt;
 */
public class PicApportServer {

    private final Server jetty;
    private final PhotoCrawler crawler;
    private final UserManager userManager;

    private PicApportServer(Server jetty, PhotoCrawler crawler, UserManager userManager) {
        this.jetty = jetty;
        this.crawler = crawler;
        this.userManager = userManager;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java de.elbevia.picapport.PicApportServer <home-dir>");
            System.exit(1);
        }
        PicApportServer server = start(new File(args[0]));
        // The hook runs stop when the JVM exits, for example on Ctrl+C, because main itself
        // returns only after Jetty ends.
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        GenLog.dumpFormattedMessage("PicApport listens on port " + server.getPort());
        // Keeps the main thread alive until Jetty stops.
        server.jetty.join();
    }

    /** Starts all parts in their order and returns once the HTTP server listens. */
    public static PicApportServer start(File home) throws Exception {
        // Must run first, because later steps read the loaded settings, such as the root folders
        // and the port.
        PicApportProperties.init(home);
        PicApportProperties props = PicApportProperties.getInstance();
        // The status object must exist before the command queue or the crawler report messages
        // through PicApportStatus.getInstance().
        PicApportStatus.setGlobalInstance(new PicApportStatus());

        UserManager um = new UserManager();
        UserManager.setGlobalInstance(um);
        // UserFilterManager below takes the user store from um, so um has to be initialised before
        // ufm.init.
        um.init(new File(home, UserManager.DIRECTORY_USERS));
        UserFilterManager ufm = new UserFilterManager();
        UserFilterManager.setGlobalInstance(ufm);
        ufm.init(um.getCcum());

        PicApportFilePhotoCache cache = new PicApportFilePhotoCache();
        cache.init(new File(home, PicApportPhotoCache.DIRECTORY_CACHE));
        PicApportPhotoCache.setGlobalInstance(cache);
        PluginManager.init(new File(home, "plugins"));
        PicApportDBService.init(new File(home, "db"));
        // The worker can run the database service command, so it starts only after
        // PicApportDBService.init.
        PicApportCmdQueue.start();

        PicApportQueryManager qm = new PicApportQueryManager();
        PicApportQueryManager.setGlobalInstance(qm);
        qm.setQueryDirectrory(new File(home, PicApportQueryManager.DIRECTORY_QUERIES));
        PicApportDesignManager.init(new File(home, "designs"));

        PhotoCrawler crawler = new PhotoCrawler();
        // The crawler is started before its directories are added. Each root folder from foto.dirs
        // is handed over in the configured order.
        crawler.start();
        for (RootFolder root : props.getRootFolders()) {
            crawler.addCrawlDirectory(root.getFolder());
        }

        // Binds to server.port, 8080 by default. If that setting is 0, getPort reports the port
        // the connector actually received.
        Server jetty = new Server(props.getServerPort());
        // SESSIONS enables HTTP sessions for all servlets in this context.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        addServlet(context, new PicApportServerPageServlet(), PicApportServerPageServlet.SERVLET_PATH);
        addServlet(context, new PicApportJsonServlet(), PicApportJsonServlet.SERVLET_PATH);
        addServlet(context, new PicApportLPServlet(), PicApportLPServlet.SERVLET_PATH);
        addServlet(context, new PicApportOFServlet(), PicApportOFServlet.SERVLET_PATH);
        addServlet(context, new PicApportFolderServlet(), PicApportFolderServlet.SERVLET_PATH);
        addServlet(context, new PicApportQueryIconServlet(), PicApportQueryIconServlet.SERVLET_PATH);
        jetty.setHandler(context);
        // A port that cannot be bound surfaces here as an exception from start.
        jetty.start();
        return new PicApportServer(jetty, crawler, um);
    }

    private static void addServlet(ServletContextHandler context, HttpServlet servlet, String path) {
        context.addServlet(new ServletHolder(servlet), path);
    }

    public int getPort() {
        // Reads the first connector, which is the one the Server(port) constructor created.
        return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    public PhotoCrawler getCrawler() {
        return crawler;
    }

    /** Stops the crawler, the HTTP server, the command queue and the databases. */
    public synchronized void stop() {
        // All steps share one try block. If a step throws, the steps after it are skipped and the
        // exception is only logged. synchronized keeps the shutdown hook and a direct call from
        // running stop at the same time.
        try {
            crawler.stop();
            jetty.stop();
            PicApportCmdQueue.stop();
            PicApportDBService.shutdown();
            userManager.getCcum().shutdown();
        } catch (Exception e) {
            GenLog.dumpException(e);
        }
    }
}
