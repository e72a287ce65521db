/*
 * Robolectric tests for MainActivity's setup and its callbacks. The test package has no
 * signatures, so AntiTamper always reports tampering; startBehindCheck therefore creates the
 * activity and then runs initWebView itself. Static helpers, also used by the other test classes,
 * reach the root FrameLayout and the WebView at its index 0, and build a minimal
 * WebResourceRequest. The tests cover the wiring, the spinner, local asset serving, file chooser
 * results, back handling and what destroy releases.
 */
package com.dorvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    /** Starts MainActivity (its integrity check finishes it here) and runs what comes behind the check. */
    static ActivityController<MainActivity> startBehindCheck() {
        // create() runs onCreate, which finishes the activity. initWebView then runs on the same
        // instance, so the views exist even though isFinishing stays true.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        c.get().initWebView();
        return c;
    }

    static ViewGroup root(MainActivity a) {
        // The content frame's child 0 is the FrameLayout passed to setContentView.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView webView(MainActivity a) {
        return (WebView) root(a).getChildAt(0);
    }

    static WebResourceRequest request(final String url) {
        // Only the URL varies; the request is always a main-frame GET without gesture or redirect,
        // and its headers are null.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Before
    public void setUp() {
        controller = startBehindCheck();
        activity = controller.get();
        webView = webView(activity);
    }

    @Test
    public void startRunsIntegrityCheckThenJoinsWebViewToClientsAndBridge() {
        // A plain create shows the check path: the activity is finishing and has no content view.
        // The wiring itself is checked on the activity built in setUp.
        MainActivity started = Robolectric.buildActivity(MainActivity.class).create().get();
        // Robolectric's package has no signatures: the check finds it tampered and nothing else runs.
        assertTrue(AntiTamper.isTampered());
        assertTrue(started.isFinishing());
        assertNull(((ViewGroup) started.findViewById(android.R.id.content)).getChildAt(0));

        assertTrue(webView.getWebViewClient() instanceof AppWebViewClient);
        assertTrue(webView.getWebChromeClient() instanceof AppChromeClient);
        assertTrue(shadowOf(webView).getJavascriptInterface("NativeBridge") instanceof NativeBridge);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().supportMultipleWindows());
        assertEquals("https://com.dorvatro.app/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageReadyHidesProgress() {
        // The spinner is child 1, and it stays visible until the client's onPageFinished.
        View progress = root(activity).getChildAt(1);
        assertEquals(View.VISIBLE, progress.getVisibility());
        webView.getWebViewClient().onPageFinished(webView, "https://com.dorvatro.app/");
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void localOriginServesAssetStoreOverApkAssets() throws Exception {
        // With nothing stored, the root URL falls back to the APK's index.html and is served as
        // text/html.
        WebResourceResponse index = webView.getWebViewClient().shouldInterceptRequest(webView,
                request("https://com.dorvatro.app/"));
        assertEquals("text/html", index.getMimeType());
        assertTrue(new String(index.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>dorvatro</h1>"));

        // Files written under files/assets/ take precedence over the APK assets.
        File store = new File(activity.getFilesDir(), "assets");
        new File(store, "css").mkdirs();
        Files.write(new File(store, "index.html").toPath(), "stored".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(store, "css/a.css").toPath(), "b{}".getBytes(StandardCharsets.UTF_8));
        // The root is matched without a trailing slash as well, and nested paths get their MIME
        // type from the extension, as .css gives text/css here.
        index = webView.getWebViewClient().shouldInterceptRequest(webView, request("https://com.dorvatro.app"));
        assertEquals("stored", new String(index.getData().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("text/css", webView.getWebViewClient().shouldInterceptRequest(webView,
                request("https://com.dorvatro.app/css/a.css")).getMimeType());

        // Other hosts, and local paths found in neither place, return null so the WebView loads
        // them itself.
        assertNull(webView.getWebViewClient().shouldInterceptRequest(webView, request("https://other.example/")));
        assertNull(webView.getWebViewClient().shouldInterceptRequest(webView, request("https://com.dorvatro.app/none.js")));
    }

    @Test
    public void fileChooserResultIsTakenByChromeClient() {
        AppClientsTest.Chooser first = new AppClientsTest.Chooser();
        webView.getWebChromeClient().onShowFileChooser(webView, first, new AppClientsTest.Params());
        // receiveResult sends the cancel through onActivityResult to the chrome client's
        // handleFileResult.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // Handed back and cleared: a later chooser has nothing left to cancel.
        webView.getWebChromeClient().onShowFileChooser(webView, new AppClientsTest.Chooser(), new AppClientsTest.Params());
        assertFalse(first.answered);
    }

    @Test
    public void backClosesFullscreenThenGoesBackThenLeaves() {
        // The first back only leaves fullscreen; goBack is not called.
        webView.getWebChromeClient().onShowCustomView(new View(activity), () -> {});
        activity.onBackPressed();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());

        // With two history entries canGoBack is true, so back calls goBack once.
        shadowOf(webView).pushEntryToHistory("https://com.dorvatro.app/a");
        shadowOf(webView).pushEntryToHistory("https://com.dorvatro.app/b");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        MainActivity fresh = startBehindCheck().get();
        // startBehindCheck left the activity finishing, so that flag is reset before back is shown
        // to finish an activity that has no history.
        shadowOf(fresh).resetIsFinishing();
        fresh.onBackPressed();
        assertTrue(fresh.isFinishing());
    }

    @Test
    public void destroyClosesDbSystemWatcherAndNotificationReceiver() throws Exception {
        NativeBridge bridge = (NativeBridge) shadowOf(webView).getJavascriptInterface("NativeBridge");
        // A query opens the database connection first, so destroy has a connection to close.
        bridge.nbDispatch("db", "{\"m\":\"query\",\"a\":{\"sql\":\"SELECT 1\"}}");
        controller.destroy();

        // The fields are private and read by reflection; after destroy both are null.
        java.lang.reflect.Field db = NativeBridge.class.getDeclaredField("nbDbConn");
        db.setAccessible(true);
        assertNull(db.get(bridge));
        java.lang.reflect.Field watcher = NativeBridge.class.getDeclaredField("nbThemeWatcher");
        watcher.setAccessible(true);
        assertNull(watcher.get(bridge));
        // The broadcast targets this package, yet no script reaches the page, which shows the
        // receiver has been unregistered.
        activity.sendBroadcast(new Intent(activity.getPackageName() + ".NB_ACTION")
                .setPackage(activity.getPackageName()).putExtra("action", "x"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }
}
