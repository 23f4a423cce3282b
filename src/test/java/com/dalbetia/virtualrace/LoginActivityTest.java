/*
 * Exercises LoginActivity, reached the way a new user reaches it: from the launcher with no saved
 * user. Typing an account and password and pressing Login asks the race site. A match stores
 * UserID and Email in shared preferences and closes the screen; a mismatch shows a dialog. Empty
 * fields are outlined red and nothing is sent. The create-account and forgot-password buttons swap
 * the form for a web page until Back is pressed.
 */
package com.dalbetia.virtualrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import launcher.StartApp;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public final AppDriver.Site site = new AppDriver.Site();

    /**
     * Set anew by openLogin before each test; every helper and assertion reads its views from this
     * instance.
     */
    private Activity login;

    /** A new user: the launcher's MainActivity sends them to LoginActivity. */
    @Before
    public void openLogin() {
        Activity main = StartApp.launch(StartApp.launcherIntent());
        login = StartApp.launch(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Fills both fields directly; each test then presses Login or Enter itself.
     */
    private void type(String account, String password) {
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(password);
    }

    @Test
    public void matchingAccountStoresUserAndCloses() {
        type("jamie@runner.example", "run4fun");
        login.findViewById(R.id.login).performClick();
        // The answer arrives from the site, so the test waits for the screen to finish rather than
        // asserting at once.
        AppDriver.until(login::isFinishing);
        assertEquals(1, AppDriver.prefs().getInt("UserID", -1));
        assertEquals("jamie@runner.example", AppDriver.prefs().getString("Email", ""));
    }

    @Test
    public void wrongPasswordClearsItAndShowsLoginFailed() {
        type("jamie@runner.example", "walk4fun");
        login.findViewById(R.id.login).performClick();
        // Waits for the dialog titled with the loginfailed string. The password is then cleared,
        // while the account is kept for another try.
        AppDriver.until(() -> AppDriver.string(R.string.loginfailed).equals(AppDriver.dialogTitle()));
        assertEquals("", AppDriver.text(login, R.id.password));
        assertEquals("jamie@runner.example", AppDriver.text(login, R.id.account));
        assertFalse(AppDriver.prefs().contains("UserID"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void enterWithAnEmptyFieldOutlinesItRedAndSendsNothing() {
        type("", "run4fun");
        EditText password = login.findViewById(R.id.password);
        // Enter is pressed in the password field instead of clicking Login. Only the account is
        // empty, so only its outline turns red.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppDriver.idle();
        assertEquals(R.drawable.textboxstylered, shadowOf(login.findViewById(R.id.account).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.textboxstyle, shadowOf(password.getBackground()).getCreatedFromResId());
        // getLatestDialog stays null when no dialog was built during this test, so neither a
        // progress dialog nor a failure dialog was opened.
        assertNull(ShadowDialog.getLatestDialog());

        // The second half swaps which field is empty and uses the Login button. The red outline
        // moves to the password box, and the account box gets its normal style back.
        type("jamie@runner.example", "");
        login.findViewById(R.id.login).performClick();
        assertEquals(R.drawable.textboxstyle, shadowOf(login.findViewById(R.id.account).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.textboxstylered, shadowOf(password.getBackground()).getCreatedFromResId());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void createAccountShowsSignUpPageAndBackBringsTheFormBack() {
        assertPageThenBack(R.id.newaccount, "https://racesite.example/MyProfile.php");
    }

    @Test
    public void forgotPasswordShowsPasswordPageAndBackBringsTheFormBack() {
        assertPageThenBack(R.id.forgotaccount, "https://racesite.example/EmailPassword.php");
    }

    /**
     * The page replaces the form: the account field and the bottom links are hidden. Back loads
     * about:blank, hides the web view and shows the form again.
     */
    private void assertPageThenBack(int button, String page) {
        WebView web = login.findViewById(R.id.webView);
        login.findViewById(button).performClick();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.account).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.linearLayoutBottom).getVisibility());

        login.findViewById(R.id.back).performClick();
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(login.findViewById(R.id.account).isShown());
        assertTrue(login.findViewById(R.id.login).isShown());
        assertTrue(login.findViewById(R.id.newaccount).isShown());
    }
}
