/*
 * Shows one of two images named by the launching intent in a zoomable view, and a button flips
 * between them. The extras are read once in onCreate. Every switch goes through show, which
 * records the visible side in showingOriginal, resets the zoom, loads the chosen URL with a
 * placeholder and updates the button and title texts.
 */
package com.obvotra.components.community;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.obvotra.components.R;
import com.obvotra.components.activities.TrackedActivity;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.views.TouchImageView;

/**
 * The original photo of a creation (extra "image"), zoomable; the button switches to the creation
 * (extra "image_filtered") and back.
 */
public class TouchImageViewActivity extends TrackedActivity {

    private TouchImageView imageView;
    private Button toggleButton;
    private String originalUrl;
    private String filteredUrl;
    /**
     * Tells which of the two URLs is on screen. The click handler inverts it, so it must always
     * match what show last loaded.
     */
    private boolean showingOriginal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_touch_image);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        originalUrl = getIntent().getStringExtra("image");
        filteredUrl = getIntent().getStringExtra("image_filtered");

        imageView = (TouchImageView) findViewById(R.id.touch_image);
        imageView.setMaxZoom(4);
        toggleButton = (Button) findViewById(R.id.touch_image_toggle);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(!showingOriginal);
            }
        });
        // Starts on the original image. It runs last because show needs imageView and toggleButton
        // already assigned.
        show(true);
    }

    private void show(boolean original) {
        showingOriginal = original;
        imageView.resetZoom();
        GlideHelper.loadUrlWithPlaceholder(this, original ? originalUrl : filteredUrl, imageView, R.drawable.no_thumb);
        // The button always names the other image: while the original shows, it reads view
        // creation and the title reads view original.
        toggleButton.setText(original ? R.string.view_creation : R.string.view_original);
        setTitle(original ? R.string.view_original : R.string.view_creation);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like the back key and closes this screen.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
