/*
 * Provides RSA key pairs and a JavaScript file for client-side encryption, and decrypts strings
 * the client sends back. init must run first: it reads the configuration, picks the crypt setting,
 * loads the script, fills the key-pair cache synchronously and starts a background thread that
 * refills it. createKeyPair takes pairs from that cache and generates one inline when the cache is
 * empty. The method and the refill thread share the cache under this object's monitor. shutdown
 * stops the refill loop and drops the cache and script.
 */
package de.elbevia.ccuser2.clientcrypt;

import de.elbevia.ccuser2.CcUser2ConfigProperties;
import de.elbevia.ccuser2.CcUser2ManagerModel;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidEncryptionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.LinkedList;

import javax.crypto.Cipher;

import net.essc.util.Base64;
import net.essc.util.GenLog;

import org.apache.commons.io.IOUtils;

public class CcUser2ClientCrypt implements ICcUser2ClientCryptHandler {

    private CcUser2ConfigProperties props;

    /**
     * Used when init receives no CcUser2CryptSetting.
     */
    private static final CcUser2CryptSetting DEFAULT_CRYPT_SETTING = CcUser2CryptSetting.RSA_2048;

    private CcUser2CryptSetting crypt_setting;

    private static final String JS_CRYPT_FILE_ENCODING = "UTF-8";
    private static final String JS_CRYPT_FILE = "js/ccu_crypt.js";

    /**
     * Marks ciphertext produced by the script; decrypt strips it when present.
     */
    private static final String IS_ENCRYPTED_PREFIX = "\t$wQ";
    /**
     * Decrypted plaintext must begin with this marker, otherwise decrypt rejects it.
     */
    private static final String WAS_ENCRYPTED_PREFIX = "\t$xQ";

    private static final String VERSION = "v1.1";

    private String javascript = null;

    /**
     * Target size for the cache, and the number of pairs generated up front in preLoadKeyPairs.
     */
    private int KEYPAIR_MAX_CACHE_SIZE;

    /**
     * Read by the refill thread and multiplied by 100 to give its wait in milliseconds; for
     * example, 50 gives 5000 ms.
     */
    private volatile int KEYPAIR_THREAD_INTERVAL;
    private volatile boolean running = true; // this will be used to stop the thread for keypair pre-loading.

    private final Object lockObj = new Object(); //Monitor the keypair thread waits on between refills.

    /**
     * Pairs are added at the head and taken from the tail, so the oldest cached pair is handed out
     * first.
     */
    private LinkedList<CcUser2ClientCryptKeyPair> keyPair_cache = null;

    public CcUser2ClientCrypt() {
        crypt_setting = DEFAULT_CRYPT_SETTING;
    }

    @Override
    public void init(CcUser2ManagerModel model, Object setting) throws CcUser2Exception {
        props = model.getConfigProperties();
        KEYPAIR_MAX_CACHE_SIZE = props.getClientcrypt_keypair_cache_size();
        KEYPAIR_THREAD_INTERVAL = props.getClientcrypt_keypair_cache_thread_interval();

        // Any other setting type is ignored and the default stays.
        if (setting != null && setting instanceof CcUser2CryptSetting) {
            crypt_setting = (CcUser2CryptSetting)setting;
        }

        keyPair_cache = new LinkedList<CcUser2ClientCryptKeyPair>();

        // The cache is filled before the thread starts, so init either returns with a full cache
        // or fails with a RuntimeException.
        loadJavaScript();
        preLoadKeyPairs();
        startKeyPairGenThread();

    }

    @Override
    public void shutdown() throws CcUser2Exception {
        // The refill loop checks running only at the top of each pass, so the thread ends after
        // its current wait.
        stopKeyPairGenThread();
        keyPair_cache = null;
        javascript = null;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }


    /**
     * Synchronized on this object, the same monitor the refill thread holds while adding. An empty
     * cache makes the caller wait for a full RSA generation.
     */
    @Override
    public synchronized CcUser2ClientCryptKeyPair createKeyPair() {

       // Erzeuge ein KeyPair
       CcUser2ClientCryptKeyPair kp;

       if (keyPair_cache.isEmpty()) {
           kp = generateKeyPair();
       }
       else {
           kp = keyPair_cache.getLast();

           // entferne den benutzten Eintrag aus der Cache Liste
           try {
               keyPair_cache.removeLast();
           }
           catch (Exception e) {
               // ignore
           }

       }

       return kp;

    }

    /**
     * Null input or input of up to 100 characters is returned unchanged. Longer input is
     * base64-decoded, RSA-decrypted with the pair's private key, and returned without the required
     * marker.
     */
    @Override
    public String decrypt(String cryptedText,CcUser2ClientCryptKeyPair keyPair)
            throws CcUser2InvalidEncryptionException {

        String result = cryptedText;

        // For example, a 100-character string passes through unchanged, while a 101-character one
        // is treated as ciphertext.
        if (result != null && result.length() > 100) {

            // result von ccu_crypt.js hat einen Prefix, damit weiß
            // ich dass das ein cryptedText ist...
            try {
                if (result.startsWith(IS_ENCRYPTED_PREFIX)) {
                    cryptedText = cryptedText.substring(IS_ENCRYPTED_PREFIX.length());
                }

                final Cipher cipher = Cipher.getInstance("RSA");
                cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                // schon base64 encoded!
                String decrypted = new String(cipher.doFinal(Base64.decode(cryptedText)));

                // Missing the marker counts as a failed decryption, as do base64 and cipher errors
                // caught below.
                if (decrypted.startsWith(WAS_ENCRYPTED_PREFIX)) {
                    result = decrypted.substring(WAS_ENCRYPTED_PREFIX.length());
                }
                else {
                    throw new CcUser2InvalidEncryptionException();
                }

            }
            catch (Exception e1) {
                GenLog.dumpDebugMessage(e1.getMessage());
                // Every failure, including the one thrown just above, is logged at debug level and
                // reported as the same exception type.
                throw new CcUser2InvalidEncryptionException();
            }

        }

        return result;

    }

    @Override
    public CcUser2ClientCryptJS getJs() throws CcUser2Exception {
        // Reloads the script after shutdown has cleared it.
        if (javascript == null) {
            loadJavaScript();
        }
        return new CcUser2ClientCryptJS(javascript, crypt_setting, VERSION);
    }

    @Override
    public boolean requiresFilesystem() {
        // kein Dateisystem benötigt
        return false;
    }

    private void loadJavaScript() throws CcUser2Exception {
        try {
            // The path is relative to this class's package, so the script is looked up under that
            // package's js directory.
            InputStream fis = CcUser2ClientCrypt.class.getResourceAsStream(JS_CRYPT_FILE);
            StringWriter writer = new StringWriter();
            IOUtils.copy(fis,writer,JS_CRYPT_FILE_ENCODING);
            javascript = writer.toString();
            fis.close();
        }
        catch (IOException e) {
            GenLog.dumpErrorMessage(e.getMessage());
            // Passes on the cause of the IOException, not the IOException itself.
            throw new CcUser2Exception(e.getMessage(), e.getCause());
        }
    }


    /**
     * A cache size of 0 or less generates no pairs. Any generation failure aborts init.
     */
    private void preLoadKeyPairs() {
        for (int ii = 0;ii < KEYPAIR_MAX_CACHE_SIZE; ii++) {
            KeyPair keyPair;
            try
            {
                final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                kpg.initialize(crypt_setting.getBits());
                keyPair = kpg.generateKeyPair();
            }
            catch (Exception e)
            {
                GenLog.dumpException(e);
                throw new RuntimeException(
                        "Can't start crypt module, please contact your system administrator");
            }

            // Adds at the head, in the same order the refill thread uses.
            keyPair_cache.addFirst(new CcUser2ClientCryptKeyPair(keyPair,crypt_setting));
        }
    }

    private void startKeyPairGenThread() {

        new Thread(new Runnable() {

            @Override
            public void run() {

                // Each pass tops the cache up to its maximum size, then sleeps until the interval
                // elapses.
                while (running) {

                    // solange cache noch nicht voll ist, dann fülle auf
                    while (keyPair_cache.size() < KEYPAIR_MAX_CACHE_SIZE) {
                        // Generated outside the lock, so createKeyPair is not kept waiting; only the
                        // list change is guarded.
                        CcUser2ClientCryptKeyPair kp = generateKeyPair();
                        synchronized (CcUser2ClientCrypt.this) {
                            keyPair_cache.addFirst(kp);
                        }

                    }

                    // With an interval of 0, wait(0) blocks until lockObj is notified.
                    synchronized (lockObj) {
                        try {
                            //The configured interval is in units of 100 milliseconds
                            lockObj.wait(KEYPAIR_THREAD_INTERVAL * 100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();

    }

    /**
     * Only clears the flag; the thread finishes any refill and wait in progress first.
     */
    public void stopKeyPairGenThread() {
        running = false;
    }



    /**
     * Builds a fresh pair with the configured key size; createKeyPair and the refill thread both
     * use it. Provider errors become a RuntimeException.
     */
    private CcUser2ClientCryptKeyPair generateKeyPair() {
        final KeyPair keyPair;
        try
        {
            final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(crypt_setting.getBits());
            keyPair = kpg.generateKeyPair();
        }
        catch (Exception e)
        {
            GenLog.dumpException(e);
            throw new RuntimeException(
                "Can't start crypt module, please contact your system administrator");
        }
        return new CcUser2ClientCryptKeyPair(keyPair,crypt_setting);
    }

}
