/*
 * Static helpers for image files on disk, with no shared state. getImageSize and
 * getImageSizeFromPath both read only the image bounds through decodeImageSize, and isValidImage
 * builds on the path version. getExifOrientation reads the EXIF orientation tag, and isRotatedExif
 * and getRotationAngle both call it with rotation enabled. The class also derives a four-character
 * cache key and empties and removes a flat cache folder.
 */
package com.obvotra.componentsbase.images;

import android.graphics.BitmapFactory;
import android.graphics.Point;

import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import common.HashUtils;
import common.Logger;

public class BaseImageUtils {

    /**
     * Removes a cache folder and the files in it
     * @param folder_path to remove
     */
    public static void deleteCacheFolder(String folder_path) {
        if (folder_path != null)
            try {
                File dir = new File(folder_path);
                Logger.verbose("deleteCacheFolder", "folder_path: " + folder_path);
                Logger.verbose("deleteCacheFolder", "dir.isDirectory: " + dir.isDirectory() + ", dir.exists: " + dir.exists());
                if (dir.isDirectory() && dir.exists()) {
                    // Only direct children are deleted. A subfolder that still holds files is not
                    // removed, and then the dir.delete() below fails too. If listFiles returns
                    // null, the NullPointerException catch handles it.
                    for (File c : dir.listFiles())
                        c.delete();
                    dir.delete();
                }
            } catch (SecurityException | NullPointerException e) {
                Logger.logException(e);
            }
    }

    /**
     * Returns ORIENTATION_NORMAL when path is null, contains "mask", or rotate_exif is false.
     * Otherwise it returns the raw tag value, or -1 when the tag is absent. If reading throws, it
     * returns 0 (ORIENTATION_UNDEFINED).
     */
    public static int getExifOrientation(String path, boolean rotate_exif) {
        int exifOrientation = ExifInterface.ORIENTATION_NORMAL;

        try {
            if (path != null && !path.contains("mask") && rotate_exif) {
                ExifInterface exif_data = new ExifInterface(path);
                exifOrientation = exif_data.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        -1);
            } else
                Logger.verbose("BaseImageUtils", "Exif problem!! " + path + " rotate_exif " + rotate_exif);
        } catch (Exception e) {
            Logger.error("exif", "Error in exif reader");
            return 0;
        }
        return exifOrientation;
    }

    /**
     * Obtains the size of an image with simple decode bounds options
     *
     * @param file image
     * @return (x,y) size of image
     */
    public static Point getImageSize(File file) {
        try {
            FileInputStream fis = new FileInputStream(file);
            // decodeImageSize closes the stream on every path, so the caller gives up ownership of
            // fis.
            return decodeImageSize(fis);
        } catch (FileNotFoundException e) {
            Logger.error("BaseImageUtils", "getImageSize File not found: " + file.getAbsolutePath());
            return null;
        }
    }

    private static Point decodeImageSize (FileInputStream fis) {
        Point pt = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight and
            // allocates no pixels. If the data can't be decoded, both are set to -1, so the method
            // returns (-1,-1) rather than null. Null comes back only if an exception is thrown.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(new BufferedInputStream(fis), null, options);
            pt = new Point(options.outWidth, options.outHeight);
        } catch (Exception e) {
            Logger.error("bmp", "Error in obtaining size");
            Logger.logException(e);
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                Logger.error("bmp", "Error closing image file");
            }
        }
        return pt;
    }

    /**
     * Obtains the size of an image with simple decode bounds options
     *
     * @param path image
     * @return (x,y) size of image
     */
    public static Point getImageSizeFromPath(String path) {
        try {
            FileInputStream fis = new FileInputStream(path);
            return decodeImageSize(fis);
        } catch (FileNotFoundException e) {
            Logger.error("BaseImageUtils", "getImageSize File not found: " + path);
            return null;
        }
    }

    /**
     * The key is the first four characters of the hash. If the hash is null or shorter than four
     * characters, key.hashCode() with "000" appended is used instead, which always has at least
     * four characters. For example, hashCode 7 gives "7000" and -5 gives "-500".
     */
    public static String getShortCacheKey(String key) {
        String hash = HashUtils.hash(key);
        if (hash == null || hash.length() < 4)
            hash = key.hashCode() + "000";
        return hash.substring(0,4);
    }

    /**
     * Tests if an image is corrupted or not, and can be loaded and processed
     *
     * @param path of the file
     * @return true if the file seems to be OK
     */
    public static boolean isValidImage(String path) {
        // Each of the three failures (missing file, unreadable size, non-positive size) is logged
        // and reported before returning false.
        if (!new File(path).exists()) {
            Logger.error("BaseImageUtils", "Error " + path + " does not exist");
            Logger.reportError("Error! " + path + " does not exist");
            return false;
        }
        Point pt = getImageSizeFromPath(path);
        if (pt == null) {
            Logger.error("BaseImageUtils", "Error obtaining size of " + path);
            Logger.reportError("Error in size! " + path);
            return false;
        }
        else if (pt.x <= 0 || pt.y <= 0) {
            // Non-positive dimensions mostly come from the -1 that a failed bounds decode leaves
            // in place.
            Logger.error("BaseImageUtils", "Error in image size of " + path + " size " + pt.x + "x" + pt.y);
            Logger.reportError("Error in size " + path + " size: " + pt.x + "x" + pt.y);
            return false;
        }
        return true;
    }

    public static boolean isRotatedExif(String image) {
        int exifOrientation = getExifOrientation(image, true);
        // Only the 90 and 270 cases count, where width and height swap when shown. Transpose,
        // transverse and flip orientations give false.
        return exifOrientation == ExifInterface.ORIENTATION_ROTATE_90
                || exifOrientation == ExifInterface.ORIENTATION_ROTATE_270;
    }

    public static int getRotationAngle(String image) {
        // Flips, normal, a missing tag (-1) and read errors (0) all fall through to 0 degrees.
        int exifOrientation = getExifOrientation(image, true);
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
            return 90;
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
            return 180;
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
            return 270;
        return 0;
    }
}
