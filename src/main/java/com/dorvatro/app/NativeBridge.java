/*
 * Connects a WebView page to Android features through one JSON call, nbDispatch(domain, payload).
 * The payload {"m": method, "a": args} is parsed and routed by domain to a handler, and each
 * handler builds its reply with nbOk or nbErr before the call is logged. Shared state includes a
 * lazily opened SQLite connection guarded by the instance lock, a bounded queue of notification
 * sends waiting for permission, and atomic id counters. The constructor and nbInitSystem register
 * listeners; nbCloseNotify, nbCloseSystem and nbCloseDb release them, and nbPermissionResult feeds
 * permission verdicts back. Window changes are posted to the UI thread, and events reach the page
 * through window hooks run by evaluateJavascript.
 */
package com.dorvatro.app;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * dorvatro  NativeBridge.
 * Implements { db: query/execute (real SQLite, one DB per app), system:
 *   keepAwake/lockOrientation/setFullscreen/setBrightness/getTheme, notify
 *   (notifications + runtime permission), vibrate (one-shot/patterns), clipboard
 *   (text read/write), share, battery, app (metadata/launch intent), broadcasts the system theme
 *   change to the frontend, and rejects every other domain }.
 *   Every method returns a JSON string
 *   ({ success:true, ...result fields } | { success:false, errorCode, message }).
 *   The WebView only ever sees the @JavascriptInterface nbDispatch.
 */
public class NativeBridge {

    /**
     * Rule for names captured by NB_DDL: a letter or underscore, then up to 63 letters, digits or
     * underscores, so 64 characters at most. "notes_2" passes and "2notes" fails.
     */
    private static final Pattern NB_IDENT = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]{0,63}$");
    /**
     * Finds each name after TABLE, INDEX or VIEW. It skips an optional IF EXISTS or IF NOT EXISTS
     * and one opening backtick, quote or bracket, so "CREATE TABLE IF NOT EXISTS `notes` (id)"
     * captures "notes". It scans the whole statement text, not only its start.
     */
    private static final Pattern NB_DDL = Pattern.compile("\\b(?:TABLE|INDEX|VIEW)\\s+(?:IF\\s+(?:NOT\\s+)?EXISTS\\s+)?[`\"\\[]?([A-Za-z0-9_]+)", Pattern.CASE_INSENSITIVE);
    /**
     * First words a statement may begin with, compared after upper-casing with Locale.ROOT.
     */
    private static final Set<String> NB_STMT_KINDS = new HashSet<>(Arrays.asList("SELECT","INSERT","UPDATE","DELETE","REPLACE","CREATE","DROP","ALTER","WITH","EXPLAIN","BEGIN","COMMIT","ROLLBACK"));

    private final Activity activity;
    private final WebView webView;
    /**
     * Opened lazily by nbDbOpen and cleared by nbCloseDb, and only touched while this instance's
     * monitor is held.
     */
    private SQLiteDatabase nbDbConn;

    /**
     * The notification-action receiver is registered here, so buttons work from the moment the
     * bridge exists; nbCloseNotify is the matching unregister.
     */
    NativeBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // Each button's broadcast carries its id in the "action" extra. The id is JSON-quoted
        // before it is placed in the script, so it stays a string literal. The call is posted to
        // the UI thread because it drives the WebView, and the page hook runs only if the page
        // defined it.
        nbActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String id = intent.getStringExtra("action");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript("window.__nbNotifyAction && window.__nbNotifyAction(" + JSONObject.quote(id) + ")", null);
                    }
                });
            }
        };
        // The action name is prefixed with the package name, matching the intents built in
        // nbPostNotification.
        IntentFilter filter = new IntentFilter(activity.getPackageName() + ".NB_ACTION");
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver to
        // it; older versions take no flag.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(nbActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(nbActionReceiver, filter);
        }
    }

    /** The single @JavascriptInterface entry point (runs on a WebView binder thread). */
    @JavascriptInterface
    public String nbDispatch(String domain, String payload) {
        // Start time for the duration passed to nbLog.
        long nbT0 = System.currentTimeMillis();
        String nbResult;
        // Stays empty when the payload is rejected or fails to parse, so the log line then carries
        // an empty method.
        String nbMethod = "";
        try {
            // A payload over 200000 characters is refused before any JSON parsing is attempted.
            if (domain == null || payload == null || payload.length() > 200000) {
                nbResult = nbErr("invalid_input", "payload missing or too large");
            } else {
                // Malformed JSON throws here and is caught below as "internal". A missing "m"
                // becomes "", which every handler rejects as an unknown method, except the "ping"
                // domain.
                JSONObject nbReq = new JSONObject(payload);
                nbMethod = nbReq.optString("m");
                JSONObject nbArgs = nbReq.optJSONObject("a");
                // A missing or non-object "a" becomes an empty object, so handlers can call opt*
                // without null checks.
                if (nbArgs == null) {
                    nbArgs = new JSONObject();
                }
                nbResult = nbDispatch(domain, nbMethod, nbArgs);
            }
        } catch (Throwable nbE) {
            // never a stack to the JS side: normalized internal error instead
            nbResult = nbErr("internal", "bridge handler crashed");
        }
        // Runs for every call, failures included, and records the payload length rather than its
        // content.
        nbLog(domain, nbMethod, payload == null ? 0 : payload.length(), nbResult, System.currentTimeMillis() - nbT0);
        return nbResult;
    }

    /**
     * Routes by exact, case-sensitive domain name, and each handler returns the finished JSON
     * string. "ping" ignores its method and answers {"pong":true,"success":true}.
     */
    private String nbDispatch(String domain, String method, JSONObject args) {
        if ("ping".equals(domain)) {
            try {
                JSONObject ok = new JSONObject();
                ok.put("pong", true);
                return nbOk(ok);
            } catch (Exception e) {
                return nbErr("internal", "pong failed");
            }
        }
        if ("db".equals(domain)) {
            return nbDb(method, args);
        }
        if ("system".equals(domain)) {
            return nbSystem(method, args);
        }
        if ("notify".equals(domain)) {
            return nbNotify(method, args);
        }
        if ("vibrate".equals(domain)) {
            return nbVibrate(method, args);
        }
        if ("clipboard".equals(domain)) {
            return nbClipboard(method, args);
        }
        if ("share".equals(domain)) {
            return nbShare(method, args);
        }
        if ("battery".equals(domain)) {
            return nbBattery(method, args);
        }
        if ("app".equals(domain)) {
            return nbApp(method, args);
        }
        // any other domain is rejected
        return nbErr("permission_disabled", domain + " is not enabled for this app");
    }

    // ---------------------------------------------------------------- db (real SQLite via SQLiteDatabase)

    private String nbDb(String method, JSONObject args) {
        // Locks on this instance, the same monitor nbCloseDb uses. Calls arriving on several
        // binder threads therefore run one at a time, and a close cannot land in the middle of a
        // statement.
        synchronized (this) {
            try {
                String sql = args.optString("sql", "");
                JSONArray nbPa = args.optJSONArray("params");
                // A missing "params" array means no bound values.
                int nbN = nbPa == null ? 0 : nbPa.length();
                String[] nbParams = new String[nbN];
                for (int nbI = 0; nbI < nbN; nbI++) {
                    Object nbJv = nbPa.get(nbI);
                    // JSON null becomes SQL NULL. Every other value is bound as its string form,
                    // so 5 becomes "5" and true becomes "true", and SQLite's column affinity
                    // decides the stored type.
                    nbParams[nbI] = (nbJv == null || JSONObject.NULL.equals(nbJv)) ? null : String.valueOf(nbJv);
                }
                // Validation runs before the database is opened, so a rejected statement never
                // creates the file.
                String nbVal = nbDbValidate(sql, nbN);
                if (nbVal != null) {
                    return nbErr("invalid_input", nbVal);
                }
                SQLiteDatabase db = nbDbOpen();
                // The method is checked only after sql passes validation, so "db.foo" with empty
                // sql reports "sql must not be empty" rather than unknown_method.
                if ("query".equals(method)) return nbDbRunQuery(db, sql, nbParams);
                if ("execute".equals(method)) return nbDbRunExecute(db, sql, nbParams);
                return nbErr("unknown_method", "db." + method);
            } catch (Throwable nbE) {
                // Also catches errors thrown before a runner's own try, such as a syntax error
                // from rawQuery or compileStatement. These are reported as sql_error with the
                // trimmed message.
                return nbErr("sql_error", nbSafeMsg(nbE));
            }
        }
    }

    /**
     * Opens, creating if needed, the private "app.db" on first use and again after any close.
     * Callers must already hold the instance lock.
     */
    private SQLiteDatabase nbDbOpen() {
        if (nbDbConn == null || !nbDbConn.isOpen()) {
            nbDbConn = activity.openOrCreateDatabase("app.db", Activity.MODE_PRIVATE, null);
        }
        return nbDbConn;
    }

    /**
     * Builds one JSON object per row, keyed by column name. JSONObject.put replaces on a repeated
     * key, so two result columns both named "id" keep only the later value.
     */
    private String nbDbRunQuery(SQLiteDatabase db, String sql, String[] nbParams) {
        Cursor nbC = db.rawQuery(sql, nbParams);
        try {
            JSONArray nbRows = new JSONArray();
            String[] nbCols = nbC.getColumnNames();
            int nbCount = 0;
            while (nbC.moveToNext()) {
                // The count is raised before the row is read, so the 100001st row ends the call
                // with an error and no rows; finally still closes the cursor.
                if (++nbCount > 100000) {
                    return nbErr("sql_error", "row limit exceeded");
                }
                JSONObject nbRow = new JSONObject();
                for (int nbJ = 0; nbJ < nbCols.length; nbJ++) {
                    // Type mapping: NULL becomes JSON null, INTEGER a long, FLOAT a double, and
                    // every other type text through getString.
                    if (nbC.isNull(nbJ)) {
                        nbRow.put(nbCols[nbJ], JSONObject.NULL);
                    } else if (nbC.getType(nbJ) == Cursor.FIELD_TYPE_INTEGER) {
                        nbRow.put(nbCols[nbJ], nbC.getLong(nbJ));
                    } else if (nbC.getType(nbJ) == Cursor.FIELD_TYPE_FLOAT) {
                        nbRow.put(nbCols[nbJ], nbC.getDouble(nbJ));
                    } else { // any other type via getString
                        nbRow.put(nbCols[nbJ], nbC.getString(nbJ));
                    }
                }
                nbRows.put(nbRow);
            }
            JSONObject nbRes = new JSONObject();
            nbRes.put("rows", nbRows);
            return nbOk(nbRes);
        } catch (Exception nbE) {
            return nbErr("sql_error", nbSafeMsg(nbE));
        } finally {
            nbC.close();
        }
    }

    /**
     * Binds every parameter as text or NULL at 1-based positions, then picks the execute call from
     * the statement's first word.
     */
    private String nbDbRunExecute(SQLiteDatabase db, String sql, String[] nbParams) {
        SQLiteStatement nbSt = db.compileStatement(sql);
        try {
            for (int nbI = 0; nbI < nbParams.length; nbI++) {
                if (nbParams[nbI] == null) nbSt.bindNull(nbI + 1);
                else nbSt.bindString(nbI + 1, nbParams[nbI]);
            }
            JSONObject nbRes = new JSONObject();
            // Only the first word counts, so a "WITH ... INSERT" or a CREATE statement takes the
            // plain execute branch and returns just {"success":true} with no counters.
            String nbK = nbFirstWord(sql).toUpperCase(Locale.ROOT);
            if ("INSERT".equals(nbK) || "REPLACE".equals(nbK)) {
                // executeInsert gives the new rowid, or -1 when no row was inserted.
                nbRes.put("lastInsertId", nbSt.executeInsert());
            } else if ("UPDATE".equals(nbK) || "DELETE".equals(nbK)) {
                // Reports how many rows the statement changed.
                nbRes.put("rowsAffected", nbSt.executeUpdateDelete());
            } else {
                nbSt.execute();
            }
            return nbOk(nbRes);
        } catch (Exception nbE) {
            return nbErr("sql_error", nbSafeMsg(nbE));
        } finally {
            nbSt.close();
        }
    }

    /** Allowlist statement gate + declared-identifier extraction. Returns null or an error message. */
    private static String nbDbValidate(String sql, int nbParamCount) {
        // Checks run in this order and the first failure's message is returned: empty, length,
        // statement count, kind, declared names, then parameter count.
        if (sql == null || sql.length() == 0) return "sql must not be empty";
        if (sql.length() > 100000) return "sql too long (max 100000 chars)";
        // Trailing whitespace and semicolons are stripped first, so "DELETE FROM t;\n" passes but
        // "DELETE FROM t; DROP TABLE t" is rejected. Any semicolon still left, even one inside a
        // quoted literal, counts as a second statement.
        String s = sql.replaceAll("[\\s;]+$", "");
        if (s.indexOf(';') >= 0) return "multiple statements are not allowed";
        String k = nbFirstWord(s).toUpperCase(Locale.ROOT);
        if (!NB_STMT_KINDS.contains(k)) return "statement kind '" + k + "' is not allowed";
        Matcher mDdl = NB_DDL.matcher(s);
        // Every TABLE, INDEX or VIEW name found must match NB_IDENT and must not start with
        // "sqlite_" in any letter case, so "DROP TABLE SQLITE_stat1" is reported as reserved.
        while (mDdl.find()) {
            String ident = mDdl.group(1);
            if (!NB_IDENT.matcher(ident).matches()) return "identifier '" + ident + "' is not allowed";
            if (ident.toLowerCase(Locale.ROOT).startsWith("sqlite_")) return "identifier '" + ident + "' is reserved";
        }
        // Checked last, so a statement with too many params and an earlier problem reports the
        // earlier problem.
        if (nbParamCount > 999) return "too many params (max 999)";
        return null;
    }

    /**
     * Returns the characters before the first whitespace or "(" of the trimmed text. "SELECT(1)"
     * gives "SELECT", while "(SELECT 1)" gives "", which no kind allows.
     */
    private static String nbFirstWord(String s) {
        String t = s.trim();
        int i = 0;
        while (i < t.length() && !Character.isWhitespace(t.charAt(i)) && t.charAt(i) != '(') i++;
        return t.substring(0, i);
    }

    /**
     * Uses the same lock as nbDb. The field is cleared so that a later db call reopens the
     * database through nbDbOpen.
     */
    void nbCloseDb() {
        synchronized (this) {
            if (nbDbConn != null) {
                nbDbConn.close();
                nbDbConn = null;
            }
        }
    }

    // ---------------------------------------------------------------- system (declared features only)

    private ComponentCallbacks nbThemeWatcher;
    // System features enabled for this app; anything else is rejected.
    private final String nbSystemItems = ",keepawake,orientation,fullscreen,brightness,theme,";

    /**
     * Matches whole comma-delimited entries only, so "theme" matches but "them" does not. The
     * entries are lowercase feature names, not the method names that check them.
     */
    private boolean nbSysAllowed(String method) {
        return nbSystemItems.contains("," + method + ",");
    }

    /** Forwards system theme changes to the frontend. */
    void nbInitSystem() {
        // onConfigurationChanged fires for any configuration change, not only night mode, so the
        // page may receive the same theme repeatedly. The WebView call is posted to the UI thread.
        nbThemeWatcher = new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(final Configuration cfg) {
                final String theme = nbCurrentTheme(cfg);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript("window.__nbThemeChange && window.__nbThemeChange(" + JSONObject.quote(theme) + ")", null);
                    }
                });
            }

            @Override
            public void onLowMemory() {
            }
        };
        // Must be balanced by nbCloseSystem, which unregisters whichever watcher the field last
        // held.
        activity.registerComponentCallbacks(nbThemeWatcher);
    }

    /**
     * Unregister failures are swallowed and the field is cleared either way, so a second call does
     * nothing.
     */
    void nbCloseSystem() {
        if (nbThemeWatcher != null) {
            try {
                activity.unregisterComponentCallbacks(nbThemeWatcher);
            } catch (Throwable ignored) {
            }
            nbThemeWatcher = null;
        }
    }

    /**
     * Anything other than night-yes, including an undefined night mode, counts as "light".
     */
    private static String nbCurrentTheme(Configuration cfg) {
        return ((cfg.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) ? "dark" : "light";
    }

    /**
     * Each method checks its feature in nbSystemItems before acting. Window changes are posted to
     * the UI thread and the reply is built at once, so success means the change was queued, not
     * yet applied.
     */
    private String nbSystem(String method, JSONObject args) {
        try {
            if ("getTheme".equals(method)) {
                if (!nbSysAllowed("theme")) {
                    return nbErr("permission_disabled", "system.getTheme is not enabled");
                }
                JSONObject nbRes = new JSONObject();
                nbRes.put("theme", nbCurrentTheme(activity.getResources().getConfiguration()));
                return nbOk(nbRes);
            }
            if ("keepAwake".equals(method)) {
                if (!nbSysAllowed("keepawake")) {
                    return nbErr("permission_disabled", "system.keepAwake is not enabled");
                }
                // A missing or non-boolean "on" turns the flag off.
                final boolean on = args.optBoolean("on", false);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (on) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
                JSONObject nbRes = new JSONObject();
                nbRes.put("on", on);
                return nbOk(nbRes);
            }
            if ("lockOrientation".equals(method)) {
                if (!nbSysAllowed("orientation")) {
                    return nbErr("permission_disabled", "system.lockOrientation is not enabled");
                }
                // A missing mode means "none", which returns orientation to the system through
                // UNSPECIFIED. Unknown modes are rejected before anything is posted.
                String nbMode = args.optString("mode", "none");
                final int nbReq;
                if ("portrait".equals(nbMode)) nbReq = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                else if ("landscape".equals(nbMode)) nbReq = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                else if ("sensor".equals(nbMode)) nbReq = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                else if ("none".equals(nbMode)) nbReq = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                else return nbErr("invalid_input", "mode must be portrait|landscape|sensor|none");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setRequestedOrientation(nbReq);
                    }
                });
                JSONObject nbRes = new JSONObject();
                nbRes.put("mode", nbMode);
                return nbOk(nbRes);
            }
            if ("setFullscreen".equals(method)) {
                if (!nbSysAllowed("fullscreen")) {
                    return nbErr("permission_disabled", "system.setFullscreen is not enabled");
                }
                final boolean on = args.optBoolean("on", false);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Window nbW = activity.getWindow();
                        // API 30 and above uses the insets controller, and when hidden the bars
                        // reappear briefly on a swipe. Older versions set decor-view flags, where
                        // IMMERSIVE_STICKY gives the same swipe behaviour.
                        if (Build.VERSION.SDK_INT >= 30) {
                            WindowInsetsController nbCtrl = nbW.getInsetsController();
                            // Without a controller the posted task changes nothing; the reply has
                            // already been returned by then.
                            if (nbCtrl == null) {
                                return;
                            }
                            if (on) {
                                nbCtrl.hide(WindowInsets.Type.systemBars());
                                nbCtrl.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                            } else {
                                nbCtrl.show(WindowInsets.Type.systemBars());
                            }
                        } else {
                            View nbDv = nbW.getDecorView();
                            if (on) {
                                nbDv.setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                            } else {
                                // Turning fullscreen off keeps only LAYOUT_STABLE, clearing the
                                // hide flags so the bars return.
                                nbDv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                            }
                        }
                    }
                });
                JSONObject nbRes = new JSONObject();
                nbRes.put("on", on);
                return nbOk(nbRes);
            }
            if ("setBrightness".equals(method)) {
                if (!nbSysAllowed("brightness")) {
                    return nbErr("permission_disabled", "system.setBrightness is not enabled");
                }
                // The default of -1 makes a missing value fail the range check. A value of 0.5
                // sets this window to half brightness as a window-level override.
                double nbVal = args.optDouble("value", -1);
                if (nbVal < 0 || nbVal > 1) {
                    return nbErr("invalid_input", "value must be in [0,1]");
                }
                final float nbV = (float) nbVal;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                        lp.screenBrightness = nbV;
                        activity.getWindow().setAttributes(lp);
                    }
                });
                JSONObject nbRes = new JSONObject();
                nbRes.put("value", nbV);
                return nbOk(nbRes);
            }
            return nbErr("unknown_method", "system." + method);
        } catch (Throwable nbE) {
            return nbErr("internal", nbSafeMsg(nbE));
        }
    }

    // --------------------------------------------------------------- notify (local notifications)

    private static final int NB_REQ_NOTIFY_PERM = 1301;
    /**
     * Queue bound: a ninth send waiting for permission evicts the oldest one.
     */
    private static final int NB_NOTIF_QUEUE_MAX = 8;

    /**
     * incrementAndGet runs before use, so the first posted notification gets id 2. The counter is
     * atomic because sends can arrive on several binder threads.
     */
    private final AtomicInteger nbNotifId = new AtomicInteger(1);
    /**
     * Per-button request codes start at 2001 and are never reused. PendingIntent matching ignores
     * extras, so distinct codes stop FLAG_UPDATE_CURRENT from overwriting another button's action
     * id.
     */
    private final AtomicInteger nbReqCode = new AtomicInteger(2000);
    /**
     * Holds the args of sends made while POST_NOTIFICATIONS is missing. All access is synchronized
     * on the deque itself.
     */
    private final ArrayDeque<JSONObject> nbPendingNotifs = new ArrayDeque<>();
    /**
     * Set only when requestPermission actually asks. shouldShowRequestPermissionRationale is also
     * false before any request, so this flag separates "never asked" from don't-ask-again.
     */
    private boolean nbNotifAskedOnce = false;
    private BroadcastReceiver nbActionReceiver;

    /**
     * The receiver field is kept after unregistering, and a failure on a repeated call is
     * swallowed.
     */
    void nbCloseNotify() {
        try {
            if (nbActionReceiver != null) {
                activity.unregisterReceiver(nbActionReceiver);
            }
        } catch (Throwable ignored) {
        }
    }

    /** Runtime permission verdict: granted | denied | permanently_denied, reported to
     * window.__nbPermResult (a closed token, never user text). */
    void nbPermissionResult(int requestCode, int[] grantResults) {
        // Only results for the notification request code are handled; any other code is left
        // alone.
        if (requestCode != NB_REQ_NOTIFY_PERM) {
            return;
        }
        // An empty result array, which the platform returns when a request is cancelled, counts as
        // not granted.
        boolean nbGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        final String nbVerdict;
        if (nbGranted) {
            nbVerdict = "granted";
        } else {
            // distinguishes a first/transient denial (denied) from a don't-ask-again one (permanently_denied).
            boolean nbPermanentlyDenied = nbNotifAskedOnce && !activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
            nbVerdict = nbPermanentlyDenied ? "permanently_denied" : "denied";
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.evaluateJavascript("window.__nbPermResult && window.__nbPermResult(" + JSONObject.quote(nbVerdict) + ")", null);
                } catch (Throwable nbT) {
                    // best-effort
                }
            }
        });
        // replay queued sends in FIFO order on grant; the original sends already returned permission_pending.
        // Snapshot under the lock, then post outside it.
        List<JSONObject> nbBatch = new ArrayList<>();
        synchronized (nbPendingNotifs) {
            while (!nbPendingNotifs.isEmpty()) {
                nbBatch.add(nbPendingNotifs.poll());
            }
        }
        // On grant each queued send is posted in order and its reply is discarded. On denial each
        // one is only logged as permission_denied. Either way the queue is now empty.
        for (JSONObject nbA : nbBatch) {
            if (nbGranted) {
                nbPostNotification(nbA);
            } else {
                nbLog("notify", "send", 0, nbErr("permission_denied", "user denied notification permission"), 0L);
            }
        }
    }

    /**
     * Supports three methods: requestPermission and openSettings manage the permission, and send
     * posts. Send checks title (1-200 chars) and body (at most 1000) before the permission check,
     * so invalid input is never queued.
     */
    private String nbNotify(String method, JSONObject args) {
        try {
            if ("requestPermission".equals(method)) {
                return nbNotifyRequestPermission();
            }
            if ("openSettings".equals(method)) {
                return nbNotifyOpenSettings();
            }
            if (!"send".equals(method)) {
                return nbErr("unknown_method", "notify." + method);
            }
            String nbTitle = args.optString("title", "");
            String nbBody = args.optString("body", "");
            if (nbTitle.length() == 0 || nbTitle.length() > 200) {
                return nbErr("invalid_input", "title must be 1-200 chars");
            }
            if (nbBody.length() > 1000) {
                return nbErr("invalid_input", "body must be at most 1000 chars");
            }
            // Below API 33 no permission is checked and sends post directly.
            if (Build.VERSION.SDK_INT >= 33
                    && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // queue the send (bounded) and request the permission; nbPermissionResult
                // replays the queue in FIFO order on grant.
                boolean nbFirstQueued;
                synchronized (nbPendingNotifs) {
                    // Emptiness is read before adding, so only the send that finds the queue empty
                    // starts a request; later sends join the queue until nbPermissionResult drains
                    // it.
                    nbFirstQueued = nbPendingNotifs.isEmpty();
                    if (nbPendingNotifs.size() >= NB_NOTIF_QUEUE_MAX) {
                        nbPendingNotifs.poll(); // drop oldest
                    }
                    nbPendingNotifs.offer(args);
                }
                // Only the first queued send asks: a second request while one is open is answered
                // at once with empty results, which would drain the queue as a denial.
                if (nbFirstQueued) {
                    nbRequestNotifyPermission();
                }
                // The caller learns the outcome only through window.__nbPermResult, and a replayed
                // send's notification id is never reported back.
                return nbErr("permission_pending", "notification permission requested");
            }
            return nbPostNotification(args);
        } catch (Throwable nbE) {
            return nbErr("internal", nbSafeMsg(nbE));
        }
    }

    /**
     * Posted to the UI thread; the result arrives through nbPermissionResult with request code
     * 1301.
     */
    private void nbRequestNotifyPermission() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // only requested where POST_NOTIFICATIONS is enforced (SDK_INT >= 33)
                    activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NB_REQ_NOTIFY_PERM);
                } catch (Throwable nbT) {
                    // permission unavailable: no crash
                }
            }
        });
    }

    /** requestPermission -> { status: granted | permanently_denied | pending }. */
    private String nbNotifyRequestPermission() {
        // Returns "granted" without asking below API 33 or when the permission is held. It returns
        // "permanently_denied" when an earlier ask was made and no rationale would be shown, and
        // otherwise "pending" after starting a request.
        try {
            if (Build.VERSION.SDK_INT < 33) {
                return nbPermStatus("granted"); // POST_NOTIFICATIONS is not enforced below 33
            }
            if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                return nbPermStatus("granted");
            }
            // still denied AND the system will not show the rationale => permanently denied (deep-link to settings).
            boolean nbCanAsk = !nbNotifAskedOnce || activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
            if (!nbCanAsk) {
                return nbPermStatus("permanently_denied"); // user must go to system settings
            }
            // Set before the request is posted, so the result handler sees it.
            nbNotifAskedOnce = true;
            nbRequestNotifyPermission();
            // verdict arrives async via window.__nbPermResult.
            return nbPermStatus("pending");
        } catch (Throwable nbE) {
            return nbErr("internal", nbSafeMsg(nbE));
        }
    }

    /**
     * Wraps one status token as {"status": token, "success": true}.
     */
    private String nbPermStatus(String nbS) {
        try {
            JSONObject r = new JSONObject();
            r.put("status", nbS);
            return nbOk(r);
        } catch (Exception e) {
            return nbErr("internal", "status failed");
        }
    }

    /** deep-link straight to this app's system settings page (permanently_denied recovery). */
    private String nbNotifyOpenSettings() {
        // The intent is built on the calling thread and launched on the UI thread. Success is
        // returned before the settings page opens, and launch failures are swallowed.
        try {
            final Intent nbSi = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            nbSi.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.startActivity(nbSi);
                    } catch (Throwable nbT) {
                        // best-effort
                    }
                }
            });
            return nbOk(null);
        } catch (Throwable nbE) {
            return nbErr("internal", nbSafeMsg(nbE));
        }
    }

    /**
     * Posts one notification from send args and returns its id. It serves direct sends and
     * replayed queued sends alike.
     */
    private String nbPostNotification(JSONObject args) {
        try {
            final NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                return nbErr("internal", "no notification service");
            }
            // The "general" channel is created on every post from API 26. For an existing channel
            // id the platform keeps the user's settings for it.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel nbCh = new NotificationChannel("general", "dorvatro ", NotificationManager.IMPORTANCE_HIGH);
                nbCh.setDescription("Notifications sent by dorvatro ");
                nm.createNotificationChannel(nbCh);
            }
            final Notification.Builder nbBuilder;
            if (Build.VERSION.SDK_INT >= 26) {
                nbBuilder = new Notification.Builder(activity, "general");
            } else {
                nbBuilder = new Notification.Builder(activity);
            }
            nbBuilder.setContentTitle(args.optString("title", ""))
                    .setContentText(args.optString("body", ""))
                    .setSmallIcon(nbNotifySmallIcon())
                    .setAutoCancel(true);
            // tap -> bring the app to the foreground.
            Intent nbTap = new Intent(activity, activity.getClass());
            nbTap.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // From API 23 FLAG_IMMUTABLE keeps these intents unchangeable by whoever fires them.
            // The same flags serve the tap intent and every button intent.
            int nbPiFlags = Build.VERSION.SDK_INT >= 23
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            // Request code 0 for every tap intent, so all notifications share one PendingIntent,
            // refreshed by FLAG_UPDATE_CURRENT.
            nbBuilder.setContentIntent(PendingIntent.getActivity(activity, 0, nbTap, nbPiFlags));
            // action buttons (max 3): tapping calls window.__nbNotifyAction(id).
            JSONArray nbActs = args.optJSONArray("actions");
            if (nbActs != null) {
                // Only the first three entries are considered. Entries that are not objects or
                // lack an id or label are skipped without replacement, so two bad entries among
                // the first three leave a single button.
                int nbC = Math.min(nbActs.length(), 3);
                for (int nbI = 0; nbI < nbC; nbI++) {
                    JSONObject nbA = nbActs.optJSONObject(nbI);
                    if (nbA == null) {
                        continue;
                    }
                    String nbId = nbA.optString("id", "");
                    String nbLabel = nbA.optString("label", "");
                    if (nbId.length() == 0 || nbLabel.length() == 0) {
                        continue;
                    }
                    // The explicit package keeps the broadcast inside this app, where the receiver
                    // registered in the constructor picks it up.
                    Intent nbAi = new Intent(activity.getPackageName() + ".NB_ACTION");
                    nbAi.setPackage(activity.getPackageName());
                    nbAi.putExtra("action", nbId);
                    PendingIntent nbAp = PendingIntent.getBroadcast(activity, nbReqCode.incrementAndGet(), nbAi, nbPiFlags);
                    nbBuilder.addAction(new Notification.Action.Builder(nbNotifySmallIcon(), nbLabel, nbAp).build());
                }
            }
            // The id is taken only after the builder is complete, so a failure above does not use
            // up an id.
            int nbNotificationId = nbNotifId.incrementAndGet();
            nm.notify(nbNotificationId, nbBuilder.build());
            JSONObject nbRes = new JSONObject();
            nbRes.put("id", nbNotificationId);
            return nbOk(nbRes);
        } catch (Throwable nbE) {
            return nbErr("internal", nbSafeMsg(nbE));
        }
    }

    /**
     * Prefers a drawable named "ic_stat_notify" in this package. getIdentifier returns 0 when it
     * is absent, and the app icon is used instead.
     */
    private int nbNotifySmallIcon() {
        try {
            int nbId = activity.getResources().getIdentifier("ic_stat_notify", "drawable", activity.getPackageName());
            if (nbId != 0) {
                return nbId;
            }
        } catch (Throwable nbT) {
            // fall through
        }
        return activity.getApplicationInfo().icon;
    }

    // --------------------------------------------------------------- vibrate (vibrator gate)

    @SuppressWarnings("deprecation")
    private String nbVibrate(String method, JSONObject args) {
        // Only "run" exists. "pattern" is either one duration in milliseconds or an array of 1-100
        // durations, each 0-30000.
        try {
            if (!"run".equals(method)) {
                return nbErr("unknown_method", "vibrate." + method);
            }
            Vibrator nbV;
            // API 31 and above reaches the default vibrator through VibratorManager; older
            // versions get the Vibrator service directly.
            if (Build.VERSION.SDK_INT >= 31) {
                VibratorManager mgr = (VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                nbV = mgr == null ? null : mgr.getDefaultVibrator();
            } else {
                nbV = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (nbV == null || !nbV.hasVibrator()) {
                // a real platform-limitation signal, never a silent no-op.
                return nbErr("no_vibrator_hardware", "device has no vibrator");
            }
            Object nbPat = args.opt("pattern");
            if (nbPat instanceof Number) {
                // Fractions are truncated, so 250.9 plays for 250 ms.
                long nbMs = ((Number) nbPat).longValue();
                if (nbMs < 0 || nbMs > 30000) {
                    return nbErr("invalid_input", "duration must be 0-30000 ms");
                }
                if (nbMs == 0) {
                    // Nothing to play, and createOneShot rejects a zero duration.
                    return nbOk(null);
                }
                if (Build.VERSION.SDK_INT >= 26) {
                    nbV.vibrate(VibrationEffect.createOneShot(nbMs, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    nbV.vibrate(nbMs);
                }
                return nbOk(null);
            }
            // Reached when "pattern" is not a number; a string such as "200" lands here and is
            // rejected because it is not an array either.
            JSONArray nbArr = args.optJSONArray("pattern");
            if (nbArr == null) {
                return nbErr("invalid_input", "pattern must be a number or an array of numbers");
            }
            if (nbArr.length() == 0 || nbArr.length() > 100) {
                return nbErr("invalid_input", "pattern must have 1-100 entries");
            }
            long[] nbP = new long[nbArr.length()];
            for (int nbI = 0; nbI < nbArr.length(); nbI++) {
                // Entries that cannot be read as a number default to -1 and fail the range check.
                long nbT = nbArr.optLong(nbI, -1);
                if (nbT < 0 || nbT > 30000) {
                    return nbErr("invalid_input", "each pattern entry must be 0-30000 ms");
                }
                nbP[nbI] = nbT;
            }
            if (Build.VERSION.SDK_INT >= 26) {
                // The array alternates off and on durations starting with a delay, so
                // [0,200,100,200] buzzes twice with a 100 ms gap.
                nbV.vibrate(VibrationEffect.createWaveform(nbP, -1)); // plays once, no repeat
            } else {
                nbV.vibrate(nbP, -1);
            }
            return nbOk(null);
        } catch (Throwable nbE) {
            return nbErr("internal", nbSafeMsg(nbE));
        }
    }

    // --------------------------------------------------------------- clipboard (clipboard gate)

    private String nbClipboard(String method, JSONObject args) {
        // Text only: writeText replaces the primary clip with a labelled plain-text clip. readText
        // returns the first item's text, or "" when there is no clip or it carries no text.
        try {
            ClipboardManager nbCm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (nbCm == null) {
                return nbErr("internal", "clipboard service unavailable");
            }
            if ("writeText".equals(method)) {
                String nbT = args.optString("text", "");
                if (nbT.length() > 100000) {
                    return nbErr("invalid_input", "text too long (max 100000)");
                }
                // An empty string still replaces whatever was on the clipboard.
                nbCm.setPrimaryClip(ClipData.newPlainText("NativeBridge", nbT));
                return nbOk(null);
            }
            if ("readText".equals(method)) {
                String nbT = "";
                ClipData nbC = nbCm.getPrimaryClip();
                if (nbC != null && nbC.getItemCount() > 0 && nbC.getItemAt(0).getText() != null) {
                    nbT = nbC.getItemAt(0).getText().toString();
                }
                JSONObject nbRes = new JSONObject();
                nbRes.put("text", nbT);
                return nbOk(nbRes);
            }
            return nbErr("unknown_method", "clipboard." + method);
        } catch (Throwable nbE) {
            return nbErr("internal", nbSafeMsg(nbE));
        }
    }

    // --------------------------------------------------------------- share (native share sheet)

    /** share.share({ title?, text?, url? }): opens the native share sheet (ACTION_SEND).
     * Returns invalid_input on an empty or oversized payload, otherwise success before
     * the sheet is shown; a failure to open the sheet is silently dropped. */
    private String nbShare(String method, JSONObject args) {
        try {
            if (!"share".equals(method)) {
                return nbErr("unknown_method", "share." + method);
            }
            String nbTitle = args.optString("title", "");
            String nbText = args.optString("text", "");
            String nbUrl = args.optString("url", "");
            if (nbTitle.length() > 200) {
                return nbErr("invalid_input", "title too long (max 200)");
            }
            if (nbText.length() > 2000) {
                return nbErr("invalid_input", "text too long (max 2000)");
            }
            if (nbUrl.length() > 2000) {
                return nbErr("invalid_input", "url too long (max 2000)");
            }
            if (nbTitle.length() == 0 && nbText.length() == 0 && nbUrl.length() == 0) {
                return nbErr("invalid_input", "provide title, text or url");
            }
            // Title becomes both EXTRA_SUBJECT and the chooser heading. Text and url are joined
            // with a newline, so text "Hi" and url "u" send "Hi\nu".
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent nbSi = new Intent(Intent.ACTION_SEND);
                        nbSi.setType("text/plain");
                        if (nbTitle.length() > 0) {
                            nbSi.putExtra(Intent.EXTRA_SUBJECT, nbTitle);
                        }
                        StringBuilder nbBody = new StringBuilder();
                        if (nbText.length() > 0) {
                            nbBody.append(nbText);
                        }
                        if (nbUrl.length() > 0) {
                            if (nbBody.length() > 0) {
                                nbBody.append("\n");
                            }
                            nbBody.append(nbUrl);
                        }
                        nbSi.putExtra(Intent.EXTRA_TEXT, nbBody.toString());
                        activity.startActivity(Intent.createChooser(nbSi, nbTitle));
                    } catch (Throwable nbE) {
                        // share sheet unavailable: silently dropped
                    }
                }
            });
            return nbOk(null);
        } catch (Throwable nbE) {
            return nbErr("internal", nbSafeMsg(nbE));
        }
    }

    // --------------------------------------------------------------- battery (level/charging)

    /** battery.getStatus(): { level (0..1), charging (bool), chargingTime (ms|0), dischargingTime }.
     * Android has no discharge estimate, so dischargingTime is the sentinel Integer.MAX_VALUE;
     * chargingTime is 0 when unknown. */
    private String nbBattery(String method, JSONObject args) {
        try {
            if (!"getStatus".equals(method)) {
                return nbErr("unknown_method", "battery." + method);
            }
            // A null receiver returns the current sticky battery broadcast without registering
            // anything.
            Intent nbBatteryIntent = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            JSONObject nbRes = new JSONObject();
            // Without that broadcast the reply reports a full, charging battery.
            if (nbBatteryIntent == null) {
                nbRes.put("level", 1.0);
                nbRes.put("charging", true);
                nbRes.put("chargingTime", 0);
                nbRes.put("dischargingTime", Integer.MAX_VALUE);
                return nbOk(nbRes);
            }
            int nbLv = nbBatteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int nbSc = nbBatteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Level is level divided by scale, clamped to [0,1]: 45 of 100 gives 0.45, and a
            // missing level or non-positive scale gives 0.0.
            double nbLevel = (nbLv < 0 || nbSc <= 0) ? 0.0 : Math.max(0.0, Math.min(1.0, (double) nbLv / nbSc));
            int nbPlugged = nbBatteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // Any plug source counts as charging, even when the battery is already full.
            boolean nbCharging = nbPlugged != 0;
            nbRes.put("level", nbLevel);
            nbRes.put("charging", nbCharging);
            long nbCt = 0;
            // computeChargeTimeRemaining exists from API 28 on
            if (Build.VERSION.SDK_INT >= 28) {
                // The estimate is in milliseconds, and a negative result means none is available.
                BatteryManager nbBm = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
                nbCt = nbBm == null ? 0 : nbBm.computeChargeTimeRemaining();
                if (nbCt < 0) {
                    nbCt = 0; // unknown -> sentinel 0
                }
            }
            nbRes.put("chargingTime", nbCt);
            nbRes.put("dischargingTime", Integer.MAX_VALUE); // sentinel: no discharge estimate on Android
            return nbOk(nbRes);
        } catch (Throwable nbE) {
            return nbErr("internal", nbSafeMsg(nbE));
        }
    }

    // --------------------------------------------------------------- app (metadata / launch intent)

    /** app.getMetadata(): { appName, version, packageName, deviceInfo{model,manufacturer,os,sdk} }.
     * app.getLaunchUrl(): { url: string (empty when none) }. */
    private String nbApp(String method, JSONObject args) {
        try {
            if ("getMetadata".equals(method)) {
                JSONObject nbM = new JSONObject();
                // The name is read from the application's label resource.
                nbM.put("appName", activity.getString(activity.getApplicationInfo().labelRes));
                String nbVer = "";
                try {
                    // The version name comes from the package manager; any failure leaves it as
                    // "".
                    nbVer = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                } catch (Throwable nbVe) {
                    nbVer = "";
                }
                nbM.put("version", nbVer);
                nbM.put("packageName", activity.getPackageName());
                JSONObject nbDi = new JSONObject();
                nbDi.put("model", Build.MODEL);
                nbDi.put("manufacturer", Build.MANUFACTURER);
                // The platform release string prefixed with "Android ".
                nbDi.put("os", "Android " + Build.VERSION.RELEASE);
                nbDi.put("sdk", Build.VERSION.SDK_INT);
                nbM.put("deviceInfo", nbDi);
                return nbOk(nbM);
            }
            if ("getLaunchUrl".equals(method)) {
                String nbUrl = "";
                // The data URI of the intent the activity currently holds, such as a link that
                // opened it, or "" when there is none.
                Intent nbIn = activity.getIntent();
                if (nbIn != null && nbIn.getData() != null) {
                    nbUrl = nbIn.getData().toString();
                }
                JSONObject nbRes = new JSONObject();
                nbRes.put("url", nbUrl);
                return nbOk(nbRes);
            }
            return nbErr("unknown_method", "app." + method);
        } catch (Throwable nbE) {
            return nbErr("internal", nbSafeMsg(nbE));
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Normalized error: { "success":false, "errorCode": "...", "message": "summary" }. */
    static String nbErr(String code, String message) {
        try {
            // Builds {"success":false,"errorCode":code,"message":message}. If building fails, a
            // fixed string with only success and errorCode is returned.
            return new JSONObject().put("success", false).put("errorCode", code).put("message", message).toString();
        } catch (Exception e) {
            return "{\"success\":false,\"errorCode\":\"internal\"}";
        }
    }

    private static String nbSafeMsg(Throwable t) {
        // Falls back to the exception's simple class name, such as "NullPointerException", when
        // there is no message, and caps the text at 500 characters.
        String m = t.getMessage();
        if (m == null) {
            m = t.getClass().getSimpleName();
        }
        return m.length() > 500 ? m.substring(0, 500) : m;
    }

    /**
     * Adds success:true to the given object itself, or to a new empty one, so handler fields sit
     * beside it. A handler field named "success" would be replaced.
     */
    static String nbOk(JSONObject result) {
        try {
            if (result == null) {
                result = new JSONObject();
            }
            result.put("success", true);
            return result.toString();
        } catch (Exception e) {
            return "{\"success\":false,\"errorCode\":\"internal\"}";
        }
    }

    private void nbLog(String domain, String method, int len, String result, long ms) {
        // method-name + size + timing ONLY; never the payload, args, db contents or result bodies.
        try {
            // Success is read from the serialized reply. JSONObject.toString writes no spaces, so
            // replies from nbOk contain "\"success\":true" and replies from nbErr do not.
            boolean nbOk = result != null && result.contains("\"success\":true");
            JSONObject nbL = new JSONObject();
            nbL.put("event", "bridge_call");
            nbL.put("domain", domain);
            nbL.put("method", method);
            nbL.put("args_len", len);
            nbL.put("ok", nbOk);
            nbL.put("ms", ms);
            // One JSON line at info level under the "NativeBridge" tag.
            Log.i("NativeBridge", nbL.toString());
        } catch (Exception ignored) {
        }
    }
}
