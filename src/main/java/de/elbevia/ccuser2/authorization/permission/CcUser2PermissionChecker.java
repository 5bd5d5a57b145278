/*
 * Loads one user's effective permissions, active state and last login from the persistence
 * handler, and answers permission and status queries from that cached copy. The constructor calls
 * refresh, so every instance starts filled or is never created. Each public query except getUser
 * first runs refreshIfRequired, which reloads only when the handler reports a change time newer
 * than the local timestamp. During refresh, an expired active_until date marks the user inactive
 * and writes that back. A user without active roles also counts as inactive.
 */
package de.elbevia.ccuser2.authorization.permission;

import de.elbevia.ccuser2.CcUser2ConfigProperties;
import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;
import de.elbevia.ccuser2.persistence.CcUser2UserDAO;
import de.elbevia.ccuser2.persistence.ICcUser2PersistenceHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.essc.util.GenLog;

public class CcUser2PermissionChecker {

	private CcUser2RealmId userId = null;
	private boolean isUserActive = false;

	// timestamp: markiert den letzten refresh()
	private long timestamp = 0L;

	// hole last_login aus DB beim refresh(), damit immer synchron
	private long last_login = 0L;

	/**
	 * Keyed by permission string, with the parsed char[][] form from CcUser2Permission. The whole
	 * map is replaced on each refresh, never updated in place.
	 */
	private Map<String, char[][]> permissions = null;
	private ICcUser2PersistenceHandler persistenceHandler = null;
	private CcUser2ConfigProperties props;

	protected CcUser2PermissionChecker(String userId, ICcUser2PersistenceHandler persistenceHandler,
			CcUser2ConfigProperties props) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
			CcUser2PersistenceDataException {
		this.props = props;
		this.persistenceHandler = persistenceHandler;
		this.userId = new CcUser2RealmId(userId);
		this.refresh();
	}

	private long getLastUpdateTimeStamp() {
		return persistenceHandler.getLastUpdateTimeStamp(userId);
	}

	/**
	 * Returns false when the reload fails with a persistence error or the user is inactive.
	 * Otherwise an exact key match wins before the slower implies check.
	 */
	public boolean hasPermission(String permissionStr) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {

		try {
			refreshIfRequired();
		}
		catch (CcUser2PersistenceDataException e) {
			GenLog.dumpErrorMessage(e.getLocalizedMessage());
			return false;
		}

		if (isUserActive) {
			// auf Komplettübereinstimmung testen!
			if (permissions.containsKey(permissionStr)) {
				return true;
			}

			// jetzt wird mit implies geschaut, ob was allgemeines
			// übereinstimmt
			CcUser2Permission permission = new CcUser2Permission(props, permissions);
			// A fresh CcUser2Permission wraps the cached map so implies can match stored entries
			// against the requested string.
			return permission.implies(permissionStr);
		}

		return false;
	}

	public Set<String> getPermissions() throws CcUser2PersistenceDataException {
		refreshIfRequired();
		return new HashSet<String>(permissions.keySet());
	}

	public CcUser2UserDAO getUser() throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
		return persistenceHandler.getUser(userId);
	}

	public boolean isUserActive() {

		try {
			refreshIfRequired();
		}
		catch (CcUser2PersistenceDataException e) {
			GenLog.dumpErrorMessage(e.getLocalizedMessage());
			return false;
		}
		return isUserActive;
	}

	public long getLastLogin() throws CcUser2PersistenceDataException {
		refreshIfRequired();
		return last_login;
	}

	/**
	 * Invalid-id and illegal-argument errors during the reload are only logged, so the previous
	 * cached state stays in use. Persistence errors propagate to the caller.
	 */
	private void refreshIfRequired() throws CcUser2PersistenceDataException {

		long lastChangeTimeStamp = getLastUpdateTimeStamp();
		// For example, a local timestamp of 500 and a change time of 700 triggers a reload; equal
		// values do not.
		if (timestamp < lastChangeTimeStamp) {
			try {
				this.refresh();
			}
			catch (CcUser2InvalidIdException e) {
				GenLog.dumpErrorMessage(e.getLocalizedMessage());
			}
			catch (CcUser2IllegalArgumentException e) {
				GenLog.dumpErrorMessage(e.getLocalizedMessage());
			}
		}

	}

	private void refresh() throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
			CcUser2PersistenceDataException {

		List<String> userEffectivePermissions = persistenceHandler.getUserEffectivePermissions(userId);
		CcUser2Permission permission = new CcUser2Permission(props, userEffectivePermissions);

		// Recorded after the permission list is read; refreshIfRequired compares it with the
		// handler's change timestamp.
		timestamp = System.nanoTime();

		// Copied into a new HashMap, so this checker holds its own map instance.
		permissions = new HashMap<String, char[][]>(permission.getPermissionMap());

		// hole last_login aus DB beim refresh()
		CcUser2UserDAO user = persistenceHandler.getUser(userId);
		isUserActive = user.isActive();
		last_login = user.getLastlogin();

		// prüfe, ob User auf InActive gesetzt werden muss
		long active_until = user.getActive_until();
		// An active_until of 0 means no expiry. For example, active_until 1000 with the current
		// time at 2000 makes the user inactive and persists active=false.
		if (active_until != 0) {

			boolean needsUpdate = (active_until < System.currentTimeMillis());

			isUserActive = !(needsUpdate);

			if (needsUpdate) {
				user.setActive(false);
				persistenceHandler.updateUser(userId, user);
			}
		}

        // hole noch Info, ob evtl. Rollen deaktiviert sind
        if (isUserActive) {
            // Checked only while the user is still active, so an expired user skips this lookup.
            isUserActive = persistenceHandler.hasActiveRoles(userId);
        }
	}

}
