package com.dalbetia.virtualrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import launcher.StartApp;

/** What the race and the training run share: the device's sounds and GPS, the map page and the location checks. */
abstract class RunScreens {
    @Rule
    public final AppDriver.Site site = new AppDriver.Site();

    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
    private final List<Activity> opened = new ArrayList<>();

    @Before
    public void device() {
        // Each media player the app creates is recorded here, so played() can find it by resource
        // id. The listener is set before the app can make any player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        StartApp.registerSounds();
        AppDriver.loggedIn();
    }

    @After
    public void stopClocks() {
        // Only screens passed through opened() get their timers stopped here; any other screen's
        // clock keeps running after the test.
        opened.forEach(AppDriver::stopTimers);
    }

    /** Opens a race or run of the list, its clocks stopped after the test. */
    <T extends Activity> T opened(Activity activity) {
        opened.add(activity);
        @SuppressWarnings("unchecked")
        T screen = (T) activity;
        return screen;
    }

    /** Starts the app again from the launcher, and opens the saved race or run it sends the user to. */
    <T extends Activity> T reopened() {
        StartApp.grantLocation();
        // The inner launch opens the launcher's activity, and the activity that one starts next is
        // the saved race or run, which is launched in turn.
        return opened(StartApp.launch(shadowOf(StartApp.launch(StartApp.launcherIntent())).getNextStartedActivity()));
    }

    /** Back on an unposted time asks Leave or Stay: Stay keeps the screen, Leave (from the leave button) drops the saved run. */
    static void assertAsksLeaveOrStay(Activity screen, int leaveButton) {
        screen.onBackPressed();
        assertEquals(AppDriver.string(R.string.noposttitle), AppDriver.dialogTitle());
        // No answers Stay, so the screen must still be open.
        AppDriver.answer(R.id.nobutton);
        assertFalse(screen.isFinishing());
        screen.findViewById(leaveButton).performClick();
        AppDriver.answer(R.id.yesbutton);
        assertTrue(screen.isFinishing());
        assertFalse(AppDriver.prefs().contains("RaceStatus"));
    }

    /** The countdown image shows 3, 2 and 1 in turn, then hides. */
    static void assertCountsDown(Activity screen) {
        ImageView countdown = screen.findViewById(R.id.countdownimage);
        for (int number : new int[] {R.drawable.number3, R.drawable.number2, R.drawable.number1}) {
            // Each number is awaited in turn, so 3, 2 and 1 must appear in this order.
            AppDriver.until(() -> countdown.getDrawable() != null
                    && shadowOf(countdown.getDrawable()).getCreatedFromResId() == number);
        }
        AppDriver.until(() -> countdown.getVisibility() == View.GONE);
    }

    boolean played(int resId) {
        for (ShadowMediaPlayer sound : sounds) {
            if (sound.getSourceResId() == resId) {
                // The first player made from this resource decides. One that was created but never
                // started counts as not played.
                return sound.getState() == ShadowMediaPlayer.State.STARTED
                        || sound.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
            }
        }
        // A sound the app never created fails the test instead of returning false.
        throw new AssertionError("no sound " + resId);
    }

    /** A GPS fix, meters north of 40.0, -76.7 (and degrees east), delivered as the device does. */
    static void fix(Activity screen, double north, double east, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Dividing meters by 111195.08 gives degrees of latitude, so 101 m is about 0.000908
        // degrees. East is given in degrees and is used as it is.
        fix.setLatitude(40.0 + north / 111195.08);
        fix.setLongitude(-76.7 + east);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps(screen)).simulateLocation(fix);
        AppDriver.idle();
    }

    static LocationManager gps(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static GoogleMap map(FragmentActivity screen) {
        SupportMapFragment page = (SupportMapFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.raceviewpager + ":2");
        GoogleMap[] map = new GoogleMap[1];
        // The array lets the callback store the map. The result is null unless the callback runs
        // before getMapAsync returns.
        page.getMapAsync(ready -> map[0] = ready);
        return map[0];
    }

    /** With GPS off the screen opens to the location dialog, whose OK drops it and closes it. */
    void assertLocationOffCloses(String name) {
        StartApp.grantLocation();
        // Permission is granted first, so only the disabled provider can make the screen fail.
        shadowOf(gps(RuntimeEnvironment.getApplication())).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertLocationDialogCloses(opened(AppDriver.openFromList(name)));
    }

    /** The user refuses the location the screen asks for when it opens. */
    void assertLocationRefusedCloses(String name) {
        Activity screen = opened(AppDriver.openFromList(name));
        // The answer has to carry the same request code, 13, that the screen asked with. It has
        // one denial for each of the two permissions.
        assertEquals(13, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(13, shadowOf(screen).getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertLocationDialogCloses(screen);
    }

    private static void assertLocationDialogCloses(Activity screen) {
        AppDriver.waitForSite();
        assertEquals(AppDriver.string(R.string.locationfailed), AppDriver.dialogTitle());
        AppDriver.answer(R.id.okbutton);
        assertTrue(screen.isFinishing());
    }
}
