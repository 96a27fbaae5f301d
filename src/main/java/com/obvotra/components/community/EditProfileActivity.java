/*
 * Lets the user change the name and description of their own community profile, or leave with a
 * request to sign out. onCreate fills the two fields from the shared ProfileFragment.ownProfile
 * through showStored once getInstanceProfile answers. save posts the trimmed fields as a form and,
 * on success, writes them into that same shared ownProfile before closing. Both buttons end in
 * finishWith, so the caller gets RESULT_OK and reads the boolean extra "logout" to tell a save
 * from a sign-out. On a failed save the stored profile is fetched again and shown.
 */
package com.obvotra.components.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.activities.TrackedActivity;
import com.obvotra.components.network.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the signed-in user's name and description, or signs out: the result carries "logout".
 */
public class EditProfileActivity extends TrackedActivity {

    private EditText nameInput;
    private EditText descriptionInput;
    private View progressView;

    /** Shows the profile as the server holds it. */
    private final Runnable showStored = new Runnable() {
        @Override
        public void run() {
            // With no stored profile the fields keep whatever they already hold.
            if (ProfileFragment.ownProfile != null) {
                nameInput.setText(ProfileFragment.ownProfile.name);
                descriptionInput.setText(ProfileFragment.ownProfile.description);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.edit_profile);

        nameInput = (EditText) findViewById(R.id.edit_profile_name);
        descriptionInput = (EditText) findViewById(R.id.edit_profile_description);
        progressView = findViewById(R.id.edit_profile_progress);

        // Asks for the own profile with ONE_HOUR, not the NO_DELAY used after a failed save, and
        // fills the fields through showStored.
        ProfileFragment.getInstanceProfile(this, false, showStored, null, CommunityUtils.ONE_HOUR);

        findViewById(R.id.edit_profile_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.edit_profile_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(true);
            }
        });
    }

    private void save() {
        // The trimmed values are both posted and kept for the shared profile, so it matches what
        // was sent; an empty field is still posted, as an empty value.
        final String name = nameInput.getText().toString().trim();
        final String description = descriptionInput.getText().toString().trim();
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new NameValuePair("user[name]", name));
        parameters.add(new NameValuePair("user[description]", description));
        // The progress view stays up until one of the two callbacks below hides it.
        progressView.setVisibility(View.VISIBLE);
        CommunityUtils.postForm(this, CommunityUtils.updateUserUrl(CommunityUtils.serverUrl(this)), parameters, new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.GONE);
                // Updates the shared profile in place, so screens that read
                // ProfileFragment.ownProfile see the new values without a refetch; skipped when no
                // profile is held.
                if (ProfileFragment.ownProfile != null) {
                    ProfileFragment.ownProfile.name = name;
                    ProfileFragment.ownProfile.description = description;
                }
                Toast.makeText(EditProfileActivity.this, R.string.done, Toast.LENGTH_SHORT).show();
                // false marks a save, not a sign-out.
                finishWith(false);
            }
        }, new CommunityUtils.ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                progressView.setVisibility(View.GONE);
                Toast.makeText(EditProfileActivity.this, CommunityUtils.failure(EditProfileActivity.this, code, message),
                        Toast.LENGTH_SHORT).show();
                // Fetches the profile again with NO_DELAY and the true flag, and resets the fields
                // through showStored to what the server still holds, dropping the unsaved edit.
                ProfileFragment.getInstanceProfile(EditProfileActivity.this, true, showStored, null, CommunityUtils.NO_DELAY);
            }
        }, -100, null);
    }

    private void finishWith(boolean logout) {
        // Save and sign-out both return RESULT_OK; only the "logout" extra tells them apart.
        setResult(RESULT_OK, new Intent().putExtra("logout", logout));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow acts as Back, so this exit does not pass through finishWith and sets no
        // "logout" extra.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
