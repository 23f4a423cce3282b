/*
 * Drives the training-run screen through Robolectric the way a user and the device would. It opens
 * the run from the list, taps its buttons, feeds GPS positions and waits on the clock text, then
 * checks labels, the splits and race lists, the map, the saved RaceStatus and what the race site
 * stored. The fields north and east carry the runner's position across calls, so each batch of
 * positions continues where the last one stopped. Each test first calls openTraining or a
 * RunScreens location helper; start waits out the countdown, and relaunch swaps train for the
 * screen the launcher reopens.
 */
package com.dalbetia.virtualrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import launcher.StartApp;

@RunWith(RobolectricTestRunner.class)
public class TrainActivityTest extends RunScreens {
    /**
     * The screen under test; openTraining and relaunch replace it, and RunScreens stops the clocks
     * of every screen opened through it after the test.
     */
    private TrainActivity train;
    /** Where the runner is: meters north of the start, and how far east of it the route is. */
    private double north;
    /**
     * Degrees of longitude added to each position; changing it after Continue puts the rest of the
     * run on a separate line, which the map draws as its own segment.
     */
    private double east;

    /**
     * Grants location before opening, so the screen opens straight to the run instead of asking
     * for the permission.
     */
    private void openTraining() {
        StartApp.grantLocation();
        train = opened(AppDriver.openFromList("Training Run"));
    }

    /**
     * The clock text is zero-padded HH:MM:SS, so string comparison orders times correctly and
     * "00:00:01" or later means the run has truly started.
     */
    private void start() {
        train.findViewById(R.id.action).performClick();
        AppDriver.until(() -> train.findViewById(R.id.action).isEnabled() && train.findViewById(R.id.countdownimage).getVisibility() == View.GONE);
        AppDriver.until(() -> text(R.id.timevalue).compareTo("00:00:01") >= 0);
    }

    /** GPS fixes 101 m apart, heading north from where the runner is. */
    private void runMeters(int meters) {
        // Sends one position per 101 m while step*101 stays within meters, and advances north
        // after each point including the last. For 1700 it sends 17 points (0 to 1616 m) and
        // leaves north at 1717, so the next call's first point adds another 101 m.
        for (int step = 0; step * 101 <= meters; step++, north += 101) {
            fix(train, north, east, 5);
        }
    }

    /**
     * Waits for the clock text to change the given number of times; the first wait compares
     * against the text on entry, so a partly elapsed second counts as one.
     */
    private void waitSeconds(int seconds) {
        String from = text(R.id.timevalue);
        AppDriver.until(() -> !text(R.id.timevalue).equals(from));
        for (int i = 1; i < seconds; i++) {
            String now = text(R.id.timevalue);
            AppDriver.until(() -> !text(R.id.timevalue).equals(now));
        }
    }

    private String text(int id) {
        return AppDriver.text(train, id);
    }

    private boolean shown(int id) {
        return train.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The drawn route's segments and their points; the last line only sizes the camera. */
    private List<Integer> segments() {
        List<Integer> segments = new ArrayList<>();
        List<Polyline> lines = map(train).getPolylines();
        // Needs at least one polyline: with none, subList(0, -1) throws.
        for (Polyline line : lines.subList(0, lines.size() - 1)) {
            segments.add(line.getPoints().size());
        }
        return segments;
    }

    private ListView postList() {
        return train.findViewById(R.id.postList);
    }

    private List<String> offered() {
        List<String> names = new ArrayList<>();
        // Each adapter item is a JSONModels.MyRaces; the names are the races currently offered for
        // posting.
        for (int i = 0; i < postList().getAdapter().getCount(); i++) {
            names.add(((JSONModels.MyRaces) postList().getAdapter().getItem(i)).getRaceName());
        }
        return names;
    }

    private List<String> splits() {
        ListView list = train.findViewById(R.id.splitsList);
        List<String> rows = new ArrayList<>();
        // The rows mix headers such as Distance and Splits with the split entries themselves.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((JSONModels.MySplitTime) list.getAdapter().getItem(i)).getSplitName());
        }
        return rows;
    }

    private void tapPostOnFirstRow() {
        // Idling first lets the ListView lay out its rows; getChildAt only returns laid-out rows,
        // so without it the first row could be missing.
        AppDriver.idle();
        View row = postList().getChildAt(0);
        row.findViewById(R.id.postRace).performClick();
        AppDriver.waitForSite();
    }

    private void relaunch() {
        train = reopened();
        // Runs the main looper for over a second, so a clock that was still running would have
        // ticked before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void openShowsTheRun() {
        openTraining();
        assertEquals("Training Run", text(R.id.racenametitle));
        assertEquals("Training", text(R.id.distancetitle));
        assertEquals("Start", text(R.id.action));
        assertNull(AppDriver.shownDialog());
    }

    @Test
    public void startCountsDownFiresTheGunStartsTheClockOnTheMapTab() {
        openTraining();
        train.findViewById(R.id.action).performClick();
        // The label turns to Pause and the races button is disabled as soon as Start is tapped,
        // before the countdown ends.
        assertEquals("Pause", text(R.id.action));
        assertFalse(train.findViewById(R.id.races).isEnabled());
        assertCountsDown(train);
        assertTrue(played(R.raw.startgun));
        // Pager item 2 is the map page, the same tag suffix RunScreens.map looks up.
        assertEquals(2, ((ViewPager) train.findViewById(R.id.raceviewpager)).getCurrentItem());
        AppDriver.until(() -> text(R.id.timevalue).compareTo("00:00:02") >= 0);
    }

    @Test
    public void runningMakesTheRouteMileSplitsAndOffersRacesOfEachDistance() {
        openTraining();
        start();
        runMeters(1700);
        // The 17 points reach 1616 m, about 1.004 miles, shown as 1.00; only the mile race is
        // offered at this distance.
        assertEquals("1.00", text(R.id.distancevalue));
        assertEquals(List.of("River Mile"), offered());
        // This wait falls between 1616 m and 1717 m, inside mile 2 (1609 to 3218 m), so mile 2
        // takes at least three seconds; the one-second wait below falls inside mile 3.
        waitSeconds(3);
        runMeters(1700);
        waitSeconds(1);
        runMeters(1700);
        // Three calls send 51 points up to 5050 m, past 5 km, which adds the 5K row and the 5K
        // race.
        assertTrue(played(R.raw.milebell));
        assertEquals(List.of("Distance", "1 Mile", "5K", "Splits", "Mile 1 Split", "Mile 2 Split", "Mile 3 Split"), splits());
        assertEquals(List.of("River Mile", "Harbor 5K"), offered());
        assertTrue(text(R.id.fastestmiletime).matches("00:0[1-9]"));
        assertTrue(text(R.id.slowestmiletime).matches("00:0[3-9]"));
        assertTrue(text(R.id.fastestmiletime).compareTo(text(R.id.slowestmiletime)) < 0);
        train.findViewById(R.id.stats).performClick();
        assertTrue(text(R.id.pacetime).matches("\\d\\d:\\d\\d"));
    }

    /** On a phone's screen (xxhdpi) a divider is thicker than a pixel. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void postListIsAsTallAsItsRowsAndTheDividersBetweenThem() {
        openTraining();
        start();
        runMeters(5100);
        AppDriver.idle();
        ListView list = postList();
        int rows = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Measures each row without constraint, giving the natural height the list's fixed
            // height has to cover.
            row.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.UNSPECIFIED);
            rows += row.getMeasuredHeight();
        }
        assertEquals(2, list.getAdapter().getCount());
        // Two rows have one divider between them, so the expected height is the summed rows plus
        // one divider height.
        assertEquals(rows + list.getDividerHeight(), list.getLayoutParams().height);
    }

    @Test
    public void pauseKeepsTheRouteContinueGoesOnAndStopOffersSaveRun() {
        openTraining();
        start();
        // Five points reach 404 m, shown as 0.25; the 300 m sent while paused must move neither
        // the distance nor the clock.
        runMeters(500);
        train.findViewById(R.id.action).performClick();
        assertFalse(shown(R.id.action));
        assertEquals("Stop", text(R.id.post));
        assertEquals("Continue", text(R.id.results));
        assertEquals("TrainStarted", AppDriver.prefs().getString("RaceStatus", ""));
        String paused = text(R.id.timevalue);
        runMeters(300);
        AppDriver.sleep(1100);
        AppDriver.idle();
        assertEquals("0.25", text(R.id.distancevalue));
        assertEquals(paused, text(R.id.timevalue));

        train.findViewById(R.id.results).performClick();
        assertTrue(shown(R.id.action));
        assertFalse(shown(R.id.post));
        // After Continue the route moves east; the gap to the new line is not counted, so 404 m
        // plus 404 m gives 0.50.
        east = 0.01;
        runMeters(500);
        assertEquals("0.50", text(R.id.distancevalue));

        train.findViewById(R.id.action).performClick();
        train.findViewById(R.id.post).performClick();
        assertEquals("Save Run", text(R.id.action));
        assertTrue(train.findViewById(R.id.races).isEnabled());
        assertTrue(played(R.raw.finishcheering));
        assertEquals("TrainCompleted", AppDriver.prefs().getString("RaceStatus", ""));
        // Stopping must leave no location listener registered.
        assertTrue(shadowOf(gps(train)).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void saveRunPostsTheRunAndDisablesSaveRun() {
        openTraining();
        start();
        runMeters(500);
        train.findViewById(R.id.action).performClick();
        train.findViewById(R.id.post).performClick();
        train.findViewById(R.id.action).performClick();
        AppDriver.waitForSite();
        assertEquals(AppDriver.string(R.string.posttraintitle), AppDriver.dialogTitle());
        // Once the run is TrainPosted, Save Run stays disabled.
        assertFalse(train.findViewById(R.id.action).isEnabled());
        assertEquals("TrainPosted", AppDriver.prefs().getString("RaceStatus", ""));
    }

    @Test
    public void saveRunWithoutTheSiteShowsPostFailed() {
        openTraining();
        start();
        runMeters(1700);
        // River Mile is posted while the site is up, so only the run save meets the stopped site.
        tapPostOnFirstRow();
        AppDriver.answer(R.id.okbutton);
        train.findViewById(R.id.action).performClick();
        train.findViewById(R.id.post).performClick();
        // Stopping the test site makes the save request fail; Save Run is enabled again and the
        // status stays TrainCompleted.
        site.site.stop();
        train.findViewById(R.id.action).performClick();
        AppDriver.waitForSite();
        assertEquals(AppDriver.string(R.string.failposttitle), AppDriver.dialogTitle());
        assertTrue(train.findViewById(R.id.action).isEnabled());
        assertEquals("TrainCompleted", AppDriver.prefs().getString("RaceStatus", ""));
    }

    @Test
    public void postingARaceTimeFromStatsStoresItAndTakesTheRaceOffTheList() throws Exception {
        openTraining();
        start();
        runMeters(1700);
        // Read right after the mile is crossed; only the first seven characters (HH:MM:S) are
        // compared below, since the clock may tick on before the post.
        String split = text(R.id.timevalue);
        tapPostOnFirstRow();
        assertEquals(AppDriver.string(R.string.postgoodtitle), AppDriver.dialogTitle());
        assertEquals(0, postList().getAdapter().getCount());
        // Asks the race site what it stored for this user, to check River Mile got the screen's
        // time.
        String riverMile = AppDriver.askSite("Action=TrainRaceList&UserID=1");
        assertTrue(riverMile, riverMile.contains("\"RaceName\":\"River Mile\",\"RaceDistance\":\"1 Mile\",\"RaceMeter\":1609,\"RaceBIB\":77,\"RaceEventID\":12,\"RaceTime\":\"" + split.substring(0, 7)));
    }

    @Test
    public void postingARaceTimeWithoutTheSiteShowsPostFailedAndKeepsTheRace() {
        openTraining();
        start();
        runMeters(1700);
        train.findViewById(R.id.action).performClick();
        train.findViewById(R.id.post).performClick();
        // The run is saved and its dialog dismissed while the site is up, so only the race post
        // meets the stopped site and River Mile stays offered.
        train.findViewById(R.id.action).performClick();
        AppDriver.waitForSite();
        AppDriver.answer(R.id.okbutton);
        site.site.stop();
        tapPostOnFirstRow();
        assertEquals(AppDriver.string(R.string.failposttitle), AppDriver.dialogTitle());
        assertEquals(List.of("River Mile"), offered());
    }

    @Test
    public void tabsShowSplitsStatsAndMapWhichDrawsEverySegmentAndTogglesMarkers() {
        openTraining();
        start();
        runMeters(1700);
        train.findViewById(R.id.action).performClick();
        train.findViewById(R.id.results).performClick();
        east = 0.01;
        // 17 points, then Pause and Continue, then 3 points further east: two drawn segments plus
        // the camera line.
        runMeters(300);
        ViewPager pager = train.findViewById(R.id.raceviewpager);
        train.findViewById(R.id.splits).performClick();
        assertEquals(0, pager.getCurrentItem());
        train.findViewById(R.id.stats).performClick();
        assertEquals(1, pager.getCurrentItem());
        train.findViewById(R.id.map).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(List.of(17, 3), segments());
        assertEquals(3, map(train).getMarkers().size());
        // A second tap on the already shown map tab hides the markers.
        train.findViewById(R.id.map).performClick();
        assertEquals(0, map(train).getMarkers().size());
    }

    @Test
    public void leavingAskesLeaveOrStayOnlyForAnUnpostedRunWithTime() {
        openTraining();
        // With no time yet, leaving closes at once without a dialog.
        train.findViewById(R.id.races).performClick();
        assertTrue(train.isFinishing());

        openTraining();
        start();
        // A stopped run that has not been saved asks Leave or Stay.
        train.findViewById(R.id.action).performClick();
        train.findViewById(R.id.post).performClick();
        assertAsksLeaveOrStay(train, R.id.races);

        openTraining();
        start();
        // A running clock counts as unposted time too. onDestroy is then driven by hand to check
        // that it removes the GPS listeners and that the clock stops advancing.
        assertAsksLeaveOrStay(train, R.id.races);
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(train);
        assertTrue(shadowOf(gps(train)).getRequestLocationUpdateListeners().isEmpty());
        String left = text(R.id.timevalue);
        AppDriver.sleep(1100);
        AppDriver.idle();
        assertEquals(left, text(R.id.timevalue));
    }

    @Test
    public void savedRunComesBackPausedCompletedOrPosted() {
        openTraining();
        start();
        runMeters(1700);
        train.findViewById(R.id.action).performClick();
        String time = text(R.id.timevalue);
        // Stops this instance's timers so only the relaunched screen runs its clock.
        AppDriver.stopTimers(train);

        relaunch();
        assertEquals(time, text(R.id.timevalue));
        assertEquals("1.00", text(R.id.distancevalue));
        assertEquals("Stop", text(R.id.post));
        assertEquals("Continue", text(R.id.results));
        assertFalse(shown(R.id.action));
        assertEquals(List.of("Distance", "1 Mile", "Splits", "Mile 1 Split"), splits());
        assertEquals(List.of("River Mile"), offered());
        train.findViewById(R.id.map).performClick();
        // The restored route is one segment of exactly the 17 points sent, so none is lost or
        // repeated on reload.
        assertEquals(17, segments().get(0).intValue());
        assertEquals(17, segments().stream().mapToInt(Integer::intValue).sum());

        // After Stop, a relaunch restores a completed run with Save Run enabled; after saving, a
        // relaunch keeps it disabled.
        train.findViewById(R.id.post).performClick();
        relaunch();
        assertEquals("Save Run", text(R.id.action));
        assertTrue(train.findViewById(R.id.action).isEnabled());
        assertFalse(shown(R.id.post));

        train.findViewById(R.id.action).performClick();
        AppDriver.waitForSite();
        relaunch();
        assertEquals("Save Run", text(R.id.action));
        assertFalse(train.findViewById(R.id.action).isEnabled());
    }

    @Test
    public void locationOffDropsTheRunAndCloses() {
        assertLocationOffCloses("Training Run");
    }

    @Test
    public void locationRefusedDropsTheRunAndCloses() {
        assertLocationRefusedCloses("Training Run");
    }
}
