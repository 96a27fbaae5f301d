/*
 * Sends app usage events and timings to Google Analytics, Firebase Analytics and Facebook app
 * events, and posts per-user effect usage to the app's own community server. initAnalytics or
 * ensureAnalyticsInitialized must run first, because it fills the shared static tracker and
 * Facebook logger. sendEvent and sendTiming skip any backend whose object is still null or whose
 * AppConfig flag is off, and they do so without any error. optOutAnalytics turns on the Google
 * opt-out and drops the Facebook logger. sendEffectAnalytics does not use those objects or flags
 * and runs on background threads.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvotra.components.community.CommunityUtils;
import com.obvotra.components.community.ProfileFragment;
import com.obvotra.components.network.HttpResponse;
import com.obvotra.components.network.HttpUtils;
import com.obvotra.components.network.NameValuePair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class AnalyticsUtils {

    /**
     * Shared singleton set by initAnalytics or optOutAnalytics; ensureAnalyticsInitialized checks
     * its opt-out state.
     */
    public static GoogleAnalytics googleAnalytics;
    /**
     * Null until initAnalytics builds it; while it is null, sendEvent and sendTiming send nothing
     * to Google or Firebase.
     */
    public static Tracker tracker;
    /**
     * Set only when Facebook analytics is enabled at init, and nulled by optOutAnalytics so that
     * later events skip Facebook.
     */
    private static AppEventsLogger fbLogger;


    /** Obtains TrackingId */
    public static String getTrackingId(Application app) {
        // Matching uses exact equals, so only the listed package names get an id; any other name
        // falls through to null.
        String packagename = app.getPackageName();

        if (packagename.equals("com.superphoto")) {
            return "UA-00000000-4";
        } else if (packagename.equals("com.superphotofull")) {
            return "UA-00000000-10";
        } else if (packagename.equals("com.photomontager")) {
            return "UA-00000000-5";
        } else if (packagename.equals("com.photomontagerfull")) {
            return "UA-00000000-12";
        } else if (packagename.equals("com.photofacer")) {
            return "UA-00000000-15";
        } else if (packagename.equals("com.photofacerfull")) {
            return "UA-00000000-14";
        }else if (packagename.equals("com.obvotra.pixanimator")) {
            return "UA-00000000-16";
        }else if (packagename.equals("io.zentevan.pixslider")) {
            return "UA-00000000-17";
        }else if (packagename.equals("com.superbanner")) {
            return "UA-00000000-18";
        }else if (packagename.equals("com.superbannerfull")) {
            return "UA-00000000-19";
        }else if (packagename.equals("io.zentevan.painnt")) {
            return "UA-00000000-23";
        }
        // A null result makes initAnalytics turn the Google Analytics flag off in AppConfig.
        return null;
    }//getTrackingId

    /** Sends analytics of user action on the app */
    public static void sendEvent(Context activity, String category_, String action, String label) {

        // The Firebase event is nested inside this check, so it is sent only when Google Analytics
        // is on and the tracker exists.
        if (AppConfig.googleAnalyticsEnabled) {
            if (tracker != null) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category_)
                        .setAction(action)
                        .setLabel(label)
                        .build());

                // Decides how the label is tagged for Firebase: a label that parses to a positive
                // int becomes item_id, anything else item_name. For example, "123" gives 123 and
                // item_id, while "sepia", "-4" or an empty label leave 0 and give item_name.
                int effid  = 0;

                if (label != null && !label.equals("")) {
                    try {
                        // A non-numeric label throws NumberFormatException, which is swallowed so
                        // effid keeps 0.
                        effid = Integer.parseInt(label);
                    } catch (NumberFormatException nfe) {
                    }
                }

                //send via firebase analytics
                if (activity != null) {
                    Bundle params = new Bundle();
                    if (effid > 0) {
                        params.putString("item_id", label);
                    }else {
                        params.putString("item_name", label);
                    }
                    // The event name joins category and action with three underscores; for
                    // example, "share" and "click" become "share___click".
                    FirebaseAnalytics.getInstance(activity).logEvent(category_ + "___" + action, params);
                }
            }

        }

        // Independent of the Google branch, so Facebook still gets the event when Google Analytics
        // is disabled.
        if (AppConfig.facebookAnalyticsEnabled) {
            //send via facebook
            if (fbLogger != null) {
                Bundle parameters = new Bundle();
                // Facebook gets one content-view event with category and action joined by a single
                // underscore and the label as the content id.
                parameters.putString("fb_content_type", category_ + "_" + action);
                parameters.putString("fb_content_id", label);
                fbLogger.logEvent("fb_mobile_content_view", parameters);
            }
        }

    }//sendEvent

    /** Sends analytics tracking of time */
    public static void sendTiming(String category, long value, String variable, String label) {

        if(AppConfig.googleAnalyticsEnabled) {
            if (tracker != null) {
                tracker.send(new HitBuilders.TimingBuilder()
                        .setCategory(category)
                        .setValue(value)
                        .setVariable(variable)
                        .setLabel(label)
                        .build());
            }
        }

        if(AppConfig.facebookAnalyticsEnabled) {
            //send via facebook
            if (fbLogger != null) {
                Bundle parameters = new Bundle();
                // The timing value is not passed to Facebook; only category_variable and the label
                // are logged as a content view.
                parameters.putString("fb_content_type", category + "_" + variable);
                parameters.putString("fb_content_id", label);
                fbLogger.logEvent("fb_mobile_content_view", parameters);
            }
        }

    }//sendTiming

    /** Initializes analytics */
    public static void initAnalytics(Application app) {

        String trackerID = AnalyticsUtils.getTrackingId(app);
        // A missing tracking id or an SDK level below 9 switches the Google flag off in AppConfig,
        // which also stops the Firebase path in sendEvent.
        if (trackerID == null || AppConfig.sdkVersion < 9) {
            AppConfig.googleAnalyticsEnabled = false;
        }

        if (AppConfig.googleAnalyticsEnabled) {
            googleAnalytics = GoogleAnalytics.getInstance(app);

            if (googleAnalytics != null) {
                // Hits are batched locally and dispatched every 1800 seconds.
                googleAnalytics.setLocalDispatchPeriod(1800);
                googleAnalytics.setAppOptOut(false);
                googleAnalytics.setDryRun(false);

                if (AppConfig.debug) {
                    googleAnalytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
                }

                tracker = googleAnalytics.newTracker(trackerID);
                tracker.setAnonymizeIp(true);
                tracker.enableAdvertisingIdCollection(true);
                tracker.enableAutoActivityTracking(true);
            }
        }

        if (AppConfig.facebookAnalyticsEnabled) {
            fbLogger = AppEventsLogger.newLogger(app);
        }
    }//initAnalytics

    /**
     * Sets the Google opt-out, fetching the singleton first if init never ran, and nulls the
     * Facebook logger; the AppConfig flags stay as they are.
     */
    public static void optOutAnalytics(Application app) {

        if (googleAnalytics == null) {
            googleAnalytics = GoogleAnalytics.getInstance(app);
        }
        if (googleAnalytics != null) {
            googleAnalytics.setAppOptOut(true);
        }

        fbLogger = null;

    }//optOutAnalytics


    /** Ensures analytics is initialized */
    public static void ensureAnalyticsInitialized(Application app) {
        // Re-runs initAnalytics when either Google object is missing or the app is opted out.
        // Because initAnalytics sets opt-out back to false, calling this after optOutAnalytics
        // resumes Google tracking while the Google flag is still true.
        if ((googleAnalytics == null) || (tracker == null) || (googleAnalytics.getAppOptOut())) {
            initAnalytics(app);
        }
    }//ensureAnalyticsInitialized

    /** Sends Analytics on effect usage */
    public static void sendEffectAnalytics(final Activity activity, final String effid, final String category) {
        // This runs off the calling thread. Nothing is posted when getAuthHeaders returns null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The header map is captured by the nested runnables and sent with the final POST.
                final LinkedHashMap<String, String> header = CommunityUtils.getAuthHeaders(activity, null, null, -100, false, true);
                if (header != null) {
                    // Loads the user's own profile with the ONE_HOUR value and then runs the
                    // callback, which reads ProfileFragment.ownProfile.id for the user_id field.
                    ProfileFragment.getInstanceProfile(activity, false, new Runnable() {
                        @Override
                        public void run() {
                            // The callback starts a separate thread for the HTTP call, so the
                            // request does not run on the thread that delivers the callback.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Form fields in order: the lowercased app name from the
                                    // package, the platform, the effect id, the category, and the
                                    // own profile id as a string.
                                    List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                                    parameters.add(new NameValuePair("app", AppUtils.getAppNameLower(activity.getPackageName())));
                                    parameters.add(new NameValuePair("platform", "android"));
                                    parameters.add(new NameValuePair("effid", effid));
                                    parameters.add(new NameValuePair("category", category));
                                    parameters.add(new NameValuePair("user_id", "" + ProfileFragment.ownProfile.id));

                                    AppUtils.logDebug("sendUserAnalyticsEffect", "params: ");
                                    for (NameValuePair nvp : parameters) {
                                        AppUtils.logDebug("sendUserAnalyticsEffect", " " + nvp.getName() + ":" + nvp.getValue());
                                    }

                                    // Posts the fields with the auth headers to the effects
                                    // analytics endpoint on the community server; the response
                                    // body is only logged.
                                    HttpResponse response = HttpUtils.post(CommunityUtils.serverUrl(activity) + "/api/v1/analytics/effects", parameters, null, header);

                                    AppUtils.logDebug("sendUserAnalyticsEffect", "response: " + response.getBody());
                                }
                            }).start();
                        }
                    }, null, CommunityUtils.ONE_HOUR);
                }
            }
        }).start();
    }//sendEffectAnalytics

}//AnalyticsUtils
