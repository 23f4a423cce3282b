package com.dalbetia.virtualrace;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import launcher.StartApp;
import racesite.RaceSite;

/** Runs the app as a user does: from the launcher, through its own views, against the stand-in. */
final class AppDriver {

    /** A fresh race-site stand-in, on its own data file, for each test. */
    static final class Site extends ExternalResource {
        RaceSite site;

        @Override
        protected void before() throws Exception {
            // The relative path resolves against the working directory of the test run.
            site = RaceSite.start(Paths.get("stubs/racesite/data.json"));
        }

        @Override
        protected void after() {
            site.stop();
        }
    }

    private AppDriver() {
    }

    static SharedPreferences prefs() {
        // The name must match the preferences file the app reads; mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("runAppPrefs", 0);
    }

    /** As a login through LoginActivity leaves it: Jamie, user 1, of the stand-in's data. */
    static void loggedIn() {
        prefs().edit().putInt("UserID", 1).putString("Email", "jamie@runner.example").commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds, while background tasks finish. */
    static void until(BooleanSupplier condition) {
        // After 15 s fail throws an AssertionError, which also ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The pause lets background threads, such as a site request, make progress before the
            // looper runs again.
            sleep(20);
        }
    }

    /** Real time, for the app's clocks, which run on java.util.Timer. */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static MainActivity openMain() {
        MainActivity main = (MainActivity) StartApp.launch(StartApp.launcherIntent());
        waitForSite();
        return main;
    }

    static ListView raceList(Activity main) {
        return main.findViewById(R.id.raceList);
    }

    static void tapRace(MainActivity main, String raceName) {
        ListView list = raceList(main);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((JSONModels.MyRaces) list.getAdapter().getItem(i)).getRaceName().equals(raceName)) {
                // The row index also serves as the item id passed to the click listener.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        fail("no race " + raceName);
    }

    /** Picks a race in MainActivity's list, taps Load and opens the screen it starts. */
    static Activity openFromList(String raceName) {
        MainActivity main = openMain();
        tapRace(main, raceName);
        main.findViewById(R.id.action).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        return StartApp.launch(next);
    }

    /** Lets the site's answer arrive: until no progress dialog shows. */
    static void waitForSite() {
        until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog with a messageTitle view is a result message, not the progress dialog, so
            // it too means the answer has arrived.
            return dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.messageTitle) != null;
        });
    }

    /** Taps a dialog's button, as the user answers it. */
    static void answer(int button) {
        shownDialog().findViewById(button).performClick();
        idle();
    }

    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and then dismissed counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String dialogTitle() {
        Dialog dialog = shownDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.messageTitle)).getText().toString();
    }

    static String string(int resource) {
        return RuntimeEnvironment.getApplication().getString(resource);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the site answers now, asked as the app asks it. */
    static String askSite(String query) throws java.io.IOException {
        // The query is appended as given, so it must already be encoded.
        try (InputStream in = new URL("https://racehub.example/APIService.php?" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Stops the screen's clocks, as a device would when its process ends, so none runs on into the next test. */
    static void stopTimers(Activity activity) {
        try {
            // Only fields declared on the activity's own class are searched; a Timer held by a
            // superclass keeps running.
            for (Field field : activity.getClass().getDeclaredFields()) {
                if (field.getType() == Timer.class) {
                    field.setAccessible(true);
                    Timer timer = (Timer) field.get(activity);
                    if (timer != null) {
                        timer.cancel();
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
