package io.zentevan.painnt;

import android.content.Context;

/**
 * The user's unlock state under the names the screens ask for it. All of them are the one state
 * SubscriptionManager keeps: a subscription in force.
 */
public class UserItem {

    private UserItem() {
    }

    /** Whether the full version is unlocked: SubscriptionManager.refreshUnlockState. */
    public static boolean isFullVersion(Context context) {
        return SubscriptionManager.refreshUnlockState(context);
    }

    public static boolean isSubscribed(Context context) {
        return isFullVersion(context);
    }

    public static boolean isPremium(Context context) {
        return isFullVersion(context);
    }

    public static boolean isPaid(Context context) {
        return isFullVersion(context);
    }
}
