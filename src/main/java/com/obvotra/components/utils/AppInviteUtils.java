/*
 * Wraps the Google App Invites API with a package check, a fetch of any pending invitation, and
 * launchers for the invite screen with or without a deep link. Both launchers use
 * startActivityForResult, so the outcome returns to the calling activity's onActivityResult under
 * request code 53 or 54.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.obvotra.components.R;

/** App Invites */
public class AppInviteUtils {


    /**
     * True for any package starting with either prefix, so suffixed variants of those packages
     * also qualify.
     */
    public static boolean isInviteSupported(String packagename) {
        if (packagename.startsWith("com.superphoto") || packagename.startsWith("io.zentevan.painnt")) {
            return true;
        }
        return false;
    }//isInviteSupported

    public static void fetchInvitation(FragmentActivity activity) {
        if (activity != null) {
            // enableAutoManage ties the client's connect and disconnect to the FragmentActivity
            // lifecycle, which is why this method takes a FragmentActivity; connection failures
            // are only logged.
            GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(activity)
                    .addApi(AppInvite.API)
                    .enableAutoManage(activity, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                            AppUtils.logDebug("AppInvites", "ERROR on connection app invites");
                        }
                    })
                    .build();

            // With true, the API launches the invitation's deep link itself when one is present.
            boolean autoLaunchDeepLink = true;
            AppInvite.AppInviteApi.getInvitation(mGoogleApiClient, activity, autoLaunchDeepLink)
                    .setResultCallback(
                            new ResultCallback() {
                                @Override
                                public void onResult(@NonNull Result result) {
                                        // The result is only logged; nothing is passed back to the
                                        // caller.
                                        handleResult((AppInviteInvitationResult) result);
                                }

                                public void handleResult(@NonNull AppInviteInvitationResult result) {
                                    AppUtils.logDebug("AppInvites", "getInvitation:onResult:" + result.getStatus());
                                }

                            });
        }
    }//fetchInvitation

    public static void sendInvite(Activity activity, String title_dialog, String invitation_text) {

        if (activity != null) {

            // The dialog title comes from the caller, and the call-to-action button uses the app's
            // share string.
            Intent invite_intent = new AppInviteInvitation.IntentBuilder(title_dialog)
                    .setMessage(invitation_text)
                    .setCallToActionText(activity.getString(R.string.share))
                    .build();

            // Request code 53 lets the caller's onActivityResult tell this plain invite apart from
            // the deep-link invite, which uses 54.
            activity.startActivityForResult(invite_intent, 53);
        }
    }//sendInvite


    /**
     * Works like sendInvite, but the invite also carries a deep link to specific content and a
     * custom image.
     */
    public static void sendInviteWithDeepLink(Activity activity, String title_dialog, String invitation_text, Uri content_deeplink, Uri image) {

        if (activity != null) {
            Intent invite_intent = new AppInviteInvitation.IntentBuilder(title_dialog)
                    .setMessage(invitation_text)
                    .setCallToActionText(activity.getString(R.string.share))
                    .setDeepLink(content_deeplink)
                    .setCustomImage(image)
                    .build();

            activity.startActivityForResult(invite_intent, 54);
        }
    }//sendInviteWithDeepLink


}//AppInviteUtils
