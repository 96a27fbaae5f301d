/*
 * Part of the stand-in for the app's backend (see LocalServer): the files it serves, made here
 * rather than stored: preview pictures and frame pieces (solid colours, with java.awt.image and
 * ImageIO), scaled copies of uploaded pictures, and style model files (a zip with one entry, a
 * short text of the style's parameters that the engine stand-in reads; see model).
 */
package io.zentevan.stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Images {

    /** 2020-01-01, the date of the entries of the model zips. */
    private static final long FIXED_TIME = 1577836800000L;

    private Images() {
    }

    /** "#rrggbb" as a colour; a colour made from the text's hash when it is not one. */
    static Color colour(String hex, String seed) {
        if (hex != null && hex.matches("#[0-9a-fA-F]{6}")) {
            return new Color(Integer.parseInt(hex.substring(1), 16));
        }
        int h = (seed != null ? seed : "").hashCode();
        return Color.getHSBColor((h & 0xffff) / 65536f, 0.55f, 0.85f);
    }

    static Color darker(Color c) {
        return new Color(c.getRed() / 2, c.getGreen() / 2, c.getBlue() / 2);
    }

    /** A w x h picture of one colour, as "png" or "jpg". */
    static byte[] solid(int w, int h, Color c, String format) {
        BufferedImage image = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        return encode(image, format);
    }

    /**
     * A frame piece: its colour with a darker outer band (the side away from the photo), so the
     * eight pieces form a border.
     */
    static byte[] framePiece(String position, Color c, int side) {
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, side, side);
        g.setColor(darker(c));
        int band = side / 3;
        if (position.startsWith("t")) {
            g.fillRect(0, 0, side, band);
        }
        if (position.startsWith("b")) {
            g.fillRect(0, side - band, side, band);
        }
        if (position.endsWith("l")) {
            g.fillRect(0, 0, band, side);
        }
        if (position.endsWith("r")) {
            g.fillRect(side - band, 0, band, side);
        }
        g.dispose();
        return encode(image, "png");
    }

    /** The picture in bytes, or null when it can't be read. */
    static BufferedImage decode(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The uploaded picture scaled to fit side x side (never enlarged), or cut to a square of that
     * side when square; null when bytes are not a picture.
     */
    static byte[] scaled(byte[] bytes, int side, boolean square, String format) {
        BufferedImage src = decode(bytes);
        if (src == null) {
            return null;
        }
        int sw = src.getWidth();
        int sh = src.getHeight();
        int sx = 0;
        int sy = 0;
        if (square) {
            int s = Math.min(sw, sh);
            sx = (sw - s) / 2;
            sy = (sh - s) / 2;
            sw = s;
            sh = s;
        }
        float f = Math.min(1f, (float) side / Math.max(sw, sh));
        int w = Math.max(1, Math.round(sw * f));
        int h = Math.max(1, Math.round(sh * f));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, sx, sy, sx + sw, sy + sh, null);
        g.dispose();
        return encode(out, format);
    }

    /** The mean colour of the picture in bytes, or null when it is not one. */
    static Color meanColour(byte[] bytes) {
        BufferedImage image = decode(bytes);
        if (image == null) {
            return null;
        }
        long r = 0, g = 0, b = 0;
        int stepX = Math.max(1, image.getWidth() / 64);
        int stepY = Math.max(1, image.getHeight() / 64);
        int n = 0;
        for (int y = 0; y < image.getHeight(); y += stepY) {
            for (int x = 0; x < image.getWidth(); x += stepX) {
                int rgb = image.getRGB(x, y);
                r += (rgb >> 16) & 0xff;
                g += (rgb >> 8) & 0xff;
                b += rgb & 0xff;
                n++;
            }
        }
        return new Color((int) (r / n), (int) (g / n), (int) (b / n));
    }

    private static byte[] encode(BufferedImage image, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            String f = format.equals("jpg") || format.equals("jpeg") ? "jpg" : "png";
            if (!ImageIO.write(image, f, out)) {
                throw new IllegalStateException("no ImageIO writer for " + f);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The model file of a style (the entry of the model zip, and the .t7 file itself): the
     * style's colour weights and brush options as text.
     */
    static byte[] model(int effid, int version, Color colour, int size, int weight) {
        float total = Math.max(1, colour.getRed() + colour.getGreen() + colour.getBlue());
        String text = "painnt-style-model 1\n"
                + "effid=" + effid + "\n"
                + "version=" + version + "\n"
                + String.format(Locale.US, "weights=%.3f,%.3f,%.3f%n", colour.getRed() / total,
                colour.getGreen() / total, colour.getBlue() / total).replace(System.lineSeparator(), "\n")
                + "size=" + size + "\n"
                + "weight=" + weight + "\n";
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** A zip with the one entry name holding bytes. */
    static byte[] zip(String name, byte[] bytes) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                ZipEntry entry = new ZipEntry(name);
                // A fixed date: the same model always gives the same bytes.
                entry.setTime(FIXED_TIME);
                zip.putNextEntry(entry);
                zip.write(bytes);
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
