/*
 * Wraps the game's WebViewBridge: init stores it, turns on JavaScript, sets the user agent and
 * attaches the page client and long-press handler, and the other methods pass lifecycle calls on
 * to it, doing nothing while no WebView is set. The user agent is kept in a static field, so
 * getUserAgent reflects whichever instance ran init last.
 */
package jp.selvonia.samurai;

import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebView;

import jp.selvonia.samurai.nxt.NxtUserAgentOverride;

import triaina.webview.WebViewBridge;

/**
 * The game WebView. Every call is safe before init, when there is no WebView yet.
 */
public final class MainWebView {

    /** The WebView's own user agent, kept at init. */
    private static String webViewUserAgent = null;

    private WebViewBridge webView = null;

    private MainWebViewClient webViewClient = null;

    /**
     * The WebView's own user agent, or null before init.
     */
    public static String getWebViewUserAgent() {
        return webViewUserAgent;
    }

    /**
     * The agent that pages and the app's own requests carry.
     */
    public static String getUserAgent() {
        return NxtUserAgentOverride.getUserAgent(getWebViewUserAgent());
    }

    public void init(MainActivity activity, WebViewBridge webView) {
        MainActivity.nxtLog("PLHWQEVYTA MainWebView.init");
        this.webView = webView;
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // This must be read before the next line replaces it, because getUserAgent builds the
        // override from this value and would otherwise get null or an agent that is already
        // overridden.
        webViewUserAgent = settings.getUserAgentString();
        settings.setUserAgentString(getUserAgent());
        webViewClient = new MainWebViewClient(activity);
        webView.setWebViewClient(webViewClient);
        webView.setOnLongClickListener(new MainWebViewOnLongClickListener(activity));
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * @return 戻った場合はtrue
     */
    public boolean goBack() {
        // canGoBack keeps this false when there is no history, so a caller can fall back to its
        // own back handling.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void destroy() {
        if (webViewClient != null) {
            webViewClient.destroy();
        }
        if (webView != null) {
            webView.destroy();
        }
    }

    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void resumeTimers() {
        if (webView != null) {
            webView.resumeTimers();
        }
    }

    public void pauseTimers() {
        if (webView != null) {
            webView.pauseTimers();
        }
    }

    public void setFocus(Activity activity) {
        if (webView != null) {
            webView.requestFocus();
        }
    }
}
