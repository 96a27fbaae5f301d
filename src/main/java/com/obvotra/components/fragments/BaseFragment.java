/*
 * Gives fragments no-op defaults for the ProgressBackgroundInterface callbacks and for the menu,
 * drawer and ad hooks, so a subclass overrides only what it needs. releaseActivity and onDestroy
 * are the only methods with real work: the first detaches the shared ProgressBackgroundThread from
 * this fragment's activity, and the second hands the fragment to a leak watcher when that is
 * switched on.
 */
package com.obvotra.components.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.obvotra.components.activities.ProgressBackgroundThread;
import com.obvotra.components.activities.ComponentsApplication;
import com.obvotra.components.adapters.DrawerItem;
import com.obvotra.components.utils.AppConfig;

import io.zentevan.opengl.ProgressBackgroundInterface;

import java.util.List;

/**
 * Base fragment defining the ProgressBackgroundInterface callbacks
 * They are empty, but can be implemented in each fragment
 */

public abstract class BaseFragment extends Fragment implements ProgressBackgroundInterface {

    /**
     * Read and written only through the deprecated getter and setter below.
     */
    @Deprecated
    private boolean startingFromWeb = false;

    @Deprecated
    public boolean getStartingFromWeb() {
        return startingFromWeb;
    }

    @Deprecated
    public void setStartingFromWeb(boolean startingFromWeb) {
        this.startingFromWeb = startingFromWeb;
    }

    public void setOptionsEnabled(boolean on) {
    }

    public void updateMenu(Menu menu, boolean stop) {
    }

    public void onEffectLoaded(Context context, String id) {}

    public void resetState() {}

    /**
     * Detaches the shared ProgressBackgroundThread only when it is attached to this fragment's own
     * activity, so a thread already handed to another activity is left alone. This base version
     * always returns false and does not read drawerData.
     */
    public boolean releaseActivity(List<DrawerItem> drawerData) {
        ProgressBackgroundThread mUtils = ProgressBackgroundThread.getInstance();

        // The checks cover a missing singleton and a thread with no activity attached.
        // getActivity() is null once the fragment is detached, so equals fails then and nothing is
        // cleared.
        if (mUtils!=null && mUtils.getActivity()!=null && mUtils.getActivity().equals(getActivity())) {
            mUtils.attachActivity(null);
        }

        return false;
    }

    /**
     * Returns false here, so a subclass has to override it to turn the drawer on.
     */
    public boolean isDrawerEnabled() {
        return false;
    }

    /**
     * Returns false here, so ads appear only for a subclass that overrides it.
     */
    public boolean shouldShowAds() {
        return false;
    }

    @Override
    public void onError(int error, String message) {}

    @Override
    public void onCreateProcess(boolean retry) {}

    @Override
    public void onStartProcess() {}

    @Override
    public void onUploaded(String url, int index) {}

    @Override
    public void onProgress(boolean upload, int progress) {}

    @Override
    public void onDone(String url, String text) {}

    @Override
    public void onCancel() {}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The leak watcher from ComponentsApplication.getRefWatcher is handed this fragment only
        // when AppConfig.WATCH_LEAKS is set. A null result is skipped, and super.onDestroy() has
        // already run by then.
        if (AppConfig.WATCH_LEAKS) {
            com.squareup.leakcanary.RefWatcher refWatcher = ComponentsApplication.getRefWatcher(getActivity());

            if (refWatcher!=null) {
                refWatcher.watch(this);
            }
        }
    }

}
