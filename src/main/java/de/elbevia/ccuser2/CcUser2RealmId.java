package de.elbevia.ccuser2;

import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;

/**
 * Typed id of a user or a role. Two realm ids are equal when their ids are equal. The id is also
 * the storage key, so the directory and file names of a user or role are its id, and an id read
 * back from a file name gives the same realm id.
 */
public class CcUser2RealmId implements Comparable<CcUser2RealmId> {

    private final String id;

    /**
     * The characters of the id are checked by the callers against the configured blacklist, so
     * only null is refused here. The empty id is allowed; the persistence layer checks its length.
     */
    public CcUser2RealmId(String id) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        if (null == id) {
            throw new CcUser2IllegalArgumentException(CcUser2IllegalArgumentException.CANT_BE_NULL);
        }
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The storage key: the id itself.
     */
    public String getKey() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CcUser2RealmId && id.equals(((CcUser2RealmId) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public int compareTo(CcUser2RealmId other) {
        return id.compareTo(other.id);
    }

}
