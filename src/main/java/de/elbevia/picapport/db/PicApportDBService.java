package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.db.OPartitionedDatabasePool;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.sql.executor.OResult;
import com.orientechnologies.orient.core.sql.executor.OResultSet;

import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.cache.PicApportPhotoCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.essc.util.GenLog;

/**
 * Owns the embedded database (plocal), its pool, the initial-build state and the "dbservice"
 * maintenance run.
 */
public class PicApportDBService {

    private static final String DB_USER = "admin";
    private static final String DB_PASSWORD = "admin";
    private static final String INITIAL_BUILD_MESSAGE = "Initial build of the photo database, photos indexed";

    private static PicApportDBService instance;

    private final OPartitionedDatabasePool pool;
    /** True from the start of an empty database until the first crawl has finished. */
    private volatile boolean inInitialDbBuild;

    public static PicApportDBService getInstance() {
        return instance;
    }

    /**
     * Opens the database in dbDir, or creates it with its schema.
     */
    public static void init(File dbDir) {
        if (!Orient.instance().isActive()) {
            Orient.instance().startup();
        }
        instance = new PicApportDBService(dbDir);
    }

    public static void shutdown() {
        if (instance != null) {
            instance.pool.close();
            instance = null;
        }
        Orient.instance().shutdown();
    }

    private PicApportDBService(File dbDir) {
        String url = "plocal:" + dbDir.getAbsolutePath();
        ODatabaseDocumentTx db = new ODatabaseDocumentTx(url);
        if (db.exists()) {
            db.open(DB_USER, DB_PASSWORD);
        } else {
            GenLog.dumpFormattedMessage("PicApportDBService: create database " + url);
            db.create();
        }
        try {
            DbSchema.createIfRequired(db);
            inInitialDbBuild = db.countClass(DbSchema.CLASS_PHOTO) == 0;
        } finally {
            db.close();
        }
        pool = new OPartitionedDatabasePool(url, DB_USER, DB_PASSWORD);
        PicApportStatus.getInstance().setInInitialDbBuild(inInitialDbBuild, INITIAL_BUILD_MESSAGE);
    }

    /** A new wrapper on a pooled instance; the caller closes it. */
    public DbWrapper getDbWrapper() {
        return new DbWrapper(getPooledDbInstance());
    }

    /** A pooled instance, active on the current thread; close() returns it to the pool. */
    public ODatabaseDocumentTx getPooledDbInstance() {
        return pool.acquire();
    }

    /** Called after every crawl; the first ends the initial build. */
    public void setFirstDirScanCompleted() {
        if (inInitialDbBuild) {
            inInitialDbBuild = false;
            PicApportStatus.getInstance().setInInitialDbBuild(false, null);
        }
    }

    /**
     * Deletes the records of photos and directories whose file is gone, and the cache files of
     * those photos.
     */
    public void runDbService() {
        int deleted;
        try (ODatabaseDocumentTx db = getPooledDbInstance()) {
            deleted = deleteVanished(db, DbSchema.CLASS_PHOTO, Field.PHOTO_PATH, true);
            deleteVanished(db, DbSchema.CLASS_DIRECTORY, Field.DIRECTORY_PATH, false);
        }
        if (deleted > 0) {
            PicApportStatus.getInstance().setLatestUpdateOrInsertTimestamp(System.currentTimeMillis());
        }
        GenLog.dumpInfoMessage("PicApportDBService.runDbService: photos removed: " + deleted);
    }

    private int deleteVanished(ODatabaseDocumentTx db, String className, Field pathField, boolean isPhoto) {
        List<ORID> rids = new ArrayList<ORID>();
        List<File> files = new ArrayList<File>();
        try (OResultSet rs = db.query("SELECT @rid AS rid, " + pathField.getName() + " AS path FROM " + className)) {
            while (rs.hasNext()) {
                OResult r = rs.next();
                File f = new File((String) r.getProperty("path"));
                if (!f.exists()) {
                    rids.add(((OIdentifiable) r.getProperty("rid")).getIdentity());
                    files.add(f);
                }
            }
        }
        for (int i = 0; i < rids.size(); i++) {
            db.delete(rids.get(i));
            if (isPhoto && PicApportPhotoCache.getInstance() != null) {
                PicApportPhotoCache.getInstance().deleteCacheFile(files.get(i));
            }
        }
        return rids.size();
    }
}
