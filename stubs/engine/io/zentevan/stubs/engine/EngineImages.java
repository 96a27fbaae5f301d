/*
 * Stand-in for the image code of the native engine libraries (libjni_wrapper, libneuralstyle with
 * OpenCV and Torch inside), shared by ShadowIpvm and ShadowNNManager: reading and writing the
 * image files the engine reads and writes (JPEG, PNG, binary PPM), resizing, and the colour
 * transform that stands for a style model: its parameters come from the bytes of the model file,
 * so each model gives its own look.
 */
package io.zentevan.stubs.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class EngineImages {

    private EngineImages() {
    }

    /**
     * Reads an image file (anything BitmapFactory reads, or binary PPM), turned upright by its
     * EXIF orientation and decoded at about max_side pixels on its longest side (0 for full size).
     *
     * @return the image, or null when the file can't be read
     */
    static Bitmap read(String path, int max_side) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        if (isPpm(path)) {
            return readPpm(path);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1;
        if (max_side > 0) {
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= max_side) {
                options.inSampleSize *= 2;
            }
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int angle = exifAngle(path);
        if (angle != 0) {
            bitmap = rotate(bitmap, angle);
        }
        return bitmap.isMutable() && bitmap.getConfig() == Bitmap.Config.ARGB_8888
                ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    static int exifAngle(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    static Bitmap rotate(Bitmap bitmap, int angle) {
        if (angle % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales so that the longest side is max_side, up or down.
     */
    static Bitmap scaleToMax(Bitmap bitmap, int max_side) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (max_side <= 0 || Math.max(w, h) == max_side) {
            return bitmap;
        }
        float f = (float) max_side / Math.max(w, h);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * f)), Math.max(1, Math.round(h * f)), true);
    }

    /**
     * Writes by the file's extension: PNG for .png (and .bmp, which Android can't write), binary
     * PPM for .ppm, JPEG otherwise.
     */
    static boolean write(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        String lower = path.toLowerCase();
        if (lower.endsWith(".ppm")) {
            return writePpm(bitmap, path);
        }
        Bitmap.CompressFormat format = lower.endsWith(".png") || lower.endsWith(".bmp")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            return bitmap.compress(format, 95, out);
        } catch (IOException e) {
            return false;
        }
    }

    static boolean isPpm(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return in.read() == 'P' && in.read() == '6';
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Binary PPM (P6, max value 255), header comments allowed.
     */
    static Bitmap readPpm(String path) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            if (in.read() != 'P' || in.read() != '6') {
                return null;
            }
            int width = readPpmNumber(in);
            int height = readPpmNumber(in);
            int max = readPpmNumber(in);
            if (width <= 0 || height <= 0 || max != 255) {
                return null;
            }
            int[] pixels = new int[width * height];
            byte[] rgb = new byte[3];
            for (int i = 0; i < pixels.length; i++) {
                int n = 0;
                while (n < 3) {
                    int r = in.read(rgb, n, 3 - n);
                    if (r < 0) {
                        return null;
                    }
                    n += r;
                }
                pixels[i] = Color.rgb(rgb[0] & 0xff, rgb[1] & 0xff, rgb[2] & 0xff);
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Reads one header number and the single whitespace byte after it.
     */
    private static int readPpmNumber(InputStream in) throws IOException {
        int c = in.read();
        while (c == '#' || Character.isWhitespace(c)) {
            if (c == '#') {
                while (c != '\n' && c != -1) {
                    c = in.read();
                }
            }
            c = in.read();
        }
        int value = 0;
        boolean digits = false;
        while (c >= '0' && c <= '9') {
            value = value * 10 + (c - '0');
            digits = true;
            c = in.read();
        }
        return digits ? value : -1;
    }

    /**
     * Writes "P6\n<w> <h>\n255\n" and the RGB bytes, the layout AppUtils.loadPpmBitmap reads.
     */
    static boolean writePpm(Bitmap bitmap, String path) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path))) {
            out.write(("P6\n" + w + " " + h + "\n255\n").getBytes("US-ASCII"));
            byte[] rgb = new byte[3];
            for (int p : pixels) {
                rgb[0] = (byte) Color.red(p);
                rgb[1] = (byte) Color.green(p);
                rgb[2] = (byte) Color.blue(p);
                out.write(rgb);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * SHA-256 of a file's bytes, null when it can't be read.
     */
    static byte[] digest(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int n;
            long total = 0;
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
                total += n;
            }
            return total > 0 ? md.digest() : null;
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * The look a style model stands for: a 3x3 colour mix, a per-channel offset, a number of
     * colour levels and a strength, all taken from the model's bytes (its SHA-256 digest).
     */
    static final class Style {
        final float[] mix = new float[9];
        final float[] offset = new float[3];
        final int levels;
        final float strength;

        /**
         * @param digest     32 bytes that define the style
         * @param iterations more iterations give a stronger style, up to the full strength at 5
         */
        Style(byte[] digest, int iterations) {
            for (int row = 0; row < 3; row++) {
                float sum = 0;
                float[] w = new float[3];
                for (int col = 0; col < 3; col++) {
                    w[col] = 0.2f + (digest[row * 3 + col] & 0xff) / 255f;
                    // The diagonal dominates, so colours are shifted, not scrambled.
                    if (row == col) {
                        w[col] += 1.2f;
                    }
                    sum += w[col];
                }
                for (int col = 0; col < 3; col++) {
                    mix[row * 3 + col] = w[col] / sum;
                }
                offset[row] = ((digest[9 + row] & 0xff) - 128) / 4f;
            }
            levels = 4 + (digest[12] & 0x07);
            int it = Math.max(1, Math.min(5, iterations));
            strength = (0.5f + (digest[13] & 0xff) / 510f) * (0.6f + 0.08f * it);
        }

        /**
         * Applies the style to the pixels in place.
         */
        void apply(int[] pixels) {
            float step = 255f / (levels - 1);
            int[] out = new int[3];
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                int r = (p >> 16) & 0xff;
                int g = (p >> 8) & 0xff;
                int b = p & 0xff;
                for (int c = 0; c < 3; c++) {
                    float v = mix[c * 3] * r + mix[c * 3 + 1] * g + mix[c * 3 + 2] * b + offset[c];
                    v = Math.round(Math.max(0, Math.min(255, v)) / step) * step;
                    float orig = c == 0 ? r : (c == 1 ? g : b);
                    out[c] = clamp(Math.round(orig + (v - orig) * strength));
                }
                pixels[i] = (p & 0xff000000) | (out[0] << 16) | (out[1] << 8) | out[2];
            }
        }
    }

    /**
     * Moves the colours of a picture toward the mean and spread of a style picture, per channel.
     */
    static void transferColours(int[] pixels, int[] style, float strength) {
        float[] mean_p = new float[3];
        float[] std_p = new float[3];
        float[] mean_s = new float[3];
        float[] std_s = new float[3];
        stats(pixels, mean_p, std_p);
        stats(style, mean_s, std_s);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int[] ch = {Color.red(p), Color.green(p), Color.blue(p)};
            for (int c = 0; c < 3; c++) {
                float scale = std_p[c] > 1 ? std_s[c] / std_p[c] : 1;
                float v = (ch[c] - mean_p[c]) * scale + mean_s[c];
                ch[c] = clamp(Math.round(ch[c] + (v - ch[c]) * strength));
            }
            pixels[i] = Color.argb(Color.alpha(p), ch[0], ch[1], ch[2]);
        }
    }

    private static void stats(int[] pixels, float[] mean, float[] std) {
        double[] sum = new double[3];
        double[] sq = new double[3];
        for (int p : pixels) {
            int[] ch = {Color.red(p), Color.green(p), Color.blue(p)};
            for (int c = 0; c < 3; c++) {
                sum[c] += ch[c];
                sq[c] += ch[c] * ch[c];
            }
        }
        int n = Math.max(1, pixels.length);
        for (int c = 0; c < 3; c++) {
            mean[c] = (float) (sum[c] / n);
            std[c] = (float) Math.sqrt(Math.max(0, sq[c] / n - mean[c] * mean[c]));
        }
    }

    /**
     * Adds noise read from a noise picture (tiled over the image) or, when it is no picture, from
     * its bytes.
     */
    static void addNoise(int[] pixels, int width, String noise_path, float amount) {
        Bitmap noise = read(noise_path, 0);
        byte[] bytes = null;
        if (noise == null) {
            bytes = readBytes(noise_path, 65536);
            if (bytes == null || bytes.length == 0) {
                return;
            }
        }
        for (int i = 0; i < pixels.length; i++) {
            int n;
            if (noise != null) {
                int x = (i % width) % noise.getWidth();
                int y = (i / width) % noise.getHeight();
                n = Color.red(noise.getPixel(x, y)) - 128;
            } else {
                n = (bytes[i % bytes.length] & 0xff) - 128;
            }
            int p = pixels[i];
            int d = Math.round(n * amount);
            pixels[i] = Color.argb(Color.alpha(p), clamp(Color.red(p) + d), clamp(Color.green(p) + d),
                    clamp(Color.blue(p) + d));
        }
    }

    private static byte[] readBytes(String path, int max) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[max];
            int n = 0;
            int r;
            while (n < max && (r = in.read(buffer, n, max - n)) > 0) {
                n += r;
            }
            byte[] out = new byte[n];
            System.arraycopy(buffer, 0, out, 0, n);
            return out;
        } catch (IOException e) {
            return null;
        }
    }

    static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    static Bitmap fromPixels(int[] pixels, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
