/*
 * Keeps a map from role id to a filter query string and combines the filters of a user's roles
 * into one bit set of visible photos. init must be given the user manager before reloadMap or
 * getFilterBitSet can work. reloadMap rebuilds the map from role attributes and replaces it whole,
 * while the public updateFilter changes the live map in place. getFilterBitSet ORs the query
 * results of the user's filtered roles and, when there is at least one filter, also adds the
 * user's own uploads if the user has that permission.
 */
package de.elbevia.picapport.db;

import de.elbevia.ccuser2.CcUser2Manager;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.userservices.Permission;
import de.elbevia.picapport.userservices.UserManager;

import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.essc.util.GenLog;

/**
 * Holds the filter permissions for each Group (role, ...). Also provides functions to update these permissions and
 * calculates the aggregated photo base depending on the filter permission of the user(s) roles and includes the own uploads, if
 * appropriate
 */
public class UserFilterManager {


    /**
     * volatile makes the map swap in reloadMap visible to other threads; the synchronized wrapper
     * guards single puts from updateFilter.
     */
    private volatile Map<String,String> filterMap = Collections.synchronizedMap(new HashMap<String,String>());

    private CcUser2Manager ccum;

    /**
     * null until setGlobalInstance is called.
     */
    private static UserFilterManager instance;



    public static UserFilterManager getInstance() {
        return instance;
    }

    public static void setGlobalInstance(UserFilterManager instance) {
        UserFilterManager.instance = instance;
    }


    public void init(CcUser2Manager ccum) throws CcUser2Exception {
        this.ccum = ccum;
        reloadMap();
    }


    /**
     * Filling a fresh map and assigning it at the end means readers never see a half-built map.
     */
    public void reloadMap() throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        Map<String,String> newMap = Collections.synchronizedMap(new HashMap<String,String>());
        for (String roleId : ccum.getRoleIds()) {
            updateFilter(newMap, roleId, ccum.getRole(roleId).getAttribute(UserManager.ATTR_PHOTO_FILTER));
        }
        filterMap = newMap;
    }


    /**
     * Updates the filter for a group (role or other id).
     * @param groupId the id
     * @param filterValue the filter
     */
    public void updateFilter(String groupId, String filterValue) {
        updateFilter(filterMap, groupId, filterValue);
    }


    /**
     * A blank or whitespace-only filter is stored as null, so the group stays in the map with no
     * filter; every update also notifies the status object.
     */
    private void updateFilter(Map<String,String> filterMap, String groupId, String filterValue) {
        if (filterValue != null) {
            filterValue = filterValue.trim();
            if (filterValue.length() == 0)
                filterValue = null;
        }
        filterMap.put(groupId, filterValue);
        PicApportStatus.getInstance().updateFilterUpdate();
        if (GenLog.isTracelevel(3))
            GenLog.dumpInfoMessage("UserFilterManager.updateFilter for role: " + groupId + " with filter <" + filterValue + ">");
    }


    /**
     * Returns null when none of the user's roles has a non-empty filter, and an empty BitSet when
     * any step throws, so callers see two distinct outcomes.
     */
    public BitSet getFilterBitSet(DbWrapper dbWrapper, String userId) {
        BitSet res = null;
        try {
            // A local copy keeps one map for the whole loop even if reloadMap swaps the field
            // meanwhile.
            Map<String, String> filterMap = this.filterMap;
            final long startTS = System.currentTimeMillis();
            if (GenLog.isTracelevel(3))
                GenLog.dumpInfoMessage("UserFilterManager.getFilterBitSet: userId:" + userId);
            for (String group : UserManager.getInstance().getCcum().getRoleIds(userId)) {
                String filterExpr = filterMap.get(group);

                if (filterExpr != null && filterExpr.length() > 0) {
                    if (GenLog.isTracelevel(4))
                        GenLog.dumpDebugMessage("UserFilterManager.getFilterBitSet: userId:" + userId + " group:" + group + " filter:<" + filterExpr + ">");
                    BitSet filterSet = dbWrapper.loadBitSet(dbWrapper.tokenizeQuery(filterExpr), null).getBits();
                    // The first role's set becomes the accumulator and later ones are ORed in,
                    // giving the union across roles.
                    if (res == null) {
                        res = filterSet;
                    } else {
                        res.or(filterSet);
                    }
                }
            }
            // Own uploads are only added when some role filter applied; if res is still null, it
            // stays null.
            if (res != null && UserManager.getInstance().hasPermission(userId, Permission.PAP_ACCESS_UPLOADSOWNVISIBLE)) {
                res.or(dbWrapper.loadBitSet(dbWrapper.tokenizeQuery("@" + userId), null).getBits());
            }

            if (GenLog.isTracelevel(4))
                GenLog.dumpDebugMessage("UserFilterManager.getFilterBitSet: time to process Filter for user: " + userId + " " + (System.currentTimeMillis() - startTS) + "ms");
        } catch (Exception e) {
            res = new BitSet();
            if (GenLog.isTracelevel(4))
                GenLog.dumpException(e);
            else
                GenLog.dumpExceptionError("UserFilterManager.getFilterBitSet", e);
        }
        return res;
    }

}
