package de.elbevia.ccuser2.handler;

import de.elbevia.ccuser2.CcUser2ManagerModel;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;

/**
 * Lifecycle of every handler the model runs: init when the model starts, shutdown when it stops.
 */
public interface ICcUser2Handler {

    /**
     * @param model   the model the handler works for; its config properties are loaded
     * @param setting handler specific setting, may be null
     */
    void init(CcUser2ManagerModel model, Object setting) throws CcUser2Exception;

    void shutdown() throws CcUser2Exception;

    /**
     * @return true if the handler needs the data path of the model
     */
    boolean requiresFilesystem();

}
