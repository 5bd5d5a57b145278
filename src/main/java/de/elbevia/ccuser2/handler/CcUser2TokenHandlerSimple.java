package de.elbevia.ccuser2.handler;

import de.elbevia.ccuser2.CcUser2ManagerModel;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;

/**
 * Default token handler. Tokens are made by the model from the encryption handler and kept by the
 * persistence handler with the user, so this handler holds no state.
 */
public class CcUser2TokenHandlerSimple implements ICcUser2TokenHandler {

    @Override
    public void init(CcUser2ManagerModel model, Object setting) throws CcUser2Exception {
    }

    @Override
    public void shutdown() throws CcUser2Exception {
    }

    @Override
    public boolean requiresFilesystem() {
        return false;
    }

}
