/*
 * Runs a GPS-tracked training run on Android: a start countdown, a one-second elapsed-time
 * counter, the route drawn on a map, per-mile and standard-distance splits, and posting the result
 * to a web service. A run moves through Start, Pause, Continue or Stop, and Save Run steps chosen
 * by button labels, and raceStatus plus the route and split lists are written to shared
 * preferences so a reopened run can be rebuilt by loadSavedRace. Accepted location fixes go into
 * mapPoints, then calcDistance derives distance and splits and drawPolyLine redraws the map and
 * saves from time to time. Two AsyncTasks send GET requests and count a post as done only when the
 * JSON reply holds exactly one Post entry.
 */
package com.dalbetia.virtualrace;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dalbetia.virtualrace.JSONModels.MyPostTime;
import com.dalbetia.virtualrace.JSONModels.MyRaces;
import com.dalbetia.virtualrace.JSONModels.MySplitTime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts three ViewPager pages (splits, stats, map) and receives the map through onMapReady once
 * raceMapFrag's map is ready; gMap stays null until then, so drawPolyLine does nothing before it
 * arrives.
 */
public class TrainActivity extends FragmentActivity implements OnMapReadyCallback {

    private Button splitsMenuButton;
    private Button statsMenuButton;
    private Button mapMenuButton;
    private GoogleMap gMap;
    private MediaPlayer startGun;
    private MediaPlayer finishCheer;
    private MediaPlayer mileBell;
    private Dialog loadDialog;
    /**
     * Created as a field so the same map fragment instance is registered with getMapAsync, added
     * to the pager, and used for display metrics in onMapReady and drawPolyLine.
     */
    private SupportMapFragment raceMapFrag = new SupportMapFragment();
    private SplitsFragment splitFrag = new SplitsFragment();
    private StatsTrainFragment statFrag = new StatsTrainFragment();

    private Button postButton;
    private Button actionButton;
    private ViewPager viewPager;
    private ImageView countDownImage;
    /**
     * When true, drawPolyLine adds the split markers and the current-location marker;
     * changeMenuOption flips it.
     */
    private Boolean showMapMarker = true;
    /**
     * Records that the map page was already chosen through changeMenuOption, so a second tap on
     * the map button toggles markers instead of only switching pages; choosing splits or stats
     * resets it to false.
     */
    private Boolean mapSelected = false;
    private Button resultsButton;

    /**
     * Gate shared by the location listener and the race timers: while false, fixes are ignored and
     * totalSec stops counting, although the timers keep firing and refreshing the clock and pace.
     */
    private Boolean runActive = true;
    /**
     * Position used for the current-location marker until a fix is accepted or loadSavedRace
     * restores the last recorded point.
     */
    private LatLng currentLocation = new LatLng(40.045219,-76.723702);
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Points of the segment now being run. Pause and loadSavedRace move them into polyList as a
     * closed segment and clear this list, and each new registration for GPS updates clears it
     * again.
     */
    private ArrayList<LatLng> mapPoints = new ArrayList<>();
    /**
     * Closed route segments, one per pause. Distance and lines are built within each segment only,
     * so nothing is added across the gap between two segments.
     */
    private ArrayList<ArrayList<LatLng>> polyList = new ArrayList<>();

    /**
     * Bounds the camera was last fitted to; drawPolyLine compares new bounds with these and
     * animates only when one of them changes. All stay null until the first fit.
     */
    private Double maxMapLat = null;
    private Double minMapLat = null;
    private Double maxMapLon = null;
    private Double minMapLon = null;
    private Timer raceTimer;
    /**
     * Elapsed seconds. Starting at -1 lets the first timer tick, which fires with no delay, raise
     * it to 0, so the clock first shows 00:00:00.
     */
    private int totalSec = -1;
    /**
     * Value of totalSec at drawPolyLine's last save, used to space those saves at least two
     * counted seconds apart.
     */
    private int saveSec = 0;
    /**
     * Distance in meters at which the next mile split is due. 1609 is the mile length used
     * throughout, and each recorded split adds 1609 more: 1609, 3218, 4827 and so on.
     */
    private int paceMileage = 1609;
    /**
     * Race ID of the race post in flight; postRaceTime sets it and JSONPostTime uses it to drop
     * that race from postList on success.
     */
    private int postRaceID = 0;

    /**
     * Clock text at the previous mile split; the next split time is the current clock minus this
     * value.
     */
    private String paceSplit = "00:00:00";
    /**
     * Each flag stays true until the split for its distance is recorded, so each standard distance
     * enters splitRaces at most once per run; loadSavedRace clears the flags of distances already
     * restored.
     */
    private boolean mile1Time = true;
    private boolean k5Time = true;
    private boolean mile5Time = true;
    private boolean k10Time = true;
    private boolean mile10Time = true;
    private boolean halfMarathonTime = true;
    private boolean marathonTime = true;
    /**
     * Races that can take a time from this run, loaded from the intent or preferences. postList
     * gathers the ones whose distance has been reached, with the time set, for the stats page to
     * offer for posting.
     */
    private List<MyRaces> postRaceList = new ArrayList<>();
    private List<MyRaces> postList = new ArrayList<>();

    private ArrayList<MySplitTime> splitMiles = new ArrayList<>();
    private ArrayList<MySplitTime> splitRaces = new ArrayList<>();

    /**
     * One of TrainStarted, TrainCompleted or TrainPosted; saved as RaceStatus and read back by
     * loadSavedRace to rebuild the buttons.
     */
    private String raceStatus = "TrainStarted";
    private String raceImage = "";
    private String raceName = "";
    private String raceDistance = "";

    /**
     * Clock strings are parsed with a fixed 01/01/2000 date prefix, so two HH:mm:ss values become
     * Dates on the same day that can be compared or subtracted.
     */
    private SimpleDateFormat fullUSDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private SimpleDateFormat smallTimeFormat = new SimpleDateFormat("mm:ss", Locale.US);
    /**
     * True when nothing unposted can be lost, both at first and after a successful post; set false
     * once a run starts, which makes the races button ask before leaving.
     */
    private Boolean timePosted = true;
    /**
     * Result list shared by both post tasks; each one clears and refills it in the background and
     * returns it.
     */
    private List<MyPostTime> myPostTimes = new ArrayList<>();

    private Button racesButton;
    private TextView timeValue;
    private TextView distanceValue;

    /**
     * Total route meters from the last calcDistance call, used for the average pace.
     */
    private Double distanceRan = 0.0;
    /**
     * Number of mile splits so far, used to name the next one.
     */
    private int mileCounter = 0;

    //Count Down Counter
    private Timer countDownTimer;
    /**
     * Countdown tick number: ticks 1 to 3 show the 3, 2 and 1 images and the fourth tick starts
     * the run.
     */
    private int countDownCounter;

    /**
     * Preferences file shared by saveRaceData, removeRaceData, loadSavedRace and the UserID lookup
     * in postTrainTime.
     */
    private static final String prefString = "runAppPrefs";

    /**
     * Loads race data from the intent when raceType is New, otherwise from preferences, then
     * builds the pager, buttons and location listener and checks GPS and permission. Any raceType
     * other than New loads from preferences, but only Saved goes on to loadSavedRace, which needs
     * every view and the listener set up before it. The unchecked cast is for the serialized race
     * list.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train);

        // Setting up media players for race sounds
        startGun = MediaPlayer.create(this,R.raw.startgun);
        finishCheer = MediaPlayer.create(this,R.raw.finishcheering);
        mileBell = MediaPlayer.create(this,R.raw.milebell);

        // Setting up loading dialog for post process
        loadDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        loadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadDialog.setContentView(R.layout.customprogress);
        // Not cancelable, so back cannot dismiss it while a post runs; both post tasks dismiss it
        // when they finish.
        loadDialog.setCancelable(false);

        //Load Data
        if (getIntent().getStringExtra("raceType").equals("New")) {

            //Load User Selected Race Data from Intent
            raceImage = getIntent().getStringExtra("raceImageValue");
            raceName = getIntent().getStringExtra("raceNameValue");
            raceDistance = getIntent().getStringExtra("raceDistanceValue");
            postRaceList = (List<MyRaces>) getIntent().getSerializableExtra("myRaces");

        } else {

            //Load Stored Saved Race from Preferences
            SharedPreferences prefSet =  getSharedPreferences(prefString, Context.MODE_PRIVATE);
            // Defaults apply when no run was saved; RacePaceMileage and RacePaceSplit default to
            // the first-mile values.
            raceImage = prefSet.getString("RaceImage", "");
            raceName = prefSet.getString("RaceName", "");
            raceDistance = prefSet.getString("RaceDistance", "");
            paceMileage = prefSet.getInt("RacePaceMileage", 1609);
            paceSplit = prefSet.getString("RacePaceSplit", "00:00:00");

            //Load Variable as JSON Objects
            Gson gson = new Gson();

            String points = prefSet.getString("RaceMapPoints", "");
            String allPoints = prefSet.getString("RaceAllPoints", "");
            String miles = prefSet.getString("SplitMiles", "");
            String races = prefSet.getString("SplitRaces", "");
            String raceData = prefSet.getString("MyRaceData", "");

            // saveRaceData stores these lists as Gson JSON and they are rebuilt here with matching
            // TypeTokens, so both sides must keep the same keys and element types.
            mapPoints = gson.fromJson(points, new TypeToken<List<LatLng>>() {}.getType());
            polyList= gson.fromJson(allPoints, new TypeToken<List<List<LatLng>>>() {}.getType());
            splitMiles= gson.fromJson(miles, new TypeToken<List<MySplitTime>>() {}.getType());
            splitRaces= gson.fromJson(races, new TypeToken<List<MySplitTime>>() {}.getType());
            postRaceList = gson.fromJson(raceData, new TypeToken<List<MyRaces>>() {}.getType());
        }

        //Count Down Image
        countDownImage = findViewById(R.id.countdownimage);

        //Map Fragment Setup
        raceMapFrag.getMapAsync(this);

        //View Pager for Stats
        viewPager = findViewById(R.id.raceviewpager);
        // A limit of 3 keeps all three pages, the map fragment included, alive while the user
        // swipes between them.
        viewPager.setOffscreenPageLimit(3);
        ViewPageAdapter viewPageAdapter = new ViewPageAdapter(getSupportFragmentManager());
        viewPageAdapter.addFragments(splitFrag, "Splits Tab");
        viewPageAdapter.addFragments(statFrag, "Stats Tab");
        viewPageAdapter.addFragments(raceMapFrag, "Map Tab");
        viewPager.setAdapter(viewPageAdapter);

        // Create global configuration and initialize ImageLoader with this configuration
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        // Set up with memory and disk caching before the race image is displayed further down.
        ImageLoader.getInstance().init(config);

        //Reset Page
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Keeps the tab highlights in step when the user swipes, as changeMenuOption does for
            // taps, but leaves mapSelected unchanged. The button fields it touches are assigned
            // later in onCreate and are set by the time a page change happens.
            @Override
            public void onPageSelected(int position) {

                //Change Menu Button Colors
                splitsMenuButton.setBackgroundResource(R.drawable.menubutton);
                statsMenuButton.setBackgroundResource(R.drawable.menubutton);
                mapMenuButton.setBackgroundResource(R.drawable.menubutton);

                if (viewPager.getCurrentItem() == 0) { splitsMenuButton.setBackgroundResource(R.drawable.menulightbutton); }
                if (viewPager.getCurrentItem() == 1) { statsMenuButton.setBackgroundResource(R.drawable.menulightbutton); statFrag.scrollTop(); }
                if (viewPager.getCurrentItem() == 2) { mapMenuButton.setBackgroundResource(R.drawable.menulightbutton); }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });


        //Menu Buttons
        splitsMenuButton = findViewById(R.id.splits);
        statsMenuButton = findViewById(R.id.stats);
        mapMenuButton = findViewById(R.id.map);
        postButton = findViewById(R.id.post);
        actionButton = findViewById(R.id.action);
        resultsButton = findViewById(R.id.results);

        //Disable menu buttons before run starts

        splitsMenuButton.setEnabled(false);
        statsMenuButton.setEnabled(false);
        mapMenuButton.setEnabled(false);

        //Menu Button On Click
        splitsMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeMenuOption("splits");
            }
        });

        statsMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Recomputes the pace before the stats page is shown.
                updateStatsTrainFragment();
                changeMenuOption("stats");
            }
        });

        mapMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Redraws the route before the map page is shown.
                drawPolyLine();
                changeMenuOption("map");
            }
        });

        //Post Button
        postButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The Pause branch and a restored TrainStarted run set this label. Stopping ends
                // timing and GPS, marks the run TrainCompleted and saves it, leaving Save Run as
                // the next step.
                if (((String) postButton.getText()).equals("Stop")) {

                    //Update action button to save run
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText(R.string.saverun);
                    actionButton.setBackgroundResource(R.drawable.actionclick);

                    //Enable Races Button
                    racesButton.setEnabled(true);

                    //Make sure post/results buttons are invisible
                    postButton.setVisibility(View.INVISIBLE);
                    resultsButton.setVisibility(View.INVISIBLE);

                    //Play Finish Cheering
                    if (finishCheer != null) {finishCheer.start(); }

                    //Stop Run Timer
                    raceTimer.cancel();
                    // Cancelling freezes totalSec and the shown clock at the stop; purge removes
                    // the cancelled task from the timer's queue.
                    raceTimer.purge();

                    //Stop GPS tracking
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // When either permission is missing, a request with code 15 is made
                        // instead, and onRequestPermissionsResult removes the updates after a
                        // grant.
                        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            locationManager.removeUpdates(locationListener);
                        }

                        else {

                            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION}, 15);
                        }

                    }

                    else {

                        locationManager.removeUpdates(locationListener);
                    }

                    raceStatus = "TrainCompleted";
                    saveRaceData();
                }
            }
        });

        //Pause and Save Run Button On Click
        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The label picks the step: Start begins the countdown, Pause pauses, Save Run
                // posts. These literals must match the text of the string resources set on the
                // button, or no branch runs.
                String actText = (String) actionButton.getText();

                if (actText.equals("Start")) {

                    //Update Action Button
                    actionButton.setText(R.string.pause);
                    actionButton.setBackgroundResource(R.drawable.actionorangeclick);

                    //Show Count Down Image
                    countDownImage.setVisibility(View.VISIBLE);

                    //Disable Race Button
                    racesButton.setEnabled(false);

                    raceStatus = "TrainStarted";

                    //Show Map Fragment
                    showRaceFragments();
                }

                // Pausing keeps the timers and location updates running but stops counting. The
                // finished segment goes into polyList so later distance and drawing treat it as
                // closed, and the status stays TrainStarted so a reopened run comes back paused.
                if (actText.equals("Pause")) {

                    //Update Action Button to Hide
                    actionButton.setVisibility(View.INVISIBLE);

                    //Update Post Button for Stopping Race
                    postButton.setVisibility(View.VISIBLE);
                    postButton.setText(R.string.stop);

                    //Update Results Button for Continue Running Race
                    resultsButton.setVisibility(View.VISIBLE);
                    resultsButton.setText(R.string.keepgoing);

                    //Pause GPS Tracking
                    runActive = false;

                    //Save Pause Location to Poly Lines Array
                    ArrayList<LatLng> pointLines = new ArrayList<>();

                    // A copy is needed because mapPoints is cleared right after it is stored.
                    for (int i = 0; i < mapPoints.size(); i++) {

                        pointLines.add(mapPoints.get(i));
                    }

                    //Append location to all poly lines variable
                    polyList.add(pointLines);
                    mapPoints.clear();

                    raceStatus = "TrainStarted";

                    saveRaceData();
                }

                // Save Run appears after Stop; JSONPostData marks the run posted on success.
                if (actText.equals("Save Run")) {

                    //Call Post Time Method
                    postTrainTime();
                }
            }
        });

        //Results Button
        resultsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Continue resumes counting and fix collection; the next accepted fix starts a new
                // segment in the cleared mapPoints.
                if (((String) resultsButton.getText()).equals("Continue")) {

                    //Hide both Post and Results Button
                    actionButton.setVisibility(View.VISIBLE);
                    postButton.setVisibility(View.INVISIBLE);
                    resultsButton.setVisibility(View.INVISIBLE);

                    //Start GPS tracking
                    runActive = true;


                }
            }
        });

        //Setup Race Image
        ImageView raceImageView = findViewById(R.id.raceImage);
        ImageLoader.getInstance().displayImage(raceImage,raceImageView);

        //Setup Distance
        TextView distanceTitle = findViewById(R.id.distancetitle);
        distanceTitle.setText(raceDistance);

        //Setup Race Name
        TextView raceNameTitle = findViewById(R.id.racenametitle);
        raceNameTitle.setText(raceName);

        //Timer and Distance Values
        timeValue = findViewById(R.id.timevalue);
        distanceValue = findViewById(R.id.distancevalue);

        //Go Back to the Races
        racesButton = findViewById(R.id.races);

        // Every way out clears the saved run. If a run has started and not been posted, a dialog
        // asks first, but only when checkPostTime finds the clock above 00:00:00; otherwise the
        // activity closes at once.
        racesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (timePosted) {

                    //User has already posted. Leave Activity
                    removeRaceData();
                    finish();

                } else {

                    if (checkPostTime()) {

                        //User has not posted. Alert User if they want to leave
                        final Dialog killTime = new Dialog(TrainActivity.this);
                        killTime.setContentView(R.layout.customdialog2);
                        killTime.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        killTime.show();

                        TextView messageTitle = killTime.findViewById(R.id.messageTitle);
                        messageTitle.setText(R.string.noposttitle);

                        TextView messageBody = killTime.findViewById(R.id.messageText);
                        messageBody.setText(R.string.nopostmessage);

                        Button yesButton = killTime.findViewById(R.id.yesbutton);
                        yesButton.setText(R.string.leave);
                        yesButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                //Leave Any Way
                                killTime.cancel();

                                removeRaceData();
                                finish();
                            }
                        });

                        Button noButton = killTime.findViewById(R.id.nobutton);
                        noButton.setText(R.string.stay);
                        noButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                //Stay on Page
                                killTime.cancel();
                            }
                        });

                    } else {

                        //User has not completed race.
                        removeRaceData();
                        finish();
                    }
                }
            }
        });

        //Check for location when activity loads
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Accepts a fix only when its reported accuracy is under 50 meters and the run is not
        // paused. Each accepted fix is appended to the current segment, then distance, splits and
        // the map are recomputed on the main thread that registered the listener.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

                //When location changes, If accurate within 50 meters, update the current location
                if (location.getAccuracy() < 50 && runActive) {

                    currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    mapPoints.add(currentLocation);
                    calcDistance();
                    drawPolyLine();

                }


            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            // Turning the provider off leads to locationDisabled's dialog, whose OK button ends
            // the activity.
            @Override
            public void onProviderDisabled(String provider) {

                locationDisabled();
            }
        };

        //Check if the GPS provider is enabled. If not GPS not enabled, then alert user
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            // Checked once here; later changes arrive through onProviderDisabled.
            locationDisabled();
        }

        //Check for GPS Permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            //If there is no permission, request a permission for ACCESS FINE LOCATION
            if (checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // The request is made only when both permissions are missing; its result comes
                // back under code 13.
                requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 13);
            }
        }

        // Placed last because loadSavedRace uses the views and the location listener created
        // above.
        if (getIntent().getStringExtra("raceType").equals("Saved")) {

            //Select Last Saved Race
            loadSavedRace();
        }
    }

    //Handle Location Permission Results
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        // Codes: 13 from onCreate, 15 from Stop, 20 from starting or resuming tracking. Only
        // grantResults[0], the fine-location entry, is checked. For 13 only a denial shows
        // locationDisabled; for 15 and 20 anything but a grant, an empty array from a cancelled
        // request included, does.
        switch (requestCode) {
            case 13: {

                // If request is cancelled, the result arrays will be empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_DENIED) {

                    //If there is no access from user about GPS data. Inform user race cannot be recorded
                    locationDisabled();
                }
                break;
            }
            case 15: {

                // If request is cancelled, the result arrays will be empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        //Check for permission
                        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                            //Remove Location Update
                            locationManager.removeUpdates(locationListener);
                        }
                    }
                }

                else {

                    //If there is no access from user about GPS data. Inform user race cannot be recorded
                    locationDisabled();
                }
                break;
            }

            case 20: {

                // If request is cancelled, the result arrays will be empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        //Check for permission
                        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                            //Request Location Update
                            mapPoints.clear();
                            locationManager.removeUpdates(locationListener);
                            // Registers with a 10-meter minimum distance between updates, the same
                            // as startRace.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10, locationListener);
                        }
                    }

                } else {

                    //If there is no access from user about GPS data. Inform user race cannot be recorded
                    locationDisabled();
                }
                break;
            }
        }
    }

    /**
     * Back follows the races button's leave-or-confirm rules.
     */
    @Override
    public void onBackPressed() {

        racesButton.performClick();
    }

    //Stop the Run's Timers and GPS Tracking and Release the Sounds When the Screen Goes
    @Override
    protected void onDestroy() {
        // Timers and GPS are stopped so no tick or fix reaches the views after destruction, and
        // the three sound players are released.
        super.onDestroy();

        if (countDownTimer != null) { countDownTimer.cancel(); }
        if (raceTimer != null) { raceTimer.cancel(); }
        locationManager.removeUpdates(locationListener);

        startGun.release();
        finishCheer.release();
        mileBell.release();
    }

    /**
     * Registers for updates with no minimum time or distance so fixes flow during the countdown,
     * then runs a one-second countdown timer on its own thread, posting each image change with
     * runOnUiThread. startRace later re-registers with a 10-meter minimum.
     */
    protected void showRaceFragments() {

        //User Location First Check and Preventing Race From Starting if User Has Disabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            //Check for permission
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                //Request Location Update
                mapPoints.clear();
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

            } else {

                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 20);

            }
        } else {

            //Request Location Update
            mapPoints.clear();
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }

        //Initiate Count Down Timer
        countDownCounter = 1;

        //Make Action Button Not Clickable Before Race Begins
        actionButton.setEnabled(false);

        //View Pager Visible
        viewPager.setVisibility(View.VISIBLE);

        int delay = 0; // delay for 0 sec.
        int period = 1000; // repeat every 1 sec.

        // countDownCounter was reset to 1 above, and the first tick fires at once, so 3 shows with
        // no delay.
        countDownTimer = new Timer();

        countDownTimer.scheduleAtFixedRate(new TimerTask()
        {
            public void run()
            {
                //Timer Image Update
                if(countDownCounter == 1) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            changeCountDownImage(R.drawable.number3);
                        }
                    });
                }

                if(countDownCounter == 2) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeCountDownImage(R.drawable.number2);
                        }
                    });
                }

                if(countDownCounter == 3) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            changeCountDownImage(R.drawable.number1);
                        }
                    });
                }

                // On the fourth tick the timer stops itself. The run starts only if the label
                // still reads Pause, the label set when Start was pressed.
                if (countDownCounter > 3 ) {

                    countDownTimer.cancel();
                    countDownTimer.purge();

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            //GO
                            if (actionButton.getText().equals("Pause")) {

                                //Start Run
                                if (startGun != null) { startGun.start(); }
                                // The button was disabled for the countdown so Pause could not be
                                // pressed during it.
                                actionButton.setEnabled(true);
                                startRace();
                            }
                        }
                    });
                }

                // Incremented after the checks, so tick n sees the value n.
                countDownCounter++;
            }
        }, delay, period);
    }

    protected void changeCountDownImage(int image) {

        countDownImage.setImageResource(image);
    }

    /**
     * Rebuilds a reopened run from preferences: clock, distance text and totalSec, the restored
     * segment closed into polyList, restored standard distances marked done, and the marker moved
     * to the last point. In every case the run comes back paused with runActive false; RaceStatus
     * then decides whether the user gets Stop and Continue, Save Run, or only the races button.
     */
    protected void loadSavedRace() {

        SharedPreferences prefSet =  getSharedPreferences(prefString, Context.MODE_PRIVATE);

        timeValue.setText(prefSet.getString("RaceTimeValue",""));
        distanceValue.setText(prefSet.getString("RaceDistanceValue",""));
        // Defaults to 0 when absent. mileCounter below continues numbering from splitMiles' size,
        // so three restored splits make the next one Mile 4 Split.
        totalSec = prefSet.getInt("RaceTotalSec", 0);

        //Update Mile Counter
        mileCounter = splitMiles.size();

        //Don't Start Timer yet
        runActive = false;

        //View Pager Visible
        viewPager.setVisibility(View.VISIBLE);

        splitsMenuButton.setEnabled(true);
        statsMenuButton.setEnabled(true);
        mapMenuButton.setEnabled(true);

        //Set Default Position
        changeMenuOption("map");

        //Save Pause Location to Poly Lines Array
        ArrayList<LatLng> pointLines = new ArrayList<>();

        // Same closing step as Pause: restored points become a finished segment, and later fixes
        // start a new one.
        for (int i = 0; i < mapPoints.size(); i++) {
            pointLines.add(mapPoints.get(i));
        }

        //Append location to all poly lines variable
        polyList.add(pointLines);
        mapPoints.clear();




        //Set Default Position
        changeMenuOption("Map");

        //Mark Race Distances Already Recorded
        for (int x = 0; x < splitRaces.size(); x++) {

            // Clearing these flags keeps calcDistance from adding a second split for a distance
            // already restored.
            switch (splitRaces.get(x).getSplitName()) {

                case "1 Mile":
                    mile1Time = false;
                    break;
                case "5K":
                    k5Time = false;
                    break;
                case "5 Miles":
                    mile5Time = false;
                    break;
                case "10K":
                    k10Time = false;
                    break;
                case "10 Miles":
                    mile10Time = false;
                    break;
                case "Half Marathon":
                    halfMarathonTime = false;
                    break;
                case "Marathon":
                    marathonTime = false;
                    break;
            }
        }

        //Loop Through Entire Race to Get Last Map Marker
        for (int p = 0; p < polyList.size(); p++) {

            // Leaves currentLocation at the last point of the last non-empty segment; with no
            // points at all it keeps its previous value.
            ArrayList<LatLng> map = polyList.get(p);

            //Update Current Location Marker
            for (int m = 0; m < map.size(); m++) {

                currentLocation = map.get(m);
            }
        }

        // Runs these refreshes on the main thread one second later. Replaying postRaceUpdate for
        // each restored split rebuilds postList, which saveRaceData does not store.
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //Update Timers For Fragments
                updateFragments(totalSec);
                statsUpdate();
                drawPolyLine();
                splitUpdate();
                calcDistance();

                //Setup Post Up Race For User to See How They Did on Average Paces
                for (int x = 0; x < splitRaces.size(); x++) {

                    switch (splitRaces.get(x).getSplitName()) {

                        case "1 Mile":
                            postRaceUpdate(1609, splitRaces.get(x).getSplitTime());
                            break;
                        case "5K":
                            postRaceUpdate(5000, splitRaces.get(x).getSplitTime());
                            break;
                        case "5 Miles":
                            postRaceUpdate(8046, splitRaces.get(x).getSplitTime());
                            break;
                        case "10K":
                            postRaceUpdate(10000, splitRaces.get(x).getSplitTime());
                            break;
                        case "10 Miles":
                            postRaceUpdate(16093, splitRaces.get(x).getSplitTime());
                            break;
                        case "Half Marathon":
                            postRaceUpdate(21097, splitRaces.get(x).getSplitTime());
                            break;
                        case "Marathon":
                            postRaceUpdate(42195, splitRaces.get(x).getSplitTime());
                            break;
                    }
                }
            }
        },1000);
        //Check to See If There is Already A Run In Progress
        String statusCheck = prefSet.getString("RaceStatus", "TrainStarted");

        // RaceStatus defaults to TrainStarted when none was saved. A run saved mid-way comes back
        // with Stop and Continue shown; location updates and a new raceTimer start now, but with
        // runActive false neither fixes nor seconds count until Continue is pressed.
        if (statusCheck.equals("TrainStarted")) {

            //Start Run
            actionButton.setText(R.string.pause);
            actionButton.setBackgroundResource(R.drawable.actionorangeclick);

            //Hide Action Button
            actionButton.setVisibility(View.INVISIBLE);

            //Disable Races Button
            racesButton.setEnabled(false);

            //Reset Post Times
            timePosted = false;

            //Show Post Button for Stopping Race
            postButton.setVisibility(View.VISIBLE);
            postButton.setText(R.string.stop);

            //Show Results Button for Continue Running Race
            resultsButton.setVisibility(View.VISIBLE);
            resultsButton.setText(R.string.keepgoing);

            //Start GPS Tracking
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    //Update Location Manager
                    mapPoints.clear();
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                }

                else {

                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 20);
                }
            }

            else {

                //Update Location Manager
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            }



            int delay = 0; // delay for 0 sec.
            int period = 1000; // repeat every 1 sec.

            //Start Play Timer to Hold Run
            raceTimer = new Timer();

            raceTimer.scheduleAtFixedRate(new TimerTask()
            {
                public void run()
                {
                    if (runActive) {

                        totalSec++;
                    }

                    updateFragments(totalSec);
                }
            }, delay, period);


        }

        // A stopped but unposted run offers Save Run and keeps timePosted false, so leaving still
        // asks first.
        if (statusCheck.equals("TrainCompleted")) {

            //Update Race Button to Completed
            raceStatus = "TrainCompleted";

            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.saverun);
            actionButton.setBackgroundResource(R.drawable.actionclick);

            //Enable Races Button
            racesButton.setEnabled(true);

            //Make sure post/results buttons are invisible
            postButton.setVisibility(View.INVISIBLE);
            resultsButton.setVisibility(View.INVISIBLE);

            //Reset Post Times
            timePosted = false;
        }

        // A posted run keeps Save Run visible but disabled, and leaving needs no confirmation.
        if (statusCheck.equals("TrainPosted")) {

            raceStatus = "TrainPosted";

            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.saverun);
            actionButton.setBackgroundResource(R.drawable.actionclick);

            //Disable Action Button
            actionButton.setEnabled(false);

            //Enable Races Button
            racesButton.setEnabled(true);

            //Make sure post/results buttons are invisible
            postButton.setVisibility(View.INVISIBLE);
            resultsButton.setVisibility(View.INVISIBLE);

            //Reset Post Times
            timePosted = true;
        }

    }

    /**
     * Deletes the saved run so the next open starts fresh. It also removes keys saveRaceData does
     * not write, such as RaceGender and RaceBIB, and keeps UserID, which postTrainTime reads.
     */
    protected void removeRaceData() {

        SharedPreferences prefSet =  getSharedPreferences(prefString, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefSet.edit();

        prefEdit.remove("RaceStatus");
        prefEdit.remove("RaceImage");
        prefEdit.remove("RaceName");
        prefEdit.remove("RaceGender");
        prefEdit.remove("RaceTime");
        prefEdit.remove("RaceRegID");
        prefEdit.remove("RaceBIB");
        prefEdit.remove("RaceID");
        prefEdit.remove("RaceEventID");
        prefEdit.remove("RaceAge");
        prefEdit.remove("RaceAgeCategory");
        prefEdit.remove("RaceDistance");
        prefEdit.remove("RaceMeter");
        prefEdit.remove("RaceFirstName");
        prefEdit.remove("RaceLastName");
        prefEdit.remove("RaceDOB");
        prefEdit.remove("RaceCity");
        prefEdit.remove("RaceState");
        prefEdit.remove("RaceTimeValue");
        prefEdit.remove("RaceDistanceValue");
        prefEdit.remove("RacePaceMileage");
        prefEdit.remove("RacePaceSplit");
        prefEdit.remove("RaceTotalSec");
        prefEdit.remove("RaceMapPoints");
        prefEdit.remove("RaceAllPoints");
        prefEdit.remove("SplitMiles");
        prefEdit.remove("SplitRaces");
        prefEdit.remove("MyRaceData");
        prefEdit.apply();
    }

    /**
     * Writes everything onCreate and loadSavedRace read back: status, race info, the displayed
     * clock and distance text, mile progress, totalSec and the route and split lists as Gson JSON.
     * apply writes in the background. Called on pause, stop and successful post, and from
     * drawPolyLine when at least two seconds have been counted since its last save.
     */
    protected void saveRaceData() {

        SharedPreferences prefSet =  getSharedPreferences(prefString, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefSet.edit();

        prefEdit.putString("RaceStatus",raceStatus);
        prefEdit.putString("RaceImage",raceImage);
        prefEdit.putString("RaceName",raceName);
        prefEdit.putString("RaceDistance",raceDistance);
        prefEdit.putString("RaceTimeValue", timeValue.getText() + "");
        prefEdit.putString("RaceDistanceValue", distanceValue.getText() + "");
        prefEdit.putInt("RacePaceMileage", paceMileage);
        prefEdit.putString("RacePaceSplit", paceSplit);
        prefEdit.putInt("RaceTotalSec", totalSec);

        //Convert List to JSON
        Gson gson = new Gson();

        String jsonPoints = gson.toJson(mapPoints);
        String jsonAllPoints = gson.toJson(polyList);
        String jsonMiles = gson.toJson(splitMiles);
        String jsonRaces = gson.toJson(splitRaces);
        String jsonRaceData = gson.toJson(postRaceList);

        prefEdit.putString("RaceMapPoints",jsonPoints);
        prefEdit.putString("RaceAllPoints",jsonAllPoints);
        prefEdit.putString("SplitMiles",jsonMiles);
        prefEdit.putString("SplitRaces",jsonRaces);
        prefEdit.putString("MyRaceData",jsonRaceData);

        prefEdit.apply();
    }

    /**
     * Called on the main thread when the countdown ends. Re-registers location updates with a
     * 10-meter minimum distance, clearing countdown points first, and starts raceTimer, which
     * ticks every second on its own thread: it advances totalSec while runActive and refreshes
     * clock and pace through updateFragments.
     */
    protected void startRace() {

        //Start GPS Tracking
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                //Update Location Manager
                mapPoints.clear();
                locationManager.removeUpdates(locationListener);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10, locationListener);
            } else {

                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 20);
            }
        } else {

            //Update Location Manager
            mapPoints.clear();
            locationManager.removeUpdates(locationListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10, locationListener);
        }

        //Reset Post Times
        timePosted = false;

        int delay = 0; // delay for 0 sec.
        int period = 1000; // repeat every 1 sec.

        //Start Play Timer to Hold Run
        raceTimer = new Timer();

        raceTimer.scheduleAtFixedRate(new TimerTask()
        {
            public void run()
            {
                if (runActive) {totalSec++; }

                updateFragments(totalSec);

            }
        }, delay, period);

        //Remove Count Down Image
        countDownImage.setVisibility(View.GONE);

        //View Pager Visible
        viewPager.setVisibility(View.VISIBLE);

        splitsMenuButton.setEnabled(true);
        statsMenuButton.setEnabled(true);
        mapMenuButton.setEnabled(true);

        //Set Default Position
        changeMenuOption("map");
    }

    /**
     * Turns a seconds count into HH:mm:ss by adding it to a calendar set to midnight, so 3725
     * seconds gives 01:02:05. Only the hour of the day is formatted, so the display runs up to
     * 23:59:59. The text is set on the main thread, then the pace is refreshed.
     */
    protected void updateFragments(int totalTime) {

        //Update Timer as User Runs
        Calendar clockTime = new GregorianCalendar();
        String zeroTime = "00:00:00";
        // Its own formatter: the timer thread runs this while the main thread uses timeFormat.
        SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

        try {
            clockTime.setTime(clockFormat.parse(zeroTime));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        clockTime.add(Calendar.SECOND, totalTime);
        final String finalTime =  clockFormat.format(clockTime.getTime());

        //Update Timer
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                timeValue.setText(finalTime);

            }
        });

        //Update Pace
        updateStatsTrainFragment();
    }

    /**
     * Average pace per mile from distanceRan and totalSec, computed and set on the main thread
     * because it shares the main-thread formatters.
     */
    protected void updateStatsTrainFragment() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //Update Pace
                Calendar paceCalendar = new GregorianCalendar();

                try {

                    // Meters per second, turned below into seconds per 1609 m: 3218 m in 1200 s is
                    // about 2.68 m/s, and 1609 / 2.68 rounds to 600 s, shown as 10:00. With no
                    // distance, or totalSec at 0 or -1, the quotient is zero, negative, NaN or
                    // infinite, and each of these gives 0 seconds.
                    double myPace = (distanceRan / totalSec);

                    //Convert Pace To Seconds
                    int runPaceSec = myPace > 0 ? (int) Math.round(1609.0 / myPace) : 0;
                    Date paceDate = fullUSDateFormat.parse("01/01/2000 00:00:00");
                    paceCalendar.setTime(paceDate);
                    paceCalendar.add(Calendar.SECOND, runPaceSec);
                    String paceFormatString;

                    // Below an hour the pace shows as mm:ss; from 3599 seconds on it shows as
                    // HH:mm:ss.
                    if (runPaceSec < 3599) {
                        paceFormatString = smallTimeFormat.format(paceCalendar.getTime());
                    } else {
                        paceFormatString = timeFormat.format(paceCalendar.getTime());
                    }

                    statFrag.setPaceTime(paceFormatString);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns true when the shown clock is past 00:00:00, meaning at least one second was counted;
     * a label that does not parse, such as an empty one, returns false.
     */
    protected Boolean checkPostTime() {

        //Make sure race has been run prior to posting
        String date1 = "01/01/2000 00:00:00";
        String date2 = "01/01/2000 " + timeValue.getText();

        Boolean b;

        try {

            Date dateTime1 = fullUSDateFormat.parse(date1);
            Date dateTime2 = fullUSDateFormat.parse(date2);
            b = dateTime1.before(dateTime2);

        } catch (ParseException e) {

            e.printStackTrace();
            b = false;
        }

        return b;
    }

    /**
     * Builds a GET query from the stored UserID (-1 when none), the shown distance and time, and
     * split times for the six distances up to the half marathon, each left empty when not reached,
     * then runs JSONPostData.
     */
    protected void postTrainTime() {

        SharedPreferences prefSet =  getSharedPreferences(prefString, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefSet.edit();

        prefEdit.apply();

        String userID = "" + prefSet.getInt("UserID", -1);
        String time1Mile = "";
        String time5k = "";
        String time5Mile = "";
        String time10K = "";
        String time10Mile = "";
        String time13Mile = "";

        //Convert Split Race Times to Post to Server
        for (int x = 0; x < splitRaces.size(); x++) {

            switch (splitRaces.get(x).getSplitName()) {

                case "1 Mile":
                    time1Mile = splitRaces.get(x).getSplitTime();
                    break;
                case "5K":
                    time5k = splitRaces.get(x).getSplitTime();
                    break;
                case "5 Miles":
                    time5Mile = splitRaces.get(x).getSplitTime();
                    break;
                case "10K":
                    time10K = splitRaces.get(x).getSplitTime();
                    break;
                case "10 Miles":
                    time10Mile = splitRaces.get(x).getSplitTime();
                    break;
                case "Half Marathon":
                    time13Mile = splitRaces.get(x).getSplitTime();
                    break;
            }
        }

        //Call to Web Service to post the training run
        String urlString = "https://runs.example/APIService.php?Action=PostTrain";
        urlString += "&UserID=" + userID;
        urlString += "&Distance=" + distanceValue.getText();
        urlString += "&Time=" + timeValue.getText();
        urlString += "&Split1M=" + time1Mile;
        urlString += "&Split5K=" + time5k;
        urlString += "&Split5M=" + time5Mile;
        urlString += "&Split10K=" + time10K;
        urlString += "&Split10M=" + time10Mile;
        urlString += "&Split13M=" + time13Mile;

        JSONPostData myPostDataJSON = new JSONPostData();
        myPostDataJSON.execute(urlString);
    }

    /**
     * Stores the race ID for JSONPostTime's success handler and starts the task with the given
     * URL. A second call before the first finishes replaces the stored ID.
     */
    public void postRaceTime(String url, int raceID) {

        postRaceID = raceID;

        JSONPostTime myPostTimeJSON = new JSONPostTime();
        myPostTimeJSON.execute(url);
    }

    /**
     * Shows a dialog whose OK button releases the sound players, deletes the saved run and
     * finishes the activity.
     */
    protected void locationDisabled() {

        final Dialog locationFailed = new Dialog(TrainActivity.this);
        locationFailed.setContentView(R.layout.customdialog);
        locationFailed.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        locationFailed.show();

        TextView messageTitle = locationFailed.findViewById(R.id.messageTitle);
        messageTitle.setText(R.string.locationfailed);

        TextView messageBody = locationFailed.findViewById(R.id.messageText);
        messageBody.setText(R.string.locationtryagain);

        Button okButton = locationFailed.findViewById(R.id.okbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                locationFailed.cancel();

                startGun.release();
                finishCheer.release();
                mileBell.release();

                removeRaceData();
                finish();
            }
        });
    }

    /**
     * Highlights the chosen tab and moves the pager to it. Values are matched case-sensitively
     * against splits, stats and map, and any other value only resets the highlights. Picking map
     * when it was already picked toggles the markers; picking splits or stats clears mapSelected.
     */
    protected void changeMenuOption(String value) {

        //Change Menu Button Colors
        splitsMenuButton.setBackgroundResource(R.drawable.menubutton);
        statsMenuButton.setBackgroundResource(R.drawable.menubutton);
        mapMenuButton.setBackgroundResource(R.drawable.menubutton);

        if (value.equals("splits")) {

            splitsMenuButton.setBackgroundResource(R.drawable.menulightbutton);
            viewPager.setCurrentItem(0,true);
            mapSelected = false;
        }

        if (value.equals("stats")) {

            statsMenuButton.setBackgroundResource(R.drawable.menulightbutton);
            viewPager.setCurrentItem(1,true);
            mapSelected = false;
            statFrag.scrollTop();
        }

        if (value.equals("map")) {

            mapMenuButton.setBackgroundResource(R.drawable.menulightbutton);
            viewPager.setCurrentItem(2,true);

            if (mapSelected) {

                if (showMapMarker) {

                    showMapMarker = false;
                    drawPolyLine();
                } else {

                    showMapMarker = true;
                    drawPolyLine();
                }

            } else {

                mapSelected = true;
            }
        }
    }

    /**
     * Stores the map and fits a fixed starting area into a square whose side is the shorter screen
     * dimension. Until this runs gMap is null and drawPolyLine draws nothing.
     */
    @Override
    public void onMapReady(GoogleMap map) {

        gMap = map;
        gMap.getUiSettings().setMapToolbarEnabled(false);

        int width;
        if (raceMapFrag.getResources().getDisplayMetrics().widthPixels > raceMapFrag.getResources().getDisplayMetrics().heightPixels) {

            width = raceMapFrag.getResources().getDisplayMetrics().heightPixels;

        } else {
            width = raceMapFrag.getResources().getDisplayMetrics().widthPixels;
        }

        // Padding is 15% of that side, so a 1080-pixel side gives 162 pixels.
        int padding = (int) (width * .15);

        //Show Approximate US Mainland for Map
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(49.344674, -67.087685));
        builder.include(new LatLng(24.711511, -124.826750));
        gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, width, padding));
    }

    /**
     * Recomputes total meters from scratch on each call by summing great-circle distances between
     * consecutive points, first within each closed segment and then within the current one. It
     * then records at most one mile split, any standard distances newly passed, and the distance
     * label. raceTime is read once at the start, so all splits from one call share that clock
     * value.
     */
    public void calcDistance() {

        Double distance = 0.0;
        String raceTime = (String) timeValue.getText();

        //Loop Through Entire Race for Distance of Route
        for (int p = 0; p < polyList.size(); p++) {

            ArrayList<LatLng> points = polyList.get(p);

            for (int s = 0; s < points.size(); s++) {

                //Add Distance From Last Point to Current Point
                if (s > 0) {distance += SphericalUtil.computeDistanceBetween(points.get(s-1), points.get(s)); }

            }
        }

        //Loop Through Current Race
        for (int i = 0; i < mapPoints.size(); i++) {

            //Add Distance From Last Point to Current Point
            if (i > 0) {distance += SphericalUtil.computeDistanceBetween(mapPoints.get(i-1), mapPoints.get(i)); }
        }

        //Record Mile Pace Times
        if (distance > paceMileage && mapPoints.size() > 0) {

            // A point in the current segment is required so the split can be placed on the map.
            // Passing 1650 m with paceMileage 1609 records Mile 1 and moves the target to 3218; a
            // jump past several miles is caught up one mile per call.
            paceMileage += 1609;
            mileCounter++;

            try {

                //Play Mile Bell
                if (mileBell != null) { mileBell.start(); }

                // Split time is the current clock minus the clock at the previous split: 00:17:10
                // minus 00:08:30 is 520 s, stored as 00:08:40 after adding it to midnight.
                String date1 = "01/01/2000 " + paceSplit;
                String date2 = "01/01/2000 " + timeValue.getText();
                Date startTime = fullUSDateFormat.parse(date1);
                Date endTime = fullUSDateFormat.parse(date2);
                Long secDiff = TimeUnit.MILLISECONDS.toSeconds(endTime.getTime() - startTime.getTime());
                int secTime = secDiff.intValue();
                Calendar mileTime = new GregorianCalendar();

                try {

                    mileTime.setTime(timeFormat.parse("00:00:00"));

                } catch (ParseException e) {

                    e.printStackTrace();
                }

                mileTime.add(Calendar.SECOND, secTime);
                String pace =  timeFormat.format(mileTime.getTime());
                String splitName = "Mile " + mileCounter + " Split";
                MySplitTime split = new MySplitTime();
                split.setSplitName(splitName);
                split.setSplitTime(pace);
                split.setSplitLatLng(mapPoints.get(mapPoints.size() - 1));
                splitMiles.add(split);
                // The next split subtracts from this clock value.
                paceSplit = raceTime;

                //Update Split Board
                splitUpdate();

                //Update Stats Board
                statsUpdate();

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        //Record Race Related Pace Times

        //1 Mile
        if (distance > 1609 && mile1Time && mapPoints.size() > 0) {

            // Each standard distance fires once, when first exceeded, storing the run clock at
            // that moment and offering it to matching races through postRaceUpdate. The 5K through
            // marathon blocks below follow the same pattern.
            mile1Time = false;
            MySplitTime split = new MySplitTime();
            split.setSplitName("1 Mile");
            split.setSplitTime(raceTime);
            split.setSplitLatLng(mapPoints.get(mapPoints.size() - 1));
            splitRaces.add(split);

            //Update Split Board
            splitUpdate();

            //Post Time
            postRaceUpdate(1609, raceTime);
        }

        //5K
        if (distance > 5000 && k5Time && mapPoints.size() > 0) {

            k5Time = false;
            MySplitTime split = new MySplitTime();
            split.setSplitName("5K");
            split.setSplitTime(raceTime);
            split.setSplitLatLng(mapPoints.get(mapPoints.size() - 1));
            splitRaces.add(split);

            //Update Split Board
            splitUpdate();

            //Post Time
            postRaceUpdate(5000, raceTime);
        }

        //5 Miles
        if (distance > 8046 && mile5Time && mapPoints.size() > 0) {

            mile5Time = false;
            MySplitTime split = new MySplitTime();
            split.setSplitName("5 Miles");
            split.setSplitTime(raceTime);
            split.setSplitLatLng(mapPoints.get(mapPoints.size() - 1));
            splitRaces.add(split);

            //Update Split Board
            splitUpdate();

            //Post Time
            postRaceUpdate(8046, raceTime);
        }

        //10K
        if (distance > 10000 && k10Time && mapPoints.size() > 0) {

            k10Time = false;
            MySplitTime split = new MySplitTime();
            split.setSplitName("10K");
            split.setSplitTime(raceTime);
            split.setSplitLatLng(mapPoints.get(mapPoints.size() - 1));
            splitRaces.add(split);

            //Update Split Board
            splitUpdate();

            //Post Time
            postRaceUpdate(10000, raceTime);
        }

        //10 Miles
        if (distance > 16093 && mile10Time && mapPoints.size() > 0) {

            mile10Time = false;
            MySplitTime split = new MySplitTime();
            split.setSplitName("10 Miles");
            split.setSplitTime(raceTime);
            split.setSplitLatLng(mapPoints.get(mapPoints.size() - 1));
            splitRaces.add(split);

            //Update Split Board
            splitUpdate();

            //Post Time
            postRaceUpdate(16093, raceTime);
        }

        //Half Marathon
        if (distance > 21097 && halfMarathonTime && mapPoints.size() > 0) {

            halfMarathonTime = false;
            MySplitTime split = new MySplitTime();
            split.setSplitName("Half Marathon");
            split.setSplitTime(raceTime);
            split.setSplitLatLng(mapPoints.get(mapPoints.size() - 1));
            splitRaces.add(split);

            //Update Split Board
            splitUpdate();

            //Post Time
            postRaceUpdate(21097, raceTime);
        }

        //Marathon
        if (distance > 42195 && marathonTime && mapPoints.size() > 0) {

            marathonTime = false;
            MySplitTime split = new MySplitTime();
            split.setSplitName("Marathon");
            split.setSplitTime(raceTime);
            split.setSplitLatLng(mapPoints.get(mapPoints.size() - 1));
            splitRaces.add(split);

            //Update Split Board
            splitUpdate();

            //Post Time
            postRaceUpdate(42195, raceTime);
        }

        // Shown in miles truncated to two decimals: 4827 m is about 2.99999 miles, floored to
        // 2.99.
        distanceRan = distance;
        double milesRan = distanceRan / 1609.0;
        milesRan = Math.floor(milesRan * 100) / 100;
        String miles = String.format("%.2f", milesRan);
        distanceValue.setText(miles);
    }

    /**
     * Clears the map and redraws every segment as its own blue line, so pauses show as gaps, plus
     * the markers when showMapMarker is set. The camera animates to the route's bounding box only
     * when that box differs from the last one.
     */
    public void drawPolyLine() {

        if (gMap != null) {

            gMap.clear();

            // This zero-width transparent line gathers every route point so its point list can
            // give the bounding box below.
            PolylineOptions polylineOptionSize = new PolylineOptions()
                    .width(0)
                    .color(Color.TRANSPARENT)
                    .geodesic(true);

            //Loop Through Entire Race for Poly Line of Route
            for (int p = 0; p < polyList.size(); p++) {

                ArrayList<LatLng> points = polyList.get(p);

                //Draw New Poly Line
                PolylineOptions polyOpt = new PolylineOptions()
                        .width(10)
                        .color(Color.BLUE)
                        .geodesic(true);

                for (int s = 0; s < points.size(); s++) {

                    polyOpt.add(points.get(s));
                    polylineOptionSize.add(points.get(s));
                }

                gMap.addPolyline(polyOpt);
            }

            //Update Current Race
            //Draw New Poly Line
            PolylineOptions polyOptions = new PolylineOptions()
                    .width(10)
                    .color(Color.BLUE)
                    .geodesic(true);

            for (int i = 0; i < mapPoints.size(); i++) {

                polyOptions.add(mapPoints.get(i));
                polylineOptionSize.add(mapPoints.get(i));
            }

            gMap.addPolyline(polyOptions);

            Polyline polylineSize = gMap.addPolyline(polylineOptionSize);

            // Tapping the map tab while the map is already selected flips showMapMarker, which
            // hides or shows the split and location markers.
            if (showMapMarker) {

                //Update Split Markers To Show Race Splits
                for(int g = 0; g < splitRaces.size(); g++) {

                    gMap.addMarker(new MarkerOptions()
                            .title(splitRaces.get(g).getSplitName())
                            .snippet(splitRaces.get(g).getSplitTime())
                            .position(splitRaces.get(g).getSplitLatLng())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.mapmarkerclock)));
                }

                //Update Split Markers To Show Miles Splits
                for(int g = 0; g < splitMiles.size(); g++) {

                    gMap.addMarker(new MarkerOptions()
                            .position(splitMiles.get(g).getSplitLatLng())
                            .title(splitMiles.get(g).getSplitName())
                            .snippet(splitMiles.get(g).getSplitTime())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.mapmarkerclock)));
                }

                //Update Current Location Marker
                gMap.addMarker(new MarkerOptions()
                        .position(currentLocation)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.mapmarker48)));
            }

            // These stay null when the route has no points, and the camera then stays where it is.
            Double maxLat = null;
            Double minLat = null;
            Double maxLon = null;
            Double minLon = null;

            if(polylineSize.getPoints()!=null){

                List<LatLng> pts = polylineSize.getPoints();

                for(LatLng coordinate : pts){

                    if(maxLat!=null){
                        maxLat = Math.max(coordinate.latitude,maxLat);
                    }else{
                        maxLat = coordinate.latitude;
                    }

                    if(minLat!=null){
                        minLat = Math.min(coordinate.latitude,minLat);
                    }else{
                        minLat = coordinate.latitude;
                    }

                    if(maxLon!=null){
                        maxLon = Math.max(coordinate.longitude,maxLon);
                    }else{
                        maxLon = coordinate.longitude;
                    }

                    if(minLon!=null){
                        minLon = Math.min(coordinate.longitude,minLon);
                    }else{
                        minLon = coordinate.longitude;
                    }
                }
            }

            if (maxLat != null) {
                if (!maxLat.equals(maxMapLat) || !minLat.equals(minMapLat) || !maxLon.equals(maxMapLon) || !minLon.equals(minMapLon)) {


                    int width;


                    // Fits the box into a square of the shorter screen side with 10% padding.
                    if (raceMapFrag.getResources().getDisplayMetrics().widthPixels > raceMapFrag.getResources().getDisplayMetrics().heightPixels) {

                        width = raceMapFrag.getResources().getDisplayMetrics().heightPixels;

                    } else {

                        width = raceMapFrag.getResources().getDisplayMetrics().widthPixels;
                    }

                    int padding = (int) (width * .1);

                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(new LatLng(maxLat, maxLon));
                    builder.include(new LatLng(minLat, minLon));
                    gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, width, padding));


                    maxMapLat = maxLat;
                    minMapLat = minLat;
                    maxMapLon = maxLon;
                    minMapLon = minLon;
                }
            }

            //Save Race Related Data Every Time Marker Updates, on the main thread where the route lists change
            runOnUiThread(new Runnable() {
                // A save happens only when totalSec has moved at least two past saveSec, so fixes
                // every second still save at 10, 12, 14 and so on.
                public void run() {

                    //Update Save Second Counter
                    if (totalSec > saveSec + 1) {

                        saveRaceData();
                        saveSec = totalSec;
                    }
                }
            });
        }
    }

    /**
     * Builds the splits page rows: a Distance/Time header, then either a single 1 Mile / N/A
     * placeholder while no mile split exists, or the standard-distance splits, a Splits/Time
     * header and the mile splits. The header rows are ordinary MySplitTime entries.
     */
    public void splitUpdate() {

        List<MySplitTime> splitData = new ArrayList<>();

        MySplitTime overTime = new MySplitTime();
        overTime.setSplitName("Distance");
        overTime.setSplitTime("Time");
        splitData.add(overTime);

        if (splitMiles.isEmpty()) {

            MySplitTime blankTime = new MySplitTime();
            blankTime.setSplitName("1 Mile");
            blankTime.setSplitTime("N/A");
            splitData.add(blankTime);

        } else {

            //Show Other Race Split Times
            for (int s = 0; s < splitRaces.size(); s++) {

                splitData.add(splitRaces.get(s));
            }

            MySplitTime sTime = new MySplitTime();
            sTime.setSplitName("Splits");
            sTime.setSplitTime("Time");
            splitData.add(sTime);

            //Show User Mile Splits
            for (int m = 0; m < splitMiles.size(); m++) {

                splitData.add(splitMiles.get(m));
            }
        }

        splitFrag.loadSplitList(splitData);
    }

    /**
     * Finds the fastest and slowest mile splits by parsing each HH:mm:ss time, with both starting
     * from the first split. Nothing is set until a mile split exists.
     */
    public void statsUpdate() {

        if (splitMiles.size() > 0) {

            String fastTime = "";
            String slowTime = "";
            Date fastDate = new Date();
            Date slowDate = new Date();

            try {

                fastDate = timeFormat.parse(splitMiles.get(0).getSplitTime());
                slowDate = timeFormat.parse(splitMiles.get(0).getSplitTime());

            } catch (ParseException e) {

                e.printStackTrace();
            }

            //Compare Mile Times to get Fastest and Slowest
            for (int t = 0; t < splitMiles.size(); t++) {

                Date checkDate = new Date();
                try {

                    checkDate = timeFormat.parse(splitMiles.get(t).getSplitTime());

                } catch (ParseException e) {

                    e.printStackTrace();
                }
                // Ties go to the later split. When the hour part is 00 it is dropped for display,
                // so 00:08:30 shows as 08:30.
                if (checkDate.before(fastDate) || checkDate.equals(fastDate)) {

                    fastDate = checkDate;

                    if (splitMiles.get(t).getSplitTime().substring(0,2).equals("00")) {

                        fastTime = splitMiles.get(t).getSplitTime().substring(3,8);

                    } else {

                        fastTime = splitMiles.get(t).getSplitTime();
                    }
                }

                if (checkDate.after(slowDate) || checkDate.equals(slowDate)) {

                    slowDate = checkDate;

                    if (splitMiles.get(t).getSplitTime().substring(0,2).equals("00")) {

                        slowTime = splitMiles.get(t).getSplitTime().substring(3,8);

                    } else {

                        slowTime = splitMiles.get(t).getSplitTime();
                    }
                }
            }

            statFrag.setFastestMileTime(fastTime);
            statFrag.setSlowestMileTime(slowTime);
        }
    }

    /**
     * For each loaded race whose distance in meters matches the one just reached, except Demo Race
     * 5K, sets this run's time and adds the race to postList, then reloads the stats page's post
     * list. The list is never cleared here, so each call appends.
     */
    public void postRaceUpdate(int meters, String time) {

        //Intended to see if any split times match to post time for any of the other race distances
        for (int p = 0; p < postRaceList.size(); p++) {

            MyRaces race = postRaceList.get(p);

            // The time goes into the same object postRaceList holds, so saveRaceData stores it
            // with that list.
            if (race.getRaceMeter() == meters && !race.getRaceName().equals("Demo Race 5K") ) {

                race.setRaceTime(time);
                postList.add(race);
            }
        }

        statFrag.loadPostList(postList);
    }

    //Post Race Time Task
    public class JSONPostTime extends AsyncTask<String, String, List<MyPostTime> > {

        /**
         * Shows the non-cancelable loading dialog, which onPostExecute dismisses on success and on
         * failure.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadDialog.show();
        }

        /**
         * Sends a GET to the given URL and reads the whole body, expecting an object with a Post
         * array whose entries carry an integer Count. Returns the refilled shared list, or null
         * after an I/O or JSON error; the connection and reader are closed either way.
         */
        @Override
        protected List<MyPostTime> doInBackground(String... params) {

            //Setting up HttpURLConnection

            HttpURLConnection connection = null;

            //Setting up BufferedReader Object
            BufferedReader reader = null;

            try {

                //Getting data from web
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuilder builder = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {

                    builder.append(line);
                }

                //String that Contains JSON Data from Web
                String raceJSONData = builder.toString();

                //Parse JSON TEXT Using Java JSON Object
                JSONObject parentObject = new JSONObject(raceJSONData);
                JSONArray parentArray = parentObject.getJSONArray("Post");

                //Save JSON Data
                myPostTimes.clear();

                //Convert JSON Objects To Java Friendly Data Structures
                for (int i = 0; i < parentArray.length(); i++) {

                    JSONObject childObject = parentArray.getJSONObject(i);
                    MyPostTime postModel = new MyPostTime();
                    postModel.setPostCount(childObject.getInt("Count"));
                    myPostTimes.add(postModel);
                }

                return myPostTimes;

            } catch (IOException | JSONException e) {

                e.printStackTrace();

            } finally {

                if (connection != null) { connection.disconnect(); }

                try {

                    if (reader != null) { reader.close(); }

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
            // On a network or JSON failure there is no result, and the post shows as failed.
            return null;
        }

        @Override
        protected void onPostExecute(List<MyPostTime> myPostData) {
            super.onPostExecute(myPostData);

            loadDialog.dismiss();

            // Success means the reply held exactly one Post entry; any other count, or null, shows
            // the failure dialog.
            if (myPostData != null && myPostData.size() == 1) {

                final Dialog postedTime = new Dialog(TrainActivity.this);
                postedTime.setContentView(R.layout.customdialog);
                postedTime.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                postedTime.show();

                TextView messageTitle = postedTime.findViewById(R.id.messageTitle);
                messageTitle.setText(R.string.postgoodtitle);

                TextView messageBody = postedTime.findViewById(R.id.messageText);
                messageBody.setText(R.string.postgoodbody);

                Button okButton = postedTime.findViewById(R.id.okbutton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        postedTime.cancel();
                    }
                });

                //Remove Posted Race from Post List
                for (int i = postList.size() - 1 ; i >= 0; i--) {

                    // The loop walks backward so removing an entry does not shift the entries
                    // still to be checked.
                    MyRaces race = postList.get(i);

                    if(race.getRaceID() == postRaceID) { postList.remove(i); }
                }

                statFrag.loadPostList(postList);

            } else {

                final Dialog failPost = new Dialog(TrainActivity.this);
                failPost.setContentView(R.layout.customdialog);
                failPost.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                failPost.show();

                TextView messageTitle = failPost.findViewById(R.id.messageTitle);
                messageTitle.setText(R.string.failposttitle);

                TextView messageBody = failPost.findViewById(R.id.messageText);
                messageBody.setText(R.string.failpostmessage);

                Button okButton = failPost.findViewById(R.id.okbutton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        failPost.cancel();
                    }
                });
            }

        }
    }

    //Post Training Run Task
    public class JSONPostData extends AsyncTask<String, String, List<MyPostTime> > {

        /**
         * Shares loadDialog and myPostTimes with JSONPostTime.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadDialog.show();
        }

        /**
         * Same request and parsing as JSONPostTime, refilling myPostTimes.
         */
        @Override
        protected List<MyPostTime> doInBackground(String... params) {

            //Setting up HttpURLConnection
            HttpURLConnection connection = null;

            //Setting up BufferedReader Object
            BufferedReader reader = null;

            try {

                //Getting data from web
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuilder builder = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {

                    builder.append(line);
                }

                //String that Contains JSON Data from Web
                String raceJSONData = builder.toString();

                //Parse JSON TEXT Using Java JSON Object
                JSONObject parentObject = new JSONObject(raceJSONData);
                JSONArray parentArray = parentObject.getJSONArray("Post");

                //Save JSON Data
                myPostTimes.clear();

                //Convert JSON Objects To Java Friendly Data Structures
                for (int i = 0; i < parentArray.length(); i++) {

                    JSONObject childObject = parentArray.getJSONObject(i);
                    MyPostTime postModel = new MyPostTime();
                    postModel.setPostCount(childObject.getInt("Count"));
                    myPostTimes.add(postModel);
                }

                return myPostTimes;

            } catch (IOException | JSONException e) {

                e.printStackTrace();

            } finally {

                if (connection != null) { connection.disconnect(); }

                try {

                    if (reader != null) { reader.close(); }

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<MyPostTime> myPostData) {
            super.onPostExecute(myPostData);

            loadDialog.dismiss();

            // With exactly one Post entry the run counts as posted: leaving no longer asks,
            // TrainPosted is saved so a reopened run stays posted, and Save Run is disabled. On
            // failure nothing changes, so Save Run can be pressed again.
            if (myPostData != null && myPostData.size() == 1) {

                final Dialog postedTime = new Dialog(TrainActivity.this);
                postedTime.setContentView(R.layout.customdialog);
                postedTime.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                postedTime.show();

                TextView messageTitle = postedTime.findViewById(R.id.messageTitle);
                messageTitle.setText(R.string.posttraintitle);

                TextView messageBody = postedTime.findViewById(R.id.messageText);
                messageBody.setText(R.string.posttrainbody);

                Button okButton = postedTime.findViewById(R.id.okbutton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        postedTime.cancel();
                    }
                });

                //Run Has Been Posted to Server
                timePosted = true;
                raceStatus = "TrainPosted";
                saveRaceData();

                //Don't Allow Action Button to Be Clicked
                actionButton.setEnabled(false);

            } else {

                final Dialog failPost = new Dialog(TrainActivity.this);
                failPost.setContentView(R.layout.customdialog);
                failPost.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                failPost.show();

                TextView messageTitle = failPost.findViewById(R.id.messageTitle);
                messageTitle.setText(R.string.failposttitle);

                TextView messageBody = failPost.findViewById(R.id.messageText);
                messageBody.setText(R.string.failpostmessage);

                Button okButton = failPost.findViewById(R.id.okbutton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        failPost.cancel();
                    }
                });
            }

        }
    }
}
