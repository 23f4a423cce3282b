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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suppressed lint warning is the one about fields that could be locals. The class implements
 * OnMapReadyCallback so that onMapReady below receives the map that raceMapFrag.getMapAsync(this)
 * requests in onCreate.
 */
@SuppressWarnings("FieldCanBeLocal")
public class RaceActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Name of the private SharedPreferences file. Besides the race keys written by saveRaceData,
     * this screen also reads UserID and Email from it, and removeRaceData leaves those two keys in
     * place.
     */
    private static final String prefString = "runAppPrefs";

    /**
     * Sound players built in onCreate. They are released when the user leaves through the action
     * button or the location dialog, and again in onDestroy.
     */
    private MediaPlayer startGun;
    private MediaPlayer finishCheer;
    private MediaPlayer mileBell;

    private ViewPager viewPager;
    /**
     * Created with the field so that getMapAsync can be requested in onCreate. It becomes page 2
     * of the pager, and its getResources() supplies the screen size used to frame the camera.
     */
    private SupportMapFragment raceMapFrag = new SupportMapFragment();
    /**
     * Decides whether drawPolyLine adds the split and position markers; tapping the Map tab while
     * it is already the current tab flips it.
     */
    private Boolean showMapMarker = true; // Turn selected markers on/off
    /**
     * True after the Map tab is chosen through changeMenuOption and false after either other tab
     * is chosen, so only a second consecutive Map tap toggles the markers. Swiping to the map page
     * does not set it.
     */
    private Boolean mapSelected = false;
    /**
     * Route of accepted GPS fixes in arrival order. calcDistance sums the great-circle length of
     * each consecutive pair, so list order is route order. It is cleared when tracking starts and
     * is persisted as RaceMapPoints.
     */
    private ArrayList<LatLng> mapPoints = new ArrayList<>();
    private GoogleMap gMap;
    /**
     * Bounds of the last camera move. drawPolyLine animates the camera only when the route's
     * bounding box differs from these values, and they stay null until the first move.
     */
    private Double maxMapLat = null;
    private Double minMapLat = null;
    private Double maxMapLon = null;
    private Double minMapLon = null;
    /**
     * Distance in meters at which the next mile split is due. calcDistance advances it by 1609
     * each time the distance passes it: 1609, then 3218, then 4827 and so on.
     */
    private int paceMileage = 1609;
    /**
     * Race clock text at the moment the previous mile split was taken. The next split's duration
     * is the current clock minus this value.
     */
    private String paceSplit = "00:00:00";
    /**
     * Per-mile split records, each holding a name, a duration and a position. A restored race sets
     * mileCounter from this list's size.
     */
    private ArrayList<JSONModels.MySplitTime> splitMiles = new ArrayList<>();
    /**
     * Holds one record per standard distance passed (1 Mile, 5K, 5 Miles, 10K, 10 Miles, Half
     * Marathon, Marathon), each holding the race clock at the crossing. postRaceTime picks six of
     * them for the training post.
     */
    private ArrayList<JSONModels.MySplitTime> splitRaces = new ArrayList<>();

    private ImageView countDownImage;
    /**
     * Both timers run their tasks on their own background threads, so any view change from those
     * tasks goes through runOnUiThread.
     */
    private Timer countDownTimer;
    private Timer raceTimer;
    /**
     * Wall-clock instant the race started, set in startRace. calcTotalTime measures the elapsed
     * seconds from it.
     */
    private Date startTime;
    /**
     * Every time string in this class is turned into seconds the same way: prefix the fixed day
     * 01/01/2000, parse it with this format, then subtract the parse of that day's midnight. For
     * example, "00:25:30" gives 1530 seconds.
     */
    private SimpleDateFormat fullUSDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
    /**
     * timeFormat renders a count of seconds as HH:mm:ss once it is added to a parsed midnight.
     * smallTimeFormat gives mm:ss for mile paces under an hour.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private SimpleDateFormat smallTimeFormat = new SimpleDateFormat("mm:ss", Locale.US);
    /**
     * True when there is no unposted result. restartRace and a successful post set it; startRace
     * clears it, and loadSavedRace clears it for an unposted saved race. While it is true, the
     * action button leaves without asking.
     */
    private Boolean timePosted = true;
    /**
     * Tick number of the countdown, starting at 1. Values 1 to 3 pick the countdown image, and any
     * value above 3 starts the race.
     */
    private int countDownCounter;
    /**
     * Other finishers' results in list order, from the RaceResult request or from preferences. The
     * ranking code treats this order as finishing order: the runner is slotted in before the first
     * row that is slower, so index place-2 is directly ahead of the runner and index place-1
     * directly behind.
     */
    private List<JSONModels.MyRaceData> myRaceData = new ArrayList<>();
    /**
     * Filled by JSONPostData from the Post array; a post counts as successful only when this list
     * holds exactly one entry.
     */
    private List<JSONModels.MyPostTime> myPostTimes = new ArrayList<>();

    /**
     * Both fragments are updated through setters called from runOnUiThread runnables that the
     * ranking methods post.
     */
    private PlacementFragment placementFragment;
    private StatsFragment statsFragment;

    private Button mapMenuButton;
    private Button statsMenuButton;
    private Button placementMenuButton;

    private ImageButton postButton;
    private ImageButton resultsButton;

    /**
     * Its label selects the action. It shows "Restart" from the countdown onward and "My Races"
     * after a run ends or is restarted, and the click handler compares the label text.
     */
    private Button actionButton;
    /**
     * Shows the race clock as HH:mm:ss. Its text is read back as the current time by calcDistance,
     * lastFragmentUpdate, checkPostTime, postRaceTime and saveRaceData.
     */
    private TextView timeValue;
    private TextView distanceValue;

    private WebView siteWebView;

    /**
     * One of RaceStarted, RaceCompleted or RacePosted. It is saved as RaceStatus, and
     * loadSavedRace enables posting unless the saved value is RacePosted.
     */
    private String raceStatus = "RaceStarted";
    private String raceGender = "";
    /**
     * The runner's earlier posted time for this race as HH:mm:ss; checkPostTime treats "00:00:00"
     * as no earlier time.
     */
    private String raceTime = "00:00:00";
    /**
     * Numeric details fall back to -1 when an intent extra is missing and to 0 when a preference
     * key is missing.
     */
    private int raceRegID = 0;
    private int raceBIB = 0;
    private int raceID = 0;
    private int raceEventID = 0;
    private int raceAge = 0;
    private String raceImage = "";
    private String raceName = "";
    private String raceAgeCategory = "";
    private String raceDistance = "";
    /**
     * Race length in meters. calcDistance ends the race on reaching it, and each other racer's
     * pace is this length divided by that racer's gun time.
     */
    private int raceMeter = 0;
    private String raceFirstName = "";
    private String raceLastName = "";
    private String raceDOB = "";
    private String raceCity = "";
    private String raceState = "";

    /**
     * Meters covered so far. calcDistance writes it from the location callbacks, and the race
     * timer thread reads it every second.
     */
    private Double distanceRan = 0.0;
    /**
     * Number of mile splits taken so far, used to name the next one "Mile N Split".
     */
    private int mileCounter = 0;
    /**
     * One flag per standard distance, each true until that distance's split is recorded, so every
     * distance is recorded only once; restartRace sets them all back to true.
     */
    private boolean mile1Time = true;
    private boolean k5Time = true;
    private boolean mile5Time = true;
    private boolean k10Time = true;
    private boolean mile10Time = true;
    private boolean halfMarathonTime = true;
    private boolean marathonTime = true;

    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Full-screen, non-cancellable progress overlay shared by the three network tasks. Each task
     * shows it before its request and dismisses it afterwards.
     */
    private Dialog loadDialog;

    /**
     * Fills the race fields, starts the results request for a new race, builds the three pages,
     * and wires every button and the location listener. A saved race is displayed by loadSavedRace
     * at the very end, after every view it touches has been looked up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_race);

        // MediaPlayer.create returns null when a sound cannot be prepared, which is why later
        // start() calls check for null.
        startGun = MediaPlayer.create(this, R.raw.startgun);
        finishCheer = MediaPlayer.create(this, R.raw.finishcheering);
        mileBell = MediaPlayer.create(this, R.raw.milebell);

        loadDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        loadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadDialog.setContentView(R.layout.customprogress);
        loadDialog.setCancelable(false);

        // The raceType extra must be present because equals is called on it. "New" takes the
        // values from the intent and fetches results; any other value restores them from
        // preferences.
        if (getIntent().getStringExtra("raceType").equals("New")) {
            raceImage = getIntent().getStringExtra("raceImageValue");
            raceName = getIntent().getStringExtra("raceNameValue");
            raceGender = getIntent().getStringExtra("raceGenderValue");
            raceTime = getIntent().getStringExtra("raceTimeValue");
            // getIntExtra returns the given -1 when the extra is absent.
            raceRegID = getIntent().getIntExtra("raceRegIDValue", -1);
            raceBIB = getIntent().getIntExtra("raceBIBValue", -1);
            raceID = getIntent().getIntExtra("raceIDValue", -1);
            raceEventID = getIntent().getIntExtra("raceEventIDValue", -1);
            raceAge = getIntent().getIntExtra("raceAgeValue", -1);
            raceAgeCategory = getIntent().getStringExtra("raceAgeCategoryValue");
            raceDistance = getIntent().getStringExtra("raceDistanceValue");
            raceMeter = getIntent().getIntExtra("raceMeterValue", -1);
            raceFirstName = getIntent().getStringExtra("raceFirstNameValue");
            raceLastName = getIntent().getStringExtra("raceLastNameValue");
            raceDOB = getIntent().getStringExtra("raceDOBValue");
            raceCity = getIntent().getStringExtra("raceCityValue");
            raceState = getIntent().getStringExtra("raceStateValue");
            // Query for the other finishers of this race. The reply arrives asynchronously, so
            // until JSONRaceData finishes, myRaceData is empty and every ranking counts only the
            // runner.
            String urlString = "https://racehub.example/APIService.php?Action=RaceResult";
            urlString = urlString + "&RaceID=" + raceID;
            urlString = urlString + "&BIB=" + raceBIB;
            // Load my race data
            JSONRaceData myRaceDataJSON = new JSONRaceData();
            myRaceDataJSON.execute(urlString);
        } else {
            // Restores the race that saveRaceData wrote, for example after the app was closed
            // while a finished race was still unposted.
            SharedPreferences prefSet = getSharedPreferences(prefString, Context.MODE_PRIVATE);
            raceImage = prefSet.getString("RaceImage", "");
            raceName = prefSet.getString("RaceName", "");
            raceGender = prefSet.getString("RaceGender", "");
            raceTime = prefSet.getString("RaceTime", "");
            raceRegID = prefSet.getInt("RaceRegID", 0);
            raceBIB = prefSet.getInt("RaceBIB", 0);
            raceID = prefSet.getInt("RaceID", 0);
            raceEventID = prefSet.getInt("RaceEventID", 0);
            raceAge = prefSet.getInt("RaceAge", 0);
            raceAgeCategory = prefSet.getString("RaceAgeCategory", "");
            raceDistance = prefSet.getString("RaceDistance", "");
            // RaceMeter falls back to one mile, 1609 meters, while the other numbers fall back to
            // 0.
            raceMeter = prefSet.getInt("RaceMeter", 1609);
            raceFirstName = prefSet.getString("RaceFirstName", "");
            raceLastName = prefSet.getString("RaceLastName", "");
            raceDOB = prefSet.getString("RaceDOB", "");
            raceCity = prefSet.getString("RaceCity", "");
            raceState = prefSet.getString("RaceState", "");
            // Map data
            Gson gson = new Gson();
            String points = prefSet.getString("RaceMapPoints", "");
            String miles = prefSet.getString("SplitMiles", "");
            String races = prefSet.getString("SplitRaces", "");
            String raceData = prefSet.getString("MyRaceData", "");
            // saveRaceData writes these four JSON lists together. The anonymous TypeToken
            // subclasses carry the generic element types that Gson needs to rebuild List<LatLng>
            // and the model lists.
            mapPoints = gson.fromJson(points, new TypeToken<List<LatLng>>() {}.getType());
            splitMiles = gson.fromJson(miles, new TypeToken<List<JSONModels.MySplitTime>>() {}.getType());
            splitRaces = gson.fromJson(races, new TypeToken<List<JSONModels.MySplitTime>>() {}.getType());
            myRaceData = gson.fromJson(raceData, new TypeToken<List<JSONModels.MyRaceData>>() {}.getType());
            // Continuing the count keeps mile split names unique: with 3 stored splits, the next
            // one is named Mile 4 Split.
            mileCounter = splitMiles.size();
        }

        // Fragments
        placementFragment = new PlacementFragment();
        statsFragment = new StatsFragment();
        // onMapReady runs later. Until then gMap is null and drawPolyLine does nothing.
        raceMapFrag.getMapAsync(this);

        // Tab viewer to hold the fragments and an adapter for the viewer
        viewPager = findViewById(R.id.raceviewpager);
        // With three pages and a limit of 3, all three pages stay created while off-screen,
        // including the pages whose setters are called every second.
        viewPager.setOffscreenPageLimit(3);
        ViewPageAdapter viewPageAdapter = new ViewPageAdapter(getSupportFragmentManager());
        // Insertion order fixes the page indexes 0, 1 and 2 that onPageSelected and
        // changeMenuOption rely on.
        viewPageAdapter.addFragments(placementFragment,"Placement Tab");
        viewPageAdapter.addFragments(statsFragment,"Stats Tab");
        viewPageAdapter.addFragments(raceMapFrag,"Map Tab");
        viewPager.setAdapter(viewPageAdapter);

        // Set view image loading from URL
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Image config setup
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        // Image loading
        ImageLoader.getInstance().init(config);

        // Tab menu style updates
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            public void onPageSelected(int position) {
                placementMenuButton.setBackgroundResource(R.drawable.menubutton);
                statsMenuButton.setBackgroundResource(R.drawable.menubutton);
                mapMenuButton.setBackgroundResource(R.drawable.menubutton);
                if (viewPager.getCurrentItem() == 0) {
                    placementMenuButton.setBackgroundResource(R.drawable.menulightbutton);
                }
                if (viewPager.getCurrentItem() == 1) {
                    statsMenuButton.setBackgroundResource(R.drawable.menulightbutton);
                }
                if (viewPager.getCurrentItem() == 2) {
                    mapMenuButton.setBackgroundResource(R.drawable.menulightbutton);
                }
            }
            public void onPageScrollStateChanged(int state) { }
        });

        // Initialize countdown image
        countDownImage = findViewById(R.id.countdownimage);

        // Setup webview, style and viewer
        siteWebView = findViewById(R.id.webView);
        // JavaScript is enabled for the site pages opened by the App Directions and Results
        // buttons. Wide viewport with overview mode fits a desktop-width page to the screen.
        siteWebView.getSettings().setJavaScriptEnabled(true);
        siteWebView.setWebViewClient(new USRRWebClient());
        siteWebView.getSettings().setLoadWithOverviewMode(true);
        siteWebView.getSettings().setUseWideViewPort(true);

        // Tab menu listeners
        placementMenuButton = findViewById(R.id.placement);
        statsMenuButton = findViewById(R.id.stats);
        mapMenuButton = findViewById(R.id.map);
        // The tabs stay disabled until a run starts or a saved race loads; both of those paths
        // enable them.
        placementMenuButton.setEnabled(false);
        statsMenuButton.setEnabled(false);
        mapMenuButton.setEnabled(false);
        placementMenuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                changeMenuOption("placement");
            }
        });
        statsMenuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                changeMenuOption("stats");
            }
        });
        mapMenuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                changeMenuOption("map");
            }
        });

        // Set race image from web address
        ImageView raceImageView = findViewById(R.id.raceImage);
        // raceImage holds a web address. The loader fetches it and caches it in memory and on
        // disk, per the options set above.
        ImageLoader.getInstance().displayImage(raceImage, raceImageView);

        // Set race name
        TextView distanceTitle = findViewById(R.id.distancetitle);
        distanceTitle.setText(raceDistance);
        TextView raceNameTitle = findViewById(R.id.racenametitle);
        raceNameTitle.setText(raceName);

        // Setup time and distance timers
        timeValue = findViewById(R.id.timevalue);
        distanceValue = findViewById(R.id.distancevalue);

        // Begin Race button
        ImageButton raceStart = findViewById(R.id.racestart);
        // Begin Race starts location tracking and the three-second countdown.
        raceStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showRaceFragments();
            }
        });

        // App Directions button
        ImageButton appDirection = findViewById(R.id.appdirection);
        appDirection.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showWebView();
                SharedPreferences prefSet = getSharedPreferences(prefString, Context.MODE_PRIVATE);
                int userID = prefSet.getInt("UserID", 0);
                String email = prefSet.getString("Email","");
                // Opens the FAQ page through the PageLogin action with the stored user id and
                // email. Uri.encode with "@" allowed keeps the at sign literal while escaping
                // other reserved characters.
                String resultsURL = "https://racehub.example/APIService.php?Action=PageLogin&ID=" + userID + "&Email=" + Uri.encode(email, "@") + "&WebPage=FAQApp.php";
                siteWebView.loadUrl(resultsURL);
            }
        });

        // Race action button
        actionButton = findViewById(R.id.action);
        // The label selects the action. The comparisons use literal text, so R.string.myrace and
        // R.string.restart must display exactly "My Races" and "Restart".
        actionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (actionButton.getText().equals("My Races")) {
                    startGun.release();
                    finishCheer.release();
                    mileBell.release();
                    // Nothing is unposted, so the saved race is cleared and the screen closes.
                    if (timePosted) {
                        removeRaceData();
                        finish();
                    } else {
                        // checkPostTime is true when this run beats the earlier posted time or
                        // there is none, so leaving would lose the better time and the user is
                        // asked first. A slower run is discarded without asking.
                        if (checkPostTime()) {
                            final Dialog killTime = new Dialog(RaceActivity.this);
                            killTime.setContentView(R.layout.customdialog2);
                            killTime.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            killTime.show();
                            ((TextView) killTime.findViewById(R.id.messageTitle)).setText(R.string.noposttitle);
                            ((TextView) killTime.findViewById(R.id.messageText)).setText(R.string.nopostmessage);
                            Button yesButton = killTime.findViewById(R.id.yesbutton);
                            yesButton.setText(R.string.leave);
                            yesButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    killTime.cancel();
                                    removeRaceData();
                                    finish();
                                }
                            });
                            Button noButton = killTime.findViewById(R.id.nobutton);
                            noButton.setText(R.string.stay);
                            noButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    killTime.cancel();
                                }
                            });
                        } else {
                            removeRaceData();
                            finish();
                        }
                    }
                }
                // During the countdown or a run, the user confirms before restartRace resets
                // everything; the no button only closes the dialog.
                if (actionButton.getText().equals("Restart")) {
                    final Dialog restartOption = new Dialog(RaceActivity.this);
                    restartOption.setContentView(R.layout.customdialog2);
                    restartOption.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    restartOption.show();
                    ((TextView) restartOption.findViewById(R.id.messageTitle)).setText(R.string.restartracetitle);
                    ((TextView) restartOption.findViewById(R.id.messageText)).setText(R.string.restartracebody);
                    Button yesButton = restartOption.findViewById(R.id.yesbutton);
                    yesButton.setText(R.string.restart);
                    yesButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            restartRace();
                            restartOption.cancel();
                        }
                    });
                    Button noButton = restartOption.findViewById(R.id.nobutton);
                    noButton.setText(R.string.keepgoing);
                    noButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            restartOption.cancel();
                        }
                    });
                }
            }
        });

        // Post time button
        postButton = findViewById(R.id.post);
        postButton.setEnabled(false); // disabled until user finishes race
        postButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A first or faster time is posted at once. A time slower than the one already
                // posted asks for confirmation before replacing it.
                if (checkPostTime()) {
                    postRaceTime();
                } else {
                    final Dialog overrideTime = new Dialog(RaceActivity.this);
                    overrideTime.setContentView(R.layout.customdialog2);
                    overrideTime.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    overrideTime.show();
                    ((TextView) overrideTime.findViewById(R.id.messageTitle)).setText(R.string.overwritetitle);
                    ((TextView) overrideTime.findViewById(R.id.messageText)).setText(R.string.overwritemessage);
                    Button yesButton = overrideTime.findViewById(R.id.yesbutton);
                    yesButton.setText(R.string.replace);
                    yesButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            postRaceTime();
                            overrideTime.cancel();
                        }
                    });
                    Button noButton = overrideTime.findViewById(R.id.nobutton);
                    noButton.setText(R.string.keep);
                    noButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            overrideTime.cancel();
                        }
                    });
                }
            }
        });

        // Results button
        resultsButton = findViewById(R.id.results);
        resultsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showWebView();
                SharedPreferences prefSet = getSharedPreferences(prefString, Context.MODE_PRIVATE);
                int userID = prefSet.getInt("UserID", 0);
                String email = prefSet.getString("Email","");
                // Opens the results page of this event and race. The target page's own parameters
                // are joined with "|" inside the WebPage value, so they are not split off as
                // separate query parameters of the outer request.
                String resultsURL = "https://racehub.example/APIService.php?Action=PageLogin&ID=" + userID + "&Email=" + Uri.encode(email, "@") + "&WebPage=Event.php?EventID=" + raceEventID + "|Option=Results|RaceID=" + raceID;
                siteWebView.loadUrl(resultsURL);
            }
        });

        // Back button for Web View
        Button back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hideWebView();
            }
        });

        // Location services
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // A fix with accuracy of 50 meters or worse is dropped without touching the
                // distance or the map; for example, a fix reporting an accuracy of 65 is ignored.
                if (location.getAccuracy() < 50) {
                    // Each kept fix is appended, and the full distance and splits are recomputed
                    // before the map is redrawn, so new split markers appear in the same redraw.
                    mapPoints.add(new LatLng(location.getLatitude(), location.getLongitude()));
                    calcDistance();
                    drawPolyLine();
                }
            }
            public void onStatusChanged(String s, int i, Bundle bundle) { }
            public void onProviderEnabled(String s) { }
            // Turning GPS off at any point shows the dialog whose only way out closes this screen.
            public void onProviderDisabled(String s) {
                locationDisabled();
            }
        };

        // Location manager has GPS disabled, send alert and leave
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationDisabled();
        }

        // Check if location permission settings are enabled on Android 6+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks only when neither permission is held. The answer arrives in
            // onRequestPermissionsResult under code 13.
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                String[] permission = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
                requestPermissions(permission, 13);
            }
        }

        if (getIntent().getStringExtra("raceType").equals("Saved")) {
            loadSavedRace();
        }
    }

    /**
     * Request codes: 13 comes from onCreate, 15 from the places that stop tracking (restartRace,
     * endRace), and 20 from the places that start it (showRaceFragments, startRace). Only the
     * first result, fine location, decides. An empty result array does nothing for code 13 and
     * goes to locationDisabled for codes 15 and 20.
     */
    public void onRequestPermissionsResult(int requestCode, @NotNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {

            case 13:  // Startup app
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // App will not allow location usage
                    locationDisabled();
                }
                break;

            case 15:  // Restart or end race
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Both permissions are checked again because only the first grant result
                        // was examined.
                        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            locationManager.removeUpdates(locationListener);
                        }
                    }
                } else {
                    // App will not allow location usage
                    locationDisabled();
                }
                break;

            case 20: // Start race
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // Same steps as startRace: drop earlier fixes, then register with a 10
                            // meter minimum distance between updates.
                            mapPoints.clear();
                            locationManager.removeUpdates(locationListener);
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10, locationListener);
                        }
                    }
                } else {
                    // App will not allow location usage
                    locationDisabled();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the action button, so it brings the same restart or leave prompts as
        // the on-screen button.
        actionButton.performClick();
    }

    // Stop the race's timers and location tracking and release the sounds when the screen goes
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (raceTimer != null) {
            raceTimer.cancel();
        }
        locationManager.removeUpdates(locationListener);
        startGun.release();
        finishCheer.release();
        mileBell.release();
    }

    /**
     * Starts GPS with no minimum distance while the countdown runs, then schedules the countdown.
     * startRace later clears those fixes and registers again with a 10 meter minimum.
     */
    protected void showRaceFragments() {

        // Request user to allow location permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mapPoints.clear();
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            } else {
                String[] permission = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                // Without permission, tracking starts in the code 20 handler once the user
                // answers; the countdown goes ahead either way.
                requestPermissions(permission, 20);
            }
        } else {
            mapPoints.clear();
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }

        // Hide race information
        LinearLayout buttonPanel = findViewById(R.id.buttonpanel);
        buttonPanel.setVisibility(View.GONE);
        resultsButton.setEnabled(false);
        // Setting the label to Restart is what lets the countdown's last tick start the race.
        actionButton.setText(R.string.restart);
        countDownImage.setVisibility(View.VISIBLE);
        // Ticks fire at 0, 1000, 2000 and 3000 ms. Counter 1 shows 3, counter 2 shows 2 and
        // counter 3 shows 1; the tick with counter 4 cancels the timer and starts the race about
        // three seconds after the press.
        countDownCounter = 1;
        viewPager.setVisibility(View.VISIBLE);

        // Create a 3 second countdown before starting the run time
        final int delay = 0; // milliseconds of delay
        final int duration = 1000; // milliseconds of duration
        countDownTimer = new Timer();
        // The TimerTask runs on the timer's background thread, so each image change is posted to
        // the UI thread.
        countDownTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                if (countDownCounter == 1) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            changeCountDownImage(R.drawable.number3);
                        }
                    });
                }
                if (countDownCounter == 2) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            changeCountDownImage(R.drawable.number2);
                        }
                    });
                }
                if (countDownCounter == 3) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            changeCountDownImage(R.drawable.number1);
                        }
                    });
                }
                if (countDownCounter > 3) {
                    // Cancelled from inside its own task, so no later tick can call startRace
                    // again.
                    countDownTimer.cancel();
                    countDownTimer.purge();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // If the user restarted during the countdown, restartRace has already
                            // changed the label, so a start that was queued here is dropped.
                            if (actionButton.getText().equals("Restart")) {
                                if (startGun != null) {
                                    startGun.start();
                                }
                                startRace();
                            }
                        }
                    });
                }
                countDownCounter++;
            }
        }, delay, duration);
    }

    protected void changeCountDownImage(int image) {
        countDownImage.setImageResource(image);
    }

    /**
     * Shows a finished race from preferences. onCreate has already restored the fields and lists;
     * this restores the displayed clock and distance, the post state and the tabs, then recomputes
     * the rankings.
     */
    protected void loadSavedRace() {
        SharedPreferences prefSet = getSharedPreferences(prefString, Context.MODE_PRIVATE);
        timeValue.setText(prefSet.getString("RaceTimeValue", ""));
        distanceValue.setText(prefSet.getString("RaceDistanceValue", ""));
        // Hide race information
        LinearLayout buttonPanel = findViewById(R.id.buttonpanel);
        buttonPanel.setVisibility(View.GONE);
        resultsButton.setEnabled(false);
        actionButton.setText(R.string.myrace);
        resultsButton.setEnabled(true);
        timeValue.setTextColor(Color.parseColor("#800517"));
        distanceValue.setTextColor(Color.parseColor("#800517"));
        // A race saved before posting enables the post button again and is marked unposted, so the
        // leave prompt can still appear.
        if (prefSet.getString("RaceStatus", "").equals("RacePosted")) {
            // Race was posted, disable post button
            raceStatus = "RacePosted";
            timePosted = true;
            postButton.setEnabled(false);
        } else {
            // Race was not posted, enable post button
            raceStatus = "RaceCompleted"; // just completed race
            timePosted = false;
            postButton.setEnabled(true);
        }
        countDownImage.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        placementMenuButton.setEnabled(true);
        statsMenuButton.setEnabled(true);
        mapMenuButton.setEnabled(true);
        changeMenuOption("placement");
        // Recomputes the final stats half a second later from the restored clock text.
        lastFragmentUpdate();
    }

    /**
     * Removes every key that saveRaceData writes, plus RacePaceMileage, RaceTotalSec and
     * RaceAllPoints. UserID and Email are kept.
     */
    protected void removeRaceData() {
        SharedPreferences prefSet = getSharedPreferences(prefString, Context.MODE_PRIVATE);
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
     * Snapshot of the race for the saved path of onCreate. It is called when the race ends, after
     * the final ranking update and after a successful post, each time with the status current at
     * that moment.
     */
    protected void saveRaceData() {
        SharedPreferences prefSet = getSharedPreferences(prefString, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefSet.edit();
        prefEdit.putString("RaceStatus", raceStatus);
        prefEdit.putString("RaceImage", raceImage);
        prefEdit.putString("RaceName", raceName);
        prefEdit.putString("RaceGender", raceGender);
        prefEdit.putString("RaceTime", raceTime);
        prefEdit.putInt("RaceRegID", raceRegID);
        prefEdit.putInt("RaceBIB", raceBIB);
        prefEdit.putInt("RaceID", raceID);
        prefEdit.putInt("RaceEventID", raceEventID);
        prefEdit.putInt("RaceAge", raceAge);
        prefEdit.putString("RaceAgeCategory", raceAgeCategory);
        prefEdit.putString("RaceDistance", raceDistance);
        prefEdit.putInt("RaceMeter", raceMeter);
        prefEdit.putString("RaceFirstName", raceFirstName);
        prefEdit.putString("RaceLastName", raceLastName);
        prefEdit.putString("RaceDOB", raceDOB);
        prefEdit.putString("RaceCity", raceCity);
        prefEdit.putString("RaceState", raceState);
        // The displayed texts are saved rather than the underlying numbers, and loadSavedRace puts
        // them back unchanged.
        prefEdit.putString("RaceTimeValue", "" + timeValue.getText());
        prefEdit.putString("RaceDistanceValue", "" + distanceValue.getText());
        prefEdit.putString("RacePaceSplit", paceSplit);
        // Map data
        Gson gson = new Gson();
        String jsonPoints = gson.toJson(mapPoints);
        String jsonMiles = gson.toJson(splitMiles);
        String jsonRaces = gson.toJson(splitRaces);
        String jsonRaceData = gson.toJson(myRaceData);
        prefEdit.putString("RaceMapPoints", jsonPoints);
        prefEdit.putString("SplitMiles", jsonMiles);
        prefEdit.putString("SplitRaces", jsonRaces);
        prefEdit.putString("MyRaceData", jsonRaceData);
        prefEdit.apply();
    }

    /**
     * Returns to the pre-race screen. It is reached from the Restart dialog, which only appears
     * after showRaceFragments has created countDownTimer, so that timer is cancelled without a
     * null check; raceTimer may not exist yet, so it is checked.
     */
    protected void restartRace() {

        countDownImage.setVisibility(View.GONE);
        countDownTimer.cancel();
        countDownTimer.purge();
        viewPager.setVisibility(View.GONE);
        // A restarted run has nothing to post, so leaving afterwards asks nothing.
        timePosted = true;
        if (raceTimer != null) {
            raceTimer.cancel();
            raceTimer.purge();
        }

        // Restart times
        timeValue.setText(R.string.zerotime);
        distanceValue.setText(R.string.zeromiles);

        // Restart splits
        splitMiles.clear();
        splitRaces.clear();
        // All seven standard-distance flags are re-armed along with the mile counters, so a new
        // run records every split again.
        mile1Time = k5Time = mile5Time = k10Time = mile10Time = halfMarathonTime = marathonTime = true;
        mileCounter = 0;
        // The next mile split is again due at 1609 m and timed from 00:00:00.
        paceMileage = 1609;
        paceSplit = "00:00:00";
        distanceRan = 0.0;

        // Restart stats button
        resultsButton.setEnabled(true);
        actionButton.setText(R.string.myrace);

        // Show button panel and disable tab menu
        LinearLayout buttonPanel = findViewById(R.id.buttonpanel);
        buttonPanel.setVisibility(View.VISIBLE);
        placementMenuButton.setEnabled(false);
        statsMenuButton.setEnabled(false);
        mapMenuButton.setEnabled(false);
        placementMenuButton.setBackgroundResource(R.drawable.menubuttonlight);
        statsMenuButton.setBackgroundResource(R.drawable.menubuttonlight);
        mapMenuButton.setBackgroundResource(R.drawable.menubuttonlight);

        // Stop location tracking
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Tracking stops here. Without permission, the code 15 handler stops it once the user
            // answers.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(locationListener);
            } else {
                String[] permission = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                requestPermissions(permission, 15);
            }
        } else {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Runs on the UI thread when the countdown ends. It restarts GPS with a 10 meter minimum and
     * clears the countdown fixes, records the start instant, then updates the clock and rankings
     * once a second on a background timer.
     */
    protected void startRace() {

        // Start location tracking
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mapPoints.clear();
                locationManager.removeUpdates(locationListener);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10, locationListener);
            } else {
                String[] permission = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                requestPermissions(permission, 20);
            }
        } else {
            mapPoints.clear();
            locationManager.removeUpdates(locationListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10, locationListener);
        }

        // Must be set before the timer is scheduled, because its first tick runs immediately with
        // delay 0 and calcTotalTime reads startTime.
        startTime = new Date();
        // From here on an unposted result exists, so leaving asks first whenever this run beats
        // the earlier time.
        timePosted = false;

        // Create a timer to update the running time
        final int delay = 0; // milliseconds of delay
        final int duration = 1000; // milliseconds of duration
        raceTimer = new Timer();
        raceTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // Calculate the total running time
                int totalTime = calcTotalTime();
                // Update stats and placement fragments
                updateFragments(totalTime, distanceRan);
                //  24 hours or more stop race timer
                if (totalTime > 86399) {
                    // At 86400 seconds the HH:mm:ss clock would wrap to 00:00:00, so a run past
                    // 23:59:59 is ended with the clock text shown at that point.
                    raceTimer.cancel();
                    raceTimer.purge();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The clock text is read on the UI thread, where updateFragments' own
                            // setText runnables also run, and is passed to endRace as the final
                            // time.
                            final String raceTime = (String) timeValue.getText();
                            lastFragmentUpdate();
                            endRace(raceTime);
                        }
                    });
                }
            }
        }, delay, duration);

        // Hide countdown timer and show viewer
        countDownImage.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        placementMenuButton.setEnabled(true);
        statsMenuButton.setEnabled(true);
        mapMenuButton.setEnabled(true);
        // Opens the Placement page so the live ranking is shown first.
        changeMenuOption("placement");
        raceStatus = "RaceStarted"; // just started race
    }

    /**
     * Stops tracking, plays the cheer, enables posting and results, fixes and colors the clock
     * text, then saves. It is called from the timer's UI runnable or from calcDistance.
     */
    protected void endRace(String endTime) {

        // Stop location tracking
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(locationListener);
            } else {
                String[] permission = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                requestPermissions(permission, 15);
            }
        } else {
            locationManager.removeUpdates(locationListener);
        }

        // Play a cheer and display race placement information
        if (finishCheer != null) {
            finishCheer.start();
        }
        actionButton.setText(R.string.myrace);
        postButton.setEnabled(true);
        resultsButton.setEnabled(true);
        timeValue.setText(endTime);
        timeValue.setTextColor(Color.parseColor("#800517"));
        distanceValue.setTextColor(Color.parseColor("#800517"));

        // Save data in case app is killed
        saveRaceData();
    }

    /**
     * Posts the final ranking 500 ms later on the calling thread's Looper, so runnables already
     * queued there, such as the last clock setText from updateFragments, run first. It then marks
     * the race completed and saves.
     */
    protected void lastFragmentUpdate() {
        Handler lastUpdate = new Handler();
        lastUpdate.postDelayed(new Runnable() {
            public void run() {
                String date1 = "01/01/2000 00:00:00";  // Begin Time
                String date2 = "01/01/2000 " + timeValue.getText(); // End Time
                Date beginDateTime;
                Date endDateTime;
                try {
                    beginDateTime = fullUSDateFormat.parse(date1);
                    endDateTime = fullUSDateFormat.parse(date2);
                    // Create seconds
                    Long secDiff = TimeUnit.MILLISECONDS.toSeconds(endDateTime.getTime() - beginDateTime.getTime());
                    int secTime = secDiff.intValue();
                    // The full race length is passed rather than distanceRan, so a race ended by
                    // the 24-hour limit is still ranked over the full distance.
                    Double meters = (double) raceMeter;
                    updateFragments(secTime, meters);
                    raceStatus = "RaceCompleted";
                    // Save final results in case app is killed
                    saveRaceData();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }, 500);
    }

    // Synchronized with calcDistance: the race timer's thread and the main thread share the date formatters
    protected synchronized void updateFragments(int totalTime, Double distance) {

        // Calculate pace in meters per second
        Double myPace = 0.0;
        // Average speed in meters per second. It stays 0 until both distance and time are
        // positive; for example, 1609 m in 480 s gives about 3.35.
        if (distance > 0 && totalTime > 0) {
            myPace = distance / totalTime;
        }

        // Update time text in the timevalue section
        Calendar clockTime = new GregorianCalendar();
        // Seconds become clock text by adding them to a parsed midnight: 3725 seconds formats as
        // 01:02:05.
        String zeroTime = "00:00:00";
        try {
            clockTime.setTime(timeFormat.parse(zeroTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        clockTime.add(Calendar.SECOND, totalTime);
        final String finalTime = timeFormat.format(clockTime.getTime());

        // The clock is set on the UI thread. The stats step then computes the overall place, and
        // the placement rows are arranged around that place.
        runOnUiThread(new Runnable() {
            public void run() {
                timeValue.setText(finalTime);
            }
        });

        // Update stats fragment with final values and return place
        int myPlace = updateStatsFragment(finalTime, myPace);

        // Update placements fragment with final values
        updatePlacementFragment(myPlace, totalTime, distance);

    }

    /**
     * Ranks the runner against myRaceData by average pace in six groups: overall, same gender,
     * gender plus award category, gender plus age, gender plus state, and gender plus state plus
     * city. Each group place is the number of matching rows before the runner plus one, and each
     * total includes the runner. The results go to the stats fragment as "place/total" strings,
     * and the overall place is returned.
     */
    protected int updateStatsFragment(String totalTime, Double myPace) {

        int placements = 0;
        int genders = 0;
        int ages = 0;
        int categorys = 0;
        int states = 0;
        int cities = 0;
        int myPlace = 0;
        int myGender = 0;
        int myAge = 0;
        int myCategory = 0;
        int myState = 0;
        int myCity = 0;

        // Look through all the race rows
        for (int i = 0; i < myRaceData.size(); i++) {
            // placements counts the rows seen and gets one extra when the runner is slotted in, so
            // it ends as the number of rows plus one.
            placements++;
            Double otherPaceRan = 0.0;
            String date1 = "01/01/2000 00:00:00";
            // A finisher's gun time becomes a pace over the race length: 5000 m in 00:25:00 (1500
            // s) is 3.33 m/s. If parsing fails, the pace stays 0 and the runner ranks ahead of
            // that row.
            String date2 = "01/01/2000 " + myRaceData.get(i).getRacerGunTime();
            Date beginDateTime;
            Date endDateTime;
            try {
                beginDateTime = fullUSDateFormat.parse(date1);
                endDateTime = fullUSDateFormat.parse(date2);
                Long secDiff = TimeUnit.MILLISECONDS.toSeconds(endDateTime.getTime() - beginDateTime.getTime());
                otherPaceRan = raceMeter / secDiff.doubleValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Get Overall Place (if myPlace is greater than 0 this is overall place)
            if (myPace > otherPaceRan && myPlace == 0) {
                myPlace = placements;
                placements++;
            }
            // Get Gender Place
            if (myRaceData.get(i).getRacerGender().equals(raceGender)) {
                genders++;
                if (myPlace > 0 && myGender == 0) {
                    myGender = genders;
                    genders++;
                }
            }
            // Get Age Category Place
            if (myRaceData.get(i).getRacerGender().equals(raceGender) && myRaceData.get(i).getRacerAwardCategory().equals(raceAgeCategory)) {
                categorys++;
                if (myPlace > 0 && myCategory == 0) {
                    myCategory = categorys;
                    categorys++;
                }
            }
            // Get Age Place
            if (myRaceData.get(i).getRacerGender().equals(raceGender) && myRaceData.get(i).getRacerAge().equals("" + raceAge)) {
                ages++;
                if (myPlace > 0 && myAge == 0) {
                    myAge = ages;
                    ages++;
                }
            }
            // Get State Place
            if (myRaceData.get(i).getRacerGender().equals(raceGender) && myRaceData.get(i).getRacerState().equals(raceState)) {
                states++;
                if (myPlace > 0 && myState == 0) {
                    myState = states;
                    states++;
                }
            }
            // Get City Place
            if (myRaceData.get(i).getRacerGender().equals(raceGender) && myRaceData.get(i).getRacerState().equals(raceState) &&
                    myRaceData.get(i).getRacerCity().equals(raceCity)) {
                cities++;
                if (myPlace > 0 && myCity == 0) {
                    myCity = cities;
                    cities++;
                }
            }
        }

        // A ranking still 0 at the end had no one behind the runner: the runner is last there, and counted
        if (myPlace == 0) {myPlace = ++placements;}
        if (myGender == 0) {myGender = ++genders;}
        if (myAge == 0) {myAge = ++ages;}
        if (myCategory == 0) {myCategory = ++categorys;}
        if (myState == 0) {myState = ++states;}
        if (myCity == 0) {myCity = ++cities;}

        // Default all stats at minimum to 1 for output display logic.
        if (placements == 0) {placements = 1;}
        if (genders == 0) {genders = 1;}
        if (categorys == 0) {categorys = 1;}
        if (ages == 0) {ages = 1;}
        if (states == 0) {states = 1;}
        if (cities == 0) {cities = 1;}
        if (myGender == 0) {myGender = 1;}
        if (myCategory == 0) {myCategory = 1;}
        if (myAge == 0) {myAge = 1;}
        if (myState == 0) {myState = 1;}
        if (myCity == 0) {myCity = 1;}

        // Update Fragment
        String raceGenderFull;
        // Any gender code other than "M" is labelled Female.
        if (raceGender.equals("M")) {
            raceGenderFull = "Male";
        } else {
            raceGenderFull = "Female";
        }

        // Calculate final racing mile pace in MM:SS format
        String paceFormatString = "";
        Calendar paceCalendar = new GregorianCalendar();
        try {
            // Mile pace in seconds is 1609 divided by meters per second, rounded: 3.35 m/s gives
            // 480 s, shown as 08:00. Values under 3599 use mm:ss and larger ones use HH:mm:ss;
            // with no pace yet, it shows 00:00.
            int runPaceSec = myPace > 0 ? (int) Math.round(1609 / myPace) : 0;
            Date paceDate = fullUSDateFormat.parse("01/01/2000 00:00:00");
            paceCalendar.setTime(paceDate);
            paceCalendar.add(Calendar.SECOND, runPaceSec);
            if (runPaceSec < 3599) {
                paceFormatString = smallTimeFormat.format(paceCalendar.getTime());
            } else {
                paceFormatString = timeFormat.format(paceCalendar.getTime());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        final String finalTime = totalTime;
        final String finalName = raceFirstName + " " + raceLastName;
        final String finalGender = "  Overall " + raceGenderFull;
        final String finalAgeCategory = "  " + raceGenderFull + " " + raceAgeCategory;
        final String finalAge = "  " + raceGenderFull + " Age " + raceAge;
        final String finalState = "  " + raceGenderFull + " in " + raceState;
        final String finalCity = "  " + raceGenderFull + " in " + raceCity + ", " + raceState;
        final String finalPaceValue = paceFormatString;
        // Each value is the place over the total, for example "3/4" in the pace example above.
        final String finalPlaceValue = myPlace + "/" + placements;
        final String finalGenderValue = myGender + "/" + genders;
        final String finalAgeCategoryValue = myCategory + "/" + categorys;
        final String finalAgeValue = myAge + "/" + ages;
        final String finalStateValue = myState + "/" + states;
        final String finalCityValue = myCity + "/" + cities;

        // The fragment setters touch views, so they run on the UI thread. The labels are fixed
        // text; only the values change from call to call.
        runOnUiThread(new Runnable() {
            public void run() {
                statsFragment.setStatsName(finalName);
                statsFragment.setStatsDuration(finalTime);
                statsFragment.setStatsPace("  Mile Pace");
                statsFragment.setStatsPlace("  Overall Place");
                statsFragment.setStatsGender(finalGender);
                statsFragment.setStatsAgeCategory(finalAgeCategory);
                statsFragment.setStatsAge(finalAge);
                statsFragment.setStatsState(finalState);
                statsFragment.setStatsCity(finalCity);
                statsFragment.setStatsPaceValue(finalPaceValue);
                statsFragment.setStatsPlaceValue(finalPlaceValue);
                statsFragment.setStatsGenderValue(finalGenderValue);
                statsFragment.setStatsAgeCategoryValue(finalAgeCategoryValue);
                statsFragment.setStatsAgeValue(finalAgeValue);
                statsFragment.setStatsStateValue(finalStateValue);
                statsFragment.setStatsCityValue(finalCityValue);
            }
        });

        // Return user place in the race
        return myPlace;
    }

    /**
     * Fills seven rows around the runner. The runner's row grows with place, from row 1 at first
     * place to row 4 mid-field, and moves down to rows 5 to 7 near the end of the list, so the
     * other rows hold real racers. Each row gets place text, whether that racer is ahead, whether
     * they share the runner's gender and category, the seconds gap from calcRunPace, a name and a
     * gender.
     */
    protected void updatePlacementFragment(int myPlace, int totalTime, Double distance) {

        // Values for the 7 placement rows
        String placeText1 = "";
        String placeText2 = "";
        String placeText3 = "";
        String placeText4 = "";
        String placeText5 = "";
        String placeText6 = "";
        String placeText7 = "";
        // The defaults describe an empty row: marked ahead, not in the runner's category, no text,
        // and gender "O".
        Boolean ahead1 = true;
        Boolean ahead2 = true;
        Boolean ahead3 = true;
        Boolean ahead4 = true;
        Boolean ahead5 = true;
        Boolean ahead6 = true;
        Boolean ahead7 = true;
        Boolean sameCat1 = false;
        Boolean sameCat2 = false;
        Boolean sameCat3 = false;
        Boolean sameCat4 = false;
        Boolean sameCat5 = false;
        Boolean sameCat6 = false;
        Boolean sameCat7 = false;
        String seconds1 = "";
        String seconds2 = "";
        String seconds3 = "";
        String seconds4 = "";
        String seconds5 = "";
        String seconds6 = "";
        String seconds7 = "";
        String name1 = "";
        String name2 = "";
        String name3 = "";
        String name4 = "";
        String name5 = "";
        String name6 = "";
        String name7 = "";
        String gender1 = "O";
        String gender2 = "O";
        String gender3 = "O";
        String gender4 = "O";
        String gender5 = "O";
        String gender6 = "O";
        String gender7 = "O";

        // Check size of arrayList and place user at proper position and populate correctly
        if (myPlace == 1) {
            placeText1 = Integer.toString(myPlace);
            ahead1 = false;
            sameCat1 = true;
            name1 = raceFirstName + " " + raceLastName;
            gender1 = raceGender;
            // Other places after my place
            if (myRaceData.size() > (myPlace-1)) {
                placeText2 = Integer.toString(myPlace+1);
                ahead2 = false;
                // The gap is the seconds between where this racer would be at the runner's current
                // distance and the runner's elapsed time.
                seconds2 = calcRunPace(myRaceData.get(myPlace-1).getRacerGunTime(), totalTime, distance);
                name2 = myRaceData.get(myPlace-1).getRacerName();
                gender2 = myRaceData.get(myPlace-1).getRacerGender();
                if (raceAgeCategory.equals(myRaceData.get(myPlace-1).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-1).getRacerGender())) {
                    sameCat2 = true;
                }
            }
            if (myRaceData.size() > myPlace) {
                placeText3 = Integer.toString(myPlace+2);
                ahead3 = false;
                seconds3 = calcRunPace(myRaceData.get(myPlace).getRacerGunTime(), totalTime, distance);
                name3 = myRaceData.get(myPlace).getRacerName();
                gender3 = myRaceData.get(myPlace).getRacerGender();
                if (raceAgeCategory.equals(myRaceData.get(myPlace).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace).getRacerGender())) {
                    sameCat3 = true;
                }
            }
            if (myRaceData.size() > (myPlace+1)) {
                placeText4 = Integer.toString(myPlace+3);
                ahead4 = false;
                seconds4 = calcRunPace(myRaceData.get(myPlace+1).getRacerGunTime(), totalTime, distance);
                name4 = myRaceData.get(myPlace+1).getRacerName();
                gender4 = myRaceData.get(myPlace+1).getRacerGender();
                if (raceAgeCategory.equals(myRaceData.get(myPlace+1).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace+1).getRacerGender())) {
                    sameCat4 = true;
                }
            }
            if (myRaceData.size() > (myPlace+2)) {
                placeText5 = Integer.toString(myPlace+4);
                ahead5 = false;
                seconds5 = calcRunPace(myRaceData.get(myPlace+2).getRacerGunTime(), totalTime, distance);
                name5 = myRaceData.get(myPlace+2).getRacerName();
                gender5 = myRaceData.get(myPlace+2).getRacerGender();
                if (raceAgeCategory.equals(myRaceData.get(myPlace+2).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace+2).getRacerGender())) {
                    sameCat5 = true;
                }
            }
            if (myRaceData.size() > (myPlace+3)) {
                placeText6 = Integer.toString(myPlace+5);
                ahead6 = false;
                seconds6 = calcRunPace(myRaceData.get(myPlace+3).getRacerGunTime(), totalTime, distance);
                name6 = myRaceData.get(myPlace+3).getRacerName();
                gender6 = myRaceData.get(myPlace+3).getRacerGender();
                if (raceAgeCategory.equals(myRaceData.get(myPlace+3).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace+3).getRacerGender())) {
                    sameCat6 = true;
                }
            }
            if (myRaceData.size() > (myPlace+4)) {
                placeText7 = Integer.toString(myPlace+6);
                ahead7 = false;
                seconds7 = calcRunPace(myRaceData.get(myPlace+4).getRacerGunTime(), totalTime, distance);
                name7 = myRaceData.get(myPlace+4).getRacerName();
                gender7 = myRaceData.get(myPlace+4).getRacerGender();
                if (raceAgeCategory.equals(myRaceData.get(myPlace+4).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace+4).getRacerGender())) {
                    sameCat7 = true;
                }
            }
        }
        // Second place: index 0 is ahead in row 1, the runner is row 2, and indexes 1 to 5 fill
        // rows 3 to 7 when present.
        if (myPlace == 2) {
            // Other places before my place
            placeText1 = Integer.toString(myPlace-1);
            ahead1 = true;
            seconds1 = calcRunPace(myRaceData.get(myPlace-2).getRacerGunTime(), totalTime, distance);
            name1 = myRaceData.get(myPlace-2).getRacerName();
            gender1 = myRaceData.get(myPlace-2).getRacerGender();
            if (raceAgeCategory.equals(myRaceData.get(myPlace-2).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-2).getRacerGender())) {
                sameCat1 = true;
            }
            placeText2 = Integer.toString(myPlace);
            ahead2 = false;
            sameCat2 = true;
            name2 = raceFirstName + " " + raceLastName;
            gender2 = raceGender;
            // Other places after my place
            if (myRaceData.size() > (myPlace-1)) {
                placeText3 = Integer.toString(myPlace+1);
                ahead3 = false;
                seconds3 = calcRunPace(myRaceData.get(myPlace-1).getRacerGunTime(), totalTime, distance);
                name3 = myRaceData.get(myPlace-1).getRacerName();
                gender3 = myRaceData.get(myPlace-1).getRacerGender();
                if (raceAgeCategory.equals(myRaceData.get(myPlace-1).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-1).getRacerGender())) {
                    sameCat3 = true;
                }
            }
            if (myRaceData.size() > myPlace) {
                placeText4 = Integer.toString(myPlace+2);
                ahead4 = false;
                seconds4 = calcRunPace(myRaceData.get(myPlace).getRacerGunTime(), totalTime, distance);
                name4 = myRaceData.get(myPlace).getRacerName();
                gender4 = myRaceData.get(myPlace).getRacerGender();
                if (raceAgeCategory.equals(myRaceData.get(myPlace).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace).getRacerGender())) {
                    sameCat4 = true;
                }
            }
            if (myRaceData.size() > (myPlace+1)) {
                placeText5 = Integer.toString(myPlace+3);
                ahead5 = false;
                seconds5 = calcRunPace(myRaceData.get(myPlace+1).getRacerGunTime(), totalTime, distance);
                name5 = myRaceData.get(myPlace+1).getRacerName();
                gender5 = myRaceData.get(myPlace+1).getRacerGender();
                if (raceAgeCategory.equals(myRaceData.get(myPlace+1).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace+1).getRacerGender())) {
                    sameCat5 = true;
                }
            }
            if (myRaceData.size() > (myPlace+2)) {
                placeText6 = Integer.toString(myPlace+4);
                ahead6 = false;
                seconds6 = calcRunPace(myRaceData.get(myPlace+2).getRacerGunTime(), totalTime, distance);
                name6 = myRaceData.get(myPlace+2).getRacerName();
                gender6 = myRaceData.get(myPlace+2).getRacerGender();
                if (raceAgeCategory.equals(myRaceData.get(myPlace+2).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace+2).getRacerGender())) {
                    sameCat6 = true;
                }
            }
            if (myRaceData.size() > (myPlace+3)) {
                placeText7 = Integer.toString(myPlace+5);
                ahead7 = false;
                seconds7 = calcRunPace(myRaceData.get(myPlace+3).getRacerGunTime(), totalTime, distance);
                name7 = myRaceData.get(myPlace+3).getRacerName();
                gender7 = myRaceData.get(myPlace+3).getRacerGender();
                if (raceAgeCategory.equals(myRaceData.get(myPlace+3).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace+3).getRacerGender())) {
                    sameCat7 = true;
                }
            }
        }
        // Third place: indexes 0 and 1 fill rows 1 and 2, the runner is row 3, and indexes 2 to 5
        // fill rows 4 to 7 when present.
        if (myPlace == 3) {
            // Other places before my place
            placeText1 = Integer.toString(myPlace-2);
            ahead1 = true;
            seconds1 = calcRunPace(myRaceData.get(myPlace-3).getRacerGunTime(), totalTime, distance);
            name1 = myRaceData.get(myPlace-3).getRacerName();
            gender1 = myRaceData.get(myPlace-3).getRacerGender();
            if (raceAgeCategory.equals(myRaceData.get(myPlace-3).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-3).getRacerGender())) {
                sameCat1 = true;
            }
            placeText2 = Integer.toString(myPlace-1);
            ahead2 = true;
            seconds2 = calcRunPace(myRaceData.get(myPlace-2).getRacerGunTime(), totalTime, distance);
            name2 = myRaceData.get(myPlace-2).getRacerName();
            gender2 = myRaceData.get(myPlace-2).getRacerGender();
            if (raceAgeCategory.equals(myRaceData.get(myPlace-2).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-2).getRacerGender())) {
                sameCat2 = true;
            }
            placeText3 = Integer.toString(myPlace);
            ahead3 = false;
            sameCat3 = true;
            name3 = raceFirstName + " " + raceLastName;
            gender3 = raceGender;
            // Other places after my place
            if (myRaceData.size() > (myPlace-1)) {
                placeText4 = Integer.toString(myPlace+1);
                ahead4 = false;
                seconds4 = calcRunPace(myRaceData.get(myPlace-1).getRacerGunTime(), totalTime, distance);
                name4 = myRaceData.get(myPlace-1).getRacerName();
                gender4 = myRaceData.get(myPlace-1).getRacerGender();
                if (raceAgeCategory.equals(myRaceData.get(myPlace-1).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-1).getRacerGender())) {
                    sameCat4 = true;
                }
            }
            if (myRaceData.size() > myPlace) {
                placeText5 = Integer.toString(myPlace+2);
                ahead5 = false;
                seconds5 = calcRunPace(myRaceData.get(myPlace).getRacerGunTime(), totalTime, distance);
                name5 = myRaceData.get(myPlace).getRacerName();
                gender5 = myRaceData.get(myPlace).getRacerGender();
                if (raceAgeCategory.equals(myRaceData.get(myPlace).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace).getRacerGender())) {
                    sameCat5 = true;
                }
            }
            if (myRaceData.size() > (myPlace+1)) {
                placeText6 = Integer.toString(myPlace+3);
                ahead6 = false;
                seconds6 = calcRunPace(myRaceData.get(myPlace+1).getRacerGunTime(), totalTime, distance);
                name6 = myRaceData.get(myPlace+1).getRacerName();
                gender6 = myRaceData.get(myPlace+1).getRacerGender();
                if (raceAgeCategory.equals(myRaceData.get(myPlace+1).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace+1).getRacerGender())) {
                    sameCat6 = true;
                }
            }
            if (myRaceData.size() > (myPlace+2)) {
                placeText7 = Integer.toString(myPlace+4);
                ahead7 = false;
                seconds7 = calcRunPace(myRaceData.get(myPlace+2).getRacerGunTime(), totalTime, distance);
                name7 = myRaceData.get(myPlace+2).getRacerName();
                gender7 = myRaceData.get(myPlace+2).getRacerGender();
                if (raceAgeCategory.equals(myRaceData.get(myPlace+2).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace+2).getRacerGender())) {
                    sameCat7 = true;
                }
            }
        }
        // Because && binds tighter than ||, this matches place 4, or any place above 3 with at
        // least three racers behind (place <= size-2). Rows 1 to 3 hold the three racers ahead,
        // the runner is row 4, and up to three racers behind fill rows 5 to 7. For example, with
        // 10 rows and place 8, indexes 4, 5 and 6 are above and 7, 8 and 9 below.
        if ((myPlace == 4) || (myPlace > 3) && (myPlace <= (myRaceData.size()-2))) {
            // Other places before my place
            placeText1 = Integer.toString(myPlace-3);
            ahead1 = true;
            seconds1 = calcRunPace(myRaceData.get(myPlace-4).getRacerGunTime(), totalTime, distance);
            name1 = myRaceData.get(myPlace-4).getRacerName();
            gender1 = myRaceData.get(myPlace-4).getRacerGender();
            if (raceAgeCategory.equals(myRaceData.get(myPlace-4).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-4).getRacerGender())) {
                sameCat1 = true;
            }
            placeText2 = Integer.toString(myPlace-2);
            ahead2 = true;
            seconds2 = calcRunPace(myRaceData.get(myPlace-3).getRacerGunTime(), totalTime, distance);
            name2 = myRaceData.get(myPlace-3).getRacerName();
            gender2 = myRaceData.get(myPlace-3).getRacerGender();
            if (raceAgeCategory.equals(myRaceData.get(myPlace-3).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-3).getRacerGender())) {
                sameCat2 = true;
            }
            placeText3 = Integer.toString(myPlace-1);
            ahead3 = true;
            seconds3 = calcRunPace(myRaceData.get(myPlace-2).getRacerGunTime(), totalTime, distance);
            name3 = myRaceData.get(myPlace-2).getRacerName();
            gender3 = myRaceData.get(myPlace-2).getRacerGender();
            if (raceAgeCategory.equals(myRaceData.get(myPlace-2).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-2).getRacerGender())) {
                sameCat3 = true;
            }
            placeText4 = Integer.toString(myPlace);
            ahead4 = false;
            sameCat4 = true;
            name4 = raceFirstName + " " + raceLastName;
            gender4 = raceGender;
            // Other places after my place
            if (myRaceData.size() > (myPlace-1)) {
                placeText5 = Integer.toString(myPlace+1);
                ahead5 = false;
                seconds5 = calcRunPace(myRaceData.get(myPlace-1).getRacerGunTime(), totalTime, distance);
                name5 = myRaceData.get(myPlace-1).getRacerName();
                gender5 = myRaceData.get(myPlace-1).getRacerGender();
                if (raceAgeCategory.equals(myRaceData.get(myPlace-1).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-1).getRacerGender())) {
                    sameCat5 = true;
                }
            }
            if (myRaceData.size() > myPlace) {
                placeText6 = Integer.toString(myPlace+2);
                ahead6 = false;
                seconds6 = calcRunPace(myRaceData.get(myPlace).getRacerGunTime(), totalTime, distance);
                name6 = myRaceData.get(myPlace).getRacerName();
                gender6 = myRaceData.get(myPlace).getRacerGender();
                if (raceAgeCategory.equals(myRaceData.get(myPlace).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace).getRacerGender())) {
                    sameCat6 = true;
                }
            }
            if (myRaceData.size() > (myPlace+1)) {
                placeText7 = Integer.toString(myPlace+3);
                ahead7 = false;
                seconds7 = calcRunPace(myRaceData.get(myPlace+1).getRacerGunTime(), totalTime, distance);
                name7 = myRaceData.get(myPlace+1).getRacerName();
                gender7 = myRaceData.get(myPlace+1).getRacerGender();
                if (raceAgeCategory.equals(myRaceData.get(myPlace+1).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace+1).getRacerGender())) {
                    sameCat7 = true;
                }
            }
        }
        // Matches a place above 4 with exactly two racers behind (place == size-1), or place 5 in
        // a list of at most five rows. Four racers ahead fill rows 1 to 4, the runner is row 5,
        // and any racers behind go in rows 6 and 7.
        if ((myPlace > 4) && (myPlace == (myRaceData.size()-1)) || (myPlace == 5) && (myRaceData.size() <= 5)) {
            // Other places before my place
            placeText1 = Integer.toString(myPlace-4);
            ahead1 = true;
            seconds1 = calcRunPace(myRaceData.get(myPlace-5).getRacerGunTime(), totalTime, distance);
            name1 = myRaceData.get(myPlace-5).getRacerName();
            gender1 = myRaceData.get(myPlace-5).getRacerGender();
            if (raceAgeCategory.equals(myRaceData.get(myPlace-5).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-5).getRacerGender())) {
                sameCat1 = true;
            }
            placeText2 = Integer.toString(myPlace-3);
            ahead2 = true;
            seconds2 = calcRunPace(myRaceData.get(myPlace-4).getRacerGunTime(), totalTime, distance);
            name2 = myRaceData.get(myPlace-4).getRacerName();
            gender2 = myRaceData.get(myPlace-4).getRacerGender();
            if (raceAgeCategory.equals(myRaceData.get(myPlace-4).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-4).getRacerGender())) {
                sameCat2 = true;
            }
            placeText3 = Integer.toString(myPlace-2);
            ahead3 = true;
            seconds3 = calcRunPace(myRaceData.get(myPlace-3).getRacerGunTime(), totalTime, distance);
            name3 = myRaceData.get(myPlace-3).getRacerName();
            gender3 = myRaceData.get(myPlace-3).getRacerGender();
            if (raceAgeCategory.equals(myRaceData.get(myPlace-3).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-3).getRacerGender())) {
                sameCat3 = true;
            }
            placeText4 = Integer.toString(myPlace-1);
            ahead4 = true;
            seconds4 = calcRunPace(myRaceData.get(myPlace-2).getRacerGunTime(), totalTime, distance);
            name4 = myRaceData.get(myPlace-2).getRacerName();
            gender4 = myRaceData.get(myPlace-2).getRacerGender();
            if (raceAgeCategory.equals(myRaceData.get(myPlace-2).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-2).getRacerGender())) {
                sameCat4 = true;
            }
            placeText5 = Integer.toString(myPlace);
            ahead5 = false;
            sameCat5 = true;
            name5 = raceFirstName + " " + raceLastName;
            gender5 = raceGender;
            // Other places after my place
            if (myRaceData.size() > (myPlace-1)) {
                placeText6 = Integer.toString(myPlace+1);
                ahead6 = false;
                seconds6 = calcRunPace(myRaceData.get(myPlace-1).getRacerGunTime(), totalTime, distance);
                name6 = myRaceData.get(myPlace-1).getRacerName();
                gender6 = myRaceData.get(myPlace-1).getRacerGender();
                if (raceAgeCategory.equals(myRaceData.get(myPlace-1).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-1).getRacerGender())) {
                    sameCat6 = true;
                }
            }
            if (myRaceData.size() > myPlace) {
                placeText7 = Integer.toString(myPlace+2);
                ahead7 = false;
                seconds7 = calcRunPace(myRaceData.get(myPlace).getRacerGunTime(), totalTime, distance);
                name7 = myRaceData.get(myPlace).getRacerName();
                gender7 = myRaceData.get(myPlace).getRacerGender();
                if (raceAgeCategory.equals(myRaceData.get(myPlace).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace).getRacerGender())) {
                    sameCat7 = true;
                }
            }
        }
        // Matches a place above 5 with one racer behind (place == size), or place 6 with at most
        // five rows. Five racers ahead fill rows 1 to 5, the runner is row 6, and row 7 holds the
        // racer behind when there is one.
        if ((myPlace > 5) && (myPlace == myRaceData.size()) || (myPlace == 6) && (myRaceData.size() <= 5)) {
            // Other places before my place
            placeText1 = Integer.toString(myPlace-5);
            ahead1 = true;
            seconds1 = calcRunPace(myRaceData.get(myPlace-6).getRacerGunTime(), totalTime, distance);
            name1 = myRaceData.get(myPlace-6).getRacerName();
            gender1 = myRaceData.get(myPlace-6).getRacerGender();
            if (raceAgeCategory.equals(myRaceData.get(myPlace-6).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-6).getRacerGender())) {
                sameCat1 = true;
            }
            placeText2 = Integer.toString(myPlace-4);
            ahead2 = true;
            seconds2 = calcRunPace(myRaceData.get(myPlace-5).getRacerGunTime(), totalTime, distance);
            name2 = myRaceData.get(myPlace-5).getRacerName();
            gender2 = myRaceData.get(myPlace-5).getRacerGender();
            if (raceAgeCategory.equals(myRaceData.get(myPlace-5).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-5).getRacerGender())) {
                sameCat2 = true;
            }
            placeText3 = Integer.toString(myPlace-3);
            ahead3 = true;
            seconds3 = calcRunPace(myRaceData.get(myPlace-4).getRacerGunTime(), totalTime, distance);
            name3 = myRaceData.get(myPlace-4).getRacerName();
            gender3 = myRaceData.get(myPlace-4).getRacerGender();
            if (raceAgeCategory.equals(myRaceData.get(myPlace-4).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-4).getRacerGender())) {
                sameCat3 = true;
            }
            placeText4 = Integer.toString(myPlace-2);
            ahead4 = true;
            seconds4 = calcRunPace(myRaceData.get(myPlace-3).getRacerGunTime(), totalTime, distance);
            name4 = myRaceData.get(myPlace-3).getRacerName();
            gender4 = myRaceData.get(myPlace-3).getRacerGender();
            if (raceAgeCategory.equals(myRaceData.get(myPlace-3).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-3).getRacerGender())) {
                sameCat4 = true;
            }
            placeText5 = Integer.toString(myPlace-1);
            ahead5 = true;
            seconds5 = calcRunPace(myRaceData.get(myPlace-2).getRacerGunTime(), totalTime, distance);
            name5 = myRaceData.get(myPlace-2).getRacerName();
            gender5 = myRaceData.get(myPlace-2).getRacerGender();
            if (raceAgeCategory.equals(myRaceData.get(myPlace-2).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-2).getRacerGender())) {
                sameCat5 = true;
            }
            placeText6 = Integer.toString(myPlace);
            ahead6 = false;
            sameCat6 = true;
            name6 = raceFirstName + " " + raceLastName;
            gender6 = raceGender;
            // Other places after my place
            if (myRaceData.size() > (myPlace-1)) {
                placeText7 = Integer.toString(myPlace+1);
                ahead7 = false;
                seconds7 = calcRunPace(myRaceData.get(myPlace-1).getRacerGunTime(), totalTime, distance);
                name7 = myRaceData.get(myPlace-1).getRacerName();
                gender7 = myRaceData.get(myPlace-1).getRacerGender();
                if (raceAgeCategory.equals(myRaceData.get(myPlace-1).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-1).getRacerGender())) {
                    sameCat7 = true;
                }
            }
        }
        // Matches last place beyond 6 (place == size+1): six racers ahead fill rows 1 to 6 and the
        // runner is row 7. When more than one block matches, the later block's assignments replace
        // the earlier ones.
        if ((myPlace > 6) && (myPlace == (myRaceData.size()+1))) {
            // Other places before my place
            placeText1 = Integer.toString(myPlace-6);
            ahead1 = true;
            seconds1 = calcRunPace(myRaceData.get(myPlace-7).getRacerGunTime(), totalTime, distance);
            name1 = myRaceData.get(myPlace-7).getRacerName();
            gender1 = myRaceData.get(myPlace-7).getRacerGender();
            if (raceAgeCategory.equals(myRaceData.get(myPlace-7).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-7).getRacerGender())) {
                sameCat1 = true;
            }
            placeText2 = Integer.toString(myPlace-5);
            ahead2 = true;
            seconds2 = calcRunPace(myRaceData.get(myPlace-6).getRacerGunTime(), totalTime, distance);
            name2 = myRaceData.get(myPlace-6).getRacerName();
            gender2 = myRaceData.get(myPlace-6).getRacerGender();
            if (raceAgeCategory.equals(myRaceData.get(myPlace-6).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-6).getRacerGender())) {
                sameCat2 = true;
            }
            placeText3 = Integer.toString(myPlace-4);
            ahead3 = true;
            seconds3 = calcRunPace(myRaceData.get(myPlace-5).getRacerGunTime(), totalTime, distance);
            name3 = myRaceData.get(myPlace-5).getRacerName();
            gender3 = myRaceData.get(myPlace-5).getRacerGender();
            if (raceAgeCategory.equals(myRaceData.get(myPlace-5).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-5).getRacerGender())) {
                sameCat3 = true;
            }
            placeText4 = Integer.toString(myPlace-3);
            ahead4 = true;
            seconds4 = calcRunPace(myRaceData.get(myPlace-4).getRacerGunTime(), totalTime, distance);
            name4 = myRaceData.get(myPlace-4).getRacerName();
            gender4 = myRaceData.get(myPlace-4).getRacerGender();
            if (raceAgeCategory.equals(myRaceData.get(myPlace-4).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-4).getRacerGender())) {
                sameCat4 = true;
            }
            placeText5 = Integer.toString(myPlace-2);
            ahead5 = true;
            seconds5 = calcRunPace(myRaceData.get(myPlace-3).getRacerGunTime(), totalTime, distance);
            name5 = myRaceData.get(myPlace-3).getRacerName();
            gender5 = myRaceData.get(myPlace-3).getRacerGender();
            if (raceAgeCategory.equals(myRaceData.get(myPlace-3).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-3).getRacerGender())) {
                sameCat5 = true;
            }
            placeText6 = Integer.toString(myPlace-1);
            ahead6 = true;
            seconds6 = calcRunPace(myRaceData.get(myPlace-2).getRacerGunTime(), totalTime, distance);
            name6 = myRaceData.get(myPlace-2).getRacerName();
            gender6 = myRaceData.get(myPlace-2).getRacerGender();
            if (raceAgeCategory.equals(myRaceData.get(myPlace-2).getRacerAwardCategory()) && raceGender.equals(myRaceData.get(myPlace-2).getRacerGender())) {
                sameCat6 = true;
            }
            placeText7 = Integer.toString(myPlace);
            ahead7 = false;
            sameCat7 = true;
            name7 = raceFirstName + " " + raceLastName;
            gender7 = raceGender;
        }

        // The values are copied into finals because the anonymous Runnable may only capture
        // effectively final locals, and the row variables above are reassigned.
        final String finalPlaceText1 = placeText1;
        final String finalPlaceText2 = placeText2;
        final String finalPlaceText3 = placeText3;
        final String finalPlaceText4 = placeText4;
        final String finalPlaceText5 = placeText5;
        final String finalPlaceText6 = placeText6;
        final String finalPlaceText7 = placeText7;
        final Boolean finalAhead1 = ahead1;
        final Boolean finalAhead2 = ahead2;
        final Boolean finalAhead3 = ahead3;
        final Boolean finalAhead4 = ahead4;
        final Boolean finalAhead5 = ahead5;
        final Boolean finalAhead6 = ahead6;
        final Boolean finalAhead7 = ahead7;
        final Boolean finalSameCat1 = sameCat1;
        final Boolean finalSameCat2 = sameCat2;
        final Boolean finalSameCat3 = sameCat3;
        final Boolean finalSameCat4 = sameCat4;
        final Boolean finalSameCat5 = sameCat5;
        final Boolean finalSameCat6 = sameCat6;
        final Boolean finalSameCat7 = sameCat7;
        final String finalSeconds1 = seconds1;
        final String finalSeconds2 = seconds2;
        final String finalSeconds3 = seconds3;
        final String finalSeconds4 = seconds4;
        final String finalSeconds5 = seconds5;
        final String finalSeconds6 = seconds6;
        final String finalSeconds7 = seconds7;
        final String finalName1 = name1;
        final String finalName2 = name2;
        final String finalName3 = name3;
        final String finalName4 = name4;
        final String finalName5 = name5;
        final String finalName6 = name6;
        final String finalName7 = name7;
        final String finalGender1 = gender1;
        final String finalGender2 = gender2;
        final String finalGender3 = gender3;
        final String finalGender4 = gender4;
        final String finalGender5 = gender5;
        final String finalGender6 = gender6;
        final String finalGender7 = gender7;

        runOnUiThread(new Runnable() {
            public void run() {
                placementFragment.setPlacementPosition1(finalPlaceText1, finalAhead1, finalSameCat1, finalSeconds1, finalName1, finalGender1);
                placementFragment.setPlacementPosition2(finalPlaceText2, finalAhead2, finalSameCat2, finalSeconds2, finalName2, finalGender2);
                placementFragment.setPlacementPosition3(finalPlaceText3, finalAhead3, finalSameCat3, finalSeconds3, finalName3, finalGender3);
                placementFragment.setPlacementPosition4(finalPlaceText4, finalAhead4, finalSameCat4, finalSeconds4, finalName4, finalGender4);
                placementFragment.setPlacementPosition5(finalPlaceText5, finalAhead5, finalSameCat5, finalSeconds5, finalName5, finalGender5);
                placementFragment.setPlacementPosition6(finalPlaceText6, finalAhead6, finalSameCat6, finalSeconds6, finalName6, finalGender6);
                placementFragment.setPlacementPosition7(finalPlaceText7, finalAhead7, finalSameCat7, finalSeconds7, finalName7, finalGender7);
            }
        });
    }

    /**
     * Whole seconds since startTime, truncated, so 2.9 s of running counts as 2. startRace must
     * have set startTime first.
     */
    protected int calcTotalTime() {
        Date nowTime = new Date();
        // Calculate the total run time
        Long diffSec = TimeUnit.MILLISECONDS.toSeconds(nowTime.getTime() - startTime.getTime());
        return diffSec.intValue();
    }

    /**
     * Projected gap to another finisher. Their pace is raceMeter over their gun time, the time
     * they would need for the runner's current distance is distance / pace, and the gap is that
     * time minus the runner's elapsed seconds. For example, 5000 m in 1500 s with the runner at
     * 1000 m after 290 s gives 1000 / 3.333 = 300, a gap of 10, returned as "10" plus three
     * spaces. The sign is dropped, since the row's ahead flag carries the direction, and a parse
     * failure returns an empty string.
     */
    protected String calcRunPace(String time, int totalTime, Double distance) {
        String timeDiff = "";
        String date1 = "01/01/2000 00:00:00"; // Begin Time
        String date2 = "01/01/2000 " + time;
        Date beginDateTime;
        Date endDateTime;
        Double paceDiff1;
            try {
                beginDateTime = fullUSDateFormat.parse(date1);
                endDateTime = fullUSDateFormat.parse(date2);
                // Create seconds
                Long secDiff = TimeUnit.MILLISECONDS.toSeconds(endDateTime.getTime() - beginDateTime.getTime());
                Double secTime = secDiff.doubleValue();
                Double pace =  raceMeter / secTime;
                paceDiff1 = ((distance / pace) - totalTime);
                int paceDiff2 = Math.abs(paceDiff1.intValue());
                timeDiff = paceDiff2 + "   ";
            } catch (ParseException e) {
                e.printStackTrace();
            }
        return timeDiff;
    }

    /**
     * Hands the screen to the web page: shows the web view and its Back button and hides the seven
     * race layouts that hideWebView shows again.
     */
    protected void showWebView() {
        Button back = findViewById(R.id.back);
        WebView webView = findViewById(R.id.webView);
        back.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
        LinearLayout topLayout = findViewById(R.id.linearLayoutTop);
        LinearLayout raceInfoLayout = findViewById(R.id.raceinfo);
        LinearLayout tabLayout = findViewById(R.id.tabmenu);
        LinearLayout buttonPanel = findViewById(R.id.buttonpanel);
        LinearLayout fragmentLayout = findViewById(R.id.fragments);
        LinearLayout timeMenuLayout = findViewById(R.id.timemenu);
        LinearLayout timedDistance = findViewById(R.id.timedistance);
        topLayout.setVisibility(View.GONE);
        raceInfoLayout.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
        buttonPanel.setVisibility(View.GONE);
        fragmentLayout.setVisibility(View.GONE);
        timeMenuLayout.setVisibility(View.GONE);
        timedDistance.setVisibility(View.GONE);
    }

    /**
     * Shows all seven race layouts again, including the button panel, and hides the web view with
     * its Back button.
     */
    protected void hideWebView() {
        Button back = findViewById(R.id.back);
        WebView webView = findViewById(R.id.webView);
        back.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        LinearLayout topLayout = findViewById(R.id.linearLayoutTop);
        LinearLayout raceInfoLayout = findViewById(R.id.raceinfo);
        LinearLayout tabLayout = findViewById(R.id.tabmenu);
        LinearLayout buttonPanel = findViewById(R.id.buttonpanel);
        LinearLayout fragmentLayout = findViewById(R.id.fragments);
        LinearLayout timeMenuLayout = findViewById(R.id.timemenu);
        LinearLayout timedDistance = findViewById(R.id.timedistance);
        topLayout.setVisibility(View.VISIBLE);
        raceInfoLayout.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
        buttonPanel.setVisibility(View.VISIBLE);
        fragmentLayout.setVisibility(View.VISIBLE);
        timeMenuLayout.setVisibility(View.VISIBLE);
        timedDistance.setVisibility(View.VISIBLE);
    }

    /**
     * True when there is no earlier posted time ("00:00:00") or the earlier time is later than the
     * current clock, meaning this run is faster. An earlier 00:30:00 against a current 00:28:10
     * gives true; equal times give false, and a parse failure gives false.
     */
    protected Boolean checkPostTime() {
        Boolean b = false;
        String date1 = "01/01/2000 " + raceTime;
        String date2 = "01/01/2000 " + timeValue.getText();
        Date dateTime1;
        Date dateTime2;
        try {
            dateTime1 = fullUSDateFormat.parse(date1);
            dateTime2 = fullUSDateFormat.parse(date2);
            b = raceTime.equals("00:00:00") || dateTime1.after(dateTime2);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Sends two requests back to back without waiting between them: PostTime with the gun time and
     * registration details, then PostTrain with distance, time and six split times. Both tasks
     * show and dismiss the same loading dialog.
     */
    protected void postRaceTime() {

        // Post the race time
        String urlString = "https://racehub.example/APIService.php?Action=PostTime";
        urlString = urlString + "&RaceID=" + raceID;
        urlString = urlString + "&RegID=" + raceRegID;
        urlString = urlString + "&BIB=" + raceBIB;
        // The clock text goes in as it is, while the name, birth date, gender, location, distance
        // and award fields pass through Uri.encode.
        urlString = urlString + "&GunTime=" + timeValue.getText();
        urlString = urlString + "&FirstName=" + Uri.encode(raceFirstName);
        urlString = urlString + "&LastName=" + Uri.encode(raceLastName);
        urlString = urlString + "&DOB=" + Uri.encode(raceDOB);
        urlString = urlString + "&Gender=" + Uri.encode(raceGender);
        urlString = urlString + "&City=" + Uri.encode(raceCity);
        urlString = urlString + "&State=" + Uri.encode(raceState);
        urlString = urlString + "&Distance=" + Uri.encode(raceDistance);
        urlString = urlString + "&Award=" + Uri.encode(raceAgeCategory);
        JSONPostData myPostDataJSON = new JSONPostData();
        myPostDataJSON.execute(urlString);

        String race1Mile = "";
        String race5K = "";
        String race5Mile = "";
        String race10K = "";
        String race10Mile = "";
        String race13Mile = "";

        // Get split times for 1 Mile, 5K, 5 Mile, 10K, 10 Mile, 13 Mile
        for (int x = 0; x < splitRaces.size(); x++) {
            switch (splitRaces.get(x).getSplitName()) {
                case "1 Mile":
                    race1Mile = splitRaces.get(x).getSplitTime();
                    break;
                case "5K":
                    race5K = splitRaces.get(x).getSplitTime();
                    break;
                case "5 Miles":
                    race5Mile = splitRaces.get(x).getSplitTime();
                    break;
                case "10K":
                    race10K = splitRaces.get(x).getSplitTime();
                    break;
                case "10 Miles":
                    race10Mile = splitRaces.get(x).getSplitTime();
                    break;
                case "Half Marathon":
                    race13Mile = splitRaces.get(x).getSplitTime();
                    break;
            }
        }

        SharedPreferences prefSet = getSharedPreferences(prefString, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefSet.edit();
        prefEdit.apply();

        // Post the training data with split times
        String userID = "" + prefSet.getInt("UserID", -1);
        String urlTrainString = "https://racehub.example/APIService.php?Action=PostTrain";
        urlTrainString = urlTrainString + "&UserID=" + userID;
        // Distance is sent as the displayed miles text, for example 3.10.
        urlTrainString = urlTrainString + "&Distance=" + distanceValue.getText();
        urlTrainString = urlTrainString + "&Time=" + timeValue.getText();
        urlTrainString = urlTrainString + "&Split1M=" + race1Mile;
        urlTrainString = urlTrainString + "&Split5K=" + race5K;
        urlTrainString = urlTrainString + "&Split5M=" + race5Mile;
        urlTrainString = urlTrainString + "&Split10K=" + race10K;
        urlTrainString = urlTrainString + "&Split10M=" + race10Mile;
        urlTrainString = urlTrainString + "&Split13M=" + race13Mile;
        JSONPostTrain myPostTrainDataJSON = new JSONPostTrain();
        myPostTrainDataJSON.execute(urlTrainString);
    }

    /**
     * Offers only an OK button, which releases the sounds, clears the saved race and closes this
     * screen.
     */
    protected void locationDisabled() {
        final Dialog locationFailed = new Dialog(RaceActivity.this);
        locationFailed.setContentView(R.layout.customdialog);
        locationFailed.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        locationFailed.show();
        ((TextView) locationFailed.findViewById(R.id.messageTitle)).setText(R.string.locationfailed);
        ((TextView) locationFailed.findViewById(R.id.messageText)).setText(R.string.locationtryagain);
        Button okButton = locationFailed.findViewById(R.id.okbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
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
     * Lights the chosen tab and moves the pager to it with animation. Choosing Map also redraws
     * the route, and choosing it again while it is current toggles the markers.
     */
    protected void changeMenuOption(String value) {
        placementMenuButton.setBackgroundResource(R.drawable.menubutton);
        statsMenuButton.setBackgroundResource(R.drawable.menubutton);
        mapMenuButton.setBackgroundResource(R.drawable.menubutton);
        if (value.equals("placement")) {
            placementMenuButton.setBackgroundResource(R.drawable.menulightbutton);
            viewPager.setCurrentItem(0, true);
            mapSelected = false;
        }
        if (value.equals("stats")) {
            statsMenuButton.setBackgroundResource(R.drawable.menulightbutton);
            viewPager.setCurrentItem(1, true);
            mapSelected = false;
        }
        if (value.equals("map")) {
            mapMenuButton.setBackgroundResource(R.drawable.menulightbutton);
            viewPager.setCurrentItem(2, true);
            if (mapSelected) {
                // Map tab presed twice toggles markers on and off
                if (showMapMarker) {
                    showMapMarker = false;
                    drawPolyLine();
                } else {
                    showMapMarker = true;
                    drawPolyLine();
                }
            } else {
                mapSelected = true;
                drawPolyLine();
            }
        }
    }

    /**
     * Stores the map and frames a fixed box with the given NE and SW corners. The view is a square
     * the size of the shorter screen side, padded by 15% of that side: a 1080 by 1920 pixel screen
     * gives a 1080 square with 162 pixels of padding.
     */
    public void onMapReady(GoogleMap map) {
        gMap = map;

        // Calculate zoom area
        int size;
        if (raceMapFrag.getResources().getDisplayMetrics().widthPixels > raceMapFrag.getResources().getDisplayMetrics().heightPixels) {
            size = raceMapFrag.getResources().getDisplayMetrics().heightPixels;
        } else {
            size = raceMapFrag.getResources().getDisplayMetrics().widthPixels;
        }
        int padding = (int) (size * 0.15); // offset from edges of the map 15% of screen

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Add corners
        builder.include(new LatLng(49.344674, -67.087685)); // NE
        builder.include(new LatLng(24.711511, -124.826750)); // SW
        gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), size, size, padding));

    }

    /**
     * Recomputes the whole route length from mapPoints on every fix. It then records any mile
     * split and standard-distance splits that are due, ends the race on reaching raceMeter, and
     * shows the distance in miles.
     */
    public synchronized void calcDistance() {
        // Calculate distance and set display get total distance and update value on screen
        Double distance = 0.0;
        // This local raceTime hides the field of the same name: it holds the current clock, not
        // the earlier posted time, and it is the time stamped on every split taken in this call.
        String raceTime = (String) timeValue.getText();
        // Check distance of poly points
        for (int i = 0; i < mapPoints.size(); i++) {
            if (i > 0) {
                distance = distance + SphericalUtil.computeDistanceBetween(mapPoints.get(i-1), mapPoints.get(i));
            }
        }
        // Mile counter mark
        if (distance > paceMileage) {
            // Record the split time for this mile
            paceMileage = paceMileage + 1609;
            mileCounter = mileCounter + 1;
            try {
                if (mileBell != null) {
                    mileBell.start();
                }
                // Split duration is the clock now minus the clock at the previous split: from
                // 00:08:00 to 00:16:30 is 510 s, formatted as 00:08:30.
                String date1 = "01/01/2000 " + paceSplit; // Begin Time
                String date2 = "01/01/2000 " + raceTime; // End Time
                Date startTime;
                Date endTime;
                startTime = fullUSDateFormat.parse(date1);
                endTime = fullUSDateFormat.parse(date2);
                // Create seconds
                Long secDiff = TimeUnit.MILLISECONDS.toSeconds(endTime.getTime() - startTime.getTime());
                int secTime = secDiff.intValue();
                Calendar mileTime = new GregorianCalendar();
                try {
                    mileTime.setTime(timeFormat.parse("00:00:00"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                mileTime.add(Calendar.SECOND, secTime);
                String pace = timeFormat.format(mileTime.getTime());
                String splitName = "Mile " + mileCounter + " Split";

                JSONModels.MySplitTime split = new JSONModels.MySplitTime();
                split.setSplitName(splitName);
                split.setSplitTime(pace);
                // The marker sits at the latest fix, the one that crossed the mark.
                split.setSplitLatLng(mapPoints.get(mapPoints.size() - 1));
                splitMiles.add(split);
                // This split's clock becomes the starting point of the next split.
                paceSplit = raceTime;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Get some key miles
        if (distance > 1609 && mile1Time) {
            mile1Time = false;
            JSONModels.MySplitTime split = new JSONModels.MySplitTime();
            split.setSplitName("1 Mile");
            split.setSplitTime(raceTime);
            split.setSplitLatLng(mapPoints.get(mapPoints.size() - 1));
            splitRaces.add(split);
        }
        if (distance > 5000 && k5Time) {
            k5Time = false;
            JSONModels.MySplitTime split = new JSONModels.MySplitTime();
            split.setSplitName("5K");
            split.setSplitTime(raceTime);
            split.setSplitLatLng(mapPoints.get(mapPoints.size() - 1));
            splitRaces.add(split);
        }
        if (distance > 8046 && mile5Time) {
            mile5Time = false;
            JSONModels.MySplitTime split = new JSONModels.MySplitTime();
            split.setSplitName("5 Miles");
            split.setSplitTime(raceTime);
            split.setSplitLatLng(mapPoints.get(mapPoints.size() - 1));
            splitRaces.add(split);
        }
        if (distance > 10000 && k10Time) {
            k10Time = false;
            JSONModels.MySplitTime split = new JSONModels.MySplitTime();
            split.setSplitName("10K");
            split.setSplitTime(raceTime);
            split.setSplitLatLng(mapPoints.get(mapPoints.size() - 1));
            splitRaces.add(split);
        }
        if (distance > 16093 && mile10Time) {
            mile10Time = false;
            JSONModels.MySplitTime split = new JSONModels.MySplitTime();
            split.setSplitName("10 Miles");
            split.setSplitTime(raceTime);
            split.setSplitLatLng(mapPoints.get(mapPoints.size() - 1));
            splitRaces.add(split);
        }
        if (distance > 21097 && halfMarathonTime) {
            halfMarathonTime = false;
            JSONModels.MySplitTime split = new JSONModels.MySplitTime();
            split.setSplitName("Half Marathon");
            split.setSplitTime(raceTime);
            split.setSplitLatLng(mapPoints.get(mapPoints.size() - 1));
            splitRaces.add(split);
        }
        if (distance > 42195 && marathonTime) {
            marathonTime = false;
            JSONModels.MySplitTime split = new JSONModels.MySplitTime();
            split.setSplitName("Marathon");
            split.setSplitTime(raceTime);
            split.setSplitLatLng(mapPoints.get(mapPoints.size() - 1));
            splitRaces.add(split);
        }
        distanceRan = distance;

        // Race distance reached, end race
        if (distanceRan >= raceMeter) {
            raceTimer.cancel();
            raceTimer.purge();
            lastFragmentUpdate();
            endRace(raceTime);
        }

        // Miles are truncated to two decimals, not rounded: 2500 m is 1.5538 miles, the floor of
        // 155.38 is 155, so it shows 1.55. String.format uses the default locale, so the decimal
        // separator follows that locale.
        String miles = String.format("%.2f", (Math.floor(distanceRan / 1609 * 100) / 100));
        distanceValue.setText(miles);
    }

    /**
     * Clears the map and redraws the full route as a 10 pixel blue geodesic line. When markers are
     * on and there is at least one point, it adds a clock marker for every split and a marker at
     * the latest fix. It does nothing until onMapReady has set gMap.
     */
    public void drawPolyLine() {
        if (gMap != null) {
            gMap.clear();
            PolylineOptions polyOptions = new PolylineOptions().width(10).color(Color.BLUE).geodesic(true);
            // Add points to map
            for (int i = 0; i < mapPoints.size(); i++) {
                polyOptions.add(mapPoints.get(i));
            }
            Polyline polyline = gMap.addPolyline(polyOptions);
            // Add markers for splits and current position
            if (mapPoints.size() > 0 && showMapMarker) {
                // Add split times
                for (int g = 0; g < splitRaces.size(); g++) {
                    gMap.addMarker(new MarkerOptions()
                            .title(splitRaces.get(g).getSplitName())
                            .snippet(splitRaces.get(g).getSplitTime())
                            .position(splitRaces.get(g).getSplitLatLng())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.mapmarkerclock)));
                }
                // Add split miles
                for (int g = 0; g < splitMiles.size(); g++) {
                    gMap.addMarker(new MarkerOptions()
                            .title(splitMiles.get(g).getSplitName())
                            .snippet(splitMiles.get(g).getSplitTime())
                            .position(splitMiles.get(g).getSplitLatLng())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.mapmarkerclock)));
                }
                // Add current position
                gMap.addMarker(new MarkerOptions()
                        .position(mapPoints.get(mapPoints.size() - 1))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.mapmarker48)));
            }
            // Bounding box of the drawn points; the values stay null when there are none.
            Double maxLat = null, minLat = null, maxLon = null, minLon = null;
            if (polyline.getPoints() != null) {
                List<LatLng> gCoordinates = polyline.getPoints();
                for (LatLng coordinate : gCoordinates) {
                    maxLat = maxLat != null? Math.max(coordinate.latitude, maxLat) : coordinate.latitude;
                    minLat = minLat != null? Math.min(coordinate.latitude, minLat) : coordinate.latitude;
                    maxLon = maxLon != null? Math.max(coordinate.longitude, maxLon) : coordinate.longitude;
                    minLon = minLon != null? Math.min(coordinate.longitude, minLon) : coordinate.longitude;
                }
            }
            // Prevents map from continuously zooming in
            if (maxLat != null && (!maxLat.equals(maxMapLat) || !minLat.equals(minMapLat) || !maxLon.equals(maxMapLon) || !minLon.equals(minMapLon))) {
                int size;
                if (raceMapFrag.getResources().getDisplayMetrics().widthPixels > raceMapFrag.getResources().getDisplayMetrics().heightPixels) {
                    size = raceMapFrag.getResources().getDisplayMetrics().heightPixels;
                } else {
                    size = raceMapFrag.getResources().getDisplayMetrics().widthPixels;
                }
                int padding = (int) (size * 0.15); // offset from edges of the map 15% of screen
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new LatLng(maxLat, maxLon));
                builder.include(new LatLng(minLat, minLon));
                gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), size, size, padding));
                maxMapLat = maxLat;
                minMapLat = minLat;
                maxMapLon = maxLon;
                minMapLon = minLon;
            }
        }
    }

    // MAIN DATA RECEIVER CLASS
    public class JSONRaceData extends AsyncTask<String, String, List<JSONModels.MyRaceData>> {

        /**
         * The blocking dialog stays up until onPostExecute dismisses it.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            loadDialog.show();
        }

        /**
         * Fetches the results with a plain GET, joins the body's lines, and reads each entry of
         * the Result array into myRaceData. It returns that list, or null on an I/O or JSON error,
         * which onPostExecute reports.
         */
        protected List<JSONModels.MyRaceData> doInBackground(String... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {

                // Setup the connection
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Read the stream into a string
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder buffer = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                String raceJSONData = buffer.toString();

                // An empty result comes back as []
                JSONArray parentArray = new JSONArray();
                // A body of exactly [] means no finishers and leaves the array empty; any other
                // body must be an object holding a Result array.
                if (!raceJSONData.equals("[]")) {
                    JSONObject parentObject = new JSONObject(raceJSONData);
                    parentArray = parentObject.getJSONArray("Result");
                }
                // The field list itself is cleared, refilled and returned, rather than a new list.
                myRaceData.clear();

                // Get only needed elements
                for (int i = 0; i < parentArray.length(); i++) {
                    JSONObject childObject = parentArray.getJSONObject(i);
                    JSONModels.MyRaceData raceModel = new JSONModels.MyRaceData();
                    // Only the first name is kept as the racer's display name.
                    raceModel.setRacerGunTime(childObject.getString("GunTime"));
                    raceModel.setRacerName(childObject.getString("FirstName"));
                    raceModel.setRacerGender(childObject.getString("Gender"));
                    raceModel.setRacerAge(childObject.getString("Age"));
                    raceModel.setRacerBIB(childObject.getString("BIB"));
                    raceModel.setRacerAwardCategory(childObject.getString("AwardCategory"));
                    raceModel.setRacerState(childObject.getString("State"));
                    raceModel.setRacerCity(childObject.getString("City"));
                    myRaceData.add(raceModel);
                }
                return myRaceData;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * On success nothing more is done here, since the next ranking update reads myRaceData. A
         * null result shows the load failure dialog.
         */
        protected void onPostExecute(List<JSONModels.MyRaceData> raceData) {
            super.onPostExecute(raceData);
            loadDialog.dismiss();
            if (raceData == null) {
                // Display not connected dialog
                final Dialog failLoad = new Dialog(RaceActivity.this);
                failLoad.setContentView(R.layout.customdialog);
                failLoad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                failLoad.show();
                ((TextView) failLoad.findViewById(R.id.messageTitle)).setText(R.string.loadfailtitle);
                ((TextView) failLoad.findViewById(R.id.messageText)).setText(R.string.loadfailmessage);
                Button okButton = failLoad.findViewById(R.id.okbutton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        failLoad.cancel();
                    }
                });
            }
        }
    }

    // POST TIME RECEIVER CALL
    public class JSONPostData extends AsyncTask<String, String, List<JSONModels.MyPostTime>> {

        protected void onPreExecute() {
            super.onPreExecute();
            loadDialog.show();
        }

        /**
         * Same fetch as the results task, but it expects an object holding a Post array and fills
         * myPostTimes with each entry's Count.
         */
        protected List<JSONModels.MyPostTime> doInBackground(String... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {

                // Setup the connection
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Read the stream into a string
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder buffer = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                String raceJSONData = buffer.toString();

                JSONObject parentObject = new JSONObject(raceJSONData);
                JSONArray parentArray;

                // Read the post counts
                parentArray = parentObject.getJSONArray("Post");
                myPostTimes.clear();

                // Get only needed elements
                for (int i = 0; i < parentArray.length(); i++) {
                    JSONObject childObject = parentArray.getJSONObject(i);
                    JSONModels.MyPostTime postModel = new JSONModels.MyPostTime();
                    postModel.setPostCount(childObject.getInt("Count"));
                    myPostTimes.add(postModel);
                }
                return myPostTimes;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(List<JSONModels.MyPostTime> postData) {
            super.onPostExecute(postData);
            loadDialog.dismiss();
            // The post counts as made only when exactly one entry came back. Otherwise, including
            // a null result from an error, the failure dialog shows and the post button stays
            // enabled.
            if (postData != null && postData.size() == 1) {

                // Display good post dialog
                final Dialog postedTime = new Dialog(RaceActivity.this);
                postedTime.setContentView(R.layout.customdialog);
                postedTime.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                postedTime.show();
                ((TextView) postedTime.findViewById(R.id.messageTitle)).setText(R.string.postgoodtitle);
                ((TextView) postedTime.findViewById(R.id.messageText)).setText(R.string.postgoodbody);
                Button okButton = postedTime.findViewById(R.id.okbutton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        postedTime.cancel();
                    }
                });
                // Marks the race posted and saves it, so a restored race keeps the post button off
                // and leaving asks nothing.
                postButton.setEnabled(false);
                timePosted = true;
                raceStatus = "RacePosted";
                saveRaceData();
            } else {

                // Display failed post dialog
                final Dialog failPost = new Dialog(RaceActivity.this);
                failPost.setContentView(R.layout.customdialog);
                failPost.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                failPost.show();
                ((TextView) failPost.findViewById(R.id.messageTitle)).setText(R.string.failposttitle);
                ((TextView) failPost.findViewById(R.id.messageText)).setText(R.string.failpostmessage);
                Button okButton = failPost.findViewById(R.id.okbutton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        failPost.cancel();
                    }
                });
            }
        }
    }

    // POST TRAIN RECEIVER CALL
    public class JSONPostTrain extends AsyncTask<String, String, List<JSONModels.MyPostTime>> {

        protected void onPreExecute() {
            super.onPreExecute();
            loadDialog.show();
        }

        /**
         * Parses the training post reply the same way into its own list, and nothing reads that
         * list afterwards.
         */
        protected List<JSONModels.MyPostTime> doInBackground(String... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {

                // Setup the connection
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Read the stream into a string
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder buffer = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                String raceJSONData = buffer.toString();

                JSONObject parentObject = new JSONObject(raceJSONData);
                JSONArray parentArray;

                // Read the post counts
                parentArray = parentObject.getJSONArray("Post");
                // Its own list: myPostTimes holds the answer to the time posted alongside
                List<JSONModels.MyPostTime> trainPostTimes = new ArrayList<>();

                // Get only needed elements
                for (int i = 0; i < parentArray.length(); i++) {
                    JSONObject childObject = parentArray.getJSONObject(i);
                    JSONModels.MyPostTime postModel = new JSONModels.MyPostTime();
                    postModel.setPostCount(childObject.getInt("Count"));
                    trainPostTimes.add(postModel);
                }
                return trainPostTimes;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * Only closes the shared loading dialog; no message is shown for the training post.
         */
        protected void onPostExecute(List<JSONModels.MyPostTime> postData) {
            super.onPostExecute(postData);
            loadDialog.dismiss();
        }
    }

}
