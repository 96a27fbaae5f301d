/*
 * Checks the rules and error paths of the community against the local server. These cover a
 * refused token, a failed or incomplete sign-in, likes and comments tried while signed out,
 * comment paging and length limits, per-author options, an unreachable server, a missing creation
 * and an incomplete submission. Every screen is launched by hand through the base class helpers.
 * Where an action is refused, the server's JSON is read to confirm that nothing reached it.
 */
package io.zentevan.painnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obvotra.components.account.SignInActivity;
import com.obvotra.components.account.TokenProvider;
import com.obvotra.components.community.CreationImageActivity;
import com.obvotra.components.community.NewCreationActivity;
import com.obvotra.components.network.ServerConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules and error paths the community jobs (19-22, 24) rest on. */
public class CommunityRulesTest extends CommunityTestBase {

    @Test
    public void aTokenTheServerRefusesSignsTheUserOutAndAsksToSignInAgain() {
        // The token is stored before Main starts, so Main's first requests carry one that the
        // server will not accept.
        TokenProvider.setToken(app, "revoked-token");
        Main main = launch(Main.class, new Intent(app, Main.class));
        started(main, SignInActivity.class);
        // Main is expected to start the sign-in screen and to clear the stored token within 5000
        // ms.
        assertTrue(waitFor(() -> TokenProvider.getToken(app) == null, 5000));
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        assertTrue(waitFor(() -> app.getString(R.string.facebook_login).equals(text(main, R.id.header_username)), 3000));
        // Signed out again, a click on the header must open sign-in once more.
        main.findViewById(R.id.header_top).performClick();
        started(main, SignInActivity.class);
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldLeavesTheUserSignedOut() {
        Main main = launch(Main.class, new Intent(app, Main.class));
        // The header must be filled before it is clicked.
        assertTrue(waitFor(() -> text(main, R.id.header_username).length() > 0, 3000));
        SignInActivity signIn = signInFromHeader(main, "anna", "not-her-password");
        // signInFromHeader passes no result back when the screen stays open, as it does here after
        // a wrong password.
        assertFalse(signIn.isFinishing());
        assertEquals(app.getString(R.string.sign_in_failed), ShadowToast.getTextOfLatestToast());
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText("");
        signIn.findViewById(R.id.sign_in_button).performClick();
        // An empty password is refused with sign_in_missing at once, without a server round trip
        // to wait for.
        assertEquals(app.getString(R.string.sign_in_missing), ShadowToast.getTextOfLatestToast());
        assertNull(TokenProvider.getToken(app));
        // The header must still show the signed-out label.
        assertEquals(app.getString(R.string.facebook_login), text(main, R.id.header_username));
    }

    @Test
    public void signedOutALikeOrACommentAsksToSignInFirstAndReachesNothing() throws Exception {
        ProfileActivityPainnt profile = profileOf(2, "ben");
        assertEquals(app.getString(R.string.follow), text(profile, R.id.edit_profile));
        ListView list = profile.findViewById(R.id.listview_creations);
        row(list, "Old bridge").findViewById(R.id.button_like).performClick();
        // A like made while signed out leaves the count at 0 and starts sign-in; that intent is
        // kept so the sign-in can be finished later.
        assertEquals("0", text(row(list, "Old bridge"), R.id.creation_like_number));
        Intent signInRequest = started(profile, SignInActivity.class);

        row(list, "Night market").findViewById(R.id.button_comment).performClick();
        Dialog comments = ShadowDialog.getLatestDialog();
        ((EditText) comments.findViewById(R.id.comment_edit)).setText("Hello");
        comments.findViewById(R.id.send_button).performClick();
        // Sending a comment while signed out starts another sign-in screen.
        started(profile, SignInActivity.class);
        idle(300);
        // The server confirms nothing arrived: creation 4 has no likes and creation 3 keeps its 2
        // comments.
        assertEquals(0, creation(4).getInt("likes_count"));
        assertEquals(2, creation(3).getInt("comments_count"));

        // Signing in on the screen the like opened brings the profile up to date.
        SignInActivity signIn = launch(SignInActivity.class, signInRequest);
        ((EditText) signIn.findViewById(R.id.sign_in_username)).setText("anna");
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText("anna-pass");
        signIn.findViewById(R.id.sign_in_button).performClick();
        assertTrue(waitFor(signIn::isFinishing, 5000));
        shadowOf(profile).receiveResult(signInRequest, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        // Once the result is handed back, the button reads unfollow, because anna follows ben.
        assertTrue(waitFor(() -> app.getString(R.string.unfollow).equals(text(profile, R.id.edit_profile)), 5000));
        assertNotNull(TokenProvider.getToken(app));
    }

    @Test
    public void commentsLoadFromTheNewestPageBackAndEmptyOrOverlongTextIsRefused() {
        ListView list = profileOf(1, "anna").findViewById(R.id.listview_creations);
        row(list, "Morning on the lake").findViewById(R.id.button_comment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView lines = dialog.findViewById(R.id.comment_listview);
        // The first page holds the newest comments, so the oldest, "Beautiful colours!", is not
        // shown yet.
        assertTrue(waitFor(() -> rows(lines).contains("#lake is my favourite tag"), 3000));
        assertTrue(rows(lines).contains("The sky looks real"));
        assertFalse(rows(lines).contains("Beautiful colours!"));
        // Under the creation's own line: the row that loads the older page.
        View more = lines.getAdapter().getView(1, null, lines).findViewById(R.id.add_comment_image);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        assertTrue(waitFor(() -> rows(lines).contains("Beautiful colours!"), 3000));
        String all = rows(lines);
        // After the older page loads, the comments read oldest first, so the older page is placed
        // above the newer one.
        assertTrue(all.indexOf("Beautiful colours!") < all.indexOf("Lovely reflections")
                && all.indexOf("Lovely reflections") < all.indexOf("#lake is my favourite tag"));

        EditText edit = dialog.findViewById(R.id.comment_edit);
        // Sending with an empty field draws no_message_warning.
        dialog.findViewById(R.id.send_button).performClick();
        assertEquals(app.getString(R.string.no_message_warning), ShadowToast.getTextOfLatestToast());
        // A comment of 251 'a' characters draws char_limit_warning, and the text stays in the
        // field so the user can shorten it.
        char[] longText = new char[251];
        Arrays.fill(longText, 'a');
        edit.setText(new String(longText));
        dialog.findViewById(R.id.send_button).performClick();
        assertEquals(app.getString(R.string.char_limit_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(new String(longText), edit.getText().toString());
    }

    @Test
    public void onlyTheAuthorMayEditOrDeleteACommentAndOnlyRefiltersThatAreAllowedStart() {
        signedIn("anna");
        ListView list = profileOf(2, "ben").findViewById(R.id.listview_creations);
        row(list, "Night market").findViewById(R.id.button_comment).performClick();
        ListView lines = ShadowDialog.getLatestDialog().findViewById(R.id.comment_listview);
        row(lines, "anna Colours & lights <3").findViewById(R.id.button_ops).performClick();
        // On anna's own comment the card offers delete then change, in that order; on another
        // author's comment it offers only report.
        assertEquals(Arrays.asList(app.getString(R.string.delete), app.getString(R.string.change)), cardItems());
        // Each card is closed before the next row's card is opened.
        ShadowDialog.getLatestDialog().dismiss();
        row(lines, "Neon suits").findViewById(R.id.button_ops).performClick();
        assertEquals(Arrays.asList(app.getString(R.string.report_inappropriate)), cardItems());
        ShadowDialog.getLatestDialog().dismiss();

        row(list, "Old bridge").findViewById(R.id.button_refilter).performClick();
        idle(200);
        // Refiltering "Old bridge" opens a dialog whose text includes refilter_disabled.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.refilter_disabled)));
    }

    @Test
    public void aListThatCannotLoadOffersRetryWhichLoadsItOnceTheServerAnswers() {
        Main main = signedIn("anna");
        // The server address is moved to port 9 on the loopback address, where the test expects no
        // answer, so loading the list fails.
        ServerConfig.putString(app, ServerConfig.KEY_SERVER, "http://127.0.0.1:9");
        openOwnProfile(main);
        View retry = main.findViewById(R.id.creations_refresh);
        // The failed load must show the retry control.
        assertTrue(waitFor(() -> retry.getVisibility() == View.VISIBLE, 5000));

        // With the real address restored, retry must load the list and hide the control again.
        ServerConfig.putString(app, ServerConfig.KEY_SERVER, server.url());
        retry.performClick();
        ListView list = main.findViewById(R.id.listview_creations);
        assertTrue(waitFor(() -> rows(list).contains("Pine forest"), 5000));
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void aLinkToAMissingCreationSaysSoAndAFollowerLinkOpensTheProfile() {
        CreationImageActivity missing = launch(CreationImageActivity.class,
                new Intent(app, CreationImageActivity.class).putExtra("creation_id", 999));
        // Creation 999 does not exist on the server; the screen must finish and show error_short.
        assertTrue(waitFor(missing::isFinishing, 3000));
        assertEquals(app.getString(R.string.error_short), ShadowToast.getTextOfLatestToast());

        Main main = launch(Main.class, new Intent(Intent.ACTION_VIEW, Uri.parse("com.zentevan.painnt://community?follower=2")));
        // A link with follower=2 makes Main start the profile screen with id 2.
        assertEquals(2, started(main, ProfileActivityPainnt.class).getIntExtra("id", 0));
    }

    @Test
    public void aSubmissionNeedsATitleAndASignedInUser() throws Exception {
        // The submission has no title, no signed-in user and no original image.
        NewCreationActivity submit = launch(NewCreationActivity.class, new Intent(app, NewCreationActivity.class)
                .putExtra("upload", true).putExtra("image", photo(Color.BLUE).getPath()).putExtra("effid", "101"));
        submit.findViewById(R.id.new_creation_post).performClick();
        // Posting without a title draws no_title_warning.
        assertEquals(app.getString(R.string.no_title_warning), ShadowToast.getTextOfLatestToast());
        ((EditText) submit.findViewById(R.id.new_creation_title)).setText("Harbour");
        submit.findViewById(R.id.new_creation_post).performClick();
        // With a title but no user, posting starts sign-in instead of uploading.
        started(submit, SignInActivity.class);
        // The post button is enabled again, the screen stays open, and a server search finds no
        // "Harbour".
        assertTrue(waitFor(() -> submit.findViewById(R.id.new_creation_post).isEnabled(), 3000));
        assertFalse(submit.isFinishing());
        assertFalse(get("/api/v1/creations/search/harbour").contains("Harbour"));
    }

    /** The items of the options card showing. */
    private static List<Object> cardItems() {
        // The short idle lets the card appear before its list is read; its items are compared with
        // the expected strings through List.equals.
        idle(50);
        ListView card = ShadowDialog.getLatestDialog().findViewById(R.id.card_list);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < card.getCount(); i++) {
            items.add(card.getItemAtPosition(i));
        }
        return items;
    }
}
