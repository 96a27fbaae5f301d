/*
 * Reads the three extras once in onCreate into fields that sendOrder later depends on, then shows
 * the picture with the loader that matches its source and wires the send and cancel buttons.
 * sendOrder checks the picture, builds one ACTION_SEND intent whose type and payload follow the
 * upload flag, and hands it to a chooser. The screen closes after the chooser is launched, on
 * cancel, or on the action bar's up arrow.
 */
package com.obvotra.components.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.activities.TrackedActivity;
import com.obvotra.components.images.GlideHelper;

import java.io.File;

/**
 * Print order for a finished picture. Shows the picture ("selected_work": a local file when
 * "upload" is set, otherwise the picture's URL) and sends the order through the user's own mail
 * or sharing app: the local file goes as an attachment, a URL as text, with the effect id
 * ("effid") in the subject.
 */
public class SendOrderToPrint extends TrackedActivity {

    private boolean upload;
    private String effectId;
    private String selectedWork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_order_to_print);

        Bundle b = getIntent().getExtras();
        // When the intent has no extras, upload stays false and both strings stay null, so the URL
        // loader is used and sendOrder refuses to send.
        if (b != null) {
            upload = b.getBoolean("upload", false);
            effectId = b.getString("effid");
            selectedWork = b.getString("selected_work");
        }
        AppUtils.logDebug("SendOrderToPrint", "upload " + upload + " effid " + effectId + " work " + selectedWork);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.order_print);
        }

        ImageView image = (ImageView) findViewById(R.id.order_image);
        // The same flag tells sendOrder whether selectedWork is a file path to attach or a URL to
        // paste as text.
        if (upload) {
            GlideHelper.loadPhotoFromPath(this, selectedWork, image);
        } else {
            GlideHelper.loadUrlMaximized(this, selectedWork, image);
        }
        ((TextView) findViewById(R.id.order_text)).setText(getString(R.string.print_order_text));

        findViewById(R.id.order_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendOrder();
            }
        });
        findViewById(R.id.order_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void sendOrder() {
        if (selectedWork == null || selectedWork.equals("")) {
            Toast.makeText(this, R.string.error_short, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent order = new Intent(Intent.ACTION_SEND);
        // A null effid leaves the plain subject with no trailing space; effid "512" gives the
        // subject followed by " 512".
        order.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.print_order_subject)
                + (effectId != null ? " " + effectId : ""));
        if (upload) {
            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's configured paths; then nothing is sent and the screen stays open.
            try {
                // Same provider as the share action of the result screen.
                Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                        AppUtils.getShareProviderAuthority(this), new File(selectedWork));
                order.setType("image/jpeg");
                order.putExtra(Intent.EXTRA_STREAM, uri);
                order.putExtra(Intent.EXTRA_TEXT, getString(R.string.print_order_text));
                // Without this grant the receiving app cannot read the content URI.
                order.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (IllegalArgumentException e) {
                AppUtils.printStackTrace(e);
                Toast.makeText(this, R.string.error_short, Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            order.setType("text/plain");
            order.putExtra(Intent.EXTRA_TEXT, getString(R.string.print_order_text) + "\n" + selectedWork);
        }
        // The chooser asks every time instead of using a remembered default app; finishing right
        // after closes the screen even if the user backs out of the chooser.
        startActivity(Intent.createChooser(order, getString(R.string.order_print)));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
