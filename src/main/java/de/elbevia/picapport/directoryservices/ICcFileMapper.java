package de.elbevia.picapport.directoryservices;

import java.io.File;

/**
 * Interface for mapping File objects (File to Cache File)
 */ 
public interface ICcFileMapper {
    /**
     * Maps a file to its counterpart under the cache directory given to init.
     */
    File mapFile(File file);
    boolean remove(File cc);
    void init(File cachedir) ;
};
