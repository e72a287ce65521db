/*
 * Hosts the web app. onCreate runs AntiTamper first and finishes when it reports tampering;
 * otherwise initWebView builds a FrameLayout holding the WebView and a centered spinner, wires the
 * web and chrome clients and the NativeBridge interface, and loads the local origin. The remaining
 * methods are callbacks used by those clients and by the system: the spinner hides on page ready,
 * fullscreen views are layered over the WebView, and permission and activity results are forwarded
 * to the chrome client and the bridge. Destroy releases what the bridge opened.
 */
package com.dorvatro.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The start: runs the integrity check, then hosts the web app in a WebView joined to
 * AppWebViewClient, AppChromeClient and the "NativeBridge" JavaScript interface.
 */
public class MainActivity extends Activity {

    /** The local origin, served by AppWebViewClient from the asset store and APK assets. */
    private static final String START_URL = "https://com.dorvatro.app/";

    private FrameLayout root;
    private WebView webView;
    private ProgressBar progress;
    private View fullscreenView;
    private AppChromeClient chromeClient;
    private NativeBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run before isTampered is read. Returning after finish leaves every field null,
        // which is why onBackPressed and onDestroy test for null.
        AntiTamper.init(this);
        if (AntiTamper.isTampered()) {
            finish();
            return;
        }
        initWebView();
    }

    /** Everything that runs once the integrity check has passed. */
    void initWebView() {
        root = new FrameLayout(this);
        webView = new WebView(this);
        progress = new ProgressBar(this);
        progress.setIndeterminate(true);
        // Child order is relied on elsewhere: index 0 is the WebView and index 1 the spinner, and
        // a fullscreen view is added later at index 2, on top of both.
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(progress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // onCreateWindow needs both.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // The R.string.external_links value selects how off-site links are handled; the tests
        // exercise "browser", "block" and "inapp".
        webView.setWebViewClient(new AppWebViewClient(this, getString(R.string.external_links)));
        chromeClient = new AppChromeClient(this);
        webView.setWebChromeClient(chromeClient);
        bridge = new NativeBridge(this, webView);
        // addJavascriptInterface takes effect from the next page load, so it has to precede
        // loadUrl for the first page to see NativeBridge.
        webView.addJavascriptInterface(bridge, "NativeBridge");
        bridge.nbInitSystem();
        webView.loadUrl(START_URL);
    }

    /**
     * Called from the web view client's onPageFinished. Nothing shown here makes the spinner
     * visible again.
     */
    void onPageReady() {
        progress.setVisibility(View.GONE);
    }

    /**
     * The WebView is hidden, not removed, so it keeps its page while the fullscreen view covers
     * the root.
     */
    void showFullscreenView(View view) {
        fullscreenView = view;
        root.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setVisibility(View.GONE);
    }

    /**
     * When no fullscreen view is shown, this only makes the WebView visible again.
     */
    void hideFullscreenView() {
        if (fullscreenView != null) root.removeView(fullscreenView);
        fullscreenView = null;
        webView.setVisibility(View.VISIBLE);
    }

    void openExternalLink(String url) {
        // A missing handler is ignored.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Throwable ignore) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result goes to both the chrome client and the bridge, which pick theirs by request
        // code; the tests use AppChromeClient's REQ_ codes and 1301 for the bridge.
        chromeClient.onWebPermissionResult(requestCode, permissions, grantResults);
        bridge.nbPermissionResult(requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        chromeClient.handleFileResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in this order: an open login popup, then a fullscreen view, then
        // WebView history. Only when none applies does the default handling finish the activity.
        if (chromeClient != null) {
            if (chromeClient.closeLoginPopupIfOpen()) return;
            if (chromeClient.isFullscreen()) {
                chromeClient.hideCustomView();
                return;
            }
            if (webView.canGoBack()) {
                webView.goBack();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A tampered start never created the bridge.
        if (bridge != null) {
            // Closes the database, the system watcher and the notification receiver, matching what
            // the destroy test checks.
            bridge.nbCloseDb();
            bridge.nbCloseSystem();
            bridge.nbCloseNotify();
        }
        super.onDestroy();
    }
}
