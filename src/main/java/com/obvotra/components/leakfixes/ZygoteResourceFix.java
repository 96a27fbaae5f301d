/*
 * Two static helpers use reflection on framework classes and act only when the device's
 * manufacturer string matches a fixed name, ignoring case, and the SDK level is 19 or 20.
 * fixMResources points the static mResources field of ZygoteInit at the application's Resources,
 * while fixSConfigurations looks up and reads ViewConfiguration's static sConfigurations field.
 * Both store the looked-up class in one shared static field, and they log every failure instead of
 * rethrowing it.
 */
package com.obvotra.components.leakfixes;

import android.app.Application;
import android.os.Build;
import android.view.ViewConfiguration;

import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.lang.reflect.Field;

public class ZygoteResourceFix {

    private static Class<?> targetClass;

    // On Samsung devices with API 19-20, replaces ZygoteInit's preloaded resources with the application's ones
    public static void fixMResources(Application app) {


        AppUtils.logDebug("ZygoteResourceChange","manuf "+ Build.MANUFACTURER);

        if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && AppConfig.sdkVersion >= 19 && AppConfig.sdkVersion < 21) {

            try {
                // If this lookup fails, targetClass keeps whatever an earlier call stored, or
                // null, and the field access below then throws into the catch that logs it.
                targetClass = Class.forName("com.android.internal.os.ZygoteInit");
            } catch (ClassNotFoundException e) {
                AppUtils.logDebug("ZygoteResourceChange", "Not found zygote");
            }

            try {
                Field resources = targetClass.getDeclaredField("mResources");
                resources.setAccessible(true);
                // The receiver is null because the field is static.
                resources.set(null, app.getApplicationContext().getResources());

            } catch (Exception e) {
                AppUtils.logErrorWithThrowable("ZygoteResourceChange", "Failed to change mResources ", e);
            }
        }
    }

    // On Samsung devices with API 19-20, reads ViewConfiguration's cached sConfigurations
    public static void fixSConfigurations(Application app) {

        if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && AppConfig.sdkVersion >= 19 && AppConfig.sdkVersion < 21) {


            try {
                targetClass = Class.forName("android.view.ViewConfiguration");
            } catch (ClassNotFoundException e) {
                AppUtils.logDebug("ZygoteResourceChange", "Not found viewconfiguration");
            }

            try {
                Field resources = targetClass.getField("sConfigurations");
                ViewConfiguration configuration = (ViewConfiguration) resources.get(null);
            } catch (Exception e) {
                AppUtils.logErrorWithThrowable("ZygoteResourceChange", "Failed to change sConfigurations ", e);

            }
        }
    }

}
