/*
 * Checks how MainActivity's WebView client routes links. A link on the race host is left to the
 * WebView: the method returns false and starts nothing. Any other host returns true and is handed
 * to an ACTION_VIEW intent carrying the same address. The AppDriver.Site rule keeps the test race
 * site running for the logged-in main screen.
 */
package com.dalbetia.virtualrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class USRRWebClientTest {
    @Rule
    public final AppDriver.Site site = new AppDriver.Site();

    /**
     * A main-frame GET made by a user gesture with no headers; only the address varies between
     * calls.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void linkOffTheRaceHostOpensOutsideAndOneOnItStays() {
        AppDriver.loggedIn();
        MainActivity main = AppDriver.openMain();
        WebView web = main.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(web, link("https://racehost.example/Event.php?EventID=11")));
        assertNull(shadowOf(main).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(web, link("https://maps.example.org/route")));
        Intent outside = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://maps.example.org/route", outside.getDataString());

        // A host that only begins with the race host's name, or that puts it before an @ as user
        // info, counts as another host and opens outside.
        for (String foreign : new String[] {"https://racehost.example.org/page", "https://racehost.example@maps.example.org/"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, link(foreign)));
            assertEquals(foreign, shadowOf(main).getNextStartedActivity().getDataString());
        }

        // With activity checking on, an intent nothing can handle fails to start; the client still
        // reports the link handled, and no exception reaches the test.
        shadowOf(main.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, link("nosuchapp:open")));
    }
}
