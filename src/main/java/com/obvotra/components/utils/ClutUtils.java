/*
 * Resolves a named colour look-up table to a PNG file path. It reuses a copy in the app cache when
 * that copy is valid, and otherwise writes the bundled drawable there first. Callers get an empty
 * string when the context is null, the name is unknown, or saving fails.
 */
package com.obvotra.components.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obvotra.components.R;
import com.obvotra.components.files.FileSaveUtils;
import com.obvotra.components.images.ImageUtils;

import java.io.File;

public class ClutUtils {
    //clut = Color Look Up Table
    public static final String[] clutNames = {"60s", "Cold", "Analog", "Vivid", "Lomo", "Summer", "Sunny", "Sutro", "Warm"};
    /**
     * Parallel to clutNames: index i in both arrays refers to the same table, so the two arrays
     * must keep the same order and length.
     */
    public static final int[] clutResIds = {R.drawable.clut_60s, R.drawable.clut_cold, R.drawable.clut_analog, R.drawable.clut_vivid, R.drawable.clut_lomo, R.drawable.clut_summer, R.drawable.clut_sunny, R.drawable.clut_sutro, R.drawable.clut_warm};


    public static String getClutPath(Context activity, String clut) {
        if(activity != null) {

            File clutDir = getClutDir(activity);
            // The file name uses the name as given; for example, "Warm" becomes clut_Warm.png in
            // the cluts cache directory.
            String clutname = "clut_" + clut + ".png";
            File clutfile = new File(clutDir, clutname);

            // A cached file is used only if it exists, is non-empty and is a valid image;
            // otherwise the code falls back to the bundled copy.
            if (clutfile.exists() && clutfile.length() > 0 && ImageUtils.isValidImage(clutfile.getAbsolutePath())) {
                return clutfile.getAbsolutePath();
            } else {
                //check if it is a bundled resource
                int pos = -1;
                // A case-sensitive linear search with no break, so the last match wins. For
                // example, "Warm" gives pos 8, while "warm" finds nothing and returns an empty
                // string.
                for (int i = 0; i < clutNames.length; i++) {
                    if (clutNames[i].equals(clut)) {
                        pos = i;
                    }
                }
                if (pos >= 0) {
                    int imageRes = clutResIds[pos];
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Turns off density scaling so the decoded table keeps its source pixel size
                    // on every screen.
                    options.inScaled = false;
                    Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), imageRes, options);
                    if (clutDir != null) {
                        // Returns the cache path only if saving succeeds; on failure it falls
                        // through to the empty string.
                        if (FileSaveUtils.saveBitmap(activity, bm, clutDir.getAbsolutePath(), clutname, false)) {
                            return clutfile.getAbsolutePath();
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Returns the cluts subfolder of the app cache and creates it when absent. The File is
     * returned even if mkdirs fails, in which case the later save is what fails.
     */
    private static File getClutDir(Context context) {
        File cacheDir = AppUtils.getAppCacheDir(context);

        File cluts_dir = new File(cacheDir, "cluts");

        //create the directory if it doesn't exist
        if (!cluts_dir.exists()) {
            if(cluts_dir.mkdirs()){
                AppUtils.logDebug("ClutsUtils", "Cache directory created");
            }
        }

        return cluts_dir;
    }
}
