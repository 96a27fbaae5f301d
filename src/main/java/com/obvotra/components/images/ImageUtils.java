package com.obvotra.components.images;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.obvotra.components.hashing.HashUtils;
import com.obvotra.components.network.HttpUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.componentsbase.images.BaseImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image files of the app: sizes, EXIF, validity, hashes, the cache folders and resizing.
 * Resized copies keep the EXIF orientation of their source (the pixels are not turned).
 */
public class ImageUtils extends BaseImageUtils {

    private static final String TAG = "ImageUtils";

    /** Temporary downloads older than this are removed when the app starts. */
    private static final long TEMP_MAX_AGE = 24L * 60L * 60L * 1000L;

    private static final int JPEG_QUALITY = 95;

    /** Application context kept by init, for the callers that have none. */
    private static Context appContext;

    /**
     * Keeps the application context for the image folders.
     */
    public static void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Called once the main screen is up: keeps the context and removes stale temporary
     * downloads.
     */
    public static void onAppLaunched(Activity activity) {
        if (activity == null) {
            return;
        }
        init(activity);
        File[] files = new File(getFolder(activity, "temp")).listFiles();
        if (files != null) {
            long now = System.currentTimeMillis();
            for (File f : files) {
                if (f.isFile() && now - f.lastModified() > TEMP_MAX_AGE && !f.delete()) {
                    AppUtils.logError(TAG, "cannot delete " + f);
                }
            }
        }
    }

    ///////////////////////////// Folders /////////////////////////////

    /**
     * The app's image cache folder (AppUtils.getAppCacheDir).
     */
    public static String getCacheFolder(Context context) {
        Context c = context != null ? context : appContext;
        File dir = AppUtils.getAppCacheDir(c);
        return dir != null ? dir.getAbsolutePath() : "";
    }

    /**
     * Same as getCacheFolder.
     */
    public static String getCacheDirPath(Context context) {
        return getCacheFolder(context);
    }

    /**
     * Sub-folder name of the cache folder, created if missing.
     */
    public static String getFolder(Context context, String name) {
        File dir = new File(getCacheFolder(context), name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            AppUtils.logError(TAG, "cannot create " + dir);
        }
        return dir.getAbsolutePath();
    }

    /**
     * Folder of the downloaded frame pieces.
     */
    public static String getFramesFolder(Context context) {
        return getFolder(context, "frames");
    }

    /**
     * A new path in the temporary folder for a photo being downloaded.
     */
    public static String getTempImagePath(Context context) {
        return getFolder(context, "temp") + "/photo_" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Deletes everything inside folder_path and keeps the folder.
     */
    public static void clearFolder(String folder_path) {
        if (folder_path == null) {
            return;
        }
        deleteChildren(new File(folder_path));
    }

    /**
     * Same as clearFolder.
     */
    public static void clearDirectory(String folder_path) {
        clearFolder(folder_path);
    }

    private static void deleteChildren(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteChildren(child);
            }
            if (!child.delete()) {
                AppUtils.logError(TAG, "cannot delete " + child);
            }
        }
    }

    ///////////////////////////// Size, EXIF, validity /////////////////////////////

    /**
     * Size of the image at path, or null when it cannot be read.
     */
    public static Point getImageSize(String path) {
        if (path == null) {
            return null;
        }
        return getImageSizeFromPath(path);
    }

    /**
     * Same as getExifOrientation.
     */
    public static int readExif(String path, boolean rotate_exif) {
        return getExifOrientation(path, rotate_exif);
    }

    /**
     * Same as isValidImage.
     */
    public static boolean isImageValid(String path) {
        return path != null && isValidImage(path);
    }

    /**
     * Same as isValidImage.
     */
    public static boolean isValidImageFile(String path) {
        return path != null && isValidImage(path);
    }

    ///////////////////////////// Hashes /////////////////////////////

    /**
     * MD5 of the file's contents; the hash of the path when the file cannot be read.
     */
    public static String getFileHash(String path) {
        if (path == null) {
            return null;
        }
        String hash = HashUtils.computeHash(new File(path));
        return hash != null ? hash : HashUtils.hash(path);
    }

    /**
     * Same as getFileHash: the key of the image in the engine's caches.
     */
    public static String computeImageHash(String path) {
        return getFileHash(path);
    }

    /**
     * Same as computeImageHash.
     */
    public static String readImageInfo(String path) {
        return computeImageHash(path);
    }

    ///////////////////////////// Decoding /////////////////////////////

    /**
     * Power-of-two sample size that keeps the longer side of file at least max_size.
     */
    public static int calculateInSampleSize(File file, int max_size) {
        int sample = 1;
        Point size = file != null ? getImageSize(file) : null;
        if (size == null || max_size <= 0) {
            return sample;
        }
        int longest = Math.max(size.x, size.y);
        while (longest / (sample * 2) >= max_size) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * bitmap turned as the EXIF orientation of path says; the same bitmap when it needs no turn.
     */
    public static Bitmap applyOrientation(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return null;
        }
        int angle = getRotationAngle(path);
        if (angle == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        try {
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            return rotated;
        } catch (OutOfMemoryError e) {
            AppUtils.logError(TAG, "no memory to turn " + path);
            return bitmap;
        }
    }

    /**
     * The image at file, or null when it cannot be decoded.
     */
    public static Bitmap loadBitmap(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (OutOfMemoryError e) {
            AppUtils.logError(TAG, "no memory to decode " + file);
            return null;
        }
    }

    /**
     * bitmap scaled to width x height.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    ///////////////////////////// Resizing /////////////////////////////

    /**
     * Writes src scaled so that its longer side is max_size (never enlarged) to dir/name: PNG
     * when name ends in ".png", else JPEG. dir/name may be src itself.
     */
    public static boolean resizeToMax(String src, File dir, String name, int max_size) {
        Point size = getImageSize(src);
        if (size == null || size.x <= 0 || size.y <= 0) {
            AppUtils.logError(TAG, "cannot resize " + src);
            return false;
        }
        int longest = Math.max(size.x, size.y);
        float scale = longest > max_size ? (float) max_size / longest : 1f;
        int w = Math.max(1, Math.round(size.x * scale));
        int h = Math.max(1, Math.round(size.y * scale));
        return resizeToSize(src, dir, name, w, h);
    }

    /**
     * Same as resizeToMax.
     */
    public static boolean resizeImage(String src, File dir, String name, int max_size) {
        return resizeToMax(src, dir, name, max_size);
    }

    /**
     * Same as resizeToMax.
     */
    public static boolean saveResized(String src, File dir, String name, int max_size) {
        return resizeToMax(src, dir, name, max_size);
    }

    /**
     * Writes src scaled to exactly width x height to dir/name, keeping the EXIF orientation of
     * a JPEG source.
     */
    public static boolean resizeToSize(String src, File dir, String name, int width, int height) {
        if (src == null || dir == null || name == null || width <= 0 || height <= 0) {
            return false;
        }
        Point size = getImageSize(src);
        if (size == null || size.x <= 0 || size.y <= 0) {
            AppUtils.logError(TAG, "cannot resize " + src);
            return false;
        }
        String orientation = null;
        try {
            orientation = new ExifInterface(src).getAttribute(ExifInterface.TAG_ORIENTATION);
        } catch (IOException e) {
            // no EXIF to keep
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (size.x / (options.inSampleSize * 2) >= width && size.y / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(src, options);
        if (decoded == null) {
            AppUtils.logError(TAG, "cannot decode " + src);
            return false;
        }
        Bitmap scaled = decoded;
        if (decoded.getWidth() != width || decoded.getHeight() != height) {
            scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
            if (scaled != decoded) {
                decoded.recycle();
            }
        }

        if (!dir.isDirectory() && !dir.mkdirs()) {
            AppUtils.logError(TAG, "cannot create " + dir);
        }
        File out = new File(dir, name);
        boolean png = name.toLowerCase().endsWith(".png");
        boolean ok = false;
        OutputStream os = null;
        try {
            os = new FileOutputStream(out);
            ok = scaled.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
        } catch (IOException e) {
            AppUtils.logErrorWithThrowable(TAG, "cannot write " + out, e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    ok = false;
                }
            }
            scaled.recycle();
        }

        if (ok && !png && orientation != null) {
            try {
                ExifInterface exif = new ExifInterface(out.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                exif.saveAttributes();
            } catch (IOException e) {
                AppUtils.logError(TAG, "cannot keep the orientation of " + out);
            }
        }
        if (AppConfig.debugImages) {
            AppUtils.logDebug(TAG, "resized " + src + " to " + out + " " + width + "x" + height + " ok " + ok);
        }
        return ok;
    }

    ///////////////////////////// Downloads /////////////////////////////

    /**
     * Downloads the image at url to path; true when a valid image arrived.
     */
    public static boolean downloadImage(Context context, String url, String path) {
        if (url == null || path == null) {
            return false;
        }
        boolean ok = HttpUtils.downloadFile(url, path, false);
        return ok && isImageValid(path);
    }

    /**
     * Copies the image named by uri (content:, file:, a plain path or http(s)) to path; true when
     * a valid image arrived.
     */
    public static boolean downloadToFile(Context context, String uri, String path) {
        if (uri == null || path == null) {
            return false;
        }
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            return downloadImage(context, uri, path);
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            if (uri.startsWith("content:") || uri.startsWith("file:")) {
                if (context == null) {
                    return false;
                }
                in = context.getContentResolver().openInputStream(Uri.parse(uri));
            } else {
                in = new java.io.FileInputStream(uri);
            }
            if (in == null) {
                return false;
            }
            out = new FileOutputStream(path);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | SecurityException e) {
            AppUtils.logErrorWithThrowable(TAG, "cannot copy " + uri, e);
            new File(path).delete();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        return isImageValid(path);
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
