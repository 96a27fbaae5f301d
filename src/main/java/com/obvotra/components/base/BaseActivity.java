package com.obvotra.components.base;

import com.obvotra.components.activities.TrackedActivity;

/**
 * Base of the drawer activities: a tracked activity (its visibility is reported to the
 * application) with the hooks an app's main screen may answer.
 */
public abstract class BaseActivity extends TrackedActivity {

    /**
     * Opens the app's search screen. Apps with a search screen of their own override this; the
     * base has none, so nothing happens.
     */
    public void openSearch() {
    }

    /**
     * Asks the screen to refresh its content the next time it can. The base keeps nothing to
     * refresh.
     */
    protected void onRefreshRequested() {
    }
}
