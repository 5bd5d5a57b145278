package de.elbevia.ccuser2.comparator;

import de.elbevia.ccuser2.persistence.CcUser2RoleDAO;
import de.elbevia.ccuser2.persistence.CcUser2UserDAO;
import de.elbevia.ccuser2.persistence.dao.CcUser2DAO;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Comparators for the id keys of the sorted role and user maps. They never return 0 for two
 * different ids, so a TreeMap built with them keeps every entry.
 */
public final class CcUser2Comparator {

    /**
     * Ids ignoring case first, then exactly, so "a" and "A" stay apart.
     */
    private static final Comparator<String> BY_ID = String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder());

    private CcUser2Comparator() {
    }

    public static Comparator<String> getSortedByIdComparator() {
        return BY_ID;
    }

    /**
     * @param sortBy 1 sorts by the role names (ties by id); any other value sorts by id
     */
    public static Comparator<String> getSortedRoleMapComparator(HashMap<String, CcUser2RoleDAO> map, int sortBy) {
        return getSortedDaoMapComparator(map, sortBy);
    }

    /**
     * @param sortBy 1 sorts by the user names (ties by id); any other value sorts by id
     */
    public static Comparator<String> getSortedUserMapComparator(HashMap<String, CcUser2UserDAO> map, int sortBy) {
        return getSortedDaoMapComparator(map, sortBy);
    }

    private static Comparator<String> getSortedDaoMapComparator(final Map<String, ? extends CcUser2DAO> map, int sortBy) {
        if (sortBy != 1) {
            return BY_ID;
        }
        return new Comparator<String>() {

            @Override
            public int compare(String id1, String id2) {
                int result = String.CASE_INSENSITIVE_ORDER.compare(nameOf(id1), nameOf(id2));
                return result != 0 ? result : BY_ID.compare(id1, id2);
            }

            private String nameOf(String id) {
                CcUser2DAO dao = map.get(id);
                return (null == dao || null == dao.getName()) ? "" : dao.getName();
            }
        };
    }

}
