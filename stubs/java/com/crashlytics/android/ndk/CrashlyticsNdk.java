// Stand-in for Crashlytics NDK (com.crashlytics.android.ndk, not served here): the native crash kit; it starts and
// records nothing (no native crash handler here).
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/** The Crashlytics NDK kit handed to Fabric.with. */
public class CrashlyticsNdk extends Kit<Void> {

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android.crashlytics-ndk";
    }

    @Override
    public String getVersion() {
        return "2.0.5";
    }
}
