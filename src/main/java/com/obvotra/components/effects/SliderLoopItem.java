/*
 * Builds a slider loop effect from one JSON catalog entry and decides whether the user may use it.
 * fromJson requires a non-zero numeric "effid", reads the frame counts and text fields, and picks
 * the owning app, which defaults to "pixslider". Entries of that app are unlocked only when
 * purchased or tagged free; entries of other apps are always unlocked and get an app icon. The
 * lock state then chooses between the locked and normal thumbnail URL.
 */
package com.obvotra.components.effects;

import android.content.Context;

import com.obvotra.components.billing.PurchaseManager;
import com.obvotra.components.utils.AppIconResolver;
import com.obvotra.components.utils.AppUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains information about a slider loop object
 */

public class SliderLoopItem extends BaseEffect {

    public int holes;
    public String frameStop;
    public int introFrames;
    public int loopFrames;
    public String defaultTitlePreset;
    /**
     * Kept apart from the inherited lock flag: an item can be unlocked without being purchased,
     * for example through a "free" tag.
     */
    public boolean purchased;

    /**
     * Only the base effect fields go to the superclass; purchased and the slider timing values are
     * stored here.
     */
    public SliderLoopItem(int appicon_res, int effid, String name, String txt, String image,
                          boolean locked, boolean purchased, boolean corner_news, int holes, String frame_stop,
                          int intro_frames, int loop_frames, String default_title_preset) {
        super(appicon_res, effid, name, txt, image, locked, corner_news);
        this.holes = holes;
        this.frameStop = frame_stop;
        this.introFrames = intro_frames;
        this.loopFrames = loop_frames;
        this.defaultTitlePreset = default_title_preset;
        this.purchased = purchased;
    }

    @Override
    public String toString() {
        return "SliderLoop() \nholes: " + holes + "frame_stop: " + frameStop + "intro_frames: " + introFrames
            + "loop_frames: " + loopFrames + "default_title_preset: " + defaultTitlePreset
            + "purchased: " + purchased;
    }

    /**
     * Create new slider loop item from a json object
     *
     * @param context The parent context used to check if the slider is already purchased
     * @param json Json object to parse
     *
     * @return The parsed slider object, or null if the effect id is missing or invalid
     */
    public static SliderLoopItem fromJson(Context context, JSONObject json) {
        int effid;
        int appicon_res = 0;
        int holes = 0;
        int intro_frames = 0;
        int loop_frames = 0;
        SliderLoopItem h = null;
        String name;
        String thumb = "";
        boolean locked = true;
        String image;
        boolean purchased = false;

        // getString throws when "effid" is absent, and every failure here, as well as an id of 0,
        // yields null instead of an item.
        try {
            effid = Integer.parseInt(json.getString("effid"));
            if (effid == 0)
                return h;
        } catch (NumberFormatException e) {
            return h;
        } catch (JSONException e) {
            return h;
        }

        // One shared try: the first failed parse leaves that count and every later one at 0. For
        // example, holes "3" with intro_frames missing (optString gives "") ends with holes 3,
        // intro 0 and loop 0.
        try {
            holes = Integer.parseInt(json.optString("holes"));
            intro_frames = Integer.parseInt(json.optString("intro_frames"));
            loop_frames = Integer.parseInt(json.optString("loop_frames"));
        } catch (NumberFormatException e) {
            AppUtils.printStackTrace(e);
        }

        name = json.optString("title");
        String frame_stop = json.optString("frame_stop");
        String default_title_preset = json.optString("default_title_preset");
        String app = "pixslider";

        // A missing "app" key falls back to the same default given above.
        try {
            app = json.getString("app");
        } catch (JSONException e) {
            app = "pixslider";
        }

        if (app.equals("pixslider")) {
            appicon_res = 0;
            // A purchase unlocks the item and marks it purchased; without one it stays locked
            // unless its tag says free.
            if (isPurchased(context, effid)) {
                purchased = true;
                locked = false;
            } else {
                String tag = json.optString("tag");
                // Lowercased with a fixed locale so a tag such as "Free_Pack" matches the same way
                // on every device.
                tag = tag.toLowerCase(Locale.US);
                if (tag.contains("free")) {
                    locked = false;
                }
            }
        } else {
            locked = false;

            try {
                // A lookup failure is only logged, so the icon resource stays 0.
                appicon_res = AppIconResolver.getAppIconRes(app);
            } catch (Exception ex) {
                AppUtils.printStackTrace(ex);
            }
        }

        try {
            // If the preview base URL cannot be resolved, thumb stays "" and the URL is still
            // built.
            thumb = AppIconResolver.getPreviewsUrl(context, app);
        } catch (Exception ex) {
            AppUtils.printStackTrace(ex);
        }

        // Locked items point at the "_locked" variant of the thumbnail.
        if (locked) {
            image = AppIconResolver.buildThumbnailUrl(app, thumb, Integer.toString(effid), "_locked");
        } else {
            image = AppIconResolver.buildThumbnailUrl(app, thumb, Integer.toString(effid), "");
        }

        h = new SliderLoopItem(appicon_res, effid, name, "", image, locked, purchased, false, holes, frame_stop,
            intro_frames, loop_frames, default_title_preset);

        return h;
    }

    /**
     * Looks up the purchase by the effect id as a decimal string.
     */
    public static boolean isPurchased(Context context, int effect_id) {
        return PurchaseManager.isPurchased(context, Integer.toString(effect_id));
    }
}
