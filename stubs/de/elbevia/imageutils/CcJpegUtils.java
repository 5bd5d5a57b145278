// Replacement for outside code (de.elbevia.imageutils, not served by any registry): JPEG writing and scaling,
// handing on to javax.imageio and imgscalr.
package de.elbevia.imageutils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.imgscalr.Scalr;

public class CcJpegUtils {

    private static final CcJpegUtils INSTANCE = new CcJpegUtils();

    public static CcJpegUtils getInstance() {
        return INSTANCE;
    }

    public void writeImage(BufferedImage img, OutputStream out) throws IOException {
        writeImage(img, out, 0.8f);
    }

    /** Writes img as JPEG at quality 0..1 (transparent parts become white); out is flushed, not closed. */
    public void writeImage(BufferedImage img, OutputStream out, float quality) throws IOException {
        if (img.getType() != BufferedImage.TYPE_INT_RGB) {
            BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.createGraphics().drawImage(img, 0, 0, Color.WHITE, null);
            img = rgb;
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(0f, Math.min(1f, quality)));
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            writer.dispose();
        }
        out.flush();
    }

    public void writeScaledImage(OutputStream out, File source, int width, int height, float quality, String scaleMethod) throws IOException {
        BufferedImage img = ImageIO.read(source);
        if (img == null) throw new IOException("Not an image: " + source);
        writeScaledImage(out, img, width, height, quality, scaleMethod);
    }

    /** Scales source to fit width x height, keeping its aspect ratio, and writes it as JPEG. */
    public void writeScaledImage(OutputStream out, BufferedImage source, int width, int height, float quality, String scaleMethod) throws IOException {
        Scalr.Method method;
        try {
            method = Scalr.Method.valueOf(String.valueOf(scaleMethod).trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            method = Scalr.Method.AUTOMATIC;
        }
        double scale = Math.min((double) width / source.getWidth(), (double) height / source.getHeight());
        int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(source.getHeight() * scale));
        writeImage(Scalr.resize(source, method, Scalr.Mode.FIT_EXACT, w, h), out, quality);
    }
}
