package com.dalbetia.virtualrace;

import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps pages on the race host inside the WebView and sends every other URL to an external app.
 */
public class USRRWebClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        String compareURL = "https://racehost.example";

        // This is a plain prefix test, so any URL that begins with this string stays in the
        // WebView, including a different host that starts the same way.
        if (!url.startsWith(compareURL)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
            view.getContext().startActivity(intent);
            // Returning true stops the WebView itself from loading the URL.
            return true;
        } else {
            return false;
        }
    }
}
