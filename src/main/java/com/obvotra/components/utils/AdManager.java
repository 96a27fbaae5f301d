package com.obvotra.components.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.DefaultAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

/**
 * Banners (Google, or Amazon on the vendor's devices), interstitials and the offers shown after
 * a result. Callers show ads only to users who have not paid; runIfAdsAllowed adds the platform
 * check.
 */
public class AdManager {

    private static final String TAG = "AdManager";

    /** An offer is made on every OFFER_PERIOD-th result. */
    private static final int OFFER_PERIOD = 5;

    private static boolean initialized = false;

    /**
     * Runs r when this device can show ads, starting the ads SDK on first use.
     */
    public static void runIfAdsAllowed(Context context, Runnable r) {
        if (context == null || r == null || AppConfig.sdkVersion < 9) {
            return;
        }
        synchronized (AdManager.class) {
            if (!initialized) {
                MobileAds.initialize(context.getApplicationContext());
                initialized = true;
            }
        }
        r.run();
    }

    ///////////////////////////// Banners /////////////////////////////

    /**
     * Adds a Google banner with ad unit id to container, below anchor (whose bottom padding makes
     * room for it once it is loaded). Returns the banner.
     */
    public static AdView loadBannerAd(Activity activity, final View anchor, final ViewGroup container, String id) {
        if (activity == null || container == null) {
            return null;
        }
        final AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(id);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                container.setVisibility(View.VISIBLE);
                padAnchor(anchor, adView);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                AppUtils.logDebug(TAG, "banner failed " + errorCode);
                container.setVisibility(View.GONE);
            }
        });
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    /**
     * loadBannerAd with the anchor and container looked up by id in activity.
     */
    public static AdView loadBannerAd(Activity activity, int anchorId, int containerId, String id) {
        if (activity == null) {
            return null;
        }
        View container = activity.findViewById(containerId);
        if (!(container instanceof ViewGroup)) {
            return null;
        }
        return loadBannerAd(activity, activity.findViewById(anchorId), (ViewGroup) container, id);
    }

    /**
     * Adds an Amazon banner with ad id to container, below anchor. Returns the banner.
     */
    public static AdLayout createAmazonBanner(Activity activity, final View anchor, final ViewGroup container, String id) {
        if (activity == null || container == null) {
            return null;
        }
        AppUtils.logDebug(TAG, "amazon banner " + id);
        final AdLayout adLayout = new AdLayout(activity, com.amazon.device.ads.AdSize.SIZE_320x50);
        adLayout.setListener(new DefaultAdListener() {
            @Override
            public void onAdLoaded(com.amazon.device.ads.Ad ad, com.amazon.device.ads.AdProperties properties) {
                container.setVisibility(View.VISIBLE);
                padAnchor(anchor, adLayout);
            }

            @Override
            public void onAdFailedToLoad(com.amazon.device.ads.Ad ad, com.amazon.device.ads.AdError error) {
                AppUtils.logDebug(TAG, "amazon banner failed " + (error != null ? error.getMessage() : ""));
                container.setVisibility(View.GONE);
            }
        });
        container.removeAllViews();
        container.addView(adLayout);
        adLayout.loadAd(new AdTargetingOptions());
        return adLayout;
    }

    /**
     * createAmazonBanner with the anchor and container looked up by id in activity.
     */
    public static AdLayout createAmazonBanner(Activity activity, int anchorId, int containerId, String id) {
        if (activity == null) {
            return null;
        }
        View container = activity.findViewById(containerId);
        if (!(container instanceof ViewGroup)) {
            return null;
        }
        return createAmazonBanner(activity, activity.findViewById(anchorId), (ViewGroup) container, id);
    }

    private static void padAnchor(View anchor, View banner) {
        if (anchor != null) {
            anchor.setPadding(anchor.getPaddingLeft(), anchor.getPaddingTop(),
                    anchor.getPaddingRight(), banner.getHeight());
        }
    }

    /**
     * Sets the Amazon app key.
     */
    public static void registerAmazonApp(Context context, String key) {
        if (key != null && !key.equals("")) {
            AdRegistration.setAppKey(key);
        }
    }

    public static void pauseBannerAd(AdView adView) {
        if (adView != null) {
            adView.pause();
        }
    }

    public static void resumeBannerAd(AdView adView) {
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Takes adView out of the container with containerId and releases it.
     */
    public static void detachAdView(Activity activity, int containerId, AdView adView) {
        if (adView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) adView.getParent();
        if (parent == null && activity != null) {
            View container = activity.findViewById(containerId);
            if (container instanceof ViewGroup) {
                parent = (ViewGroup) container;
            }
        }
        if (parent != null) {
            parent.removeView(adView);
        }
        adView.destroy();
    }

    ///////////////////////////// Interstitials and offers /////////////////////////////

    /**
     * Loads an interstitial with ad unit id and shows it once loaded.
     */
    public static void loadInterstitialAd(Activity activity, String id) {
        if (activity == null || id == null || id.equals("")) {
            return;
        }
        final InterstitialAd interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(id);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitial.show();
            }
        });
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Counts a result and, on every fifth, offers something on the UI thread: HD to a paying
     * user, else a print unless the user asked not to see it again ("trial_end" in AdsTable).
     * Reads a database, so it runs off the UI thread.
     */
    public static void applyAdUsage(final Activity activity, boolean premium, Runnable printOffer, Runnable hdOffer) {
        if (activity == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        int count = prefs.getInt("offer_count", 0) + 1;
        prefs.edit().putInt("offer_count", count).apply();
        if (count % OFFER_PERIOD != 0) {
            return;
        }
        Runnable offer;
        if (premium) {
            offer = hdOffer;
        } else if (!isOfferDismissed(activity)) {
            offer = printOffer;
        } else {
            offer = null;
        }
        if (offer != null && !activity.isFinishing()) {
            activity.runOnUiThread(offer);
        }
    }

    private static boolean isOfferDismissed(Context context) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = context.openOrCreateDatabase("community.db", Context.MODE_PRIVATE, null);
            cursor = db.rawQuery("SELECT value FROM AdsTable WHERE key = ?", new String[]{"trial_end"});
            return cursor.moveToFirst() && "true".equals(cursor.getString(0));
        } catch (SQLiteException e) {
            // no AdsTable yet: never dismissed
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }
}
