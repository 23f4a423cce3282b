/*
 * Covers MainActivity, which lists a logged-in user's races as fetched from the race site. Tests
 * set the user in shared preferences, open the screen from the launcher and wait for the site's
 * answer. They then check the list's order and name colours, and when the Load button is enabled.
 * They also check the extras Load passes to TrainActivity or RaceActivity, reloading on Sync or on
 * return, logging out, site pages in the web view, and reopening a saved race at launch.
 */
package com.dalbetia.virtualrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import launcher.StartApp;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final AppDriver.Site site = new AppDriver.Site();

    /**
     * Reads each race's name through the adapter's items, in the order the list shows them.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((JSONModels.MyRaces) list.getAdapter().getItem(i)).getRaceName());
        }
        return names;
    }

    /**
     * Builds the row view for one position and reads the text colour of its race name.
     */
    private static int nameColor(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.raceName)).getCurrentTextColor();
    }

    @Test
    public void listsTheUsersRacesWithPostedTimesInGreen() {
        AppDriver.loggedIn();
        ListView list = AppDriver.raceList(AppDriver.openMain());
        // User 1 of the site's data has these five races, in this order.
        assertEquals(List.of("Training Run", "Harbor 5K", "River Mile", "Demo Race 5K", "Maple 10K"), names(list));
        // Position 2, River Mile, is drawn in dark green #006400, while Harbor 5K at position 1
        // stays black.
        assertEquals(Color.parseColor("#006400"), nameColor(list, 2));
        assertEquals(Color.BLACK, nameColor(list, 1));
    }

    @Test
    public void unreachableSiteShowsConnectFail() {
        AppDriver.loggedIn();
        // The site is stopped before the screen opens, so the request fails. A connectfailtitle
        // dialog shows, and the list never gets an adapter.
        site.site.stop();
        MainActivity main = AppDriver.openMain();
        assertEquals(AppDriver.string(R.string.connectfailtitle), AppDriver.dialogTitle());
        assertNull(AppDriver.raceList(main).getAdapter());
    }

    @Test
    public void tappingARaceEnablesLoadAndTappingAgainOrScrollingClearsIt() {
        AppDriver.loggedIn();
        MainActivity main = AppDriver.openMain();
        Button load = main.findViewById(R.id.action);
        assertFalse(load.isEnabled());
        AppDriver.tapRace(main, "Harbor 5K");
        assertTrue(load.isEnabled());
        // A second tap on the race already picked clears the choice and disables Load again.
        AppDriver.tapRace(main, "Harbor 5K");
        assertFalse(load.isEnabled());

        AppDriver.tapRace(main, "Harbor 5K");
        ListView list = AppDriver.raceList(main);
        // The scroll listener is called directly with a touch-scroll state, as a finger drag
        // reports it, and that alone clears the picked race.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        assertFalse(load.isEnabled());
    }

    @Test
    public void loadOpensTrainingWithEveryRaceForPosting() {
        AppDriver.loggedIn();
        MainActivity main = AppDriver.openMain();
        AppDriver.tapRace(main, "Training Run");
        main.findViewById(R.id.action).performClick();
        Intent train = shadowOf(main).getNextStartedActivity();
        assertEquals(TrainActivity.class.getName(), train.getComponent().getClassName());
        assertEquals("New", train.getStringExtra("raceType"));
        assertEquals("Training Run", train.getStringExtra("raceNameValue"));
        // All five races of the list travel with the intent, not only the one that was picked.
        assertEquals(5, ((List<?>) train.getSerializableExtra("myRaces")).size());
    }

    @Test
    public void loadOpensRaceWithItsDetailsAndAnUnsetTimeAsZero() {
        AppDriver.loggedIn();
        MainActivity main = AppDriver.openMain();
        AppDriver.tapRace(main, "Harbor 5K");
        main.findViewById(R.id.action).performClick();
        Intent race = shadowOf(main).getNextStartedActivity();
        assertEquals(RaceActivity.class.getName(), race.getComponent().getClassName());
        // IDs, bib, meters, category and city come from Harbor 5K's entry in the site's data. That
        // entry has no time, so the time extra holds "00:00:00".
        assertEquals(101, race.getIntExtra("raceIDValue", -1));
        assertEquals(502, race.getIntExtra("raceRegIDValue", -1));
        assertEquals(1234, race.getIntExtra("raceBIBValue", -1));
        assertEquals(5000, race.getIntExtra("raceMeterValue", -1));
        assertEquals("F30-39", race.getStringExtra("raceAgeCategoryValue"));
        assertEquals("York", race.getStringExtra("raceCityValue"));
        assertEquals("00:00:00", race.getStringExtra("raceTimeValue"));
    }

    @Test
    public void syncAndComingBackReloadTheList() {
        AppDriver.loggedIn();
        // Built through a controller rather than openMain, so the test can drive the activity's
        // lifecycle later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, StartApp.launcherIntent()).setup();
        ListView list = AppDriver.raceList(controller.get());
        AppDriver.until(() -> list.getAdapter() != null);

        // Switching UserID to 2 before Sync makes the reload visible: user 2 has two races, in a
        // different order.
        AppDriver.prefs().edit().putInt("UserID", 2).commit();
        controller.get().findViewById(R.id.sync).performClick();
        AppDriver.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(List.of("Harbor 5K", "Training Run"), names(list));

        AppDriver.loggedIn();
        // With user 1 restored, stopping and restarting the activity reloads the list to five
        // races.
        controller.pause().stop().restart().start().resume();
        AppDriver.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
    }

    @Test
    public void logOutForgetsTheUserAndOpensLogin() {
        AppDriver.loggedIn();
        MainActivity main = AppDriver.openMain();
        main.findViewById(R.id.logout).performClick();
        // The default 0 differs from -1, so this proves logout writes -1 rather than only removing
        // the key.
        assertEquals(-1, AppDriver.prefs().getInt("UserID", 0));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sitePagesOpenWithTheUserAndBackBringsTheListBack() {
        AppDriver.loggedIn();
        AppDriver.prefs().edit().putString("Email", "jamie+runs@runner.example").commit();
        MainActivity main = AppDriver.openMain();
        WebView web = main.findViewById(R.id.webView);
        Button action = main.findViewById(R.id.action);
        // The plus sign in the email is sent as %2B while the at sign stays as it is. Each page
        // name is appended after WebPage=.
        String user = "https://racehost.example/APIService.php?Action=PageLogin&ID=1&Email=jamie%2Bruns@runner.example&WebPage=";
        int[] buttons = {R.id.home, R.id.addRace, R.id.club};
        String[] pages = {"Home.php", "SeriesListing.php?Series=4", "MyRaces.php"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(user + pages[i], shadowOf(web).getLastLoadedUrl());
            assertEquals(View.VISIBLE, web.getVisibility());
            assertEquals(View.GONE, AppDriver.raceList(main).getVisibility());
            assertEquals("Back", action.getText().toString());
            // While a page shows, the action button reads Back. Pressing it restores Load, hides
            // the web view and shows the list and its buttons again, ready for the next button in
            // the loop.
            action.performClick();
            assertEquals("Load", action.getText().toString());
            assertEquals(View.GONE, web.getVisibility());
            assertTrue(AppDriver.raceList(main).isShown());
            assertTrue(main.findViewById(R.id.home).isShown());
        }
    }

    @Test
    public void backKeyGoesBackInThePageFirst() {
        AppDriver.loggedIn();
        MainActivity main = AppDriver.openMain();
        WebView web = main.findViewById(R.id.webView);
        main.findViewById(R.id.club).performClick();
        // Two history entries let the web view go back. The back key then calls goBack once, and
        // the activity stays open.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("https://racehost.example/Event.php?EventID=11");
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(main.isFinishing());
    }

    @Test
    public void savedRaceOrRunReopensItsScreen() {
        AppDriver.loggedIn();
        // A saved RaceStatus sends the launcher straight on. RaceCompleted opens RaceActivity and
        // TrainStarted opens TrainActivity, each with raceType "Saved".
        AppDriver.prefs().edit().putString("RaceStatus", "RaceCompleted").commit();
        Intent race = shadowOf(StartApp.launch(StartApp.launcherIntent())).getNextStartedActivity();
        assertEquals(RaceActivity.class.getName(), race.getComponent().getClassName());
        assertEquals("Saved", race.getStringExtra("raceType"));

        AppDriver.prefs().edit().putString("RaceStatus", "TrainStarted").commit();
        Intent train = shadowOf(StartApp.launch(StartApp.launcherIntent())).getNextStartedActivity();
        assertEquals(TrainActivity.class.getName(), train.getComponent().getClassName());
        assertEquals("Saved", train.getStringExtra("raceType"));
    }
}
