/*
 * Keeps scaled JPEG copies of photos as files under a cache directory and serves them as a stream
 * or a byte array. Sizes, quality, scaling method and the free-space reserve are read once in
 * init, so init must run before any other call. The read methods check free space first, then
 * staleness, then recreate the entry if needed before copying it out; with too little space they
 * scale straight from the source instead. Each access to one cache file happens under the named
 * lock keyed by that file's canonical path.
 */
package de.elbevia.picapport.cache;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.PicApportNamedLock;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.essc.util.GenLog;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Cache for storing photos, uses the file system to generate and write the files.
 *
 */
public class PicApportFilePhotoCache extends PicApportPhotoCache {


    private File cachePath;
    private int height;
    private int width;
    private float quality;
    private String scalingMethod;
    // Free space to keep on the cache drive, a percentage of its total space
    private long minimumSpace;
    private boolean hasCacheEnabled;
    private PicApportNamedLock namedLock;



    /*
     * (non-Javadoc)
     * 
     * @see de.elbevia.picapport.cache.PicApportPhotoCache#init(java.io.File)
     */
    @Override
    public void init(File basePath) {

        cachePath = basePath;
        // The directory is created only when caching is switched on; with caching off, init leaves
        // a missing path as it is.
        if (!cachePath.exists() && PicApportProperties.getInstance().getFotoJpgUseCache() > 0) {
            cachePath.mkdirs();
        }
        PicApportProperties properties = PicApportProperties.getInstance();
        height = properties.getFotoJpgCacheHeight();
        width = properties.getFotoJpgCacheWidth();
        quality = properties.getFotoJpgQuality();
        scalingMethod = properties.getFotoJpgScaleMethod();
        // Dividing by 100.0 keeps the result fractional; for example, a 500 GB drive with a 10
        // percent setting reserves 50 GB.
        minimumSpace = (long) (cachePath.getTotalSpace() * (PicApportProperties.getInstance().getFotoJpgCacheFreeSpacePercentage() / 100.0));
        // This value is fixed at init and is used only by deleteCacheFile; createCache reads the
        // property again on every call.
        hasCacheEnabled = properties.getFotoJpgUseCache() > 0;
        namedLock = new PicApportNamedLock();
    }


    @Override
    public void createCache(File source) {
        try {
            if (PicApportProperties.getInstance().getFotoJpgUseCache() > 0) {
                File cacheFile = PicApportUtil.getCachePath(source, cachePath);
                try {
                    namedLock.lock(cacheFile.getCanonicalPath());
                    // The cache entry's parent directories may not exist yet, and FileOutputStream
                    // fails without them.
                    cacheFile.getParentFile().mkdirs();
                    // Opening a FileOutputStream truncates any existing entry, which is how
                    // createCache overwrites.
                    try (FileOutputStream cacheStream = new FileOutputStream(cacheFile)) {
                        CcJpegUtils.getInstance().writeScaledImage(cacheStream, source, width, height, quality, scalingMethod);
                    } catch (Exception e) {
                        // A failed write leaves no entry, which would otherwise look current.
                        cacheFile.delete();
                        throw e;
                    }
                } finally {
                    namedLock.unlock(cacheFile.getCanonicalPath());
                }
            }
        } catch (Exception e) {
            // At trace level 4 the full exception is dumped; otherwise only an error entry is
            // logged, and the exception is not passed to the caller.
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            } else {
                GenLog.dumpExceptionError("PicApportFilePhotoCache.createCache", e);
            }
        }


    }


    @Override
    public void createCacheIfRequired(File source) {
        if (checkIfCacheNeedsUpdate(source)) {
            createCache(source);
        }

    }


    @Override
    public boolean checkIfCacheNeedsUpdate(File source) {
        try {
            File cacheFile = PicApportUtil.getCachePath(source, cachePath);
            try {
                namedLock.lock(cacheFile.getCanonicalPath());
                // An entry whose timestamp equals the source's counts as current; only a missing
                // or strictly older entry is stale.
                if (!cacheFile.exists() || cacheFile.lastModified() < source.lastModified()) {
                    return true;
                }
            } finally {
                namedLock.unlock(cacheFile.getCanonicalPath());
            }
        } catch (Exception e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            } else {
                GenLog.dumpExceptionError("PicApportFilePhotoCache.createCache", e);
            }
        }
        // Reached both for a current entry and after any exception, so a failed check never
        // triggers a rebuild.
        return false;
    }


    @Override
    public void readCache(File source, OutputStream target) throws IOException, Exception {
        readCache(source, target, false);
    }


    @Override
    public void readCache(File source, OutputStream target, boolean forceCreate) throws IOException, Exception {
        if (checkFreeSpace()) {
            File cacheFile = PicApportUtil.getCachePath(source, cachePath);
            // forceCreate is tested after the staleness check, so the check still runs and takes
            // the lock even when creation is forced.
            if (checkIfCacheNeedsUpdate(source) || forceCreate) {
                createCache(source);
            }
            try {
                namedLock.lock(cacheFile.getCanonicalPath());
                // The copy is done while holding the lock for this path, so it does not overlap a
                // write done under the same lock.
                try (FileInputStream srcstream = new FileInputStream(cacheFile)) {
                    IOUtils.copy(srcstream, target);
                }
            } finally {
                namedLock.unlock(cacheFile.getCanonicalPath());
            }
        } else {
            // No free space: scale the image directly into the target without caching
            GenLog.dumpErrorMessage("PicApportFilePhotoCache.readCache: No free space left, no caching done");
            CcJpegUtils.getInstance().writeScaledImage(target, source, width, height, quality, scalingMethod);
        }

    }


    @Override
    public byte[] readCache(File source) throws IOException, Exception {
        return readCache(source, false);
    }


    @Override
    public byte[] readCache(File source, boolean forceCreate) throws IOException, Exception {
        if (checkFreeSpace()) {
            // The stream is declared outside the try, so the outer finally can close it even if
            // toByteArray throws; the lock is released before the stream is closed.
            FileInputStream cacheStream = null;
            byte[] result;
            try {
                File cacheFile = PicApportUtil.getCachePath(source, cachePath);
                if (checkIfCacheNeedsUpdate(source) || forceCreate) {
                    createCache(source);
                }
                try {
                    namedLock.lock(cacheFile.getCanonicalPath());
                    cacheStream = new FileInputStream(cacheFile);
                    result = IOUtils.toByteArray(cacheStream);
                } finally {
                    namedLock.unlock(cacheFile.getCanonicalPath());
                }
            } finally {
                if (cacheStream != null) {
                    cacheStream.close();
                }
            }
            return result;
        } else {
            // No free space: scale the image directly into memory without caching
            GenLog.dumpErrorMessage("PicApportFilePhotoCache.readCache: No free space left, no caching done");
            // The scaled image exists only in memory here, and nothing is written to the cache
            // directory.
            ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
            CcJpegUtils.getInstance().writeScaledImage(resultStream, source, width, height, quality, scalingMethod);
            return resultStream.toByteArray();
        }
    }


    @Override
    public void clearCache() {
        try {
            // cleanDirectory removes the directory's contents but keeps the directory itself; the
            // info message below is logged even if cleaning failed.
            FileUtils.cleanDirectory(cachePath);
        } catch (Exception e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            } else {
                GenLog.dumpExceptionError("PicApportFilePhotoCache.createCache", e);
            }
        }
        GenLog.dumpInfoMessage("PicApportFilePhotoCache.clearCache: Cache cleared");
    }


    @Override
    protected boolean checkFreeSpace() {
        // Free space equal to the reserve counts as full, because the comparison is strict.
        if (cachePath.getFreeSpace() > minimumSpace) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public long getAvailableSpaceForCache() {
        // For example, 30 GB free against a 50 GB reserve gives minus 20 GB, which is clamped to
        // 0.
        long available = cachePath.getFreeSpace() - minimumSpace;
        if (available < 0) {
            available = 0;
        }
        return available;
    }


    @Override
    public void deleteCacheFile(File source) {
        if (hasCacheEnabled) {
            try {
                File cacheFile = PicApportUtil.getCachePath(source, cachePath);
                try {
                    namedLock.lock(cacheFile.getCanonicalPath());
                    cacheFile.delete();
                } catch (InterruptedException e) {
                    GenLog.dumpException(e);
                } finally {
                    namedLock.unlock(cacheFile.getCanonicalPath());
                }
            } catch (IOException e) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(e);
                } else {
                    GenLog.dumpExceptionError("PicApportFilePhotoCache.deleteCacheFile", e);
                }
            }
        }

    }

}
