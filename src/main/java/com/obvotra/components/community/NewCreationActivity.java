/*
 * Posts a result image to the community server as a new creation under the title the user typed.
 * onCreate previews the image, from a local file when "upload" is set and otherwise from its URL,
 * and lets only a non-blank title reach post. post builds the form from the intent extras,
 * skipping those that are missing or empty, and adds the parent id when a refilter is active. On
 * success the refilter preferences are cleared, the result is RESULT_OK and the screen closes; on
 * failure the button comes back so the user can try again.
 */
package com.obvotra.components.community;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.activities.TrackedActivity;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.network.NameValuePair;
import com.obvotra.components.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shares a result in the community: the user gives it a title and posts it. Extras: "image" (a
 * local file when "upload" is set, else the URL of the result on the server), "original_image"
 * (the photo the effect was applied to), "effid", "effname", "effect_creator",
 * "original_creation_by". A refilter in progress makes the new creation a refilter of its
 * creation, and ends.
 */
public class NewCreationActivity extends TrackedActivity {

    private EditText titleInput;
    private View progressView;
    private View postButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_creation);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.submit_community);

        titleInput = (EditText) findViewById(R.id.new_creation_title);
        progressView = findViewById(R.id.new_creation_progress);
        postButton = findViewById(R.id.new_creation_post);

        String image = getIntent().getStringExtra("image");
        ImageView preview = (ImageView) findViewById(R.id.new_creation_image);
        // Without "upload", or with no image, the extra is treated as a URL, with no_thumb as
        // placeholder.
        if (getIntent().getBooleanExtra("upload", false) && image != null) {
            GlideHelper.loadSmallImageFile(this, new File(image), preview);
        } else {
            GlideHelper.loadUrlWithPlaceholder(this, image, preview, R.drawable.no_thumb);
        }

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = titleInput.getText().toString().trim();
                // A blank title only shows a warning; nothing is sent.
                if (title.isEmpty()) {
                    Toast.makeText(NewCreationActivity.this, R.string.no_title_warning, Toast.LENGTH_SHORT).show();
                } else {
                    post(title);
                }
            }
        });
    }

    private void post(String title) {
        Intent intent = getIntent();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once here, so the success callback clears the refilter state only when this post
        // was made as a refilter.
        final boolean refilter = CommunityUtils.isRefilterMode(this);

        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new NameValuePair("creation[title]", title));
        // The title and app name are always sent; the optional fields go through addParameter.
        parameters.add(new NameValuePair("creation[app]", AppUtils.getAppNameLower(getPackageName())));
        addParameter(parameters, "creation[effid]", intent.getStringExtra("effid"));
        addParameter(parameters, "creation[effect_name]", intent.getStringExtra("effname"));
        addParameter(parameters, "creation[effect_creator]", intent.getStringExtra("effect_creator"));
        addParameter(parameters, "creation[original_creation_by]", intent.getStringExtra("original_creation_by"));
        if (refilter) {
            // A missing "refilter_id" sends parent id 0.
            parameters.add(new NameValuePair("creation[parent_id]", Integer.toString(prefs.getInt("refilter_id", 0))));
        }
        String image = intent.getStringExtra("image");
        // With "upload" the image value goes under "image"; otherwise only its server URL is sent.
        if (intent.getBooleanExtra("upload", false)) {
            addParameter(parameters, "image", image);
        } else {
            addParameter(parameters, "creation[image_url]", image);
        }
        String original = intent.getStringExtra("original_image");
        // An original that exists as a local file is sent as "file"; any other non-empty value is
        // sent as the original's URL.
        if (original != null && new File(original).isFile()) {
            parameters.add(new NameValuePair("file", original));
        } else {
            addParameter(parameters, "creation[original_url]", original);
        }

        progressView.setVisibility(View.VISIBLE);
        // The button stays disabled while the post runs, so a second tap can't send the creation
        // twice.
        postButton.setEnabled(false);
        CommunityUtils.postForm(this, CommunityUtils.newCreationUrl(CommunityUtils.serverUrl(this)), parameters, new Runnable() {
            @Override
            public void run() {
                if (refilter) {
                    // Removes all the refilter keys at once, ending the refilter, so the next
                    // creation is not made a refilter of the same parent.
                    prefs.edit().putBoolean("refilter", false).remove("refilter_type").remove("refilter_original")
                            .remove("refilter_id").apply();
                }
                Toast.makeText(NewCreationActivity.this, R.string.done, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        }, new CommunityUtils.ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                progressView.setVisibility(View.GONE);
                postButton.setEnabled(true);
                // Only the error callback re-enables the button; the success path finishes
                // instead.
                Toast.makeText(NewCreationActivity.this, R.string.error_short, Toast.LENGTH_SHORT).show();
            }
        }, -100, null);
    }

    /**
     * Null and empty values are dropped, so the server never receives these fields empty.
     */
    private static void addParameter(List<NameValuePair> parameters, String name, String value) {
        if (value != null && !value.isEmpty()) {
            parameters.add(new NameValuePair(name, value));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leaves without posting and sets no result here.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
