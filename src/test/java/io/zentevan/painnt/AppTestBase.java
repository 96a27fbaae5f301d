package io.zentevan.painnt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import com.obvotra.components.network.ServerConfig;

import io.zentevan.stubs.server.LocalServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base of the job tests: the application from the manifest, pointed at the local server (stubs/server),
 * and helpers to drive its screens the way Android would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    /** One local server for the whole run. */
    protected static LocalServer server;

    protected Application app;

    @Before
    public void pointAtLocalServer() throws Exception {
        if (server == null) {
            server = LocalServer.start();
        }
        app = RuntimeEnvironment.getApplication();
        ServerConfig.putString(app, ServerConfig.KEY_SERVER, server.url());
    }

    /** Creates, starts and resumes an activity with the given intent. */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle(300);
        return controller.get();
    }

    /** Runs the main looper (and lets background threads work) for about the given time. */
    protected static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Idles until the condition holds; false if it didn't within the time. */
    protected static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            idle(50);
        }
        return condition.getAsBoolean();
    }

    /**
     * Signs in through the app's own sign-in screen (SignInActivity: access code) and
     * CommunityUtils.verifyAuthenticationCode (code -> token, own profile), as a screen does with
     * the result of request 101.
     */
    protected static void signIn(Activity from, String user, String password) {
        com.obvotra.components.account.SignInActivity screen = launch(com.obvotra.components.account.SignInActivity.class,
                new Intent(from, com.obvotra.components.account.SignInActivity.class));
        ((TextView) screen.findViewById(R.id.sign_in_username)).setText(user);
        ((TextView) screen.findViewById(R.id.sign_in_password)).setText(password);
        screen.findViewById(R.id.sign_in_button).performClick();
        if (!waitFor(screen::isFinishing, 15000)) {
            throw new AssertionError("sign-in screen did not finish");
        }
        Boolean[] accepted = new Boolean[1];
        com.obvotra.components.community.CommunityUtils.verifyAuthenticationCode(from, () -> accepted[0] = true,
                () -> accepted[0] = false, shadowOf(screen).getResultIntent());
        if (!waitFor(() -> accepted[0] != null, 15000) || !accepted[0]) {
            throw new AssertionError("not signed in as " + user);
        }
    }

    /** A GET of the local server's API as the signed-in user (with the app's token), as JSON. */
    protected JSONObject serverGet(String path) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.url() + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + com.obvotra.components.account.TokenProvider.getToken(app));
        try (java.io.InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** Taps Main's drawer entry of the list id (a category 1-8, 101 shared styles, 102 my styles). */
    protected static void openList(Main main, int id) {
        android.widget.ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        long packed = android.widget.ExpandableListView.getPackedPositionForGroup(main.idToPosition(id));
        drawer.performItemClick(null, drawer.getFlatListPosition(packed), 0);
        idle(300);
    }

    /** The position of the item titled title in the grid of Main's list, once loaded; -1 when it has none. */
    protected static int gridPosition(Main main, String title) {
        android.widget.GridView grid = main.findViewById(R.id.gridview_fml);
        android.support.v4.widget.SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        waitFor(() -> grid.getAdapter() != null && !swipe.isRefreshing(), 15000);
        idle(200);
        com.obvotra.components.adapters.LazyGridAdapter adapter = (com.obvotra.components.adapters.LazyGridAdapter) grid.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (title.equals(adapter.getEffect(i).title)) {
                return i;
            }
        }
        return -1;
    }

    /** The next activity that the given one started, or null. */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The visible texts of a view tree. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
