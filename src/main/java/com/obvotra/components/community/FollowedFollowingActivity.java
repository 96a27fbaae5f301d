/*
 * Lists users fetched from a community server and opens a profile when one is tapped. onCreate
 * sets the title and RESULT_OK at once, then load reads the URL from getListUrl, fetches and
 * parses it on a background thread and hands the users to showUsers on the UI thread. getServer,
 * getListUrl and getListTitle are what a subclass overrides to list other users in the same
 * layout; here they choose followers or followed users by the "activity_mode" extra. UserAdapter
 * draws each row as a username and an avatar.
 */
package com.obvotra.components.community;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.activities.TrackedActivity;

import java.util.List;

/**
 * The users who follow a user (extra "activity_mode" 2) or whom the user follows (mode 1); extra
 * "profile_id" is the user, "profile_server" the server that holds the user. A tap opens a
 * profile.
 */
public class FollowedFollowingActivity extends TrackedActivity {

    private ListView listView;
    private View progressView;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getListTitle());
        listView = (ListView) findViewById(R.id.user_list);
        progressView = findViewById(R.id.user_list_progress);
        emptyView = findViewById(R.id.user_list_empty);
        // The result is OK however the screen is left.
        setResult(RESULT_OK);
        load();
    }

    /**
     * The server of the list: the intent's "profile_server", else the app's.
     */
    protected String getServer() {
        String server = getIntent().getStringExtra("profile_server");
        return server != null ? server : CommunityUtils.serverUrl(this);
    }

    protected String getListUrl() {
        // A missing "profile_id" gives 0, which is still put into the URL.
        int userId = getIntent().getIntExtra("profile_id", 0);
        // Only mode 1 lists followed users; mode 2, a missing extra or any other value lists
        // followers.
        if (getIntent().getIntExtra("activity_mode", 2) == 1) {
            return CommunityUtils.followingUrl(getServer(), userId);
        }
        return CommunityUtils.followersUrl(getServer(), userId);
    }

    protected int getListTitle() {
        return getIntent().getIntExtra("activity_mode", 2) == 1 ? R.string.following : R.string.followers;
    }

    private void load() {
        progressView.setVisibility(View.VISIBLE);
        // The URL is read on the UI thread, before the worker thread starts.
        final String url = getListUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The fetch and the parse both run on this worker thread; a null or empty result
                // later shows the empty view.
                final List<CommunityAuth.User> users = CommunityUtils.parseUserList(
                        CommunityUtils.fetchWithAccessToken(FollowedFollowingActivity.this, null, url, CommunityUtils.NO_DELAY, false));
                // Views may only be touched on the UI thread, so the users go back there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showUsers(users);
                    }
                });
            }
        }).start();
    }

    private void showUsers(final List<CommunityAuth.User> users) {
        progressView.setVisibility(View.GONE);
        // A failed fetch and an empty list are shown alike.
        if (users == null || users.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        listView.setAdapter(new UserAdapter(this, users));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list the adapter holds, so it maps straight to a user.
                CommunityAuth.User user = users.get(position);
                CommunityUtils.openUserProfile(FollowedFollowingActivity.this, user.id, user.username);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A row per user: avatar and username.
     */
    private static class UserAdapter extends ArrayAdapter<CommunityAuth.User> {
        private final Activity activity;

        UserAdapter(Activity activity, List<CommunityAuth.User> users) {
            super(activity, R.layout.user_list_item, users);
            this.activity = activity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one, else inflates a new one; either way
            // the name and avatar are set again.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(activity).inflate(R.layout.user_list_item, parent, false);
            CommunityAuth.User user = getItem(position);
            ((TextView) row.findViewById(R.id.user_list_name)).setText(user.username);
            CommunityUtils.loadProfileAvatar(activity, user.avatar, user.avatarVersion,
                    (ImageView) row.findViewById(R.id.user_list_avatar), false);
            return row;
        }
    }
}
