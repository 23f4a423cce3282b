/*
 * Drives RaceActivity for user 1 against the race site, using the sound, location and map helpers
 * of RunScreens. Harbor 5K is opened from MainActivity's list, begun with its countdown and run by
 * feeding location points. River Mile is instead written into shared preferences as a saved race,
 * and the screen is reopened from them. Tests check the clock, distance, splits, stats and
 * placement pages, and the map. They also cover posting a time, restarting, leaving, web pages and
 * loss of location.
 */
package com.dalbetia.virtualrace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import launcher.StartApp;

@RunWith(RobolectricTestRunner.class)
public class RaceActivityTest extends RunScreens {
    /**
     * Replaced by openHarbor, resume and the load-fail test; every helper below reads its views
     * from this instance.
     */
    private RaceActivity race;

    private void openHarbor() {
        StartApp.grantLocation();
        race = opened(AppDriver.openFromList("Harbor 5K"));
        AppDriver.waitForSite();
    }

    /**
     * Returns once the countdown image is hidden, the point from which these tests treat the race
     * as begun.
     */
    private void begin() {
        race.findViewById(R.id.racestart).performClick();
        AppDriver.until(() -> race.findViewById(R.id.countdownimage).getVisibility() == View.GONE);
    }

    /** Begins the race, and runs it to the end once the clock shows a second. */
    private void finishHarbor() {
        openHarbor();
        begin();
        // Waiting for the clock first makes the finishing time at least 00:00:01. Comparing
        // strings works here because the format is fixed-width HH:MM:SS.
        AppDriver.until(() -> text(R.id.timevalue).compareTo("00:00:01") >= 0);
        runMeters(5050);
    }

    /** GPS fixes 101 m apart, heading north, as the runner goes. */
    private void runMeters(int meters) {
        // Steps continue while step × 101 ≤ meters. For example, 5050 m gives steps 0 to 50, so 51
        // points; 3300 m gives 33 points and 1700 m gives 17.
        for (int step = 0; step * 101 <= meters; step++) {
            fix(race, step * 101, 0, 5);
        }
        // Advances the main looper by 600 ms of simulated time, so work posted while the points
        // arrived is run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private String text(int id) {
        return AppDriver.text(race, id);
    }

    /**
     * Titles come in the order the map returns its markers; the tests compare prefixes of this
     * list.
     */
    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /** River Mile (posted 00:07:30) as the app saves a finished race: two other runners, a short route. */
    private void savedRiverMile(String status, int regID, String finish) {
        // Both other runners beat the 00:07:30 posted time and any finish used here, so a saved
        // run places 3/3.
        List<JSONModels.MyRaceData> others = new ArrayList<>();
        for (String[] runner : new String[][] {{"00:05:58", "Eli", "M", "24"}, {"00:06:45", "Mia", "F", "30"}}) {
            JSONModels.MyRaceData other = new JSONModels.MyRaceData();
            other.setRacerGunTime(runner[0]);
            other.setRacerName(runner[1]);
            other.setRacerGender(runner[2]);
            other.setRacerAge(runner[3]);
            other.setRacerBIB("9");
            other.setRacerAwardCategory(runner[2] + "20-29");
            other.setRacerState("PA");
            other.setRacerCity("York");
            others.add(other);
        }
        JSONModels.MySplitTime mile = new JSONModels.MySplitTime();
        mile.setSplitName("1 Mile");
        mile.setSplitTime(finish);
        mile.setSplitLatLng(new LatLng(40.0145, -76.7));
        // Route, splits and other runners are stored as Gson JSON under the keys the screen
        // restores from. With RacePosted, Post stays disabled; with RaceCompleted, it is enabled,
        // as the last test shows.
        Gson gson = new Gson();
        AppDriver.prefs().edit().putString("RaceStatus", status).putString("RaceName", "River Mile")
                .putString("RaceGender", "F").putString("RaceTime", "00:07:30").putInt("RaceRegID", regID)
                .putInt("RaceBIB", 77).putInt("RaceID", 102).putInt("RaceEventID", 12).putInt("RaceAge", 34)
                .putString("RaceAgeCategory", "F30-39").putString("RaceDistance", "1 Mile").putInt("RaceMeter", 1609)
                .putString("RaceFirstName", "Jamie").putString("RaceLastName", "Lee").putString("RaceDOB", "1992-04-18")
                .putString("RaceCity", "York").putString("RaceState", "PA")
                .putString("RaceTimeValue", finish).putString("RaceDistanceValue", "1.00")
                .putString("RaceMapPoints", gson.toJson(List.of(new LatLng(40.0, -76.7), new LatLng(40.0145, -76.7))))
                .putString("SplitMiles", "[]").putString("SplitRaces", gson.toJson(List.of(mile)))
                .putString("MyRaceData", gson.toJson(others)).commit();
    }

    private void resume() {
        // Reopens the screen from the saved preferences, then lets 600 ms of posted work run
        // before any check.
        race = reopened();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Reads the seven stat values in a fixed order, ending with the mile pace, so each test
     * compares one array.
     */
    private static String[] stats(Activity race) {
        int[] ids = {R.id.overallplacevalue, R.id.overallgendervalue, R.id.genderagecategoryvalue, R.id.genderagevalue,
                R.id.genderstatevalue, R.id.gendercitystatevalue, R.id.milepacevalue};
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = AppDriver.text(race, ids[i]);
        }
        return values;
    }

    private String[] placementRows() {
        int[] places = {R.id.placeText1, R.id.placeText2, R.id.placeText3, R.id.placeText4, R.id.placeText5, R.id.placeText6, R.id.placeText7};
        int[] runners = {R.id.runnerText1, R.id.runnerText2, R.id.runnerText3, R.id.runnerText4, R.id.runnerText5, R.id.runnerText6, R.id.runnerText7};
        String[] rows = new String[places.length];
        for (int i = 0; i < places.length; i++) {
            // Any leading digits and whitespace of the runner text are stripped, so each row reads
            // as place then name, e.g. "3 Ana".
            rows[i] = text(places[i]) + " " + text(runners[i]).replaceFirst("^\\d+\\s+", "");
        }
        return rows;
    }

    @Test
    public void openShowsTheRaceAndLoadsTheOtherRunners() {
        openHarbor();
        assertEquals("Harbor 5K", text(R.id.racenametitle));
        assertEquals("5K", text(R.id.distancetitle));
        assertNull(AppDriver.shownDialog());
        begin();
        // The other runners load when the screen opens. Right after the start, the runner is
        // 12/12, last of a field of twelve.
        AppDriver.until(() -> text(R.id.overallplacevalue).equals("12/12"));
    }

    @Test
    public void openWithoutTheSiteShowsLoadFail() {
        StartApp.grantLocation();
        MainActivity main = AppDriver.openMain();
        AppDriver.tapRace(main, "Harbor 5K");
        main.findViewById(R.id.action).performClick();
        // The site is stopped after Load was pressed but before the race screen starts, so only
        // the race screen's own request fails.
        site.site.stop();
        race = opened(StartApp.launch(shadowOf(main).getNextStartedActivity()));
        AppDriver.waitForSite();
        assertEquals(AppDriver.string(R.string.loadfailtitle), AppDriver.dialogTitle());
    }

    @Test
    public void beginRaceCountsDownFiresTheGunAndStartsTheClock() {
        openHarbor();
        race.findViewById(R.id.racestart).performClick();
        // The start hides the button panel and turns the action button into Restart before the
        // countdown ends.
        assertEquals(View.GONE, race.findViewById(R.id.buttonpanel).getVisibility());
        assertEquals("Restart", text(R.id.action));
        assertCountsDown(race);
        assertTrue(played(R.raw.startgun));
        assertEquals(0, ((ViewPager) race.findViewById(R.id.raceviewpager)).getCurrentItem());
        assertEquals(R.drawable.menulightbutton, shadowOf(race.findViewById(R.id.placement).getBackground()).getCreatedFromResId());
        // Exactly one location listener is registered once the race is under way.
        assertEquals(1, shadowOf(gps(race)).getRequestLocationUpdateListeners().size());
        AppDriver.until(() -> text(R.id.timevalue).compareTo("00:00:01") >= 0);
    }

    @Test
    public void runningTheDistanceRecordsSplitsAndEndsTheRace() {
        finishHarbor();
        // 5050 m passes the 5000 m distance, so the race ends. The action button turns into My
        // Races, Post is enabled, and the finish and mile sounds have played.
        assertEquals("3.13", text(R.id.distancevalue));
        assertEquals("My Races", text(R.id.action));
        assertTrue(race.findViewById(R.id.post).isEnabled());
        assertTrue(played(R.raw.finishcheering));
        assertTrue(played(R.raw.milebell));
        String finish = text(R.id.timevalue);
        assertEquals("1/12", text(R.id.overallplacevalue));
        assertEquals("Jamie Lee", text(R.id.runnerText1).trim());
        assertEquals("RaceCompleted", AppDriver.prefs().getString("RaceStatus", ""));
        assertEquals(finish, AppDriver.prefs().getString("RaceTimeValue", ""));
        assertTrue(AppDriver.prefs().getString("SplitMiles", "").contains("Mile 3 Split"));
        // After more than a second of real time the clock still shows the finish, so it stopped
        // when the race ended.
        AppDriver.sleep(1100);
        AppDriver.idle();
        assertEquals(finish, text(R.id.timevalue));
    }

    @Test
    public void inaccurateFixesAreLeftOffTheRoute() {
        openHarbor();
        begin();
        for (int step = 0; step < 20; step++) {
            // Only the first point has accuracy 5; the other 19 have 80 and add no distance, so it
            // stays 0.00.
            fix(race, step * 101, 0, step == 0 ? 5 : 80);
        }
        assertEquals("0.00", text(R.id.distancevalue));
    }

    @Test
    public void statsPlacesAndPaceInFrontInTheMiddleAndBehindTheField() {
        openHarbor();
        race.findViewById(R.id.racestart).performClick();
        AppDriver.idle();
        // Clocks are stopped first, so the values read come only from the direct updateFragments
        // calls below.
        stopClocks();
        // The figures fit a pace of seconds × 1609.34 / meters. For example, 960 s over 5000 m
        // gives 309 s, shown as 05:09.
        race.updateFragments(960, 5000.0);
        assertArrayEquals(new String[] {"1/12", "1/7", "1/5", "1/3", "1/6", "1/4", "05:09"}, stats(race));
        // 1410 s gives 453.8 s per mile, shown as 07:34, so the pace is rounded to the nearest
        // second, not cut off.
        race.updateFragments(1410, 5000.0);
        assertArrayEquals(new String[] {"7/12", "3/7", "3/5", "2/3", "3/6", "2/4", "07:34"}, stats(race));
        race.updateFragments(1800, 5000.0);
        assertArrayEquals(new String[] {"11/12", "6/7", "5/5", "3/3", "5/6", "4/4", "09:39"}, stats(race));
        race.updateFragments(2100, 5000.0);
        assertArrayEquals(new String[] {"12/12", "7/7", "5/5", "3/3", "6/6", "4/4", "11:16"}, stats(race));
    }

    @Test
    public void placementShowsTheSevenRowsAroundTheRunner() {
        openHarbor();
        race.findViewById(R.id.racestart).performClick();
        AppDriver.idle();
        stopClocks();
        race.updateFragments(960, 5000.0);
        // In first place the runner heads the seven-row window.
        assertArrayEquals(new String[] {"1 Jamie Lee", "2 Sam", "3 Ana", "4 Raj", "5 Beth", "6 Lou", "7 Chris"}, placementRows());
        race.updateFragments(1410, 5000.0);
        // In seventh place the runner sits in the middle row, with three runners above and three
        // below.
        assertArrayEquals(new String[] {"4 Beth", "5 Lou", "6 Chris", "7 Jamie Lee", "8 Kim", "9 Tess", "10 Omar"}, placementRows());
        race.updateFragments(2100, 5000.0);
        // Last of twelve, the window stops at the field's end, with the runner in the bottom row.
        assertArrayEquals(new String[] {"6 Chris", "7 Kim", "8 Tess", "9 Omar", "10 Dee", "11 Nan", "12 Jamie Lee"}, placementRows());
    }

    @Test
    public void mapTabDrawsTheRouteAndASecondTapTogglesTheMarkers() {
        finishHarbor();
        race.findViewById(R.id.map).performClick();
        // The map button moves the pager to position 2, the third page.
        assertEquals(2, ((ViewPager) race.findViewById(R.id.raceviewpager)).getCurrentItem());
        GoogleMap map = map(race);
        // 51 route points, one for each point fed by runMeters(5050).
        assertEquals(51, map.getPolylines().get(0).getPoints().size());
        assertEquals(List.of("1 Mile", "5K", "Mile 1 Split", "Mile 2 Split", "Mile 3 Split"), titles(map).subList(0, 5));
        assertEquals(6, map.getMarkers().size());
        // A second tap removes every marker but keeps the route's polyline; a third tap brings all
        // six markers back.
        race.findViewById(R.id.map).performClick();
        assertEquals(0, map.getMarkers().size());
        assertEquals(1, map.getPolylines().size());
        race.findViewById(R.id.map).performClick();
        assertEquals(6, map.getMarkers().size());
    }

    @Test
    public void postingABetterTimeStoresItOnTheSiteAndDisablesPost() throws Exception {
        finishHarbor();
        String finish = text(R.id.timevalue);
        race.findViewById(R.id.post).performClick();
        AppDriver.waitForSite();
        assertEquals(AppDriver.string(R.string.postgoodtitle), AppDriver.dialogTitle());
        assertFalse(race.findViewById(R.id.post).isEnabled());
        assertEquals("RacePosted", AppDriver.prefs().getString("RaceStatus", ""));
        // Read straight from the site, not from the app: the finish now appears as RaceTime in
        // user 1's list and as GunTime in the race result.
        assertTrue(AppDriver.askSite("Action=TrainRaceList&UserID=1").contains("\"RaceTime\":\"" + finish + "\""));
        assertTrue(AppDriver.askSite("Action=RaceResult&RaceID=101&BIB=2001").contains("\"GunTime\":\"" + finish + "\""));
    }

    @Test
    public void postingASlowerTimeAsksReplaceOrKeep() throws Exception {
        // 00:08:10 is slower than the posted 00:07:30, so Post asks first. Answering No closes the
        // dialog and leaves Post enabled.
        savedRiverMile("RaceCompleted", 503, "00:08:10");
        resume();
        race.findViewById(R.id.post).performClick();
        assertEquals(AppDriver.string(R.string.overwritetitle), AppDriver.dialogTitle());
        AppDriver.answer(R.id.nobutton);
        assertNull(AppDriver.shownDialog());
        assertTrue(race.findViewById(R.id.post).isEnabled());

        race.findViewById(R.id.post).performClick();
        // The yes button reads Replace. Answering it posts anyway, after which the site lists
        // 00:08:10.
        assertEquals("Replace", ((TextView) AppDriver.shownDialog().findViewById(R.id.yesbutton)).getText().toString());
        AppDriver.answer(R.id.yesbutton);
        AppDriver.waitForSite();
        assertEquals(AppDriver.string(R.string.postgoodtitle), AppDriver.dialogTitle());
        assertTrue(AppDriver.askSite("Action=TrainRaceList&UserID=1").contains("\"RaceTime\":\"00:08:10\""));
    }

    @Test
    public void postForARegistrationTheSiteDoesNotKnowFails() {
        // 00:07:10 beats the posted time, but the site knows no registration 999. A failposttitle
        // dialog shows, and Post stays enabled.
        savedRiverMile("RaceCompleted", 999, "00:07:10");
        resume();
        race.findViewById(R.id.post).performClick();
        AppDriver.waitForSite();
        assertEquals(AppDriver.string(R.string.failposttitle), AppDriver.dialogTitle());
        assertTrue(race.findViewById(R.id.post).isEnabled());
    }

    @Test
    public void restartAsksFirstThenStopsTheRace() {
        openHarbor();
        begin();
        // 3300 m is 33 points, short of the 5000 m, so the race is still running and the button
        // reads Restart.
        runMeters(3300);
        race.findViewById(R.id.action).performClick();
        assertEquals(AppDriver.string(R.string.restartracetitle), AppDriver.dialogTitle());
        AppDriver.answer(R.id.nobutton);
        assertEquals("Restart", text(R.id.action));

        race.findViewById(R.id.action).performClick();
        // A confirmed restart returns to the state before the start. The panel shows, the pager is
        // hidden, the clock reads 00:00:00 and the location listener is removed. A second later
        // the clock still reads zero.
        AppDriver.answer(R.id.yesbutton);
        assertEquals("My Races", text(R.id.action));
        assertEquals(View.VISIBLE, race.findViewById(R.id.buttonpanel).getVisibility());
        assertEquals(View.GONE, race.findViewById(R.id.raceviewpager).getVisibility());
        assertEquals("00:00:00", text(R.id.timevalue));
        assertTrue(shadowOf(gps(race)).getRequestLocationUpdateListeners().isEmpty());
        AppDriver.sleep(1100);
        AppDriver.idle();
        assertEquals("00:00:00", text(R.id.timevalue));

        // A second race after the restart runs 1700 m. Its map has 3 markers against the 6 of a
        // full run, so markers from the first attempt are not kept.
        begin();
        runMeters(1700);
        race.findViewById(R.id.map).performClick();
        assertEquals(List.of("1 Mile", "Mile 1 Split"), titles(map(race)).subList(0, 2));
        assertEquals(3, map(race).getMarkers().size());
    }

    @Test
    public void aRaceStillRunningAfterADayEndsItself() throws Exception {
        openHarbor();
        begin();
        // Reflection moves the private startTime 86,400,000 ms, one day, into the past. With no
        // further location points, the race then ends itself and enables Post.
        Field start = RaceActivity.class.getDeclaredField("startTime");
        start.setAccessible(true);
        start.set(race, new Date(System.currentTimeMillis() - 86400000L));
        AppDriver.until(() -> text(R.id.action).equals("My Races"));
        assertTrue(race.findViewById(R.id.post).isEnabled());
    }

    @Test
    public void leavingBeforeRacingLeavesAtOnceAndForgetsTheRace() {
        openHarbor();
        // RaceStatus is set by hand before any start. Pressing the action button then closes the
        // screen at once and removes the key.
        AppDriver.prefs().edit().putString("RaceStatus", "RaceStarted").commit();
        race.findViewById(R.id.action).performClick();
        assertTrue(race.isFinishing());
        assertFalse(AppDriver.prefs().contains("RaceStatus"));
    }

    @Test
    public void leavingAnUnpostedBetterTimeAsksLeaveOrStay() {
        finishHarbor();
        // Harbor 5K had no time, so the finish is better than anything posted and leaving it
        // unposted asks first.
        assertAsksLeaveOrStay(race, R.id.action);
    }

    @Test
    public void leavingAnUnbeatenTimeLeavesAtOnce() {
        savedRiverMile("RaceCompleted", 503, "00:08:10");
        resume();
        // 00:08:10 does not beat 00:07:30, so back closes at once with no dialog and clears
        // RaceStatus.
        race.onBackPressed();
        assertNull(AppDriver.shownDialog());
        assertTrue(race.isFinishing());
        assertFalse(AppDriver.prefs().contains("RaceStatus"));
    }

    @Test
    public void resultsAndHelpPagesOpenInTheWebViewAndBackReturns() {
        openHarbor();
        WebView web = race.findViewById(R.id.webView);
        String user = "https://racehub.example/APIService.php?Action=PageLogin&ID=1&Email=jamie@runner.example&WebPage=";
        race.findViewById(R.id.results).performClick();
        // Page options after WebPage= are joined with "|" rather than "&", so they are not split
        // into separate query parameters.
        assertEquals(user + "Event.php?EventID=11|Option=Results|RaceID=101", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, race.findViewById(R.id.raceinfo).getVisibility());
        race.findViewById(R.id.back).performClick();
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(race.findViewById(R.id.racestart).isShown());

        race.findViewById(R.id.appdirection).performClick();
        assertEquals(user + "FAQApp.php", shadowOf(web).getLastLoadedUrl());
        race.findViewById(R.id.back).performClick();
        assertTrue(race.findViewById(R.id.raceinfo).isShown());
    }

    @Test
    public void locationOffDropsTheRaceAndCloses() {
        assertLocationOffCloses("Harbor 5K");
    }

    @Test
    public void locationRefusedDropsTheRaceAndCloses() {
        assertLocationRefusedCloses("Harbor 5K");
    }

    @Test
    public void savedRaceComesBackWithItsTimeRouteAndResults() {
        savedRiverMile("RaceCompleted", 503, "00:08:10");
        resume();
        assertEquals("River Mile", text(R.id.racenametitle));
        assertEquals("00:08:10", text(R.id.timevalue));
        assertEquals("1.00", text(R.id.distancevalue));
        assertTrue(race.findViewById(R.id.post).isEnabled());
        assertEquals(View.GONE, race.findViewById(R.id.buttonpanel).getVisibility());
        // Both other runners beat 00:08:10, so the runner is third of three and appears in the
        // third placement row.
        assertEquals("3/3", text(R.id.overallplacevalue));
        assertEquals("3 Jamie Lee", text(R.id.placeText3) + " " + text(R.id.runnerText3));
        race.findViewById(R.id.map).performClick();
        // The route holds the two saved map points.
        assertEquals(2, map(race).getPolylines().get(0).getPoints().size());
        assertEquals("1 Mile", titles(map(race)).get(0));

        // The same race saved as RacePosted reopens with Post disabled.
        savedRiverMile("RacePosted", 503, "00:07:10");
        resume();
        assertFalse(race.findViewById(R.id.post).isEnabled());
    }
}
