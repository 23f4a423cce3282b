/*
 * Starts the app from its launcher intent and checks which screen opens and what it shows. With no
 * saved user, the first screen hands over to LoginActivity, which shows its form with the web view
 * hidden. With a logged-in user, a race or training run picked from MainActivity's list opens its
 * own screen. Pressing that screen's start button builds three pager pages, and each is checked
 * for its fragment class and a created view.
 */
package com.dalbetia.virtualrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import launcher.StartApp;

/** Each screen opens as Android would start it, with its layout and its pages. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public final AppDriver.Site site = new AppDriver.Site();

    @Test
    public void launcherWithoutSavedUserOpensLogin() {
        Activity main = StartApp.launch(StartApp.launcherIntent());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        Activity login = StartApp.launch(next);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.webView).getVisibility());
    }

    @Test
    public void raceOpensWithItsThreePages() {
        assertOpensWithPages("Harbor 5K", R.id.racestart, PlacementFragment.class, StatsFragment.class);
    }

    @Test
    public void trainingOpensWithItsThreePages() {
        // Training screens are started with their action button rather than racestart, and show
        // splits and training stats where a race shows placement and race stats.
        assertOpensWithPages("Training Run", R.id.action, SplitsFragment.class, StatsTrainFragment.class);
    }

    /** Opened from MainActivity's list, the screen shows its race; starting shows its pages, the map last. */
    private static void assertOpensWithPages(String name, int start, Class<?>... pages) {
        StartApp.registerSounds();
        StartApp.grantLocation();
        AppDriver.loggedIn();
        FragmentActivity screen = (FragmentActivity) AppDriver.openFromList(name);
        assertEquals(name, AppDriver.text(screen, R.id.racenametitle));
        screen.findViewById(start).performClick();
        AppDriver.idle();
        // Called after the click and one idle pass, once the pages exist; the checks below only
        // read the fragment manager.
        AppDriver.stopTimers(screen);
        assertPagesHaveViews(screen, pages[0], pages[1], com.google.android.gms.maps.SupportMapFragment.class);
    }

    private static void assertPagesHaveViews(FragmentActivity activity, Class<?>... pages) {
        for (int i = 0; i < pages.length; i++) {
            // FragmentPagerAdapter tags each page it adds as "android:switcher:" plus the pager's
            // view id and the page position, so position 0 is the first page the screen added.
            android.support.v4.app.Fragment page = activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.raceviewpager + ":" + i);
            assertEquals(pages[i], page.getClass());
            assertNotNull(page.getView());
        }
    }
}
