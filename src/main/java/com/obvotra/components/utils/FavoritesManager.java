/*
 * Keeps the user's favorite effects in a private preferences file under three keys:
 * "favoritesJSON" (a JSON object whose "data" array holds one fetched object per favorite),
 * "favoritesJSONP" (a comma-separated list of numeric ids) and "favs_count". Adding a favorite
 * fetches its object on a new thread and appends it to both keys. Refreshing first merges ids from
 * the JSON into the id list, then an AsyncTask re-downloads every id and rewrites all three keys.
 * Backup writes the id list to a file on external storage, and restore reads it back before
 * refreshing. The static JSON cache is set to null after each write so the next read re-parses the
 * stored string, and LOCK serialises add, remove, clear and the JSON string read.
 */
package com.obvotra.components.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obvotra.components.R;
import com.obvotra.components.dialogs.LoadingDialog;
import com.obvotra.components.network.InternetUtils;

/**
 * Manager for handling favorite effects
 */
public class FavoritesManager {

    /**
     * Holds the "data" array last parsed by getFavsArray; every write path sets it to null so the
     * next read goes back to preferences.
     */
    private static JSONArray cachedFavsArray;
    /**
     * Set to null alongside cachedFavsArray after each write.
     */
    private static List<String> cachedFavsIds;

    private static List<Integer> unusedIntCache = null;
    /**
     * Monitor shared by clearFavorites, addFavorite, removeFavorite and getFavsJsonString, so
     * their preference reads and writes don't interleave.
     */
    private static final Object LOCK = new Object();

    private static long lastUpdateTime = 0;

    private static int unusedCounter = 0;

    /**
     * Returns the external directory where favorites should be stored
     * @return the external directory
     */
    private static File getExternalFavsDir(String app_name) {

        // The directory is named after the app and sits at the root of external storage; mkdir
        // creates only this last level and its result is ignored, so an existing directory is
        // simply reused.
        File favs_dir = new File(Environment.getExternalStorageDirectory() , app_name);
        favs_dir.mkdir();

        AppUtils.logDebug("Favorites", "Favs storage dir " + favs_dir.getAbsolutePath());

        return favs_dir;
    }

    /**
     * Checks if external storage is available for read and write
     */
    private static boolean isExternalStorageMounted() {

        // Only MEDIA_MOUNTED counts; a read-only mount reports a different state and yields false,
        // since the backup needs to write.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);

    }

    // ---------------------------------------------------------------
    // Backup and restore favorites
    // ---------------------------------------------------------------

    private static void backupFavorites(final Activity act, final String query,
                                        final Runnable runnable) {
        // Needs a non-null activity, mounted storage and a network connection; when storage or
        // network is missing it shows a toast and calls the runnable at once, otherwise the
        // runnable is handed to the refresh task.
        AppUtils.logInfo("Favorites", "saveFavorites");
        if (act != null) {
            if (isExternalStorageMounted()) {
                if (InternetUtils.isNetworkAvailable(act)) {

                    try {
                        // refreshFavorites merges ids from "favoritesJSON" into "favoritesJSONP"
                        // synchronously before starting its task, so the list read on the next
                        // line already holds those merged ids.
                        refreshFavorites(act, query, runnable);
                        LinkedList<String> arr = getFavsIdList(act);
                        String str_arr = listToString(arr);

                        String app_name = AppUtils.getAppName(act.getPackageName());

                        File favs_dir = getExternalFavsDir(app_name);
                        // Gives a path such as <external root>/<app name>/favs_<app name>.data;
                        // the same path is built in restoreFavorites, so the two must stay in
                        // step.
                        String backup_file = favs_dir.getAbsolutePath() + "/favs_" + app_name + ".data";
                        AppUtils.logDebug("Favorites", "favs directory " + favs_dir.getAbsolutePath() +
                                " backup file " + backup_file);

                        // FileOutputStream without the append flag truncates, so each backup
                        // replaces the previous file rather than adding to it.
                        FileOutputStream out = new FileOutputStream(backup_file);
                        try {
                            // The ids are written as the same comma-separated text stored in
                            // preferences, which parseIdList reads back on restore.
                            out.write(str_arr.getBytes());
                        } finally {
                            out.close();
                        }

                        Toast.makeText(act, arr.size() + " " +
                                act.getString(R.string.favorites_stored) + " " + backup_file, Toast.LENGTH_LONG).show();

                    } catch (Exception e1) {
                        // Any failure here only shows a short error toast; if refreshFavorites had
                        // already started, its task still calls the runnable.
                        AppUtils.printStackTrace(e1);
                        showToast(act, R.string.error_short);
                    }

                } else {
                    showToast(act, R.string.ready2);
                    runnable.run();
                }
            } else {
                showToast(act, R.string.external_storage_off);
                runnable.run();
            }
        }
    }

    /**
     * Casts the context to Activity, so callers must pass an Activity; posting through
     * runOnUiThread lets the worker thread in addFavorite and the refresh task show toasts.
     */
    private static void showToast(Context context, final int message) {
        final Runnable toastRunnable;

        if (context != null) {
            toastRunnable = new Runnable () {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            };

            ((Activity) context).runOnUiThread(toastRunnable);
        }

    }

    /**
     * Restores ids from the backup file and then refreshes, so the full JSON objects are
     * downloaded again rather than read from the file.
     */
    public static void restoreFavorites(final Activity act, final String query,
                                        final Runnable run) {

        AppUtils.logInfo("Favorites", "restoreFavorites");
        if (act != null) {
            if (isExternalStorageMounted()) {
                if (InternetUtils.isNetworkAvailable(act)) {

                    String app_name = AppUtils.getAppName(act.getPackageName());

                    File favs_dir = getExternalFavsDir(app_name);
                    String backup_file = favs_dir.getAbsolutePath() + "/favs_" + app_name +".data";
                    AppUtils.logDebug("Favorites", "favs directory " + favs_dir.getAbsolutePath() +
                            " backup file " + backup_file);

                    // If the file cannot be read, parseIdList turns a null string into an empty
                    // list, so the restore stores an empty id list.
                    String result = AppUtils.readFileToString(backup_file);
                    // parseIdList keeps only integer ids and drops duplicates, so for example a
                    // file holding "4,4,x,9" restores as "4,9".
                    LinkedList<String> arr = parseIdList(result);

                    SharedPreferences prefs = getFavsPrefs(act);
                    if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        if (editor != null) {

                            if (arr != null) {

                                // Only the id list is replaced here; "favoritesJSON" and
                                // "favs_count" are left for the refresh task to rewrite.
                                editor.putString("favoritesJSONP", listToString(arr));
                                AppUtils.logInfo("Favorites", listToString(arr));
                                editor.commit();

                                // Clearing the cache makes the refresh below read the stored JSON
                                // again instead of an older parsed copy.
                                cachedFavsArray = null;
                                cachedFavsIds = null;

                                Toast.makeText(act, arr.size() + " " +
                                        act.getString(R.string.favorites_restored) + " " +
                                        backup_file, Toast.LENGTH_LONG).show();

                                // Because refresh first adds every effid from the stored JSON that
                                // is missing from the restored list, the result is the union of
                                // the backup and the current favorites, not a replacement.
                                refreshFavorites(act, query, run);
                            }
                        }
                    }
                } else {
                    showToast(act, R.string.ready2);
                    run.run();
                }
            } else {
                showToast(act, R.string.external_storage_off);
                run.run();
            }

        }
    }

    // -----------------------
    // Parsers and synchronizers
    // -----------------------

    public static void refreshFavorites(Context context, String query, final Runnable runnable) {

        // With no network the runnable is called right away on the calling thread; otherwise it
        // runs later from the task's onPostExecute.
        AppUtils.logDebug("Favorites", "Refreshing favorites " + query);

        if (context != null) {
            if (InternetUtils.isNetworkAvailable(context)) {
                // This merge must finish before the task is built, because the task's constructor
                // takes its id snapshot from "favoritesJSONP".
                refreshFavoritesFromJson(context);
                new FavoritesRefreshTask(context, query, runnable).execute();
            } else {
                showToast(context, R.string.ready2);
                runnable.run();
            }
        }
    }

    /**
     * Appends every effid found in the stored JSON array that the stored id list lacks, then
     * commits the list and drops the caches; nothing is written when the JSON array is null.
     */
    private static void refreshFavoritesFromJson(Context context) {
        AppUtils.logInfo("Favorites", "refreshFavoritesFromJSON");

        if (context != null) {
            SharedPreferences prefs = getFavsPrefs(context);
            JSONArray json_array = getFavsArray(context);
            LinkedList<String> arr = getFavsIdList(context);

            AppUtils.logInfo("Favorites", "!" + json_array + "!");
            if (json_array != null) {
                for (int i = 0; i < json_array.length(); i++) {
                    try {
                        // getString throws when an entry has no "effid"; the exception is caught
                        // and that entry is skipped.
                        String effid = json_array.getJSONObject(i).getString("effid");
                        if (effid != null && !effid.equals("")) {
                            // The check reads the stored list, not arr, so an effid that appears
                            // twice in the JSON is appended twice here; parseIdList removes the
                            // repeat on the next read.
                            if (!isFavoriteInList(effid, context)) {
                                arr.add(effid);
                            }
                        }
                    } catch (JSONException e) {
                        AppUtils.logError("Favorites", "error parsing json array");
                        AppUtils.printStackTrace(e);
                    }
                }
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {

                        if (arr != null) {
                            // commit writes synchronously, so the task created right after this
                            // method reads the updated list.
                            editor.putString("favoritesJSONP", listToString(arr));
                            AppUtils.logInfo("Favorites", listToString(arr));
                            editor.commit();

                            cachedFavsArray = null;
                            cachedFavsIds = null;
                        }
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------
    // Favorites object management
    // ------------------------------------------------------------

    private static SharedPreferences getFavsPrefs(Context context) {
        // The file name is the package name plus ".favs_preference"; a null context gives null,
        // which getFavsCount, needsUpdate and markVersionUpdated would dereference, so they need a
        // non-null context.
        if (context != null)
            return context.getApplicationContext().getSharedPreferences(
                    context.getPackageName() + ".favs_preference", Context.MODE_PRIVATE);
        return null;
    }

    /**
     * Moves each of the three favorites keys from the default preferences into the favorites file,
     * then removes it from the default file; keys that are absent are left alone, and apply saves
     * asynchronously.
     */
    public static void migrateOldPreferences(Context context) {

        if (context != null) {

            SharedPreferences default_prefs = PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext());

            SharedPreferences favs = getFavsPrefs(context);

            String pref_string = default_prefs.getString("favoritesJSON", null);
            if (pref_string != null) {

                favs.edit().putString("favoritesJSON", pref_string).apply();
                default_prefs.edit().remove("favoritesJSON").apply();

                AppUtils.logDebug("Favorites", "moved favoritesJSON to new favorites");
            }

            String pref_string_array = default_prefs.getString("favoritesJSONP", null);
            if (pref_string_array != null) {

                favs.edit().putString("favoritesJSONP", pref_string_array).apply();
                default_prefs.edit().remove("favoritesJSONP").apply();

                AppUtils.logDebug("Favorites", "moved favoritesJSONP to new favorites");
            }

            // A stored count of 0 reads the same as a missing key, so it is not moved; the
            // favorites file then also reports 0 by default.
            int pref_favs_count = default_prefs.getInt("favs_count", 0);
            if (pref_favs_count != 0) {

                favs.edit().putInt("favs_count", pref_favs_count).apply();
                default_prefs.edit().remove("favs_count").apply();

                AppUtils.logDebug("Favorites", "moved favoritesJSONP to new favorites");
            }
        }
    }

    /**
     * Returns the stored "favs_count", which add, remove, clear and the refresh task write;
     * restore and the JSON merge leave it unchanged, so it can differ from countFavorites.
     */
    public static int getFavsCount(Context context) {

        SharedPreferences prefs = getFavsPrefs(context);
        int favs_count = prefs.getInt("favs_count", 0);

        AppUtils.logDebug("Favorites", "favs count " + favs_count);

        return favs_count;
    }

    private static boolean needsUpdate(Context c) {

        SharedPreferences prefs = getFavsPrefs(c);

        // Defaults to 0 when the key is absent, so any installed version code above 0 counts as
        // newer and triggers one refresh.
        int version_update = prefs.getInt("favs_version_update", 0);
        AppUtils.logDebug("Favorites", "Need to update favs: " + version_update + "<" + AppUtils.getVersionCode(c) + "?");

        return version_update < AppUtils.getVersionCode(c);
    }

    private static void markVersionUpdated(Context c) {

        SharedPreferences prefs = getFavsPrefs(c);
        AppUtils.logDebug("Favorites", "Updated favorites to version " + AppUtils.getVersionCode(c));
        // apply saves asynchronously; an immediate needsUpdate call still sees the new value
        // because SharedPreferences updates its in-memory copy first.
        prefs.edit().putInt("favs_version_update", AppUtils.getVersionCode(c)).apply();
    }

    public static void updateFavoritesIfNeeded(final Activity act, String query,
                                               final Runnable postUpdateFavs) {

        // With no stored favorites there is nothing to refetch, so the version is marked as
        // updated without any network call.
        if (FavoritesManager.isFavsEmpty(act)) {

            markVersionUpdated(act);

        } else if (needsUpdate(act)) {

            AppUtils.logDebug("Favorites", "Updating favorites");
            final LoadingDialog progressUpdateDialog = new LoadingDialog(act,
                    R.style.Theme_ProgressDialogStyle,
                    R.string.updating_favorites);
            progressUpdateDialog.show();

            // When offline, refreshFavorites calls this runnable at once, so the dialog closes and
            // the version is marked updated even though nothing was downloaded.
            refreshFavorites(act, query, new Runnable() {
                @Override
                public void run() {

                    // The caller's runnable runs before the dialog is dismissed and before the
                    // version is recorded.
                    postUpdateFavs.run();

                    // Dismissing a dialog whose activity is finishing can fail, hence both checks.
                    if (progressUpdateDialog.isShowing() && !act.isFinishing()) {
                        progressUpdateDialog.dismiss();
                    }

                    markVersionUpdated(act);
                }
            });

        }
    }

    /**
     * Cleans favorites JSON objects from memory and from storage
     */
    static void clearFavorites(Context context, String query, Runnable run) {

        // Removes both JSON keys, sets the count to 0 and commits synchronously inside LOCK, then
        // shows a toast and calls run on the calling thread, which must be the UI thread for
        // Toast.makeText.
        AppUtils.logInfo("Favorites", "clearFavorites");
        synchronized (LOCK) {
            SharedPreferences prefs = getFavsPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("favoritesJSON");
            editor.remove("favoritesJSONP");
            editor.putInt("favs_count", 0);
            editor.commit();

            Toast.makeText(context, R.string.favorites_cleared, Toast.LENGTH_SHORT).show();

            cachedFavsArray = null;
            cachedFavsIds = null;
            run.run();
        }
    }

    /**
     * Re-reads and re-parses "favoritesJSONP" on every call, so calling it in a loop, as
     * refreshFavoritesFromJson does, parses the list once per entry.
     */
    private static boolean isFavoriteInList(String id, Context context) {
        AppUtils.logInfo("Favorites", "isFavoriteParalel");
        LinkedList<String> arr = getFavsIdList(context);

        for (int i = 0; i < arr.size(); i++) {
            try {
                if (id.equals(arr.get(i))) {
                    return true;
                }
            } catch (Exception e) {
                AppUtils.logError("Favorites", "error parsing ArrayList<String> array " + arr);
                AppUtils.printStackTrace(e);
            }
        }
        return false;
    }

    public static boolean isFavorite(String id, Context context) {

        // Checks membership in the JSON objects, not in the id list; id must be non-null because
        // equals is called on it.
        JSONArray json_array = getFavsArray(context);
        if (json_array != null) {
            if (json_array.length() > 0) {
                for (int i = 0; i < json_array.length(); i++) {
                    try {
                        if (id.equals(json_array.getJSONObject(i).getString("effid"))) {
                            System.nanoTime();
                            return true;
                        }
                    } catch (Exception e) {
                        AppUtils.logError("Favorites", "error parsing json array " + json_array);
                        AppUtils.printStackTrace(e);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Joins with commas and no trailing separator, for example ["12","7"] becomes "12,7" and an
     * empty list becomes ""; this is the format parseIdList reads back.
     */
    private static String listToString(LinkedList<String> string) {
        AppUtils.logInfo("Favorites", "ArrayList_toString");

        String str = "";
        if (string.size() == 0) {
            AppUtils.logInfo("Favorites", "size 0");
            str = "";
        } else {
            AppUtils.logInfo("Favorites", "size > ");

            str = string.get(0);
            for (int i = 1; i < string.size(); i++) {
                str += "," + string.get(i);
            }
        }
        return str;
    }

    /**
     * Splits on commas, trims each piece, keeps only pieces that Integer.parseInt accepts, and
     * drops later duplicates; for example " 12, 7,abc,12" yields ["12","7"].
     */
    private static LinkedList<String> parseIdList(String string) {
        try {
            AppUtils.logInfo("Favorites", "ArrayList_parser");
            LinkedList<String> arr;
            // String.split drops trailing empty strings, so "5,8," gives two pieces, while ""
            // gives a single empty piece that the check below skips.
            arr = new LinkedList<String>(Arrays.asList(string.split(",")));
            LinkedList<String> list = new LinkedList<String>();

            AppUtils.logInfo("Favorites", "!" + listToString(arr) + "!");

            try {
                for (String aux : arr) {
                    // The empty check runs before trim, so a piece of spaces passes it, trims to
                    // "", fails parseInt and is dropped by the catch below.
                    if (!aux.equals("")) {
                        try {

                            aux = aux.trim();

                            // The parsed value is discarded; the call only rejects non-numeric ids
                            // and ids outside the int range, such as 2147483648.
                            Integer.parseInt(aux);

                            // contains scans the whole list, so deduplication costs time quadratic
                            // in the number of ids.
                            if (!list.contains(aux)) {
                                list.add(aux);
                            }
                        } catch (NumberFormatException e) {
                            AppUtils.logError("Favorites", "NOT INT");
                            AppUtils.printStackTrace(e);
                        }
                    }
                }
            } catch (Exception e) {
                AppUtils.printStackTrace(e);
            }

            // Both branches give an empty list when no piece survives, so callers never receive
            // null.
            if (arr.size() == 0) {
                return new LinkedList<String>();
            } else {
                return list;
            }

        } catch (NullPointerException e) {
            AppUtils.printStackTrace(e);
            return new LinkedList<String>();
        }
    }

    /**
     * Returns the given sub-directory of the app's files directory, creating it if needed
     * @return the directory, or null if it can not be written
     */
    public static File getFavsSubdir(Context c, String dirname) {

        // When the base directory is null, the method returns null without creating anything.
        File dir = AppUtils.getExternalFilesDir(c);

        if (dir != null) {
            File file = new File(dir.getAbsolutePath() + "/" + dirname + "/");

            AppUtils.logDebug("Favorites", "get fav" + dirname + " dir " + file.getAbsolutePath());

            if (file != null) {
                if (!file.exists()) {
                    AppUtils.logDebug("Favorites", "mkdirs");

                    // mkdirs also creates any missing parent directories; its result is not
                    // checked, because the exists and canWrite test below decides the outcome.
                    file.mkdirs();
                }
                // The directory is returned only when it exists and is writable; in every other
                // case the result is null.
                if (file.exists() && file.canWrite()) {
                    AppUtils.logDebug("Favorites", "fav" + dirname + " dir exists and is writable");
                    return file;
                } else {
                    AppUtils.logDebug("Favorites", "fav" + dirname + " nop, downloading");
                }
            }
        }
        return null;
    }

    /**
     * @return number of Favorites in the json object
     */
    public static int countFavorites(Context context) {
        // Counts the objects in the JSON "data" array; the second getFavsArray call is served from
        // the cache filled by the first.
        JSONArray favsArray = getFavsArray(context);

        if (favsArray != null) {
            return getFavsArray(context).length();
        }
        return 0;
    }

    /**
     * Empty means no JSON objects are stored, whatever "favoritesJSONP" or "favs_count" hold.
     */
    public static boolean isFavsEmpty(Context context) {
        AppUtils.logInfo("Favorites", "isEmptyFavs: " + (countFavorites(context) == 0));
        return countFavorites(context) == 0;
    }

    /**
     * Adds a Favorite to the JSON Array
     * @param id id of the effect to add to favs
     */
    public static void addFavorite(final String id, final Activity act,
                                   final String query, final Runnable run) {

        // Nothing happens when the activity is null or the id is already in the JSON; otherwise a
        // new thread fetches the object and writes it, and run is posted to the UI thread only
        // after a successful write path.
        if (act != null) {

            // The lock covers only the check and setup; the network fetch runs on the new thread
            // outside it.
            synchronized (LOCK) {

                AppUtils.logInfo("Favorites", "addFavorite");

                // The check reads "favoritesJSON", not the id list. The stored favorites are read
                // on the worker thread after the fetch and written back with the new entry.
                if (!isFavorite(id, act)) {
                    final SharedPreferences prefs = getFavsPrefs(act);
                    final SharedPreferences.Editor editor = prefs.edit();

                    AppUtils.logDebug("Favorites", " id " + id);

                    // The analytics event is sent before the download, so it is recorded even when
                    // the fetch later fails.
                    AnalyticsUtils.sendEvent(act, "item", "favorite", id);

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {

                            // When offline, only a toast is shown: nothing is written and run is
                            // not called.
                            if (InternetUtils.isNetworkAvailable(act)) {
                                JSONObject json_object = null;
                                try {
                                    // fetchFavJson already returns null on network or parse
                                    // failure; this catch also covers errors thrown while building
                                    // the request.
                                    json_object = fetchFavJson(id, act, query);
                                } catch (OutOfMemoryError | Exception e1) {
                                    AppUtils.logError("Favorites", "Error in adding value with id " + id);
                                    AppUtils.printStackTrace(e1);
                                }

                                // Taking LOCK again keeps the read, change and write of both keys
                                // from interleaving with removeFavorite or clearFavorites.
                                synchronized (LOCK) {
                                    // A missing key defaults to an object with an empty "data"
                                    // array, so accumulate below has an array to append to.
                                    JSONObject json = AppUtils.parseJson(prefs
                                            .getString("favoritesJSON", "{ \"data\":[ ] }"));
                                    LinkedList<String> arrayList = parseIdList(
                                            prefs.getString("favoritesJSONP", ""));
                                    String json_final_str = null;
                                    try {

                                        JSONObject json_final;
                                        if (json == null) {
                                            json_final = AppUtils.parseJson("{ \"data\":[ ] }");
                                        } else {
                                            json_final = json;
                                        }

                                        // If the fetch fails, the id is left out, but both keys and
                                        // favs_count are still written from the stored values.
                                        if (json_object == null || id == null || id.equals("")) {
                                            showToast(act, R.string.error_short);
                                        } else {
                                            if (json_final != null) {
                                                // On Android's org.json, accumulate appends to an
                                                // existing "data" array; without a mapping it would
                                                // store the object itself instead of an array.
                                                json_final.accumulate("data", json_object);
                                            }
                                            // No duplicate check is needed here, because
                                            // parseIdList drops repeated ids on the next read.
                                            arrayList.add(id);
                                        }

                                        if (json_final != null) {
                                            json_final_str = json_final.toString();
                                        }

                                    } catch (OutOfMemoryError | Exception e1) {
                                        AppUtils.logError("Favorites", "Error in adding value with id " + id);
                                        AppUtils.printStackTrace(e1);
                                        showToast(act, R.string.error_short);
                                    }
                                    String arr_to_str = listToString(arrayList);
                                    // All three keys are written together, and only when the JSON
                                    // string was produced, so a failed serialisation leaves the
                                    // stored favorites unchanged.
                                    if (editor != null && json_final_str != null) {

                                        editor.putString("favoritesJSON", json_final_str);
                                        editor.putString("favoritesJSONP",
                                                arr_to_str != null ? arr_to_str : "");
                                        // The count follows the id list size, which includes the
                                        // new id only if the fetch succeeded.
                                        editor.putInt("favs_count", arrayList.size());

                                        AppUtils.logInfo("Favorites", arr_to_str != null ? arr_to_str : "");
                                        // apply saves asynchronously, but the in-memory
                                        // preferences change at once, so reads right after see the
                                        // new values.
                                        editor.apply();
                                    }

                                    cachedFavsArray = null;
                                    cachedFavsIds = null;
                                }

                                if (run != null) {
                                    // run is posted to the UI thread because this code runs on the
                                    // worker thread.
                                    act.runOnUiThread(run);
                                }


                            } else {
                                showToast(act, R.string.internet_action);
                            }
                       }
                    };

                    Thread thread = new Thread(r);
                    thread.start();

                }

            }

        }

    }

    public static void removeFavorite(String id, Context context) {

        synchronized (LOCK) {

            AppUtils.logInfo("Favorites", "removeFavorite");
            // The parsed array may be the cached instance; it is only read here, and a new array
            // is built for the result.
            JSONArray json_array = getFavsArray(context);
            JSONArray new_json_array = new JSONArray();
            JSONObject json = null;

            SharedPreferences prefs = getFavsPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            LinkedList<String> arr = parseIdList(prefs.getString("favoritesJSONP", ""));

            try {
                // LinkedList.remove(Object) removes the first equal element; the list has no
                // duplicates after parseIdList, so the id is removed completely.
                arr.remove(id);
            } catch (Exception e) {
                AppUtils.logError("Favorites", "error parsing favorites array");
                AppUtils.printStackTrace(e);
            }

            for (int i = 0; i < json_array.length(); i++) {
                try {

                    // Entries whose effid differs are copied; an entry without "effid" throws, is
                    // caught below, and is left out of the new array.
                    if (json_array.getJSONObject(i) != null &&
                            !id.equals(json_array.getJSONObject(i).getString("effid"))) {
                        new_json_array.put(json_array.getJSONObject(i));
                    }

                    // json is assigned only inside the loop, so when the stored array is empty it
                    // stays null and nothing is written below.
                    json = new JSONObject();
                    json.put("data", new_json_array);

                } catch (JSONException e) {
                    AppUtils.logError("Favorites", "error parsing json array");
                    AppUtils.printStackTrace(e);
                }
            }

            if (editor != null) {
                if (json != null) {
                    String arr_to_str = null;
                    arr_to_str = listToString(arr);

                    editor.putString("favoritesJSON", json.toString());
                    editor.putString("favoritesJSONP", arr_to_str != null ? arr_to_str : "");
                    // The count is taken from the id list, not from the rebuilt JSON array.
                    editor.putInt("favs_count", arr.size());

                    AppUtils.logInfo("Favorites", arr_to_str != null ? arr_to_str : "");
                    // commit saves synchronously, so the change is on disk before the caller
                    // continues.
                    editor.commit();

                    cachedFavsArray = null;
                    cachedFavsIds = null;
                }
            }
        }
    }

    /**
     * @param context application's context
     * @return array with the favorites Json objects
     */
    public static JSONArray getFavsArray(Context context) {

        // Returns the cached array while it is set, so callers share one instance until the next
        // write drops it.
        AppUtils.logInfo("Favorites", "getFavsArray");

        // Speed up getting favorites
        if (cachedFavsArray != null) {
            AppUtils.logInfo("Favorites", "cache favArray");
            return cachedFavsArray;
        }

        JSONArray favArray = null;
        if (context != null) {
            JSONObject json = getFavsDict(context);
            try {
                // A stored object without a "data" array throws JSONException, which is logged,
                // and the method returns null.
                favArray = json.getJSONArray("data");
                cachedFavsArray = favArray;
                return favArray;
            } catch (JSONException e) {
                AppUtils.logError("Favorites", "Error in getting JSON " + json.toString());
                AppUtils.printStackTrace(e);

            }
        }
        return null;
    }

    /**
     * @param context application's context
     * @return list with the favorite effect ids
     */
    private static LinkedList<String> getFavsIdList(Context context) {
        // Not cached: every call reads "favoritesJSONP" and runs parseIdList; a null context gives
        // null.
        AppUtils.logInfo("Favorites", "getFavsDictParalel");
        LinkedList<String> list;
        if (context != null) {
            SharedPreferences prefs = getFavsPrefs(context);
            String favs = prefs.getString("favoritesJSONP", "");

            list = parseIdList(favs);

            return list;
        }
        return null;
    }

    public static JSONObject getFavsDict(Context context) {
        AppUtils.logInfo("Favorites", "getFavsDict");

        // Parses the stored string on every call; only getFavsArray caches its result.
        return AppUtils.parseJson(getFavsJsonString(context));
    }

    public static String getFavsJsonString(Context context) {
        AppUtils.logInfo("Favorites", "favoritesJSON");

        if (context != null) {
            synchronized (LOCK) {
                SharedPreferences prefs = getFavsPrefs(context);
                // A missing key yields an object with an empty "data" array, so a first run counts
                // as zero favorites instead of failing.
                return prefs.getString("favoritesJSON", "{ \"data\":[ ] }");
            }
        }
        return null;
    }

    /**
     * Downloads the favorite with the given id and returns its first data object
     */
    public static JSONObject fetchFavJson(String id, Context context, String query) {

        // Performs a blocking download with URL.getContent, so it must run off the main thread;
        // addFavorite calls it on its own thread and the refresh task calls it in doInBackground.
        AppUtils.logInfo("Favorites", "getJSON");

        AppUtils.logDebug("Favorites", "query " + query + id + "?lang=" + AppUtils.getLanguageCode(context));

        String offline = "";

        // For packages with this prefix the request gets an extra offline flag as a second query
        // parameter.
        if (context.getPackageName().startsWith("com.superphoto")) {
            offline = "&offline=true";
        }

        // The URL is the query, then the id, then the language, for example query "Q", id "42" and
        // language "en" give "Q42?lang=en".
        String url = query + id + "?lang=" + AppUtils.getLanguageCode(context) + offline;

        BufferedReader r = null;
        String response = "";

        try {
            InputStream is = (InputStream) new URL(url).getContent();
            r = new BufferedReader(new InputStreamReader(is));

        } catch (OutOfMemoryError | Exception e1) {
            AppUtils.logError("Favorites", "Error getting xml for fav id " + id);
            AppUtils.printStackTrace(e1);
        }

        if (r != null) {
            StringBuilder total = new StringBuilder();

            String line;
            try {
                // Lines are joined without newlines, which is harmless for JSON, whose whitespace
                // does not matter.
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
            } catch (OutOfMemoryError | IOException e1) {
                AppUtils.logError("Favorites", "Error in reading xml from fav id " + id);
            } finally {
                try {
                    r.close();
                } catch (IOException e) {
                    AppUtils.logError("Favorites", "Error in closing r");
                }
            }
            // If reading fails midway, the partial text is parsed, which usually makes
            // parseFavJson return null.
            response = total.toString();
        }
        // When the connection could not be opened, response stays "" and parsing yields null.
        return parseFavJson(response);
    }

    /**
     * Returns the first element of "data"; an empty array makes get(0) throw JSONException, and
     * text that cannot be parsed leaves object null and raises the caught NullPointerException, so
     * both cases return null.
     */
    private static JSONObject parseFavJson(String json_one) {
        AppUtils.logInfo("Favorites", "getJSONObject");

        AppUtils.logDebug("Favorites", " json " + json_one);
        JSONObject object = AppUtils.parseJson(json_one);
        try {
            return (JSONObject) object.getJSONArray("data").get(0);
        } catch (JSONException e) {
            AppUtils.logError("Favorites", "Error in getting JSON " + json_one.toString());
            AppUtils.printStackTrace(e);
        } catch (NullPointerException e) {
            AppUtils.logError("Favorites", "Null pointer " + json_one.toString());
            AppUtils.printStackTrace(e);
        }
        return null;
    }

    // ----------------------------------------------------------------
    // UI for backup / restore / erase
    // ----------------------------------------------------------------

    @SuppressLint("NewApi")
    public static void showRestoreDialog(final Activity act, final String query,
                                         final Runnable run, final SwipeRefreshLayout swipe,
                                         final int theme) {
        // Shows no dialog: it turns on the swipe indicator and starts the restore at once.
        AppUtils.logInfo("Favorites", "RestoreFavs_showDialogSure");
        if (act != null) {
            swipe.setRefreshing(true);
            restoreFavorites(act, query, run);
        }
    }

    @SuppressLint("NewApi")
    public static void showBackupDialog(final Activity act, final String query,
                                        final Runnable run, final SwipeRefreshLayout swipe,
                                        final int theme) {
        AppUtils.logInfo("Favorites", "SaveFavs_showDialogSure");
        if (act != null) {
            AlertDialog.Builder dialog;
            // A theme of 0 means the builder's default theme is used.
            if (theme != 0) {
                dialog = new AlertDialog.Builder(act, theme);
            } else {
                dialog = new AlertDialog.Builder(act);
            }

            AlertDialog alertDialog = dialog.setIcon(R.drawable.alert_icon)
                    .setTitle(act.getString(R.string.backup_favorites))
                    .setCancelable(true)
                    .setMessage(act.getString(R.string.favorites_backup_dialog))
                    .setPositiveButton(R.string.backup,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The swipe indicator is turned on here and not turned off in
                                    // this class.
                                    swipe.setRefreshing(true);
                                    // Backup favorites
                                    backupFavorites(act, query, run);
                                }
                            })
                    .setNegativeButton(act.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // cancel closes the dialog without starting a backup.
                                    dialog.cancel();
                                }
                            }).create();
            alertDialog.show();
        }
    }

    @SuppressLint("NewApi")
    public static void showClearDialog(final Activity act, final String query, final Runnable run,
                                       final int theme) {
        // Clearing happens only when the user confirms, through clearFavorites on the UI thread.
        AppUtils.logInfo("Favorites", "clearFavs_showDialogSure");
        if (act != null) {
            AlertDialog.Builder dialog;
            if (theme != 0) {
                dialog = new AlertDialog.Builder(act, theme);
            } else {
                dialog = new AlertDialog.Builder(act);
            }

            dialog.setIcon(R.drawable.alert_icon)
                    .setTitle(act.getString(R.string.clear_favorites))
                    .setCancelable(true)
                    .setMessage(act.getString(R.string.erase_favorite_message))
                    .setPositiveButton(R.string.erase,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    FavoritesManager.clearFavorites(act, query, run);
                                }
                            })
                    .setNegativeButton(act.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                // The negative button does nothing extra; AlertDialog closes
                                // itself after a button click.
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).create().show();
        }
    }

    // -----------------------------------------------
    // Favorites refresh
    // -----------------------------------------------

    protected static class FavoritesRefreshTask extends AsyncTask<String, Void, Void> {

        /**
         * Favorite ids to refresh; restored to the original list if the connection fails
         */
        LinkedList<String> favIds;

        /**
         * Context used for preferences, network checks and toasts
         */
        WeakReference<Context> contextRef;

        /**
         * query text for fetching a favorite in the backend
         */
        String query;

        /**
         * Runnable to call at post execute
         */
        Runnable postRunnable;

        /**
         * Object to be filled and populating the favorites json
         */
        final JSONObject backupJson = new JSONObject();

        /**
         * The id snapshot is taken here, on the calling thread, so ids merged into the list before
         * construction are included and later changes are not.
         */
        public FavoritesRefreshTask(Context c, String q, Runnable run) {
            AppUtils.logInfo("Favorites", "AsyncRestoreFromArrayList");

            this.favIds = getFavsIdList(c);
            // A weak reference keeps a running task from holding the activity in memory; once it
            // has been collected, get() returns null and the preferences write in doInBackground
            // is skipped.
            this.contextRef = new WeakReference<>(c);
            this.query = q;
            this.postRunnable = run;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // onPostExecute already runs on the UI thread; postRunnable runs only when the context
            // is still an Activity, so with an application context it never runs.
            if (contextRef.get() instanceof Activity) {
                ((Activity) contextRef.get()).runOnUiThread(postRunnable);
            }

        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                // Putting an empty array under "data" first means every later accumulate appends
                // to it, and a list with no ids still stores { "data": [] }.
                backupJson.accumulate("data", new JSONArray());
            } catch (JSONException e) {
                AppUtils.printStackTrace(e);
            }

            boolean error = false;

            // Copies the ids before the loop removes failed ones, so they can be put back if the
            // connection drops.
            LinkedList<String> arr_orig = new LinkedList<>(favIds);

            if (favIds != null) {
                for (int i = 0; i < favIds.size(); i++) {
                    try {
                        String id = favIds.get(i);
                        // The network is checked before each id; once it fails, every remaining id
                        // is skipped and marked as an error.
                        if (InternetUtils.isNetworkAvailable(contextRef.get())) {
                            JSONObject json_object = fetchFavJson(id, contextRef.get(), query);
                            // For example, with ids [3, 5, 8] and a failed fetch for 5, index 1 is
                            // removed, i drops back to 0, and the loop's i++ moves on to 8 at
                            // index 1.
                            if (json_object == null || id == null || id.equals("")) {
                                // i'll delete this fav
                                favIds.remove(i);
                                // the next id moved into this index
                                i--;
                            } else {
                                // i'll keep this fav
                                backupJson.accumulate("data", json_object);
                            }
                        } else {
                            // problem with connection
                            error = true;
                        }

                    } catch (JSONException e) {
                        AppUtils.logError("Favorites", "error parsing json array");
                        AppUtils.printStackTrace(e);
                    }

                }
            }

            // On a connection error every original id is kept, while favoritesJSON receives only
            // the objects fetched before the failure.
            if (error) {
                showToast(contextRef.get(), R.string.internet_action);
                favIds = arr_orig;
            }

            SharedPreferences prefs = getFavsPrefs(contextRef.get());
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The whole JSON key is replaced by freshly downloaded objects, in id-list
                    // order, dropping anything that was stored before.
                    editor.putString("favoritesJSON", backupJson.toString());
                    editor.putString("favoritesJSONP", listToString(favIds));
                    // The count follows the id list written next to it, so ids whose fetch failed
                    // are excluded unless the connection dropped.
                    editor.putInt("favs_count", favIds.size());

                    AppUtils.logInfo("Favorites", backupJson.toString());
                    // commit is used because this runs on a background thread, where a blocking
                    // write does not hold up the UI.
                    editor.commit();

                    cachedFavsArray = null;
                    cachedFavsIds = null;
                }
            }

            return null;
        }

    }
}
