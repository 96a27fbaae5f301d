/*
 * Parses a painting style entry from JSON into a PaintingEffect. It holds the base card data plus
 * style tags, a numeric category, the "ipvm" and "nnparams" objects as JSON text, and a watermark.
 * fromJson rejects bad ids, serializes "ipvm" and runs isOpenCvVersionOk on it. Only then does it
 * read the remaining fields, decide the lock state and build a previews-folder thumbnail URL.
 * thumbImageSetting and isOpenCvVersionOk are public, and SharedStyleEffect, which extends this
 * class, reuses them.
 */
package com.obvotra.components.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppIconResolver;
import com.obvotra.components.utils.AppUtils;

import java.util.Locale;

import org.json.JSONObject;

public class PaintingEffect extends BaseEffect {
    /**
     * JSON text of the entry's "ipvm" object, empty when the object is absent or when serializing
     * it ran out of memory.
     */
    public String ipvmString;
    public String nnString;
    public String styleTags;
    public String watermark;
    public int category;

    public PaintingEffect(int appicon_res, int effid, String title, String description, String style_tags, String thumbnail_url,
                          boolean locked, boolean corner_news,
                          int category,
                          String ipvm_string,
                          String nn_string,
                          String watermark) {
        super(appicon_res, effid, title, description, thumbnail_url, locked, corner_news);

        this.styleTags = style_tags;
        this.category = category;

        this.ipvmString = ipvm_string;
        this.nnString = nn_string;

        this.watermark = watermark;
    }

    public static PaintingEffect fromJson(Context context, JSONObject json, boolean computer) {

        String name, description, tags, ipvm_string, nn_string, watermark, thumbnail_url;
        int effid, app_icon_res = 0;
        boolean locked = true;

        PaintingEffect effect = null;

        String app_name;

        try {
            // optString returns "" for a missing id, which parseInt rejects; both that case and a
            // zero id are logged and return null.
            effid = Integer.parseInt(json.optString("effid"));
            if (effid == 0) {
                AppUtils.logError("Painnting", "Effid " + effid);
                return null;
            }
        } catch (NumberFormatException e) {
            AppUtils.logErrorWithThrowable("Painnting", "Effid parsing error", e);

            return null;
        }

        name = json.optString("title");
        description = json.optString("description");
        tags = json.optString("tags");

        JSONObject ipvmJson = json.optJSONObject("ipvm");
        ipvm_string = "";

        if (ipvmJson != null) {
            try {
                // An OutOfMemoryError while serializing is logged and leaves ipvm_string empty,
                // which then passes the version check below because it has no "cv_ver" key.
                ipvm_string = ipvmJson.toString();
            } catch (OutOfMemoryError e) {
                AppUtils.logError("Painnting", "OutOfMemoryError " + e);
            }
        }

        AppUtils.logInfo("Painnting", "ipvm_string " + ipvm_string);

        if (isOpenCvVersionOk(ipvm_string))
        {
            // nnparams is read only after the version check, so a rejected entry never serializes
            // it.
            JSONObject nnJson = json.optJSONObject("nnparams");
            nn_string = "";

            if (nnJson != null) {
                try {
                    nn_string = nnJson.toString();
                } catch (OutOfMemoryError e) {
                    AppUtils.logError("Painnting", "OutOfMemoryError " + e);
                }
            }

            AppUtils.logInfo("Painnting", "nn_string " + nn_string);

            watermark = json.optString("watermark");

            int category;

            try {

                AppUtils.logInfo("Painnting", "lao category " + json.optString("category"));
                // A missing or non-numeric category becomes 0.
                category = Integer.parseInt(json.optString("category"));
            } catch (NumberFormatException nfe) {
                category = 0;
            }

            // Entries whose app name starts with "painnt", including those without "app", stay
            // locked unless computer is set or the lowercased tag contains "free". Other apps are
            // unlocked and get their icon resolved, with 0 kept when the lookup fails.
            app_name = json.optString("app", "painnt");

            if (app_name.startsWith("painnt")) {
                if (computer) {
                    locked = false;
                } else {
                    String tag = json.optString("tag").toLowerCase(Locale.US);
                    if (tag.contains("free")) {
                        locked = false;
                    }
                }
            } else {
                locked = false;
                app_icon_res = 0;
                try {
                    app_icon_res = AppIconResolver.getAppIconRes(app_name);
                } catch (Exception e) {
                    AppUtils.printStackTrace(e);
                }
            }

            String folder_previews = "";

            try {
                folder_previews = AppIconResolver.getPreviewsFolder(context, app_name);
            } catch (Exception e) {
                AppUtils.printStackTrace(e);
            }

            // The preview URL is built from the app name, the previews folder, the effect id, a
            // "_locked" or empty suffix and the thumbImage preference.
            if (locked) {
                thumbnail_url = AppIconResolver.getPreviewThumbnailUrl(
                        app_name, folder_previews,
                        Integer.toString(effid), "_locked",
                        thumbImageSetting(context));
            }
            else {
                thumbnail_url = AppIconResolver.getPreviewThumbnailUrl(
                        app_name, folder_previews,
                        Integer.toString(effid), "",
                        thumbImageSetting(context));
            }
            AppUtils.logInfo("Painnting", "json parser effid: " + effid + " name " + name + " thumb: " + thumbnail_url);

            effect = new PaintingEffect(app_icon_res, effid, name, description, tags, thumbnail_url, locked, false, category, ipvm_string, nn_string, watermark);
        } else {
            AppUtils.logError("Painnting", "OpenCv version check not successful effid " + effid);
        }
        return effect;
    }


    /**
     * Reads the integer "thumbImage" preference from the default shared preferences, returning 0
     * for a null context or an unset key.
     */
    public static int thumbImageSetting(Context context) {

        if (context == null) return 0;

        SharedPreferences sett=PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        return sett.getInt("thumbImage", 0);

    }


    /**
     * Rejects configurations whose "cv_ver" is newer than the supported OpenCV version.
     */
    public static boolean isOpenCvVersionOk(String configuration) {
        try {
            if (configuration.contains("\"cv_ver\"")) {
                // Subtracting one makes the window begin at the quote before cv_ver.
                int cvVerIndex = configuration.indexOf("cv_ver") - 1;
                String effectCvVerStr = configuration.substring(cvVerIndex, Math.min(cvVerIndex + 20, configuration.length()));
                // Splitting on a comma or closing brace isolates the key and value, and the part
                // after the colon is the value with its quotes.
                String effectCvVerStrSplit = effectCvVerStr.split("[,}]")[0].split(":")[1];
                // Dropping the first and last characters removes the quotes: {"cv_ver":"5"} gives
                // "5" and then 5. With cvVersion 4 and ignoreCvVersion false, 5 is greater, so the
                // method returns false.
                String parsedVerStr = effectCvVerStrSplit.substring(1, effectCvVerStrSplit.length() - 1);

                int effectCvVer = AppUtils.parseIntOrDefault(parsedVerStr, 1);
                AppUtils.logInfo("Painnting", "current CV=" + AppConfig.cvVersion + " cv_ver " + effectCvVerStr + " vn " + effectCvVerStrSplit + " parsed vers " + parsedVerStr + " int vers " + effectCvVer);

                if (!AppConfig.ignoreCvVersion && effectCvVer > AppConfig.cvVersion) {
                    return false;
                }
            }
        } catch (Exception e) {
            // Any exception during parsing is logged, and the configuration is still accepted by
            // the return below.
            AppUtils.logErrorWithThrowable("Painnting", "OpenCv test failed: " + configuration, e);
        }

        return true;
    }


}
