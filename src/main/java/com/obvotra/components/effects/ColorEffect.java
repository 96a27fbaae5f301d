/*
 * Parses a color effect entry from JSON into a ColorEffect. Besides the base card data, it carries
 * the kind, areas, intensities, numeric category, audio id, up to five color objects and the
 * serialized "offline" configuration. fromJson rejects bad ids, then runs isOpenCvVersionOk on the
 * offline text and builds the object only when that check passes, returning null otherwise. The
 * lock state follows the owning app and the tag. The thumbnail always comes from the app's
 * previews folder together with the "thumbImage" preference read by thumbImageSetting.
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

public class ColorEffect extends BaseEffect {
    public String kind;
    /**
     * Holds the "offline" object as JSON text, or empty when the entry has none; this same text is
     * what the version check inspects.
     */
    public String offline;
    public String areas;
    public String intensities;
    public int category;
    /**
     * Each color is the raw nested object from the entry, or null when that key is missing or not
     * an object.
     */
    public JSONObject color1;
    public JSONObject color2;
    public JSONObject color3;
    public JSONObject color4;
    public JSONObject color5;
    public String audioId;

    public ColorEffect(int appicon_res, int effid, String title, String description, String thumbnail_url,
                      boolean locked, boolean corner_news, String kind,
                      String areas, String intensities, int category,
                      String audio_id,
                      JSONObject color1,
                      JSONObject color2,
                      JSONObject color3,
                      JSONObject color4,
                      JSONObject color5,
                      String offline) {
        super(appicon_res, effid, title, description, thumbnail_url, locked, corner_news);

        this.kind = kind;
        this.areas = areas;
        this.intensities = intensities;
        this.category = category;
        this.audioId = audio_id;

        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;
        this.color4 = color4;
        this.color5 = color5;

        this.offline = offline;
    }

    public static ColorEffect fromJson(Context context, JSONObject json, boolean computer) {

        String name, kind, areas, intensities, audio_id, thumbnail_url;
        int effid, appicon_res = 0;
        boolean locked = true;

        ColorEffect effect = null;

        String description;

        try {
            // A missing id gives "" here, which parseInt rejects, so both absent and zero ids are
            // logged and yield null.
            effid = Integer.parseInt(json.optString("effid"));
            if (effid == 0) {
                AppUtils.logError("Effect", "Effid " + effid);
                return null;
            }
        } catch (NumberFormatException e) {
            AppUtils.logErrorWithThrowable("Effect", "Effid parsing error", e);
            return null;
        }

        name = json.optString("title");
        kind = json.optString("kind");
        description = json.optString("description");
        areas = json.optString("area");
        intensities = json.optString("intensity");
        audio_id = json.optString("audio_id");

        JSONObject offlineJson = json.optJSONObject("offline");
        String offline = "";
        // The text is serialized only when the object is present, so offline stays empty
        // otherwise; an empty string has no "cv_ver" key, so the check passes.
        if (offlineJson != null) {
            offline = offlineJson.toString();
        }

        if (isOpenCvVersionOk(offline))
        {
            int category;

            try {
                // A missing or non-numeric category falls back to 0 instead of rejecting the
                // entry.
                category = Integer.parseInt(json.optString("category"));
            } catch (NumberFormatException e) {
                category = 0;
            }

            JSONObject color1 = json.optJSONObject("color1");
            JSONObject color2 = json.optJSONObject("color2");
            JSONObject color3 = json.optJSONObject("color3");
            JSONObject color4 = json.optJSONObject("color4");
            JSONObject color5 = json.optJSONObject("color5");

            // The default applies only when "app" is absent. startsWith also treats names that
            // extend "superphoto" as the app's own entries, which stay locked unless computer is
            // set or the tag contains "free".
            String app_name = json.optString("app", "superphoto");

            if (app_name.startsWith("superphoto")) {
                if (computer)
                    locked = false;
                else {
                    String tag = json.optString("tag").toLowerCase(Locale.US);
                    if (tag.contains("free"))
                        locked = false;
                }
            } else {
                locked = false;
                appicon_res = 0;
                try {
                    // Icons are resolved only for other apps, and a lookup that throws leaves 0.
                    appicon_res = AppIconResolver.getAppIconRes(app_name);
                } catch (Exception e) {
                    AppUtils.printStackTrace(e);
                }
            }

            String folder_previews = "";

            try {
                // Unlike BannerEffect there is no "location" branch, so the previews folder is
                // always consulted; a failed lookup leaves it empty.
                folder_previews = AppIconResolver.getPreviewsFolder(context, app_name);
            } catch (Exception e) {
                AppUtils.printStackTrace(e);
            }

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
            AppUtils.logInfo("Effect", "json parser effid: " + effid + " name " + name + " thumb: " + thumbnail_url);

            effect = new ColorEffect(appicon_res, effid, name, description, thumbnail_url, locked, false, kind,
                    areas, intensities, category, audio_id, color1, color2, color3, color4, color5,
                    offline);
        } else {
            AppUtils.logError("Effect", "OpenCv version check not successful effid " + effid);
        }
        return effect;
    }


    /**
     * Returns the integer preference "thumbImage" from the default shared preferences, or 0 when
     * context is null or the key is unset; the value is passed to the thumbnail URL builder.
     */
    private static int thumbImageSetting(Context context) {

        if (context == null) return 0;

        SharedPreferences sett=PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        return sett.getInt("thumbImage", 0);

    }


    /**
     * Rejects configurations whose "cv_ver" is newer than the supported OpenCV version.
     */
    private static boolean isOpenCvVersionOk(String configuration) {
        // Only a literal quoted "cv_ver" key triggers the check, so configurations without it are
        // accepted, and so is any configuration whose parsing throws, after the error is logged.
        try {
            if (configuration.contains("\"cv_ver\"")) {
                // Subtracting one makes the window start at the quote before the key.
                int cvVerIndex = configuration.indexOf("cv_ver") - 1;
                // Example: {"cv_ver":"3","a":1} gives the window "cv_ver":"3","a":1. Splitting on
                // "," and ":" gives "3" with its quotes, and removing quotes, a closing brace and
                // whitespace leaves 3. The key and value must fit in 20 characters, and the window
                // stops at the end of the text.
                String effectCvVerStr = configuration.substring(cvVerIndex, Math.min(cvVerIndex + 20, configuration.length()));
                String effectCvVerStrSplit = effectCvVerStr.split(",")[0].split(":")[1];
                // For an unquoted value such as {"cv_ver":4}, the window is "cv_ver":4}, the
                // splits leave 4}, and removing the brace gives 4.
                String parsedVerStr = effectCvVerStrSplit.replaceAll("[\"}\\s]", "");

                // Text that parseIntOrDefault cannot read is given 1 as the fallback.
                int effectCvVer = AppUtils.parseIntOrDefault(parsedVerStr, 1);
                AppUtils.logInfo("Effect", "cv_ver " + effectCvVerStr + " vn " + effectCvVerStrSplit + " pvn " + parsedVerStr + " vers " + effectCvVer);

                // With cvVersion 3, the 4 above is greater, so the method returns false and
                // fromJson returns null, unless ignoreCvVersion is set.
                if (!AppConfig.ignoreCvVersion && effectCvVer > AppConfig.cvVersion) {
                    return false;
                }
            }
        } catch (Exception e) {
            AppUtils.logErrorWithThrowable("Effect", "OpenCv test failed: " + configuration, e);
        }

        return true;
    }


}
