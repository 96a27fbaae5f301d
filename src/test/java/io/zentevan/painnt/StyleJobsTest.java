/*
 * Exercises custom styles end to end against the test server. NewStyleActivity posts a picture
 * made on the fly, and Main's grid lists show the style's training progress; list 102 holds the
 * signed-in user's own styles and list 101 the shared feed, as the tests use them. Each row's card
 * menu drives retry, cancel, share, unshare, remove, description, author and report. The helpers
 * chain in one order: fillStyle walks picker, gallery and crop, postStyle submits, and reloads
 * detects every list change by the grid's adapter object being replaced. Accounts ben, anna and
 * chloe and styles such as Brick Wall must already exist on the server, and titles carry
 * System.nanoTime() so each post has its own.
 */
package io.zentevan.painnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.android.billingclient.api.StandInPlayStore;
import com.obvotra.components.community.ProfileFragment;
import com.obvotra.components.network.ServerConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/** Jobs 16-18: custom styles, from NewStyleActivity to the lists, the style card and StyleInfoActivity. */
public class StyleJobsTest extends AppTestBase {

    /**
     * The limit given to every waitFor call here, long enough for posting and training to pass
     * through the server.
     */
    private static final int WAIT = 15000;

    /**
     * Launches Main directly with an explicit intent, without going through Splash.
     */
    private Main openMain() {
        return launch(Main.class, new Intent(app, Main.class));
    }

    /** Runs action, which reloads the list (a pull, a card action's post), and waits for the new list. */
    private static void reloads(Main main, Runnable action) {
        GridView grid = main.findViewById(R.id.gridview_fml);
        // The adapter reference itself is kept, because the grid gets a new adapter on each
        // reload, so a changed reference is the sign that the new list arrived.
        Object before = grid.getAdapter();
        action.run();
        assertTrue(waitFor(() -> {
            // Each poll advances the main looper by 500 ms so that queued callbacks run; without
            // this, the adapter would not change while the test waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return grid.getAdapter() != before;
        }, WAIT));
        // The extra idle lets the grid settle on its new adapter before callers build rows from
        // it.
        idle(200);
    }

    /** Pulls the list to refresh, as the swipe does. */
    private static void refresh(Main main) {
        // Casts the current fragment to the refresh listener and calls onRefresh directly, as the
        // swipe gesture would; a fragment that is not a refreshable list throws ClassCastException
        // here.
        reloads(main, ((SwipeRefreshLayout.OnRefreshListener) main.currentFragment)::onRefresh);
    }

    /** The grid row showing the style titled title; null when the list has none. */
    private static View row(Main main, String title) {
        // A negative position means no item has that title, and it becomes null below.
        int position = gridPosition(main, title);
        GridView grid = main.findViewById(R.id.gridview_fml);
        // getView with no recycled view builds a fresh row, so its visibility and alpha reflect
        // the item as it is now.
        return position < 0 ? null : grid.getAdapter().getView(position, null, grid);
    }

    /**
     * A row counts as training while its progress indicator is visible.
     */
    private static boolean training(View row) {
        return shows(row, R.id.style_progress);
    }

    private static boolean shows(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** NewStyleActivity as the "my styles" list opens it for the signed-in user. */
    static NewStyleActivity openNewStyle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewStyleActivity.class);
        // These are the extras the my-styles list passes; ownProfile must already be set, so a
        // signIn has to come first.
        intent.putExtra("mode_style", true);
        intent.putExtra("user_id", ProfileFragment.ownProfile.id);
        return launch(NewStyleActivity.class, intent);
    }

    /** Posts a style with a side x side picture made here; NewStyleActivity closes with RESULT_OK. */
    private void postStyle(String title, int side, boolean priority) throws Exception {
        NewStyleActivity screen = fillStyle(title, side, priority);
        // Submitting through the menu_go item; the activity finishing with RESULT_OK is taken as
        // the sign of a successful post.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_go));
        assertTrue(waitFor(screen::isFinishing, WAIT));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /** NewStyleActivity with its form filled in: a side x side picture made here, title and options. */
    private NewStyleActivity fillStyle(String title, int side, boolean priority) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        // A single flat colour is enough; only side matters, and a side of 40 gives a picture too
        // small to train on, as the card-actions test uses.
        bitmap.eraseColor(Color.rgb(40, 90, 160));
        // The file name includes side, so pictures of different sizes get different files.
        File photo = new File(app.getCacheDir(), "style-" + side + ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        NewStyleActivity screen = openNewStyle();
        // The photo picker opens by itself while a free upload is left; past it the limit notice
        // shows and the picture is tapped. Then gallery -> crop screen -> the cropped photo.
        TextView notice = screen.findViewById(R.id.can_post);
        assertTrue(waitFor(() -> pickerShown() || notice.getVisibility() == View.VISIBLE, WAIT));
        // If the limit notice showed instead, the picker is opened by tapping the picture.
        if (!pickerShown()) {
            screen.findViewById(R.id.image_creation).performClick();
        }
        // Granted before the gallery tap, since picking from the gallery reads external storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        Intent gallery = nextStarted(screen);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery result hands back the JPEG written above as the chosen picture.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle(200);
        // Receiving the pick makes the screen start CropActivity; its result returns the same
        // file, with new Intent(crop) carrying over the crop intent's extras.
        Intent crop = nextStarted(screen);
        assertEquals(io.zentevan.ipvm.CropActivity.class.getName(), crop.getComponent().getClassName());
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent(crop).setData(Uri.fromFile(photo)));
        idle(300);
        ((TextView) screen.findViewById(R.id.input_title)).setText(title);
        ((TextView) screen.findViewById(R.id.input_description)).setText("Lights on the water");
        ((TextView) screen.findViewById(R.id.input_tags)).setText("harbour night");
        ((SeekBar) screen.findViewById(R.id.brush_size_seekbar)).setProgress(0);
        ((SeekBar) screen.findViewById(R.id.brush_weight_seekbar)).setProgress(2);
        // Priority spends a credit; the switch must end checked, so this assertion fails where the
        // switch is disabled for lack of credits.
        if (priority) {
            screen.findViewById(R.id.use_credit_switch).performClick();
            assertTrue(((Switch) screen.findViewById(R.id.use_credit_switch)).isChecked());
        }
        return screen;
    }

    private static boolean pickerShown() {
        // Only an AppLauncher dialog that is still showing counts as the photo picker, so an
        // earlier, dismissed picker doesn't match.
        return ShadowDialog.getLatestDialog() instanceof AppLauncher && ShadowDialog.getLatestDialog().isShowing();
    }

    /** Taps the row's card button, then the card's entry label. */
    private static void cardAction(View row, String label) {
        row.findViewById(R.id.button_card).performClick();
        idle(200);
        // The card is a dialog whose list items are the entry labels as strings, matched against
        // the given label.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.card_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) {
                // performItemClick with a null view and id 0 fires the list's item listener for
                // position i.
                list.performItemClick(null, i, 0);
                idle(200);
                return;
            }
        }
        // Reached when no entry has the label, for example an action the card doesn't offer in the
        // row's current state.
        throw new AssertionError("no card entry " + label);
    }

    /** Answers yes to the confirmation the action asked for; the list reloads. */
    private static void confirm(Main main) {
        // The positive button's performClick is passed as the reloads action, so this returns only
        // after the list has been replaced.
        reloads(main, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)::performClick);
    }

    /** Refreshes the list until the row of title is no longer training; returns it. */
    private static View trained(Main main, String title) {
        View row = row(main, title);
        // At most five refreshes; a row still training after them is returned as is, and the
        // caller's assertions then decide.
        for (int i = 0; i < 5 && training(row); i++) {
            refresh(main);
            row = row(main, title);
        }
        return row;
    }

    @Test
    public void job16_newStyleIsPostedTrainedAndItsProgressShownInMyStyles() throws Exception {
        Main main = openMain();
        signIn(main, "ben", "ben-pass");
        // A priority post spends a credit, and credits come only with a paid top-up.
        StandInPlayStore.setPaidForTests(true);
        // The credit shop sits on NewStyleActivity; buyPack taps the five-credit pack there.
        NewStyleActivity shop = openNewStyle();
        PurchaseJobsTest.buyPack(shop, R.id.credit5Button);
        // Waiting until the credits label leaves 0 shows that the purchase went through.
        assertTrue(waitFor(() -> !"0".contentEquals(((TextView) shop.findViewById(R.id.credits)).getText()), WAIT));
        // The paid flag is reset straight after, so it does not carry into the rest of the run.
        StandInPlayStore.setPaidForTests(false);
        // The server's credit count after the top-up; the later checks are relative to it, so the
        // pack size doesn't matter.
        int credits = serverGet("/api/v1/me").getJSONObject("user").getInt("credits");
        // postStyle asserts RESULT_OK, so this plain post must be accepted without spending a
        // credit.
        postStyle("Harbour " + System.nanoTime(), 300, false);
        // The free upload is taken: a plain post is refused on the screen and spends nothing.
        String title = "Harbour " + System.nanoTime();
        NewStyleActivity screen = fillStyle(title, 300, false);
        assertTrue(((TextView) screen.findViewById(R.id.can_post)).getText().toString().startsWith(screen.getString(R.string.limit_upload)));
        // The POST count taken before the refused try; the same count afterwards shows that the
        // app never sent it.
        int posts = server.requestCount("POST /api/v1/painnts");
        shadowOf(screen).clickMenuItem(R.id.menu_go);
        idle(500);
        assertEquals(screen.getString(R.string.limit_upload), ShadowToast.getTextOfLatestToast());
        assertEquals(posts, server.requestCount("POST /api/v1/painnts"));
        assertEquals(credits, serverGet("/api/v1/me").getJSONObject("user").getInt("credits"));
        // With priority switched on, the same filled form is accepted, and it costs one credit on
        // the server, in ownProfile and on the credits label.
        screen.findViewById(R.id.use_credit_switch).performClick();
        shadowOf(screen).clickMenuItem(R.id.menu_go);
        assertTrue(waitFor(screen::isFinishing, WAIT));
        assertEquals(credits - 1, serverGet("/api/v1/me").getJSONObject("user").getInt("credits"));
        assertTrue(waitFor(() -> ProfileFragment.ownProfile.credits == credits - 1, WAIT));
        assertEquals(Integer.toString(credits - 1), ((TextView) openNewStyle().findViewById(R.id.credits)).getText().toString());

        openList(main, 102);
        View row = row(main, title);
        assertTrue(training(row));
        // A training row shows its image dimmed below full opacity.
        assertTrue(row.findViewById(R.id.image).getAlpha() < 1);
        GridView grid = main.findViewById(R.id.gridview_fml);
        // Tapping a training row opens a dialog; its texts are joined to find the processing label
        // followed by three spaces and 50%.
        grid.performItemClick(row, gridPosition(main, title), 0);
        idle(300);
        String progress = String.join("", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertTrue(progress, progress.contains(main.getString(R.string.processing) + "   50%"));
        ShadowDialog.getLatestDialog().dismiss();
        row = trained(main, title);
        // After training succeeds, the row has no failed corner and its image is back at full
        // opacity.
        assertTrue(!training(row) && !shows(row, R.id.failed_corner) && row.findViewById(R.id.image).getAlpha() == 1f);
        // The server keeps the form's fields and maps the seekbars: size progress 0 becomes Small,
        // and weight progress 2 becomes Strong.
        assertTrue(serverGet("/api/v1/users/2/painnts?page=1").toString().contains("\"title\":\"" + title
                + "\",\"description\":\"Lights on the water\",\"tags\":\"harbour night\",\"size\":\"Small\",\"weight\":\"Strong\""));
    }

    @Test
    public void job16_atTheUploadLimitWithoutCreditsPriorityStaysOff() {
        // chloe is expected to be at the upload limit with no credits.
        signIn(openMain(), "chloe", "chloe-pass");
        NewStyleActivity screen = openNewStyle();
        TextView notice = screen.findViewById(R.id.can_post);
        assertTrue(waitFor(() -> notice.getVisibility() == View.VISIBLE, WAIT));
        // With the limit notice shown and no credits, the priority switch is disabled.
        assertFalse(screen.findViewById(R.id.use_credit_switch).isEnabled());
    }

    @Test
    public void job16_aPostThatFailsIsToldAndCanBeTriedAgain() throws Exception {
        signIn(openMain(), "anna", "anna-pass");
        NewStyleActivity screen = fillStyle("Harbour " + System.nanoTime(), 300, false);
        // Pointing ServerConfig at port 1 on localhost makes the post fail to connect, which the
        // app reports with the no_internet text.
        ServerConfig.putString(app, ServerConfig.KEY_SERVER, "http://localhost:1");
        shadowOf(screen).clickMenuItem(R.id.menu_go);
        assertTrue(waitFor(() -> screen.getString(R.string.no_internet).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        // The latest dialog is closed and the screen stays open with its form, ready for another
        // try.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());

        // With the test server's URL restored, the same screen posts on a second tap.
        ServerConfig.putString(app, ServerConfig.KEY_SERVER, server.url());
        shadowOf(screen).clickMenuItem(R.id.menu_go);
        assertTrue(waitFor(screen::isFinishing, WAIT));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void job16_cardActionsRetryCancelShareUnshareAndRemove() throws Exception {
        Main main = openMain();
        signIn(main, "ben", "ben-pass");
        // A picture too small to learn from: training ends failed.
        String tiny = "Tiny " + System.nanoTime();
        postStyle(tiny, 40, false);
        openList(main, 102);
        // trained returns once training stops, here in the failed state.
        View row = trained(main, tiny);
        assertTrue(shows(row, R.id.failed_corner));
        // A separate variable is needed because the lambda below can't capture row, which is
        // reassigned.
        View failedRow = row;
        reloads(main, () -> cardAction(failedRow, main.getString(R.string.retry)));
        row = row(main, tiny);
        // Retry clears the failed mark and puts the style back into training.
        assertTrue(!shows(row, R.id.failed_corner) && training(row));
        cardAction(row, main.getString(R.string.cancel));
        confirm(main);
        // Cancel acts only after the confirmation, and the style is then gone from the list.
        assertNull(row(main, tiny));

        String title = "Dunes " + System.nanoTime();
        postStyle(title, 300, false);
        // The own list is already open, so a refresh is needed for the new post to appear.
        refresh(main);
        View trainedRow = trained(main, title);
        reloads(main, () -> cardAction(trainedRow, main.getString(R.string.share_this_style)));
        // Sharing leaves a dialog containing the done text.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.done)));
        openList(main, 101);
        refresh(main);
        // The shared feed lists the style only after a refresh.
        assertNotNull(row(main, title));
        openList(main, 102);
        // A fresh row is built, because the share reload replaced the adapter.
        View sharedRow = row(main, title);
        reloads(main, () -> cardAction(sharedRow, main.getString(R.string.unshare_this_style)));
        openList(main, 101);
        refresh(main);
        // Once unshared, the style drops out of the refreshed feed.
        assertNull(row(main, title));
        openList(main, 102);
        // Remove, like cancel, acts only after the confirmation.
        cardAction(row(main, title), main.getString(R.string.remove));
        confirm(main);
        assertNull(row(main, title));
    }

    /** The card's "Description" entry: StyleInfoActivity with the intent Main built. */
    private static StyleInfoActivity openInfo(Main main, String title) {
        cardAction(row(main, title), main.getString(R.string.description));
        // The Description entry makes Main start StyleInfoActivity, which is launched here with
        // that intent.
        return launch(StyleInfoActivity.class, nextStarted(main));
    }

    /** Taps an edit icon of StyleInfoActivity, types text and confirms; waits for the post. */
    private static void edit(StyleInfoActivity info, int icon, String text, String shown) {
        info.findViewById(icon).performClick();
        idle(200);
        // The edit prompts are framework AlertDialogs, unlike the support-library one that confirm
        // casts to.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait is for shown rather than text, because tags appear in their formatted hashtag
        // form.
        assertTrue(waitFor(() -> texts(info.getWindow().getDecorView()).contains(shown), WAIT));
    }

    @Test
    public void job17_ownerEditsTitleDescriptionAndTagsOfAStyle() throws Exception {
        Main main = openMain();
        signIn(main, "ben", "ben-pass");
        openList(main, 102);
        StyleInfoActivity info = openInfo(main, "Brick Wall");
        List<String> shown = texts(info.getWindow().getDecorView());
        // Tags show as hashtags with the squashed title first: Brick Wall with tags red brick
        // shows #BrickWall #red #brick.
        assertTrue(shown.toString(), shown.contains("Not shared yet.") && shown.contains("#BrickWall #red #brick")
                && shown.contains(info.getString(R.string.brush_size) + ": " + info.getString(R.string.small)));

        String title = "Red Bricks " + System.nanoTime();
        edit(info, R.id.edit_name_imageview, title, title);
        edit(info, R.id.edit_description_imageview, "Old wall by the station.", "Old wall by the station.");
        // The typed tags replace the old ones, while the title hashtag stays first, built from the
        // new title without spaces.
        edit(info, R.id.edit_tags_imageview, "wall station", "#" + title.replace(" ", "") + " #wall #station");

        // effid 5003 is Brick Wall's entry in the server JSON; the new values are stored exactly
        // as typed, with tags separated by spaces.
        assertTrue(serverGet("/api/v1/users/2/painnts?page=1").toString().contains("\"effid\":\"5003\",\"title\":\"" + title
                + "\",\"description\":\"Old wall by the station.\",\"tags\":\"wall station\""));

        // A blank title is refused: the server's reason is told and the stored title stays shown.
        info.findViewById(R.id.edit_name_imageview).performClick();
        idle(200);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(" ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "A style's title can't be blank".equals(ShadowToast.getTextOfLatestToast()), WAIT));
        // The edit dialog closes even though the value was refused.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Both the screen and the server keep the previous title.
        assertTrue(texts(info.getWindow().getDecorView()).contains(title));
        assertTrue(serverGet("/api/v1/users/2/painnts?page=1").toString().contains("\"title\":\"" + title + "\""));
    }

    @Test
    public void job18_sharedFeedStyleInfoProfileStripAndReport() {
        Main main = openMain();
        signIn(main, "anna", "anna-pass");
        openList(main, 101);
        refresh(main);
        assertNotNull(row(main, "Sunset Stripes"));
        assertNotNull(row(main, "Blue Period"));
        assertNull(row(main, "Fur Texture"));
        // Job 17's rule: another user's style shows without the owner's editing.
        StyleInfoActivity info = openInfo(main, "Blue Period");
        assertTrue(texts(info.getWindow().getDecorView()).contains("Cold blues from a rainy street."));
        // For a style anna doesn't own, both edit icons and the name layout are hidden.
        for (int id : new int[]{R.id.edit_description_imageview, R.id.edit_tags_imageview, R.id.name_layout}) {
            assertFalse(shows(info.getWindow().getDecorView(), id));
        }

        // The card's author entry reads the by label plus the owner's name, and it opens his
        // profile.
        cardAction(row(main, "Blue Period"), main.getString(R.string.by) + " ben");
        ProfileActivityPainnt profile = launch(ProfileActivityPainnt.class, nextStarted(main));
        RecyclerView strip = profile.findViewById(R.id.user_shared_styles);
        // The strip fills asynchronously; the idle afterwards lets its rows lay out, since
        // getChildAt needs children that are already bound.
        assertTrue(waitFor(() -> strip.getAdapter().getItemCount() > 0, WAIT));
        idle(300);
        // Only ben's shared, trained styles: not his unshared ones.
        assertEquals(1, strip.getAdapter().getItemCount());
        assertTrue(texts(strip.getChildAt(0)).contains("Blue Period"));

        // Reports for style 5002 are counted first, so the check works whatever count earlier runs
        // left.
        int reports = server.reportCount("style", 5002);
        // Strip rows carry the same card button as grid rows, so cardAction works on them too.
        cardAction(strip.getChildAt(0), profile.getString(R.string.report_inappropriate));
        assertTrue(waitFor(() -> server.reportCount("style", 5002) == reports + 1, WAIT));
        assertTrue(waitFor(() -> profile.getString(R.string.report_ok).equals(ShadowToast.getTextOfLatestToast()), WAIT));
    }
}
