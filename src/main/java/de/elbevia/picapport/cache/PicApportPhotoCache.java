package de.elbevia.picapport.cache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Cache for storing photos.
 *
 */
public abstract class PicApportPhotoCache {

    // Name of the directory containing cache files
    public static final String DIRECTORY_CACHE = "cache";

    /**
     * Process-wide cache shared by all callers. It stays null until setGlobalInstance is called,
     * and nothing here creates or initializes it.
     */
    private static PicApportPhotoCache instance;


    /**
     * Returns whatever instance was last set, or null if none has been set yet. Callers must not
     * assume a cache exists before setup has run.
     */
    public static PicApportPhotoCache getInstance() {
        return instance;
    }


    /**
     * Replaces the shared instance without calling init on it. The caller must initialize the
     * cache first. References already obtained through getInstance keep pointing at the previous
     * cache.
     */
    public static void setGlobalInstance(PicApportPhotoCache cache) {
        PicApportPhotoCache.instance = cache;
    }


    /**
     * Initializes the cache environment
     * 
     * @param basePath - base path where the cache is being created
     */
    public abstract void init(File basePath);


    /**
     * Creates a cache entry, overwrites existing files
     * 
     * @param source - source file which should be cached
     */
    public abstract void createCache(File source);


    /**
     * Creates the cache entry if it is missing or older than the source file
     * 
     * @param source - source file which might have been cached
     */
    public abstract void createCacheIfRequired(File source);


    /**
     * Checks if a file has a cache entry and if this cache entry should be updated. This method is precautious, if anything
     * goes wrong and the status can't be determined "false" is returned.
     *
     * @param source - source file which should be checked
     * @return - true - a cache entry needs update, if anything goes wrong - false
     */
    public abstract boolean checkIfCacheNeedsUpdate(File source);


    /**
     * Reads a cached entry and writes it to an OutputStream. If there is not enough free space the file is "on the fly"
     * transformed into a jpg file with the configured width, height and quality settings without caching it.
     * 
     * @param source - original file ro cache
     * @param target - stream which the scaled picture is written to
     * @throws IOException
     */
    public abstract void readCache(File source, OutputStream target) throws IOException, Exception;


    /**
     * Reads a cached entry and writes it to an OutputStream. If there is not enough free space the file is "on the fly"
     * transformed into a jpg file with the configured width, height and quality settings without caching it. This method
     * will check if free space is available in the cache ad if an update on the cache is required.
     * 
     * @param source - original file ro cache
     * @param target - stream which the scaled picture is written to
     * @param forceUpdate - true cache will be created always
     * @throws IOException
     */
    public abstract void readCache(File source, OutputStream target, boolean forceUpdate) throws IOException, Exception;


    /**
     * Reads a cached entry and returns it as a byte array. If there is not enough free space the file is "on the fly"
     * transformed into a jpg file with the configured width, height and quality settings without caching it.
     * 
     * @param source - original file ro cache
     * 
     * @throws IOException
     */
    public abstract byte[] readCache(File source) throws IOException, Exception;


    /**
     * Reads a cached entry and returns it as a byte array. If there is not enough free space the file is "on the fly"
     * transformed into a jpg file with the configured width, height and quality settings without caching it. This method
     * will check if free space is available in the cache ad if an update on the cache is required.
     * 
     * @param source - original file ro cache
     * @param forceUpdate - true cache will be created always
     * @throws IOException
     */
    public abstract byte[] readCache(File source, boolean forceUpdate) throws IOException, Exception;


    /**
     * Clears the cache by deleting all files in the cache directory.
     */
    public abstract void clearCache() throws IOException;


    /**
     * Deletes the cache file of the given source file, if caching is enabled.
     * 
     * @param source file whose cached version needs to be deleted
     */
    public abstract void deleteCacheFile(File source);


    /**
     * Checks if free space can be used for cache
     * 
     * @return true if space is available - false no space left for cache
     */
    protected abstract boolean checkFreeSpace();


    /**
     * Returns the free space usable for the cache, minus the reserve set by
     * PicApportFotoJpgCacheFreeSpacePercentage.
     * 
     * @return usable space in bytes, never negative
     */
    public abstract long getAvailableSpaceForCache();

}
