/*
 * Provides static connectivity checks and two modal dialogs built on the Android
 * ConnectivityManager and AppCustomDialog. showNoInternetDialog wires its retry button to
 * isNetworkAvailable, so the dialog closes only once a connection is seen. showServerErrorDialog
 * first calls isNetworkAvailable and shows nothing when it reports no connection. The URL helpers
 * compare addresses after removing a leading http or https scheme, and isWifiConnected classifies
 * the active network by type.
 */
package com.obvotra.components.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.dialogs.AppCustomDialog;
import com.obvotra.components.utils.AppUtils;

/**
 * Utility methods for network connectivity checks and related dialogs
 */
public class InternetUtils {

    public static String stripScheme(String url){
        if ( url.startsWith("http://") ){
            return  url.substring(7);
        }
        if ( url.startsWith("https://") ){
            return  url.substring(8);
        }
        return url;
    }

    public static boolean urlStartsWith(String url1, String url2){

        String url1_remove = stripScheme(url1);
        String url2_remove = stripScheme(url2);

        return url1_remove.startsWith(url2_remove);

    }

    /**
     * Display a dialog that conection is not available
     * @param activity the activity that shows the dialog
     * @return the dialog not internet
     */
    public static AppCustomDialog showNoInternetDialog(final Activity activity){

        // Stays null and is returned as null when no activity is given, so callers must check the
        // result.
        AppCustomDialog dialog = null;

        if (activity!=null){

            String title1 = activity.getString(R.string.no_internet_title);

            LinearLayout explicacion1 = new LinearLayout(activity);
            explicacion1.setOrientation(LinearLayout.VERTICAL);

            TextView descriptionText = new TextView(activity);
            descriptionText
                    .setText(activity.getString(R.string.no_internet));
            descriptionText.setWidth(240);
            descriptionText.setPadding(4, 0, 4, 10);
            explicacion1.addView(descriptionText);

            String rightText = activity.getString(R.string.retry);

            dialog = new AppCustomDialog(activity, title1,
                    explicacion1, rightText, "", "", LinearLayout.VERTICAL, null, 0);

            if (dialog != null) {
                try {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    AppUtils.logError("internetUtils", "error in dialog dismiss");
                }
            }

            final AppCustomDialog finalDialog = dialog;

            // Retry dismisses the dialog only when a connection is now detected; otherwise this
            // runnable does nothing.
            Runnable rightAction = new Runnable() {

                @Override
                public void run() {

                    final Context context = activity;

                    if (isNetworkAvailable(context)){
                        finalDialog.dismiss();
                    }
                }
            };

            dialog.setRightAction(rightAction);

            // Any exception from show is caught and logged, and the dialog is still returned even
            // if it never appeared.
            try {
                AppUtils.logDebug("InternetUtils", "Show dialog No internet");
                dialog.show();
            } catch (Exception e) {
                AppUtils.logDebug("InternetUtils", "Your internet is not connected and there is no activity to show dialog");
            }

        }

        return dialog;


    }





    /**
     * Returns boolean indicating whether or not the network is connected
     *
     * @param mContext application context
     * @return boolean, true if network is connected, otherwise false
     */
    public static boolean isNetworkAvailable(Context mContext) {
        // A null context is reported as connected, so callers carry on rather than treating a
        // check that could not run as offline.
        if (mContext != null) {
            ConnectivityManager cm = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no default network, and isConnected
            // excludes a network that exists but is not yet connected.
            if (netInfo != null && netInfo.isConnected()) {
                AppUtils.logDebug("InternetUtils", "Internet on!");
                return true;
            }
            AppUtils.logDebug("InternetUtils", "Internet off! PANIC");
            return false;
        } else {
            AppUtils.logDebug("InternetUtils", "Internet on maybe! context null");
            return true;
        }
    }

    /**
     * Show the server error dialog
     * @param activity the activity that shows the dialog
     */
    public static void showServerErrorDialog(final Activity activity) {

        // With a null activity or no connection the method returns without building or showing
        // anything.
        if (activity != null && isNetworkAvailable(activity)){

            String title1 = activity.getString(R.string.server_error);

            LinearLayout explicacion1 = new LinearLayout(activity);
            explicacion1.setOrientation(LinearLayout.VERTICAL);

            TextView descriptionText = new TextView(activity);
            descriptionText
                    .setText(activity.getString(R.string.server_error_text));
            descriptionText.setWidth(240);
            descriptionText.setPadding(4, 0, 4, 10);
            explicacion1.addView(descriptionText);

            String rightText = activity.getString(R.string.ok2);

            final AppCustomDialog dialog = new AppCustomDialog(activity, title1, explicacion1,
                    rightText, "", "", LinearLayout.VERTICAL, null, 0);

            // The single button only closes the dialog; unlike the no-internet dialog there is no
            // retry check.
            Runnable rightAction = new Runnable() {

                @Override
                public void run() {

                    dialog.dismiss();
                }
            };

            dialog.setRightAction(rightAction);

            try {
                dialog.show();
            } catch (Exception e) {
                AppUtils.logDebug("InternetUtils", "Failing to connect to our servers and " +
                        "there is not activity to show dialog");
            }
        }
    }

    /**
     * Returns a boolean to indicate whether the wifi is connected
     *
     * @param context application context
     * @return boolean
     */
    public static boolean isWifiConnected(Context context) {
        // Only TYPE_WIFI counts, so a mobile or other active network, or no active network, gives
        // false.
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
