/*
 * Robolectric tests for AppWebViewClient and AppChromeClient as installed on a MainActivity that
 * was run past its integrity check. Each test drives a client through its WebView callbacks:
 * navigation policy, fullscreen views, web permission and geolocation requests, the file chooser,
 * and login popups. The results are checked on the activity's shadow, through started intents,
 * requested permissions, dialogs and the view tree. Small subclasses of ValueCallback,
 * FileChooserParams and PermissionRequest record what the client answered.
 */
package com.dorvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppClientsTest {

    /**
     * Records whether the client answered and with what; a null value is what a cancelled chooser
     * receives.
     */
    static class Chooser implements ValueCallback<Uri[]> {
        boolean answered;
        Uri[] value;
        @Override public void onReceiveValue(Uri[] v) { answered = true; value = v; }
    }

    static class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    /**
     * result holds the client's answer as text, either "grant [..]" listing the granted resources
     * or "deny", and stays null while unanswered.
     */
    static class Request extends PermissionRequest {
        final String[] resources;
        String result;
        Request(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse("https://com.dorvatro.app/"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { result = "grant " + Arrays.toString(granted); }
        @Override public void deny() { result = "deny"; }
    }

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void setUp() {
        // Each test gets a fresh activity, and its clients are read back from the WebView as
        // initWebView installed them.
        activity = MainActivityTest.startBehindCheck().get();
        webView = MainActivityTest.webView(activity);
        client = webView.getWebViewClient();
        chrome = webView.getWebChromeClient();
    }

    /**
     * Pops the next intent passed to startActivity, so each call consumes one; it returns null
     * when nothing was started.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void navigationPolicyFollowsHostsSchemesAndSetting() {
        // Local origin and file:///
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://com.dorvatro.app/page"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/index.html"));
        // Same host as the current page, start site with www. and subdomains, login hosts.
        webView.loadUrl("https://news.example/a");
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://NEWS.example/b"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.start-site.example/"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://cdn.start-site.example/"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://api.github.com/login"));
        assertNull(nextStarted());
        // The app's setting is "browser": special schemes and other hosts go to Android.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
        assertEquals(Uri.parse("tel:123"), nextStarted().getData());
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        Intent scan = nextStarted();
        assertEquals(Uri.parse("zxing://scan/"), scan.getData());
        assertEquals("com.example.scanner", scan.getPackage());
        // A host that merely ends with a login host's text does not count as that host, so it goes
        // out as ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://notgithub.com/"));
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());

        // With "block", special schemes and other hosts are consumed without starting anything,
        // while login hosts still load in the WebView.
        AppWebViewClient block = new AppWebViewClient(activity, "block");
        assertTrue(block.shouldOverrideUrlLoading(webView, "mailto:a@b.c"));
        assertTrue(block.shouldOverrideUrlLoading(webView, "https://other.example/"));
        assertFalse(block.shouldOverrideUrlLoading(webView, "https://accounts.google.com/"));
        assertNull(nextStarted());
        // With "inapp", other hosts load in the WebView itself.
        assertFalse(new AppWebViewClient(activity, "inapp").shouldOverrideUrlLoading(webView, "https://other.example/"));
        assertNull(nextStarted());
    }

    @Test
    public void fullscreenVideoInSecondRefusedAndOut() {
        // The custom view is added at child index 2, above the WebView and the spinner, and the
        // WebView is hidden.
        View video = new View(activity);
        final List<String> hidden = new ArrayList<>();
        chrome.onShowCustomView(video, () -> hidden.add("first"));
        assertSame(video, MainActivityTest.root(activity).getChildAt(2));
        assertEquals(View.GONE, webView.getVisibility());

        // A second show while one is already active is refused by calling its own hide callback at
        // once; the child count stays at 3.
        chrome.onShowCustomView(new View(activity), () -> hidden.add("second"));
        assertEquals(Arrays.asList("second"), hidden);
        assertEquals(3, MainActivityTest.root(activity).getChildCount());

        // Hiding calls the first callback, detaches the view and shows the WebView again.
        chrome.onHideCustomView();
        assertEquals(Arrays.asList("second", "first"), hidden);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void cameraAndMicrophoneGrantedWhenHeldElseAsked() {
        Application app = activity.getApplication();
        // With CAMERA held, video capture is granted at once, and the MIDI resource is left out of
        // the grant.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Request held = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_MIDI_SYSEX);
        chrome.onPermissionRequest(held);
        assertEquals("grant [" + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "]", held.result);

        // Without RECORD_AUDIO the request is left unanswered, and only the missing permission is
        // asked for; the answer arriving through the activity completes it.
        Request asked = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(asked);
        assertNull(asked.result);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        activity.onRequestPermissionsResult(AppChromeClient.REQ_WEB_RESOURCES,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("grant [" + PermissionRequest.RESOURCE_VIDEO_CAPTURE + ", "
                + PermissionRequest.RESOURCE_AUDIO_CAPTURE + "]", asked.result);

        // A declined prompt still grants what was already held.
        Request declined = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(declined);
        activity.onRequestPermissionsResult(AppChromeClient.REQ_WEB_RESOURCES,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("grant [" + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "]", declined.result);

        // When nothing at all can be granted, the request is denied.
        Request denied = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(denied);
        activity.onRequestPermissionsResult(AppChromeClient.REQ_WEB_RESOURCES,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("deny", denied.result);
    }

    @Test
    public void geolocationAllowedWhenHeldElseAskedThenAnswered() {
        final List<String> answers = new ArrayList<>();
        // Without the location permission the callback waits for the system answer. A denial
        // answers with allow false, and once the permission is held the next prompt is answered
        // true at once.
        chrome.onGeolocationPermissionsShowPrompt("https://a.example", (o, allow, retain) -> answers.add(o + " " + allow));
        assertTrue(answers.isEmpty());
        assertEquals(AppChromeClient.REQ_WEB_GEOLOCATION, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(AppChromeClient.REQ_WEB_GEOLOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("https://a.example false"), answers);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://b.example", (o, allow, retain) -> answers.add(o + " " + allow));
        assertEquals("https://b.example true", answers.get(1));
    }

    @Test
    public void fileChooserOpensForResultAndSecondCancelsFirst() {
        Chooser first = new Chooser();
        // Opening a chooser starts an activity for result with REQ_FILE_CHOOSER, and the pending
        // callback is kept until a result arrives.
        assertTrue(chrome.onShowFileChooser(webView, first, new Params()));
        assertEquals(AppChromeClient.REQ_FILE_CHOOSER, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        Chooser second = new Chooser();
        // A second chooser first answers the pending one with null, and only then opens its own.
        assertTrue(chrome.onShowFileChooser(webView, second, new Params()));
        assertTrue(first.answered);
        assertNull(first.value);
        assertFalse(second.answered);
    }

    /** Opens a popup as the WebView does: the transport comes back through resultMsg's target. */
    private WebView openPopup() {
        final List<WebView> attached = new ArrayList<>();
        // The handler plays the WebView's part: it takes the popup WebView that the client placed
        // in the transport.
        Handler handler = new Handler(Looper.getMainLooper(), m -> {
            attached.add(((WebView.WebViewTransport) m.obj).getWebView());
            return true;
        });
        Message msg = Message.obtain(handler, 0, webView.new WebViewTransport());
        assertTrue(chrome.onCreateWindow(webView, false, true, msg));
        // The transport reaches the handler through the main looper, so the looper must be idled
        // before attached holds the popup.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, attached.size());
        return attached.get(0);
    }

    @Test
    public void loginPopupShowsSignInAndClosesByButtonWindowAndBack() {
        WebView popup = openPopup();
        // The popup's first navigation, to a login host, stays in it and opens a dialog.
        assertFalse(popup.getWebViewClient().shouldOverrideUrlLoading(popup, "https://accounts.google.com/o/oauth2"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The popup's parent holds the toolbar at index 0; the toolbar's child 0 is the title and
        // child 1 the close control.
        ViewGroup toolbar = (ViewGroup) ((ViewGroup) popup.getParent()).getChildAt(0);
        assertEquals("Sign in", ((TextView) toolbar.getChildAt(0)).getText().toString());
        // Later navigations stay in the popup, whatever the host.
        assertFalse(popup.getWebViewClient().shouldOverrideUrlLoading(popup, "https://elsewhere.example/cb"));
        // Closing with the button both dismisses the dialog and destroys the popup WebView.
        toolbar.getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(popup).wasDestroyCalled());

        popup = openPopup();
        popup.getWebViewClient().shouldOverrideUrlLoading(popup, "https://github.com/login");
        chrome.onCloseWindow(popup);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        popup = openPopup();
        popup.getWebViewClient().shouldOverrideUrlLoading(popup, "https://github.com/login");
        // Back closes the popup before anything else, so the main WebView's history is not
        // touched.
        activity.onBackPressed();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());

        // Back on the dialog itself closes the popup too.
        popup = openPopup();
        popup.getWebViewClient().shouldOverrideUrlLoading(popup, "https://github.com/login");
        // The dialog's own back goes through the looper, so the looper is idled before the popup
        // is checked; afterwards closeLoginPopupIfOpen has nothing left to close.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertFalse(((AppChromeClient) chrome).closeLoginPopupIfOpen());

        // A second popup replaces an open one.
        WebView first = openPopup();
        first.getWebViewClient().shouldOverrideUrlLoading(first, "https://github.com/login");
        Dialog firstDialog = ShadowDialog.getLatestDialog();
        // Opening a new popup destroys the one already open and dismisses its dialog, while the
        // new one works normally.
        WebView second = openPopup();
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertFalse(firstDialog.isShowing());
        second.getWebViewClient().shouldOverrideUrlLoading(second, "https://github.com/login");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shadowOf(second).wasDestroyCalled());
    }

    @Test
    public void popupToOtherHostOpensOutsideAndCloses() {
        // When a popup's first navigation is to a host that is not a login host, it is handed to
        // Android as a view intent and the popup is destroyed.
        WebView popup = openPopup();
        assertTrue(popup.getWebViewClient().shouldOverrideUrlLoading(popup, "https://shop.example/item"));
        Intent out = nextStarted();
        assertNotNull(out);
        assertEquals(Uri.parse("https://shop.example/item"), out.getData());
        assertTrue(shadowOf(popup).wasDestroyCalled());
        // No dialog was ever shown in this test, because the dialog only appears for a login host.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
