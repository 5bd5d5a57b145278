package de.elbevia.ccuser2.clientcrypt;

/**
 * The client crypt script as handed out to a web page, with the crypt setting and the version of
 * the client crypt it belongs to.
 */
public class CcUser2ClientCryptJS {

    private final String javascript;
    private final CcUser2CryptSetting setting;
    private final String version;

    public CcUser2ClientCryptJS(String javascript, CcUser2CryptSetting setting, String version) {
        this.javascript = javascript;
        this.setting = setting;
        this.version = version;
    }

    public String getJavascript() {
        return javascript;
    }

}
