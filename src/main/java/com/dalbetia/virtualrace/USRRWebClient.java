package com.dalbetia.virtualrace;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps pages on the race host inside the WebView and sends every other URL to an external app.
 */
public class USRRWebClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        String compareURL = "https://racehost.example";

        // Scheme and host are compared whole, so a different host that starts the same way, or
        // user info before the host, goes to an external app.
        if (!compareURL.equals(url.getScheme() + "://" + url.getHost())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            // Returning true stops the WebView itself from loading the URL.
            return true;
        } else {
            return false;
        }
    }
}
