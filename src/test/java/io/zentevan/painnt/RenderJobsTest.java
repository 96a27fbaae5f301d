/*
 * Drives the effect-rendering flows as a user would under Robolectric: an effect is opened from
 * Main, a photo comes from the gallery, the camera or a share intent, options are set, Go is
 * tapped, and the test waits for ProgressGrid to start Done. Each test first resets process-wide
 * static state through RenderScreens.freshState. The RenderScreens helpers are then chained in a
 * fixed order: openPreview, photo selection and crop, go, ended. Server request counts are read
 * before and after a render to show which assets it fetched. Network loss, back during a render
 * and deep links to an open or a locked effect are covered too, and outputs are checked against
 * the two-coloured test photo with an expected long side.
 */
package io.zentevan.painnt;

import static io.zentevan.painnt.MainScreen.openMain;
import static io.zentevan.painnt.RenderScreens.assertRenderedFromPhoto;
import static io.zentevan.painnt.RenderScreens.contentUri;
import static io.zentevan.painnt.RenderScreens.cropAndReturn;
import static io.zentevan.painnt.RenderScreens.distance;
import static io.zentevan.painnt.RenderScreens.ended;
import static io.zentevan.painnt.RenderScreens.go;
import static io.zentevan.painnt.RenderScreens.openPreview;
import static io.zentevan.painnt.RenderScreens.photo;
import static io.zentevan.painnt.RenderScreens.pickFromGallery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.obvotra.components.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 10, 11 and 24 (effect part): choosing the photo and the options, the render, deep links to effects. */
public class RenderJobsTest extends AppTestBase {

    /**
     * Runs before every test so that an earlier test's chosen options, engine folders and
     * FileProvider roots cannot leak into this one.
     */
    @Before
    public void freshProcess() {
        RenderScreens.freshState();
    }

    @Test
    public void job10_11_effectFromMainWithAGalleryPhotoRendersTileByTileToDone() throws IOException {
        // Writes a 400x300 JPEG, red on the left and blue on the right, into the external cache;
        // the final assertion recognises the output by those halves.
        File original = photo(app, "holiday.jpg");
        // Counts are taken before the render so the checks after it compare increments, not
        // absolute totals that earlier requests would have raised.
        int style = server.requestCount("GET /cdn/effects/101/style.jpg");
        int model = server.requestCount("GET /cdn/models/101_nn3_ml2.zip");
        PreviewActivity preview = openPreview(openMain(), "Classic", "Oil Classic");
        // The option rows are filled in asynchronously, so the test polls for up to 5 s before
        // reading the labels.
        assertTrue(waitFor(() -> ((ViewGroup) preview.findViewById(R.id.preview_params)).getChildCount() > 0, 5000));
        // The effect's title and its default values appear next to the three option labels.
        assertTrue(texts(preview.getWindow().getDecorView()).containsAll(Arrays.asList("Oil Classic", "Medium", "None",
                preview.getString(R.string.iterations), preview.getString(R.string.brush_size), preview.getString(R.string.overlap))));

        Bitmap picture;
        // The preview image is fetched straight from the server so the screen's copy can be
        // compared with the source.
        try (InputStream in = new URL(server.url() + "/cdn/images/painnt_previews/lg_101.jpg").openStream()) {
            picture = BitmapFactory.decodeStream(in);
        }
        ImageView shown = preview.findViewById(R.id.preview_effect_image);
        // Only one pixel, at (10,10), is compared, and a summed RGB difference below 10 is
        // accepted so that decoding noise does not fail the match.
        assertTrue(waitFor(() -> shown.getDrawable() instanceof BitmapDrawable && distance(picture.getPixel(10, 10),
                ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(10, 10)) < 10, 5000));
        pickFromGallery(preview, original);
        ((Spinner) preview.findViewById(R.id.preview_quality)).setSelection(2);
        ProgressGrid grid = go(preview);
        // Blocks for up to 30 s until ProgressGrid starts Done and returns that intent.
        Intent done = ended(grid);
        assertEquals(100, ((ProgressBar) grid.findViewById(R.id.progress_bar_grid)).getProgress());
        assertTrue(((ViewGroup) grid.findViewById(R.id.grid_tiles_preview)).getChildCount() > 1);
        // Exactly one more fetch of the style image and one of the model zip shows that each asset
        // was downloaded once for this render.
        assertEquals(style + 1, server.requestCount("GET /cdn/effects/101/style.jpg"));
        assertEquals(model + 1, server.requestCount("GET /cdn/models/101_nn3_ml2.zip"));

        // Done is launched from the intent ProgressGrid produced, so it receives the image path
        // that ProgressGrid passed on.
        Done screen = launch(Done.class, done);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.big_finished_image).getVisibility());
        assertEquals(screen.getString(R.string.nice_work), screen.getSupportActionBar().getTitle());
        assertRenderedFromPhoto(screen.getImagePath(), 1200);
    }

    @Test
    public void job10_aValueTypedIntoAnOptionsDialogIsTheOneRendered() throws IOException {
        PreviewActivity preview = openPreview(openMain(), "Classic", "Oil Classic");
        ViewGroup params = preview.findViewById(R.id.preview_params);
        assertTrue(waitFor(() -> params.getChildCount() > 0, 5000));
        ArrayList<View> titles = new ArrayList<>();
        // Finds the view whose text is the overlap label; the first match is assumed to belong to
        // that option's row.
        params.findViewsWithText(titles, preview.getString(R.string.overlap), View.FIND_VIEWS_WITH_TEXT);
        View option = titles.get(0);
        // The label has no current_value child, so the loop climbs the parents until it reaches
        // the row that holds one.
        while (option.findViewById(R.id.current_value) == null) {
            option = (View) option.getParent();
        }
        option.findViewById(R.id.current_value).performClick();
        // The tap on the current value opens the value editor, which becomes the latest dialog.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_value)).setText("70");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's positive action reach the options before the photo is changed.
        idle(200);

        pickFromGallery(preview, photo(app, "holiday.jpg"));
        // Clears earlier starts (gallery and crop) so that nextStarted returns the intent Go
        // starts.
        shadowOf(preview).clearNextStartedActivities();
        preview.findViewById(R.id.preview_go).performClick();
        // The render's settings travel as the parcelable "effectTaskManager" extra, so the typed
        // 70 can be read there without running ProgressGrid.
        EffectTaskManagerPnnt render = nextStarted(preview).getParcelableExtra("effectTaskManager");
        assertEquals(70, render.overlap);
    }

    @Test
    public void job10_aCameraPhotoIsCroppedAndRendered() throws IOException {
        PreviewActivity preview = openPreview(openMain(), "Classic", "Oil Classic");
        // The camera path is taken with the write permission already granted, so no permission
        // prompt interrupts it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        preview.findViewById(R.id.preview_change_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera).performClick();
        Intent camera = nextStarted(preview);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes its picture where the intent asks.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Copies a generated photo into the Uri the app put in EXTRA_OUTPUT, doing the camera
        // app's job.
        try (OutputStream out = app.getContentResolver().openOutputStream(output);
             InputStream in = new FileInputStream(photo(app, "camera.jpg"))) {
            in.transferTo(out);
        }
        // The camera's result carries no data intent; the app must find the picture through the
        // output Uri it chose.
        shadowOf(preview).receiveResult(camera, Activity.RESULT_OK, null);
        cropAndReturn(preview, nextStarted(preview));
        // At default quality the rendered long side is 700.
        assertRenderedFromPhoto(ended(go(preview)).getStringExtra("output_file"), 700);
    }

    @Test
    public void job10_photoSharedIntoTheAppIsTheOneTheChosenEffectRenders() throws IOException {
        // The shared photo is registered behind a content Uri, as a sharing app would provide it.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, contentUri(app, photo(app, "shared.jpg")));
        // Proves the manifest routes an image/jpeg ACTION_SEND to Main before the test launches
        // Main explicitly.
        assertEquals(Main.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        Main main = launch(Main.class, send.setClassName(app, Main.class.getName()));
        // Gives Main a second to take in the shared stream before an effect is chosen.
        idle(1000);
        // No photo is picked here: the render must use the one that arrived with the share intent.
        PreviewActivity preview = openPreview(main, "Sketch", "Pencil Sketch");
        Intent go = ended(go(preview));
        assertRenderedFromPhoto(go.getStringExtra("output_file"), 700);
    }

    @Test
    public void job11_aDownloadFailureIsShownAndRetryRendersOnceOnline() throws IOException {
        File original = photo(app, "holiday.jpg");
        PreviewActivity preview = openPreview(openMain(), "Classic", "Oil Classic");
        pickFromGallery(preview, original);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be restored for the retry.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app see itself as offline before the effect is
        // downloaded.
        shadowOf(cm).setActiveNetworkInfo(null);
        ProgressGrid grid = go(preview);
        View retryCancel = grid.findViewById(R.id.progress_grid_retry_cancel);
        // The retry and cancel row appears once the download fails, which may take a few seconds.
        assertTrue(waitFor(() -> retryCancel.getVisibility() == View.VISIBLE, 5000));
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(texts(error.getWindow().getDecorView()).contains(grid.getString(R.string.error_connection_message)));
        error.dismiss();

        shadowOf(cm).setActiveNetworkInfo(online);
        grid.findViewById(R.id.progress_grid_retry).performClick();
        // Tapping retry hides the row at once, before the render runs.
        assertEquals(View.GONE, retryCancel.getVisibility());
        assertRenderedFromPhoto(ended(grid).getStringExtra("output_file"), 700);
    }

    @Test
    public void job11_backDuringTheRenderCancelsItAndARenderAgainReachesDone() throws IOException {
        File original = photo(app, "holiday.jpg");
        PreviewActivity preview = openPreview(openMain(), "Classic", "Oil Classic");
        pickFromGallery(preview, original);
        int model = server.requestCount("GET /cdn/models/101_nn3_ml2.zip");
        preview.findViewById(R.id.preview_go).performClick();
        // Built through a controller rather than launch so that the test can drive pause, stop and
        // destroy itself after back.
        ActivityController<ProgressGrid> running = Robolectric.buildActivity(ProgressGrid.class, nextStarted(preview)).setup();
        // The user goes back once the effect is downloaded and its render queued.
        assertTrue(waitFor(() -> server.requestCount("GET /cdn/models/101_nn3_ml2.zip") > model, 5000));
        // Short settle so the render is queued before back is pressed.
        idle(200);
        running.get().onBackPressed();
        assertTrue(running.get().isFinishing());
        running.pause().stop().destroy();
        idle(3000);
        // After cancelling, no Done screen may be started even after 3 s of idle time.
        assertNull(nextStarted(running.get()));
        File engineOut = new File(app.getCacheDir(), "nn");
        // The engine's cache folder "nn" must be gone or empty, so a cancelled render leaves no
        // output behind; the message lists what remained.
        assertTrue(Arrays.toString(engineOut.list()), engineOut.list() == null || engineOut.list().length == 0);

        // The same preview can start a fresh render that reaches Done after the cancel.
        assertRenderedFromPhoto(ended(go(preview)).getStringExtra("output_file"), 700);
    }

    @Test
    public void job24_deepLinkOpensThatEffect() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.zentevan.painnt://effid=105"));
        assertEquals(Main.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Main main = launch(Main.class, link.setClassName(app, Main.class.getName()));
        // A one-element array lets the polling lambda keep the intent it found.
        Intent[] preview = new Intent[1];
        // Each poll consumes one started intent, so intents for other screens are discarded until
        // one targets PreviewActivity, for up to 8 s.
        assertTrue(waitFor(() -> (preview[0] = nextStarted(main)) != null
                && preview[0].getComponent().getClassName().equals(PreviewActivity.class.getName()), 8000));
        PreviewActivity screen = launch(PreviewActivity.class, preview[0]);
        // The title and description shown are those of the effect with id 105 from the link.
        assertEquals("Pencil Sketch", screen.getSupportActionBar().getTitle());
        assertTrue(texts(screen.getWindow().getDecorView()).contains("Graphite lines on white paper."));
    }

    @Test
    public void job24_deepLinkToALockedEffectOffersTheUnlockInsteadOfOpeningIt() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.zentevan.painnt://effid=102"));
        Main main = launch(Main.class, link.setClassName(app, Main.class.getName()));
        // For this id, a dialog is expected within 8 s instead of a preview.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 8000));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Old Master"));
        // Drains every intent Main has started and fails if any of them opens a preview.
        for (Intent next = nextStarted(main); next != null; next = nextStarted(main)) {
            assertFalse(next.toString(), next.getComponent().getClassName().equals(PreviewActivity.class.getName()));
        }
    }
}
