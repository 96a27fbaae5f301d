/*
 * Drives Main's unlock offer and NewStyleActivity's credit packs through their dialogs, with
 * StandInPlayStore set to paid or unpaid. The tests check what the dialogs say and, for credits,
 * what the local server records. Each step finds its dialog with ShadowDialog.getLatestDialog
 * after a short idle, so it relies on the click having opened the newest dialog. The after hook
 * sets the store back to unpaid, so a paid test does not carry over into the next one.
 */
package io.zentevan.painnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.android.billingclient.api.StandInPlayStore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 14 and 15: unlock subscriptions and render credits, against the billing stand-in. */
public class PurchaseJobsTest extends AppTestBase {

    @After
    public void unpaid() {
        StandInPlayStore.setPaidForTests(false);
    }

    /** The unlock icon of Main's menu opens the subscription offer; returns the offer dialog. */
    private Dialog openUnlockOffer(Main main) {
        // clickMenuItem returns false when Main's menu has no item with that id, so the test fails
        // here instead of reading an older dialog.
        assertTrue(shadowOf(main).clickMenuItem(R.id.unlock_icon));
        idle(300);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        return offer;
    }

    private static String dialogText(Dialog dialog) {
        return String.join("\n", texts(dialog.getWindow().getDecorView()));
    }

    /** Taps the item titled title in Main's list id; returns the dialog it opened. */
    private static Dialog tap(Main main, int list, String title) {
        // Drains every activity start that Main queued earlier, so a later nextStarted sees only
        // the start caused by this tap.
        while (nextStarted(main) != null) {
            // screens Main opened before (an ad)
        }
        openList(main, list);
        int position = gridPosition(main, title);
        GridView grid = main.findViewById(R.id.gridview_fml);
        // The clicked view is built by the adapter for that position, and the position doubles as
        // the row id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle(300);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void job14_unpaidBuyWeekMonthYearStaysLockedAndSaysWhy() {
        Main main = launch(Main.class, new Intent(app, Main.class));
        int[] buttons = {R.id.button_left, R.id.button_center, R.id.button_right};
        for (int button : buttons) {
            // The left button is tried from a locked item in list 1, the other two from the menu's
            // unlock icon, so both ways into the offer are covered.
            Dialog offer = button == R.id.button_left ? tap(main, 1, "Old Master") : openUnlockOffer(main);
            String offerText = dialogText(offer);
            assertTrue(offerText, offerText.contains("Weekly US$ 0.99") && offerText.contains("Monthly US$ 1.99")
                    && offerText.contains("Yearly US$ 9.99"));
            // Only the offer reached from an item names that item's title.
            assertTrue(offerText, button != R.id.button_left || offerText.contains("Old Master"));
            offer.findViewById(button).performClick();
            idle(300);
            Dialog alert = ShadowDialog.getLatestDialog();
            String told = dialogText(alert);
            assertTrue(told, alert.isShowing() && told.contains(main.getString(R.string.purchase_not_completed))
                    && told.contains("billing is unavailable"));
            alert.dismiss();
            // After each refused purchase the unlock state is still false.
            assertFalse(SubscriptionManager.refreshUnlockState(main));
        }
    }

    @Test
    public void job14_subscriberGetsTheSummary() {
        StandInPlayStore.setPaidForTests(true);
        Main main = launch(Main.class, new Intent(app, Main.class));
        // The right button buys the yearly plan, which the summary below confirms.
        openUnlockOffer(main).findViewById(R.id.button_right).performClick();
        idle(300);
        String summary = dialogText(ShadowDialog.getLatestDialog());
        assertTrue(summary, summary.contains(main.getString(R.string.suscribed))
                && summary.contains(main.getString(R.string.type) + ": " + main.getString(R.string.yearly))
                && summary.contains(main.getString(R.string.state) + ": " + main.getString(R.string.subscribed)));
        assertTrue(SubscriptionManager.refreshUnlockState(main));

        // The unlock icon now shows the same summary, not the offer.
        String again = dialogText(openUnlockOffer(main));
        // Once subscribed, the icon shows the yearly summary and no US$ prices.
        assertTrue(again, again.contains(main.getString(R.string.yearly)) && !again.contains("US$"));

        // The subscription lapses: the next start finds none and the offer is back.
        StandInPlayStore.setPaidForTests(false);
        Main later = launch(Main.class, new Intent(app, Main.class));
        // Polled for up to 15 seconds rather than read once, so the new start's check against the
        // store can finish first.
        assertTrue(waitFor(() -> !SubscriptionManager.refreshUnlockState(later), 15000));
        assertTrue(dialogText(openUnlockOffer(later)).contains("Yearly US$ 9.99"));
    }

    @Test
    public void job14_aSharedStyleStaysLockedUntilSubscribed() {
        Main main = launch(Main.class, new Intent(app, Main.class));
        String offer = dialogText(tap(main, 101, "Blue Period"));
        assertTrue(offer, offer.contains("Blue Period") && offer.contains("Monthly US$ 1.99"));
        // While the style is locked, tapping it starts no activity.
        assertNull(nextStarted(main));

        StandInPlayStore.setPaidForTests(true);
        // The store is set to paid first, so pressing the center button, the monthly plan,
        // completes the purchase.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_center).performClick();
        idle(300);
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(main.getString(R.string.monthly)));
        ShadowDialog.getLatestDialog().dismiss();
        tap(main, 101, "Blue Period");
        // Now subscribed, the same tap starts PreviewActivity instead of showing the offer.
        assertEquals(PreviewActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    private int serverCredits() throws Exception {
        // Reads the signed-in user's credits from /api/v1/me, so the checks compare the server's
        // count and not only the screen's.
        return serverGet("/api/v1/me").getJSONObject("user").getInt("credits");
    }

    /** Buy credits -> the dialog's pack button. */
    static void buyPack(NewStyleActivity screen, int button) {
        screen.findViewById(R.id.buyCredits).performClick();
        idle(200);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle(300);
    }

    private static int shownCredits(NewStyleActivity screen) {
        // Parses the credits label, which must hold nothing but an integer.
        return Integer.parseInt(((TextView) screen.findViewById(R.id.credits)).getText().toString());
    }

    @Test
    public void job15_unpaidCreditPackIsRefusedAndNeverReachesTheServer() throws Exception {
        signIn(launch(Main.class, new Intent(app, Main.class)), "chloe", "chloe-pass");
        NewStyleActivity screen = StyleJobsTest.openNewStyle();
        int before = serverCredits();
        // The top-up POST count is taken before buying, so an equal count afterwards shows that no
        // top-up request was sent.
        int topUps = server.requestCount("POST /api/v1/credits/top_up");
        buyPack(screen, R.id.credit50Button);
        String told = dialogText(ShadowDialog.getLatestDialog());
        assertTrue(told, told.contains(screen.getString(R.string.purchase_not_completed)));
        idle(500);
        assertEquals(topUps, server.requestCount("POST /api/v1/credits/top_up"));
        assertEquals(before, serverCredits());
        assertEquals(before, shownCredits(screen));
    }

    @Test
    public void job15_paidCreditPackTopsUpOnTheServerAndCanBeBoughtAgain() throws Exception {
        StandInPlayStore.setPaidForTests(true);
        signIn(launch(Main.class, new Intent(app, Main.class)), "anna", "anna-pass");
        NewStyleActivity screen = StyleJobsTest.openNewStyle();
        int before = serverCredits();
        assertEquals(before, shownCredits(screen));
        buyPack(screen, R.id.credit5Button);
        // A 5-credit pack must raise the shown count by exactly 5, for example from 20 to 25, and
        // the server's count by the same amount.
        assertTrue(waitFor(() -> shownCredits(screen) == before + 5, 15000));
        assertEquals(before + 5, serverCredits());
        // The pack was consumed after the top-up: a second one is bought and credited too.
        buyPack(screen, R.id.credit5Button);
        // The second purchase of the same pack must add 5 more, reaching before + 10.
        assertTrue(waitFor(() -> shownCredits(screen) == before + 10, 15000));
    }
}
