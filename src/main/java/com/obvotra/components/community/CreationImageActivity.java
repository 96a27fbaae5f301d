/*
 * Shows one community creation at full size. onCreate reads the extras and paints the thumb
 * preview. It then shows the cached creation, or fetches it on a background thread and caches the
 * creation and its user. show sets the title and full image, and bind wires the likes, comments,
 * refilters and buttons through a shared runnable that sets dirty and rebinds. finish returns
 * dirty to the caller, onPause flushes a pending like through likeHandler, and onDestroy dismisses
 * any card reported through onCardShown.
 */
package com.obvotra.components.community;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.activities.TrackedActivity;
import com.obvotra.components.dialogs.CardDialog;
import com.obvotra.components.images.GlideHelper;

/**
 * One creation at full size with its likes, comments and refilters (extras "creation_id",
 * "mode_my_profile", "thumb": the preview shown while the creation loads). The result carries
 * "dirty" when the creation was liked or commented here.
 */
public class CreationImageActivity extends TrackedActivity implements CardDialog.CardHost {

    private int creationId;
    private boolean modeMyProfile;
    /**
     * Set only by the changed runnable in bind and never cleared, so one like or comment makes
     * finish report true.
     */
    private boolean dirty;
    /**
     * Passed to likeCreation and reused in onPause, so the pending like can be removed from and
     * re-posted on this same handler.
     */
    private final Handler likeHandler = new Handler();
    /**
     * Holds the last card given to onCardShown, so onDestroy can dismiss it.
     */
    private Dialog cardDialog;

    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creation_image);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Defaults to 0 when the extra is missing; the id is used both as the cache key and in the
        // fetch URL.
        creationId = getIntent().getIntExtra("creation_id", 0);
        modeMyProfile = getIntent().getBooleanExtra("mode_my_profile", false);

        imageView = (ImageView) findViewById(R.id.creation_full_image);
        // The thumb fills the view first; show later loads the full image into the same imageView.
        String thumb = getIntent().getStringExtra("thumb");
        if (thumb != null) {
            GlideHelper.loadUrlWithPlaceholder(this, thumb, imageView, R.drawable.no_thumb);
        }

        // A cache hit shows at once with no network call; a miss goes to load.
        CommunityAuth.CommunityItemParser creation = CommunityUtils.creationCache.get(creationId);
        if (creation != null) {
            show(creation);
        } else {
            load();
        }
    }

    /**
     * Fetches the creation, which is not among the cached ones (e.g. opened from a link).
     */
    private void load() {
        // The URL is built before the thread starts, and the thread only fetches and parses.
        final String url = CommunityUtils.creationUrl(CommunityUtils.serverUrl(this), creationId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking fetch and parse run off the main thread; a null result is treated as
                // failure on the UI thread below.
                final CommunityAuth.CommunityItemParser creation = CommunityUtils.parseCreation(
                        CommunityUtils.fetchWithAccessToken(CreationImageActivity.this, null, url, CommunityUtils.NO_DELAY, false));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have finished during the fetch, so its views are left
                        // alone.
                        if (isFinishing()) {
                            return;
                        }
                        if (creation == null) {
                            Toast.makeText(CreationImageActivity.this, R.string.error_short, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        // The creation is cached under its own id, but the user is added only when
                        // absent, so an existing userCache entry is kept.
                        CommunityUtils.creationCache.put(creation.id, creation);
                        if (creation.user != null && !CommunityUtils.userCache.containsKey(creation.userId)) {
                            CommunityUtils.userCache.put(creation.userId, creation.user);
                        }
                        show(creation);
                    }
                });
            }
        }).start();
    }

    private void show(CommunityAuth.CommunityItemParser creation) {
        setTitle(creation.title);
        GlideHelper.loadUrlWithPlaceholder(this, creation.images.full.url, imageView, R.drawable.no_thumb);
        bind(creation);
    }

    /**
     * Binds the likes, comments and refilters of creation; again after each change.
     */
    private void bind(final CommunityAuth.CommunityItemParser creation) {
        // Marks the screen dirty and rebinds the same creation object, which is how a like or
        // comment redraws its counts and comments.
        final Runnable changed = new Runnable() {
            @Override
            public void run() {
                dirty = true;
                bind(creation);
            }
        };
        // Shared by the comments area given to bindCreation and by the comment button, so both
        // open the same dialog with the same changed callback.
        final Runnable commentsRun = new Runnable() {
            @Override
            public void run() {
                CommunityUtils.openCommentDialog(CreationImageActivity.this, creation.id, changed);
            }
        };

        CreationListAdapter.bindCreation(this, creation, modeMyProfile,
                findViewById(R.id.refilter_back),
                (ImageView) findViewById(R.id.refilter_original_thumb),
                findViewById(R.id.refilter_array),
                (LinearLayout) findViewById(R.id.refilter_array_thumbs),
                (TextView) findViewById(R.id.refilter_number),
                (Button) findViewById(R.id.button_like),
                (TextView) findViewById(R.id.creation_like_number),
                (TextView) findViewById(R.id.likes_people),
                findViewById(R.id.likes_frame),
                (ImageView) findViewById(R.id.app_icon),
                (TextView) findViewById(R.id.created_with),
                (Button) findViewById(R.id.hash_search),
                (LinearLayout) findViewById(R.id.comments_layout),
                commentsRun);

        // Set after bindCreation, so this listener replaces any click listener already on
        // button_like.
        findViewById(R.id.button_like).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommunityUtils.likeCreation(CreationImageActivity.this, changed, creation.id, likeHandler);
            }
        });
        findViewById(R.id.button_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentsRun.run();
            }
        });
        findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommunityUtils.shareCreation(CreationImageActivity.this, creation.link, Integer.toString(creation.id));
            }
        });
    }

    @Override
    public void finish() {
        // Always RESULT_OK; the caller tells whether anything changed from "dirty" alone, and back
        // or up both end here.
        setResult(RESULT_OK, new Intent().putExtra("dirty", dirty));
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like back, so it also goes through finish and returns the result.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCardShown(Dialog card) {
        cardDialog = card;
    }

    @Override
    protected void onPause() {
        // A like still waiting is sent now.
        if (CommunityUtils.pendingLikeRunnable != null) {
            // Removing before posting keeps the like from running twice and moves it from its
            // delayed slot to the next turn of the main looper.
            likeHandler.removeCallbacks(CommunityUtils.pendingLikeRunnable);
            likeHandler.post(CommunityUtils.pendingLikeRunnable);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The card is shown on this activity, so it is dismissed before the window goes away.
        if (cardDialog != null) {
            cardDialog.dismiss();
        }
        super.onDestroy();
    }
}
