package com.dorvatro.app;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Chrome extras: fullscreen video, web permission grants, geolocation, file chooser,
 * and popup windows. A popup whose first navigation targets a known login host is
 * shown in a dialog hosted on a separate, script-capable WebView; any other popup
 * navigation is opened externally and the popup is closed.
 */
public class AppChromeClient extends WebChromeClient {

    /**
     * Results are matched on these codes alone, so they must stay distinct from each other and
     * from any other request the activity starts.
     */
    static final int REQ_WEB_RESOURCES   = 4001;
    static final int REQ_WEB_GEOLOCATION = 4002;
    static final int REQ_FILE_CHOOSER    = 4003;

    private final MainActivity activity;

    // Fullscreen video
    private View fullscreenView;
    private CustomViewCallback fullscreenCallback;

    // Page-requested permission pass-through
    private PermissionRequest pendingPermRequest;
    private String[] pendingWebResources;
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;

    // File chooser
    private ValueCallback<Uri[]> fileCallback;

    // Popup-window (login) support — the dialog + its webview
    private Dialog loginDialog;
    private WebView loginPopupWebView;
    private WebView.WebViewTransport loginTransport;

    AppChromeClient(MainActivity activity) { this.activity = activity; }

    // ---------- Fullscreen video ----------
    @Override public void onShowCustomView(View view, CustomViewCallback callback) {
        // Guard against re-entrancy: if a fullscreen view already exists, deny this new one.
        if (fullscreenView != null) {
            // Answering the refused view as hidden keeps the WebView from waiting on a view that
            // is never shown.
            if (callback != null) callback.onCustomViewHidden();
            return;
        }
        fullscreenView = view;
        fullscreenCallback = callback;
        activity.showFullscreenView(view);
    }
    @Override public void onHideCustomView() {
        // Makes hiding a no-op when nothing is fullscreen, so hideCustomView can be called at any
        // time.
        if (fullscreenView == null) return;
        activity.hideFullscreenView();
        fullscreenView = null;
        if (fullscreenCallback != null) {
            try { fullscreenCallback.onCustomViewHidden(); } catch (Throwable ignore) {}
            fullscreenCallback = null;
        }
    }

    /** Entry point so MainActivity can tear down fullscreen. */
    void hideCustomView() { onHideCustomView(); }
    boolean isFullscreen() { return fullscreenView != null; }

    // ---------- Permission pass-through ----------
    @Override public void onPermissionRequest(PermissionRequest request) {
        try {
            String[] resources = request.getResources();
            List<String> toGrant = new ArrayList<>();
            List<String> needPrompt = new ArrayList<>();
            for (String r : resources) {
                // Only camera and microphone map to Android permissions; any other requested
                // resource is skipped and never granted.
                String perm = mapResource(r);
                if (perm == null) continue;
                if (permGranted(perm)) toGrant.add(perm);
                else needPrompt.add(perm);
            }
            if (needPrompt.isEmpty()) {
                // With nothing to prompt for, only the resources whose permissions are already
                // held are granted.
                request.grant(filterResources(resources, toGrant));
            } else {
                // Held until onWebPermissionResult answers it; a newer request that needs a prompt
                // replaces it, and the replaced one is denied so its page does not wait forever.
                if (pendingPermRequest != null) {
                    try { pendingPermRequest.deny(); } catch (Throwable ignore) {}
                }
                pendingPermRequest = request;
                pendingWebResources = resources;
                requestRuntimePerms(needPrompt.toArray(new String[0]), REQ_WEB_RESOURCES);
            }
        } catch (Throwable t) {
            try { request.deny(); } catch (Throwable ignore) {}
        }
    }

    void onWebPermissionResult(int code, String[] permissions, int[] grants) {
        if (code == REQ_WEB_RESOURCES) {
            // A result that arrives with nothing pending is ignored.
            if (pendingPermRequest == null) return;
            List<String> granted = new ArrayList<>();
            // Permissions already held before the prompt stay granted, whatever its answer.
            for (String r : pendingWebResources) {
                String a = mapResource(r);
                if (a != null && permGranted(a)) granted.add(a);
            }
            // Bounded by both arrays, so an empty result (dialog cancelled) adds nothing, and
            // with nothing held leads to deny.
            for (int i = 0; i < permissions.length && i < grants.length; i++) {
                if (grants[i] == PackageManager.PERMISSION_GRANTED) granted.add(permissions[i]);
            }
            try {
                if (granted.isEmpty()) pendingPermRequest.deny();
                else pendingPermRequest.grant(filterResources(pendingWebResources, granted));
            } catch (Throwable ignore) {}
            pendingPermRequest = null;
            pendingWebResources = null;
        } else if (code == REQ_WEB_GEOLOCATION) {
            if (pendingGeoCallback == null) return;
            // Only one permission was requested, so only the first grant is read.
            boolean allow = grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;
            // The last argument false means the decision is not retained, so the page is asked
            // again next time.
            try { pendingGeoCallback.invoke(pendingGeoOrigin, allow, false); } catch (Throwable ignore) {}
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
    }

    private static String mapResource(String web) {
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(web)) return Manifest.permission.CAMERA;
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(web)) return Manifest.permission.RECORD_AUDIO;
        return null;
    }

    private static String[] filterResources(String[] all, List<String> grantable) {
        List<String> out = new ArrayList<>();
        // A null resource list yields an empty array.
        if (all == null) return out.toArray(new String[0]);
        for (String r : all) {
            String a = mapResource(r);
            // Returns the page's resource names, not Android permission names, because grant()
            // takes the former.
            if (a != null && grantable.contains(a)) out.add(r);
        }
        return out.toArray(new String[0]);
    }

    // ---------- Geolocation ----------
    @Override public void onGeolocationPermissionsShowPrompt(String origin,
            GeolocationPermissions.Callback callback) {
        try {
            if (permGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                callback.invoke(origin, true, false);
            } else {
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                requestRuntimePerms(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQ_WEB_GEOLOCATION);
            }
        } catch (Throwable t) {
            try { callback.invoke(origin, false, false); } catch (Throwable ignore) {}
        }
    }

    // ---------- File chooser ----------
    @Override public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams params) {
        // Resolve any prior pending callback so the WebView doesn't lock up.
        if (fileCallback != null) {
            // Passing null tells the WebView the earlier chooser was cancelled.
            try { fileCallback.onReceiveValue(null); } catch (Throwable ignore) {}
        }
        fileCallback = filePathCallback;
        try {
            Intent intent = params.createIntent();
            activity.startActivityForResult(intent, REQ_FILE_CHOOSER);
            return true;
        } catch (Throwable t) {
            // Returning false tells the WebView no chooser was shown, so the callback is dropped
            // here.
            fileCallback = null;
            return false;
        }
    }

    boolean handleFileResult(int requestCode, int resultCode, Intent data) {
        // False lets the caller route other request codes elsewhere.
        if (requestCode != REQ_FILE_CHOOSER) return false;
        if (fileCallback != null) {
            try {
                // parseResult gives null when the chooser was cancelled or returned no data.
                fileCallback.onReceiveValue(
                    FileChooserParams
                        .parseResult(resultCode, data));
            } catch (Throwable ignore) {}
            fileCallback = null;
        }
        return true;
    }

    // ---------- Helpers ----------
    private boolean permGranted(String perm) {
        // Before API 23 permissions are granted at install time, so they count as held.
        if (Build.VERSION.SDK_INT < 23) return true;
        try { return activity.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED; }
        catch (Throwable t) { return false; }
    }

    private void requestRuntimePerms(String[] perms, int code) {
        // Before API 23 an all-granted result is delivered synchronously, so the pending fields
        // must be set before this call.
        if (Build.VERSION.SDK_INT < 23) {
            int[] g = new int[perms.length];
            for (int i = 0; i < g.length; i++) g[i] = PackageManager.PERMISSION_GRANTED;
            onWebPermissionResult(code, perms, g);
        } else {
            activity.requestPermissions(perms, code);
        }
    }

    // ---------- Popup window (login) ----------
    @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
            Message resultMsg) {
        // At most one popup exists: an earlier one, and its dialog, are closed first.
        closeLoginPopup();
        // Create a separate popup WebView that handles the login flow.
        WebView popup = new WebView(view.getContext());
        WebSettings s = popup.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(popup, true);

        loginPopupWebView = popup;
        loginTransport = (WebView.WebViewTransport) resultMsg.obj;

        // The first navigation decides whether the popup is a login dialog or an external link.
        popup.setWebViewClient(new WebViewClient() {
            private boolean decided = false;
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Only the first navigation is inspected; every later one loads in the popup,
                // whatever its host.
                if (decided) return false;
                decided = true;
                String host = null;
                try { host = Uri.parse(url).getHost(); } catch (Throwable ignore) {}
                if (host != null && AppWebViewClient.isLoginHost(host)) {
                    // Stay in popup to proceed with login.
                    showLoginPopup();
                    // Shows the dialog, then returning false lets the popup load the login page.
                    return false;
                }
                // Non-login => open external and close popup.
                closeLoginPopup();
                activity.openExternalLink(url);
                // True stops the popup from loading the external URL.
                return true;
            }
        });
        // Shares this client, so the popup's close, permission and file chooser events are handled
        // here too.
        popup.setWebChromeClient(this);

        loginTransport.setWebView(popup);
        // Sending resultMsg attaches the popup; the dialog is shown once its first navigation
        // targets a login host.
        resultMsg.sendToTarget();
        return true;
    }

    @Override public void onCloseWindow(WebView window) {
        closeLoginPopup();
    }

    private void showLoginPopup() {
        // At most one dialog exists, so repeated login navigations do not stack dialogs.
        if (loginDialog != null) return;
        // 12 dp in pixels; at density 2.0 that is 24 px, with 12 px used vertically.
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);

        LinearLayout toolbar = new LinearLayout(activity);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(pad, pad / 2, pad, pad / 2);

        TextView title = new TextView(activity);
        title.setText("Sign in");
        title.setTextSize(17);

        TextView close = new TextView(activity);
        close.setText("\u2715");
        close.setTextSize(17);
        close.setPadding(pad, pad / 2, pad, pad / 2);
        close.setClickable(true);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { closeLoginPopup(); }
        });

        // Width 0 with weight 1 lets the title take the remaining width, pushing the close button
        // to the right edge.
        toolbar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        toolbar.addView(close, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(toolbar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 fills all the height left below the toolbar.
        content.addView(loginPopupWebView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        loginDialog = new Dialog(activity);
        loginDialog.setContentView(content);
        // Outside touches do not dismiss; the close button or closeLoginPopupIfOpen closes it.
        loginDialog.setCanceledOnTouchOutside(false);
        // Every way of dismissing, including back, also closes the popup. A dialog that
        // closeLoginPopup already cleared is left alone, as is any popup opened since.
        loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) { if (loginDialog == d) closeLoginPopup(); }
        });
        loginDialog.show();
    }

    /**
     * Closes the login popup dialog if one is open. Returns false if no popup was open.
     */
    boolean closeLoginPopupIfOpen() {
        if (loginDialog == null) return false;
        closeLoginPopup();
        return true;
    }

    void closeLoginPopup() {
        Dialog d = loginDialog;
        // Cleared before dismiss so the dismiss listener and re-entrant calls see no open dialog.
        loginDialog = null;
        if (d != null) { try { d.dismiss(); } catch (Throwable ignore) {} }
        cleanupLoginPopupWebView();
        loginTransport = null;
    }

    private void cleanupLoginPopupWebView() {
        WebView popup = loginPopupWebView;
        // Cleared first so a second call stops at the null check.
        loginPopupWebView = null;
        if (popup == null) return;
        try {
            popup.stopLoading();
            popup.loadUrl("about:blank");
            // Detached from the dialog layout before destroy.
            if (popup.getParent() instanceof ViewGroup) {
                ((ViewGroup)popup.getParent()).removeView(popup);
            }
            popup.destroy();
        } catch (Throwable ignore) {}
    }
}
