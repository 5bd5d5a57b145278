package de.elbevia.ccuser2.handler;

import de.elbevia.ccuser2.CcUser2ManagerModel;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;

import net.essc.util.GenLog;

/**
 * Default log handler: the user management logs through GenLog, so this handler only reports its
 * start and stop there.
 */
public class CcUser2LogHandlerGenLog implements ICcUser2LogHandler {

    @Override
    public void init(CcUser2ManagerModel model, Object setting) throws CcUser2Exception {
        GenLog.dumpInfoMessage("##### User Management log handler: GenLog");
    }

    @Override
    public void shutdown() throws CcUser2Exception {
        GenLog.dumpInfoMessage("User Management log handler stopped.");
    }

    @Override
    public boolean requiresFilesystem() {
        return false;
    }

}
