/*
 * Writes small solid-colour test images; the colour comes from the file name's hash, so different
 * names give different pixels. PNGs are written directly. A JPEG is encoded in memory and written
 * out again with a hand-built EXIF APP1 segment spliced in after the SOI marker when any metadata
 * is given, and the file's modification time is then set. exif() lays out a little-endian TIFF:
 * IFD0, which holds rating, keywords and pointers, then the EXIF sub-IFD with the original date,
 * then the GPS IFD. size() and write() share one layout rule: each IFD is a 2-byte count, 12 bytes
 * per entry and a 4-byte next offset, followed by its values longer than 4 bytes, each padded to
 * an even length, with offsets counted from the TIFF header.
 */
package de.elbevia.picapport.db;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Test photos: images (60x40 unless given) written by javax.imageio; a JPEG may get an EXIF segment (APP1) made
 * here by hand with the original date, GPS position, Windows keywords and rating.
 */
public final class TestPhotos {

    /**
     * Uses the default size of 60x40.
     */
    static File jpeg(File f, String exifDate, double[] gps, String keywords, Integer rating, long mtime) throws IOException {
        return jpeg(f, 60, 40, exifDate, gps, keywords, rating, mtime);
    }

    public static File jpeg(File f, int w, int h, String exifDate, double[] gps, String keywords, Integer rating, long mtime) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // Encoded to memory first so the APP1 segment can be put between SOI and the rest.
        ImageIO.write(image(f, w, h), "jpg", bo);
        byte[] jpg = bo.toByteArray();
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(jpg, 0, 2); // SOI
            if (exifDate != null || gps != null || keywords != null || rating != null) {
                byte[] app1 = exif(exifDate, gps, keywords, rating);
                // The segment length is big-endian and counts its own two bytes plus the payload
                // but not the marker: a 232-byte payload gives 0x00 0xEA.
                out.write(new byte[] { (byte) 0xFF, (byte) 0xE1, (byte) ((app1.length + 2) >> 8), (byte) (app1.length + 2) });
                out.write(app1);
            }
            out.write(jpg, 2, jpg.length - 2);
        }
        // Set after the stream is closed, so the writes cannot change the time again.
        f.setLastModified(mtime);
        return f;
    }

    static File png(File f) throws IOException {
        f.getParentFile().mkdirs();
        ImageIO.write(image(f, 60, 40), "png", f);
        return f;
    }

    private static BufferedImage image(File f, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // Color(int) takes the low 24 bits of the hash as RGB.
        g.setColor(new Color(f.getName().hashCode()));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    /** "Exif\0\0" + a little-endian TIFF: IFD0, then the EXIF IFD, then the GPS IFD. */
    private static byte[] exif(String date, double[] gps, String keywords, Integer rating) {
        List<Object[]> ifd0 = new ArrayList<>(), sub = new ArrayList<>(), gpsIfd = new ArrayList<>();
        // TIFF types used: 1 BYTE, 2 ASCII, 3 SHORT, 4 LONG, 5 RATIONAL; the 2-byte rating fits
        // inline.
        if (rating != null) ifd0.add(entry(0x4746, 3, 1, buf(2).putShort(rating.shortValue())));
        // Both pointers are always written with a 4-byte placeholder that is filled in once the
        // offsets are known, even when their IFD is empty (an empty IFD takes 6 bytes).
        Object[] subPtr = entry(0x8769, 4, 1, buf(4)), gpsPtr = entry(0x8825, 4, 1, buf(4));
        ifd0.add(subPtr);
        ifd0.add(gpsPtr);
        if (keywords != null) {
            // UTF-16LE with a terminating NUL, counted as BYTEs: "Strand;Möwe" is 11 chars + NUL =
            // 24 bytes.
            byte[] k = (keywords + "\0").getBytes(StandardCharsets.UTF_16LE);
            ifd0.add(entry(0x9C9E, 1, k.length, buf(k.length).put(k)));
        }
        // "yyyy:MM:dd HH:mm:ss" is 19 characters, plus NUL gives the 20 bytes of the field.
        if (date != null) sub.add(entry(0x9003, 2, 20, buf(20).put((date + "\0").getBytes(StandardCharsets.US_ASCII))));
        if (gps != null) {
            // The hemisphere letter and its NUL fill 2 bytes; the sign moves here and degrees()
            // takes the absolute value.
            gpsIfd.add(entry(1, 2, 2, buf(2).put((byte) (gps[0] < 0 ? 'S' : 'N'))));
            gpsIfd.add(entry(2, 5, 3, degrees(gps[0])));
            gpsIfd.add(entry(3, 2, 2, buf(2).put((byte) (gps[1] < 0 ? 'W' : 'E'))));
            gpsIfd.add(entry(4, 5, 3, degrees(gps[1])));
        }
        // IFD0 starts after the 8-byte header and the others follow it; for b1: IFD0 54 + 24 = 78
        // gives subOff 86, the sub IFD is 18 + 20 = 38 giving gpsOff 124, and the GPS IFD is 54 +
        // 48, so the TIFF is 226 bytes.
        int subOff = 8 + size(ifd0), gpsOff = subOff + size(sub);
        ((ByteBuffer) subPtr[3]).putInt(0, subOff);
        ((ByteBuffer) gpsPtr[3]).putInt(0, gpsOff);
        // "II" marks little-endian, 42 is the TIFF magic number, and 8 is IFD0's offset, written
        // as 08 00 00 00.
        ByteBuffer tiff = buf(gpsOff + size(gpsIfd)).put(new byte[] { 'I', 'I', 42, 0 }).putInt(8);
        write(tiff, 8, ifd0);
        write(tiff, subOff, sub);
        write(tiff, gpsOff, gpsIfd);
        return ByteBuffer.allocate(6 + tiff.capacity()).put("Exif\0\0".getBytes(StandardCharsets.US_ASCII)).put(tiff.array()).array();
    }

    private static ByteBuffer buf(int n) {
        return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer degrees(double v) {
        // One rational for whole degrees with six decimals plus zero minutes and seconds: 54.1
        // becomes 54100000/1000000, 0/1, 0/1.
        return buf(24).putInt((int) Math.round(Math.abs(v) * 1000000)).putInt(1000000).putInt(0).putInt(1).putInt(0).putInt(1);
    }

    private static Object[] entry(int tag, int type, int count, ByteBuffer data) {
        return new Object[] { tag, type, count, data };
    }

    private static int size(List<Object[]> ifd) {
        // Values of at most 4 bytes live inside the entry; longer ones add their length rounded up
        // to even.
        int n = 2 + 12 * ifd.size() + 4;
        for (Object[] e : ifd) {
            int len = ((ByteBuffer) e[3]).capacity();
            n += len > 4 ? len + (len & 1) : 0;
        }
        return n;
    }

    private static void write(ByteBuffer tiff, int off, List<Object[]> ifd) {
        // The data area starts right after this IFD's entries and next-offset field.
        int data = off + 2 + 12 * ifd.size() + 4;
        tiff.position(off);
        tiff.putShort((short) ifd.size());
        for (Object[] e : ifd) {
            byte[] b = ((ByteBuffer) e[3]).array();
            tiff.putShort((short) (int) (Integer) e[0]).putShort((short) (int) (Integer) e[1]).putInt((Integer) e[2]);
            if (b.length <= 4) {
                // Inline values are left-justified and padded with zeros to 4 bytes.
                tiff.put(b).put(new byte[4 - b.length]);
            } else {
                // Longer values get an offset, are written at the data area, and the cursor
                // returns to the next entry; the data pointer then advances by the padded length,
                // as size() counts it.
                tiff.putInt(data);
                int p = tiff.position();
                tiff.position(data);
                tiff.put(b);
                tiff.position(p);
                data += b.length + (b.length & 1);
            }
        }
        // A next-IFD offset of 0 ends the chain.
        tiff.putInt(0);
    }
}
