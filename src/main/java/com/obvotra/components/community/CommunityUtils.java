package com.obvotra.components.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.obvotra.components.R;
import com.obvotra.components.account.SignInActivity;
import com.obvotra.components.account.TokenProvider;
import com.obvotra.components.base.BaseActivity;
import com.obvotra.components.activities.CommunityClassProvider;
import com.obvotra.components.activities.MainDrawerActivity;
import com.obvotra.components.dialogs.CardDialog;
import com.obvotra.components.dialogs.NamedItem;
import com.obvotra.components.fragments.BaseFragment;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.network.HttpResponse;
import com.obvotra.components.network.HttpUtils;
import com.obvotra.components.network.NameValuePair;
import com.obvotra.components.network.ServerConfig;
import com.obvotra.components.notifications.NotificationRegistration;
import com.obvotra.components.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The community: as a fragment, the community tab of the main screen (it shows the default tab
 * fragment, the signed-in user's profile); as static helpers, the client of the community server:
 * sign-in (an access code from the sign-in screen, exchanged for a token), the URLs of the server's
 * API, authorised requests, parsing, the shared caches and the actions on users and creations.
 */
public class CommunityUtils extends BaseFragment {

    private static final String TAG = "CommunityUtils";

    /** Request code of the sign-in screen; its result goes to verifyAuthenticationCode. */
    public static final int REQUEST_SIGN_IN = 101;

    /** No cache: always ask the server. */
    public static final Long NO_DELAY = 0L;
    public static final Long TEN_MINUTES = 10 * 60 * 1000L;
    public static final Long ONE_HOUR = 60 * 60 * 1000L;

    /** Delay before a like or unlike is sent, so quick taps send only the final state. */
    private static final long LIKE_DELAY = 1500L;

    /** Creations by id, shared by every community screen. */
    public static Map<Integer, CommunityAuth.CommunityItemParser> creationCache =
            Collections.synchronizedMap(new HashMap<Integer, CommunityAuth.CommunityItemParser>());
    /** Users by id; -1 holds the signed-in user. */
    public static Map<Integer, CommunityAuth.User> userCache =
            Collections.synchronizedMap(new HashMap<Integer, CommunityAuth.User>());
    /** Users whose creations are not shown (stored in the preference "block_users"). */
    public static Set<Integer> blockedUserIds;
    /** The like or unlike waiting to be sent, see likeCreation. */
    public static Runnable pendingLikeRunnable;
    private static int pendingLikeCreationId;

    /** Responses of fetchWithAccessToken by URL and sign-in state. */
    private static final Map<String, CachedResponse> responseCache = new HashMap<>();
    /** The access code verified last, so a result delivered twice is exchanged once. */
    private static String lastVerifiedCode;

    private static final Gson GSON = new Gson();

    private static final Pattern TAG_PATTERN = Pattern.compile("[#@][\\w\\-.]+");

    public interface StringCallback {
        void onResult(String response);
    }

    public interface ErrorCallback {
        void onError(int code, String message);
    }

    private static class CachedResponse {
        final String text;
        final long time;

        CachedResponse(String text, long time) {
            this.text = text;
            this.time = time;
        }
    }

    ///////////////////////////// The community tab /////////////////////////////

    private int currentTab = 0;

    public CommunityUtils() {
        super();
    }

    /**
     * The fragment of the community tab. Apps override it to show their own.
     */
    public Fragment createDefaultTabFragment() {
        return ProfileFragment.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.community_fragment, container, false);
    }

    /**
     * The community is searched in its own screen, which the activity opens (BaseActivity.openSearch).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, R.id.action_search, Menu.NONE, R.string.search)
                .setIcon(R.drawable.drawer_menu_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).openSearch();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        changeTab(currentTab);
        openIntentEvent();
    }

    @Override
    public void onResume() {
        super.onResume();
        markActivitySeen(getContext());
    }

    /**
     * Opens the creation or user of a community link the activity was started with, once.
     */
    private void openIntentEvent() {
        Activity activity = getActivity();
        if (activity != null && AppUtils.isCommunityIntent(activity.getIntent())) {
            CommunityAuth.CommunityEvent event = AppUtils.parseCommunityIntent(activity.getIntent());
            activity.getIntent().setData(null);
            openCreation(activity, event, null, null, null);
        }
    }

    private Fragment getCurrentTab() {
        if (!isAdded()) {
            return null;
        }
        return getChildFragmentManager().findFragmentById(R.id.community_tab_container);
    }

    public void selectTab(int tab) {
        currentTab = tab;
    }

    /**
     * Selects tab and shows its fragment. Every tab shows the default tab fragment, which is
     * created once.
     */
    public void changeTab(int tab) {
        selectTab(tab);
        if (isAdded() && getCurrentTab() == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.community_tab_container, createDefaultTabFragment())
                    .commitAllowingStateLoss();
        }
    }

    public void refreshCurrentTab() {
        Fragment tab = getCurrentTab();
        if (tab instanceof CommunityAuth.CommunityRefreshListener) {
            ((CommunityAuth.CommunityRefreshListener) tab).refreshProfile();
        }
    }

    /**
     * After a sign-in the tab is reloaded, then given the request that asked for the sign-in
     * ("request_code" of data).
     */
    public void onAuthenticationAccepted(int resultCode, Intent data) {
        refreshCurrentTab();
        Fragment tab = getCurrentTab();
        if (tab != null && data != null) {
            tab.onActivityResult(data.getIntExtra("request_code", -100), resultCode, data);
        }
    }

    public void onAuthenticationDenied() {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.sign_in_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Results of requests the activity made go to the tab; those the tab made itself reach it
     * without this (their request code carries the fragment's index in its high bits).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment tab = getCurrentTab();
        if (tab != null && (requestCode & 0xffff0000) == 0) {
            tab.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The activities the user has seen: the activity badge counts only newer ones.
     */
    private static void markActivitySeen(Context context) {
        if (context != null && isAuthenticated(context)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putLong("last_new_activity", System.currentTimeMillis())
                    .putInt("activity_count", 0)
                    .apply();
        }
    }

    ///////////////////////////// URLs /////////////////////////////

    /**
     * The community server (the API host of ServerConfig).
     */
    public static String serverUrl(Context context) {
        return ServerConfig.getApiHost(context);
    }

    public static String pageQuery(int page) {
        return "?page=" + page;
    }

    public static String accessCodeUrl(String server) {
        return server + "/api/v1/auth/access_code";
    }

    public static String tokenUrl(String server) {
        return server + "/api/v1/auth/token";
    }

    public static String ownProfileUrl(String server) {
        return server + "/api/v1/me";
    }

    public static String updateUserUrl(String server) {
        return server + "/api/v1/me/update";
    }

    public static String creationsUrl(String server) {
        return server + "/api/v1/me/creations";
    }

    public static String newCreationUrl(String server) {
        return server + "/api/v1/creations";
    }

    public static String userProfileUrl(String server, int userId) {
        return server + "/api/v1/users/" + userId;
    }

    public static String userCreationsUrl(String server, int userId) {
        return server + "/api/v1/users/" + userId + "/creations";
    }

    public static String followUserUrl(String server, int userId) {
        return server + "/api/v1/users/" + userId + "/follow";
    }

    public static String unfollowUserUrl(String server, int userId) {
        return server + "/api/v1/users/" + userId + "/unfollow";
    }

    public static String followersUrl(String server, int userId) {
        return server + "/api/v1/users/" + userId + "/followers";
    }

    public static String followingUrl(String server, int userId) {
        return server + "/api/v1/users/" + userId + "/following";
    }

    public static String creationUrl(String server, int creationId) {
        return server + "/api/v1/creations/" + creationId;
    }

    public static String updateCreationUrl(String server, int creationId) {
        return server + "/api/v1/creations/" + creationId + "/update";
    }

    public static String deleteCreationUrl(String server, int creationId) {
        return server + "/api/v1/creations/" + creationId + "/delete";
    }

    public static String flagCreationUrl(String server, int creationId) {
        return server + "/api/v1/creations/" + creationId + "/flag";
    }

    public static String likeCreationUrl(String server, int creationId) {
        return server + "/api/v1/creations/" + creationId + "/like";
    }

    public static String unlikeCreationUrl(String server, int creationId) {
        return server + "/api/v1/creations/" + creationId + "/unlike";
    }

    public static String creationLikesUrl(String server, int creationId) {
        return server + "/api/v1/creations/" + creationId + "/likes";
    }

    public static String creationRefiltersUrl(String server, int creationId) {
        return server + "/api/v1/creations/" + creationId + "/refilters";
    }

    public static String creationCommentUrl(String server, int creationId) {
        return server + "/api/v1/creations/" + creationId + "/comments";
    }

    public static String updateCommentUrl(String server, String commentId) {
        return server + "/api/v1/comments/" + commentId + "/update";
    }

    public static String deleteCommentUrl(String server, String commentId) {
        return server + "/api/v1/comments/" + commentId + "/delete";
    }

    /**
     * Creations whose title, hashtag, effect or author matches query.
     */
    public static String searchCreationsUrl(String server, String query) {
        String q;
        try {
            q = URLEncoder.encode(query, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            q = query;
        }
        return server + "/api/v1/creations/search/" + q;
    }

    public static String featuredCreationsUrl(Context context) {
        return serverUrl(context) + "/featured/creations";
    }

    public static String activityUrl(String server) {
        return server + "/api/v1/activities";
    }

    public static String addDeviceUrl(String server) {
        return server + "/api/v1/devices/add";
    }

    public static String removeDeviceUrl(String server) {
        return server + "/api/v1/devices/remove";
    }

    public static String topUpCreditUrl(String server) {
        return server + "/api/v1/credits/top_up";
    }

    /**
     * Whether userId may upload a new style, for this version of the app.
     */
    public static String canPostUrl(Context context, int userId) {
        return serverUrl(context) + "/api/v1/users/" + userId + "/can_post?platform=android&version="
                + AppUtils.getVersionCode(context);
    }

    public static String newPainntUrl(Context context) {
        return serverUrl(context) + "/api/v1/painnts";
    }

    public static String updatePainntUrl(Context context) {
        return serverUrl(context) + "/api/v1/painnts/update";
    }

    /**
     * A user's styles, one page: followed by the page number and "&amp;" parameters.
     */
    public static String userPainntUrl(Context context, int userId) {
        return serverUrl(context) + "/api/v1/users/" + userId + "/painnts?page=";
    }

    /**
     * The styles users shared, one page: followed by the page number and "&amp;" parameters.
     */
    public static String painntFeedUrl(Context context) {
        return serverUrl(context) + "/api/v1/painnts?page=";
    }

    ///////////////////////////// Requests /////////////////////////////

    public static boolean isAuthenticated(Context context) {
        return TokenProvider.getToken(context) != null;
    }

    /**
     * The headers that authorise a request of the signed-in user, or null when signed out.
     *
     * @param server        the server the token is checked with; null for serverUrl(activity)
     * @param extras        handed back with the result of the sign-in screen
     * @param requestCode   handed back as "request_code" with the result of the sign-in screen
     * @param requestSignIn when signed out (or the token was refused), open the sign-in screen
     * @param checkToken    ask the server whether the token is still valid (network: call it off the
     *                      UI thread); a refused token signs the user out
     */
    public static LinkedHashMap<String, String> getAuthHeaders(Activity activity, String server, Bundle extras, int requestCode,
                                                               boolean requestSignIn, boolean checkToken) {
        if (activity == null) {
            return null;
        }
        String token = TokenProvider.getToken(activity);
        if (token != null && checkToken) {
            LinkedHashMap<String, String> headers = buildHeaders(token);
            HttpResponse response = HttpUtils.get(ownProfileUrl(server != null ? server : serverUrl(activity)), headers);
            if (response != null && response.getStatusCode() == 401) {
                AppUtils.logDebug(TAG, "token refused");
                clearSession(activity);
                token = null;
            }
        }
        if (token == null) {
            if (requestSignIn) {
                requestAccessCode(activity, requestCode, extras);
            }
            return null;
        }
        return buildHeaders(token);
    }

    private static LinkedHashMap<String, String> buildHeaders(String token) {
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("Authorization", "Bearer " + token);
        return headers;
    }

    /**
     * Signed in, with a token the server accepts; otherwise the sign-in screen is opened with
     * requestCode and false returned. Blocks: call it off the UI thread.
     */
    public static boolean ensureAuthenticated(Activity activity, int requestCode, Bundle extras) {
        return getAuthHeaders(activity, null, extras, requestCode, true, true) != null;
    }

    /**
     * Opens the sign-in screen. Its result (request code 101) carries the access code, which the
     * activity hands to verifyAuthenticationCode, and requestCode as "request_code".
     */
    public static void requestAccessCode(final Activity activity, final int requestCode, final Bundle extras) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, SignInActivity.class);
                if (extras != null) {
                    intent.putExtras(extras);
                }
                intent.putExtra("request_code", requestCode);
                activity.startActivityForResult(intent, REQUEST_SIGN_IN);
            }
        });
    }

    /**
     * Exchanges the access code of the sign-in result for a token and keeps it: the user is then
     * signed in and ownProfile loaded. Runs accepted or denied on the UI thread.
     */
    public static void verifyAuthenticationCode(final Activity activity, final Runnable accepted, final Runnable denied, final Intent data) {
        final String code = data != null ? data.getStringExtra("code") : null;
        if (activity == null || code == null) {
            runOnUi(activity, denied);
            return;
        }
        if (code.equals(lastVerifiedCode) && isAuthenticated(activity)) {
            runOnUi(activity, accepted);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> parameters = new ArrayList<>();
                parameters.add(new NameValuePair("code", code));
                HttpResponse response = HttpUtils.post(tokenUrl(serverUrl(activity)), parameters);
                String token = null;
                CommunityAuth.User user = null;
                if (response != null && response.getStatusCode() == 200) {
                    try {
                        String body = response.getBody();
                        JSONObject json = new JSONObject(body);
                        token = json.optString("token", null);
                        user = parseUser(body);
                    } catch (JSONException e) {
                        AppUtils.printStackTrace(e);
                    }
                }
                if (token == null || user == null) {
                    runOnUi(activity, denied);
                    return;
                }
                clearCaches();
                TokenProvider.setToken(activity, token);
                lastVerifiedCode = code;
                ProfileFragment.ownProfile = user;
                userCache.put(user.id, user);
                userCache.put(-1, user);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                if (prefs.getLong("last_new_activity", 0) == 0) {
                    prefs.edit().putLong("last_new_activity", System.currentTimeMillis()).apply();
                }
                runOnUi(activity, accepted);
            }
        }).start();
    }

    /**
     * Signs out: the device stops receiving community notifications and the token, the profile
     * and the caches are dropped.
     */
    public static void logout(Activity activity) {
        if (activity == null) {
            return;
        }
        NotificationRegistration.removeCommunityAppInDevice(activity);
        clearSession(activity);
        if (activity instanceof MainDrawerActivity) {
            ((MainDrawerActivity) activity).notifyAuthentication();
            ((MainDrawerActivity) activity).refreshDrawerHeader();
        }
    }

    private static void clearSession(Context context) {
        TokenProvider.clearToken(context);
        lastVerifiedCode = null;
        ProfileFragment.ownProfile = null;
        clearCaches();
    }

    private static void clearCaches() {
        creationCache.clear();
        userCache.clear();
        synchronized (responseCache) {
            responseCache.clear();
        }
    }

    /** Set while a sign-in screen that a token-less fetch opened is open; SignInActivity clears it. */
    public static final AtomicBoolean fetchSignInOpen = new AtomicBoolean();

    public static String fetchWithAccessToken(Context context, String base, String url, Long ttl) {
        return fetchWithAccessToken(context, base, url, null, -100, ttl, false, false);
    }

    /**
     * GET of base + url (either may be null) with the user's token when signed in.
     *
     * @param ttl          a cached response younger than this (ms) is returned without a request
     * @param authRequired the request is made only when signed in
     */
    public static String fetchWithAccessToken(Context context, String base, String url, Long ttl, boolean authRequired) {
        return fetchWithAccessToken(context, base, url, null, -100, ttl, authRequired, false);
    }

    /**
     * As the five-argument form; when authRequired and signed out, the sign-in screen is opened
     * with requestCode and extras.
     */
    public static String fetchWithAccessToken(Activity activity, String base, String url, Bundle extras, int requestCode, Long ttl,
                                              boolean authRequired) {
        return fetchWithAccessToken(activity, base, url, extras, requestCode, ttl, authRequired, authRequired);
    }

    /**
     * Returns the body of a 200 response, the last cached one when the server cannot be reached,
     * else null.
     */
    private static String fetchWithAccessToken(Context context, String base, String url, Bundle extras, int requestCode, Long ttl,
                                               boolean authRequired, boolean requestSignIn) {
        if (context == null) {
            return null;
        }
        String fullUrl = (base != null ? base : "") + (url != null ? url : "");
        String token = TokenProvider.getToken(context);
        if (token == null && authRequired) {
            if (requestSignIn && context instanceof Activity && fetchSignInOpen.compareAndSet(false, true)) {
                requestAccessCode((Activity) context, requestCode, extras);
            }
            return null;
        }
        String key = fullUrl + "|" + (token != null ? token.hashCode() : 0);
        CachedResponse cached;
        synchronized (responseCache) {
            cached = responseCache.get(key);
        }
        if (cached != null && ttl != null && ttl > 0 && System.currentTimeMillis() - cached.time < ttl) {
            return cached.text;
        }
        HttpResponse response = HttpUtils.get(fullUrl, token != null ? buildHeaders(token) : null);
        int status = response != null ? response.getStatusCode() : -1;
        AppUtils.logDebug(TAG, "GET " + fullUrl + ": " + status);
        if (status == 200) {
            String text = response.getBody();
            synchronized (responseCache) {
                responseCache.put(key, new CachedResponse(text, System.currentTimeMillis()));
            }
            return text;
        }
        if (status == -1 && cached != null) {
            return cached.text;
        }
        return null;
    }

    public static void postForm(Activity activity, String url, List<NameValuePair> parameters, Runnable ok) {
        post(activity, url, parameters, null, ok, null, -100, null, null);
    }

    /**
     * As the four-argument form; when the post fails, loading (the caller's progress dialog) is
     * dismissed as the user is told why.
     */
    public static void postForm(Activity activity, String url, List<NameValuePair> parameters, Runnable ok, Dialog loading) {
        post(activity, url, parameters, null, ok, null, -100, null, loading);
    }

    /**
     * POST of parameters with the user's token; the body of a successful answer goes to callback.
     */
    public static void postForm(Activity activity, String url, List<NameValuePair> parameters, StringCallback callback) {
        post(activity, url, parameters, callback, null, null, -100, null, null);
    }

    /**
     * POST of parameters (a multipart form; "user[image]", "image" and "file" are file paths) with
     * the user's token, off the UI thread. ok or error runs on the UI thread. When signed out the
     * sign-in screen is opened with requestCode and extras, and error gets 401. Without error, a
     * failed post is told to the user: the server's message, or the connection error.
     */
    public static void postForm(Activity activity, String url, List<NameValuePair> parameters, Runnable ok, ErrorCallback error,
                                int requestCode, Bundle extras) {
        post(activity, url, parameters, null, ok, error, requestCode, extras, null);
    }

    private static void post(final Activity activity, final String url, final List<NameValuePair> parameters, final StringCallback callback,
                             final Runnable ok, final ErrorCallback error, final int requestCode, final Bundle extras,
                             final Dialog loading) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LinkedHashMap<String, String> headers = getAuthHeaders(activity, null, extras, requestCode, true, false);
                int status = 401;
                String body = null;
                if (headers != null) {
                    HttpResponse response = HttpUtils.post(url, parameters == null || parameters.isEmpty() ? null : parameters,
                            null, headers);
                    status = response != null ? response.getStatusCode() : -1;
                    body = response != null ? response.getBody() : null;
                }
                AppUtils.logDebug(TAG, "POST " + url + ": " + status);
                final boolean success = status >= 200 && status < 300;
                final int statusFinal = status;
                final String bodyFinal = body;
                runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            if (ok != null) {
                                ok.run();
                            }
                            if (callback != null) {
                                callback.onResult(bodyFinal);
                            }
                        } else if (error != null) {
                            error.onError(statusFinal, bodyFinal);
                        } else {
                            if (loading != null && loading.isShowing()) {
                                loading.dismiss();
                            }
                            // Signed out, the sign-in screen opened instead.
                            if (statusFinal != 401 || bodyFinal != null) {
                                Toast.makeText(activity, failure(activity, statusFinal, bodyFinal), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * POST of parameters with the user's token, off the calling thread; the answer is not used.
     */
    public static void postInBackground(final Context context, final String url, final List<NameValuePair> parameters) {
        final String token = TokenProvider.getToken(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUtils.post(url, parameters, null, token != null ? buildHeaders(token) : null);
            }
        }).start();
    }

    /** Why a post failed: the message of the server's error answer, else the connection error. */
    static String failure(Context context, int status, String body) {
        if (status != -1 && body != null) {
            try {
                return new JSONObject(body).getJSONObject("error").getString("message");
            } catch (JSONException e) {
                // not the server's error answer
            }
        }
        return context.getString(status == -1 ? R.string.no_internet : R.string.error_short);
    }

    private static void runOnUi(Activity activity, Runnable runnable) {
        if (activity != null && runnable != null) {
            activity.runOnUiThread(runnable);
        }
    }

    ///////////////////////////// Parsing /////////////////////////////

    /**
     * The JSON object json as an instance of type, or null when it cannot be parsed.
     */
    public static <T> T parseResponse(Class<T> type, String json) {
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException | IllegalStateException e) {
            AppUtils.logError(TAG, "parse " + type.getSimpleName() + ": " + e);
            return null;
        }
    }

    /**
     * The "name" member of a response object, or null.
     */
    private static String member(String response, String name) {
        if (response == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response);
            if (!json.optBoolean("success", true)) {
                return null;
            }
            Object value = json.opt(name);
            return value instanceof JSONObject || value instanceof JSONArray ? value.toString() : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static <T> List<T> parseList(Class<T> type, String array) {
        if (array == null) {
            return null;
        }
        try {
            JSONArray json = new JSONArray(array);
            List<T> list = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                T item = parseResponse(type, json.getJSONObject(i).toString());
                if (item != null) {
                    list.add(item);
                }
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The "user" of a response.
     */
    public static CommunityAuth.User parseUser(String response) {
        return parseResponse(CommunityAuth.User.class, member(response, "user"));
    }

    /**
     * The "users" of a response.
     */
    public static List<CommunityAuth.User> parseUserList(String response) {
        return parseList(CommunityAuth.User.class, member(response, "users"));
    }

    /**
     * The "creation" of a response.
     */
    public static CommunityAuth.CommunityItemParser parseCreation(String response) {
        return completeCreation(parseResponse(CommunityAuth.CommunityItemParser.class, member(response, "creation")));
    }

    /**
     * The "creations" of a response, or null when there are none to parse.
     */
    public static List<CommunityAuth.CommunityItemParser> parseCreationList(String response) {
        List<CommunityAuth.CommunityItemParser> creations = parseList(CommunityAuth.CommunityItemParser.class, member(response, "creations"));
        if (creations != null) {
            for (CommunityAuth.CommunityItemParser creation : creations) {
                completeCreation(creation);
            }
        }
        return creations;
    }

    /**
     * Fills what a creation's views read from BaseEffect (its preview), and its author's id.
     */
    static CommunityAuth.CommunityItemParser completeCreation(CommunityAuth.CommunityItemParser creation) {
        if (creation != null) {
            creation.thumbnailUrl = creation.images.thumb.url;
            if (creation.userId == 0 && creation.user != null) {
                creation.userId = creation.user.id;
            }
        }
        return creation;
    }

    public static CommunityAuth.Comment parseComment(String response) {
        return parseResponse(CommunityAuth.Comment.class, member(response, "comment"));
    }

    public static List<CommunityAuth.Comment> parseCommentList(String response) {
        return parseList(CommunityAuth.Comment.class, member(response, "comments"));
    }

    ///////////////////////////// Users /////////////////////////////

    /**
     * The author of creation, from the user cache when it is there.
     */
    public static CommunityAuth.User cachedUserOf(CommunityAuth.CommunityItemParser creation) {
        CommunityAuth.User user = userCache.get(creation.userId);
        return user != null ? user : creation.user;
    }

    /**
     * Opens the profile of a user in the app's community screen.
     */
    public static void openUserProfile(Activity activity, int userId, String name) {
        if (activity == null) {
            return;
        }
        Class<?> profileClass = null;
        if (activity.getApplication() instanceof CommunityClassProvider) {
            profileClass = ((CommunityClassProvider) activity.getApplication()).getCommunityClass();
        }
        if (profileClass == null) {
            profileClass = ProfileActivity.class;
        }
        Intent intent = new Intent(activity, profileClass);
        intent.putExtra("id", userId);
        intent.putExtra("name", name);
        activity.startActivity(intent);
    }

    /**
     * The URL of a user's avatar, or null for the default picture.
     */
    public static String profileImageUrl(String avatar, int userId) {
        return avatar == null || avatar.isEmpty() ? null : avatar;
    }

    /**
     * Loads an avatar; version changes when the avatar does, and continuity keeps the current
     * picture until the new one is there.
     */
    public static void loadProfileAvatar(Activity activity, String url, String version, ImageView view, boolean continuity) {
        if (activity == null || view == null) {
            return;
        }
        if (url == null || url.isEmpty()) {
            GlideHelper.loadResourceThumb(activity, R.drawable.default_profile, view);
        } else {
            GlideHelper.loadImageSigned(activity, url, view, version != null ? version.hashCode() : 0,
                    ContextCompat.getDrawable(activity, R.drawable.default_profile), continuity);
        }
    }

    public static void followUser(final Activity activity, final int userId, final Runnable ok, final Runnable error) {
        postForm(activity, followUserUrl(serverUrl(activity), userId), null, new Runnable() {
            @Override
            public void run() {
                setFollowing(userId, true);
                if (ok != null) {
                    ok.run();
                }
            }
        }, errorRunning(error), -100, null);
    }

    public static void confirmUnfollow(final Activity activity, final int userId, final Runnable ok, final Runnable error) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.sure_confirm)
                .setPositiveButton(R.string.unfollow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        postForm(activity, unfollowUserUrl(serverUrl(activity), userId), null, new Runnable() {
                            @Override
                            public void run() {
                                setFollowing(userId, false);
                                if (ok != null) {
                                    ok.run();
                                }
                            }
                        }, errorRunning(error), -100, null);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private static void setFollowing(int userId, boolean following) {
        CommunityAuth.User user = userCache.get(userId);
        if (user != null && user.following != following) {
            user.following = following;
            user.followers += following ? 1 : -1;
        }
    }

    private static ErrorCallback errorRunning(final Runnable run) {
        return new ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                if (run != null) {
                    run.run();
                }
            }
        };
    }

    public static void blockUser(Context context, int userId) {
        loadBlockedUsers(context);
        blockedUserIds.add(userId);
        StringBuilder ids = new StringBuilder();
        for (Integer id : blockedUserIds) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(id);
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("block_users", ids.toString()).apply();
    }

    /**
     * Reads the blocked users from the preferences, once.
     */
    public static void loadBlockedUsers(Context context) {
        if (blockedUserIds == null && context != null) {
            Set<Integer> ids = new HashSet<>();
            for (String id : PreferenceManager.getDefaultSharedPreferences(context).getString("block_users", "").split(",")) {
                try {
                    ids.add(Integer.parseInt(id.trim()));
                } catch (NumberFormatException e) {
                    // empty or damaged entry
                }
            }
            blockedUserIds = ids;
        }
    }

    ///////////////////////////// Creations /////////////////////////////

    /**
     * Opens the user or creation of a community event.
     *
     * @param sharedView     the picture to animate into the creation screen, or null
     * @param transitionName its transition name
     * @param thumbUrl       the preview the creation screen shows while loading
     */
    public static void openCreation(Activity activity, CommunityAuth.CommunityEvent event, View sharedView, String transitionName, String thumbUrl) {
        if (activity == null || event == null) {
            return;
        }
        if ("Follower".equals(event.type)) {
            if (event.userId > 0) {
                openUserProfile(activity, event.userId, null);
            }
        } else if (event.creationId > 0) {
            Intent intent = new Intent(activity, CreationImageActivity.class);
            intent.putExtra("creation_id", event.creationId);
            intent.putExtra("thumb", thumbUrl);
            if (sharedView != null && transitionName != null) {
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedView, transitionName);
                ActivityCompat.startActivityForResult(activity, intent, 109, options.toBundle());
            } else {
                activity.startActivityForResult(intent, 109);
            }
        }
    }

    public static void startActivityWithTransition(Activity activity, Intent intent, int requestCode, View view1, String name1,
                                                   View view2, String name2) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                Pair.create(view1, name1), Pair.create(view2, name2));
        ActivityCompat.startActivityForResult(activity, intent, requestCode, options.toBundle());
    }

    public static void openCommentDialog(Activity activity, int creationId, Runnable onDismiss) {
        if (activity != null) {
            new CommentDialog(activity, creationId, onDismiss).show();
        }
    }

    /**
     * Likes or unlikes a creation of the cache at once and runs done; the server is told after
     * LIKE_DELAY on handler (at once without one). Signed out, the sign-in screen opens instead.
     */
    public static void likeCreation(final Activity activity, Runnable done, final int creationId, Handler handler) {
        if (activity == null) {
            return;
        }
        if (!isAuthenticated(activity)) {
            requestAccessCode(activity, -100, null);
            return;
        }
        CommunityAuth.CommunityItemParser creation = creationCache.get(creationId);
        if (creation == null) {
            return;
        }
        creation.hasLiked = !creation.hasLiked;
        creation.likes += creation.hasLiked ? 1 : -1;
        CommunityAuth.User own = ProfileFragment.ownProfile;
        if (own != null) {
            for (int i = creation.likedBy.size() - 1; i >= 0; i--) {
                if (creation.likedBy.get(i).id == own.id) {
                    creation.likedBy.remove(i);
                }
            }
            if (creation.hasLiked) {
                creation.likedBy.add(own);
            }
        }
        if (done != null) {
            done.run();
        }

        if (pendingLikeRunnable != null) {
            Runnable previous = pendingLikeRunnable;
            if (handler != null) {
                handler.removeCallbacks(previous);
            }
            if (pendingLikeCreationId != creationId) {
                previous.run();
            }
        }
        final String url = creation.hasLiked ? likeCreationUrl(serverUrl(activity), creationId) : unlikeCreationUrl(serverUrl(activity), creationId);
        pendingLikeCreationId = creationId;
        pendingLikeRunnable = new Runnable() {
            @Override
            public void run() {
                if (pendingLikeRunnable == this) {
                    pendingLikeRunnable = null;
                }
                postForm(activity, url, null, null, null, -100, null);
            }
        };
        if (handler != null) {
            handler.postDelayed(pendingLikeRunnable, LIKE_DELAY);
        } else {
            pendingLikeRunnable.run();
        }
    }

    public static void shareCreation(Activity activity, String link, String creationId) {
        if (activity == null) {
            return;
        }
        if (link == null || link.isEmpty()) {
            link = serverUrl(activity) + "/creations/" + creationId;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    public static boolean isRefilterMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("refilter", false);
    }

    /**
     * Runs run, after the user agreed to leave the refilter in progress, if any: exitRefilter then
     * runs first.
     */
    public static void confirmExitRefilter(Activity activity, final Runnable run, final Runnable exitRefilter) {
        if (!isRefilterMode(activity)) {
            run.run();
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.exit_refilter)
                .setPositiveButton(R.string.ok2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (exitRefilter != null) {
                            exitRefilter.run();
                        }
                        run.run();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * As above; leaving the refilter clears it.
     */
    public static void confirmExitRefilter(final Activity activity, Runnable run) {
        confirmExitRefilter(activity, run, new Runnable() {
            @Override
            public void run() {
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putBoolean("refilter", false)
                        .remove("refilter_type")
                        .remove("refilter_original")
                        .remove("refilter_id")
                        .apply();
            }
        });
    }

    /**
     * The options of a creation: its owner may delete it and allow refilters (when allowRefilter
     * is given); others may block its author (when block is given) and report it; everyone may read
     * the licence.
     */
    public static Dialog buildCreationOptionsDialog(Activity activity, DeleteCreationItem delete, BlockUserItem block, ReportItem report,
                                                    EulaItem eula, AllowRefilterItem allowRefilter, CreationListAdapter.Mode mode, int userId) {
        List<NamedItem> items = new ArrayList<>();
        boolean own = mode == CreationListAdapter.Mode.mode_my_profile
                || (ProfileFragment.ownProfile != null && ProfileFragment.ownProfile.id == userId);
        if (own) {
            items.add(delete);
            if (allowRefilter != null) {
                items.add(allowRefilter);
            }
        } else {
            if (block != null) {
                items.add(block);
            }
            items.add(report);
        }
        items.add(eula);
        return new CardDialog(activity, items);
    }

    public static class DeleteCreationItem extends NamedItem {
        private final WeakReference<Activity> activityRef;
        private final int creationId;
        private final Runnable onDeleted;

        public DeleteCreationItem(Activity activity, String name, int creationId, Runnable onDeleted) {
            super(name);
            this.activityRef = new WeakReference<>(activity);
            this.creationId = creationId;
            this.onDeleted = onDeleted;
        }

        @Override
        public void reset() {
            final Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            confirm(activity, R.string.delete, new Runnable() {
                @Override
                public void run() {
                    postForm(activity, deleteCreationUrl(serverUrl(activity), creationId), null, new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, R.string.removed, Toast.LENGTH_SHORT).show();
                            if (onDeleted != null) {
                                onDeleted.run();
                            }
                        }
                    }, toastError(activity), -100, null);
                }
            });
        }
    }

    /**
     * Asks "are you sure" with the action as title and button; onConfirmed runs when it is pressed.
     */
    private static void confirm(Activity activity, int action, final Runnable onConfirmed) {
        new AlertDialog.Builder(activity)
                .setTitle(action)
                .setMessage(R.string.sure_confirm)
                .setPositiveButton(action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirmed.run();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public static class BlockUserItem extends NamedItem {
        private final WeakReference<Activity> activityRef;
        private final int userId;
        private final Runnable onBlocked;

        public BlockUserItem(Activity activity, String name, int userId, Runnable onBlocked) {
            super(name);
            this.activityRef = new WeakReference<>(activity);
            this.userId = userId;
            this.onBlocked = onBlocked;
        }

        @Override
        public void reset() {
            final Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            confirm(activity, R.string.block_user, new Runnable() {
                @Override
                public void run() {
                    blockUser(activity, userId);
                    if (onBlocked != null) {
                        onBlocked.run();
                    }
                }
            });
        }
    }

    /**
     * Flags a creation as inappropriate.
     */
    public static class ReportItem extends NamedItem {
        private final WeakReference<Activity> activityRef;
        private final int creationId;

        public ReportItem(Activity activity, String name, int creationId) {
            super(name);
            this.activityRef = new WeakReference<>(activity);
            this.creationId = creationId;
        }

        @Override
        public void reset() {
            final Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            final String url = flagCreationUrl(serverUrl(activity), creationId);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpResponse response = HttpUtils.post(url);
                    if (response != null && response.getStatusCode() == 200) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity.getApplicationContext(), R.string.report_ok, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Shows the licence of the creations.
     */
    public static class EulaItem extends NamedItem {
        private final WeakReference<Activity> activityRef;

        public EulaItem(Activity activity, String name) {
            super(name);
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void reset() {
            Activity activity = activityRef.get();
            if (activity != null) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.review_license)
                        .setMessage(R.string.eula_text)
                        .setPositiveButton(R.string.ok2, null)
                        .show();
            }
        }
    }

    /**
     * Switches whether other users may refilter the creation; its name then offers the switch back.
     */
    public static class AllowRefilterItem extends NamedItem {
        private final WeakReference<Activity> activityRef;
        private final CommunityAuth.CommunityItemParser creation;

        public AllowRefilterItem(Activity activity, String name, CommunityAuth.CommunityItemParser creation) {
            super(name);
            this.activityRef = new WeakReference<>(activity);
            this.creation = creation;
        }

        @Override
        public void reset() {
            final Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            final boolean allow = !creation.allowRefilter;
            List<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new NameValuePair("creation[allow_refilter]", Boolean.toString(allow)));
            postForm(activity, updateCreationUrl(serverUrl(activity), creation.id), parameters, new Runnable() {
                @Override
                public void run() {
                    creation.allowRefilter = allow;
                    creationCache.put(creation.id, creation);
                    setName(activity.getString(allow ? R.string.disallow_public_refilter : R.string.allow_public_refilter));
                    Toast.makeText(activity, R.string.done, Toast.LENGTH_SHORT).show();
                }
            }, toastError(activity), -100, null);
        }
    }

    private static ErrorCallback toastError(final Activity activity) {
        return new ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                if (code != 401) {
                    Toast.makeText(activity, R.string.error_short, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    ///////////////////////////// Texts /////////////////////////////

    /**
     * "Liked by" and the users who liked the creation, each a link to their profile.
     */
    public static CharSequence buildLikesText(final Activity activity, CommunityAuth.CommunityItemParser creation) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (activity == null) {
            return text;
        }
        text.append(activity.getString(R.string.liked_by)).append(" ");
        int color = ContextCompat.getColor(activity, R.color.community_link_color);
        for (int i = 0; i < creation.likedBy.size(); i++) {
            final CommunityAuth.User user = creation.likedBy.get(i);
            String name = user.username != null ? user.username : "";
            if (i > 0) {
                text.append(", ");
            }
            text.append(makeClickableSpan(name, 0, name.length(), true, false, new CommunityAuth.TextLinkListener() {
                @Override
                public void onLinkClick(String linkText) {
                    openUserProfile(activity, user.id, user.username);
                }
            }, color));
        }
        return text;
    }

    /**
     * Shows the app the creation was made with on createdWith (a tap opens its effect in that app)
     * and its hashtag on hashSearch.
     */
    public static void setCreatedWith(final Activity activity, TextView createdWith, Button hashSearch, String hashtag, final String app,
                                      final int effectId) {
        if (activity == null) {
            return;
        }
        boolean hasTag = hashtag != null && !hashtag.equals("");
        if (hashSearch != null) {
            hashSearch.setVisibility(hasTag ? View.VISIBLE : View.GONE);
            if (hasTag) {
                hashSearch.setText("#" + hashtag.replaceAll("\\s+", ""));
            }
        }
        if (app == null || app.equals("")) {
            createdWith.setVisibility(View.GONE);
            return;
        }
        createdWith.setVisibility(View.VISIBLE);
        createdWith.setText(activity.getString(R.string.created_with) + " " + app);
        createdWith.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(AppUtils.buildEffectUri(app.toLowerCase(Locale.US), Integer.toString(effectId)))));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.app_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * A text line: the username (a link to the profile) followed by text. A tap elsewhere on the
     * line goes to listener.
     */
    public static TextView buildCommentView(final Activity activity, final String text, final String username, final int userId,
                                            final CommunityAuth.TextLinkListener listener, int backgroundColor) {
        TextView view = new TextView(activity);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setBackgroundColor(backgroundColor);
        String name = username != null ? username : "";
        int color = ContextCompat.getColor(activity, R.color.community_link_color);
        SpannableString user = makeClickableSpan(name + " ", 0, name.length(), true, false, new CommunityAuth.TextLinkListener() {
            @Override
            public void onLinkClick(String linkText) {
                openUserProfile(activity, userId, username);
            }
        }, color);
        view.setText(buildCommentText(activity, new SpannedString(user), text, null));
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setHighlightColor(Color.TRANSPARENT);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLinkClick(text);
                }
            }
        });
        return view;
    }

    /**
     * chain followed by text (HTML-escaped, as the server keeps it) whose #tags and @mentions are
     * links: to listener, or without one to the creations that match them.
     */
    public static CharSequence buildCommentText(final Activity activity, SpannedString chain, String text, final CommunityAuth.TextLinkListener listener) {
        SpannableStringBuilder result = new SpannableStringBuilder(chain);
        if (text == null) {
            return result;
        }
        String plain = unescapeTags(text);
        SpannableString body = new SpannableString(plain);
        if (activity != null) {
            int color = ContextCompat.getColor(activity, R.color.community_link_color);
            Matcher matcher = TAG_PATTERN.matcher(plain);
            while (matcher.find()) {
                final String tag = matcher.group();
                ClickableSpan span = new LinkSpan(new CommunityAuth.TextLinkListener() {
                    @Override
                    public void onLinkClick(String linkText) {
                        if (listener != null) {
                            listener.onLinkClick(tag);
                        } else {
                            Intent intent = new Intent(activity, ExploreActivity.class);
                            intent.putExtra("url", searchCreationsUrl(serverUrl(activity), tag.substring(1)));
                            intent.putExtra("title", tag);
                            activity.startActivity(intent);
                        }
                    }
                }, tag, color, false);
                body.setSpan(span, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result.append(body);
    }

    /**
     * text with text[start, end) made a link to listener (which gets that part of text).
     */
    public static SpannableString makeClickableSpan(String text, int start, int end, boolean bold, boolean underline,
                                                    CommunityAuth.TextLinkListener listener, int color) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new LinkSpan(listener, text.substring(start, end), color, underline), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (bold) {
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    private static class LinkSpan extends ClickableSpan {
        private final CommunityAuth.TextLinkListener listener;
        private final String text;
        private final int color;
        private final boolean underline;

        LinkSpan(CommunityAuth.TextLinkListener listener, String text, int color, boolean underline) {
            this.listener = listener;
            this.text = text;
            this.color = color;
            this.underline = underline;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) {
                listener.onLinkClick(text);
            }
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setColor(color);
            paint.setUnderlineText(underline);
        }
    }

    /**
     * How long ago date (UTC, "yyyy-MM-dd'T'HH:mm:ss" with optional fraction and zone) was, or null.
     */
    public static String timeAgo(Activity activity, String date) {
        if (date == null || date.length() < 19) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            long time = format.parse(date.substring(0, 19)).getTime();
            return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (ParseException e) {
            return null;
        }
    }

    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Text as shown and kept: HTML-escaped.
     */
    public static String escapeTags(String text) {
        return TextUtils.htmlEncode(text);
    }

    /**
     * Text as typed, from its escaped form.
     */
    public static String unescapeTags(String text) {
        return Html.fromHtml(text.replace("\n", "<br>")).toString();
    }
}
