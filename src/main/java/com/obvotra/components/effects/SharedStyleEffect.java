/*
 * Represents a style shared by a user, extending PaintingEffect with owner, progress, sharing,
 * failure and cancel state, plus size and weight text. fromJson2 uses the same id check, ipvm
 * serialization and inherited isOpenCvVersionOk gate as PaintingEffect.fromJson, and returns null
 * on a bad id or a failed check. It unlocks styles when computer is set or when the signed-in
 * owner, read from ProfileFragment.ownProfile, matches the style's user. The thumbnail is always
 * built under the fixed "shared_styles" app name, using the inherited thumbImageSetting.
 */
package com.obvotra.components.effects;

import android.content.Context;

import com.obvotra.components.community.ProfileFragment;
import com.obvotra.components.utils.AppIconResolver;
import com.obvotra.components.utils.AppUtils;

import java.util.Locale;

import org.json.JSONObject;

public class SharedStyleEffect extends PaintingEffect {
    public int userId;
    public String categoryName;
    public int progress;
    public String username;
    public int shared;
    public boolean failed;
    public boolean canceled;
    /**
     * Copy of the description that is also passed to the base class; tags is likewise stored both
     * here and as styleTags.
     */
    public String description2;
    public String tags;
    public String size;
    public String weight;

    public SharedStyleEffect(int appicon_res, int effid, String title, String description, String tags, String size, String weight, String thumbnail_url,
                          boolean locked, boolean corner_news,
                          int category,
                          String ipvm_string,
                          String nn_string,
                          String watermark,
                          int userId, int progress, int shared, String categoryName, boolean failed, boolean canceled, String username) {
        super(appicon_res, effid, title, description, tags, thumbnail_url, locked, corner_news, category, ipvm_string, nn_string, watermark);
        this.userId = userId;
        this.progress = progress;
        this.shared = shared;
        this.categoryName = categoryName;
        this.canceled = canceled;
        this.failed = failed;
        this.username = username;
        this.description2 = description;
        this.tags = tags;
        this.size = size;
        this.weight = weight;
    }

    /**
     * Any positive shared count counts as shared, while 0, the value when "shared" is missing,
     * does not.
     */
    public boolean isShared() {
        return shared > 0;
    }

    public static SharedStyleEffect fromJson2(Context context, JSONObject json, boolean computer) {

        String name, description, tags, ipvm_string, nn_string, watermark, thumbnail_url, size, weight;
        int effid, appicon_res = 0, category = 0;
        boolean locked = true;

        SharedStyleEffect effect = null;

        String username, category_str;
        int user_id, progress, shared, failed, canceled;

        try {
            effid = Integer.parseInt(json.optString("effid"));
            if (effid == 0) {
                AppUtils.logError("SharedStyle", "Effid " + effid);
                return null;
            }
        } catch (NumberFormatException e) {
            AppUtils.logErrorWithThrowable("SharedStyle", "Effid parsing error", e);

            return null;
        }

        name = json.optString("title");
        description = json.optString("description");
        tags = json.optString("tags");
        size = json.optString("size");
        weight = json.optString("weight");
        username = json.optString("username");
        watermark = json.optString("watermark");

        // optInt gives 0 for missing or non-numeric values, so in that case failed and canceled
        // become false and user_id becomes 0.
        user_id = json.optInt("user_id");
        progress = json.optInt("progress");
        shared = json.optInt("shared");
        failed = json.optInt("failed");
        canceled = json.optInt("canceled");

        JSONObject ipvmJson = json.optJSONObject("ipvm");
        ipvm_string = "";

        if (ipvmJson != null) {
            try {
                // An OutOfMemoryError leaves ipvm_string empty, which the version check accepts.
                ipvm_string = ipvmJson.toString();
            } catch (OutOfMemoryError e) {
                AppUtils.logError("SharedStyle", "OutOfMemoryError " + e);
            }
        }

        AppUtils.logInfo("SharedStyle", "ipvm_string " + ipvm_string);

        if (isOpenCvVersionOk(ipvm_string))
        {
            JSONObject nnJson = json.optJSONObject("nnparams");
            nn_string = "";

            if (nnJson != null) {
                try {
                    nn_string = nnJson.toString();
                } catch (OutOfMemoryError e) {
                    AppUtils.logError("SharedStyle", "OutOfMemoryError " + e);
                }
            }

            AppUtils.logInfo("SharedStyle", "nn_string " + nn_string);

            category_str = json.optString("category");
            // The category text is lowercased and kept as categoryName, while the numeric category
            // passed to the parent always stays 0.
            category_str = category_str.toLowerCase(Locale.US);

            // The owner's own styles are never locked
            if (computer || (ProfileFragment.ownProfile != null && user_id == ProfileFragment.ownProfile.id)) {
                locked = false;
            } else {
                // Other users' styles unlock only when the lowercased tag contains "free", for
                // example "FREE" or "free_pack".
                String tag = json.optString("tag").toLowerCase(Locale.US);
                if (tag.contains("free")) {
                    locked = false;
                }
            }

            String folder_previews = "";

            try {
                // The previews folder always uses "shared_styles", whatever the "app" value, and
                // the app icon stays 0.
                folder_previews = AppIconResolver.getPreviewsFolder(context, "shared_styles");
            } catch (Exception e) {
                AppUtils.printStackTrace(e);
            }

            if (locked) {
                thumbnail_url = AppIconResolver.getPreviewThumbnailUrl(
                        "shared_styles", folder_previews,
                        Integer.toString(effid), "_locked",
                        thumbImageSetting(context));
            }
            else {
                thumbnail_url = AppIconResolver.getPreviewThumbnailUrl(
                        "shared_styles", folder_previews,
                        Integer.toString(effid), "",
                        thumbImageSetting(context));
            }
            AppUtils.logInfo("SharedStyle", "json parser effid: " + effid + " name " + name + " thumb: " + thumbnail_url);

            effect = new SharedStyleEffect(appicon_res, effid, name, description, tags, size, weight, thumbnail_url, locked, false, category,
                    ipvm_string, nn_string, watermark,
                    user_id, progress, shared, category_str, failed != 0, canceled != 0, username);
        } else {
            AppUtils.logError("SharedStyle", "OpenCv version check not successful effid " + effid);
        }
        return effect;
    }

}
