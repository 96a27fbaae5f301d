/*
 * Keeps the app's disk cache in check and picks image tile and grid sizes from the device's total
 * RAM and CPU architecture. trimCache adds up the app cache directory and the Glide cache
 * directory, but clears only the app cache directory when a size threshold is crossed. The tile
 * size is shared state in AppConfig.tileSize, mirrored in default SharedPreferences under
 * "tileSize", where -1 means not yet set. loadTileSize must run before getTileSize returns a real
 * value; reduceTileSize calls it itself when needed. logMemoryStats dumps runtime and Debug memory
 * figures only in debug builds.
 */
package com.obvotra.components.files;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Debug;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.io.File;

public class MemoryUtils {

    /*
    Tile sizes in pixels, from the smallest to the largest
     */
    public static final int[] TILE_SIZES = new int[]{400,500,550,600,650,700,800,900,1000,1200,1500,2000};
    /**
     * String forms of TILE_SIZES in the same order, 12 entries each, so an index means the same
     * size in both arrays.
     */
    public static final String[] TILE_SIZE_STRINGS = new String[]{"400","500","550","600","650","700","800","900","1000","1200","1500","2000"};

    public static void logMemoryStats(Context context){
        // Returns early unless debug is on, so none of the queries below run in release builds.
        if(context == null || ! AppConfig.debug )
            return;

        String fullLog = "";

        fullLog+="\nLoadedClassCount="+Debug.getLoadedClassCount();

        fullLog+="\nGlobalAllocSize="+formatMegabytes(Debug.getGlobalAllocSize());

        fullLog+="\nGlobalFreedSize="+formatMegabytes(Debug.getGlobalFreedSize());

        fullLog+="\nGlobalExternalAllocSize="+formatMegabytes(Debug.getGlobalExternalAllocSize());

        fullLog+="\nGlobalExternalFreedSize="+formatMegabytes(Debug.getGlobalExternalFreedSize());


        fullLog+="\nNativeHeapSize="+formatMegabytes(Debug.getNativeHeapSize());

        fullLog+="\nNativeHeapFree="+formatMegabytes(Debug.getNativeHeapFreeSize());

        fullLog+="\nNativeHeapAllocSize="+formatMegabytes(Debug.getNativeHeapAllocatedSize());

        fullLog+="\nThreadAllocSize="+formatMegabytes(Debug.getThreadAllocSize());



        // Runtime figures describe this process's Java heap, converted from bytes.
        fullLog+="\ntotalMemory()="+formatMegabytes(Runtime.getRuntime().totalMemory());

        fullLog+="\nmaxMemory()="+formatMegabytes(Runtime.getRuntime().maxMemory());

        fullLog+="\nfreeMemory()="+formatMegabytes(Runtime.getRuntime().freeMemory());


        // ActivityManager.MemoryInfo reports memory for the whole device, not just this app.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        fullLog+="\napp.mi.availMem="+formatMegabytes(mi.availMem);
        fullLog+="\napp.mi.threshold="+formatMegabytes(mi.threshold);
        fullLog+="\napp.mi.lowMemory="+mi.lowMemory;


        Debug.MemoryInfo dmi = new Debug.MemoryInfo();
        Debug.getMemoryInfo(dmi);

        // The Debug.MemoryInfo fields are kilobyte counts and are logged raw, without the megabyte
        // conversion.
        fullLog+="\ndbg.mi.dalvikPrivateDirty="+dmi.dalvikPrivateDirty;
        fullLog+="\ndbg.mi.dalvikPss="+dmi.dalvikPss;
        fullLog+="\ndbg.mi.dalvikSharedDirty="+dmi.dalvikSharedDirty;

        fullLog+="\ndbg.mi.nativePrivateDirty="+dmi.nativePrivateDirty;
        fullLog+="\ndbg.mi.nativePss="+dmi.nativePss;
        fullLog+="\ndbg.mi.nativeSharedDirty="+dmi.nativeSharedDirty;

        fullLog+="\ndbg.mi.otherPrivateDirty="+dmi.otherPrivateDirty;
        fullLog+="\ndbg.mi.otherPss="+dmi.otherPss;
        fullLog+="\ndbg.mi.otherSharedDirty="+dmi.otherSharedDirty;



        AppUtils.logDebugIf("MemUtils","--------------    Memory Stats:    --------------"+fullLog, AppConfig.debug);


    }


    /**
     * Divides by 1048576 as a float. For example, 5242880 bytes gives "5.0MB"; the int overload
     * below does the same for int inputs.
     */
    private static String formatMegabytes(long bytes){
        return bytes/(1024.0f*1024.0f) + "MB";
    }
    private static String formatMegabytes(int bytes){
        return bytes/(1024.0f*1024.0f) + "MB";
    }


    /**
     * The NewApi suppression covers getAvailableBytes, which is reached only when AppConfig.sdkInt
     * is at least 18.
     */
    @SuppressLint("NewApi")
    public static void trimCache(Context context) {
        File cacheDir = AppUtils.getAppCacheDir(context);
        File glideDir = GlideHelper.getCacheDir(context);

        // Both directories must exist, be directories and be readable; otherwise only an error is
        // logged and nothing is cleared.
        if((cacheDir != null) && cacheDir.exists() && cacheDir.isDirectory() && cacheDir.canRead()
                && (glideDir != null) && glideDir.exists() && glideDir.isDirectory() && glideDir.canRead()){
            // Actions to only be performed if the file is a directory which exists

            /*
            clear the cache if it is greater than 100 MB while less than 300 MB are available,
            or if it is greater than 400 MB
             */

            long externalCacheSize = computeDirSize(cacheDir);
            long internalCacheSize = computeDirSize(glideDir);
            // The total counts the Glide directory, yet clearDirectory below is only ever given
            // cacheDir.
            long cacheSize = internalCacheSize + externalCacheSize;

            AppUtils.logDebug("MemUtils",
                    "Cache size total " + formatMegabytes(cacheSize) + " = internal " + formatMegabytes(internalCacheSize)
                    + " + external " + formatMegabytes(externalCacheSize));

            try {
                // StatFs can throw IllegalArgumentException for an unusable path. That skips the
                // first check, but the 400 MB check below still runs.
                StatFs sf = new StatFs(cacheDir.getAbsolutePath());
                long sdAvailSize;

                // Number of bytes that are free and available to applications.
                if(AppConfig.sdkInt >=18) {
                    sdAvailSize = sf.getAvailableBytes();
                    AppUtils.logDebug("MemUtils", "Available space " + sdAvailSize);
                }
                else if(AppConfig.sdkInt >=9){
                    sdAvailSize =  cacheDir.getFreeSpace();
                    AppUtils.logDebug("MemUtils", "Available space: " + sdAvailSize+ " with getFreeSpace");
                }
                else {
                    // The long cast keeps the product from overflowing an int. For example,
                    // 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, which is above the
                    // int maximum.
                    sdAvailSize = (long) sf.getAvailableBlocks() * sf.getBlockSize();
                    AppUtils.logDebug("MemUtils", "Available space: " + sdAvailSize+ " with getFreeSpace");
                }

                AppUtils.logDebug("MemUtils", "Available space " + sdAvailSize / (1024.0f * 1024.0f));

                // 100 MB is 104,857,600 bytes and 300 MB is 314,572,800 bytes. For example, a 150
                // MB cache with 200 MB free is cleared, while the same cache with 500 MB free is
                // kept.
                if (cacheSize > 100 * 1024 * 1024 && sdAvailSize < 300 * 1024 * 1024) {
                    AppUtils.logWarning("MemUtils", "Clearing cache");
                    clearDirectory(cacheDir);
                }
            }
            catch (IllegalArgumentException e){
                AppUtils.logErrorWithThrowable("filecache", "Error checking available space", e);
            }

            // Uses the size measured before any clearing, so a cache over 400 MB (419,430,400
            // bytes) is cleared regardless of free space. It may be cleared a second time if the
            // check above already ran.
            if(cacheSize > 400 * 1024 * 1024) {
                AppUtils.logWarning("MemUtils", "Clearing cache");
                clearDirectory(cacheDir);
            }
        }
        else
            AppUtils.logError("MemUtils","Cache dir "+cacheDir+" invalid");
    }



    /**
     * Delete everything of a given directory, leave the directory itself
     * @param dir
     */
    static void clearDirectory(final File dir){
        if(dir == null)
            return;

        final File[] files = dir.listFiles();
        // An unlistable or empty directory returns at once, without the "Cleared" log.
        if(files == null || files.length<=0)
            return;

        for(int i=0; i< files.length; i++){
            final File file = files[i];
            // The first entry that is null, unreadable or unwritable stops the whole loop, leaving
            // it and every later entry in place.
            if(file==null || !file.canRead() || !file.canWrite()) {
                AppUtils.logError("FileCache","Cache File not deleted " + file+ " maybe in use");
                break;
            }

            // Subdirectories are emptied first, because File.delete fails on a non-empty
            // directory.
            if(file.isDirectory())
                clearDirectory(file);

            boolean deleted = file.delete();

            if(!deleted)
                AppUtils.logError("FileCache","Cache File not deleted " + file.getName());
        }

        // Logged even when the loop stopped early.
        AppUtils.logWarning("MemUtils", "Cleared cache dir " + dir.getAbsolutePath());
    }

    private static long computeDirSize(final File dir) {

        try {
            // The second listFiles result is the one summed; a null from it leaves the result at
            // 0.
            if(dir.exists() && dir.listFiles() != null) {
                long result = 0;
                File[] fileList = dir.listFiles();
                if (null != fileList) {
                    for (int i = 0; i < fileList.length; i++) {
                        // Recursive call if it's a directory
                        if (fileList[i].isDirectory()) {
                            // Recursion adds nested file lengths; directory entries themselves add
                            // nothing.
                            result += computeDirSize(fileList[i]);
                        } else {
                            // Sum the file size in bytes
                            result += fileList[i].length();
                        }
                    }
                }
                return result; // return the file size
            }
        } catch (OutOfMemoryError error) {
            AppUtils.logError("MemUtils","Memory Error: "+error);
        }

        // Reached for a missing or unlistable directory or after an OutOfMemoryError. An empty
        // directory returns 0 above without this warning.
        AppUtils.logWarning("MemUtils","Dir invalid "+dir.getAbsolutePath());
        return 0;
    }

    /**
     * Estimates the tile size based on the total memory and abi flavor of cpu
     * @param context
     * @param abiFlavor
     */
    public static int estimateTileSize(Context context, String abiFlavor) {
       return computeEdgeSize(context, abiFlavor);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static int computeEdgeSize(Context context, String abiFlavor) {
        final int edgeSize;

        // Devices below API 16 always get 400. Every value chosen here is an entry of TILE_SIZES,
        // so reduceTileSize can step down from it.
        if(AppConfig.sdkInt >= 16) {
            final int ra = AppUtils.getTotalMemoryMb(context);

            final String arch = System.getProperty("os.arch");
            AppUtils.logDebug("MemUtils","Flavor "+abiFlavor+" arch "+arch);
            // abiFlavor must not be null. Thresholds are strict: an armv7 device with exactly 2000
            // MB gets 650, and one with 1800 MB gets 650. Any other ABI with 1800 MB gets 800.
            if(abiFlavor.equals("armv7") || arch.contains("armv7")) { // either the flavor or the arch marks armv7
                if(ra > 2500)
                    edgeSize = 800;
                else if(ra > 2000)
                    edgeSize = 700;
                else if(ra>1500)
                    edgeSize = 650;
                else if(ra>1000)
                    edgeSize = 600;
                else if(ra>750)
                    edgeSize = 550;
                else
                    edgeSize = 400;
            }
            else { // other abis
                if(ra > 2500)
                    edgeSize = 1200;
                else if(ra > 2000)
                    edgeSize = 900;
                else if(ra>1500)
                    edgeSize = 800;
                else if(ra>1000)
                    edgeSize = 700;
                else if(ra>750)
                    edgeSize = 600;
                else
                    edgeSize = 500;
            }

            AppUtils.logDebug("MemUtils", "Total RAM " + ra + "MB edge_size " + edgeSize);
        }
        else
            edgeSize = 400;

        return edgeSize;
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static int computeGridSize(Context context, String abiFlavor) {
        final int gridSize;

        if(AppConfig.sdkInt >= 16) {
            final int ra = AppUtils.getTotalMemoryMb(context);

            final String arch = System.getProperty("os.arch");
            // The armv7 test runs first, so it wins over arm64. For example, 2048 MB gives 2501 on
            // armv7 and 3001 on arm64; every other ABI, or API below 16, gets 2001.
            if(abiFlavor.equals("armv7") || arch.contains("armv7")) { // either the flavor or the arch marks armv7
                if(ra>1500)
                    gridSize = 2501;
                else
                    gridSize = 2001;
            }
            else if(abiFlavor.equals("arm64") || arch.contains("arm64")) { //ARM64
                if(ra>2000)
                    gridSize = 3001;
                else if(ra>1500)
                    gridSize = 2501;
                else
                    gridSize = 2001;

            }
            else
                gridSize = 2001;

            AppUtils.logDebug("MemUtils", "Total RAM " + ra + "MB grid_size " + gridSize);
        }
        else
            gridSize = 2001;

        return gridSize;
    }


    public static int getTileSize(){

        // Returns -1 with an error log until loadTileSize has set a value.
        if(AppConfig.tileSize == -1)
            AppUtils.logError("MemUtils","Error, tile size not estimated");

        return AppConfig.tileSize;
    }

    public static void loadTileSize(Context context, String abiFamily){

        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // A missing preference reads as -1, so the estimate runs once and its result is stored
        // with apply, which writes asynchronously.
        int tileSize = myPrefs.getInt("tileSize", -1);

        if(tileSize == -1) {
            AppUtils. logDebug("MemUtils","Tile size not set, estimating tile size");
            tileSize = estimateTileSize(context, abiFamily);

            myPrefs.edit()
                    .putInt("tileSize", tileSize)
                    .apply();
        }

        AppUtils. logDebug("MemUtils","Tile size update to "+tileSize);
        // The in-memory value is set whether it came from preferences or from the estimate.
        AppConfig.tileSize = tileSize;
    }

    public static void reduceTileSize(Context context, String abiFamily){

        // Makes sure a value exists before stepping down from it.
        if(AppConfig.tileSize == -1)
            loadTileSize(context, abiFamily);

        // Finds the index of the current size and moves one step smaller, for example 700 at index
        // 5 becomes 650. A size not in TILE_SIZES matches no entry and is left unchanged.
        for(int i=0; i<TILE_SIZES.length; i++){
            if(AppConfig.tileSize != TILE_SIZES[i])
                continue;

            //when i is zero the tile size was already at the smallest size and stays unchanged
            AppConfig.tileSize = TILE_SIZES[Math.max(i-1,0)];

            // The reduced size is persisted so the next loadTileSize starts from it instead of
            // estimating again.
            final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            myPrefs.edit()
                    .putInt("tileSize", AppConfig.tileSize)
                    .apply();

            AppUtils. logDebug("MemUtils","Tile size reduced to "+AppConfig.tileSize);
            break;
        }
    }

}
