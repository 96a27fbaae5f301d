// Stand-in for Firebase Instance ID (com.google.firebase.iid, not served here): makes the app's registration token
// itself (a random instance id plus a random secret part) and keeps it in the app's SharedPreferences, so it stays
// the same until the app's data is cleared; no Google server is asked.
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/** The default instance id of the app. */
public class FirebaseInstanceId {

    private static final String PREFS = "com.google.android.gms.appid";
    private static final String KEY_TOKEN = "|T|default|*";
    private static volatile FirebaseInstanceId instance;
    private static Context appContext;

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        if (instance == null) {
            synchronized (FirebaseInstanceId.class) {
                if (instance == null) {
                    instance = new FirebaseInstanceId();
                }
            }
        }
        return instance;
    }

    /** Called by the stand-in services with their context, so the token can be kept across launches. */
    static void attach(Context context) {
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /** Returns the token, making and storing one on first use. */
    public synchronized String getToken() {
        if (token != null) {
            return token;
        }
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            token = prefs.getString(KEY_TOKEN, null);
        }
        if (token == null) {
            SecureRandom random = new SecureRandom();
            byte[] iid = new byte[8];
            random.nextBytes(iid);
            byte[] secret = new byte[105];
            random.nextBytes(secret);
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            token = Base64.encodeToString(iid, flags) + ":APA91b" + Base64.encodeToString(secret, flags);
            if (prefs != null) {
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
        }
        return token;
    }

    private SharedPreferences prefs() {
        Context c = appContext;
        if (c == null) {
            c = currentApplication();
        }
        return c == null ? null : c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The running Application, found the way the real library's provider would have been handed it. */
    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app instanceof Application ? (Application) app : null;
        } catch (Exception e) {
            return null;
        }
    }
}
