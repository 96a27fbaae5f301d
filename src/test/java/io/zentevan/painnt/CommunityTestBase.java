package io.zentevan.painnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotra.components.account.SignInActivity;
import com.obvotra.components.community.CommunityUtils;
import com.obvotra.components.community.ProfileFragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Helpers of the community tests: signing in as the seed users of the local server (password
 * "name-pass"), finding rows and options on the community screens, and reading the server.
 */
public abstract class CommunityTestBase extends AppTestBase {

    /** Each test runs as in a new process: the community's static state of another test is gone. */
    @Before
    @After
    public void forgetCommunityState() {
        ProfileFragment.ownProfile = null;
        CommunityUtils.creationCache.clear();
        CommunityUtils.userCache.clear();
        CommunityUtils.blockedUserIds = null;
        CommunityUtils.pendingLikeRunnable = null;
        CommunityUtils.fetchSignInOpen.set(false);
    }

    /** A new Main, signed in from its drawer header. */
    protected static Main signedIn(String user) {
        Main main = launch(Main.class, new Intent(RuntimeEnvironment.getApplication(), Main.class));
        TextView header = main.findViewById(R.id.header_username);
        assertTrue(waitFor(() -> header.getText().length() > 0, 3000));
        signInFromHeader(main, user, user + "-pass");
        assertTrue(waitFor(() -> user.contentEquals(header.getText()), 5000));
        return main;
    }

    /** Clicks the drawer header of main and signs in on the sign-in screen it opens. */
    protected static SignInActivity signInFromHeader(Main main, String user, String password) {
        main.findViewById(R.id.header_top).performClick();
        Intent request = started(main, SignInActivity.class);
        SignInActivity signIn = launch(SignInActivity.class, request);
        ((EditText) signIn.findViewById(R.id.sign_in_username)).setText(user);
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText(password);
        signIn.findViewById(R.id.sign_in_button).performClick();
        if (waitFor(signIn::isFinishing, 5000)) {
            shadowOf(main).receiveResult(request, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
            idle(300);
        }
        return signIn;
    }

    /** Opens the signed-in user's profile from the drawer header. */
    protected static void openOwnProfile(Main main) {
        main.findViewById(R.id.header_top).performClick();
        assertTrue(waitFor(() -> main.findViewById(R.id.edit_profile) != null
                && main.getString(R.string.edit_profile).equals(text(main, R.id.edit_profile)), 3000));
    }

    /** Another user's profile, opened as CommunityUtils.openUserProfile opens it. */
    protected ProfileActivityPainnt profileOf(int id, String name) {
        ProfileActivityPainnt profile = launch(ProfileActivityPainnt.class,
                new Intent(app, ProfileActivityPainnt.class).putExtra("id", id).putExtra("name", name));
        assertTrue(waitFor(() -> text(profile, R.id.post_number).length() > 0, 3000));
        return profile;
    }

    /** The intent of an activity of the given type that activity started (waiting for it). */
    protected static Intent started(Activity activity, Class<?> type) {
        Intent[] found = new Intent[1];
        assertTrue(type.getName(), waitFor(() -> {
            for (Intent next; found[0] == null && (next = nextStarted(activity)) != null; ) {
                found[0] = next.getComponent() != null && type.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
            return found[0] != null;
        }, 3000));
        return found[0];
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of every row of a list, as the user sees them scrolling through it. */
    protected static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row != null) {
                out.append(String.join("\n", texts(row))).append('\n');
            }
        }
        return out.toString();
    }

    /** The row of list showing the text, scrolled into view. */
    protected static View row(ListView list, String text) {
        for (int round = 0; round < 30; round++) {
            for (int i = 0; i < list.getCount(); i++) {
                list.setSelection(i);
                idle(30);
                for (int c = 0; c < list.getChildCount(); c++) {
                    if (String.join("\n", texts(list.getChildAt(c))).contains(text)) {
                        return list.getChildAt(c);
                    }
                }
            }
            idle(100);
        }
        throw new AssertionError("no row with " + text + " in " + rows(list));
    }

    /** Opens the options of a row and picks one. */
    protected static void option(View row, String item) {
        row.findViewById(R.id.button_ops).performClick();
        idle(50);
        ListView card = ShadowDialog.getLatestDialog().findViewById(R.id.card_list);
        for (int i = 0; i < card.getCount(); i++) {
            if (item.equals(card.getItemAtPosition(i))) {
                card.performItemClick(null, i, i);
                idle(100);
                return;
            }
        }
        throw new AssertionError("no option " + item + " in " + rows(card));
    }

    /** Answers yes to the question showing. */
    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The button of activity with the given text. */
    protected static Button button(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return (Button) found.get(0);
    }

    /** A photo file of one colour, as a gallery or a render hands it over. */
    protected static File photo(int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "photo" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    ///////////////////////////// The server /////////////////////////////

    /** The body of a GET of the local server (path from its root). */
    protected static String get(String path) {
        try (InputStream in = new URL(server.url() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(path + ": " + e, e);
        }
    }

    /** Member name of the JSON object at path. */
    protected static JSONObject json(String path, String name) {
        try {
            return new JSONObject(get(path)).getJSONObject(name);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    protected static JSONObject user(int id) {
        return json("/api/v1/users/" + id, "user");
    }

    protected static JSONObject creation(int id) {
        return json("/api/v1/creations/" + id, "creation");
    }

    /** The colour at the centre of a picture of the server. */
    protected static int pixel(String path) throws Exception {
        try (InputStream in = new URL(server.url() + path).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }
    }

    /** A POST of a seed user, as that user's own device makes it. */
    protected static void post(String user, String path) throws Exception {
        String code = new JSONObject(form("/api/v1/auth/access_code",
                "user%5Busername%5D=" + user + "&user%5Bpassword%5D=" + user + "-pass", null)).getString("code");
        form(path, "", new JSONObject(form("/api/v1/auth/token", "code=" + code, null)).getString("token"));
    }

    private static String form(String path, String body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        assertEquals(path, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
