package com.dalbetia.virtualrace;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
    Gets race data from the server based on the user ID saved. User can then select race and tap Load button to progress to the 
    Race Activity Class.
**/

public class MainActivity extends Activity {
    //Info of selected race
    private String raceImage = "", raceName = "", raceGender = "", raceTime = "", raceDistance = "", raceDOB = "";
    private String raceCity = "", raceState = "", raceFirstName = "", raceLastName = "", raceAgeCategory = "";
    /**
     * raceListPoint -1 means no row is selected. raceID 0 means either nothing is selected or the
     * entry opens TrainActivity.
     */
    private int raceRegID = 0, raceBIB = 0, raceID = 0, raceEventID = 0, raceAge = 0, raceMeter = 0, raceListPoint = -1;

    /**
     * This one list instance is filled by JSONRaceList, shown by the adapter and sent to
     * TrainActivity.
     */
    private List<JSONModels.MyRaces> myRacesList = new ArrayList<>(); //JSON Array of populated items for list.

    private Dialog loadDialog;     //loading dialog for results if loading long.
    private Button actionButton;     //Control button to load/go/back actions.
    private WebView siteWebView;   //Web view for web page control.

    private static final String prefString = "runAppPrefs";   //Saved prefences

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before setContentView, or Android throws when the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);   //Remove title bar

        setContentView(R.layout.activity_main);    //Set content view for page layout.

        actionButton = findViewById(R.id.action);   //Button for web page.
        siteWebView = findViewById(R.id.webView);

        //If need to beable to navigate to links on web pages.
        siteWebView.getSettings().setJavaScriptEnabled(true);
        siteWebView.setWebViewClient(new USRRWebClient());
        // Together with the wide viewport, this zooms pages out to fit the screen width.
        siteWebView.getSettings().setLoadWithOverviewMode(true);
        siteWebView.getSettings().setUseWideViewPort(true);

        //Loading custom dialog box for prgress on loading results.
        loadDialog = new Dialog(MainActivity.this,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        loadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadDialog.setContentView(R.layout.customprogress);
        // The loading dialog cannot be dismissed with Back. Only onPostExecute closes it.
        loadDialog.setCancelable(false);

        //Display graphics for list items in main activity
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options).build();
        // This must run before any RaceListAdapter row calls displayImage.
        ImageLoader.getInstance().init(config);

        SharedPreferences prefSet = getSharedPreferences(prefString, Context.MODE_PRIVATE);   //Check for a saved race or training in progress.
        // Only the first character of RaceStatus matters: "R..." resumes a saved race and "T..."
        // resumes saved training. The default "Empty" starts with "E", so a fresh install or
        // cleared status falls through to loading the race list.
        if(prefSet.getString("RaceStatus","Empty").substring(0,1).equals("R")) {
            Intent raceIntent = new Intent(getApplicationContext(), RaceActivity.class);
            raceIntent.putExtra("raceType", "Saved");
            startActivity(raceIntent);
        }
        else if(prefSet.getString("RaceStatus","Empty").substring(0,1).equals("T")) {
            Intent raceIntent = new Intent(getApplicationContext(), TrainActivity.class);
            raceIntent.putExtra("raceType", "Saved");
            startActivity(raceIntent);
        }
        else {
            loadRaceData();   //Load user registered race data
        }

        //Button to logout, clears saved user ID and takes user back to login
        ImageButton logoutButton = findViewById(R.id.logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Get active user ID
                SharedPreferences prefSet = getSharedPreferences(prefString, Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEdit = prefSet.edit();

                // -1 is the value loadRaceData reads as logged out.
                prefEdit.putInt("UserID", -1);
                prefEdit.apply();

                //Return to the login page
                Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(loginIntent);
            }
        });

        //Main navigation button second use
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label doubles as the mode flag. showWebContent sets it to
                // R.string.back and hideWebContent to R.string.load, so this branch relies on that
                // resource reading exactly "Load".
                if(actionButton.getText().equals("Load")) {    //Continue training / racing.
                    // A race with no saved time is sent to RaceActivity as a start of "00:00:00".
                    if(raceTime.equals("")) {    //If not time saved, fill start as zero.
                        raceTime = "00:00:00";
                    }

                    // A raceID of 0 marks an entry with no race behind it, so it opens
                    // TrainActivity with only name, image, distance and the whole list. Every
                    // other ID opens RaceActivity with the full registration details.
                    if(raceID == 0) {
                        Intent raceIntent = new Intent(getApplicationContext(), TrainActivity.class);
                        raceIntent.putExtra("raceType", "New");
                        raceIntent.putExtra("raceNameValue", raceName);
                        raceIntent.putExtra("raceImageValue", raceImage);
                        raceIntent.putExtra("raceDistanceValue", raceDistance);
                        // The list is sent as a Serializable extra, so JSONModels.MyRaces must
                        // stay serializable or starting the activity fails when the intent is
                        // packed.
                        raceIntent.putExtra("myRaces", (Serializable) myRacesList);   //Send array to next activity.
                        startActivity(raceIntent);
                    }
                    else {
                        Intent raceIntent = new Intent(getApplicationContext(), RaceActivity.class);
                        raceIntent.putExtra("raceType", "New");
                        raceIntent.putExtra("raceNameValue", raceName);
                        raceIntent.putExtra("raceIDValue", raceID);
                        raceIntent.putExtra("raceImageValue", raceImage);
                        raceIntent.putExtra("raceGenderValue", raceGender);
                        raceIntent.putExtra("raceTimeValue", raceTime);
                        raceIntent.putExtra("raceRegIDValue", raceRegID);
                        raceIntent.putExtra("raceBIBValue", raceBIB);
                        raceIntent.putExtra("raceEventIDValue", raceEventID);
                        raceIntent.putExtra("raceAgeValue", raceAge);
                        raceIntent.putExtra("raceAgeCategoryValue", raceAgeCategory);
                        raceIntent.putExtra("raceDistanceValue", raceDistance);
                        raceIntent.putExtra("raceMeterValue", raceMeter);
                        raceIntent.putExtra("raceFirstNameValue", raceFirstName);
                        raceIntent.putExtra("raceLastNameValue", raceLastName);
                        raceIntent.putExtra("raceDOBValue", raceDOB);
                        raceIntent.putExtra("raceCityValue", raceCity);
                        raceIntent.putExtra("raceStateValue", raceState);
                        startActivity(raceIntent);
                    }
                }
                else {   //Go back to main web content.
                    hideWebContent();
                }
            }
        });

        //Button to refresh race data to be loaded.
        ImageButton syncButton = findViewById(R.id.sync);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRaceData();   //Load race data
            }
        });

        //When a race is selected from the list
        ListView raceList = findViewById(R.id.raceList);
        raceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping the selected row again deselects it. All fields go back to their
                // defaults: raceListPoint -1, raceID 0 and empty strings.
                if(raceListPoint != i) {   //Clear previous if selected
                    view.setSelected(true);
                    raceListPoint = i;
                    actionButton.setEnabled(true);   //Turn on the Load Button
                    JSONModels.MyRaces raceSelected = myRacesList.get(i);
                    //Get all detail of race selected
                    raceImage = raceSelected.getRaceImage();
                    raceName = raceSelected.getRaceName();
                    raceGender = raceSelected.getRaceGender();
                    raceTime = raceSelected.getRaceTime();
                    raceRegID = raceSelected.getRaceRegID();
                    raceBIB = raceSelected.getRaceBIB();
                    raceID = raceSelected.getRaceID();
                    raceEventID = raceSelected.getRaceEventID();
                    raceAge = raceSelected.getRaceAge();
                    raceAgeCategory = raceSelected.getRaceAgeCategory();
                    raceDistance = raceSelected.getRaceDistance();
                    raceMeter = raceSelected.getRaceMeter();
                    raceFirstName = raceSelected.getRaceFirstName();
                    raceLastName = raceSelected.getRaceLastName();
                    raceDOB = raceSelected.getRaceDOB();
                    raceCity = raceSelected.getRaceCity();
                    raceState = raceSelected.getRaceState();
                }
                else {
                    view.setSelected(false);
                    raceListPoint = -1;
                    actionButton.setEnabled(false);   //Turn off the Load Button
                    raceImage = "";
                    raceName = "";
                    raceGender = "";
                    raceTime = "";
                    raceRegID = 0;
                    raceBIB = 0;
                    raceID = 0;
                    raceEventID = 0;
                    raceAge = 0;
                    raceAgeCategory = "";
                    raceDistance = "";
                    raceMeter = 0;
                    raceFirstName = "";
                    raceLastName = "";
                    raceDOB = "";
                    raceCity = "";
                    raceState = "";                }
            }
        });

        //When the list is scrolled, clear the selected race
        raceList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Any change of scroll state drops the selection and disables Load, so a race has
                // to be picked again after scrolling.
                raceListPoint = -1;
                actionButton.setEnabled(false);   //Turn off the Load Button
                raceImage = "";
                raceName = "";
                raceGender = "";
                raceTime = "";
                raceRegID = 0;
                raceBIB = 0;
                raceID = 0;
                raceEventID = 0;
                raceAge = 0;
                raceAgeCategory = "";
                raceDistance = "";
                raceMeter = 0;
                raceFirstName = "";
                raceLastName = "";
                raceDOB = "";
                raceCity = "";
                raceState = "";
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        //Button to home web page
        ImageButton homeButton = findViewById(R.id.home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //Change to web view of race details
                showWebContent();

                //Get settings
                SharedPreferences prefSet = getSharedPreferences(prefString, Context.MODE_PRIVATE);
                int userID = prefSet.getInt("UserID", 0);
                String email = prefSet.getString("Email", "");

                String resultsURL = "https://racehost.example/APIService.php?Action=PageLogin&ID=" + userID;
                resultsURL += "&Email=" + Uri.encode(email, "@") + "&WebPage=Home.php";

                siteWebView.loadUrl(resultsURL);
            }
        });

        //Button to view and register events button
        ImageButton addRaceButton = findViewById(R.id.addRace);
        addRaceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //Change to web view of event listing
                showWebContent();

                //Get settings
                SharedPreferences prefSet = getSharedPreferences(prefString, Context.MODE_PRIVATE);
                int userID = prefSet.getInt("UserID", 0);
                String email = prefSet.getString("Email", "");

                String resultsURL = "https://racehost.example/APIService.php?Action=PageLogin&ID=" + userID;
                resultsURL += "&Email=" + Uri.encode(email, "@") + "&WebPage=SeriesListing.php?Series=4";

                siteWebView.loadUrl(resultsURL);

            }
        });

        //Button to club member rewards / join.
        ImageButton clubMemberButton = findViewById(R.id.club);
        clubMemberButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //Change to web view of club membership
                showWebContent();

                //Get settings
                SharedPreferences prefSet = getSharedPreferences(prefString, Context.MODE_PRIVATE);
                int userID = prefSet.getInt("UserID", 0);
                String email = prefSet.getString("Email", "");

                String resultsURL = "https://racehost.example/APIService.php?Action=PageLogin&ID=" + userID;
                resultsURL += "&Email=" + Uri.encode(email, "@") + "&WebPage=MyRaces.php";

                siteWebView.loadUrl(resultsURL);
            }
        });
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Returning from race, training or login reloads the list, so new times and a changed user
        // are shown.
        loadRaceData();   //Load race data
    }

    //What to do when back is pressed
    @Override
    public void onBackPressed(){
        // Back steps through web page history first and only leaves the activity when no history
        // is left.
        if(siteWebView.canGoBack()){              //If web page can go back, else run normal back.
            siteWebView.goBack();
        }
        else{
            super.onBackPressed();
        }
    }

    //Load race data from website and present in list in screen.
    protected void loadRaceData() {
        SharedPreferences prefSet = getSharedPreferences(prefString, Context.MODE_PRIVATE);   //Get active user ID.
        SharedPreferences.Editor prefEdit = prefSet.edit();
        prefEdit.apply();
        // -1 means logged out. Logout writes -1, and a missing key also defaults to -1, so a first
        // run goes straight to LoginActivity.
        if(prefSet.getInt("UserID",-1) == -1) {   //User not logged in, so display LoginActivity page.
            Intent actIntent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(actIntent);
        }
        else {   //Activate the Load Button if using web view.
            WebView webSiteView = findViewById(R.id.webView);
            // While the web view is showing, the button acts as Back and must stay usable.
            // Otherwise Load stays off until a row is picked.
            if(webSiteView.getVisibility()==View.VISIBLE) {
                actionButton.setEnabled(true);
            }
            else {
                actionButton.setEnabled(false);
            }

            //Clear adapter for re-load
            ListView raceList = findViewById(R.id.raceList);
            // The old adapter is detached before the fetch because it displays myRacesList, the
            // same list the task is about to clear and refill.
            raceList.setAdapter(null);

            JSONRaceList myRaceJSON = new JSONRaceList();   //Load async tasks to get race details
            String userID = "" + prefSet.getInt("UserID",-1);
            String urlString = "https://racehost.example/APIService.php?UserID=" + userID + "&Action=TrainRaceList";
            // The result is handled in onPostExecute on the main thread.
            myRaceJSON.execute(urlString);
        }
    }

    //Set web view for web page and hide listview
    protected void showWebContent() {
        //Change button name and enable for web sites.
        actionButton.setText(R.string.back);
        actionButton.setEnabled(true);

        //Get access to items to hide
        LinearLayout layoutBottom = findViewById(R.id.linearLayoutBottom);
        View bottomLineView = findViewById(R.id.lineBottom);
        View topLineView = findViewById(R.id.lineTop);

        //Get access to controls to hide when displaying web page.
        ListView raceView = findViewById(R.id.raceList);
        TextView myRacesText = findViewById(R.id.myRaces);
        ImageButton logoutButton = findViewById(R.id.logout);
        ImageButton syncButton = findViewById(R.id.sync);

        //Web view section
        WebView webSiteView = findViewById(R.id.webView);

        //Hide the button bar
        layoutBottom.setVisibility(View.GONE);
        bottomLineView.setVisibility(View.GONE);
        topLineView.setVisibility(View.GONE);

        //Hide all ListView controls
        raceView.setVisibility(View.GONE);
        myRacesText.setVisibility(View.GONE);
        ((View) logoutButton.getParent()).setVisibility(View.GONE);
        ((View) syncButton.getParent()).setVisibility(View.GONE);

        //Show the web view
        webSiteView.setVisibility(View.VISIBLE);
    }

    //Restore list view and reload button bar
    protected void hideWebContent() {
        actionButton.setText(R.string.load);   //Change button name to Load
        // Load starts disabled until a row is selected.
        actionButton.setEnabled(false);

        // The page is blanked so the previous site is not briefly shown the next time the view is
        // made visible.
        siteWebView.loadUrl("about:blank");

        //Get access to items to show
        LinearLayout layoutBottom = findViewById(R.id.linearLayoutBottom);
        View bottomLineView = findViewById(R.id.lineBottom);
        View topLineView = findViewById(R.id.lineTop);

        //Get access to controls to show when leaving the web page.
        ListView raceView = findViewById(R.id.raceList);
        TextView myRacesText = findViewById(R.id.myRaces);
        ImageButton logoutButton = findViewById(R.id.logout);
        ImageButton syncButton = findViewById(R.id.sync);

        //Web view section
        WebView webSiteView = findViewById(R.id.webView);

        //Show the button bar
        layoutBottom.setVisibility(View.VISIBLE);
        bottomLineView.setVisibility(View.VISIBLE);
        topLineView.setVisibility(View.VISIBLE);

        //Show all ListView controls
        raceView.setVisibility(View.VISIBLE);
        myRacesText.setVisibility(View.VISIBLE);
        ((View) logoutButton.getParent()).setVisibility(View.VISIBLE);
        ((View) syncButton.getParent()).setVisibility(View.VISIBLE);

        //Hide the web view
        webSiteView.setVisibility(View.GONE);
    }

    //Adapter for Array List, RaceModelList Array, resource (list view)
    //Race Model List is the array of items to match with the resource (list view)
    public class RaceListAdapter extends ArrayAdapter<JSONModels.MyRaces> {
        private List<JSONModels.MyRaces> raceModelList;
        private int resource;
        private LayoutInflater raceListInflater;

        //Constructor
        public RaceListAdapter(Context context, int resource, List<JSONModels.MyRaces> objects) {
            super(context, resource, objects);

            raceModelList = objects;
            this.resource = resource;
            // Resolved on the enclosing activity, not on the context passed to the constructor.
            raceListInflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        //For each view click and gain access to viewHolder
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;

            //Check to see if view exists if not create it and copy all views

            if(convertView == null) {
                //No recycled view, so inflate a new one and keep its controls
                convertView = raceListInflater.inflate(resource, null);

                holder = new ViewHolder();

                holder.raceImage = convertView.findViewById(R.id.raceImage);
                holder.raceDistance = convertView.findViewById(R.id.distance);
                holder.raceName = convertView.findViewById(R.id.raceName);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            // FIRST WE ADD CURRENT VALUE ROW IMAGE
            final ProgressBar imageProgressBar = convertView.findViewById(R.id.imageProgressBar);

            // The recycled ImageView is reused for the new URL. All four outcomes hide the row's
            // progress bar, so a cancelled or failed load never leaves it spinning.
            ImageLoader.getInstance().displayImage(raceModelList.get(position).getRaceImage(),
                    holder.raceImage, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {  //Status for image loading
                            imageProgressBar.setVisibility(View.VISIBLE);                  // set Visibility of progress bar
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            imageProgressBar.setVisibility(View.GONE);                  //Progress hidden due to failure
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            imageProgressBar.setVisibility(View.GONE);                  //Progress hidden due to Complete
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            imageProgressBar.setVisibility(View.GONE);                  //Progress hidden
                        }

                    });

            holder.raceDistance.setText(raceModelList.get(position).getRaceDistance());
            holder.raceName.setText(raceModelList.get(position).getRaceName());

            //Text color formatting choose black for all items
            holder.raceDistance.setTextColor(Color.parseColor("#000000"));
            holder.raceName.setTextColor(Color.parseColor("#000000"));

            //Adjust for records with time
            if(raceModelList.get(position).getRaceTime().trim().length() > 1) {
                // Green (#006400) marks rows whose trimmed time has more than one character, e.g.
                // "00:42:10". A blank or one-character time keeps the black set just above. That
                // reset must run on every bind because recycled rows may still be green from
                // another position.
                holder.raceDistance.setTextColor(Color.parseColor("#006400"));
                holder.raceName.setTextColor(Color.parseColor("#006400"));
            }

            return convertView;    //Give route to all view for this item (position)
        }

        //Keep track of all controls held in each element view
        class ViewHolder {
            /**
             * Stored in the row's tag so recycled rows skip the findViewById lookups.
             */
            private ImageView raceImage;
            private TextView raceDistance;
            private TextView raceName;
        }
    }

    //Async task
    public class JSONRaceList extends AsyncTask<String, String, List<JSONModels.MyRaces>> {
        //Display loading box of progress
        @Override
        protected void onPreExecute() {
            // The dialog stays up for the whole fetch and is closed in onPostExecute.
            super.onPreExecute();
            loadDialog.show();
        }

        //Get list of registered races
        @Override
        protected List<JSONModels.MyRaces> doInBackground(String... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // For an HTTP error status getInputStream throws an IOException, which lands in
                // the catch and makes the task return null.
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuffer buffer = new StringBuffer();
                String line = "";

                // readLine drops line breaks, so lines are joined with nothing between them. This
                // is harmless for JSON, where raw newlines can only appear as whitespace between
                // tokens.
                while((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                String raceJSONData = buffer.toString();

                // Expected shape is {"Races":[{...}, ...]}. A missing "Races" key or any missing
                // field in any entry throws JSONException, and the whole load then ends as null.
                JSONObject parentObject = new JSONObject(raceJSONData);
                JSONArray parentArray = parentObject.getJSONArray("Races");

                // The shared list is emptied before refilling so repeated syncs do not stack
                // duplicate rows. It is cleared only after the root object and "Races" array
                // parsed. If a later entry throws, the entries added before it stay in the list
                // while the task returns null.
                myRacesList.clear();   //Clear an array incase reloading.

                //Set data in model lists
                for(int i = 0; i < parentArray.length(); i++) {
                    JSONObject childObject = parentArray.getJSONObject(i);

                    JSONModels.MyRaces raceModel = new JSONModels.MyRaces();
                    raceModel.setRaceImage(childObject.getString("RaceImage"));
                    raceModel.setRaceName(childObject.getString("RaceName"));
                    raceModel.setRaceGender(childObject.getString("RaceGender"));
                    raceModel.setRaceTime(childObject.getString("RaceTime"));
                    raceModel.setRaceRegID(childObject.getInt("RegID"));
                    raceModel.setRaceBIB(childObject.getInt("RaceBIB"));
                    raceModel.setRaceID(childObject.getInt("RaceID"));
                    raceModel.setRaceEventID(childObject.getInt("RaceEventID"));
                    raceModel.setRaceAge(childObject.getInt("RaceAge"));
                    raceModel.setRaceAgeCategory(childObject.getString("AgeCategory"));
                    raceModel.setRaceDistance(childObject.getString("RaceDistance"));
                    raceModel.setRaceMeter(childObject.getInt("RaceMeter"));
                    raceModel.setRaceFirstName(childObject.getString("RaceFirstName"));
                    raceModel.setRaceLastName(childObject.getString("RaceLastName"));
                    raceModel.setRaceDOB(childObject.getString("RaceDOB"));
                    raceModel.setRaceCity(childObject.getString("RaceCity"));
                    raceModel.setRaceState(childObject.getString("RaceState"));

                    myRacesList.add(raceModel);
                }

                // The field itself is returned, not a copy. The adapter built from it and the list
                // passed to TrainActivity are the same instance this task clears on the next load.
                return myRacesList;   //Return array data loaded

            } catch(IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                // This also runs after the successful return, so the connection and reader are
                // closed on every path.
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            // Null is the single failure signal, covering network, HTTP and parse errors.
            // onPostExecute turns it into the connection-failed dialog.
            return null;
        }

        //After data loaded set results and display in list also send for any images in list.
        protected void onPostExecute(List<JSONModels.MyRaces> result) {
            super.onPostExecute(result);

            ListView raceList = findViewById(R.id.raceList);

            // Dismissed before either branch, so the non-cancelable loading dialog always closes
            // once the task finishes.
            loadDialog.dismiss();

            // An empty "Races" array is not a failure. It yields an empty list with no dialog.
            if(result!=null) {    //Populate the list view with results
                RaceListAdapter adapter = new RaceListAdapter(getApplicationContext(),
                        R.layout.racelistview, result);
                raceList.setAdapter(adapter);
            }
            else {   //Display unable to connect dialog

                // The dialog needs the activity as its context. The application context has no
                // window to attach to.
                final Dialog failConnect = new Dialog(MainActivity.this);
                failConnect.setContentView(R.layout.customdialog);
                // The transparent window background lets the custom layout's own shape show
                // instead of the default dialog frame.
                failConnect.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                failConnect.show();

                TextView messageTitle = failConnect.findViewById(R.id.messageTitle);
                TextView messageText = failConnect.findViewById(R.id.messageText);

                messageTitle.setText(R.string.connectfailtitle);
                messageText.setText(R.string.connectfailmessage);

                Button okButton = failConnect.findViewById(R.id.okbutton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        failConnect.cancel();
                    }
                });
            }
        }
    }
}
