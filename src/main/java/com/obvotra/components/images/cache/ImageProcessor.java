package com.obvotra.components.images.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.obvotra.components.utils.AppUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * One place for bitmap allocation and decoding. An allocation that runs out of memory is logged
 * and gives null instead of an OutOfMemoryError. Bitmaps created with a key are kept and handed
 * out again while they are alive and of the asked size and config.
 */
public class ImageProcessor {

    private static final String TAG = "ImageProcessor";

    private static ImageProcessor instance;

    private final Map<String, Bitmap> keyedBitmaps = new HashMap<>();

    private ImageProcessor() {
    }

    public static synchronized ImageProcessor getInstance() {
        if (instance == null) {
            instance = new ImageProcessor();
        }
        return instance;
    }

    public Bitmap createScaledBitmap(Bitmap source, int width, int height, boolean filter) {
        if (source == null) {
            return null;
        }
        try {
            return Bitmap.createScaledBitmap(source, width, height, filter);
        } catch (OutOfMemoryError e) {
            AppUtils.logError(TAG, "out of memory scaling to " + width + "x" + height);
            return null;
        }
    }

    /**
     * Decodes stream and closes it.
     */
    public Bitmap decodeStream(InputStream stream, BitmapFactory.Options options) {
        if (stream == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(stream, null, options);
        } catch (OutOfMemoryError e) {
            AppUtils.logError(TAG, "out of memory decoding a stream");
            return null;
        } finally {
            try {
                stream.close();
            } catch (java.io.IOException e) {
                // nothing to do
            }
        }
    }

    public Bitmap createBitmap(Bitmap source, int x, int y, int width, int height) {
        if (source == null) {
            return null;
        }
        try {
            return Bitmap.createBitmap(source, x, y, width, height);
        } catch (OutOfMemoryError e) {
            AppUtils.logError(TAG, "out of memory cropping to " + width + "x" + height);
            return null;
        }
    }

    public Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
        if (source == null) {
            return null;
        }
        try {
            return Bitmap.createBitmap(source, x, y, width, height, m, filter);
        } catch (OutOfMemoryError e) {
            AppUtils.logError(TAG, "out of memory transforming to " + width + "x" + height);
            return null;
        }
    }

    public Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            AppUtils.logError(TAG, "out of memory creating " + width + "x" + height);
            return null;
        }
    }

    /**
     * The bitmap kept under key when it is alive and of this size and config (cleared to
     * transparent), else a new one kept under key.
     */
    public synchronized Bitmap createBitmap(int width, int height, Bitmap.Config config, String key) {
        Bitmap kept = keyedBitmaps.get(key);
        if (kept != null && !kept.isRecycled() && kept.getWidth() == width
                && kept.getHeight() == height && kept.getConfig() == config) {
            kept.eraseColor(0);
            return kept;
        }
        Bitmap bitmap = createBitmap(width, height, config);
        if (bitmap != null) {
            keyedBitmaps.put(key, bitmap);
        } else {
            keyedBitmaps.remove(key);
        }
        return bitmap;
    }

    public Bitmap decodeResource(Resources resources, int id) {
        try {
            return BitmapFactory.decodeResource(resources, id);
        } catch (OutOfMemoryError e) {
            AppUtils.logError(TAG, "out of memory decoding resource " + id);
            return null;
        }
    }
}
