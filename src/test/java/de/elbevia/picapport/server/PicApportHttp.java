package de.elbevia.picapport.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test helper: one HTTP client with its own cookie jar (so its own server session), and photo files.
 */
public class PicApportHttp {

    private final String base;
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

    public String cookie(String name) {
        return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name))
                .map(HttpCookie::getValue).findFirst().orElse(null);
    }

    public void addCookie(String name, String value) {
        HttpCookie c = new HttpCookie(name, value);
        c.setPath("/");
        c.setVersion(0);
        cookies.getCookieStore().add(URI.create(base + "/"), c);
    }

    /** Logs on as the web page does: the password RSA-encrypted with the session's key. */
    public JSONObject logon(String uid, String pw, boolean stay) throws Exception {
        JSONObject crypt = cmd("GetStatus", "getCrypt", "true").getJSONObject("user").getJSONObject("crypt");
        return cmd("Logon", "uid", uid, "pw", encrypt(crypt, pw), "sp", Boolean.toString(stay));
    }

    static String encrypt(JSONObject crypt, String pw) throws Exception {
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(crypt.getString("modulus"), 16),
                new BigInteger(crypt.getString("exp"), 16));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
        byte[] enc = cipher.doFinal(("\t$xQ" + pw).getBytes(StandardCharsets.UTF_8));
        return "\t$wQ" + Base64.getEncoder().encodeToString(enc);
    }

    public static BufferedImage image(byte[] data) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    /** Writes a JPEG of w x h, with an EXIF GPS position when latLon is given. */
    public static void jpeg(File f, int w, int h, double... latLon) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, w / 2, h / 2);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpg);
        byte[] data = jpg.toByteArray();
        f.getParentFile().mkdirs();
        if (latLon.length == 0) {
            Files.write(f.toPath(), data);
            return;
        }
        // TIFF: IFD0 with the GPS IFD pointer, GPS IFD with N/E references and two rational triples
        ByteBuffer t = ByteBuffer.allocate(128);
        t.put("MM".getBytes()).putShort((short) 42).putInt(8);
        t.putShort((short) 1).putShort((short) 0x8825).putShort((short) 4).putInt(1).putInt(26).putInt(0);
        t.putShort((short) 4);
        t.putShort((short) 1).putShort((short) 2).putInt(2).put(new byte[] { 'N', 0, 0, 0 });
        t.putShort((short) 2).putShort((short) 5).putInt(3).putInt(80);
        t.putShort((short) 3).putShort((short) 2).putInt(2).put(new byte[] { 'E', 0, 0, 0 });
        t.putShort((short) 4).putShort((short) 5).putInt(3).putInt(104);
        t.putInt(0);
        for (double v : latLon) {
            int deg = (int) v;
            int min = (int) ((v - deg) * 60);
            double sec = ((v - deg) * 60 - min) * 60;
            t.putInt(deg).putInt(1).putInt(min).putInt(1).putInt((int) Math.round(sec * 1000)).putInt(1000);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 0, 2);
        int len = 2 + 6 + 128;
        out.write(new byte[] { (byte) 0xFF, (byte) 0xE1, (byte) (len >> 8), (byte) len, 'E', 'x', 'i', 'f', 0, 0 });
        out.write(t.array());
        out.write(data, 2, data.length - 2);
        Files.write(f.toPath(), out.toByteArray());
    }
}
