/*
 * Registers this device for push notifications and keeps that registration in step with a
 * notification server and a community server. It gets a Firebase Instance ID token, sends it with
 * device details to the server over HTTP, and stores the token, the server's app-in-device id and
 * confirmation flags in SharedPreferences named after the package. registerIfNeeded is the
 * Activity entry point: with notifications off it unregisters, with no stored token it starts a
 * RegistrationTask, and with an unconfirmed token it re-confirms on a thread.
 * sendRegistrationIdAsync and unregisterAsync pass a token to background threads through static
 * pending fields. All paths share static state, so preferencesName must be set before any stored
 * value is read, and the background paths set appContext to null when they finish.
 */
package com.obvotra.components.notifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings.Secure;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.obvotra.components.R;
import com.obvotra.components.community.CommunityUtils;
import com.obvotra.components.network.CachedDownloader;
import com.obvotra.components.network.NameValuePair;
import com.obvotra.components.network.ServerConfig;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle registration of GCM
 */
public class NotificationRegistration {

    private static final String NOTIFICATIONS_TAG = "Notifications";
    /**
     * Form field name under which the app-in-device id is posted to the community add-device and
     * remove-device endpoints.
     */
    private static final String PARAMETER_NOTIF_ID = "notif_id";
    /**
     * Query parameter name that carries the token in the create_mobile request URL.
     */
    private static final String PARAMETER_REGISTRATION_ID = "reg_id";
    /**
     * Preference key of the stored token. The app version code is saved next to it under the
     * following key, so getRegistrationId can drop a token saved by another version.
     */
    private static final String SHARED_PREFERENCES_REGISTRATION_ID = "registration_id";
    private static final String SHARED_PREFERENCES_APP_VERSION = "appVersion";

    /**
     * Registration data
     */

    private static boolean notificationsEnabled;
    /**
     * Name of the SharedPreferences file used by every preference helper here. registerIfNeeded
     * and sendRegistrationIdAsync set it to the package name; it is null until one of them has
     * run.
     */
    private static String preferencesName;
    /**
     * Application context used by the background runnables and the confirmation helpers. The
     * public entry points set it, and each background path sets it to null at its end, so any code
     * that reads it must run before that point.
     */
    static Context appContext;
    /**
     * Last token read from preferences or fetched from Firebase. confirmRegistrationRunnable reads
     * it, so registerIfNeeded assigns it before starting that thread.
     */
    private static String registrationId;
    /**
     * App-in-device id from the last create_mobile call as a decimal string, or "" when the server
     * returned no positive id.
     */
    private static String registeredAid;
    static String senderId = "YOUR_SENDER_ID";
    /**
     * Created lazily by registerIfNeeded, or by doRegistration if it is still null there.
     */
    static FirebaseInstanceId firebaseInstanceId;

    /**
     * Convenience resource running on the UI thread
     */
    private static Runnable registerInBackgroundRunnable = new Runnable() {
        // registerIfNeeded posts this to an Activity's UI thread because AsyncTask.execute is
        // meant to be called from the main thread.
        public void run() {
            registerInBackground();
        }
    };

    /**
     * Convenience resource running on a background thread
     */
    private static Runnable confirmRegistrationRunnable = new Runnable() {
        public void run() {
            // Sends the token again to get a server confirmation. Unlike registerOnServer it does
            // not store the token, so the confirmation flag is not reset to "no" before it can be
            // set to "yes".
            boolean correct = sendRegistrationIdToServer(appContext, registrationId);
            if(correct) {
                setRegistrationConfirmed();
            }
            // Released whether or not the server confirmed. If it did not, the flag stays "no" and
            // the next registerIfNeeded call starts this again.
            appContext = null;
        }
    };

    /**
     * Token passed from sendRegistrationIdAsync to the sending thread. Null means the stored token
     * is used. registerOnServer clears it after a non-empty token has been handled.
     */
    private static String pendingRegistrationId;


    /**
     * Convenience resource running on a background thread
     */
    private static Runnable sendRegistrationRunnable = new Runnable() {
        public void run() {
            if(pendingRegistrationId == null) {
                // The stored token may be "" when none was saved or the app version changed;
                // registerOnServer then asks for a new token.
                pendingRegistrationId = getRegistrationId(appContext);
            }
            AppUtils.logDebug("Notifications","regid_registrationsend: "+pendingRegistrationId);
            registerOnServer(pendingRegistrationId);
        }
    };

    private static String pendingUnregistrationId;

    /**
     * Convenience resource running on a background thread
     */
    private static Runnable unregisterRunnable = new Runnable() {
        public void run() {
            // Same fallback as the sending runnable: with no token passed in, the stored one is
            // unregistered.
            if(pendingUnregistrationId == null) {
                pendingUnregistrationId = getRegistrationId(appContext);
            }
            handleUnregistration(pendingUnregistrationId);
        }
    };

    /**
     * Checks that the server no longer has the given registration id and
     * deletes it from this device. Does nothing if the id is empty.
     * @param regId id of the registration
     */
    private static void handleUnregistration(String regId) {

        // An empty id means nothing is registered, so only the context is released and no server
        // call is made.
        if (regId.equals("")) {
            AppUtils.logDebug(NOTIFICATIONS_TAG, "4 mAppContext to null");
            appContext = null;
        } else {
            // Checks that the server no longer has regId.
            boolean correct = isUnregisteredOnServer(appContext, regId);
            // The local token is cleared whatever the server answered. getRegistrationId then
            // returns "", and a later start with notifications on registers from scratch.
            deleteRegistrationId(appContext);
            if(correct) {
                // Only a server answer of found:false marks the unregistration as confirmed.
                // deleteRegistrationId has just reset that flag to "no", so this must come after
                // it.
                setUnregistrationConfirmed();
            }
            // Runs before appContext is cleared, because it is given appContext.
            ServerConfig.onUnregistered(appContext);
            AppUtils.logDebug(NOTIFICATIONS_TAG, "5 mAppContext to null");
            appContext = null;
            pendingUnregistrationId = null;
        }
    }

    /**
     * Sends the given registration id to the server. If it is empty,
     * a new registration is requested instead.
     * @param regId id of the registration
     */
    private static void registerOnServer(String regId) {

        // With no token, a new one is requested. The RegistrationTask releases appContext itself
        // in onRegistrationResult, so this branch leaves it set for that task.
        if (regId==null || regId.equals("")) {
            registerInBackground();
        } else {
            // Registers regId on server.
            boolean correct = sendRegistrationIdToServer(appContext, regId);
            // storeRegistrationId resets the confirmation flag to "no". setRegistrationConfirmed
            // therefore has to follow it, or a confirmed send would be recorded as unconfirmed.
            storeRegistrationId(appContext, regId);
            if(correct) {
                setRegistrationConfirmed();
            }
            AppUtils.logDebug(NOTIFICATIONS_TAG, "3 mAppContext to null");
            appContext = null;
            pendingRegistrationId = null;
        }
    }

    /**
     * Returns the SharedPreferences from the Context.
     * @param context context of the application to fetch the shared preferences
     * @return application's {@code SharedPreferences}.
     */
    static SharedPreferences getPreferences(Context context) {
        // Every caller checks for null, so a missing context leads to defaults ("" ids,
        // unconfirmed) and never to a write.
        if (context != null) {
            return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        }
        return null;
    }

    /**
     * Checks the availability of google play services
     * @param context context of the application
     * @return the availability result code, or success without a context
     */
    private static int getPlayServicesStatus(Context context) {
        // 0 equals ConnectionResult.SUCCESS, so a null context is reported as "available".
        int resultCode = 0;
        if (context != null) {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            resultCode = googleAPI.isGooglePlayServicesAvailable(context);
        }
        return resultCode;
    }

    /**
     * Checks if GCM is supported or not
     * @param context context of the application
     * @return if GCM is supported or not
     */
    public static boolean checkPlayServices(final Context context) {
        AppUtils.logDebug(NOTIFICATIONS_TAG, "Context to check play services availability "+context);
        // As in getPlayServicesStatus, a null context leaves the code at 0 (SUCCESS), so the
        // method returns true without checking.
        int result=0;
        if(context != null)
            result = getPlayServicesStatus(context);
        final int resultCode = result;
        boolean checked = true;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // Only the update-required and disabled errors can show the dialog. Other
                // recoverable errors are just logged, and the method returns false.
                if(resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || resultCode == ConnectionResult.SERVICE_DISABLED) {
                    // A separate "hinter" preference file, not the package-named one. Its
                    // GPS_problem flag is set by the dialog's "don't show again" button.
                    SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences("hinter", Context.MODE_PRIVATE);
                    boolean show_again = sharedPref.getBoolean("GPS_problem", false);
                    // After the user has chosen not to see the warning again, the method returns
                    // false at once and skips the log below.
                    if (show_again) {
                        return false;
                    }
                    // The dialog needs an Activity, and it is posted to that Activity's UI thread
                    // because this check may run elsewhere. For example, SERVICE_DISABLED with the
                    // flag unset and an Activity context shows the dialog, logs, and returns
                    // false.
                    if(context instanceof Activity) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showPlayServicesErrorDialog(context, resultCode);
                            }
                        });
                    }
                }

                AppUtils.logError(NOTIFICATIONS_TAG,
                        "This device is not supported, but is user recoverable.");
            } else {
                AppUtils.logError(NOTIFICATIONS_TAG,
                        "This device is not supported.");
            }
            checked = false;
        }
        return checked;
    }

    /**
     * When an Activity is started, checks if it is registered to GCM or not.
     * If this is the case, then it is send to the Server if Google Play Services is available.
     * @param pContext context of the application
     */
    public static void registerIfNeeded(Context pContext) {

        // A null context does nothing: no state is set and no thread is started.
        if(pContext != null) {
            appContext = pContext.getApplicationContext();
            // Every preference helper uses preferencesName, which is assigned here and in
            // sendRegistrationIdAsync. This must run before any stored value is read or written.
            preferencesName = pContext.getPackageName();

            SharedPreferences sharedPref = getPreferences(appContext);
            if(sharedPref != null) {
                // Defaults to enabled. If the preferences are unavailable, the static field keeps
                // whatever value it had before.
                notificationsEnabled = sharedPref.getBoolean("notifications_enabled", true);
            }
            if(!notificationsEnabled) {
                // getRegistrationId returns "" when the app version changed, so a token stored
                // under an older version is not unregistered here.
                String regid = getRegistrationId(appContext);
                if(!regid.equals("")) {
                    // unregisterAsync sets appContext again and starts the thread that deletes the
                    // local token and checks the server.
                    unregisterAsync(appContext, regid);
                    AppUtils.logError(NOTIFICATIONS_TAG, "Notifications disabled and regid not empty");
                    if(AppConfig.debug) {
                        AppUtils.logError(NOTIFICATIONS_TAG, "delete regid: "+regid);
                    }
                } else {
                    // The unregistration thread reads appContext and releases it when done, so it
                    // is released here only when none was started.
                    AppUtils.logDebug(NOTIFICATIONS_TAG, "6 mAppContext to null");
                    appContext = null;
                }
                return;
            }
            if(checkPlayServices(pContext)) {
                firebaseInstanceId = FirebaseInstanceId.getInstance();
                // Must be assigned before confirmRegistrationRunnable can run, because that
                // runnable sends this field.
                registrationId = getRegistrationId(appContext);
                // Only logged and shown in debug builds; registration itself does not depend on
                // it.
                String appindeviceid = getAppInDeviceId(appContext);
                if(AppConfig.debug) {
                    AppUtils.logError(NOTIFICATIONS_TAG, "regid "+registrationId);
                    AppUtils.logError(NOTIFICATIONS_TAG, "aid "+appindeviceid);

                    if(pContext instanceof Activity) {
                        Toast.makeText(pContext, "Aid: " + appindeviceid,
                                Toast.LENGTH_LONG).show();
                    }
                }
                // No usable token: a fresh one is fetched on a RegistrationTask, which needs an
                // Activity to reach the UI thread.
                if (registrationId.equals("")) {
                    AppUtils.logError(NOTIFICATIONS_TAG, "Notifications enabled and reg_id empty");
                    if(pContext != null && pContext instanceof Activity) {
                        appContext = pContext.getApplicationContext();
                        ((Activity) pContext).runOnUiThread(registerInBackgroundRunnable);
                    } else {
                        AppUtils.logDebug(NOTIFICATIONS_TAG, "PROBLEMS!! Notifications enabled, reg_id empty and activity null");
                    }
                } else if(!isRegistrationConfirmed()){
                    AppUtils.logDebug(NOTIFICATIONS_TAG, "Notifications enabled, reg_id not empty but server confirmation not found");
                    appContext = pContext.getApplicationContext();
                    // A token exists but was never confirmed, so it is sent again on a plain
                    // thread without fetching a new one.
                    new Thread(confirmRegistrationRunnable).start();
                }
            } else {
                // Google Play Services must be installed first
                AppUtils.logError(NOTIFICATIONS_TAG, "No valid Google" +
                        " Play Services found.");
            }
        }
    }

    /**
     * Shows an alert dialog warning the user of the GPS problem, and suggesting him to install Google Play Services
     * @param context context of the application
     * @param resultCode result code of the GPS availability check
     */
    protected static void showPlayServicesErrorDialog(final Context context, final int resultCode) {
        if(context != null) {
            // Callers pass an Activity, which an AlertDialog needs in order to be shown.
            AlertDialog.Builder bld = new AlertDialog.Builder(context, R.style.Theme_AlertDialogStyle);
            String tit = context
                    .getString(R.string.gps_error_title);
            String msg = context
                    .getString(R.string.gps_error_message);

            // An empty title resource leaves the dialog without a title.
            if (!tit.equals(""))
                bld.setTitle(tit);
            bld.setMessage(msg);
            bld.setPositiveButton(context.getString(R.string.ok2),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Play Services supplies the intent that resolves this error code,
                                // and sending it starts that resolution.
                                PendingIntent pending = GooglePlayServicesUtil.getErrorPendingIntent(resultCode, context, 9000);
                                pending.send();

                            } catch(PendingIntent.CanceledException e){
                                }
                            }
                    });

            // The neutral button only closes the dialog, so the warning can appear again on the
            // next check.
            bld.setNeutralButton(context.getString(R.string.cancel), null);

            bld.setNegativeButton(context.getString(R.string.dont_show_again),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Writes the same "hinter" flag that checkPlayServices reads, so later
                            // checks return false without showing the dialog. commit writes it
                            // before the handler returns.
                            SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences("hinter", Context.MODE_PRIVATE);
                            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                            //add the value
                            sharedPrefEditor.putBoolean("GPS_problem", true);
                            //save the changes
                            sharedPrefEditor.commit();
                        }
                    });

            AppUtils.logDebug(NOTIFICATIONS_TAG, "Showing alert dialog: " + msg);
            bld.show();
        }
    }

    /**
     * Returns APP id obtained by the Server
     * @param context context of the application
     * @return APP in device id of the application
     */
    public static String getAppInDeviceId(Context context) {
        // Returns "" with no context, with no preferences, or when nothing is stored. Callers
        // cannot tell these cases apart, and all of them mean "no id".
        if(context != null) {
            String appIndeviceid = "";
            SharedPreferences sharedPref = getPreferences(context);
            if(sharedPref != null) {
                appIndeviceid = sharedPref.getString("appindevice_id", "");
            }
            if (appIndeviceid.equals("")) {
                AppUtils.logDebug(NOTIFICATIONS_TAG, "AppInDeviceID not found.");
                return "";
            }else {
                AppUtils.logDebug(NOTIFICATIONS_TAG, "AppInDeviceID "+appIndeviceid);
                return appIndeviceid;
            }
        }
        return "";
    }

    /**
     * Reads the id last posted to the community server. storeCommunityAppInDeviceId and
     * removeCommunityAppInDeviceId keep it in step with the posts.
     */
    public static String getCommunityAppInDeviceId(Context context) {
        if(context != null) {
            String appIndeviceid = "";
            SharedPreferences sharedPref = getPreferences(context);
            if (sharedPref != null) {
                appIndeviceid = sharedPref.getString("community_appindevice_id", "");
            }

            if (appIndeviceid.equals("")){
                AppUtils.logDebug(NOTIFICATIONS_TAG, "Community AppInDeviceID not found.");
                return "";
            }else {
                AppUtils.logDebug(NOTIFICATIONS_TAG, "Community AppInDeviceID "+appIndeviceid);
                return appIndeviceid;
            }
        }
        return "";
    }

    /**
     * Makes the community server hold the current app-in-device id. It is called after every store
     * of that id, and only acts when notifications are on for the app and the device and the user
     * is authenticated.
     */
    public static void checkCommunityRegister(Context context) {
        AppUtils.logDebug(NOTIFICATIONS_TAG, "checkCommunityRegister");
        if(context != null) {
            SharedPreferences sharedPref = getPreferences(context);

            if (sharedPref != null) {
                // Both flags default to true, so a missing value does not block the community
                // registration.
                boolean notif_enabled = sharedPref.getBoolean("notifications_enabled", true);
                boolean device_enable_notif = sharedPref.getBoolean("device_notification_enabled", true);
                if(notif_enabled && device_enable_notif) {

                    if(CommunityUtils.isAuthenticated(context)) {
                        String appInDeviceId = getAppInDeviceId(context);
                        String communityAppInDeviceId = getCommunityAppInDeviceId(context);

                        AppUtils.logDebug(NOTIFICATIONS_TAG, "appInDeviceId: " + appInDeviceId);
                        AppUtils.logDebug(NOTIFICATIONS_TAG, "community AppInDeviceId: " + communityAppInDeviceId);

                        // Equal ids mean the community server already has the current id. This
                        // includes both being "", in which case nothing is posted.
                        if (!communityAppInDeviceId.equals(appInDeviceId)) {
                            // For example, with the current id "42" and the community id "17", the
                            // old id is removed and then "42" is added. With the community id "",
                            // "42" is only added. With the current id "" and the community id
                            // "17", only the removal is posted, because the add step skips an
                            // empty id.
                            if(communityAppInDeviceId != null && !communityAppInDeviceId.equals("")) {
                                AppUtils.logDebug(NOTIFICATIONS_TAG, "DELETE AND REGISTER");
                                removeCommunityAppInDevice(context);
                                registerCommunityAppInDevice(context);
                            } else {
                                AppUtils.logDebug(NOTIFICATIONS_TAG, "REGISTER_ONLY");
                                registerCommunityAppInDevice(context);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts the current app-in-device id to the community add-device endpoint and records it as
     * the community id.
     */
    public static void registerCommunityAppInDevice(Context context) {
        AppUtils.logDebug(NOTIFICATIONS_TAG, "registerCommunityAppInDevice");
        String appInDevice = getAppInDeviceId(context);
        // With no app-in-device id there is nothing to register, and the stored community id is
        // left as it was.
        if(appInDevice != null && !appInDevice.equals("")){
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            NameValuePair aid_parameter = new NameValuePair(PARAMETER_NOTIF_ID, appInDevice);
            parameters.add(aid_parameter);
            CommunityUtils.postInBackground(context, CommunityUtils.addDeviceUrl(CommunityUtils.serverUrl(context)), parameters);
            // Stored right after the post is handed to postInBackground. Nothing here checks the
            // server's answer, so the local value does not depend on it.
            storeCommunityAppInDeviceId(context, appInDevice);
        }
    }

    /**
     * Deletes registration community in device from community
     * @param context context of the application
     */
    public static void removeCommunityAppInDevice(Context context) {
        // Same removal, with no callback passed.
        removeRegisterCommunityAppInDevice(context, null);
    }

    /**
     * Deletes registration community in device from community
     * @param context context of the application
     */
    public static void removeRegisterCommunityAppInDevice(Context context, Runnable run_ok) {
        AppUtils.logDebug(NOTIFICATIONS_TAG, "removeRegisterCommunityAppInDevice");
        String communityAppInDeviceId = getCommunityAppInDeviceId(context);
        AppUtils.logDebug(NOTIFICATIONS_TAG, "removeRegisterCommunityAppInDevice communityAppInDeviceId: " + communityAppInDeviceId);
        AppUtils.logDebug(NOTIFICATIONS_TAG, "removeRegisterCommunityAppInDevice isAuthentication: " + CommunityUtils.isAuthenticated(context));
        // Both a stored community id and an authenticated user are needed. Otherwise nothing is
        // posted and the local community id is kept.
        if(communityAppInDeviceId!= null && !communityAppInDeviceId.equals("") && CommunityUtils.isAuthenticated(context)) {
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            NameValuePair aid_parameter = new NameValuePair(PARAMETER_NOTIF_ID, communityAppInDeviceId);
            parameters.add(aid_parameter);
            CommunityUtils.postInBackground(context, CommunityUtils.removeDeviceUrl(CommunityUtils.serverUrl(context)), parameters);
            // The local community id is removed right after the post is handed off, so
            // checkCommunityRegister treats it as empty from then on.
            removeCommunityAppInDeviceId(context);

        }

 }


    /**
     * Returns the registration ID saved on Shared Preferences.
     * @param context context of the application
     * @return registration id
     */
    public static String getRegistrationId(Context context) {
        // Returns the stored token only if it was saved under the current app version code;
        // otherwise returns "".
        if(context != null) {
            String registrationId = "";
            SharedPreferences sharedPref = getPreferences(context);
            if (sharedPref != null) {
                registrationId = sharedPref.getString(SHARED_PREFERENCES_REGISTRATION_ID, "");
            }

            if (registrationId.equals("")){
                AppUtils.logDebug(NOTIFICATIONS_TAG, "getRegistrationId - Registration not found.");
                return "";
            }

            // MIN_VALUE is used when no version is stored, so a token saved without a version
            // never matches a real version code.
            int registeredVersion = Integer.MIN_VALUE;

            if(sharedPref != null) {
                registeredVersion = sharedPref.getInt(SHARED_PREFERENCES_APP_VERSION, Integer.MIN_VALUE);
            }

            int currentVersion = AppUtils.getVersionCode(context);
            AppUtils.logDebug(NOTIFICATIONS_TAG, "getRegistrationId - registeredVersion: "+registeredVersion);
            AppUtils.logDebug(NOTIFICATIONS_TAG, "getRegistrationId - currentVersion: "+currentVersion);

            // For example, a token stored at version 12 and read at version 13 gives "", and
            // registerIfNeeded then fetches and sends a new one.
            if(registeredVersion != currentVersion) {
                AppUtils.logDebug(NOTIFICATIONS_TAG, "getRegistrationId - App version changed.");
                return "";
            }
            AppUtils.logDebug(NOTIFICATIONS_TAG, "getRegistrationId - Registration id: "+registrationId);
            return registrationId;
        }
        return "";
    }

    /**
     * Registers the application in the Server to receive push notifications.
     * after successfully registering, the registartion Id is saved. Uses AsyncTask.
     * Executed on the UI thread
     */
    private static void registerInBackground() {
        // The three nulls fill the Void varargs, which doRegistration ignores.
        new RegistrationTask().execute(null, null, null);
    }

    /**
     * doInBackground and onPostExecute pass their work to protected methods, so a subclass can
     * override the fetch-and-send step or the result handling on its own.
     */
    public static class RegistrationTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return doRegistration(params);
        }

        @Override
        protected void onPostExecute(String msg) {
            onRegistrationResult(msg);
        }

        /**
         * Runs on the AsyncTask worker: it gets a token from Firebase, sends it to the server,
         * stores it, and marks it confirmed if the server found it. The returned message goes to
         * onRegistrationResult.
         */
        protected String doRegistration(Void... params) {
                String msg = "";

                if(appContext == null) {
                    AppUtils.logError(NOTIFICATIONS_TAG, "1 NULL mAppContext");
                }

                // Covers a task started by a path where registerIfNeeded did not create the
                // instance.
                if (firebaseInstanceId == null) {
                    firebaseInstanceId = FirebaseInstanceId.getInstance();
                }

                if(appContext == null) {
                    AppUtils.logError(NOTIFICATIONS_TAG, "2 NULL mAppContext");
                }

                try {
                    // keeps the IOException handler below valid for the compiler
                    if (false) {
                        throw (IOException) null;
                    }

                    if (firebaseInstanceId != null)
                        registrationId = firebaseInstanceId.getToken();

                    AppUtils.logDebug(NOTIFICATIONS_TAG, "regid: "+registrationId);

                    msg = "Device registered, registration ID=" + registrationId;
                    AppUtils.logDebug(NOTIFICATIONS_TAG, "Device registered, registration ID=" + registrationId);
                    if(appContext == null)
                        AppUtils.logError(NOTIFICATIONS_TAG, "NULL mAppContext");

                } catch (SecurityException e) {
                    // On failure appContext is cleared and "" is returned. onRegistrationResult
                    // runs afterwards too and clears it again.
                    AppUtils.printStackTrace(e);
                    AppUtils.logErrorWithThrowable(NOTIFICATIONS_TAG, "Security exception " + msg, e);

                    AppUtils.logDebug(NOTIFICATIONS_TAG, "7 mAppContext to null");
                    appContext = null;
                    return "";

                } catch (IOException e) {
                    AppUtils.printStackTrace(e);
                    AppUtils.logErrorWithThrowable(NOTIFICATIONS_TAG, "Security exception " + msg, e);

                    AppUtils.logDebug(NOTIFICATIONS_TAG, "8 mAppContext to null");

                    appContext = null;
                    return "";
                }

                // The order of send, store, then confirm matters: storing resets the confirmation
                // flag to "no", so setRegistrationConfirmed must come last.
                try {
                    // Send the registration ID and stats (model,device,version) to the app server.

                    boolean correct = sendRegistrationIdToServer(appContext, registrationId);
                    if(appContext == null)
                        AppUtils.logError(NOTIFICATIONS_TAG, "4 NULL mAppContext");

                    // Save the regid
                    storeRegistrationId(appContext, registrationId);
                    if(appContext == null)
                        AppUtils.logError(NOTIFICATIONS_TAG, "5 NULL mAppContext");

                    if(correct) {
                        setRegistrationConfirmed();
                    }
                } catch (Exception ex) {
                    // Any failure in sending or storing only replaces the result message;
                    // appContext is still released in onRegistrationResult.
                    msg = "Error :" + ex.getMessage();
                    AppUtils.logErrorWithThrowable(NOTIFICATIONS_TAG, "error: " + ex.getMessage(), ex);
                }
                return msg;
            }

        /**
         * Logs the result of the registration and releases the application context
         * @param msg message
         */
        protected void onRegistrationResult(String msg) {
            // Runs on the UI thread after doRegistration. It releases appContext for every
            // outcome, ending the RegistrationTask path.
            AppUtils.logDebug(NOTIFICATIONS_TAG, "MSG "+msg);

            AppUtils.logDebug(NOTIFICATIONS_TAG, "9 mAppContext to null");
            appContext = null;
        }
    }

    /**
     * Saves the app in device id obtained from the server and checks the community registration
     * @param context context of the storage
     * @param aid application id to save
     */
    private static void storeAppInDeviceId(Context context, String aid) {
        // An empty aid is also written, which replaces any earlier id. checkCommunityRegister then
        // brings the community id into line with it.
        if(context != null) {
            SharedPreferences sharedPref = getPreferences(context);
            if (sharedPref != null) {
                AppUtils.logDebug(NOTIFICATIONS_TAG, "Saving appInDeviceId " + aid);
                SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                sharedPrefEditor.putString("appindevice_id", aid);
                sharedPrefEditor.commit();
            }
            // Runs even when the preferences could not be opened, so the community check still
            // takes place.
            checkCommunityRegister(context);
        }
    }

    /**
     * Records the id that was last posted to the community server; checkCommunityRegister compares
     * it with the current app-in-device id.
     */
    private static void storeCommunityAppInDeviceId(Context context, String aid) {
        if(context != null) {
            SharedPreferences sharedPref = getPreferences(context);
            if (sharedPref != null) {
                AppUtils.logDebug(NOTIFICATIONS_TAG, "Saving community appInDeviceId " + aid);
                SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                sharedPrefEditor.putString("community_appindevice_id", aid);
                sharedPrefEditor.commit();
            }
        }
    }

    /**
     * Removes the key rather than writing "", and getCommunityAppInDeviceId reads both as "".
     */
    private static void removeCommunityAppInDeviceId(Context context) {
        if(context != null) {
            SharedPreferences sharedPref = getPreferences(context);
            if (sharedPref != null) {
                SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                sharedPrefEditor.remove("community_appindevice_id");
                sharedPrefEditor.commit();
            }
        }
    }

    /**
     * Sends the registration ID to the server over HTTP.
     * @param pContext context of the application
     * @param reg_id registartion id obstained
     * @return if the server confirmed the registration or not
     */
    private static boolean sendRegistrationIdToServer(final Context pContext, String reg_id) {

        // Makes two calls: create_mobile registers the token and returns the app-in-device id,
        // then is_registered reports whether the server holds the token. Only that second answer
        // decides the result.
        String notif_server = ServerConfig.getNotificationServer(pContext);
        AppUtils.logDebug(NOTIFICATIONS_TAG, "notif_server: "+notif_server);
        // Without a notification server, it returns false before any request and before the stored
        // app-in-device id is touched.
        if(notif_server == null) {
            AppUtils.logError(NOTIFICATIONS_TAG, "Not registering to server, notification server not valid");
            return false;
        }


        String base_url = notif_server+"/devices/create_mobile/1";
        // The device token is the SDK level as two digits, an underscore, and the hashed device
        // id. For example, SDK 9 gives "09_" plus the hash, and SDK 28 gives "28_" plus the hash.
        String device_token = String.format(Locale.US, "%02d", AppConfig.sdkVersion)+
                "_"+getDeviceId(pContext);

        String device = Build.MANUFACTURER+"-"+Build.MODEL;
        // Spaces in the manufacturer or model become hyphens before the value goes into the query
        // string.
        device = device.replaceAll(" ", "-");

        String platform = "android";

        String pack = "";

        if(pContext != null) {
            pack = pContext.getPackageName();
        }

        String app_id = getServerAppId(pack);

        AppUtils.logDebug(NOTIFICATIONS_TAG, "app_id: "+app_id);

        String lang = AppUtils.getLanguageCode(pContext);
        int version = AppUtils.getVersionCode(pContext);

        // Each value is added to the URL as it is, with the token as the last parameter.
        String uri = base_url+"?device_token="+device_token+"&device="+device+"&platform="+platform+"&app_id="+app_id+
                "&version="+version+"&lang="+lang+"&"+PARAMETER_REGISTRATION_ID +"="+reg_id;
        AppUtils.logDebug(NOTIFICATIONS_TAG, "uri "+uri);

        CachedDownloader cachedDownloader;

        String aid_str = null;
        int aid = 0;

        try {
            cachedDownloader = new CachedDownloader();

            aid_str = cachedDownloader.download(uri);
            // A response that starts with "error" is logged and, when showErrors is on and there
            // is an Activity, shown in a toast. aid stays 0.
            if(aid_str.startsWith("error")) {
                final String error = aid_str;
                AppUtils.logError(NOTIFICATIONS_TAG,
                        "Notification reg error: "+error);
                if(AppConfig.showErrors && pContext != null && pContext instanceof Activity) {
                    ((Activity) pContext).runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(pContext, error,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }else if(aid_str != null && aid_str.length() > 3) {
                // Otherwise the id is everything after the first three characters. For example, a
                // five-character response "abc42" gives 42, and a response of three characters or
                // fewer leaves aid at 0.
                aid = Integer.parseInt(aid_str.substring(3));
            }
        } catch (NumberFormatException e) {
            // A tail that is not a number leaves aid at 0, so "" is stored below.
            AppUtils.printStackTrace(e);
            if(aid_str != null)
                AppUtils.logErrorWithThrowable(NOTIFICATIONS_TAG, "Invalid aid " + aid_str.substring(3), e);
        }
        // Only a positive id counts; 0 or a negative value stores "", which clears the saved
        // app-in-device id.
        if(aid > 0)
            registeredAid = Integer.toString(aid);
        else
            registeredAid = "";

        // Always runs after the create call, so the stored id and the community check follow the
        // latest server response.
        storeAppInDeviceId(pContext, registeredAid);

        if(AppConfig.debug) {
            AppUtils.logDebug(NOTIFICATIONS_TAG, "Registration device token "+
                    device_token);
            AppUtils.logDebug(NOTIFICATIONS_TAG, "Registration reg id "+
                    reg_id);
            AppUtils.logDebug(NOTIFICATIONS_TAG, "Registration aid "+registeredAid);

            if(pContext != null && pContext instanceof Activity) {
                ((Activity) pContext).runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(pContext, "Registration aid "+
                                        registeredAid,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

            // In debug builds the field is cleared after logging, while the toast posted above
            // still reads it when it runs.
            registeredAid = null;
        }

        String check_url = ServerConfig.getNotificationServer(pContext)+"/devices/is_registered";
        // The check URL puts the token and the device token in the path, in that order, the same
        // way isUnregisteredOnServer builds it.
        String checkuri = check_url+"/"+reg_id+"/"+device_token;

        String check = new CachedDownloader().download(checkuri);
        try {
            // A response that is not JSON, or has no "found" field, throws JSONException and the
            // method returns false.
            JSONObject json = new JSONObject(check);

            if(json != null) {
                // Returns true only for found:true. Every other answer, including failures, means
                // "not confirmed".
                if(json.getBoolean("found")) {
                    if(AppConfig.debug) {
                        AppUtils.logDebug(NOTIFICATIONS_TAG, "Registration confirmed");
                    }
                    AppUtils.logDebug(NOTIFICATIONS_TAG, "1 mAppContext to null");
                    return true;
                } else {
                    if(AppConfig.debug) {
                        AppUtils.logDebug(NOTIFICATIONS_TAG, "Server failed to confirm registration");
                    }
                }
            }
        }catch (JSONException e) {
            AppUtils.printStackTrace(e);
        }

        return false;
    }

    /**
     * Checks whether the server no longer has the registration ID of this device.
     * @param pContext context of the application.
     * @param reg_id registartion id destroyed
     * @return if the server does not find the registration
     */
    private static boolean isUnregisteredOnServer(Context pContext, String reg_id) {

        // Returns true only when the server explicitly answers found:false. Failed downloads,
        // invalid JSON or found:true all return false, so the unregistered flag is not set without
        // that answer.
        try {
            String url = ServerConfig.getNotificationServer(pContext)+
                    "/devices/is_registered";

            // The device token below is built from appContext, so it is filled in here if it has
            // already been cleared.
            if(appContext==null && pContext != null) {
                appContext = pContext.getApplicationContext();
            }

            CachedDownloader cachedDownloader = new CachedDownloader(pContext);

            // Built the same way as in sendRegistrationIdToServer, so the same device is queried.
            String device_token = String.format(Locale.US, "%02d", AppConfig.sdkVersion)+
                    "_"+getDeviceId(appContext);

            // Ask the web server whether the registration still exists
            String uri = url+"/"+reg_id+"/"+device_token;

            String result = cachedDownloader.download(uri);

            JSONObject json = new JSONObject(result);

            if(json != null && !json.getBoolean("found")) {
                return true;
            }
        } catch (JSONException e) {
            AppUtils.printStackTrace(e);
        }catch (Exception e) {
            AppUtils.printStackTrace(e);
        }

        return false;
    }

    /**
     * Sends the registration id to the server on a background thread
     * @param context context of the application
     * @param reg_id registartion id obstained
     */
    public static void sendRegistrationIdAsync(Context context, String reg_id) {
        // Entry point for a token pushed from outside, such as a token refresh. It stores the
        // context and token in static fields for sendRegistrationRunnable.
        if(context != null) {
            appContext = context.getApplicationContext();
            // A token refresh can come before registerIfNeeded, so the preferences name is set
            // here too.
            preferencesName = context.getPackageName();
            // A null token makes the thread fall back to the stored token. An empty one makes
            // registerOnServer request a new token.
            pendingRegistrationId = reg_id;
            new Thread(sendRegistrationRunnable).start();
        }
    }

    /**
     * Confirms the removal of the registration id on a background thread
     * @param pContext context of the application
     * @param reg_id registartion id destroyed
     */
    public static void unregisterAsync(final Context pContext, String reg_id) {
        if(pContext != null) {
            // Unlike sendRegistrationIdAsync, it does not set preferencesName. The helpers on the
            // thread use the name set by an earlier registerIfNeeded call.
            appContext = pContext.getApplicationContext();
            pendingUnregistrationId = reg_id;
            new Thread(unregisterRunnable).start();
        }
    }

    /**
     * Saves that the registration was confirmed.
     */
    protected static void setRegistrationConfirmed() {

        // Reads appContext, so it must be called before the current path sets that field to null;
        // otherwise nothing is written. apply saves the value in the background.
        SharedPreferences sharedPref = getPreferences(appContext);
        if(sharedPref != null) {
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

            sharedPrefEditor.putString("IS_REGISTERED_CONFIRMATED", "yes");

            AppUtils.logDebug(NOTIFICATIONS_TAG, "registration confirmed");
            sharedPrefEditor.apply();
        }
    }

    /**
     * Saves that the unregistered was confirmed.
     */
    protected static void setUnregistrationConfirmed() {

        // Also depends on appContext still being set. commit writes the flag before the method
        // returns.
        SharedPreferences sharedPref = getPreferences(appContext);
        if(sharedPref != null) {
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

            sharedPrefEditor.putString("IS_UNREGISTERED_CONFIRMATED", "yes");

            AppUtils.logDebug(NOTIFICATIONS_TAG, "unregistration confirmed");

            sharedPrefEditor.commit();
        }
    }

    /**
     * Checks if the registration was confirmed or not
     * @return if the registration was confirmed
     */
    protected static boolean isRegistrationConfirmed() {

        // Without a context, or when the flag is missing or is not exactly "yes", the token counts
        // as unconfirmed, and registerIfNeeded then re-sends it.
        SharedPreferences sharedPref = getPreferences(appContext);
        if(sharedPref != null) {
            String value = sharedPref.getString("IS_REGISTERED_CONFIRMATED", "no");
            return value.equals("yes");
        }

        return false;
    }

    /**
     * Returns the ID of the device, built from the Android id and the serial.
     * Without a context it returns an empty string.
     * @param app_context context of the application
     * @return String representing the ID of the user's device
     */
    @SuppressLint("NewApi")
    public static String getDeviceId(Context app_context) {
        // Identifies the device to the notification server inside the device token. It is the hash
        // of the Android id joined with the serial number.
        if(app_context != null) {
            ContentResolver cr = app_context.getContentResolver();

            String aID = Secure.getString(cr,
                    Secure.ANDROID_ID);
            // Build.SERIAL exists from SDK 9, so older SDK levels use this fixed text in its
            // place.
            String serial = "zz";
            if (AppConfig.sdkVersion >= 9) {
                serial = Build.SERIAL;
            }
            // Only the hash leaves this method, so the device token sent to the server contains
            // neither raw identifier.
            return com.obvotra.components.hashing.HashUtils.hash(aID
                    + serial);
        }
        return "";

    }

    /**
     * translates the package name to the code in the server
     *
     * @param pack package name of the application
     * @return the code of the app in the server
     */
    private static String getServerAppId(String pack) {
        // Maps the package name to the app code the server expects, using a fixed chain of exact
        // matches. A null or unknown package gives "0".
        String notif_package = pack;
        AppUtils.logDebug(NOTIFICATIONS_TAG, "notif package name " + notif_package);

        String app_id = null;

        if (notif_package == null) {
            app_id = "0";
        } else if (notif_package.equals("com.superbanner")) {
            app_id = "5";
        } else if (notif_package.equals("com.superbannerfull")) {
            app_id = "6";
        } else if (notif_package.equals("com.photomontager")) {
            app_id = "8";
        } else if (notif_package.equals("com.photomontagerfull")) {

            // For this package, and one other below, debug builds report a different app code from
            // release builds.
            if (AppConfig.debug) {
                AppUtils.logDebug(NOTIFICATIONS_TAG, "notif reg photomontager development ");
                app_id = "10";
            } else
                app_id = "9";
        } else if (notif_package.equals("com.superphoto")) {
            app_id = "11";
        } else if (notif_package.equals("com.superphotofull")) {

            if (AppConfig.debug) {
                AppUtils.logDebug(NOTIFICATIONS_TAG, "notif reg superphoto development ");
                app_id = "13";
            } else
                app_id = "12";
        } else if (notif_package.equals("com.obvotra.pixanimator")) {
            app_id = "14";
        } else if (notif_package.equals("io.zentevan.pixslider")) {
            app_id = "103";
        } else if (notif_package.equals("com.photofacer")) {
            app_id = "16";
        } else if (notif_package.equals("com.photofacerfull")) {
            app_id = "17";
        } else if (notif_package.equals("com.paintle")) {
            app_id = "19";
        } else if (notif_package.equals("com.paintlefull")) {
            app_id = "20";
        } else if (notif_package.equals("io.zentevan.supervideo")) {
            app_id = "79";
        } else if (notif_package.equals("io.zentevan.painnt")) {
            app_id = "111";
        } else
            app_id = "0";

        return app_id;
    }

    /**
     * Saves the registration id with the current app version
     * @param context update context
     * @param regId registration id
     */
    static void storeRegistrationId(Context context, String regId) {
        // A null context or token stores nothing. Every store resets the confirmation flag to
        // "no", so callers must mark confirmation after this call.
        if(context != null && regId != null) {
            SharedPreferences sharedPref = getPreferences(context);
            int appVersion = AppUtils.getVersionCode(context);
            AppUtils.logDebug(NOTIFICATIONS_TAG, "Saving regId " + regId + " on app version " + appVersion);
            if(sharedPref != null) {
                SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                sharedPrefEditor.putString(SHARED_PREFERENCES_REGISTRATION_ID, regId);
                // The version saved with the token is what getRegistrationId compares against, so
                // an app update makes this token read as missing.
                sharedPrefEditor.putInt(SHARED_PREFERENCES_APP_VERSION, appVersion);
                sharedPrefEditor.putString("IS_REGISTERED_CONFIRMATED", "no");

                //save the changes
                sharedPrefEditor.commit();
            }
        }
    }

    /**
     * Clears the stored registration id
     * @param context context of the storage to delete
     */
    static void deleteRegistrationId(Context context) {
        // The token is set to "" rather than removed, and getRegistrationId treats "" as missing.
        // The unregistered flag is reset to "no" so that only a later server confirmation sets it
        // to "yes".
        if(context != null) {
            SharedPreferences sharedPref = getPreferences(context);
            if (sharedPref != null) {
                AppUtils.logDebug(NOTIFICATIONS_TAG, "Deleting regId");
                SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                sharedPrefEditor.putString(SHARED_PREFERENCES_REGISTRATION_ID, "");
                sharedPrefEditor.putString("IS_UNREGISTERED_CONFIRMATED", "no");
                sharedPrefEditor.commit();
            }
        }
    }

}
