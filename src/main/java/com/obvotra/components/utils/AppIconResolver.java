package com.obvotra.components.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.obvotra.components.R;
import com.obvotra.components.network.EffectParser;
import com.obvotra.components.network.ServerConfig;

import java.util.Locale;

/**
 * Effects may come from any of the sister apps. This maps an app's name (as the server sends it,
 * any case) to its icon and package, builds the preview URLs of its effects on the CDN, and opens
 * an effect either here (through an EffectParser) or in the app it belongs to.
 */
public class AppIconResolver {

    private static final String TAG = "AppIconResolver";

    /** App name (lower case), package of the free version, icon. */
    private static final Object[][] APPS = {
            {"painnt", "io.zentevan.painnt", R.drawable.icon_pnnt},
            {"paintle", "com.paintle", R.drawable.icon_ptl},
            {"superbanner", "com.superbanner", R.drawable.icon_sb},
            {"superphoto", "com.superphoto", R.drawable.icon_sp},
            {"photomontager", "com.photomontager", R.drawable.icon_pm},
            {"photofacer", "com.photofacer", R.drawable.icon_pf},
            {"pixanimator", "com.obvotra.pixanimator", R.drawable.icon_pa},
            {"pixslider", "io.zentevan.pixslider", R.drawable.icon_ps},
    };

    private static Object[] find(String app) {
        if (app == null) {
            return null;
        }
        String key = app.toLowerCase(Locale.US);
        for (Object[] entry : APPS) {
            if (entry[0].equals(key)) {
                return entry;
            }
        }
        return null;
    }

    private static Object[] findByIcon(int icon) {
        for (Object[] entry : APPS) {
            if ((Integer) entry[2] == icon) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Icon of the app, or 0 when the app is unknown.
     */
    public static int getAppIconRes(String app) {
        Object[] entry = find(app);
        return entry != null ? (Integer) entry[2] : 0;
    }

    /**
     * Same as getAppIconRes.
     */
    public static int getIcon(String app) {
        return getAppIconRes(app);
    }

    ///////////////////////////// Preview URLs /////////////////////////////

    /**
     * CDN folder of the previews of app's effects, ending in '/':
     * &lt;cdn&gt;/cdn/images/&lt;app&gt;_previews/.
     */
    public static String getPreviewsFolder(Context context, String app) {
        return ServerConfig.getCdnUrl(context) + "/cdn/images/" + app.toLowerCase(Locale.US) + "_previews/";
    }

    /**
     * Same as getPreviewsFolder.
     */
    public static String getPreviewsUrl(Context context, String app) {
        return getPreviewsFolder(context, app);
    }

    /**
     * Preview of effect effid in folder: &lt;folder&gt;&lt;effid&gt;&lt;suffix&gt;.jpg (the small one, from which
     * OptionsBox derives md_ and lg_), or md_&lt;effid&gt; when thumb_style (the "thumbImage" setting) is
     * not 0. suffix is "" or "_locked".
     */
    public static String getPreviewThumbnailUrl(String app, String folder, String effid, String suffix, int thumb_style) {
        String size = thumb_style == 0 ? "" : "md_";
        return folder + size + effid + (suffix != null ? suffix : "") + ".jpg";
    }

    /**
     * Preview of effect effid in the default style.
     */
    public static String getPreviewThumbnailUrl(String app, String folder, String effid, String suffix) {
        return getPreviewThumbnailUrl(app, folder, effid, suffix, 0);
    }

    /**
     * Same as getPreviewThumbnailUrl(app, folder, effid, suffix).
     */
    public static String buildThumbnailUrl(String app, String folder, String effid, String suffix) {
        return getPreviewThumbnailUrl(app, folder, effid, suffix);
    }

    /**
     * url with suffix put before its extension and the wanted size (pixels) asked for as
     * "size": ".../a.jpg" with "_locked" and 200 gives ".../a_locked.jpg?size=200".
     */
    public static String getSizedThumbnailUrl(String url, int thumb_size, String suffix) {
        if (url == null) {
            return null;
        }
        String query = "";
        int q = url.indexOf('?');
        if (q >= 0) {
            query = url.substring(q + 1);
            url = url.substring(0, q);
        }
        if (suffix != null && !suffix.equals("")) {
            int dot = url.lastIndexOf('.');
            if (dot > url.lastIndexOf('/')) {
                url = url.substring(0, dot) + suffix + url.substring(dot);
            } else {
                url = url + suffix;
            }
        }
        String sized = "size=" + thumb_size;
        return url + "?" + (query.equals("") ? sized : query + "&" + sized);
    }

    ///////////////////////////// Opening effects /////////////////////////////

    /**
     * Opens effect effid: through parser with query (AppUtils.launchEffectRequest) when it is an
     * effect of this app (or app_icon is 0), else in the app it belongs to (openEffect).
     */
    public static void resolve(int app_icon, Activity activity, String query, String effid,
                               EffectParser parser, View clicked_view) {
        if (activity == null) {
            return;
        }
        int own_icon = getAppIconRes(AppUtils.getAppName(activity.getPackageName()));
        if (app_icon == 0 || app_icon == own_icon) {
            AppUtils.launchEffectRequest(activity, query, effid, parser, clicked_view);
        } else {
            openEffect(app_icon, activity, effid, clicked_view);
        }
    }

    /**
     * Opens effect effid in the app whose icon is app_icon through its deep link
     * (com.zentevan.&lt;app&gt;://effid=N); when that app is missing, opens its store page.
     */
    public static void openEffect(int app_icon, Activity activity, String effid, View clicked_view) {
        if (activity == null) {
            return;
        }
        Object[] entry = findByIcon(app_icon);
        if (entry == null) {
            AppUtils.logError(TAG, "no app for icon " + app_icon);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.buildEffectUri((String) entry[0], effid)));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppUtils.logDebug(TAG, entry[0] + " not installed");
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.MARKET_URL + entry[1])));
            } catch (ActivityNotFoundException e1) {
                AppUtils.logError(TAG, "no store to open " + entry[1]);
            }
        }
    }
}
