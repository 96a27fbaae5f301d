/*
 * Drives the app's community screens end to end under Robolectric, against the local server.
 * Robolectric does not start activities on its own, so each step that opens a screen takes the
 * intent with started or nextStarted and launches it by hand. Activity results go back to the
 * caller through receiveResult. Each test then checks both the views and the server's JSON.
 * Follow, like and creation changes are undone within the same test, so the seeded counts that
 * other tests check still hold.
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
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotra.components.account.SignInActivity;
import com.obvotra.components.account.TokenProvider;
import com.obvotra.components.community.CreationImageActivity;
import com.obvotra.components.community.EditProfileActivity;
import com.obvotra.components.community.FollowedFollowingActivity;
import com.obvotra.components.community.NewCreationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.zentevan.ipvm.CropActivity;

import java.util.Arrays;

/** Jobs 19, 20, 22, 24 and the community submit of job 12, against the local server's community. */
public class CommunityJobsTest extends CommunityTestBase {

    @Test
    public void job19_signInFromTheDrawerHeaderAndSignOut() {
        Main main = launch(Main.class, new Intent(app, Main.class));
        TextView header = main.findViewById(R.id.header_username);
        String signedOut = app.getString(R.string.facebook_login);
        // The header may fill in after launch, so the test waits up to 3000 ms for the signed-out
        // label instead of reading it once.
        assertTrue(waitFor(() -> signedOut.contentEquals(header.getText()), 3000));

        signInFromHeader(main, "anna", "anna-pass");
        // signInFromHeader has already passed the sign-in result back to Main, so the header is
        // expected to switch to the username and a token to be stored.
        assertTrue(waitFor(() -> "anna".contentEquals(header.getText()), 5000));
        assertNotNull(TokenProvider.getToken(app));

        // Signed in, the header opens the own profile, whose edit screen signs out.
        openOwnProfile(main);
        main.findViewById(R.id.edit_profile).performClick();
        Intent request = started(main, EditProfileActivity.class);
        EditProfileActivity edit = launch(EditProfileActivity.class, request);
        edit.findViewById(R.id.edit_profile_logout).performClick();
        // The header is expected to return to the signed-out label, and the stored token to be
        // null, only after the logout result reaches Main.
        shadowOf(main).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(waitFor(() -> signedOut.contentEquals(header.getText()), 3000));
        assertNull(TokenProvider.getToken(app));
    }

    @Test
    public void job19_theCommunityTabOpenedSignedOutAsksOnceToSignIn() {
        Main main = launch(Main.class, new Intent(app, Main.class));
        // Opened while signed out, the list at -1002 is expected to start the sign-in screen,
        // which started below consumes.
        openList(main, -1002);
        Intent request = started(main, SignInActivity.class);
        SignInActivity signIn = launch(SignInActivity.class, request);
        idle(1000);
        // started already took the first sign-in intent, so a count of 0 after a second of idling
        // means no second sign-in screen was asked for while the first was open.
        assertEquals(0, signInScreensStarted(main));
        ((EditText) signIn.findViewById(R.id.sign_in_username)).setText("anna");
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText("anna-pass");
        signIn.findViewById(R.id.sign_in_button).performClick();
        assertTrue(waitFor(signIn::isFinishing, 5000));
        shadowOf(main).receiveResult(request, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        // The profile header is expected to show the full name "Anna Lind", not the username.
        assertTrue(waitFor(() -> main.findViewById(R.id.username) != null && "Anna Lind".equals(text(main, R.id.username)), 5000));
        idle(1000);
        // Signing in must not set off another sign-in request either.
        assertEquals(0, signInScreensStarted(main));
    }

    /** How many sign-in screens main started since this was last asked. */
    private static int signInScreensStarted(Main main) {
        int n = 0;
        // Drains every intent queued since the last read, stopping when nextStarted returns null;
        // intents of other screens are consumed but counted as 0.
        for (Intent next = nextStarted(main); next != null; next = nextStarted(main)) {
            n += SignInActivity.class.getName().equals(next.getComponent().getClassName()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void job20_anotherUsersProfileListsFollowersFollowsUnfollowsAndShowsCreations() {
        Main main = signedIn("anna");
        openOwnProfile(main);
        main.findViewById(R.id.following_layout).performClick();
        FollowedFollowingActivity following = launch(FollowedFollowingActivity.class, started(main, FollowedFollowingActivity.class));
        ListView users = following.findViewById(R.id.user_list);
        // Anna's "following" list must show exactly ben then chloe, in that order; the first row
        // is ben.
        assertTrue(waitFor(() -> texts(users).equals(Arrays.asList("ben", "chloe")), 3000));
        users.performItemClick(users.getChildAt(0), 0, 0);

        ProfileActivityPainnt profile = launch(ProfileActivityPainnt.class, started(following, ProfileActivityPainnt.class));
        assertTrue(waitFor(() -> "Ben Okafor".equals(text(profile, R.id.username)), 3000));
        // Ben starts with 1 follower and 2 posts, and both his creations must appear in the list.
        assertEquals("1", text(profile, R.id.followers_number));
        assertEquals("2", text(profile, R.id.post_number));
        ListView creations = profile.findViewById(R.id.listview_creations);
        assertTrue(waitFor(() -> rows(creations).contains("Night market") && rows(creations).contains("Old bridge"), 3000));

        // On another user's profile the edit_profile button is the follow toggle; anna follows ben
        // in the seed, so it reads unfollow.
        Button follow = profile.findViewById(R.id.edit_profile);
        assertEquals(app.getString(R.string.unfollow), follow.getText().toString());
        follow.performClick();
        // Unfollowing asks for confirmation, while the follow below is clicked without one.
        confirm();
        assertTrue(waitFor(() -> app.getString(R.string.follow).contentEquals(follow.getText()), 3000));
        // The follower count drops from 1 to 0, and the server's followers of user 2 no longer
        // include anna.
        assertEquals("0", text(profile, R.id.followers_number));
        assertFalse(get("/api/v1/users/2/followers").contains("\"username\":\"anna\""));
        follow.performClick();
        // Following again restores the seeded follow, which the followers list below and other
        // tests rely on.
        assertTrue(waitFor(() -> app.getString(R.string.unfollow).contentEquals(follow.getText()), 3000));

        profile.findViewById(R.id.followers_layout).performClick();
        FollowedFollowingActivity followers = launch(FollowedFollowingActivity.class, started(profile, FollowedFollowingActivity.class));
        assertTrue(waitFor(() -> texts(followers.findViewById(R.id.user_list)).equals(Arrays.asList("anna")), 3000));
    }

    @Test
    public void job20_ownProfileIsEditedAndGetsANewAvatar() throws Exception {
        Main main = signedIn("chloe");
        openOwnProfile(main);
        main.findViewById(R.id.edit_profile).performClick();
        Intent request = started(main, EditProfileActivity.class);
        EditProfileActivity edit = launch(EditProfileActivity.class, request);
        EditText description = edit.findViewById(R.id.edit_profile_description);
        assertEquals("Portraits and pets.", description.getText().toString());
        // A blank name is refused with the server's reason; the stored profile is shown again.
        EditText name = edit.findViewById(R.id.edit_profile_name);
        name.setText(" ");
        edit.findViewById(R.id.edit_profile_save).performClick();
        assertTrue(waitFor(() -> "The name can't be blank".equals(ShadowToast.getTextOfLatestToast()), 3000));
        // After the refusal the field shows the stored "Chloe Martin" again, the screen stays open
        // and the server keeps the old name.
        assertTrue(waitFor(() -> "Chloe Martin".equals(name.getText().toString()), 3000));
        assertFalse(edit.isFinishing());
        assertEquals("Chloe Martin", user(3).getString("name"));

        description.setText("Portraits, pets & plants");
        edit.findViewById(R.id.edit_profile_save).performClick();
        // A valid description finishes the screen; its result, handed to Main, must update the bio
        // shown there.
        assertTrue(waitFor(edit::isFinishing, 3000));
        shadowOf(main).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(waitFor(() -> "Portraits, pets & plants".equals(text(main, R.id.bio)), 3000));
        assertEquals("Portraits, pets & plants", user(3).getString("description"));

        // The avatar: a photo from the gallery, cut on the crop screen, then uploaded.
        String version = user(3).getString("avatar_version");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.profile_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        // The gallery option starts an ACTION_PICK intent; the result handed back carries a file
        // Uri of a red 300x200 JPEG made by photo.
        Intent gallery = nextStarted(main);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(Color.RED))));
        Intent cropRequest = started(main, CropActivity.class);
        CropActivity crop = launch(CropActivity.class, cropRequest);
        // Pressing the crop screen's OK button produces the result that is then passed back to
        // Main for upload.
        button(crop, app.getString(android.R.string.ok)).performClick();
        shadowOf(main).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // The upload is detected by avatar_version differing from the value read before it;
        // optString avoids a JSONException while the field is absent.
        assertTrue(waitFor(() -> !version.equals(user(3).optString("avatar_version")), 5000));
        int centre = pixel("/images/profiles/3.png");
        // The centre pixel of the stored avatar must still read red (red above 200, blue below
        // 60), which leaves room for JPEG loss.
        assertTrue(Color.red(centre) > 200 && Color.blue(centre) < 60);
    }

    @Test
    public void job12_aSubmittedResultAppearsInTheOwnProfileAndJob21ItsOwnerDeletesIt() throws Exception {
        Main main = signedIn("anna");
        // The intent Done builds for a result of the app's own render.
        NewCreationActivity submit = launch(NewCreationActivity.class, new Intent(app, NewCreationActivity.class)
                .putExtra("upload", true).putExtra("image", photo(Color.BLUE).getPath())
                .putExtra("original_image", photo(Color.GREEN).getPath()).putExtra("effid", "101")
                .putExtra("effect_creator", "").putExtra("original_creation_by", "").putExtra("effname", "Oil Classic"));
        ((EditText) submit.findViewById(R.id.new_creation_title)).setText("Harbour at dusk");
        // With a title set, posting must finish the screen with RESULT_OK within 5000 ms.
        submit.findViewById(R.id.new_creation_post).performClick();
        assertTrue(waitFor(submit::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(submit).getResultCode());

        openOwnProfile(main);
        ListView list = main.findViewById(R.id.listview_creations);
        View row = row(list, "Harbour at dusk");
        // The effect name "Oil Classic" is expected in the row as the tag "#OilClassic", without
        // the space.
        assertTrue(String.join(" ", texts(row)).contains("#OilClassic"));
        // Anna's count rises to 3 and drops back to 2 after the delete below.
        assertEquals(3, user(1).getInt("creations_count"));
        // The first entry of the user's creations is taken as the one just posted.
        int id = new JSONObject(get("/api/v1/users/1/creations")).getJSONArray("creations").getJSONObject(0).getInt("id");
        // The large image must be the blue render and the original the green source, which shows
        // the two files were not swapped.
        assertTrue(Color.blue(pixel("/images/creations/" + id + "/large.jpg")) > 200);
        assertTrue(Color.green(pixel("/images/creations/" + id + "/original.jpg")) > 200);

        // Deleting goes through the row's options card and a confirmation, after which the row
        // disappears.
        option(row, app.getString(R.string.delete));
        confirm();
        assertTrue(waitFor(() -> !rows(list).contains("Harbour at dusk"), 5000));
        assertEquals(2, user(1).getInt("creations_count"));
    }

    @Test
    public void job22_searchingTheCommunityListsTheMatchingCreations() {
        Main main = launch(Main.class, new Intent(app, Main.class));
        openList(main, -1002);
        // The options menu is rebuilt and given time to settle, so the search item exists before
        // it is triggered.
        main.supportInvalidateOptionsMenu();
        idle(200);
        MainScreen.menu(main).performIdentifierAction(R.id.action_search, 0);
        Intent open = nextStarted(main);
        assertEquals(SearchCommunity.class.getName(), open.getComponent().getClassName());
        SearchCommunity search = launch(SearchCommunity.class, open);
        ((SearchView) search.findViewById(R.id.only_search_id)).setQuery("#lake", true);
        ListView found = search.findViewById(R.id.creations_listview);
        assertTrue(waitFor(() -> rows(found).contains("Morning on the lake") && rows(found).contains("The lake again"), 3000));
        assertFalse(rows(found).contains("Night market"));
    }

    @Test
    public void job22_anotherUsersLikeShowsOnTheActivityBadgeOfMainsDrawer() throws Exception {
        signedIn("anna");
        idle(1100);
        // Ben likes creation 2 over his own token, as another device would, so anna's app learns
        // of it only through the server.
        post("ben", "/api/v1/creations/2/like");
        try {
            Main main = launch(Main.class, new Intent(app, Main.class));
            // The count is worked out off the UI thread; the drawer shows it when it opens.
            assertTrue(waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getInt("activity_count", 0) == 1, 5000));
            ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            idle(500);
            TextView badge = drawerRow(main, app.getString(R.string.community)).findViewById(R.id.drawer_community_news);
            assertEquals(View.VISIBLE, badge.getVisibility());
            assertEquals("1", badge.getText().toString());
        } finally {
            // Unliking in finally takes ben's like back even when an assertion fails, so creation
            // 2's likes stay as seeded.
            post("ben", "/api/v1/creations/2/unlike");
        }
    }

    @Test
    public void job24_aCommunityLinkOpensItsCreation() {
        // A view intent with like=1 makes Main start CreationImageActivity with creation_id 1.
        Main main = launch(Main.class, new Intent(Intent.ACTION_VIEW, Uri.parse("com.zentevan.painnt://community?like=1")));
        Intent open = started(main, CreationImageActivity.class);
        assertEquals(1, open.getIntExtra("creation_id", 0));
        CreationImageActivity creation = launch(CreationImageActivity.class, open);
        // The title joins the creation's title and its tag, and the comments include the seeded
        // "#lake" line.
        assertTrue(waitFor(() -> "Morning on the lake #lake".contentEquals(creation.getTitle()), 3000));
        assertTrue(String.join(" ", texts(creation.findViewById(R.id.comments_layout))).contains("#lake is my favourite tag"));
    }

    /** The row of Main's drawer with the given label. */
    private static View drawerRow(Main main, String label) {
        // Only rows currently laid out as children are searched; a label that is not among them
        // fails with the drawer's texts in the message.
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (texts(drawer.getChildAt(i)).contains(label)) {
                return drawer.getChildAt(i);
            }
        }
        throw new AssertionError("no drawer row " + label + " in " + texts(drawer));
    }
}
