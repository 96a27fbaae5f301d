/*
 * Runs the program's start flow in order. Splash sends a first start to Onboarding, whose pager
 * steps forward on Next and hands over to Main on Skip. The last check only holds because that
 * Onboarding pass ran first in the same test: a second Splash start then goes straight to Main.
 */
package io.zentevan.painnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;

/** Job 1: the start, as Android starts the program. */
public class StartTest extends AppTestBase {

    @Test
    public void firstLaunchShowsOnboardingThenMainAndLaterLaunchesGoStraightToMain() {
        // The running application must be the program's own Application subclass, so its startup
        // code is part of what is tested.
        assertTrue(app instanceof MLApplicationPainnt);

        Splash splash = launch(Splash.class, null);
        Intent next = nextStarted(splash);
        assertNotNull(next);
        assertEquals(Onboarding.class.getName(), next.getComponent().getClassName());

        Onboarding onboarding = launch(Onboarding.class, next);
        ViewPager pager = onboarding.findViewById(R.id.container);
        // Onboarding is expected to have exactly four pages.
        assertEquals(4, pager.getAdapter().getCount());
        onboarding.findViewById(R.id.intro_btn_next).performClick();
        idle(500);
        // One Next tap, plus 500 ms of idling for the page change, leaves the pager on its second
        // page, index 1.
        assertEquals(1, pager.getCurrentItem());
        onboarding.findViewById(R.id.intro_btn_skip).performClick();
        Intent main = nextStarted(onboarding);
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertNotNull(launch(Main.class, main));

        Splash again = launch(Splash.class, null);
        assertEquals(Main.class.getName(), nextStarted(again).getComponent().getClassName());
    }
}
