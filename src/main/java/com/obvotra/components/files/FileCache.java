package com.obvotra.components.files;

import android.content.Context;

import com.obvotra.components.utils.AppUtils;

import java.io.File;

/**
 * The folder of downloaded server responses (cache/http_cache), used by CachedDownloader.
 */
public class FileCache {

    private static final String FOLDER = "http_cache";

    private static FileCache instance;

    private final Context appContext;
    private final File dir;

    private FileCache(Context context) {
        appContext = context.getApplicationContext();
        dir = new File(appContext.getCacheDir(), FOLDER);
    }

    /**
     * The cache of the running application.
     */
    public static synchronized FileCache getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new FileCache(context);
        }
        return instance;
    }

    /**
     * The cache folder, created if missing; null when it cannot be created.
     */
    public File getCacheDir() {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            AppUtils.logError("FileCache", "cannot create " + dir);
            return null;
        }
        return dir;
    }

    /**
     * Deletes every cached response.
     */
    public void clear(Context context) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (!f.delete()) {
                AppUtils.logError("FileCache", "Cache File not deleted " + f.getName());
            }
        }
    }
}
