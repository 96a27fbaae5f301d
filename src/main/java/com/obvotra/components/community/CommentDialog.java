/*
 * Shows a full-screen dialog that lists the comments on one community creation, with a text box
 * for posting a new comment and autocomplete for @usernames and #effect names. The dialog looks up
 * the creation in CommunityUtils.creationCache and passes it to the nested CommentAdapter. The
 * adapter shows the creation's own title as the first row, then loads comments from the server a
 * page at a time on a background thread, starting with the newest page. Each row is added on the
 * UI thread through the owner activity. Posting, editing and deleting go through
 * CommunityUtils.postForm, and each then updates both the adapter's list and the cached creation,
 * whose comments field keeps the last five comments. A CardDialog opened from each row offers
 * delete and edit, or report.
 */
package com.obvotra.components.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.dialogs.CardDialog;
import com.obvotra.components.dialogs.NamedItem;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.network.HttpResponse;
import com.obvotra.components.network.HttpUtils;
import com.obvotra.components.network.NameValuePair;
import com.obvotra.components.network.ServerConfig;
import com.obvotra.components.utils.AnalyticsUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Full-screen comment dialog for one creation. The dismiss callback passed in runs every time
 * dismiss() is called, including when setup fails because the creation is not cached or the list
 * view is missing.
 */
public class CommentDialog extends Dialog {

    /**
     * Comment list. scrollToBottom and setupList use it, so it must be found before any scroll is
     * posted.
     */
    private ListView listView;

    /**
     * Adapter for the current creation. It stays null when the creation is not in the cache, and
     * setup checks for that before building the autocomplete.
     */
    private CommentAdapter adapter;

    /**
     * Spinner shared with the adapter. The adapter shows it while a page loads and hides it as
     * soon as any row is drawn.
     */
    private View waitProgress;

    /**
     * Input box. The send listener reads it at click time, so it only has to be assigned before
     * the first click, not before the listener is created.
     */
    private MultiAutoCompleteTextView commentEdit;

    /**
     * Callback from the caller, run from dismiss() before the window is removed.
     */
    private Runnable dismissRunnable;

    private static final String[] countries = new String[] { "Belgium", "France", "Italy", "Germany", "Spain", "Italy2", "Italy3", "Italy4", "Italy5", "Italy6", "Italy7" };

    /**
     * Uses the CommentDialogStyle theme and finishes all setup in the constructor, so the list
     * starts loading as soon as the dialog is built.
     */
    public CommentDialog(final Activity activity, final int creation_id, final Runnable dismiss_run) {
        super(activity, R.style.CommentDialogStyle);
        setup(activity, creation_id, dismiss_run);
    }

    /**
     * requestFeature must be called before setContentView, or the window rejects it, so the order
     * of the first two calls matters. The send listener is attached before the list is set up, and
     * the autocomplete is configured last because it reads the adapter's mentions list.
     */
    private void setup(final Activity activity, final int creation_id, Runnable dismiss_run) {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.comment_layout);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // FLAG_FULLSCREEN together with MATCH_PARENT on both sides makes the dialog cover the
        // whole screen, including the status bar.
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        AppUtils.logDebug("CommentActivity", "open comment, inside creation.id: " + creation_id);
        // The owner activity must be set before setupList. The adapter reaches the UI thread
        // through getOwnerActivity(), and the error path shows its toast on that activity.
        setOwnerActivity(activity);
        dismissRunnable = dismiss_run;
        waitProgress = findViewById(R.id.wait_progress);
        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validates the typed text. It rejects an empty string and the literal text
                // "null", and shows a warning toast for text longer than 250 characters. Only text
                // that passes both checks is cleared from the box and posted.
                final String title = commentEdit.getText().toString();

                if (!title.equals("") && !title.equals("null")) {
                    if (title.length() <= 250) {
                        // The box is cleared and the keyboard hidden before the request goes out,
                        // so the typed text survives only in the local variable used by the
                        // callbacks.
                        clearInput();

                        final List<NameValuePair> parameters = new LinkedList<NameValuePair>();
                        parameters.add(new NameValuePair("text", title));

                        // The comment is posted as a single form field "text" to the creation's
                        // comment URL on the server returned by serverUrl.
                        final String url = CommunityUtils.creationCommentUrl(CommunityUtils.serverUrl(activity), creation_id);
                        CommunityUtils.postForm(activity, url, parameters, new CommunityUtils.StringCallback() {
                            @Override
                            public void onResult(final String response) {
                                // Once the post succeeds, the own profile is loaded (cached for up
                                // to an hour), and the new comment row is built from it. This way
                                // the row shows the poster's current name and avatar without
                                // fetching the whole comment list again.
                                ProfileFragment.getInstanceProfile(getOwnerActivity(), false, new Runnable() {
                                    @Override
                                    public void run() {

                                        // Builds the created-at stamp in UTC as
                                        // yyyy-MM-dd'T'HH:mm:ss, for example 2024 March 5 at
                                        // 14:07:09 UTC becomes 2024-03-05T14:07:09. The same value
                                        // is used for both the created and updated fields.
                                        final TimeZone timeZone = TimeZone.getTimeZone("UTC");
                                        final Calendar calendar = Calendar.getInstance(timeZone);
                                        final Date d = calendar.getTime();
                                        SimpleDateFormat outputFormat = new SimpleDateFormat(
                                                "yyyy-MM-dd'T'HH:mm:ss");
                                        outputFormat.setTimeZone(timeZone);
                                        String createdAt = outputFormat.format(d);

                                        final CommunityAuth.CommunityUser user = new CommunityAuth.CommunityUser(ProfileFragment.ownProfile.id, ProfileFragment.ownProfile.name, ProfileFragment.ownProfile.username, ProfileFragment.ownProfile.description, ProfileFragment.ownProfile.avatar, ProfileFragment.ownProfile.status);
                                        // The text shown locally is escaped with escapeTags. The
                                        // id comes from the server's response, so later edits and
                                        // deletes address the right comment.
                                        final String text = CommunityUtils.escapeTags(title);
                                        final CommunityAuth.Comment newcomment = CommunityUtils.parseComment(response);
                                        final CommunityAuth.Comment comment = new CommunityAuth.Comment(newcomment.id, text, creation_id, ProfileFragment.ownProfile.id, createdAt, createdAt, user);
                                        // Keeps the cached creation in step with the list. The
                                        // cached comments are copied, the new one is appended, and
                                        // only the last five are kept.
                                        if (CommunityUtils.creationCache != null && CommunityUtils.creationCache.containsKey(creation_id)) {
                                            CommunityAuth.CommunityItemParser creation = CommunityUtils.creationCache.get(creation_id);
                                            List<CommunityAuth.Comment> list_comment = new ArrayList<CommunityAuth.Comment>(creation.comments);
                                            list_comment.add(comment);
                                            // the cache keeps only the last five comments
                                            int start = list_comment.size() - 5;
                                            if ( start < 0) {
                                                start = 0;
                                            }
                                            // subList returns a view backed by the fresh
                                            // list_comment copy, so the cached creation no longer
                                            // shares a list with anything else.
                                            creation.comments = list_comment.subList(start, list_comment.size());
                                            CommunityUtils.creationCache.put(creation_id, creation);
                                        }
                                        // Appends at the end (at_begin false), since a new comment
                                        // is the newest. The scroll is delayed 200 ms so the list
                                        // can lay out the added row first.
                                        adapter.addComment(false, comment);
                                        adapter.notifyDataSetChanged();
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollToBottom();
                                            }
                                        }, 200);
                                    }
                                }, null, CommunityUtils.ONE_HOUR);
                            }
                        });
                    } else {
                        Toast.makeText(getContext(),
                                R.string.char_limit_warning,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(),
                                                R.string.no_message_warning,
                                                Toast.LENGTH_SHORT).show();

                }
            }
        });
        // Builds the adapter and starts the first page load. If the creation is missing, this
        // dismisses the dialog and leaves the adapter null.
        setupList(creation_id);
        // Stops early when there is no adapter. The dialog has already been dismissed by then, and
        // the autocomplete below needs adapter.mentions.
        if (adapter == null) {
            return;
        }
        // The autocomplete suggestions come from the adapter's mentions list of "@user" and
        // "#effect" strings, and use the user_autocomplete_list_item row layout.
        ArrayAdapter<String> cadapter = new ArrayAdapter<String>(activity, R.layout.user_autocomplete_list_item, adapter.mentions);
        commentEdit = (MultiAutoCompleteTextView)findViewById(R.id.comment_edit);
        commentEdit.setAdapter(cadapter);
        // CommentTokenizer splits the text into tokens, so suggestions apply to the word being
        // typed rather than the whole box. setThreshold(2) waits for two typed characters before
        // suggesting.
        commentEdit.setTokenizer(new CommentTokenizer());
        commentEdit.setDropDownVerticalOffset(-700);
        commentEdit.setDropDownHeight(300);
        commentEdit.setThreshold(2);
    }

    /**
     * Runs the caller's callback first, then removes the window.
     */
    @Override
    public void dismiss() {
        AppUtils.logDebug("CommentActivity", "dismissComment");
        if (dismissRunnable != null) {
            dismissRunnable.run();
        }
        // If super.dismiss() throws IllegalArgumentException, the error is logged and not passed
        // on, so dismiss() can be called on any path without crashing.
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            AppUtils.printStackTrace(e);
        }
    }

    /**
     * Hides the soft keyboard through the owner activity and empties the input box.
     */
    public void clearInput() {
        CommunityUtils.hideKeyboard(getOwnerActivity());
        commentEdit.setText("");
    }

    /**
     * Finds the list, builds the adapter and starts the first, non-prepending page load. If the
     * list view is missing, it shows an error toast and dismisses the dialog instead.
     */
    private void setupList(int creation_id) {
        listView = (ListView) findViewById(R.id.comment_listview);
        if (listView != null) {
            // Turns clipping to padding on for SDK 10 and below, and off on newer versions so rows
            // can scroll under the list's padding.
            if (AppConfig.sdkInt <= 10) {
                listView.setClipToPadding(true);
            } else {
                listView.setClipToPadding(false);
            }
            loadAdapter(creation_id);
            if (adapter != null) {
                adapter.startLoading(false);
            }
            // Scrolls to the newest row after one second, giving the first page time to arrive and
            // be laid out.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollToBottom();
                }
            }, 1000);
        } else {
            AppUtils.logDebug("CommentActivity", "lv null");
            Toast.makeText(getOwnerActivity(), R.string.error_short, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    /**
     * Posting to the list view delays setSelection until the view's pending layout is done.
     * Selecting count minus 1 shows the last row.
     */
    private void scrollToBottom() {
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(adapter.getCount() - 1);
            }
        });
    }

    /**
     * Releases any previous adapter before making a new one, so the old one stops holding the
     * dialog and activity. If the creation is not in the cache, it shows an error toast and
     * dismisses the dialog.
     */
    private void loadAdapter(int creation_id) {
        AppUtils.logDebug("CommentActivity", "clearAdapter");
        if (adapter != null) {
            adapter.release();
        }
        CommunityAuth.CommunityItemParser creation = CommunityUtils.creationCache.get(creation_id);
        if (creation != null) {
            adapter = new CommentAdapter(getOwnerActivity(), this, creation, waitProgress);
            if (listView != null) {
                listView.setAdapter(adapter);
                listView.invalidate();
            }
        } else {
            AppUtils.logDebug("CommentActivity", "creation null");
            Toast.makeText(getOwnerActivity(), R.string.error_short, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    /**
     * The home (up) item acts like the back button. The item is still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Drops the adapter's references to the dialog, activity, inflater and rows. After this,
     * loader results are no longer posted to the UI, because addCommentOnUi needs the dialog
     * reference.
     */
    public void clearAdapter() {
        if (adapter != null) {
            adapter.release();
        }
    }

    /**
     * Row layout: index 0 is the creation's title row (id -1). When older pages exist, index 1 is
     * the load-more row (id -2), followed by comments in time order. Network work runs on plain
     * threads, and every change to the list is posted back to the UI thread.
     */
    private static class CommentAdapter extends BaseAdapter {

        /**
         * Server base URL, taken from the creation's user. The comment page URLs are built from
         * it.
         */
        private String baseUrl;

        private LayoutInflater inflater;

        /**
         * Rows in display order. release() sets it to null, after which getCount returns 0.
         */
        private List<CommunityAuth.Comment> comments;

        private Activity activity;

        ArrayList<String> mentions = new ArrayList<String>();

        // placeholder row (id -2) that loads older comments when tapped
        private CommunityAuth.Comment footerComment;

        /**
         * Returns the comment at that position in the list.
         */
        public Object getItem(final int position) {
            return getComment(position);
        }

        /**
         * Guards the paging state (currentPage, hasMore, atBegin). Only one loader works at a
         * time, and startLoading's field changes cannot land in the middle of a fetch.
         */
        private final Object lock = new Object();

        /**
         * Hook run after every row added on the UI thread. startLoading resets it to null.
         */
        private Runnable onLoaded = null;

        /**
         * Whether the running load prepends older comments (true) or appends (false).
         */
        private boolean atBegin = false;

        /**
         * Set to false once a fetch returns no comments, after which the loader stops fetching.
         */
        private boolean hasMore = true;

        /**
         * Page to fetch next. It counts down from lastPage toward 1, because the newest comments
         * are on the last page.
         */
        private int currentPage = 1;
        private int lastPage = currentPage;
        private int creationId;

        private WeakReference<CommentDialog> dialogRef;

        private View waitView;

        /**
         * Works out the page count from the creation's commentCount, then adds the title row. The
         * load-more row is built here but only added later, by the loader.
         */
        public CommentAdapter(Activity activity, CommentDialog dialog, CommunityAuth.CommunityItemParser creation, View wait_progress) {
            this.activity = activity;
            this.inflater = LayoutInflater.from(this.activity);
            this.comments = new LinkedList<CommunityAuth.Comment>();
            this.creationId = creation.id;
            this.baseUrl = creation.user.serverUrl;
            this.dialogRef = new WeakReference<CommentDialog>(dialog);
            waitView = wait_progress;
            if (waitView != null) {
                waitView.setVisibility(View.VISIBLE);
            }
            // 20 comments per page; loading starts from the last page
            if (creation.commentCount % 20 == 0 && creation.commentCount / 20 > 0) {
                lastPage = (creation.commentCount / 20);
            } else {
                lastPage = (creation.commentCount / 20) + 1;
            }
            currentPage = lastPage;
            CommunityAuth.CommunityUser comment_user = new CommunityAuth.CommunityUser(creation.user.id,
                    creation.user.name, creation.user.username, creation.user.description, creation.user.avatar, creation.user.status);
            // the creation's own title is shown as the first row (id -1)
            CommunityAuth.Comment user_comment = new CommunityAuth.Comment(-1, creation.title, creation.id, creation.userId,
                    creation.createdAt, creation.updatedAt, comment_user);
            // Load-more row. Only its id (-2) is used. getView and removeComment identify it by id
            // or by reference.
            footerComment = new CommunityAuth.Comment(-2, null, 0, 0, null, null, null);
            addCommentOnUi(false, user_comment);
            // Fills mentions with tags and usernames from every cached creation, not only this
            // one.
            collectTags();
        }

        private void buildUserMentions(){
            for (CommunityAuth.Comment comm : comments) {
                if (comm != null && comm.user != null && comm.user.username != null && !comm.user.username.isEmpty()) {
                    String username = comm.user.username;
                    mentions.add("@" + username);
                }
            }
            Set<String> hs = new HashSet<>();
            hs.addAll(mentions);
            mentions.clear();
            mentions.addAll(hs);

            Collections.sort(this.mentions, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareValues((String) o1, (String) o2);
                }
                public int compareValues(String s1, String s2) {
                    return s1.compareTo(s2);
                }
            });
        }

        private void collectTags() {
            // The cache is a synchronized map, which must be locked by hand while it is iterated.
            synchronized (CommunityUtils.creationCache) {
                for (CommunityAuth.CommunityItemParser creation: CommunityUtils.creationCache.values()) {
                    if ( creation.effectName != null) {
                        String effname = creation.effectName.replaceAll("\\s+", "");
                        mentions.add("#" + effname);
                    }
                    for (CommunityAuth.Comment comm : creation.comments) {
                        String username = comm.user.username;
                        mentions.add("@" + username);
                    }
                }
            }
            Set<String> hs = new HashSet<>();
            hs.addAll(mentions);
            mentions.clear();
            mentions.addAll(hs);
        }

        /**
         * Returns 0 after release(), when the list has been set to null.
         */
        public int getCount() {
            return comments != null ?
                    comments.size() : 0;
        }

        public CommunityAuth.Comment getComment(final int position) {
            return comments.get(position);
        }

        public long getItemId(final int position) {
            return position;
        }

        /**
         * Reuses the view holder stored in the row's tag, so each recycled row skips inflating and
         * finding its views again. Any row being drawn means data has arrived, so the wait spinner
         * is hidden here.
         */
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            CommentViewHolder holder;
            View rowView = convertView;
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.comment_listview, parent, false);
                holder = new CommentViewHolder();
                holder.commentText = rowView.findViewById(R.id.comment);
                holder.avatarView = rowView.findViewById(R.id.avatar);
                holder.addImage = rowView.findViewById(R.id.add_comment_image);
                holder.dateText = rowView.findViewById(R.id.date);
                holder.bottomLine = rowView.findViewById(R.id.line_bottom);
                holder.cardView = rowView.findViewById(R.id.cardview);
                holder.opsButton = rowView.findViewById(R.id.button_ops);
                rowView.setTag(holder);
            } else {
                holder = (CommentViewHolder) rowView.getTag();
            }
            final CommunityAuth.Comment comment = getComment(position);
            AppUtils.logDebug("CommentAdapter", "getview, item.id: " + comment.id);
            AppUtils.logDebug("CommentAdapter", "getview, item.text: " + comment.text);
            if (waitView != null) {
                waitView.setVisibility(View.GONE);
            }
            // The divider appears under the title row only when at least one more row follows it.
            if (comment.id == -1 && getCount() > 1) {
                holder.bottomLine.setVisibility(View.VISIBLE);
            } else {
                holder.bottomLine.setVisibility(View.GONE);
            }
            // The load-more row shows only the add image. Tapping it loads the next older page and
            // prepends it (startLoading with true).
            if (comment.id == -2) {
                holder.addImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startLoading(true);
                    }
                });
                holder.addImage.setVisibility(View.VISIBLE);
                holder.cardView.setVisibility(View.GONE);
            } else {
                holder.addImage.setVisibility(View.GONE);
                holder.cardView.setVisibility(View.VISIBLE);
                if (comment.user != null) {
                    CommunityUtils.loadProfileAvatar(activity, comment.user.avatar, comment.user.name, holder.avatarView, false);
                } else {
                    GlideHelper.loadResourceThumb(activity, R.drawable.default_profile, holder.avatarView);
                }

                // The CardDialog returned by buildCommentOptions is cast and set as the options
                // button's click listener.
                final View.OnClickListener ocl = (View.OnClickListener) buildCommentOptions(comment, this, activity);
                holder.opsButton.setOnClickListener(ocl);

                int color = Color.BLACK;
                if (activity != null) {
                    // On SDK 23 and above, the two-argument getColor (which takes a theme) is
                    // used. Older versions use the one-argument form. The colour defaults to black
                    // when the activity is null.
                    if( AppConfig.sdkInt > 22) {
                        color = activity.getResources().getColor(R.color.community_link_color, null);
                    } else
                    {
                        color = activity.getResources().getColor(R.color.community_link_color);
                    }
                }

                SpannedString comment_chain = new SpannedString("");
                // The username plus a space becomes a clickable span covering only the name.
                // Tapping it opens that user's profile and closes this dialog, and only does so if
                // the dialog is still referenced and has a context.
                SpannableString spannable_username = CommunityUtils.makeClickableSpan(comment.user.username + " ", 0,
                        comment.user.username.length(), true, false, new CommunityAuth.TextLinkListener() {
                            @Override
                            public void onLinkClick(final String text) {
                                if (dialogRef != null && dialogRef.get() != null && dialogRef.get().getContext() != null) {
                                    CommunityUtils.openUserProfile(dialogRef.get().getOwnerActivity(), comment.userId, comment.user.username);
                                    dialogRef.get().dismiss();
                                }
                            }
                        }, color);
                Activity dialogActivity = null;
                if (dialogRef != null && dialogRef.get() != null && dialogRef.get().getContext() != null) {
                    dialogActivity = dialogRef.get().getOwnerActivity();
                }
                // Concatenating with the empty SpannedString gives a SpannedString holding only
                // the username span. buildCommentText then joins it to the comment text.
                comment_chain = (SpannedString)TextUtils.concat(spannable_username, comment_chain);
                AppUtils.logDebug("CommentAdapter", "span " + spannable_username + " comment " + comment_chain
                        + " comment orig " + comment.text);
                holder.commentText.setText(CommunityUtils.buildCommentText(dialogActivity,
                                comment_chain, comment.text, null));
                // LinkMovementMethod is needed for clickable spans in a TextView to respond to
                // taps.
                holder.commentText.setMovementMethod(LinkMovementMethod.getInstance());
                String date = CommunityUtils.timeAgo(dialogActivity, comment.createdAt);
                AppUtils.logDebug("CommentAdapter", "comment comment.createdAt: " + comment.createdAt);
                AppUtils.logDebug("CommentAdapter", "comment date: " + date);
                // timeAgo can return null. In that case the date line is hidden instead of showing
                // an empty or stale value from a recycled row.
                if (date != null) {
                    holder.dateText.setText(date);
                    holder.dateText.setVisibility(View.VISIBLE);
                } else {
                    holder.dateText.setVisibility(View.GONE);
                }
            }

            return rowView;
        }

        /**
         * Chooses the menu entries. The poster of the comment, or of the creation for the title
         * row, gets edit, and also delete except on the title row (id -1). Anyone else gets
         * report. The empty runnables passed to the items are not stored by their constructors.
         */
        public static Dialog buildCommentOptions(final CommunityAuth.Comment comment,
                                                 final CommentAdapter adapter,
                                                 final Activity activity) {
            List<NamedItem> list_item_card = new ArrayList<NamedItem>();
            if (ProfileFragment.ownProfile != null && ProfileFragment.ownProfile.id == comment.userId) {
                if (comment.id != -1) {
                    final DeleteCommentItem item_delete = new DeleteCommentItem(comment, adapter, activity,
                            activity.getString(R.string.delete),
                            comment.id,
                            new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                    list_item_card.add(item_delete);
                }

                final EditCommentItem item_modify = new EditCommentItem(comment, adapter, activity,
                        activity.getString(R.string.change), new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                list_item_card.add(item_modify);
            } else {
                final ReportCommentItem item_report = new ReportCommentItem(activity,
                        activity.getString(R.string.report_inappropriate),
                        comment.id, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                list_item_card.add(item_report);
            }
            return new CardDialog(activity, list_item_card);
        }

        /**
         * Holds the row's views after the first inflate, so getView does not look them up again
         * for recycled rows.
         */
        class CommentViewHolder {
            TextView commentText;
            TextView dateText;
            ImageView avatarView;
            ImageView addImage;
            LinearLayout bottomLine;
            LinearLayout cardView;
            ImageButton opsButton;
        }

        /*
            ASYNC LOADING
         */
        public void startLoading(final boolean at_begin) {
            // Records the direction and starts a new loader thread. The thread waits on the same
            // lock, so its fetch and the page counter it changes do not overlap with another
            // loader.
            synchronized (lock) {
                waitView.setVisibility(View.VISIBLE);
                onLoaded = null;
                atBegin = at_begin;
                new Thread(loader).start();
            }
        }

        /**
         * Fetches currentPage, which fetchPage then decrements. It adds the load-more row after
         * the first fetch when older pages remain, posts the page's rows, and removes the
         * load-more row once nothing is left.
         */
        Runnable loader = new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (hasMore) {
                            final List<CommunityAuth.Comment> cl = fetchPage(activity);
                            // After the first fetch, currentPage + 1 equals lastPage. If lastPage
                            // is above 1, older pages exist. The load-more row is posted before
                            // this page's rows, so it lands at index 1, right after the title row.
                            if (currentPage + 1 == lastPage && lastPage > 1 && dialogRef != null && dialogRef.get() != null && dialogRef.get().getOwnerActivity() != null) {
                                dialogRef.get().getOwnerActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addCommentOnUi(false, footerComment);
                                    }
                                });
                            }
                            if (cl != null && !cl.isEmpty()) {
                                // When prepending, rows are inserted in reverse, each at index 2,
                                // so the page keeps its order. For example, [a, b, c] inserts c,
                                // then b, then a, which gives a, b, c after the load-more row.
                                if (atBegin) {
                                    for (int j = cl.size() - 1; j >= 0; j--) {
                                        addCommentOnUi(atBegin, cl.get(j));
                                    }
                                } else {
                                    for (CommunityAuth.Comment c : cl) {
                                        addCommentOnUi(atBegin, c);
                                    }
                                }
                            } else {
                                // A null or empty page means nothing more to load, so later taps
                                // do nothing except trigger the footer removal below.
                                hasMore = false;
                            }
                        }

                        // currentPage reaching 0 means page 1 was just fetched, so the load-more
                        // row is removed even though this page had comments.
                        if (!hasMore || currentPage == 0) {
                            if (dialogRef != null && dialogRef.get() != null && dialogRef.get().getOwnerActivity() != null) {
                                dialogRef.get().getOwnerActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeComment(footerComment);
                                    }
                                });
                            }
                        }
                    }
                }
            };

        /**
         * Fetches one page with a ttl of 0 and parses it into comments. It counts currentPage down
         * whether or not the fetch succeeds. When the page fetched was the last (newest) page, its
         * last five comments replace the cached creation's comments.
         */
        private List<CommunityAuth.Comment> fetchPage(Activity activity) {
            long ttl = 0;
            AppUtils.logDebug("CommentAdapter", "getting data xml page " + currentPage);
            if (AppConfig.useLocalServer) {
                baseUrl = "http://192.168.0.28:4002";
            }
            // The page number is added to the creation's comment URL through pageQuery.
            String url = CommunityUtils.creationCommentUrl(baseUrl,
                    creationId) + CommunityUtils.pageQuery(currentPage);
            String response = CommunityUtils.fetchWithAccessToken(activity, null, url, ttl);
            AppUtils.logDebug("CommentAdapter", "response = " + response);
            currentPage--;

            List<CommunityAuth.Comment> list_comment = CommunityUtils.parseCommentList(response);

            AppUtils.logDebug("CommentAdapter", "getCreationList currentPage = " + currentPage);
            AppUtils.logDebug("CommentAdapter", "getCreationList last_page = " + lastPage);

            // After the decrement, currentPage + 1 == lastPage holds only for the first fetch, the
            // newest page. Only that page refreshes the cache. For example, 12 comments give start
            // 7, so indices 7 to 11 are kept.
            if (list_comment != null && ttl == 0 && currentPage + 1 == lastPage) {
                if (CommunityUtils.creationCache != null && CommunityUtils.creationCache.containsKey(creationId)) {
                    CommunityAuth.CommunityItemParser creation = CommunityUtils.creationCache.get(creationId);
                    int start = list_comment.size() - 5;
                    if ( start < 0) {
                        start = 0;
                    }
                    creation.comments = list_comment.subList(start, list_comment.size());
                    CommunityUtils.creationCache.put(creationId, creation);
                }
            }
            return list_comment;
        }

        /**
         * Posts the insertion to the owner activity's UI thread. runOnUiThread runs it at once if
         * already on that thread. When the dialog reference or owner activity is gone, the comment
         * is dropped silently.
         */
        private void addCommentOnUi(final boolean at_begin, final CommunityAuth.Comment comment) {
            if (dialogRef != null && dialogRef.get() != null && dialogRef.get().getOwnerActivity() != null) {
                dialogRef.get().getOwnerActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // After each added row, it refreshes the list and rebuilds the
                                // mentions from the rows loaded so far.
                                addComment(at_begin, comment);
                                notifyDataSetChanged();
                                buildUserMentions();
                                if (onLoaded != null) {
                                    onLoaded.run();
                                }
                            }
                        }
                );
            }
        }

        /**
         * The fixed index 2 assumes the title row and the load-more row sit at indices 0 and 1.
         * The loader ensures this by adding the load-more row before prepending any older page.
         */
        public void addComment(boolean at_begin, CommunityAuth.Comment c) {
            if (at_begin) {
                // older comments go right after the creation row and the load-more row
                comments.add(2, c);
            } else {
                comments.add(c);
            }
        }

        /**
         * Removes by equals(), so the footer is matched by its own instance. It has no effect if
         * the row is not present.
         */
        public void removeComment(CommunityAuth.Comment comment) {
            comments.remove(comment);
            notifyDataSetChanged();
        }

        /**
         * Drops the dialog, activity, inflater and rows. After this, addCommentOnUi posts nothing,
         * and getCount returns 0.
         */
        public void release() {
            if (dialogRef != null) {
                dialogRef.clear();
            }
            dialogRef = null;
            comments = null;
            activity = null;
            inflater = null;
        }

        /*
                DELETE/MODIFY/REPORT
         */
        public static class EditCommentItem extends NamedItem {

            /**
             * Held weakly so an open menu item does not keep the activity alive. Each callback
             * calls get() again.
             */
            private WeakReference<Activity> activityRef;

            private ProgressDialog progress;

            private CommunityAuth.Comment comment;

            private CommentAdapter adapter;

            /**
             * Keeps the target comment and adapter so a successful edit can update the shown row
             * in place. The name is the menu label.
             */
            public EditCommentItem(CommunityAuth.Comment comment, CommentAdapter adapter, Activity activity,
                                   String name,  Runnable runnable) {
                super(name);
                activityRef = new WeakReference<Activity>(activity);
                this.comment = comment;
                this.adapter = adapter;
            }

            /**
             * Opens an edit box filled with the unescaped text. On confirm, it shows a progress
             * dialog and posts the change. On success, it stores the escaped text and refreshes
             * the list.
             */
            @Override
            public void reset() {
                final EditText input = new EditText(activityRef.get());
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activityRef.get());

                alertDialog.setTitle(R.string.change);

                alertDialog.setPositiveButton(R.string.change,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                progress = new ProgressDialog(activityRef.get(), R.style.Theme_ProgressDialogStyle);
                                progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                progress.setMessage(activityRef.get().getString(R.string.loading));
                                progress.show();
                                final Runnable run_ok = new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.dismiss();
                                        Toast.makeText(activityRef.get(), R.string.done,
                                                Toast.LENGTH_SHORT).show();
                                        // The escaped text replaces the adapter's comment in
                                        // place. The cached creation is then patched: the title
                                        // for the title row, or each cached comment with the same
                                        // id. The cached objects can be separate instances from
                                        // the adapter's.
                                        comment.text = CommunityUtils.escapeTags(input.getText().toString());
                                        adapter.notifyDataSetChanged();
                                        CommunityAuth.CommunityItemParser creation = CommunityUtils.creationCache.get(comment.creationId);
                                        if (comment.id == -1) {
                                            creation.title = comment.text;
                                        } else {
                                            for (CommunityAuth.Comment comm : creation.comments) {
                                                if (comm.id == comment.id) {
                                                    comm.text = comment.text;
                                                }
                                            }
                                        }
                                    }
                                };
                                // A normal comment is updated with a "text" field at its update
                                // URL. The title row (id -1) instead updates the creation, with a
                                // "creation[title]" field at the creation URL. Both use the own
                                // profile's server URL.
                                if (comment.id != -1) {
                                    List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                                    parameters.add(new NameValuePair("text", input.getText().toString()));
                                    CommunityUtils.postForm(activityRef.get(), CommunityUtils.updateCommentUrl(ProfileFragment.ownProfile.serverUrl, Integer.toString(comment.id)),
                                            parameters, run_ok,
                                            new CommunityUtils.ErrorCallback() {
                                                @Override
                                                public void onError(int code, String message) {
                                                    progress.dismiss();
                                                    Toast.makeText(activityRef.get(), R.string.error_short,
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }, -100, null);
                                } else {
                                    List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                                    parameters.add(new NameValuePair("creation[title]", input.getText().toString()));
                                    CommunityUtils.postForm(activityRef.get(), CommunityUtils.updateCreationUrl(ProfileFragment.ownProfile.serverUrl, comment.creationId),
                                            parameters, run_ok,
                                            new CommunityUtils.ErrorCallback() {
                                                @Override
                                                public void onError(int code, String message) {
                                                    progress.dismiss();
                                                    Toast.makeText(activityRef.get(), R.string.error_short,
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }, -100, null);
                                }
                            }
                        });

                // Cancel closes the box without sending anything.
                alertDialog.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                input.setText(CommunityUtils.unescapeTags(comment.text));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);
                alertDialog.setView(input);
                alertDialog.show();
            }
        }

        /**
         * Report option for other users' comments, which flags the comment on the server.
         */
        public static class ReportCommentItem extends NamedItem {

            private WeakReference<Activity> activityRef;

            private int commentId;

            public ReportCommentItem(Activity activity, String name,
                                  int comment_id, Runnable runnable) {
                super(name);
                activityRef = new WeakReference<Activity>(activity);
                commentId = comment_id;
            }

            /**
             * Sends the flag request on a background thread, because HttpUtils.post is a blocking
             * call. Only a 200 status sends the analytics event and shows the confirmation toast.
             * A null response or any other status shows nothing.
             */
            @Override
            public void reset() {
                final Activity activity = activityRef.get();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final HttpResponse response = HttpUtils.post(ServerConfig.getApiHost(activity) +
                                "/api/v1/comments/" + commentId + "/flag");
                        if (response != null) {
                            AppUtils.logDebug("CommentAdapter", "innapropiate response code: " + response.getStatusCode());
                            AppUtils.logDebug("CommentAdapter", "innapropiate response: " + response.getBody());
                            if (response.getStatusCode() == 200) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AnalyticsUtils.sendEvent(activity, "community", "report_inappropriate",
                                                Integer.toString(commentId));
                                        Toast.makeText(activityRef.get().getApplicationContext(), R.string.report_ok,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                }).start();
            }
        }

        /**
         * Delete option, shown only on the user's own comments and never on the title row.
         */
        public static class DeleteCommentItem extends NamedItem {

            private WeakReference<Activity> activityRef;

            private ProgressDialog progress;

            private CommunityAuth.Comment comment;

            private CommentAdapter adapter;

            public DeleteCommentItem(CommunityAuth.Comment comment, CommentAdapter adapter, Activity activity,
                                  String name, int creation_id, Runnable runnable) {
                super(name);
                activityRef = new WeakReference<Activity>(activity);
                this.adapter = adapter;
                this.comment = comment;
            }

            /**
             * Asks for confirmation first. The delete request, which carries the comment id, is
             * sent only after the positive button is pressed.
             */
            @Override
            public void reset() {
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activityRef.get());
                alertDialog.setTitle(R.string.delete);
                alertDialog.setMessage(R.string.sure_confirm);
                alertDialog.setPositiveButton(R.string.delete,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                progress = new ProgressDialog(activityRef.get(), R.style.Theme_ProgressDialogStyle);
                                progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                progress.setMessage(activityRef.get().getString(R.string.loading));
                                progress.show();
                                List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                                parameters.add(new NameValuePair("id", Integer.toString(comment.id)));
                                // On success, it removes the row from the adapter. It then
                                // searches the cached creation's comments by id, because the
                                // cached copy may be a different object. It removes the first
                                // match, or nothing if the comment was not among the cached last
                                // five.
                                final Runnable run_ok = new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.dismiss();
                                        Toast.makeText(activityRef.get(), R.string.removed,
                                                Toast.LENGTH_SHORT).show();
                                        adapter.removeComment(comment);
                                        adapter.notifyDataSetChanged();
                                        CommunityAuth.CommunityItemParser creation = CommunityUtils.creationCache.get(comment.creationId);
                                        CommunityAuth.Comment thecomment = null;
                                        for (CommunityAuth.Comment comm : creation.comments) {
                                            if (comm.id == comment.id) {
                                                thecomment = comm;
                                                break;
                                            }
                                        }
                                        if (thecomment != null) {
                                            creation.comments.remove(thecomment);
                                        }

                                    }
                                };
                                // Sends the delete to the comment's delete URL on the own
                                // profile's server. On error, it closes the progress dialog and
                                // shows a short error toast, leaving the list unchanged.
                                CommunityUtils.postForm(activityRef.get(),
                                        CommunityUtils.deleteCommentUrl(ProfileFragment.ownProfile.serverUrl, Integer.toString(comment.id)),
                                        parameters, run_ok,
                                        new CommunityUtils.ErrorCallback() {
                                            @Override
                                            public void onError(int code, String message) {
                                                progress.dismiss();
                                                Toast.makeText(activityRef.get(), R.string.error_short,
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }, -100, null);
                            }
                        });
                alertDialog.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                alertDialog.show();
            }
        }

    }

}
