/*
 * Drives the app's messaging and token services the way the platform delivers intents, then checks
 * what the shadow notification manager holds afterwards. Each delivery cancels all posted
 * notifications, builds a data bundle, resolves the service the manifest declares for the action,
 * and runs it through create, startCommand and destroy, so the one notification read back belongs
 * to that message. Registration tests point the notification host at a fresh LocalServer for each
 * phase and poll its is_registered endpoint. Every server collected in the list is stopped after
 * the test. Setup marks the app as not visible before any activity starts.
 */
package io.zentevan.painnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.CheckBox;

import com.obvotra.components.activities.ComponentsApplication;
import com.obvotra.components.network.ServerConfig;
import com.obvotra.components.notifications.NotificationRegistration;
import com.obvotra.components.utils.AppConfig;
import com.google.firebase.iid.FirebaseInstanceId;

import io.zentevan.stubs.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Job 23: push messages and the notification registration, as the host delivers them. */
public class OutsideEventsTest extends AppTestBase {

    /**
     * The intent actions under which the manifest declares the messaging and token services;
     * serviceFor resolves each one to a class and fails the test when no service declares it.
     */
    private static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String TOKEN_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    /** Notification servers of a test (fresh ones, so a registration seen there is this test's). */
    private final List<LocalServer> servers = new ArrayList<>();
    /**
     * Shadow of the platform NotificationManager, which deliver reads to see what the service
     * posted; it is fetched again in setup for every test.
     */
    private ShadowNotificationManager notifications;
    /**
     * Gives each delivered message a distinct message id and start id; it only grows within one
     * test instance.
     */
    private int messageId;

    @Before
    public void freshProcess() {
        // A new process: none of the app's activities is on screen.
        ComponentsApplication.setVisible(false);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void stopServers() {
        // Stops each server created by notificationServer during the test, so none keeps listening
        // into the next test.
        for (LocalServer s : servers) {
            s.stop();
        }
    }

    @Test
    public void job23_eachMessageTypeShowsItsNotificationAndTheTapOpensItsScreen() {
        // The activity is set up and then left, so every delivery below happens with the app in
        // the background, which is when a job message posts its notification.
        leave(Robolectric.buildActivity(Main.class).setup());

        // The image field names a path on the local server's CDN, and this message is expected to
        // use the big picture template.
        Notification n = deliver("open", "Hello", "image", server.url() + "/cdn/effects/101/style.jpg");
        assertShown(n, "Hello", "info_channel");
        assertEquals("android.app.Notification$BigPictureStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(Main.class.getName(), tap(n).getComponent().getClassName());

        n = deliver("market", "Try our other app", "url", "io.zentevan.other");
        assertShown(n, "Try our other app", "apps_channel");
        assertEquals(Intent.ACTION_VIEW, tap(n).getAction());
        // Tapping a market notification gives a view intent whose data is the app's market prefix
        // followed by the package name sent in the url field.
        assertEquals(AppConfig.marketPrefix + "io.zentevan.other", tap(n).getDataString());

        n = deliver("effid", "A new effect", "effid", "101");
        assertShown(n, "A new effect", "effect_channel");
        assertEquals("com.zentevan.painnt://effid=101", tap(n).getDataString());
        assertOpensMain(tap(n));

        // The prefix is sent as job_42_a and reaches the tap intent as 42_a, so the leading job_
        // is removed before Main gets it.
        n = deliver("job", "Your render is ready", "url", server.url(), "prefix", "job_42_a");
        assertShown(n, "Your render is ready", "effect_channel");
        assertEquals(Main.class.getName(), tap(n).getComponent().getClassName());
        assertEquals("42_a", tap(n).getStringExtra("prefix"));

        n = deliver("url", "Read the news", "url", "https://news.example/painnt");
        assertShown(n, "Read the news", "apps_channel");
        assertEquals("https://news.example/painnt", tap(n).getDataString());

        // The activity field carries a JSON object; for a comment, the tap link takes creation_id
        // 5 and gives community?comment=5, not object_id 9 or owner_id 2.
        n = deliver("community", "Ben commented on your creation", "activity",
                "{\"owner_id\":2,\"creation_id\":5,\"object_id\":9,\"type\":\"comment\",\"action\":\"comment.create\"}");
        assertShown(n, "Ben commented on your creation", "community_channel");
        assertEquals("com.zentevan.painnt://community?comment=5", tap(n).getDataString());
        assertOpensMain(tap(n));
    }

    @Test
    public void job23_notificationsSwitchedOffInSettingsShowNoneAndOnAgainRegisters() {
        LocalServer atStart = notificationServer();
        // Launched with the notification preferences category, so Main is expected to show its
        // settings holding the notifications checkbox.
        Intent prefs = new Intent(Intent.ACTION_MAIN).addCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES);
        Main main = launch(Main.class, prefs);
        // The start-up registration must be confirmed first, so that the later check on afterOn
        // can only see the registration made when switching back on.
        assertTrue(waitFor(() -> registeredOn(atStart), 8000));
        idle(300);
        CheckBox box = main.findViewById(R.id.settings_notifications);
        assertTrue(box.isChecked());
        // Clicking the checked box switches notifications off, and each of the three deliveries
        // below then returns null because nothing was posted.
        box.performClick();
        idle(500);

        assertNull(deliver("open", "Hello"));
        assertNull(deliver("effid", "A new effect", "effid", "101"));
        assertNull(deliver("community", "Ben liked your creation", "activity",
                "{\"owner_id\":2,\"creation_id\":5,\"object_id\":9,\"type\":\"like\",\"action\":\"like.create\"}"));

        // Switched on again, the app registers afresh (here with a server that holds nothing yet).
        LocalServer afterOn = notificationServer();
        // afterOn became the notification host before this second click, so a registration found
        // there can only come from switching back on.
        box.performClick();
        assertTrue("registered again when switched on", waitFor(() -> registeredOn(afterOn), 8000));
        assertShown(deliver("open", "Hello"), "Hello", "info_channel");
    }

    @Test
    public void unknownTypeOpensTheAppNoTextShowsNothingAndJobsWaitTillTheAppIsLeft() {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        idle(300);
        // While Main is in the foreground, a job message posts nothing.
        assertNull(deliver("job", "Your render is ready", "url", server.url(), "prefix", "job_1"));
        leave(main);

        // A message with no text posts nothing, even when its type is known.
        assertNull(deliver("open", null));
        // An unknown type such as promo still shows its text on the info channel, and a tap opens
        // Main.
        Notification n = deliver("promo", "Half price");
        assertShown(n, "Half price", "info_channel");
        assertEquals(Main.class.getName(), tap(n).getComponent().getClassName());
        // The same job message, delivered after the app was left, now shows.
        assertShown(deliver("job", "Your render is ready", "url", server.url(), "prefix", "job_1"),
                "Your render is ready", "effect_channel");
    }

    @Test
    public void job23_startUpAndTokenRefreshRegisterTheTokenWithTheServer() throws Exception {
        LocalServer atStart = notificationServer();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        assertTrue("start-up registration confirmed by the server", waitFor(() -> registeredOn(atStart), 8000));
        // Besides the server's record, the app's stored id must turn to "1".
        assertTrue(waitFor(() -> "1".equals(NotificationRegistration.getAppInDeviceId(app)), 3000));
        leave(main);

        LocalServer atRefresh = notificationServer();
        Intent refresh = new Intent(TOKEN_EVENT).setPackage(app.getPackageName());
        // The refresh is delivered as the platform would deliver it: the service declared for the
        // token action is created and started once.
        Robolectric.buildService(serviceFor(refresh), refresh).create().startCommand(0, 1);
        assertTrue("refreshed token registered", waitFor(() -> registeredOn(atRefresh), 8000));
        assertTrue(waitFor(() -> "1".equals(NotificationRegistration.getAppInDeviceId(app)), 3000));
    }

    @Test
    public void registrationThatFailedAtStartUpIsRetriedOnTheNextStart() {
        LocalServer down = notificationServer();
        // The server is stopped before Main starts, so the start-up registration cannot reach the
        // host it is configured with.
        down.stop();
        leave(Robolectric.buildActivity(Main.class).setup());
        idle(1500);
        // After the failed attempt the stored id is the empty string.
        assertEquals("", NotificationRegistration.getAppInDeviceId(app));

        LocalServer up = notificationServer();
        // A second start against a running host must register with no other trigger.
        Robolectric.buildActivity(Main.class).setup();
        assertTrue("registration retried and confirmed", waitFor(() -> registeredOn(up), 8000));
        assertTrue(waitFor(() -> "1".equals(NotificationRegistration.getAppInDeviceId(app)), 3000));
    }

    ///////////////////////////// Helpers /////////////////////////////

    /** The user leaves the app: its activity goes to the background. */
    private static void leave(ActivityController<?> controller) {
        // Idling before and after the pause and stop lets queued main-looper work run on both
        // sides of the lifecycle change.
        idle(300);
        controller.pause().stop();
        idle(100);
    }

    /** A new server that takes the notification registrations only. */
    private LocalServer notificationServer() {
        LocalServer s = LocalServer.start();
        servers.add(s);
        // Points the app's notification host at the new server, so registrations made from now on
        // go to it and not to the shared server.
        ServerConfig.putString(app, ServerConfig.KEY_NOTIFICATION_HOST, s.url());
        return s;
    }

    /** Whether the server confirms this device's token, asked the way the app asks it. */
    private boolean registeredOn(LocalServer s) {
        // The device token is the SDK version as two digits, an underscore, then the device id;
        // for SDK 28 and id abc it is 28_abc. Locale.US keeps the digits ASCII.
        String deviceToken = String.format(Locale.US, "%02d", AppConfig.sdkVersion) + "_"
                + NotificationRegistration.getDeviceId(app);
        try (InputStream in = new URL(s.url() + "/devices/is_registered/" + FirebaseInstanceId.getInstance().getToken()
                + "/" + deviceToken).openStream()) {
            // Any failure to reach or read the server, such as a stopped one, counts as not
            // registered, so waitFor keeps polling until it times out.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"found\":true");
        } catch (Exception e) {
            return false;
        }
    }

    /** The app's service declared for the intent's action, as the host finds it. */
    private Class<? extends Service> serviceFor(Intent intent) {
        // Resolves the intent against the manifest with no flags; null means no service declares
        // the action.
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        assertNotNull("no service declared for " + intent.getAction(), info);
        try {
            return Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Delivers a data message (type, message, then key/value pairs) to the app's messaging
     * service; returns the notification it posted, or null.
     */
    private Notification deliver(String type, String message, String... more) {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Bundle extras = new Bundle();
        // The from and message id extras make this a topic data message; the ids run m1, m2 and so
        // on from the counter.
        extras.putString("from", "/topics/painnt");
        extras.putString("google.message_id", "m" + (++messageId));
        extras.putString("type", type);
        if (message != null) {
            extras.putString("message", message);
        }
        // The varargs are read as key/value pairs, so ("url", "x", "prefix", "y") puts url=x and
        // prefix=y; their count must be even.
        for (int i = 0; i < more.length; i += 2) {
            extras.putString(more[i], more[i + 1]);
        }
        Intent intent = new Intent(MESSAGING_EVENT).setPackage(app.getPackageName()).putExtras(extras);
        // The service is created, started with the counter as start id and destroyed, so each
        // delivery runs on a new service instance.
        Robolectric.buildService(serviceFor(intent), intent).create().startCommand(0, messageId).destroy();
        idle(50);
        // All notifications were cancelled before the delivery, so the first one posted, if any,
        // belongs to this message.
        return notifications.size() == 0 ? null : notifications.getAllNotifications().get(0);
    }

    private void assertShown(Notification n, String text, String channel) {
        assertNotNull("no notification for " + text, n);
        // The text goes through String.valueOf, so a notification without text compares as "null"
        // and fails.
        assertEquals(text, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(channel, n.getChannelId());
        // The notification must carry the channel id, and the channel itself must exist on the
        // manager.
        assertNotNull("channel " + channel + " not created",
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channel));
    }

    private static Intent tap(Notification n) {
        assertNotNull("no tap action", n.contentIntent);
        // The intent saved in the content PendingIntent is what a tap would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private void assertOpensMain(Intent intent) {
        // Resolving the data URI against the manifest checks that Main declares a filter for the
        // app's own links.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("nothing opens " + intent.getDataString(), info);
        assertEquals(Main.class.getName(), info.activityInfo.name);
    }
}
