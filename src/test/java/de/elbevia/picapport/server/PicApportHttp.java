/*
 * Acts as one browser session against the server: each instance has its own cookie jar, which
 * accepts all cookies, so two instances hold two separate server sessions. Commands go as
 * form-encoded POSTs to /picapport_json with cmd first, and the reply text is parsed as a JSON
 * object or array. logon reads the session's RSA public key with GetStatus and sends the encrypted
 * password. Static helpers decode image bytes and write JPEGs, with GPS when given, through
 * TestPhotos.
 */
package de.elbevia.picapport.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import de.elbevia.picapport.db.TestPhotos;

/**
 * Test helper: one HTTP client with its own cookie jar (so its own server session), and photo files.
 */
public class PicApportHttp {

    private final String base;
    /**
     * A null store makes CookieManager use its default in-memory store.
     */
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    private final HttpClient http;

    public PicApportHttp(int port) {
        base = "http://127.0.0.1:" + port;
        http = HttpClient.newBuilder().cookieHandler(cookies).build();
    }

    public HttpResponse<byte[]> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** POSTs a JSON command with name/value pairs and returns the reply. */
    public HttpResponse<String> post(String cmd, String... kv) throws Exception {
        StringBuilder sb = new StringBuilder("cmd=").append(cmd);
        // kv alternates names and values and needs an even length, since an odd one fails with
        // ArrayIndexOutOfBoundsException; only values are URL-encoded: ("uid", "a b") adds
        // "&uid=a+b".
        for (int i = 0; i < kv.length; i += 2) {
            sb.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/picapport_json"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(sb.toString())).build();
        return http.send(req, HttpResponse.BodyHandlers.ofString());
    }

    public JSONObject cmd(String cmd, String... kv) throws Exception {
        return new JSONObject(post(cmd, kv).body());
    }

    public JSONArray list(String cmd, String... kv) throws Exception {
        return new JSONArray(post(cmd, kv).body());
    }

    /**
     * Returns the value of the first stored cookie with that name, or null when there is none.
     */
    public String cookie(String name) {
        return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name))
                .map(HttpCookie::getValue).findFirst().orElse(null);
    }

    public void addCookie(String name, String value) {
        HttpCookie c = new HttpCookie(name, value);
        c.setPath("/");
        // Path "/" makes the cookie go with every request to this server.
        c.setVersion(0);
        cookies.getCookieStore().add(URI.create(base + "/"), c);
    }

    /** Logs on as the web page does: the password RSA-encrypted with the session's key. */
    public JSONObject logon(String uid, String pw, boolean stay) throws Exception {
        // The key comes as hex strings under user.crypt, so this must run in the same session that
        // later logs on.
        JSONObject crypt = cmd("GetStatus", "getCrypt", "true").getJSONObject("user").getJSONObject("crypt");
        return cmd("Logon", "uid", uid, "pw", encrypt(crypt, pw), "sp", Boolean.toString(stay));
    }

    static String encrypt(JSONObject crypt, String pw) throws Exception {
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(crypt.getString("modulus"), 16),
                new BigInteger(crypt.getString("exp"), 16));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
        // Fixed prefixes go before the password inside the cipher text and before the Base64
        // result; PKCS#1 v1.5 padding limits the plain text to the key size in bytes minus 11,
        // which is 117 bytes for a 1024-bit key.
        byte[] enc = cipher.doFinal(("\t$xQ" + pw).getBytes(StandardCharsets.UTF_8));
        return "\t$wQ" + Base64.getEncoder().encodeToString(enc);
    }

    public static BufferedImage image(byte[] data) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    /** Writes a JPEG of w x h, with an EXIF GPS position when latLon is given. */
    public static void jpeg(File f, int w, int h, double... latLon) throws Exception {
        // With no coordinates no EXIF segment is written, and the file time is set to now.
        TestPhotos.jpeg(f, w, h, null, latLon.length == 0 ? null : latLon, null, null, System.currentTimeMillis());
    }
}
