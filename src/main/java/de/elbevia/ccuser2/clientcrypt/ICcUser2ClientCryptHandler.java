package de.elbevia.ccuser2.clientcrypt;

import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidEncryptionException;
import de.elbevia.ccuser2.handler.ICcUser2Handler;

public interface ICcUser2ClientCryptHandler extends ICcUser2Handler {


    String getVersion();

    /**
     * Liefert das JS Script für die verschlüsselte Übertragung,
     * jede Nachricht, die von dieser Klasse / Server empfangen wird, kann dann
     * über decrypt() wieder entschlüsselt werden.
     *
     * @return das Script mit Verschlüsselungseinstellung und Version
     * @throws CcUser2Exception wenn das Script nicht geladen werden kann
     */
    CcUser2ClientCryptJS getJs() throws CcUser2Exception;



    /**
     * Entschlüsselt eine Message, wenn sie verschlüsselt übertragen wurde.
     *
     * @param cryptedText der ggf. verschlüsselte Text
     * @param keyPair Das keyPair, welches dann zur Verschlüsselung benutzt wurde.
     * @return der entschlüsselte bzw. unveränderte Text
     * @throws CcUser2InvalidEncryptionException wenn die Entschlüsselung fehlschlägt
     */
    String decrypt(String cryptedText, CcUser2ClientCryptKeyPair keyPair)
        throws CcUser2InvalidEncryptionException;


    CcUser2ClientCryptKeyPair createKeyPair();

}
