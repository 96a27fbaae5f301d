/*
 * Drives the community screens as a signed-in user against the test server and checks each step
 * both in the views and through the server's API. A test signs in, opens a profile or its own
 * list, acts on a creation row found by its title, and then polls with waitFor until the server's
 * data shows the change. The tests cover likes, comments, sharing and full-size viewing, and
 * hashtag search. They also cover the owner's refilter settings, reporting and blocking, and
 * submitting a refilter of another user's creation.
 */
package io.zentevan.painnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.obvotra.components.community.CreationImageActivity;
import com.obvotra.components.community.ExploreActivity;
import com.obvotra.components.community.ListLikesActivity;
import com.obvotra.components.community.NewCreationActivity;
import com.obvotra.components.community.TouchImageViewActivity;
import com.obvotra.components.dialogs.RefilterDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** Job 21: the creations of the community, from the lists that show them. */
public class CreationJobsTest extends CommunityTestBase {

    @Test
    public void job21_aLikeShowsAtOnceReachesTheServerAndListsTheLiker() {
        // Profile 2 is ben's, and "Old bridge" in it is creation 4, as the likes endpoint below
        // shows.
        signedIn("anna");
        ListView list = profileOf(2, "ben").findViewById(R.id.listview_creations);
        assertEquals("0", text(row(list, "Old bridge"), R.id.creation_like_number));
        // The like count is checked straight after the click and before the server is read, so the
        // new count must show at once.
        row(list, "Old bridge").findViewById(R.id.button_like).performClick();
        // The row is looked up again after the click instead of reusing the earlier view.
        View row = row(list, "Old bridge");
        assertEquals("1", text(row, R.id.creation_like_number));
        assertTrue(text(row, R.id.likes_people).contains("anna"));
        // The server side is read from the likes endpoint, whose JSON must name anna as a liker.
        assertTrue(waitFor(() -> get("/api/v1/creations/4/likes").contains("\"username\":\"anna\""), 5000));

        // The likers screen takes the creation id and the server address as extras. It must end up
        // listing exactly one name.
        ListLikesActivity likes = launch(ListLikesActivity.class, new Intent(app, ListLikesActivity.class)
                .putExtra("creation_id", 4).putExtra("profile_server", server.url()));
        assertTrue(waitFor(() -> texts(likes.findViewById(R.id.user_list)).equals(Arrays.asList("anna")), 3000));

        // A second click on the same button takes the like back: the count returns to 0 and anna
        // leaves the server's list.
        row(list, "Old bridge").findViewById(R.id.button_like).performClick();
        assertEquals("0", text(row(list, "Old bridge"), R.id.creation_like_number));
        assertTrue(waitFor(() -> !get("/api/v1/creations/4/likes").contains("anna"), 5000));
    }

    @Test
    public void job21_commentsArePostedEditedDeletedAndReported() {
        signedIn("anna");
        ListView list = profileOf(2, "ben").findViewById(R.id.listview_creations);
        // "Night market" is creation 3. Its comment dialog first loads the existing comment, which
        // is comment 25, as the report check below uses.
        row(list, "Night market").findViewById(R.id.button_comment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView lines = dialog.findViewById(R.id.comment_listview);
        // Each row reads as the author's name and the text joined by a space.
        assertTrue(waitFor(() -> rows(lines).contains("chloe Neon suits the city"), 3000));

        ((EditText) dialog.findViewById(R.id.comment_edit)).setText("Lights & <b>#city</b>");
        dialog.findViewById(R.id.send_button).performClick();
        assertTrue(waitFor(() -> rows(lines).contains("anna Lights & <b>#city</b>"), 3000));
        assertTrue(get("/api/v1/creations/3/comments?page=1").contains("Lights &amp; &lt;b&gt;#city&lt;/b&gt;"));

        // The change entry opens an alert whose view is the edit field, pre-filled with the
        // current text. Its positive button sends the new text.
        option(row(lines, "Lights &"), app.getString(R.string.change));
        AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(change).getView();
        assertEquals("Lights & <b>#city</b>", input.getText().toString());
        input.setText("City lights");
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> rows(lines).contains("anna City lights"), 3000));
        assertTrue(get("/api/v1/creations/3/comments?page=1").contains("\"text\":\"City lights\""));

        // Deleting goes through the confirmation step. Afterwards the comment is gone from both
        // the list and page 1 of the server's comments.
        option(row(lines, "City lights"), app.getString(R.string.delete));
        confirm();
        assertTrue(waitFor(() -> !rows(lines).contains("City lights"), 3000));
        assertFalse(get("/api/v1/creations/3/comments?page=1").contains("City lights"));

        // The count is read before reporting, so the check holds whatever earlier reports comment
        // 25 has. One report must add exactly one.
        int reports = server.reportCount("comment", 25);
        option(row(lines, "Neon suits"), app.getString(R.string.report_inappropriate));
        assertTrue(waitFor(() -> server.reportCount("comment", 25) == reports + 1, 3000));
    }

    @Test
    public void job21_aCreationIsSharedOpenedFullSizeWithItsOriginalAndItsHashtagExplored() {
        signedIn("anna");
        ProfileActivityPainnt profile = profileOf(2, "ben");
        ListView list = profile.findViewById(R.id.listview_creations);

        // Sharing starts a chooser that wraps an intent whose text is the creation's web address
        // on the server, /creations/3.
        row(list, "Night market").findViewById(R.id.button_share).performClick();
        Intent chooser = nextStarted(profile);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(server.url() + "/creations/3",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Tapping the image starts CreationImageActivity. Once launched with that intent, its
        // title becomes the creation's title plus its hashtag, and its comments area lists the
        // existing comment.
        row(list, "Night market").findViewById(R.id.creation_image).performClick();
        CreationImageActivity full = launch(CreationImageActivity.class, started(profile, CreationImageActivity.class));
        assertTrue(waitFor(() -> "Night market #city".contentEquals(full.getTitle()), 3000));
        assertTrue(String.join(" ", texts(full.findViewById(R.id.comments_layout))).contains("Neon suits the city"));

        // The original image's URL is the full.jpg of creation 3. The viewer's toggle switches the
        // title from view_original to view_creation.
        row(list, "Night market").findViewById(R.id.button_view_original).performClick();
        Intent original = started(profile, TouchImageViewActivity.class);
        assertEquals(server.url() + "/images/creations/3/full.jpg", original.getStringExtra("image"));
        TouchImageViewActivity viewer = launch(TouchImageViewActivity.class, original);
        assertEquals(app.getString(R.string.view_original), viewer.getTitle().toString());
        viewer.findViewById(R.id.touch_image_toggle).performClick();
        assertEquals(app.getString(R.string.view_creation), viewer.getTitle().toString());

        // The hashtag button opens ExploreActivity titled with the tag. Its results must hold
        // "Night market" and not "Old bridge".
        Button hashtag = row(list, "Night market").findViewById(R.id.hash_search);
        assertEquals("#NeonDream", hashtag.getText().toString());
        hashtag.performClick();
        ExploreActivity results = launch(ExploreActivity.class, started(profile, ExploreActivity.class));
        assertEquals("#NeonDream", results.getTitle().toString());
        ListView found = results.findViewById(R.id.creations_listview);
        assertTrue(waitFor(() -> rows(found).contains("Night market") && !rows(found).contains("Old bridge"), 3000));
    }

    @Test
    public void job21_theShowCommentsLinkReadsOnTheLightCommentsBackground() {
        // Here ben views anna's profile (user 1), the reverse of the other tests.
        signedIn("ben");
        ProfileActivityPainnt profile = profileOf(1, "anna");
        row(profile.findViewById(R.id.listview_creations), "Morning on the lake").findViewById(R.id.creation_image).performClick();
        CreationImageActivity screen = launch(CreationImageActivity.class, started(profile, CreationImageActivity.class));
        ViewGroup comments = screen.findViewById(R.id.comments_layout);
        ArrayList<View> links = new ArrayList<>();
        // findViewsWithText appends its matches, so the list stays empty until the comments have
        // loaded and a show-comments link exists.
        assertTrue(waitFor(() -> {
            comments.findViewsWithText(links, app.getString(R.string.show_comments), View.FIND_VIEWS_WITH_TEXT);
            return !links.isEmpty();
        }, 3000));
        // The link's colour over the white background: dark enough to read (luminance under half).
        int colour = ((TextView) links.get(0)).getCurrentTextColor();
        float alpha = Color.alpha(colour) / 255f;
        // An opaque colour counts by its RGB alone, while a transparent one is blended with white.
        // For example, 0xFF424242 gives 66 and passes, while half-transparent black gives 0 × 0.5
        // + 255 × 0.5 = 127.5, just under the limit.
        double luminance = (0.299 * Color.red(colour) + 0.587 * Color.green(colour) + 0.114 * Color.blue(colour)) * alpha
                + 255 * (1 - alpha);
        // The colour in hex is the failure message.
        assertTrue(Integer.toHexString(colour), luminance < 128);
    }

    @Test
    public void job21_optionsLetTheOwnerSwitchRefiltersAndOthersReportOrBlockTheAuthor() {
        Main main = signedIn("anna");
        // After her own profile is opened in Main, anna's creation list is found in Main itself.
        openOwnProfile(main);
        ListView own = main.findViewById(R.id.listview_creations);
        View pine = row(own, "Pine forest");
        // Each of these options entries flips allow_refilter of creation 2, "Pine forest", and the
        // test waits for the server's record to go off and then on again.
        option(pine, app.getString(R.string.disallow_public_refilter));
        assertTrue(waitFor(() -> !creation(2).optBoolean("allow_refilter"), 3000));
        option(pine, app.getString(R.string.allow_public_refilter));
        assertTrue(waitFor(() -> creation(2).optBoolean("allow_refilter"), 3000));
        // The license entry shows an alert whose message is the full EULA text.
        option(pine, app.getString(R.string.review_license));
        assertEquals(app.getString(R.string.eula_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ListView others = profileOf(2, "ben").findViewById(R.id.listview_creations);
        // As with comments, the count is taken before the report, so only the one new report is
        // checked.
        int reports = server.reportCount("creation", 4);
        option(row(others, "Old bridge"), app.getString(R.string.report_inappropriate));
        assertTrue(waitFor(() -> server.reportCount("creation", 4) == reports + 1, 3000));
        // Once confirmed, blocking ben removes both of his creations from the list shown.
        option(row(others, "Old bridge"), app.getString(R.string.block_user));
        confirm();
        assertTrue(waitFor(() -> !rows(others).contains("Old bridge") && !rows(others).contains("Night market"), 3000));
        // Later lists leave the blocked user's creations out.
        ExploreActivity search = launch(ExploreActivity.class, new Intent(app, ExploreActivity.class)
                .putExtra("url", server.url() + "/api/v1/creations/search/o").putExtra("title", "o"));
        ListView found = search.findViewById(R.id.creations_listview);
        assertTrue(waitFor(() -> rows(found).contains("Morning on the lake"), 3000));
        assertFalse(rows(found).contains("Night market"));
    }

    @Test
    public void job21_anAllowUndoneWithinItsDelayLeavesTheNextSwitchOffSent() {
        Main main = signedIn("anna");
        openOwnProfile(main);
        ListView own = main.findViewById(R.id.listview_creations);
        // allowSwitch opens the row's refilter dialog and hands back its switch. Turning the
        // switch off reaches the server within the 3000 wait.
        Switch pine = allowSwitch(row(own, "Pine forest"));
        pine.setChecked(false);
        assertTrue(waitFor(() -> !creation(2).optBoolean("allow_refilter"), 3000));
        // Allowed and disallowed again within the delay: nothing is sent.
        pine.setChecked(true);
        pine.setChecked(false);
        ShadowDialog.getLatestDialog().dismiss();
        Switch lake = allowSwitch(row(own, "Morning on the lake"));
        // Creation 1 is turned off and then on. The waits for a switch turned on run to 6000,
        // longer than those for one turned off.
        lake.setChecked(false);
        assertTrue(waitFor(() -> !creation(1).optBoolean("allow_refilter"), 3000));
        lake.setChecked(true);
        assertTrue(waitFor(() -> creation(1).optBoolean("allow_refilter"), 6000));
        ShadowDialog.getLatestDialog().dismiss();
        // Pine's switch is reopened and turned on, and the server must now get the change, so the
        // undone change before did not block later ones.
        allowSwitch(row(own, "Pine forest")).setChecked(true);
        assertTrue(waitFor(() -> creation(2).optBoolean("allow_refilter"), 6000));
    }

    /**
     * The dialog need not be up right after the click, so the test polls until the latest dialog
     * is a showing RefilterDialog. The switch is then read from that dialog.
     */
    private static Switch allowSwitch(View row) {
        row.findViewById(R.id.button_refilter).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof RefilterDialog
                && ShadowDialog.getLatestDialog().isShowing(), 3000));
        return ShadowDialog.getLatestDialog().findViewById(R.id.switch_refilter);
    }

    @Test
    public void job21_aRefilterOfAnotherUsersCreationIsSubmittedAsItsRefilter() throws Exception {
        signedIn("anna");
        ProfileActivityPainnt profile = profileOf(2, "ben");
        ListView list = profile.findViewById(R.id.listview_creations);
        // The refilter button of "Old bridge" is disabled, while that of "Night market" opens the
        // dialog.
        assertFalse(row(list, "Old bridge").findViewById(R.id.button_refilter).isEnabled());
        row(list, "Night market").findViewById(R.id.button_refilter).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof RefilterDialog, 3000));
        // Picking the thumbnail must store refilter_id 3, the source creation, in the default
        // preferences. It must also start a SEND intent addressed to this app's own package.
        ShadowDialog.getLatestDialog().findViewById(R.id.creation_thumb).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(waitFor(() -> prefs.getInt("refilter_id", 0) == 3, 5000));
        Intent send = nextStarted(profile);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getPackageName(), send.getPackage());

        // The photo is rendered (jobs 10-11) and Done submits the result.
        NewCreationActivity submit = launch(NewCreationActivity.class, new Intent(app, NewCreationActivity.class)
                .putExtra("upload", true).putExtra("image", photo(Color.YELLOW).getPath()).putExtra("effid", "103"));
        ((EditText) submit.findViewById(R.id.new_creation_title)).setText("Market in pop");
        submit.findViewById(R.id.new_creation_post).performClick();
        assertTrue(waitFor(submit::isFinishing, 5000));
        // The server's refilters of creation 3 list the new creation first, with the given title.
        // The refilter flag in preferences is cleared after submitting.
        JSONObject refilter = new JSONObject(get("/api/v1/creations/3/refilters")).getJSONArray("creations").getJSONObject(0);
        assertEquals("Market in pop", refilter.getString("title"));
        assertFalse(prefs.getBoolean("refilter", false));
        // The new creation is deleted as anna, which takes it off the server again.
        post("anna", "/api/v1/creations/" + refilter.getInt("id") + "/delete");
    }
}
