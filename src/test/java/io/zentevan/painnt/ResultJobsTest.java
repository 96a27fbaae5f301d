/*
 * Exercises the result screen Done after a full render: saving into the public Pictures folder,
 * the share sheet's entries (system share, a chosen installed app, a square-cropped post, a print
 * order sent by mail), the HD re-render offer and related effects for a paying user, and frame
 * choice from a server-provided list. Setup resets static state and mounts external storage so
 * that saves land where they would on a device. Private helpers render from Main to Done, open the
 * share sheet through the FAB, tap list rows with real touch events, and decode the picture an
 * intent hands over through the content resolver. The paid flag that one test sets is cleared
 * after every test.
 */
package io.zentevan.painnt;

import static io.zentevan.painnt.MainScreen.openMain;
import static io.zentevan.painnt.RenderScreens.assertRenderedFromPhoto;
import static io.zentevan.painnt.RenderScreens.cropAndReturn;
import static io.zentevan.painnt.RenderScreens.distance;
import static io.zentevan.painnt.RenderScreens.ended;
import static io.zentevan.painnt.RenderScreens.go;
import static io.zentevan.painnt.RenderScreens.openPreview;
import static io.zentevan.painnt.RenderScreens.photo;
import static io.zentevan.painnt.RenderScreens.pickFromGallery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.android.billingclient.api.StandInPlayStore;
import com.obvotra.components.effects.MediaItem;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.SendOrderToPrint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 12 and 13: the result screen (Done) and its actions, the frames. */
public class ResultJobsTest extends AppTestBase {

    @Before
    public void freshProcess() {
        // Static state is reset as in the render tests.
        RenderScreens.freshState();
        // As on a device, the public Pictures folder is on the external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Public directories such as Pictures now resolve under the mounted external storage root,
        // which the save check in job12 relies on.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Saving to public storage needs this permission; granting it up front keeps the save path
        // free of prompts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Oil Classic on the test's photo, rendered from Main; returns the result screen. */
    private Done renderedFromMain() throws IOException {
        PreviewActivity preview = openPreview(openMain(), "Classic", "Oil Classic");
        pickFromGallery(preview, photo(app, "holiday.jpg"));
        Done done = launch(Done.class, ended(go(preview)));
        // Lets Done finish loading the image and its dialogs before the caller inspects it.
        idle(1000);
        return done;
    }

    /** Opens the share sheet of the result screen (its FAB, then share). */
    private static RecyclerView openShareSheet(Done done) {
        done.findViewById(R.id.fab_parent).performClick();
        // Waits for the FAB menu to expand before its share button is tapped.
        idle(300);
        done.findViewById(R.id.fab_share_done).performClick();
        // The longer idle covers the sheet's opening animation, after which it must be visible.
        idle(1200);
        assertEquals(View.VISIBLE, done.findViewById(R.id.fab_sheet_share_done).getVisibility());
        return done.findViewById(R.id.recycler_share);
    }

    /** Taps the item titled title of a sheet's list, as a finger does. */
    private static void tap(RecyclerView list, String title) {
        // Clears earlier starts so that the caller's nextStarted returns what this tap opens.
        shadowOf((Activity) list.getContext()).clearNextStartedActivities();
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            // A RecyclerView only has child views for bound rows, so each position is scrolled
            // into view before its children are searched.
            list.scrollToPosition(p);
            idle(100);
            for (int i = 0; i < list.getChildCount(); i++) {
                View item = list.getChildAt(i);
                if (texts(item).contains(title)) {
                    // The touch goes to the row's centre in list coordinates, taken from the
                    // child's layout bounds.
                    float x = item.getLeft() + item.getWidth() / 2f;
                    float y = item.getTop() + item.getHeight() / 2f;
                    long t = SystemClock.uptimeMillis();
                    // A down and an up 50 ms apart make a tap that the list's own touch handling
                    // turns into a click.
                    list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                    list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                    idle(500);
                    return;
                }
            }
        }
        // Reached only when no row of any position shows the title; the message lists the texts
        // that were found.
        throw new AssertionError("no item " + title + " in " + texts(list));
    }

    /** The picture a sent intent hands over in its EXTRA_STREAM, read as the receiving app reads it. */
    private Bitmap streamOf(Intent sent) throws IOException {
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture must be offered through the app's own share provider, not as a raw file.
        assertEquals(AppUtils.getShareProviderAuthority(app), uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Another app on the device. */
    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        // Registering the package makes it visible to the app's lookups of installed apps.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void job12_resultIsShownSavedSharedAndSentToAnotherApp() throws IOException {
        Done done = renderedFromMain();
        assertEquals(View.VISIBLE, done.findViewById(R.id.big_finished_image).getVisibility());
        assertRenderedFromPhoto(done.getImagePath(), 700);

        done.findViewById(R.id.fab_parent).performClick();
        idle(300);
        done.findViewById(R.id.fab_save_done).performClick();
        // After the save, getImagePath points at the saved copy, which must sit in
        // Pictures/Painnt.
        File saved = new File(done.getImagePath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Painnt"), saved.getParentFile());
        assertRenderedFromPhoto(saved.getAbsolutePath(), 700);

        tap(openShareSheet(done), done.getString(R.string.share));
        // The share entry starts a chooser, so the real ACTION_SEND is the one wrapped in
        // EXTRA_INTENT.
        Intent share = nextStarted(done).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(700, streamOf(share).getWidth());

        // Installed before the sheet opens, so the other-apps list can include it.
        install("com.superphoto", 88);
        tap(openShareSheet(done), done.getString(R.string.other_apps));
        assertEquals(View.VISIBLE, done.findViewById(R.id.fab_sheet_other_done).getVisibility());
        tap(done.findViewById(R.id.recycler_other), done.getString(R.string.share_effect));
        Intent sent = nextStarted(done);
        assertEquals("com.superphoto", sent.getPackage());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(700, streamOf(sent).getWidth());
    }

    @Test
    public void job12_squareCropIsPostedAndThePrintOrderSendsTheResult() throws IOException {
        // Installed before the render, so Done can offer posting to that package.
        install("com.instagram.android", 1);
        Done done = renderedFromMain();
        tap(openShareSheet(done), done.getString(R.string.post_instagram));
        Intent crop = nextStarted(done);
        // The post first asks for a crop with a 1:1 aspect.
        assertEquals(1, crop.getIntExtra("aspectX", 0));
        assertEquals(1, crop.getIntExtra("aspectY", 0));
        cropAndReturn(done, crop);
        Intent[] posted = new Intent[1];
        assertTrue(waitFor(() -> (posted[0] = nextStarted(done)) != null, 5000));
        assertEquals("com.instagram.android", posted[0].getPackage());
        Bitmap square = streamOf(posted[0]);
        // 525 is the short side of the 700x525 result, so the square crop kept the full height.
        assertEquals(525, square.getWidth());
        assertEquals(525, square.getHeight());

        tap(openShareSheet(done), done.getString(R.string.order_print));
        Intent[] order = new Intent[1];
        assertTrue(waitFor(() -> (order[0] = nextStarted(done)) != null, 5000));
        SendOrderToPrint print = launch(SendOrderToPrint.class, order[0]);
        print.findViewById(com.obvotra.components.R.id.order_send).performClick();
        Intent mail = nextStarted(print).getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject is the print-order subject followed by " 101", the id of the effect that was
        // rendered.
        assertEquals(print.getString(com.obvotra.components.R.string.print_order_subject) + " 101", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertRenderedFromPhoto(streamOf(mail), 700);
    }

    @Test
    public void job12_relatedEffectsAndTheHdRerenderOfferedToSubscribers() throws IOException {
        // Marks the user as paid; unpaid() clears this after the test.
        StandInPlayStore.setPaidForTests(true);
        Main main = openMain();
        assertTrue(shadowOf(main).clickMenuItem(R.id.unlock_icon));
        idle(300);
        // The right button of the unlock dialog completes the purchase flow, after which
        // refreshUnlockState must report unlocked.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_right).performClick();
        idle(300);
        assertTrue(SubscriptionManager.refreshUnlockState(main));
        ShadowDialog.getLatestDialog().dismiss();
        // The stored "offer_count" is set before the render, and the HD offer dialog is expected
        // on Done with it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("offer_count", 4).commit();
        PreviewActivity preview = openPreview(main, "Classic", "Oil Classic");
        pickFromGallery(preview, photo(app, "holiday.jpg"));
        Done done = launch(Done.class, ended(go(preview)));
        idle(1000);
        Dialog hd = ShadowDialog.getLatestDialog();
        assertTrue(texts(hd.getWindow().getDecorView()).contains(done.getString(com.obvotra.components.R.string.hd_offer_title2)));
        // button1 is the dialog's positive button, which accepts the HD offer.
        hd.findViewById(android.R.id.button1).performClick();
        idle(100);
        Intent again = nextStarted(done);
        // The re-render is asked for at "fhd" quality, and its output has a 1920-pixel long side.
        assertEquals("fhd", again.getStringExtra("quality"));
        Intent hdDone = ended(launch(ProgressGrid.class, again));
        assertRenderedFromPhoto(hdDone.getStringExtra("output_file"), 1920);

        tap(openShareSheet(done), done.getString(R.string.related_effects));
        Dialog related = ShadowDialog.getLatestDialog();
        // Related effects arrive asynchronously, so the dialog is polled until all three titles
        // are shown.
        assertTrue(waitFor(() -> texts(related.getWindow().getDecorView()).containsAll(
                Arrays.asList("Old Master", "Autumn Leaves", "Portrait Glow")), 5000));
    }

    @Test
    public void job13_framesListedFromTheServerAndTheChosenOneFramesTheResult() throws IOException {
        PreviewActivity preview = openPreview(openMain(), "Classic", "Oil Classic");
        pickFromGallery(preview, photo(app, "holiday.jpg"));
        // Opens the frame list, which is loaded from the server.
        preview.findViewById(R.id.preview_frame_layout).performClick();
        Intent pick = nextStarted(preview);
        OptionListFrames frames = launch(OptionListFrames.class, pick);
        GridView grid = frames.findViewById(R.id.gridview_optl);
        // Waits up to 8 s until the adapter holds the seven frames, counting the "none" entry.
        assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 7, 8000));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((MediaItem) grid.getAdapter().getItem(i)).name);
        }
        assertTrue(names.toString(), names.containsAll(Arrays.asList(frames.getString(R.string.none), "Gold", "Silver", "Walnut",
                "Gallery Black", "Instant White", "Ocean Blue")));
        shadowOf(grid).performItemClick(names.indexOf("Gold"));
        assertTrue(frames.isFinishing());
        // The frame list's result is handed back to the preview, which shows the chosen name.
        shadowOf(preview).receiveResult(pick, shadowOf(frames).getResultCode(), shadowOf(frames).getResultIntent());
        assertEquals("Gold", ((TextView) preview.findViewById(R.id.preview_frame_name)).getText().toString());

        Done done = launch(Done.class, ended(go(preview)));
        Bitmap result = BitmapFactory.decodeFile(done.getImagePath());
        // The border colour the test expects for the Gold frame.
        int gold = Color.rgb(0xc9, 0xa2, 0x27);
        int h = result.getHeight();
        int w = result.getWidth();
        // Pixels 40 from the left, right and top edges must be close to gold, within a summed RGB
        // difference of 40.
        assertTrue(distance(result.getPixel(40, h / 2), gold) < 40);
        assertTrue(distance(result.getPixel(w - 40, h / 2), gold) < 40);
        assertTrue(distance(result.getPixel(w / 2, 40), gold) < 40);
        // A pixel in the left half's interior must be far from gold, so the frame only borders the
        // picture.
        assertTrue(distance(result.getPixel(w / 4, h / 2), gold) > 100);
    }

    @After
    public void unpaid() {
        // Runs after every test, so a later test never starts as a paying user.
        StandInPlayStore.setPaidForTests(false);
    }

}
