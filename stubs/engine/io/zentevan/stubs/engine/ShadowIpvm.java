/*
 * Stand-in for the native image engine behind io.zentevan.ipvm.Ipvm (libluajit and
 * libjni_wrapper: LuaJIT running ml.lua over OpenCV image buffers), which is not part of this
 * build. A Robolectric shadow: the class's static initializer no longer loads the libraries, and
 * each native method of Ipvm does here the plain work its callers need, with android.graphics:
 * named disk sources and destinations, and a script whose ml.<function>() call is run in Java:
 * ml.resizeAndTrimFile (rotate, resize and crop the photo), ml.watermark (the watermark in the
 * photo's lower right corner), ml.painnt_frame (the eight frame pieces around the photo's edges)
 * and ml.test (the script loads); any other function is an effect script, which copies the user
 * photo to the result. The script must load its ml.lua (loadfile('<path>')): a missing or empty
 * file is a script error, as in the engine. Tasks run when launched; isReady is then true.
 */
package io.zentevan.stubs.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import io.zentevan.ipvm.Ipvm;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(Ipvm.class)
public class ShadowIpvm {

    private static final Pattern LOADFILE = Pattern.compile("loadfile\\('([^']*)'\\)");
    private static final Pattern FUNCTION = Pattern.compile("ml\\.(\\w+)\\s*\\(");

    /**
     * Named buffers: sources read from disk, destinations written to disk or kept in memory.
     */
    private static final Map<String, String> diskSources = new HashMap<>();
    private static final Map<String, String> diskDestinations = new HashMap<>();
    private static final Map<String, Bitmap> memoryDestinations = new HashMap<>();
    private static final Map<Long, String> taskErrors = new HashMap<>();
    private static long lastTaskId = 0;
    private static float progress = 0;
    private static String lastError = "";

    @Implementation
    protected static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(Ipvm.class, "interrupted", false);
        ReflectionHelpers.setStaticField(Ipvm.class, "outOfMemory", false);
    }

    @Resetter
    public static synchronized void reset() {
        diskSources.clear();
        diskDestinations.clear();
        memoryDestinations.clear();
        taskErrors.clear();
        progress = 0;
        lastError = "";
    }

    @Implementation
    protected static synchronized void setDiskSrc(String name, String filepath, int flags) {
        diskSources.put(name, filepath);
    }

    @Implementation
    protected static synchronized void setDiskDst(String name, String filepath, int flags) {
        memoryDestinations.remove(name);
        diskDestinations.put(name, filepath);
    }

    @Implementation
    protected static synchronized void setMemDst(String name, int[] width, int[] height, int flags) {
        diskDestinations.remove(name);
        memoryDestinations.put(name, null);
    }

    @Implementation
    protected static synchronized void getWHDst(String name, int[] width, int[] height) {
        Bitmap result = memoryDestinations.get(name);
        width[0] = result != null ? result.getWidth() : 0;
        height[0] = result != null ? result.getHeight() : 0;
    }

    /**
     * RGBA bytes, 4 per pixel, the layout Bitmap.copyPixelsFromBuffer reads back.
     */
    @Implementation
    protected static synchronized void getBufDst(String name, byte[] buf) {
        Bitmap result = memoryDestinations.get(name);
        if (result != null && buf.length >= result.getByteCount()) {
            result.copyPixelsToBuffer(ByteBuffer.wrap(buf));
        }
    }

    @Implementation
    protected static synchronized long execLua(String script,
                                               String[] string_resources, String[] string_varnames, int string_n,
                                               int[] int_resources, String[] int_varnames, int int_n,
                                               float[] float_resources, String[] float_varnames, int float_n) {
        long task_id = ++lastTaskId;
        progress = 0;
        String error = run(script, ints(int_varnames, int_resources, int_n));
        if (error != null) {
            lastError = error;
            taskErrors.put(task_id, error);
        }
        progress = 1;
        return task_id;
    }

    @Implementation
    protected static boolean isReady(long task_id) {
        return true;
    }

    @Implementation
    protected static synchronized float getProgress() {
        return progress;
    }

    @Implementation
    protected static synchronized boolean hasError(long task_id) {
        return task_id < 0 || taskErrors.containsKey(task_id);
    }

    @Implementation
    protected static synchronized String getError() {
        return lastError;
    }

    /**
     * Tasks have finished by the time they can be terminated; nothing is left to stop.
     */
    @Implementation
    protected static void terminate(long task_id) {
    }

    @Implementation
    protected static synchronized void clearCache() {
        diskSources.clear();
        diskDestinations.clear();
        memoryDestinations.clear();
    }

    @Implementation
    protected static synchronized void clearSingleCache(String name) {
        diskSources.remove(name);
        diskDestinations.remove(name);
        memoryDestinations.remove(name);
    }

    private static Map<String, Integer> ints(String[] names, int[] values, int n) {
        Map<String, Integer> map = new HashMap<>();
        for (int i = 0; i < n && i < names.length && i < values.length; i++) {
            map.put(names[i], values[i]);
        }
        return map;
    }

    /**
     * Runs a script.
     *
     * @return null on success, else the error text
     */
    private static String run(String script, Map<String, Integer> ints) {
        Matcher load = LOADFILE.matcher(script);
        while (load.find()) {
            File lua = new File(load.group(1));
            if (!lua.isFile() || lua.length() <= 0) {
                return "cannot open " + load.group(1);
            }
        }
        String function = null;
        Matcher call = FUNCTION.matcher(script);
        while (call.find()) {
            function = call.group(1);
        }
        if (function == null) {
            return "no ml function called";
        }
        switch (function) {
            case "test":
                return null;
            case "resizeAndTrimFile":
                return resizeAndTrim(ints);
            case "watermark":
                return watermark();
            case "painnt_frame":
                return frame();
            default:
                return effect();
        }
    }

    private static String resizeAndTrim(Map<String, Integer> ints) {
        Bitmap input = EngineImages.read(diskSources.get("input"), 0);
        if (input == null) {
            return "cannot read input " + diskSources.get("input");
        }
        // EngineImages.read already turned the photo upright by its EXIF orientation; the angle
        // passed is that same orientation.
        int width = value(ints, "width_resize", input.getWidth());
        int height = value(ints, "height_resize", input.getHeight());
        Bitmap resized = Bitmap.createScaledBitmap(input, Math.max(1, width), Math.max(1, height), true);
        int x = Math.max(0, value(ints, "x", 0));
        int y = Math.max(0, value(ints, "y", 0));
        int cw = Math.min(value(ints, "width_crop", width), resized.getWidth() - x);
        int ch = Math.min(value(ints, "height_crop", height), resized.getHeight() - y);
        if (cw <= 0 || ch <= 0) {
            return "invalid crop";
        }
        Bitmap cropped = Bitmap.createBitmap(resized, x, y, cw, ch);
        return output("output", cropped);
    }

    private static int value(Map<String, Integer> ints, String name, int fallback) {
        Integer v = ints.get(name);
        return v != null ? v : fallback;
    }

    private static String watermark() {
        Bitmap photo = EngineImages.read(diskSources.get("userPhotoSrc"), 0);
        if (photo == null) {
            return "cannot read photo " + diskSources.get("userPhotoSrc");
        }
        Bitmap mark = EngineImages.read(diskSources.get("watermark"), 0);
        if (mark == null) {
            return "cannot read watermark " + diskSources.get("watermark");
        }
        Canvas canvas = new Canvas(photo);
        // A quarter of the photo's width, a margin of 2 % of its shorter side.
        int w = Math.max(1, photo.getWidth() / 4);
        int h = Math.max(1, Math.round((float) w * mark.getHeight() / mark.getWidth()));
        int margin = Math.min(photo.getWidth(), photo.getHeight()) / 50;
        Rect dst = new Rect(photo.getWidth() - margin - w, photo.getHeight() - margin - h,
                photo.getWidth() - margin, photo.getHeight() - margin);
        canvas.drawBitmap(mark, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
        return output("result", photo);
    }

    /**
     * Corners keep their shape at a size set by the photo (the pieces' own sizes scaled so the
     * top left corner is a tenth of the shorter side); edges stretch between the corners.
     */
    private static String frame() {
        String[] names = {"tl", "tm", "tr", "ml", "mr", "bl", "bm", "br"};
        Map<String, Bitmap> pieces = new HashMap<>();
        for (String name : names) {
            Bitmap piece = EngineImages.read(diskSources.get(name), 0);
            if (piece == null) {
                return "cannot read frame piece " + name + " " + diskSources.get(name);
            }
            pieces.put(name, piece);
        }
        Bitmap photo = EngineImages.read(diskSources.get("userPhotoSrc"), 0);
        if (photo == null) {
            return "cannot read photo " + diskSources.get("userPhotoSrc");
        }
        int pw = photo.getWidth();
        int ph = photo.getHeight();
        float scale = Math.min(pw, ph) / 10f / Math.max(1, pieces.get("tl").getWidth());
        int left = Math.round(pieces.get("tl").getWidth() * scale);
        int top = Math.round(pieces.get("tl").getHeight() * scale);
        int right = Math.round(pieces.get("br").getWidth() * scale);
        int bottom = Math.round(pieces.get("br").getHeight() * scale);
        Canvas canvas = new Canvas(photo);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(pieces.get("tl"), null, new Rect(0, 0, left, top), paint);
        canvas.drawBitmap(pieces.get("tm"), null, new Rect(left, 0, pw - right, top), paint);
        canvas.drawBitmap(pieces.get("tr"), null, new Rect(pw - right, 0, pw, top), paint);
        canvas.drawBitmap(pieces.get("ml"), null, new Rect(0, top, left, ph - bottom), paint);
        canvas.drawBitmap(pieces.get("mr"), null, new Rect(pw - right, top, pw, ph - bottom), paint);
        canvas.drawBitmap(pieces.get("bl"), null, new Rect(0, ph - bottom, left, ph), paint);
        canvas.drawBitmap(pieces.get("bm"), null, new Rect(left, ph - bottom, pw - right, ph), paint);
        canvas.drawBitmap(pieces.get("br"), null, new Rect(pw - right, ph - bottom, pw, ph), paint);
        return output("result", photo);
    }

    /**
     * An effect script: the result is the user photo, cut to its mask when it has one.
     */
    private static String effect() {
        Bitmap photo = EngineImages.read(diskSources.get("userPhotoSrc"), 0);
        if (photo == null) {
            return "cannot read photo " + diskSources.get("userPhotoSrc");
        }
        Bitmap mask = EngineImages.read(diskSources.get("userPhotoMask"), 0);
        if (mask != null && mask.getWidth() == photo.getWidth() && mask.getHeight() == photo.getHeight()) {
            int[] p = EngineImages.pixels(photo);
            int[] m = EngineImages.pixels(mask);
            for (int i = 0; i < p.length; i++) {
                int alpha = (m[i] >> 8) & 0xff;
                p[i] = (alpha << 24) | (p[i] & 0x00ffffff);
            }
            photo = EngineImages.fromPixels(p, photo.getWidth(), photo.getHeight());
        }
        return output("result", photo);
    }

    private static String output(String name, Bitmap bitmap) {
        if (memoryDestinations.containsKey(name)) {
            memoryDestinations.put(name, bitmap.getConfig() == Bitmap.Config.ARGB_8888
                    ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false));
            return null;
        }
        String path = diskDestinations.get(name);
        if (path == null) {
            return "no destination " + name;
        }
        return EngineImages.write(bitmap, path) ? null : "cannot write " + path;
    }
}
