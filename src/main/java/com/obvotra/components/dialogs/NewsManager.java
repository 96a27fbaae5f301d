/*
 * Fetches news items from the server and shows each new one as a dialog. fetchNews stores the
 * context, the preference editor and the last-read news id in fields, then starts an AsyncTask
 * that reads those fields later. The background step downloads the language-specific news JSON
 * through CachedDownloader and keeps only items aimed at this app. Back on the UI thread, each
 * item newer than the stored id and less than seven days old gets a dialog chosen by its type. The
 * highest id seen is then saved, so those items are not shown again.
 */
package com.obvotra.components.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;

import com.obvotra.components.R;
import com.obvotra.components.network.CachedDownloader;
import com.obvotra.components.network.ServerConfig;
import com.obvotra.components.utils.AppUtils;

public class NewsManager {

    /**
     * Created in fetchNews from the default preferences and committed in showNews once the task
     * has finished.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Highest news id already handled, or 0 when the preference key is absent; items whose id is
     * not greater than this are never shown.
     */
    private int lastReadNewsId;
    /**
     * Context from the most recent fetchNews call; the task uses it to build dialogs, read
     * resources and start the view intent.
     */
    private Context context;

    /**
     * Positive button opens follow_url through UrlClickListener; the cancel button has a null
     * listener, so it only closes the dialog.
     */
    private void showUpdateDialog(String title, String message, String follow_url) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.Theme_AlertDialogStyle);
        dialog.setTitle(title);
        dialog.setMessage(message);

        dialog.setPositiveButton("Google Play", new UrlClickListener(follow_url));

        dialog.setNegativeButton(context.getString(R.string.cancel), null);
        AlertDialog newsDialog = dialog.create();
        newsDialog.show();
    }

    /**
     * Same layout as the update dialog, but the positive button label comes from the ok_normal
     * string resource.
     */
    private void showInfoDialog(String title, String message, String follow_url) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.Theme_AlertDialogStyle);
        dialog.setTitle(title);
        dialog.setMessage(message);

        dialog.setPositiveButton(context.getString(R.string.ok_normal), new UrlClickListener(follow_url));

        dialog.setNegativeButton(context.getString(R.string.cancel), null);
        AlertDialog newsDialog = dialog.create();
        newsDialog.show();

    }

    /**
     * Used for any type other than "update" or "info": one neutral OK button that opens
     * follow_url, and no cancel button.
     */
    private void showOtherDialog(String title, String message, String follow_url) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.Theme_AlertDialogStyle);
        dialog.setTitle(title);
        dialog.setMessage(message);

        dialog.setNeutralButton(context.getString(R.string.ok_normal), new UrlClickListener(follow_url));
        AlertDialog newsDialog = dialog.create();
        newsDialog.show();
    }

    public void fetchNews(Context context) {
        this.context = context;

        // Uses the application context, so the same default preferences file is read whichever
        // context the caller passes.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
        prefsEditor = prefs.edit();
        lastReadNewsId = prefs.getInt("lastReadedNew", 0);
        AppUtils.logDebug("News", "last news id " + lastReadNewsId);

        String locale = AppUtils.getLanguageCode(context);
        // For language code "de" this gives "<server>/json/news/1?lang=de"; the server base comes
        // from ServerConfig.
        String url = ServerConfig.getServerUrl(context) + "/json/news/1?lang=" + locale;

        NewsFetchTask task = new NewsFetchTask();
        // The URL reaches doInBackground as params[0].
        task.execute(new String[]{url});
    }

    /**
     * Raw AsyncTask, so parameters and result are typed as Object and cast in doInBackground and
     * onPostExecute.
     */
    private class NewsFetchTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // execute was given a String[] directly, so the varargs array really is a String[] and
            // the cast succeeds.
            return loadNews((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // If the context's window is gone, showing a dialog throws BadTokenException; catching
            // it also skips the preference update, so the items are offered again on the next
            // fetch.
            try {
                showNews((List<NewsItem>) result);
            } catch (WindowManager.BadTokenException e) {
                AppUtils.printStackTrace(e);
            }
        }

        /**
         * Never returns null: a failed or empty download, or a missing "data" array, gives an
         * empty list, and a bad entry skips only that entry.
         */
        protected List<NewsItem> loadNews(String... urls) {
            List<NewsItem> news = new LinkedList<>();
            // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, passed to CachedDownloader as the
            // cache lifetime.
            Long ttl = 24 * 60 * 60 * 1000L;
            CachedDownloader downloader = new CachedDownloader(context);
            String response = downloader.download(urls[0], ttl);
            if (response!=null && !response.equals("")) {
                try {
                    JSONArray thenews = AppUtils.parseJsonStrict(response).getJSONArray("data");
                    for (int i = 0; i < thenews.length(); i++) {
                        try {
                            // "id" is required and getString throws if it is missing; every other
                            // field uses optString, which gives "" when the key is absent.
                            String id = thenews.getJSONObject(i).getString("id");
                            String creation = thenews.getJSONObject(i).optString("created_at");
                            String type = thenews.getJSONObject(i).optString("type_message");
                            String title = thenews.getJSONObject(i).optString("title");
                            String message = thenews.getJSONObject(i).optString("message");
                            String follow = thenews.getJSONObject(i).optString("follow_url");
                            String target = thenews.getJSONObject(i).optString("target");
                            String other = thenews.getJSONObject(i).optString("other");

                            if (isTargeted(target))
                                news.add(new NewsItem(id, creation, type, title, message, follow, target, other));

                        } catch (JSONException e) {
                            AppUtils.logError("json", "JSON ERROR");
                            AppUtils.printStackTrace(e);
                        }
                    }
                } catch (JSONException e) {
                    AppUtils.logError("OtherApps", "JSONException");
                    AppUtils.printStackTrace(e);
                }
            }
            return news;
        }

        /**
         * Runs on the UI thread. The maximum covers every item in the list, including items
         * skipped as expired or not newer, so all of them count as read. For example, with stored
         * id 5 and items 6 and 8, both are handled and 8 is saved. Each id must parse as a decimal
         * int.
         */
        protected void showNews(List<NewsItem> news) {
            int id_max_new_readed = 0;
            for (NewsItem news_item : news) {
                id_max_new_readed = Math.max(Integer.parseInt(news_item.id), id_max_new_readed);
                handleItem(news_item);
            }
            // The value is written only when it goes up, so an empty list leaves the stored id as
            // it was.
            if (id_max_new_readed > lastReadNewsId) {
                prefsEditor.putInt("lastReadedNew", id_max_new_readed);
                prefsEditor.commit();
            }
        }

        private void handleItem(NewsItem news_item) {
            if ((Integer.parseInt(news_item.id) > lastReadNewsId) && !isExpired(news_item.creationTime)) {
                if (isTargeted(news_item.target)) {
                    // A missing type is "" and falls through to the generic dialog. An "update"
                    // item is shown only when its "other" field holds a version above the
                    // installed one.
                    if (news_item.type.equals("update")) {
                        if (isNewerVersion(news_item.other))
                            showUpdateDialog(news_item.title, news_item.message, news_item.followUrl);
                    } else if (news_item.type.equals("info")) {
                        showInfoDialog(news_item.title, news_item.message, news_item.followUrl);
                    } else {
                        showOtherDialog(news_item.title, news_item.message, news_item.followUrl);
                    }
                }
            }
        }

        // A news item expires seven days after its creation date; unparsable dates count as expired.
        private boolean isExpired(String creation_time) {
            try {
                SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yy", Locale.US);
                Date creation_date = dateformat.parse(creation_time);
                Date current_date = new Date();
                Calendar c = Calendar.getInstance();
                c.setTime(creation_date);
                c.add(Calendar.DATE, 7);
                Date expiration_date = c.getTime();
                // An item whose expiry equals the current time still counts as live. Parsed dates
                // are local midnight, so an item stays live until 00:00 of the seventh day after
                // its creation date.
                if (expiration_date.compareTo(current_date) >= 0) {
                    return false;
                }
            } catch (ParseException e) {
                AppUtils.printStackTrace(e);
            }
            return true;
        }

        private boolean isTargeted(String targets) {
            StringTokenizer st = new StringTokenizer(targets, ",");
            String current_app = context.getString(R.string.package_name);
            current_app = current_app.substring(current_app.lastIndexOf('.') + 1);

            boolean z;
            while (st.hasMoreElements()) {
                String on_target = (String) st.nextElement();
                if (on_target.equals("all") || on_target.equals("android") || on_target.equals(current_app + "@android")) {
                    z = true;
                    return z;
                }
            }
            z = false;
            return z;
        }

        /**
         * Both versions go through AppUtils.parseVersionFloat. If either lookup or parse fails,
         * both reset to 0, the comparison is false and no update dialog appears. Parsed values of
         * 2.1 against 2.0 return true.
         */
        private boolean isNewerVersion(String version) {
            Float new_version = 0f;
            Float installed_version = 0f;
            try {

                new_version = AppUtils.parseVersionFloat(version);
                installed_version = AppUtils.parseVersionFloat(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);

            } catch (PackageManager.NameNotFoundException e) {
                new_version = 0f;
                installed_version = 0f;
                AppUtils.printStackTrace(e);
            } catch (NumberFormatException f) {
                new_version = 0f;
                installed_version = 0f;
                AppUtils.printStackTrace(f);
            }
            Boolean z = false;
            if (new_version > installed_version) {
                z = true;
            }
            return z;
        }
    }
    /**
     * Opens the stored URL with ACTION_VIEW. With a null or empty URL the click does nothing
     * beyond the dialog's own dismissal.
     */
    private class UrlClickListener implements DialogInterface.OnClickListener {

        String url;

        public UrlClickListener(String follow) {
            this.url = follow;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent viewLaunch = new Intent("android.intent.action.VIEW");

            if (url != null && !url.equals("")) {

                Uri uri = Uri.parse(url);
                viewLaunch.setData(uri);
                context.startActivity(viewLaunch);
            }
        }

    }
    /**
     * Holds one entry's fields as raw strings; id is parsed to an int only where it is compared.
     */
    private class NewsItem {
        String id;
        String creationTime;
        String type;
        String title;
        String message;
        String followUrl;
        String target;
        String other;

        public NewsItem(String id, String creation, String type, String title, String message, String follow, String target, String other) {
            this.id = id;
            this.creationTime = creation;
            this.type = type;
            this.title = title;
            this.message = message;
            this.followUrl = follow;
            this.target = target;
            this.other = other;
        }
    }
}
