package com.dalbetia.virtualrace;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the activity for logging into the app.
 */

public class LoginActivity extends Activity {

    private static final String prefString = "runAppPrefs";
    private WebView siteWebView;
    private Dialog checkDialog;

    /**
     * This sets up our initial buttons and controllers.
     */

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        //This sets up our preferences file for later when we need access to changing elements.
        SharedPreferences prefSet = this.getSharedPreferences(prefString, Context.MODE_PRIVATE);
        // Taking an editor and applying it with no changes writes nothing. It only confirms that
        // the preferences file can be opened.
        SharedPreferences.Editor prefEdit = prefSet.edit();
        prefEdit.apply();

        //Set up our WebView.
        siteWebView = findViewById(R.id.webView);
        WebSettings webSetting = siteWebView.getSettings();
        // JavaScript is enabled because the account-creation and password-reset pages load inside
        // this WebView.
        webSetting.setJavaScriptEnabled(true);
        // With a custom WebViewClient set, links followed on those pages stay inside the WebView.
        siteWebView.setWebViewClient(new USRRWebClient());
        siteWebView.getSettings().setLoadWithOverviewMode(true);
        siteWebView.getSettings().setUseWideViewPort(true);

        //Adds the ability to hit 'enter' instead of clicking 'login' after password is complete.
        EditText pass = findViewById(R.id.password);
        pass.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Checking ACTION_DOWN means one Enter press sends one login click. Without it,
                // the key-up event would trigger a second login attempt.
                if(event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    Button passwordBT = findViewById(R.id.login);
                    passwordBT.performClick();
                }
                // Returning false leaves the key event unconsumed, so the EditText still handles
                // Enter in its usual way.
                return false;
            }
        });

        //These control what happens when our login screen buttons are clicked, at first when the back button is clicked.
        Button backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideWebContent();
            }
        });

        //These control what happens when our login screen buttons are clicked, at first when the 'create account' button is clicked.
        Button newButton = findViewById(R.id.newaccount);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWebContent();
                siteWebView.loadUrl("https://racesite.example/MyProfile.php");
            }
        });

        //These control what happens when our login screen buttons are clicked, at first when the 'forgot account' button is clicked.
        Button forgotButton = findViewById(R.id.forgotaccount);
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWebContent();
                siteWebView.loadUrl("https://racesite.example/EmailPassword.php");
            }
        });

        //These control what happens when our login screen buttons are clicked, at first when the 'login' button is clicked.
        Button loginButton = findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText accountText = findViewById(R.id.account);
                EditText passwordText = findViewById(R.id.password);
                // Both fields are reset to the normal style before validation, so a red mark from
                // an earlier failed attempt clears once the field is filled in.
                accountText.setBackgroundResource(R.drawable.textboxstyle);
                passwordText.setBackgroundResource(R.drawable.textboxstyle);
                // The request is only sent when both fields are non-empty. Otherwise each empty
                // field is outlined in red and no request is made.
                if (!accountText.getText().toString().equals("") && !passwordText.getText().toString().equals("")) {
                    loginCheck(accountText.getText().toString(), passwordText.getText().toString());
                } else {
                    if (accountText.getText().toString().equals(""))
                    {
                        accountText.setBackgroundResource(R.drawable.textboxstylered);
                    }
                    if (passwordText.getText().toString().equals(""))
                    {
                        passwordText.setBackgroundResource(R.drawable.textboxstylered);
                    }
                }
            }
        });
    }

    /**
     * These handle what occurs when the 'create account' or 'forgot account' buttons are clicked.
     * First we get their designated areas. Then we turn on their visibility and turn off that of
     * the main login screen. This opens a screen holding the WebView.
     */

    protected void showWebContent()
    {
        Button backButton = findViewById(R.id.back);
        ImageView logoView = findViewById(R.id.usrrlogo);
        TextView loginText = findViewById(R.id.logintext);
        EditText accountText = findViewById(R.id.account);
        EditText passwordText = findViewById(R.id.password);
        Button loginButton = findViewById(R.id.login);
        LinearLayout layoutBottom = findViewById(R.id.linearLayoutBottom);

        backButton.setVisibility(View.VISIBLE);
        siteWebView.setVisibility(View.VISIBLE);

        logoView.setVisibility(View.GONE);
        loginText.setVisibility(View.GONE);
        accountText.setVisibility(View.GONE);
        passwordText.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        layoutBottom.setVisibility(View.GONE);
    }

    /**
     * This handles what occurs when the 'back' button is chosen from the WebView. It gets the areas
     * as in the previous segment, then turns back on the main login screen's visibility and
     * turns off that of the WebView / its holding section.
     */

    protected void hideWebContent()
    {
        // Loading about:blank clears the page before it is hidden, so the next visit does not
        // briefly show the previous form.
        siteWebView.loadUrl("about:blank");

        Button backButton = findViewById(R.id.back);
        ImageView logoView = findViewById(R.id.usrrlogo);
        TextView loginText = findViewById(R.id.logintext);
        EditText accountText = findViewById(R.id.account);
        EditText passwordText = findViewById(R.id.password);
        Button loginButton = findViewById(R.id.login);
        LinearLayout layoutBottom = findViewById(R.id.linearLayoutBottom);

        backButton.setVisibility(View.GONE);
        siteWebView.setVisibility(View.GONE);

        logoView.setVisibility(View.VISIBLE);
        loginText.setVisibility(View.VISIBLE);
        accountText.setVisibility(View.VISIBLE);
        passwordText.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.VISIBLE);
        layoutBottom.setVisibility(View.VISIBLE);
    }

    /**
     * This method will check the user's login credentials as held in the database. It is called after
     * the user hits 'login' and has entered their username and password.
     */

    protected void loginCheck(String account, String password)
    {
        //checkDialog will be our progress screen - we get the layout for it here.
        checkDialog = new Dialog(LoginActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        checkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        checkDialog.setContentView(R.layout.customprogress);
        // The progress dialog cannot be cancelled, which blocks input until onPostExecute
        // dismisses it.
        checkDialog.setCancelable(false);

        //We then call a method from our JSON class to verify login credentials against the database.
        JSONLogin myRaceJSON = new JSONLogin();
        String urlString="https://racesite.example/APIService.php?Action=Login";
        // The parameters must stay in this order, URL then account then password, because
        // doInBackground reads them as params[0], params[1] and params[2].
        myRaceJSON.execute(urlString, account, password);
    }

    /**
     * Called after the login response has been stored in Preferences. If there is a value in the
     * User ID field, then login has succeeded and this activity finishes. If not, login has failed,
     * and we have to start over.
     */

    protected void loginPassed()
    {
        SharedPreferences prefSet = this.getSharedPreferences(prefString, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefSet.edit();
        prefEdit.apply();

        // A missing UserID reads as the -1 default. onPostExecute removes the key on failure, so
        // -1 means the login did not succeed.
        if (prefSet.getInt("UserID",-1) == -1)
        {
           loginFailed();
        }
        else
        {
            // Finishing this activity returns to whichever screen started it; the stored UserID
            // then marks the user as logged in.
            finish();
        }
    }

    /**
     * This will handle the Login process if the user has inputted incorrect credentials. We also
     * empty out the password field.
     */
    protected void loginFailed()
    {
        EditText passwordText = findViewById(R.id.password);
        // The password is cleared on failure, but the account field is kept so the user only has
        // to retype the password.
        passwordText.setText("");

        final Dialog loginFailed = new Dialog(this);
        loginFailed.setContentView(R.layout.customdialog);
        loginFailed.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog is shown before its child views are looked up, so that its content view is
        // inflated when those views are fetched.
        loginFailed.show();

        TextView messageTitle = loginFailed.findViewById(R.id.messageTitle);
        messageTitle.setText(R.string.loginfailed);
        TextView messageText = loginFailed.findViewById(R.id.messageText);
        messageText.setText(R.string.logintryagain);
        Button okButton = loginFailed.findViewById(R.id.okbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginFailed.cancel();
            }
        });
    }

    /**
     * JSONLogin is where we verify the user's credentials against those held in the database. We
     * post them to the login service and parse the JSON it returns.
     */
    
    public class JSONLogin extends AsyncTask<String, String, List<JSONModels.MyLogin>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            checkDialog.show();
        }

        @SuppressWarnings("Duplicates")
        protected List<JSONModels.MyLogin> doInBackground(String... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(params[0]);
                // Both key and value are URL-encoded as UTF-8, so characters such as & or = in an
                // email or password cannot break up the form body. The leading "&" produces an
                // empty first pair.
                String data = "&" + URLEncoder.encode("Email", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8") + "&" +
                        URLEncoder.encode("Pwd", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                // The length is measured in bytes, not characters. The encoded data is plain
                // ASCII, so writeBytes sends exactly this many bytes.
                connection.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                //Send request
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(data);
                wr.flush();
                // The body has to be written and closed before getInputStream, which is the call
                // that sends the request and waits for the reply.
                wr.close();

                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder buffer = new StringBuilder();
                String line = "";
                // readLine strips line breaks, so the joined lines form one JSON string. Breaks
                // between JSON tokens are not needed for parsing.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                String loginJSONData = buffer.toString();
                JSONObject parentObject = new JSONObject(loginJSONData);
                // The response must be an object holding a "Login" array. A missing key or a
                // non-JSON body throws JSONException, which ends in the null return below.
                JSONArray parentArray = parentObject.getJSONArray("Login");
                List<JSONModels.MyLogin> myLoginList = new ArrayList<>();

                // An empty "Login" array produces an empty list. onPostExecute treats that the
                // same as a failed request.
                for (int i = 0; i < parentArray.length(); i++) {
                    JSONObject childObject = parentArray.getJSONObject(i);
                    JSONModels.MyLogin myLoginModel = new JSONModels.MyLogin();
                    myLoginModel.setUserID(childObject.getInt("UserID"));
                    myLoginModel.setEmail(childObject.getString("UserEmail"));
                    myLoginList.add(myLoginModel);
                }
                return myLoginList;

            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {

                // The finally block runs on success as well as on error, so the connection and
                // reader are released whichever way the method exits.
                if (connection != null) {
                    connection.disconnect();
                }

                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            // Null is returned only when a network or parse error occurs; the success path has
            // already returned the list.
            return null;
        }

        /**
         * After we have run the JSONLogin task, we store the returned User ID and Email in our
         * preferences, or clear them and call loginFailed if no login data came back.
         */

        @SuppressWarnings("Duplicates")
        protected void onPostExecute(final List<JSONModels.MyLogin> loginData) {
            super.onPostExecute(loginData);
            // The dialog is dismissed first so that the failure dialog, or the closing activity,
            // is not covered by the progress screen.
            checkDialog.dismiss();

            //Pull up our SharedPreferences (prefSet) and its editor (prefEdit), then put in the
            //UserID and User Email from the first login entry, or remove them on failure.
            SharedPreferences prefSet = LoginActivity.this.getSharedPreferences(prefString, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEdit = prefSet.edit();
            // Only the first login entry is used, and any further entries are ignored. Null (an
            // error) and an empty list are both handled as a failed login.
            if (loginData != null && !loginData.isEmpty())
            {
                prefEdit.putInt("UserID",loginData.get(0).getUserID());
                prefEdit.putString("Email",loginData.get(0).getEmail());
                // apply commits to the in-memory preferences straight away, so loginPassed can
                // read UserID back even before the write to disk finishes.
                prefEdit.apply();
                loginPassed();
            } else
            {
                // The old UserID and Email are removed so that a previous session's values cannot
                // make loginPassed, or later screens, treat this failed attempt as logged in.
                prefEdit.remove("UserID");
                prefEdit.remove("Email");
                prefEdit.apply();
                loginFailed();
            }
        }
    }
}
