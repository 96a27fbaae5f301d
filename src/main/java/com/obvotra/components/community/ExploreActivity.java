/*
 * Shows a paged list of community creations read from a server URL, under the title in the
 * intent's "title" extra, inside CommunityActivity. CreationsFragment takes its url from the "url"
 * argument or from search, which builds a search URL and reloads. load first releases any old
 * adapter, then builds a CreationListAdapter in explore mode that shows the empty view when the
 * list is empty or fails. The adapter is paused on pause, given the current activity again on
 * resume and released on destroy, and on pause any pending like is pushed through the fragment's
 * handler.
 */
package com.obvotra.components.community;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obvotra.components.R;

/**
 * The creations of a list of the community server (extra "url": a hashtag search, the refilters of
 * a creation ...) under the title of extra "title".
 */
public class ExploreActivity extends CommunityActivity {

    @Override
    protected Fragment createFragment() {
        return new CreationsFragment();
    }

    @Override
    protected String getActivityTitle() {
        return getIntent().getStringExtra("title");
    }

    /**
     * The creations of the list at argument "url", page after page; empty without a url until
     * search is called.
     */
    public static class CreationsFragment extends Fragment implements CommunityAuth.SearchableFragment {

        private ListView listView;
        private View progressView;
        private View emptyView;
        private CreationListAdapter adapter;
        private String url;
        /**
         * One handler is shared by the adapter and onPause; removeCallbacks only reaches a
         * runnable that was posted to this same handler.
         */
        private final Handler handler = new Handler();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                url = getArguments().getString("url");
            }
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_creations, container, false);
            listView = (ListView) root.findViewById(R.id.creations_listview);
            progressView = root.findViewById(R.id.explore_progress);
            emptyView = root.findViewById(R.id.explore_empty);
            load();
            return root;
        }

        @Override
        public void search(String query) {
            // A null or blank query, or a fragment with no activity, leaves the current list
            // untouched.
            if (getActivity() != null && query != null && !query.trim().isEmpty()) {
                url = CommunityUtils.searchCreationsUrl(CommunityUtils.serverUrl(getActivity()), query.trim());
                // Before onCreateView the views don't exist yet; the new url is then picked up by
                // the load that onCreateView runs.
                if (listView != null) {
                    load();
                }
            }
        }

        private void load() {
            // Releases the previous adapter first, so each load starts from a fresh one.
            if (adapter != null) {
                adapter.release();
                adapter = null;
            }
            emptyView.setVisibility(View.GONE);
            // With no url yet (no argument and no search) the list is blank and neither the
            // progress nor the empty view shows.
            if (url == null || getActivity() == null) {
                progressView.setVisibility(View.GONE);
                listView.setAdapter(null);
                return;
            }
            // Passed as both the empty and the error callback, so a failed list and an empty one
            // look the same.
            Runnable showEmpty = new Runnable() {
                @Override
                public void run() {
                    emptyView.setVisibility(View.VISIBLE);
                }
            };
            adapter = new CreationListAdapter(getActivity(), null, url, showEmpty, showEmpty,
                    CreationListAdapter.Mode.mode_explore, progressView, handler, false);
            listView.setAdapter(adapter);
            adapter.reload();
        }

        @Override
        public void onResume() {
            super.onResume();
            if (adapter != null) {
                // After a pause the adapter is given the current activity again, then redrawn.
                adapter.setActivity(getActivity());
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onPause() {
            if (adapter != null) {
                adapter.pause();
            }
            // A pending like is removed from the handler's queue and posted again, so it runs next
            // instead of at its scheduled time.
            if (CommunityUtils.pendingLikeRunnable != null) {
                handler.removeCallbacks(CommunityUtils.pendingLikeRunnable);
                handler.post(CommunityUtils.pendingLikeRunnable);
            }
            super.onPause();
        }

        @Override
        public void onDestroy() {
            if (adapter != null) {
                adapter.release();
            }
            super.onDestroy();
        }
    }
}
