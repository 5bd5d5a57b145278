package de.elbevia.ccuser2.authorization.permission;

import de.elbevia.ccuser2.CcUser2ConfigProperties;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;
import de.elbevia.ccuser2.persistence.ICcUser2PersistenceHandler;

import net.essc.util.GenLog;

/**
 * Hands out permission checkers. A fresh checker is built for every request, so it always starts
 * from the stored permissions of the user.
 */
public class CcUser2PermissionManager {

    private final CcUser2ConfigProperties props;
    private final ICcUser2PersistenceHandler persistenceHandler;

    public CcUser2PermissionManager(CcUser2ConfigProperties props, ICcUser2PersistenceHandler persistenceHandler) {
        this.props = props;
        this.persistenceHandler = persistenceHandler;
    }

    public CcUser2PermissionChecker getPermissionCheckerObject(String userId)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        return new CcUser2PermissionChecker(userId, persistenceHandler, props);
    }

    /**
     * A failure of the data store is logged and answered with false.
     */
    public boolean checkPermission(String userId, String permission)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        try {
            return getPermissionCheckerObject(userId).hasPermission(permission);
        } catch (CcUser2PersistenceDataException e) {
            GenLog.dumpErrorMessage(e.getLocalizedMessage());
            return false;
        }
    }

}
