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
        StartApp.registerSounds();
        StartApp.grantLocation();
        AppDriver.loggedIn();
        FragmentActivity race = (FragmentActivity) AppDriver.openFromList("Harbor 5K");
        assertEquals("Harbor 5K", AppDriver.text(race, R.id.racenametitle));
        race.findViewById(R.id.racestart).performClick();
        AppDriver.idle();
        assertPagesHaveViews(race, PlacementFragment.class, StatsFragment.class, com.google.android.gms.maps.SupportMapFragment.class);
        AppDriver.stopTimers(race);
    }

    @Test
    public void trainingOpensWithItsThreePages() {
        StartApp.registerSounds();
        StartApp.grantLocation();
        AppDriver.loggedIn();
        FragmentActivity train = (FragmentActivity) AppDriver.openFromList("Training Run");
        assertEquals("Training Run", AppDriver.text(train, R.id.racenametitle));
        train.findViewById(R.id.action).performClick();
        AppDriver.idle();
        assertPagesHaveViews(train, SplitsFragment.class, StatsTrainFragment.class, com.google.android.gms.maps.SupportMapFragment.class);
        AppDriver.stopTimers(train);
    }

    private static void assertPagesHaveViews(FragmentActivity activity, Class<?>... pages) {
        for (int i = 0; i < pages.length; i++) {
            android.support.v4.app.Fragment page = activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.raceviewpager + ":" + i);
            assertEquals(pages[i], page.getClass());
            assertNotNull(page.getView());
        }
    }
}
