/*
 * Shows one style's details, all passed in through the launching Intent's extras: its image,
 * creator, hashtags, description, and brush size and intensity. A floating button either opens the
 * style or offers the locked-content dialog. onCreate reads the extras, lets saved instance state
 * override the name, tags and description, then fills or hides each section. Owner status comes
 * from comparing the creator id with the signed-in profile. Owners edit the name, description and
 * tags through dialogs that post the new value with the style id via sendRequest, and its
 * completion callback writes the value back into this activity's fields and views.
 */
package io.zentevan.painnt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.activities.TrackedActivity;
import com.obvotra.components.community.CommunityAuth;
import com.obvotra.components.community.ExploreActivity;
import com.obvotra.components.community.ProfileFragment;
import com.obvotra.components.community.CommunityUtils;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.network.NameValuePair;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.views.Fab;
import com.obvotra.components.views.TouchImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Extends the shared tracked base activity; the options-menu overrides below only defer to it.
 */
public class StyleInfoActivity extends TrackedActivity {

    /**
     * Icons that open the edit dialogs; the tags and description icons are hidden in onCreate for
     * anyone who is not the owner.
     */
    private ImageView editNameImage, editDescriptionImage, editTagsImage;

    private int userId;
    /**
     * Filled from the Intent extras by readIntentExtras; effName, tags and description are also
     * written to the saved state and replaced after a successful edit.
     */
    private String effId, effName, username, description, tags, size, weight, imageUrl, largeImageUrl;
    /**
     * finishOnOpen and locked get values only when the Intent carries extras, while isOwner and
     * isShared start false and are set during onCreate.
     */
    private Boolean finishOnOpen, locked, isOwner = false, isShared = false;
    /**
     * Created in onCreate and handed to the locked-content dialog in showShareDialog.
     */
    private SubscriptionManager styleHelper;
    private TouchImageView styleImage;
    private CircleImageView userAvatar;
    private TextView descriptionText, tagsText, usernameText, sizeText, weightText, nameText;
    private Fab fab;
    private LinearLayout tagsLayout;
    private RelativeLayout usernameLayout;
    private LinearLayout descriptionLayout, detailsLayout, nameLayout;


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView so the layout
        // inflates with the chosen overlay theme.
        if (AppUtils.hasSolidActionBar(this))
            setTheme(R.style.Theme_Painnt_overlay);
        else
            setTheme(R.style.Theme_Painnt_ab_overlay);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_style_info);
        styleHelper = new SubscriptionManager(this);
        styleHelper.checkSubscriptions();
        descriptionText = (TextView) findViewById(R.id.style_description);
        nameText = (TextView) findViewById(R.id.info_name);
        tagsText = (TextView) findViewById(R.id.style_tags);
        usernameText = (TextView) findViewById(R.id.style_username);
        sizeText = (TextView) findViewById(R.id.style_size);
        weightText = (TextView) findViewById(R.id.style_weight);
        styleImage = (TouchImageView) findViewById(R.id.style_image);
        userAvatar = (CircleImageView) findViewById(R.id.style_user_avatar);
        editNameImage = (ImageView) findViewById(R.id.edit_name_imageview);
        editNameImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditNameDialog();
            }
        });
        editDescriptionImage = (ImageView) findViewById(R.id.edit_description_imageview);
        editDescriptionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDescriptionDialog();
            }
        });
        editTagsImage = (ImageView) findViewById(R.id.edit_tags_imageview);
        editTagsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditTagsDialog();
            }
        });
        tagsLayout = (LinearLayout) findViewById(R.id.each_tags_layout);
        usernameLayout = (RelativeLayout) findViewById(R.id.info_creation_username_layout);
        descriptionLayout = (LinearLayout) findViewById(R.id.description_layout);
        detailsLayout = (LinearLayout) findViewById(R.id.details_layout);
        nameLayout = (LinearLayout) findViewById(R.id.name_layout);

        // Extras are read first so that the saved-state values below, when present, replace the
        // name, tags and description the Intent originally carried, keeping edits made before the
        // activity was recreated.
        readIntentExtras();

        if (savedInstanceState != null) {
            effName = savedInstanceState.getString("title_bundle_arg");
            tags = savedInstanceState.getString("tags_bundle_arg");
            description = savedInstanceState.getString("description_bundle_arg");
        }

        AppUtils.setActionBarTitleWithSubtitle(this, effName, username, 0);
        AppUtils.setHomeAsUpEnabled(this, true);

        // A medium thumbnail URL is turned into its large counterpart by swapping every "md_" for
        // "lg_", for example ".../md_wave.jpg" becomes ".../lg_wave.jpg"; a URL without "md_" is
        // used for both.
        largeImageUrl = imageUrl;
        if (imageUrl.contains("md_"))
            largeImageUrl = imageUrl.replace("md_", "lg_");
        styleImage.resetZoom();
        GlideHelper.loadLargeThumbWithSquare(this, imageUrl, largeImageUrl, styleImage, R.drawable.no_thumb, 260, 520, true);
        styleImage.setMovement(false);
        styleImage.refresh();

        setupToolbar();

        // setup fab
        fab = (Fab) findViewById(R.id.info_fab);
        // anchorGravity places the button at the bottom end edge of the view it is anchored to in
        // the coordinator layout.
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
        lp.anchorGravity = Gravity.BOTTOM | Gravity.END;
        fab.setLayoutParams(lp);
        fab.setImageResource(R.drawable.drawer_menu_go_white);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logDebug("x", "onClickSHARED: " + userId + " " + String.valueOf(locked) + " " + String.valueOf(isOwner) + " " + String.valueOf(isShared));
                // For a style with no creator (userId 0), it opens when the user is unlocked or
                // the style is not locked. For a community style, the user must be unlocked and
                // either own it or the style must be shared. With userId 42, unlocked, not owner
                // and not shared, the toast below shows; with userId 42 and not unlocked, the
                // locked dialog shows.
                if (((userId == 0 && (isUnlocked() || !locked)) || (userId > 0 && isUnlocked() && (isOwner || isShared)))) {
                    // When the caller asked for it, the activity simply finishes back to the
                    // caller instead of starting the preview.
                    if (finishOnOpen) {
                        finish();
                    } else {
                        Intent i = new Intent(StyleInfoActivity.this, PreviewActivity.class);
                        // The current unlock state is passed so the preview screen does not need
                        // to look it up again.
                        i.putExtra("unlocked", isUnlocked());
                        startActivityForResult(i, 0);
                    }
                } else if (userId > 0 && isUnlocked() && !isShared) {
                    Toast.makeText(StyleInfoActivity.this, R.string.not_shared, Toast.LENGTH_SHORT).show();
                } else {
                    showShareDialog(imageUrl, effName);
                }
            }
        });

        // isOwner is read by the button listener at click time, so setting it after the listener
        // is attached still affects clicks. A null ownProfile, with no one signed in, leaves
        // isOwner false.
        if (ProfileFragment.ownProfile != null && userId == ProfileFragment.ownProfile.id) {
            isOwner = true;
        }

        // A null or empty creator name hides the whole creator row; otherwise the name becomes a
        // white link that opens the creator's profile.
        if (username != null && !username.equals("")) {

            int color = Color.WHITE;
            SpannableString spannable_user = CommunityUtils.makeClickableSpan(
                    username, 0, username.length(), true, false,
                    new CommunityAuth.TextLinkListener() {
                        @Override
                        public void onLinkClick(String text) {
                            CommunityUtils.openUserProfile(StyleInfoActivity.this, userId, username);
                        }
                    }, color);

            usernameText.setText(spannable_user);
            usernameText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            usernameLayout.setVisibility(View.GONE);
        }

        // Must run after readIntentExtras and the saved-state restore, since it builds the tag row
        // from effName and tags.
        refreshTags();

        if (!isOwner)
            editTagsImage.setVisibility(View.GONE);

        // Owners see the description section even when it is empty so they can add one; other
        // users see it only when there is text, and without the edit icon.
        if (isOwner || (description != null && !description.equals(""))) {
            descriptionText.setText(description);
            if (!isOwner) editDescriptionImage.setVisibility(View.GONE);
        } else
            descriptionLayout.setVisibility(View.GONE);

        // The editable name row is shown to owners only.
        nameLayout.setVisibility(isOwner ? View.VISIBLE : View.GONE);
        nameText.setText(effName);

        // Brush details are shown only when a size is present; both switches match the exact
        // English keys, and an unmatched value leaves that text view as inflated.
        if (size != null && !size.equals("")) {

            switch (size) {
                case "Small":
                    sizeText.setText(getString(R.string.brush_size) + ": " + getString(R.string.small));
                    break;
                case "Medium":
                    sizeText.setText(getString(R.string.brush_size) + ": " + getString(R.string.medium));
                    break;
                case "Large":
                    sizeText.setText(getString(R.string.brush_size) + ": " + getString(R.string.large));
                    break;
            }

            switch (weight) {
                case "Soft":
                    weightText.setText(getString(R.string.brush_intensity) + ": " + getString(R.string.soft));
                    break;
                case "Medium":
                    weightText.setText(getString(R.string.brush_intensity) + ": " + getString(R.string.medium));
                    break;
                case "Strong":
                    weightText.setText(getString(R.string.brush_intensity) + ": " + getString(R.string.strong));
                    break;
            }
        } else detailsLayout.setVisibility(View.GONE);

        // Only creator ids other than zero have a profile avatar, so the avatar view stays as laid
        // out for styles without a creator.
        if (userId != 0) {
            CommunityUtils.loadProfileAvatar(this, getAvatarUrl(userId), "", userAvatar, false);
            userAvatar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * These keys match the ones read back in onCreate, so the latest name, tags and description
     * survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title_bundle_arg", effName);
        outState.putString("tags_bundle_arg", tags);
        outState.putString("description_bundle_arg", description);
    }

    /**
     * Rebuilds the tag row as a single text view of clickable hashtags: the style name first, then
     * each tag. For effName "Blue Wave" and tags "sea  night" the text is "#BlueWave #sea #night".
     * Called from onCreate and again after a tag save completes.
     */
    void refreshTags() {
        tagsLayout.removeAllViews();
        TextView tagsTV = new TextView(this);
        tagsTV.setTextSize(16);
        tagsTV.setLayoutParams(new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT));
        tagsTV.setPadding(20, 0, 0, 0);
        // LinkMovementMethod is needed for the clickable spans to receive taps.
        tagsTV.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder spannable_chain = new SpannableStringBuilder("");

        // The name tag drops all whitespace so it forms one hashtag word.
        String effectNameTag = "#" + effName.replaceAll("\\s+", "");
        SpannableString effectNameSpan = makeTagSpan(effectNameTag);
        spannable_chain.append(effectNameSpan);

        // Splitting on whitespace runs yields an empty first element when tags start with a space,
        // and a single empty element for an empty string; the check below skips those so no bare
        // "#" appears.
        List<String> tagArray = Arrays.asList(tags.split("\\s+"));
        for (String atag : tagArray) {
            if (!atag.equals("")) {
                String htag = "#" + atag;
                SpannableString s2 = makeTagSpan(htag);
                spannable_chain.append(" ").append(s2);
            }
        }
        tagsTV.setText(spannable_chain);
        tagsLayout.addView(tagsTV);
    }

    /**
     * Wraps a "#tag" string in a white clickable span. A click strips the leading "#" and opens
     * the explore screen with a creation search for that word; a bare "#" leaves nothing to
     * search, so the click does nothing.
     */
    SpannableString makeTagSpan(String tag) {
        return CommunityUtils.makeClickableSpan(tag, 0, tag.length(),
                true, true, new CommunityAuth.TextLinkListener() {
                    @Override
                    public void onLinkClick(String tag) {
                        String s = tag.substring(1);
                        if (!Objects.equals(s, "")) {
                            Intent i = new Intent(StyleInfoActivity.this, ExploreActivity.class);
                            i.putExtra("url", CommunityUtils.searchCreationsUrl(CommunityUtils.serverUrl(StyleInfoActivity.this), s));
                            i.putExtra("title", "#" + s);
                            startActivity(i);
                        }
                    }
                }, getResources().getColor(R.color.white));
    }

    /**
     * Null inputs fall back to a generic offer: the thumbnail becomes the gem drawable's resource
     * id as a string, and the name becomes the "unlock everything" text.
     */
    public void showShareDialog(String thumb, String name) {

        if (thumb == null)
            thumb = Integer.toString(R.drawable.gem_color);

        if (name == null)
            name = getString(R.string.unlock_everything);

        SubscriptionDialogs.showLockedDialog(this, styleHelper, thumb, name, isUnlocked());
    }

    /**
     * Builds the avatar path from the server URL and the user id, for example server +
     * "/images/profiles/42.png".
     */
    String getAvatarUrl(int user_id) {
        return CommunityUtils.serverUrl(this) + "/images/profiles/" + Integer.toString(user_id) + ".png";
    }


    /**
     * With a solid action bar, the bar gets the app color. Otherwise it gets a vertical gradient
     * from the transpblack color at the top to transparent, over the style image.
     */
    private void setupToolbar() {
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(this, 30));
        final int margin = AppUtils.dpToPx(this, 10);
        flp.setMargins(margin, margin, margin, margin);

        if (AppUtils.hasSolidActionBar(this)) {
            if (getSupportActionBar() != null){
                getSupportActionBar()
                        .setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.app_color)));
            }
            flp.gravity = Gravity.TOP | Gravity.RIGHT;

        } else {

            int[] colors = {getResources().getColor(R.color.transpblack),
                    getResources().getColor(R.color.transparent)};

            if (getSupportActionBar() != null){
                getSupportActionBar()
                        .setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors));
            }
            flp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        }
    }

    /**
     * The dialog is prefilled with the current name. Change posts the typed text through saveName,
     * and the visible name is updated only by saveName's completion callback once the request
     * finishes.
     */
    void showEditNameDialog() {
        final EditText input = new EditText(this);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.title);
        alertDialog.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveName(StyleInfoActivity.this, effId, input.getText().toString(), null);
                Runnable saved = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(StyleInfoActivity.this, R.string.done,
                                Toast.LENGTH_SHORT).show();
                        usernameText.setText(input.getText().toString());
                    }
                };
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes the dialog without sending anything.
                dialog.cancel();
            }
        });
        input.setText(effName);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        alertDialog.setView(input);
        alertDialog.show();
    }

    /**
     * Same flow as the name dialog, prefilled with the current space-separated tags. The tag row
     * is rebuilt by saveTags' completion callback.
     */
    void showEditTagsDialog() {
        final EditText input = new EditText(this);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.tags);
        alertDialog.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveTags(StyleInfoActivity.this, effId, input.getText().toString(), null);
                Runnable saved = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(StyleInfoActivity.this, R.string.done,
                                Toast.LENGTH_SHORT).show();
                        tags = input.getText().toString();
                        refreshTags();
                    }
                };
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        input.setText(tags);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        alertDialog.setView(input);
        alertDialog.show();
    }

    /**
     * Same flow as the name dialog, prefilled with the current description. The description text
     * and field are updated by saveDescription's completion callback.
     */
    void showEditDescriptionDialog() {
        final EditText input = new EditText(this);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.description);
        alertDialog.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveDescription(StyleInfoActivity.this, effId, input.getText().toString(), null);
                Runnable saved = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(StyleInfoActivity.this, R.string.done, Toast.LENGTH_SHORT).show();
                        descriptionText.setText(input.getText().toString());
                        description = input.getText().toString();
                    }
                };
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        input.setText(description);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        alertDialog.setView(input);
        alertDialog.show();
    }

    /**
     * Posts the style id with the new tag string. The completion callback casts the given activity
     * to StyleInfoActivity, so it must be one. The callback stores the tags and rebuilds the tag
     * row.
     */
    protected static void saveTags(final Activity activity, String effid, final String name, SwipeRefreshLayout.OnRefreshListener listener) {
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                ((StyleInfoActivity) activity).tags = name;
                ((StyleInfoActivity) activity).refreshTags();
            }
        };
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new NameValuePair("id", effid));
        parameters.add(new NameValuePair("tags", name));
        sendRequest(activity, parameters, listener, run);
    }

    /**
     * Posts the style id with the new description. On completion, the cast activity's description
     * view and field take the new text.
     */
    protected static void saveDescription(final Activity activity, String effid, final String name, SwipeRefreshLayout.OnRefreshListener listener) {
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                ((StyleInfoActivity) activity).descriptionText.setText(name);
                ((StyleInfoActivity) activity).description = name;
            }
        };
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new NameValuePair("id", effid));
        parameters.add(new NameValuePair("description", name));
        sendRequest(activity, parameters, listener, run);
    }

    /**
     * The new name is posted under the "title" key. On completion, the action bar title, the name
     * row and effName all take the new name, so the next saved state carries it.
     */
    protected static void saveName(final Activity activity, String effid, final String name, SwipeRefreshLayout.OnRefreshListener listener) {
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                AppUtils.setActionBarTitleWithSubtitle((StyleInfoActivity) activity, name,
                        ((StyleInfoActivity) activity).username, 0);
                ((StyleInfoActivity) activity).nameText.setText(name);
                ((StyleInfoActivity) activity).effName = name;
            }
        };
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new NameValuePair("id", effid));
        parameters.add(new NameValuePair("title", name));
        sendRequest(activity, parameters, listener, run);
    }

    // Shows a progress dialog while the parameters are posted; on completion dismisses it and runs the callbacks
    protected static void sendRequest(final Activity activity, List<NameValuePair> parameters, final SwipeRefreshLayout.OnRefreshListener listener, final Runnable run) {
        // Each call keeps its own dialog, and its completion dismisses that dialog.
        final ProgressDialog progressDialog = new ProgressDialog(activity, R.style.Theme_ProgressDialogStyle);
        // A dialog's window features must be requested before it is shown; no title bar is wanted
        // here.
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage(activity.getString(R.string.loading));
        // Showing can throw BadTokenException when the activity's window is no longer valid. It is
        // only logged, and the request is still posted.
        try {
            progressDialog.show();
        } catch (WindowManager.BadTokenException b) {
            AppUtils.logErrorWithThrowable("StyleInfoActivity", "Error bad token ", b);
        }
        // Completion order: dismiss the dialog, then apply the caller's field update, then notify
        // the refresh listener. A dismiss failure is logged and does not stop the callbacks.
        Runnable run_ok = new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (IllegalArgumentException | WindowManager.BadTokenException e) {
                    AppUtils.logErrorWithThrowable("", "Error dismissing dialog", e);
                }
                if (run != null) run.run();
                if (listener != null) listener.onRefresh();
            }
        };
        // The target URL comes from CommunityUtils; run_ok is the callback invoked when the post
        // completes.
        CommunityUtils.postForm(activity, CommunityUtils.updatePainntUrl(activity), parameters, run_ok, progressDialog);
    }

    /**
     * Asks SubscriptionManager each time instead of caching, so each button press sees the current
     * unlock state.
     */
    protected boolean isUnlocked() {
        return SubscriptionManager.refreshUnlockState(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    /**
     * Missing keys yield Bundle defaults: false for the flags, 0 for the ids and null for the
     * strings. If the Intent or its extras are null, every field keeps its initial value. isShared
     * is true only when "shared" is greater than zero.
     */
    public void readIntentExtras() {
        Intent i = getIntent();
        if (i != null) {
            Bundle extras = i.getExtras();
            if (extras != null) {
                finishOnOpen = extras.getBoolean("finish");
                locked = extras.getBoolean("locked");
                userId = extras.getInt("user_id");

                effId = extras.getString("effid");
                description = extras.getString("description");
                tags = extras.getString("tags");
                username = extras.getString("username");
                isShared = (extras.getInt("shared") > 0);
                size = extras.getString("size");
                weight = extras.getString("weight");

                effName = extras.getString("effname");
                imageUrl = extras.getString("image");
            }
        }
    }

}
