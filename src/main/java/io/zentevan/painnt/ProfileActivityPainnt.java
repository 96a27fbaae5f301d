/*
 * Customises the community screen, whose content is a SharedStylesFragment. Tapping an effect
 * opens the subscription dialog when the effect is locked and the app has no unlock; otherwise it
 * loads the effect into the shared OptionsBox and opens PreviewActivity. For shared styles it
 * builds a card dialog with a description, a report action, and a favourite toggle offered only on
 * other users' styles. Report posts a flag on a background thread, and favourite toggles through
 * FavoritesManager while moving the effect's offline file between cache and favourites.
 */
package io.zentevan.painnt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.obvotra.components.community.CommunityActivity;
import com.obvotra.components.community.ProfileFragment;
import com.obvotra.components.dialogs.CardDialog;
import com.obvotra.components.dialogs.NamedItem;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.effects.PaintingEffect;
import com.obvotra.components.effects.SharedStyleEffect;
import com.obvotra.components.network.HttpUtils;
import com.obvotra.components.network.ServerConfig;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.FavoritesManager;

import io.zentevan.taskmanager.OfflineEffect;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ProfileActivityPainnt extends CommunityActivity{

    @Override
    protected Fragment createFragment() {
        return SharedStylesFragment.newInstance();
    }

    private boolean isUnlocked() {
        return SubscriptionManager.refreshUnlockState((Context) this);
    }

    /**
     * The fallback thumb is a drawable resource id turned into text, not a URL. Subscriptions are
     * queried before the locked dialog opens, and the dialog is told whether the app is already
     * unlocked.
     */
    public void openSubscription(String thumb, String name) {
        //Fall back to a default image and title when missing
        if(thumb == null)
            thumb = Integer.toString(R.drawable.gem_color);
        if(name == null)
            name = getString(R.string.unlock_everything);

        SubscriptionManager subscriptionManager = new SubscriptionManager(this);
        subscriptionManager.checkSubscriptions();
        SubscriptionDialogs.showLockedDialog(this,subscriptionManager,thumb,name, isUnlocked());
    }

    @Override
    public void onItemClicked(View view, BaseEffect laef, boolean relist, boolean null_colors) {

        // Only a locked effect without an unlock goes to the subscription dialog; every other case
        // falls through to the preview.
        if(!isUnlocked() && laef.locked){
            openSubscription(laef.thumbnailUrl, laef.title);
            return;
        }

        OptionsBox options_box = OptionsBox.getInstance(this);

        // Reset runs before the new item is set on the shared instance; laef must be a
        // PaintingEffect, otherwise the cast throws ClassCastException.
        options_box.reset(this);
        options_box.setItem((PaintingEffect) laef);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A stored thumbSize of 360 is rewritten to 280 before the preview opens; a missing value
        // reads as 100, and other values stay as they are.
        int thumb_size = preferences.getInt("thumbSize", 100);
        if(thumb_size == 360){
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("thumbSize", 280);
            editor.apply();
        }

        Intent intent = new Intent(this, PreviewActivity.class);
        // Opened with request code 50 and unlocked always true, because reaching this line means
        // the effect is usable.
        intent.putExtra("unlocked",true);
        startActivityForResult(intent, 50);
    }

    @Override
    public Dialog createEffectDialog(BaseEffect laef) {
        // Returns null for anything that is not a SharedStyleEffect.
        Dialog laed = null;
        if(laef instanceof SharedStyleEffect) {
            List<NamedItem> list_item_card = new ArrayList<>();
            SharedStyleEffect sharedStyle = (SharedStyleEffect) laef;
            list_item_card.add(new Main.StyleInfoAction(this, getString(R.string.description), sharedStyle));

            // The favourite entry is added only when the own profile is known and the style
            // belongs to someone else; with no own profile it is left out.
            if(ProfileFragment.ownProfile != null && sharedStyle.userId != ProfileFragment.ownProfile.id){
                list_item_card.add(new FavoriteAction(this, getString(R.string.favorite), laef));
            }

            list_item_card.add(new ReportAction(this, getString(R.string.report_inappropriate), laef.effectId));

            laed=new CardDialog(this, list_item_card);
        }
        return laed;
    }

    public class ReportAction extends NamedItem {
        /**
         * Holds the activity weakly, so a pending report does not keep it alive on its own.
         */
        private WeakReference<Activity> activityRef;
        private int effectId;

        public ReportAction(Activity activity, String text, int effid){
            super(text);
            this.activityRef = new WeakReference<>(activity);
            this.effectId = effid;
        }

        @Override
        public void reset() {
            final Activity activity = activityRef.get();

            // The POST runs off the UI thread, and the toast is posted back to the UI thread
            // afterwards; for effectId 42 the URL is <api host>/api/v1/comments/42/flag_style.
            new Thread(new Runnable() {
                public void run() {
                    HttpUtils.post(ServerConfig.getApiHost(activity) + "/api/v1/comments/" + effectId + "/flag_style");

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activityRef.get().getApplicationContext(), R.string.report_ok, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }).start();
        }
    }

    class FavoriteAction extends NamedItem {

        private WeakReference<CommunityActivity> activityRef;
        private BaseEffect item;

        FavoriteAction(CommunityActivity activity, String text, BaseEffect lao) {
            super(text);
            this.activityRef = new WeakReference<>(activity);
            this.item = lao;
        }

        /**
         * Toggles the favourite. Removal shows its toast at once and moves the offline file from
         * favourites to cache. Adding shows its toast only in the completion callback, while the
         * file moves from cache to favourites right away.
         */
        @Override
        public void reset() {
            final CommunityActivity activity = activityRef.get();
            AppUtils.logDebug("", "perform action Favorites!!!");
            if(FavoritesManager.isFavorite(Integer.toString(item.effectId), activity)) {
                //dont care about callback here
                FavoritesManager.removeFavorite(Integer.toString(item.effectId), activity);
                Toast.makeText(activity, activity.getString(R.string.removed), Toast.LENGTH_SHORT).show();
                //move file to cache
                OfflineEffect.moveEffectFromFavsToCache(activity.getApplicationContext(), Integer.toString(item.effectId));
            }
            else {
                //in this case care about callback
                FavoritesManager.addFavorite(Integer.toString(item.effectId), activity, AppConfig.appType, new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, activity.getString(R.string.added), Toast.LENGTH_SHORT).show();
                    }
                });
                OfflineEffect.moveEffectFromCacheToFavs(activity.getApplicationContext(), Integer.toString(item.effectId));
            }
        }
    }
}
