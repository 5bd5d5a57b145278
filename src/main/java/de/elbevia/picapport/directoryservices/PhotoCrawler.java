/*
 * Walks directory trees on one background thread, recording JPEG photos, and substitutes that
 * plugins make for other formats, in the database. addCrawlDirectory puts a directory on a FIFO
 * blocking queue. The worker thread launched by start takes directories one at a time, puts each
 * subdirectory it finds back on the same queue instead of recursing, updates each photo through
 * the DbWrapper and then records the directory with its photo count. isCrawling reads the pending
 * flag together with the queue. When the queue is empty after a directory, the crawl-finished
 * notification and the database, query-icon and plugin follow-up steps run. stop sets a flag,
 * interrupts the worker and waits up to 30 seconds for it.
 */
package de.elbevia.picapport.directoryservices;

import de.elbevia.picapport.PicApportCmdQueue;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportQueryManager;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.cache.PicApportFilePhotoCache;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.plugins.PluginManager;
import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;

import java.io.File;
import java.util.ResourceBundle;
import java.util.concurrent.LinkedBlockingQueue;

import net.essc.util.GenLog;

/**
 * Crawling via directorys and update database
 */
public class PhotoCrawler {

    private static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    /**
     * Set by the worker when it consumes the first directory of a batch and cleared when the queue
     * is empty after a directory. take removes a directory before consume finishes, so the queue
     * alone can be empty while the last directory is still being processed.
     */
    private volatile boolean directorysArePending = false;
    /**
     * Unbounded, so put never waits for capacity, and directories are taken in the order they were
     * added.
     */
    private LinkedBlockingQueue<File> directoryQueue = new LinkedBlockingQueue<File>();
    private DirectoryConsumer directoryConsumer = new DirectoryConsumer();

    public PhotoCrawler() {
    }

    /**
     * The consumer starts its thread only if none exists, so directories queued before start wait
     * until it is called.
     */
    public void start() {
        directoryConsumer.start();

        if (GenLog.isTracelevel(3)) {
            GenLog.dumpInfoMessage("PhotoCrawler.init:");
        }
    }

    public void stop() {
        directoryConsumer.stop();

        if (GenLog.isTracelevel(3)) {
            GenLog.dumpInfoMessage("PhotoCrawler.stopped.");
        }
    }

    /**
     * Add a directory in the crawler queue
     */
    public void addCrawlDirectory(File dirPath) {
        addDirectory(dirPath);
    }

    public boolean isCrawling() {
        return !directoryQueue.isEmpty() || directorysArePending;
    }

    /**
     * Add a directory
     *
     * @param dirPath
     */
    private void addDirectory(File dirPath) {
        try {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpDebugMessage("PhotoCrawler.addDirectory: " + dirPath.getAbsolutePath());
            }

            // Directories rejected here are never queued, and because subdirectories are only
            // reached through this method, their whole subtree is skipped.
            if (PicApportUtil.shouldFotoFileRemoved(dirPath)) {
                return;
            }

            // On an unbounded queue put does not block, so InterruptedException can only come from
            // an already interrupted calling thread.
            directoryQueue.put(dirPath);

            if (GenLog.isTracelevel(3)) {
                GenLog.dumpInfoMessage("PhotoCrawler.addDirectory.accepted: " + dirPath.getAbsolutePath());
            }

        } catch (InterruptedException ie) {
            GenLog.dumpException(ie);
        }
    }

   /**
     * Test if a file is a valid .jpg oder jpeg file
     *
     * @param f File to test
     * @return true if a valid file is detected
     */
    private boolean isValidPhotoFile(File f) {
        // The name is lowercased first, so "IMG.JPG" becomes "img.jpg" and is accepted, while
        // "photo.png" is rejected.
        boolean bRet = false;
        String name = f.getName().toLowerCase();
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            bRet = true;
        }
        return bRet;
    }
    /**
     * Dircetorys starts to crawl
     */
    private void notifyStartCrawl() {
        if (GenLog.isTracelevel(3)) {
            GenLog.dumpInfoMessage("PhotoCrawler.notifyStartCrawl:");
        }

        PicApportCmdQueue.crawlerMessage(res.getString("Status.CrawlerStarted"));
        PicApportStatus.getInstance().setCrawlerStarted();
    }

    /**
     * All directorys are crawled
     */
    private void notifyStopCrawl() {
        if (GenLog.isTracelevel(3)) {
            GenLog.dumpInfoMessage("PhotoCrawler.notifyStopCrawl:");
        }

        PicApportCmdQueue.statusMessage(res.getString("Status.CrawlerStopped"));
    }

    /**
     * Takes directories from the queue in a background thread and updates the database
     */
    private class DirectoryConsumer implements Runnable {

        /**
         * Fetched again at the start of each pass of the outer loop in run, so after an error the
         * worker carries on with a freshly obtained wrapper.
         */
        private volatile DbWrapper dbWrapper;
        private volatile Thread thread = null;
        private volatile boolean bMustTerminate = false; // runtime Terminate
        /**
         * True only when the cache property equals 2. It is switched off after the first crawl
         * batch that actually created cache entries.
         */
        private volatile boolean updateCache = (PicApportProperties.getInstance().getFotoJpgUseCache() == 2);
        private volatile boolean updateCacheExecuted = false;

        /**
         * isInterrupted reads the interrupt status without clearing it, so repeated checks keep
         * seeing a pending stop.
         */
        private final boolean mustTerminate() {
            // Only the worker itself asks, and stop may already have cleared the thread field.
            return Thread.currentThread().isInterrupted() || bMustTerminate;
        }

        @Override
        public void run() {
            GenLog.dumpInfoMessage("PhotoCrawler.DirectoryConsumer started.");
            // Any Throwable other than InterruptedException is logged and the outer loop begins
            // again, so one failing directory does not end the worker.
            while (!mustTerminate()) {
                try {
                    dbWrapper= PicApportDBService.getInstance().getDbWrapper();
                    dbWrapper.setMassiveInserts();
                    while (!mustTerminate()) {
                        // take blocks until a directory is queued. The interrupt sent by stop
                        // wakes it with InterruptedException, which leaves both loops.
                        consume(directoryQueue.take());
                    }
                } catch (InterruptedException ie) {
                    break;
                } catch (Throwable e) {
                    if (GenLog.isTracelevel(4)) {
                        GenLog.dumpException(e);
                    } else {
                        GenLog.dumpExceptionError("PhotoCrawler.DirectoryConsumer.run", e);
                    }
                }
            }
            // Runs once the worker is ending, whether it ended through the flag, an interrupt or a
            // break.
            try {
                dbWrapper.close();
            } catch (Throwable e) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(e);
                } else {
                    GenLog.dumpExceptionError("PhotoCrawler.DirectoryConsumer.run", e);
                }
           }
            dbWrapper= null;
            GenLog.dumpInfoMessage("PhotoCrawler.DirectoryConsumer terminated.");
        }

        private void consume(File dir) throws InterruptedException {

            boolean hasPlugIns = PluginManager.getInstance().hasPlugins();

            // A queued path that is no longer a directory, such as one deleted after queueing, is
            // dropped without recording anything and without the end-of-batch steps.
            if (dir.isDirectory()) {
                // Only the first directory of a batch sends the start notification; later ones
                // find the flag already set.
                if (!directorysArePending) {
                    directorysArePending = true;
                    notifyStartCrawl();
                }

                int photosInDirectory = 0;

                boolean scanForPhotos = true;

                if (scanForPhotos) {
                    if (PicApportStatus.getInstance().isInInitialDbBuild()) {
                        PicApportCmdQueue.crawlerMessage(PicApportStatus.getInstance().getInitialBuildMessage());
                    } else {
                        PicApportCmdQueue.crawlerMessage(PicApportUtil.getAbsolutePath(dir));
                    }
                }

                // listFiles returns null for an unreadable directory. The directory is then still
                // recorded, with a count of 0.
                File[] ff = dir.listFiles();

                if (ff != null) {
                    for (File f : ff) {
                        // Checked for each entry so a stop takes effect inside large directories.
                        // Returning here skips recording the directory.
                        if (mustTerminate()) {
                            return;
                        }
                        if (f.isDirectory()) {
                            // Queued rather than descended into, so the tree is walked
                            // breadth-first through the queue.
                            addDirectory(f);//recursive
                            continue;
                        }

                        if (scanForPhotos) {
                            if (isValidPhotoFile(f)) {
                                // A substitute JPEG whose original file is gone is deleted and not
                                // counted as a photo.
                                if (hasPlugIns && PluginManager.isFileSubstituteFile(f) && (PluginManager.getOriginalFileFromSubstitue(f) == null)) {
                                    deleteSubstituteFile(f);
                                } else {
                                    photosInDirectory++;
                                    handlePhotoUpdate(f);
                                    //  create cache if requested
                                    if (updateCache && !PicApportStatus.getInstance().isInInitialDbBuild()) {
                                        updateCacheExecuted = true;
                                        PicApportFilePhotoCache.getInstance().createCacheIfRequired(f);
                                    }
                                    PicApportStatus.getInstance().addPhotosCrawled(1);
                                }
                            } else {
                                OtherFormatsDescriptor plugInDescriptor = PluginManager.getInstance().getPlugInDescriptor(f);
                                File substitute = getSubstituteFile(f, plugInDescriptor);
                                // A null substitute means no other-format plugin handles the file,
                                // so it is ignored. Otherwise the substitute is always updated and
                                // counted as crawled, but it adds to the directory count only when
                                // it was newly created.
                                if (substitute != null) {
                                    // substitute for other format used
                                    if (createSubstituteIfReqired(f, substitute, plugInDescriptor)) {
                                        photosInDirectory++;
                                    }
                                    handlePhotoUpdate(substitute);
                                    PicApportStatus.getInstance().addPhotosCrawled(1);
                                }
                            }
                        }
                    }
                }

                if (scanForPhotos) {
                    handleDirectoryUpdate(dir, photosInDirectory);
                }

                // An empty queue after this directory ends the batch. The stop notification is
                // sent, then the "dbservice" command runs, the first scan is marked complete,
                // query icons are created, and forced substitute regeneration is reset so that
                // later batches only redo stale substitutes.
                if (directoryQueue.isEmpty()) {
                    directorysArePending = false;
                    // The cache is switched off only if this batch created entries; a batch run
                    // entirely during the initial build leaves it on for the next one.
                    if (updateCache && updateCacheExecuted) {
                        updateCacheExecuted = false;
                        updateCache = false;
                    }
                    notifyStopCrawl();
                    PicApportCmdQueue.executeCommand("dbservice");
                    PicApportDBService.getInstance().setFirstDirScanCompleted();
                    PicApportQueryManager.getInstance().createAllQueryIconsIfRequired();
                    PluginManager.getInstance().setForceSustituteUpdate(false);
                }
            }
        }

        /**
         * File.delete reports failure by returning false, so only runtime exceptions such as a
         * SecurityException reach the catch.
         */
        public void deleteSubstituteFile(File f) {
            try {
                f.delete();
            } catch (Exception e) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(e);
                } else {
                    GenLog.dumpExceptionError("PhotoCrawler.DirectoryConsumer.deleteSubstituteFile", e);
                }
            }
        }

        /**
         * Returns null when there is no descriptor or the descriptor is not an other-format
         * plugin.
         */
        public File getSubstituteFile(File f, OtherFormatsDescriptor plugInDescriptor) {
            File substitute = null;
            if (plugInDescriptor != null) {
                if (plugInDescriptor.isOtherFileFormatPlugin()) {
                    substitute = plugInDescriptor.getSubstituteFile(f);
                }
            }
            return substitute;
        }

        /**
         * Returns true only when the substitute did not exist and creation did not throw. An
         * existing substitute is regenerated when it is older than the source, for example
         * substitute 100 against source 200, or when regeneration is forced, but the method then
         * returns false. Errors are logged and also yield false.
         */
        public boolean createSubstituteIfReqired(File f, File substitute, OtherFormatsDescriptor plugInDescriptor) {
            boolean created = false;
            try {
                if (!substitute.exists()) {
                    plugInDescriptor.createSubstitute(substitute, f);
                    created = true;
                } else if (substitute.lastModified() < f.lastModified() || PluginManager.getInstance().isForceSustituteUpdate()) {
                    plugInDescriptor.createSubstitute(substitute, f);
                }
            } catch (Throwable e) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(e);
                } else {
                    GenLog.dumpExceptionError("PhotoCrawler.DirectoryConsumer.createSubstituteIfReqired", e);
                }
            }
            return created;
        }

        /**
         * Handle a directory (Update database)
         * @param dirPath
         */
        private void handleDirectoryUpdate(File dirPath, int photosInDirectory) {
            try {
                // Failures are logged and the crawl continues with the next directory.
                dbWrapper.updateDirectory(dirPath, photosInDirectory);

            } catch (Exception ex) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(ex);
                } else {
                    GenLog.dumpExceptionError("PhotoCrawler.DirectoryConsumer.handleDirectoryUpdate", ex);
                }
            }
        }

        /**
         * Insert a Photo in database
         */
        private void handlePhotoUpdate(File f) {
            try {
                // Only photos the wrapper reports as changed are written. The second argument is
                // false during the initial build and true otherwise, and each write is followed by
                // the reopen check.
                if (dbWrapper.photoMustBeUpdated(f)) {
                    dbWrapper.updatePhoto(f, !PicApportStatus.getInstance().isInInitialDbBuild());
                    dbWrapper.testForReopenAfterUpdate();
                }

            } catch (Exception ex) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpExceptionError("PhotoCrawler.DirectoryConsumer.handlePhotoUpdate:" + f.getAbsolutePath(), ex);
                    GenLog.dumpException(ex);
                } else {
                    GenLog.dumpExceptionError("PhotoCrawler.DirectoryConsumer.handlePhotoUpdate:" + f.getAbsolutePath(), ex);
                }

            }
        }

        /**
         * Dircetory update necessary ?
         */
        private boolean testForDirectoryUpdate(File dir) {
            try {
                // Touching first makes the directory's timestamp reflect its newest file before
                // the wrapper compares it. A failure is treated as needing an update.
                touchDirectory(dir);
                return dbWrapper.directoryMustBeUpdated(dir);

            } catch (Exception ex) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(ex);
                } else {
                    GenLog.dumpExceptionError("PhotoCrawler.DirectoryConsumer.testForDirectoryUpdate", ex);
                }
                return true;
            }
        }
        
        /**
         * Set latest modification date of the contained files on the directory
         */
        private void touchDirectory(File dir) {
            if (dir.isDirectory()) {
                // Starts below every real timestamp, so a directory with no plain visible files is
                // left unchanged. With files modified at 100 and 300 and a directory at 200, the
                // directory is set to 300. Subdirectories and hidden files are ignored.
                long maxLastModified = Long.MIN_VALUE;
                File[] ff = dir.listFiles();
                if (ff != null) {
                    for (File f : ff) {
                        if (!f.isDirectory() && !f.isHidden() && f.lastModified() > maxLastModified) {
                            maxLastModified = f.lastModified();
                        }
                    }
                }
                if (maxLastModified > dir.lastModified()) {
                    dir.setLastModified(maxLastModified);
                    if (GenLog.isTracelevel(3)) {
                        GenLog.dumpInfoMessage("PhotoCrawler.DirectoryConsumer.touchDirectory: Updated files found in: " + dir.getAbsolutePath());
                    }
                }
            }

        }

        public void start() {
            // A second call while a thread exists does nothing.
            if (thread == null) {
                thread = new Thread(this, "PhotoCrawler.DirectoryConsumer");
                thread.start();
            }
        }

        public void stop() {
            try {
                if (thread != null) {
                    // The flag is set as well as interrupting, so termination is still seen if
                    // code in the worker catches InterruptedException and clears the interrupt
                    // status.
                    bMustTerminate = true;
                    thread.interrupt();
                    thread.join(30000);
                }
            } catch (Exception ex) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(ex);
                } else {
                    GenLog.dumpExceptionError("PhotoCrawler.DirectoryConsumer.stop", ex);
                }

            } finally {
                // Cleared even when join times out after 30 seconds or throws.
                thread = null;
            }
        }

        @Override
        protected void finalize() throws Throwable {
            stop();
            super.finalize();
        }
    }
}
