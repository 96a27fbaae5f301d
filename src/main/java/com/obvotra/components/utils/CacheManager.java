package com.obvotra.components.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Remembers which mask belongs to which photo, by the photo's path, across launches (kept in
 * SharedPreferences). A mask's index is its id; its file is kept under the cache's "masks"
 * folder unless it was registered with a path of its own.
 */
public class CacheManager {

    private static final String TAG = "CacheManager";
    private static final String PREFS_NAME = "mask_cache";

    private static CacheManager instance;

    /**
     * A mask known for a photo.
     */
    public static class MaskType {
        /** Mask id, also its index. */
        public int index;
        public int id;
        /** Photo the mask belongs to. */
        public String photoPath;
        /** The mask image. */
        public String maskPath;
        /** What the mask selects. */
        public String kind;

        @Override
        public String toString() {
            return "mask " + id + " " + kind + " " + maskPath + " for " + photoPath;
        }
    }

    /**
     * The name PickPhotoDialog uses for MaskType.
     */
    public static class Mask extends MaskType {
    }

    private final Context context;
    private final Map<String, Mask> masks = new HashMap<>();

    private CacheManager(Context context) {
        this.context = context.getApplicationContext();
        load();
    }

    public static synchronized CacheManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new CacheManager(context);
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void load() {
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            try {
                JSONObject o = new JSONObject(String.valueOf(entry.getValue()));
                Mask m = new Mask();
                m.id = o.getInt("id");
                m.index = m.id;
                m.photoPath = entry.getKey();
                m.maskPath = o.optString("mask", "");
                m.kind = o.optString("kind", "");
                masks.put(m.photoPath, m);
            } catch (JSONException e) {
                AppUtils.logError(TAG, "bad mask entry for " + entry.getKey());
            }
        }
    }

    /**
     * Registers mask maskPath (id, kind) for the photo at photoPath, replacing any earlier one.
     */
    public synchronized void putMask(int id, String photoPath, String thumbPath, String maskPath, String kind) {
        if (photoPath == null) {
            return;
        }
        Mask m = new Mask();
        m.id = id;
        m.index = id;
        m.photoPath = photoPath;
        m.maskPath = maskPath != null ? maskPath : "";
        m.kind = kind != null ? kind : "";
        masks.put(photoPath, m);
        try {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("mask", m.maskPath);
            o.put("kind", m.kind);
            prefs().edit().putString(photoPath, o.toString()).apply();
        } catch (JSONException e) {
            AppUtils.logError(TAG, "cannot store the mask of " + photoPath);
        }
    }

    /**
     * The mask of the photo at photoPath, or null.
     */
    public synchronized Mask getMask(String photoPath) {
        return photoPath != null ? masks.get(photoPath) : null;
    }

    /**
     * Same as getMask.
     */
    public MaskType findMask(String photoPath) {
        return getMask(photoPath);
    }

    /**
     * The image file of the mask with this index.
     */
    public synchronized File getMaskFile(int index) {
        for (Mask m : masks.values()) {
            if (m.index == index && m.maskPath != null && !m.maskPath.equals("")) {
                return new File(m.maskPath);
            }
        }
        return new File(new File(AppUtils.getAppCacheDir(context), "masks"), "mask_" + index + ".png");
    }

    /**
     * Forgets every mask.
     */
    public synchronized void clear() {
        masks.clear();
        prefs().edit().clear().apply();
    }
}
