package de.elbevia.ccuser2.crypt;

import de.elbevia.ccuser2.CcUser2ConfigProperties;
import de.elbevia.ccuser2.CcUser2ManagerModel;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.handler.ICcUser2Handler;

import net.essc.util.CryptUtil;

/**
 * Default encryption handler: the salted, iterated one-way hash of CryptUtil, with the iteration
 * count and salt size of the settings encryption.iterations and encryption.salt-size.
 */
public class CcUser2EncryptionHandlerCcCrypt extends CryptUtil implements ICcUser2Handler {

    public CcUser2EncryptionHandlerCcCrypt() {
        super();
    }

    @Override
    public void init(CcUser2ManagerModel model, Object setting) throws CcUser2Exception {
        CcUser2ConfigProperties props = model.getConfigProperties();
        setIterations(props.getEncryption_iterations());
        setSaltSize(props.getEncryption_salt_size());
    }

    @Override
    public void shutdown() throws CcUser2Exception {
    }

    @Override
    public boolean requiresFilesystem() {
        return false;
    }

}
