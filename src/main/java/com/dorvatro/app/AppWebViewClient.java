package com.dorvatro.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Decides what happens for every navigation:
 *  - file:/// URLs and the local origin host          -> stay inside the app.
 *  - tel / mailto / sms / whatsapp / intent / geo /
 *    market / viber / tg / skype                       -> handed to Android,
 *    or blocked when external links are blocked.
 *  - The current page's host and the start website's
 *    own host (incl. www. and subdomains)              -> stay inside the app.
 *  - Known social-login / OAuth hosts                  -> stay inside the app.
 *  - Other hosts -> external browser, blocked, or in-app, per user setting.
 * Requests to the local origin host are served from the asset store or APK assets.
 */
public class AppWebViewClient extends WebViewClient {

    // Host of the start website.
    private static final String START_HOST = "start-site.example";
    /**
     * Requests to this host are answered locally by shouldInterceptRequest.
     */
    private static final String ORIGIN_HOST = "com.dorvatro.app";

    /**
     * Social / SSO / login providers that stay in-app.
     */
    private static final String[] LOGIN_HOSTS = {
        "github.com", "gitlab.com", "bitbucket.org",
        "oauth.telegram.org", "telegram.org", "accounts.google.com", "appleid.apple.com",
        "login.microsoftonline.com", "login.live.com",
        "discord.com", "slack.com",
        "facebook.com", "x.com", "twitter.com", "linkedin.com",
        "reddit.com", "twitch.tv", "accounts.spotify.com",
        "auth0.com", "clerk.accounts.dev", "supabase.co", "firebaseapp.com"
    };

    private final Context context;
    private final String externalLinkBehavior; // "browser" | "block" | anything else stays in-app

    public AppWebViewClient(Context ctx, String externalLinkBehavior) {
        this.context = ctx;
        this.externalLinkBehavior = externalLinkBehavior;
    }

    private boolean isStartSite(String host) {
        if (host == null || host.length() == 0) return false;
        String h = host.toLowerCase(Locale.ROOT);
        if (h.startsWith("www.")) h = h.substring(4);
        String start = START_HOST.startsWith("www.")
                ? START_HOST.substring(4) : START_HOST;
        // The "." prefix makes "x.a.b" match "a.b" while "xa.b" does not.
        return h.equals(start) || h.endsWith("." + start);
    }

    static boolean isLoginHost(String host) {
        if (host == null || host.length() == 0) return false;
        String h = host.toLowerCase(Locale.ROOT);
        if (h.startsWith("www.")) h = h.substring(4);
        for (String l : LOGIN_HOSTS) {
            String lc = l.toLowerCase(Locale.ROOT);
            if (lc.startsWith("www.")) lc = lc.substring(4);
            // Same rule: "api.github.com" matches, "notgithub.com" does not.
            if (h.equals(lc) || h.endsWith("." + lc)) return true;
        }
        return false;
    }

    private WebResourceResponse respond(String path, InputStream in) {
        // "UTF-8" is declared for every type, binary ones included.
        return new WebResourceResponse(getMimeType(path), "UTF-8", in);
    }

    private WebResourceResponse respondBytes(String path, byte[] data) {
        return respond(path, new ByteArrayInputStream(data));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null) return false;
        Uri u;
        // Null or unparseable URLs are left to the WebView.
        try { u = Uri.parse(url); } catch (Throwable t) { return false; }
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();

        // Always allow our local origin.
        if (url.startsWith("file:///")) return false;
        // Schemes like tel or mailto have no host; equalsIgnoreCase(null) is false, so they fall
        // through to the special-scheme check.
        String host = u.getHost();

        if (ORIGIN_HOST.equalsIgnoreCase(host)) return false;

        // Special protocols -> hand off to Android unless blocked.
        boolean special = "tel".equals(scheme)
                || "mailto".equals(scheme)
                || "sms".equals(scheme)
                || "whatsapp".equals(scheme)
                || "intent".equals(scheme)
                || "geo".equals(scheme)
                || "market".equals(scheme)
                || "viber".equals(scheme)
                || "tg".equals(scheme)
                || "skype".equals(scheme);
        if (special) {
            if ("block".equals(externalLinkBehavior)) return true;
            // An intent: link carries its own intent; a missing handler is ignored, the link is
            // still consumed and nothing loads.
            try {
                context.startActivity("intent".equals(scheme)
                        ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, u));
            } catch (Throwable ignore) {}
            return true;
        }

        // Same host as the page we're already on => always stay.
        String current = view.getUrl();
        // view.getUrl() is still the page being left, so links within the same host stay in-app.
        if (current != null) {
            try {
                String curHost = Uri.parse(current).getHost();
                if (curHost != null && curHost.equalsIgnoreCase(host)) return false;
            } catch (Throwable ignore) {}
        }

        // The start website's own host always stays in-app.
        if (isStartSite(host)) return false;

        // Known social-login hosts always stay in-app (OAuth handshake).
        if (isLoginHost(host)) return false;

        // Placed after the allow-lists, so block or browser never applies to the current host,
        // start site or login hosts.
        if ("block".equals(externalLinkBehavior)) return true;
        if ("browser".equals(externalLinkBehavior)) {
            try { context.startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Throwable ignore) {}
            return true;
        }
        // Default: load inside the WebView.
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri u = request.getUrl();
        if (u == null) return null;
        String host = u.getHost();
        if (host == null || !ORIGIN_HOST.equalsIgnoreCase(host)) return null;

        String path = u.getPath();
        // An empty path or "/" serves index.html; "/css/a.css" becomes "css/a.css", since asset
        // paths are relative.
        if (path == null || path.length() == 0 || "/".equals(path)) {
            path = "/index.html";
        }
        if (path.startsWith("/")) path = path.substring(1);

        // Prefer the asset store, then the APK asset.
        byte[] data = AssetStore.get(context, path);
        // A file in the asset store overrides the APK asset with the same path.
        if (data != null) return respondBytes(path, data);
        try {
            InputStream in = context.getAssets().open(path);
            return respond(path, in);
        } catch (IOException e) {
            // Null falls back to the WebView's own loading.
            return null;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (context instanceof MainActivity) {
            ((MainActivity) context).onPageReady();
        }
    }

    private static String getMimeType(String path) {
        // Lower-cased so ".PNG" matches; an unknown extension gives application/octet-stream.
        String lp = path.toLowerCase();
        if (lp.endsWith(".html") || lp.endsWith(".htm")) return "text/html";
        if (lp.endsWith(".css")) return "text/css";
        if (lp.endsWith(".js") || lp.endsWith(".mjs")) return "application/javascript";
        if (lp.endsWith(".json")) return "application/json";
        if (lp.endsWith(".png")) return "image/png";
        if (lp.endsWith(".jpg") || lp.endsWith(".jpeg")) return "image/jpeg";
        if (lp.endsWith(".gif")) return "image/gif";
        if (lp.endsWith(".webp")) return "image/webp";
        if (lp.endsWith(".svg")) return "image/svg+xml";
        if (lp.endsWith(".ico")) return "image/x-icon";
        if (lp.endsWith(".woff")) return "font/woff";
        if (lp.endsWith(".woff2")) return "font/woff2";
        if (lp.endsWith(".ttf")) return "font/ttf";
        if (lp.endsWith(".otf")) return "font/otf";
        if (lp.endsWith(".mp4")) return "video/mp4";
        if (lp.endsWith(".webm")) return "video/webm";
        if (lp.endsWith(".mp3")) return "audio/mpeg";
        if (lp.endsWith(".wav")) return "audio/wav";
        if (lp.endsWith(".wasm")) return "application/wasm";
        if (lp.endsWith(".txt")) return "text/plain";
        if (lp.endsWith(".xml")) return "text/xml";
        if (lp.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }
}
