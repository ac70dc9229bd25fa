/*
 * Builds, on first request, a full-size WebView that renders the ad's html with JavaScript on, and
 * keeps it until stopContent destroys it; a later getContentView then builds a fresh one.
 */
package com.altavel.adsdk;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/** The content of an html interstitial: a WebView with the ad's html. */
public class AdActivityContentWrapper {

    private final String html;
    private WebView webView;

    public AdActivityContentWrapper(String html) {
        this.html = html;
    }

    public WebView getContentView(Context ctx) {
        // The view is made once, and later calls return the same instance until stopContent clears
        // it.
        if (webView == null) {
            webView = new WebView(ctx);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        }
        return webView;
    }

    public ViewGroup.LayoutParams getContentLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void stopContent() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }
}
