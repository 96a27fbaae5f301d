// Stand-in for Amazon Mobile Ads (com.amazon.device.ads, not served here): a banner view that never shows anything.
// There is no ad network here, so every load fails (NETWORK_ERROR; REQUEST_ERROR without a registered app key),
// told to the listener on the main thread.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** An Amazon banner. */
public class AdLayout extends FrameLayout implements Ad {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdSize adSize;
    private AdListener listener = new DefaultAdListener();
    private boolean loading;

    public AdLayout(Activity activity, AdSize adSize) {
        super(activity);
        this.adSize = adSize;
    }

    public void setListener(AdListener listener) {
        this.listener = listener == null ? new DefaultAdListener() : listener;
    }

    /** Starts a load: false when one is running or no app key was registered, else true. */
    @Override
    public boolean loadAd(AdTargetingOptions options) {
        if (loading) {
            return false;
        }
        if (AdRegistration.getAppKey() == null) {
            post(new AdError("Unable to make an ad request: no application key registered."));
            return false;
        }
        loading = true;
        post(new AdError("Could not reach the ad server for a " + adSize + " ad."));
        return true;
    }

    private void post(final AdError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                listener.onAdFailedToLoad(AdLayout.this, error);
            }
        });
    }
}
