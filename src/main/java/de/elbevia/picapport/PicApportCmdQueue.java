/*
 * Passes progress text from the crawler into the shared PicApportStatus and runs queued commands
 * by name on a single daemon worker thread. executeCommand only appends to a static queue. The
 * worker that start() creates takes each entry in arrival order and dispatches it, so queued
 * commands run only once start() has been called. stop() interrupts and awaits the worker, then
 * discards any commands still waiting.
 */
package de.elbevia.picapport;

import de.elbevia.picapport.db.PicApportDBService;

import java.util.concurrent.LinkedBlockingQueue;

import net.essc.util.GenLog;

/**
 * Messages of the crawler land in PicApportStatus; named commands run one after the other in one
 * worker thread.
 */
public class PicApportCmdQueue {

    public static final String CMD_DBSERVICE = "dbservice";

    /**
     * The queue is unbounded, so add never blocks or fails for capacity. Callers and the worker
     * share it.
     */
    private static final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
    private static volatile Thread worker = null;

    public static synchronized void start() {
        if (worker == null) {
            worker = new Thread(PicApportCmdQueue::run, "PicApportCmdQueue");
            worker.setDaemon(true);
            worker.start();
        }
    }

    public static synchronized void stop() {
        if (worker != null) {
            worker.interrupt();
            try {
                // Waits at most 30 seconds. The worker reference is cleared even if a command is
                // still running after that.
                worker.join(30000);
            } catch (InterruptedException e) {
                GenLog.dumpException(e);
            }
            worker = null;
            queue.clear();
        }
    }

    public static void crawlerMessage(String msg) {
        PicApportStatus.getInstance().setCrawlerMessage(msg);
    }

    public static void statusMessage(String msg) {
        PicApportStatus.getInstance().setStatusMessage(msg);
    }

    public static void executeCommand(String cmd) {
        queue.add(cmd);
    }

    private static void run() {
        while (!Thread.currentThread().isInterrupted()) {
            String cmd;
            try {
                // Blocks until a command arrives. An interrupt from stop() while waiting ends the
                // loop here.
                cmd = queue.take();
            } catch (InterruptedException e) {
                break;
            }
            try {
                if (CMD_DBSERVICE.equals(cmd)) {
                    PicApportDBService.getInstance().runDbService();
                } else {
                    GenLog.dumpWarningMessage("PicApportCmdQueue: unknown command " + cmd);
                }
            } catch (Throwable e) {
                // Catching Throwable, including Errors, keeps the worker alive after one failing
                // command.
                GenLog.dumpExceptionError("PicApportCmdQueue: " + cmd, e);
            }
        }
    }
}
