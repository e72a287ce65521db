/*
 * Robolectric tests of NativeBridge's dispatch protocol. nbDispatch takes a domain and a JSON
 * payload of the form {"m": method, "a": args} and returns a JSON string, either the result or an
 * object carrying errorCode. The call helper builds the payload, idles the main looper so that
 * posted work and page callbacks run, and parses the reply. lastJs reads the script the bridge
 * last evaluated in the WebView. Each test runs on a fresh activity past its integrity check and
 * destroys it afterwards.
 */
package com.dorvatro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private NativeBridge bridge;

    @Before
    public void setUp() {
        controller = MainActivityTest.startBehindCheck();
        activity = controller.get();
        webView = MainActivityTest.webView(activity);
        bridge = (NativeBridge) shadowOf(webView).getJavascriptInterface("NativeBridge");
    }

    @After
    public void tearDown() {
        // Destroy closes the database, the watcher and the receiver that each test may have
        // opened.
        controller.destroy();
    }

    private JSONObject call(String domain, String method, String args) throws Exception {
        // args is pasted into the payload unchanged, so it must already be valid JSON text.
        String r = bridge.nbDispatch(domain, "{\"m\":\"" + method + "\",\"a\":" + args + "}");
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(r);
    }

    private String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void pingInvalidPayloadUnknownDomainAndLog() throws Exception {
        assertTrue(call("ping", "", "{}").getBoolean("pong"));
        // A null payload gives invalid_input, text that is not JSON gives internal, and a domain
        // the bridge does not enable gives permission_disabled.
        assertEquals("invalid_input", new JSONObject(bridge.nbDispatch("ping", null)).getString("errorCode"));
        assertEquals("internal", new JSONObject(bridge.nbDispatch("ping", "not json")).getString("errorCode"));
        assertEquals("permission_disabled", call("camera", "snap", "{}").getString("errorCode"));

        String payload = "{\"m\":\"writeText\",\"a\":{\"text\":\"secret-text\"}}";
        bridge.nbDispatch("clipboard", payload);
        // Each call is logged under the tag NativeBridge as one JSON line with domain, method, the
        // whole payload's length, ok and duration; the argument text itself never appears in it.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NativeBridge");
        JSONObject entry = new JSONObject(logs.get(logs.size() - 1).msg);
        assertEquals("bridge_call", entry.getString("event"));
        assertEquals("clipboard", entry.getString("domain"));
        assertEquals("writeText", entry.getString("method"));
        assertEquals(payload.length(), entry.getInt("args_len"));
        assertTrue(entry.getBoolean("ok"));
        assertTrue(entry.has("ms"));
        assertFalse(logs.get(logs.size() - 1).msg.contains("secret-text"));
    }

    @Test
    public void dbExecutesAndQueriesWithParamsOnSqlite() throws Exception {
        // Robolectric starts each test with empty app storage, so the table is new and the first
        // insert gets id 1.
        call("db", "execute", "{\"sql\":\"CREATE TABLE IF NOT EXISTS notes (id INTEGER PRIMARY KEY, body TEXT, n REAL)\"}");
        // Parameters are bound as SQL values, so the quote in a'b needs no escaping, and a JSON
        // null binds NULL.
        assertEquals(1, call("db", "execute", "{\"sql\":\"INSERT INTO notes (body, n) VALUES (?, ?)\",\"params\":[\"a'b\",1.5]}").getLong("lastInsertId"));
        assertEquals(2, call("db", "execute", "{\"sql\":\"INSERT INTO notes (body) VALUES (?)\",\"params\":[null]}").getLong("lastInsertId"));
        assertEquals(1, call("db", "execute", "{\"sql\":\"UPDATE notes SET n = ? WHERE id = ?\",\"params\":[7,2]}").getInt("rowsAffected"));
        // Rows come back as objects keyed by column name; the n filter of > 1 keeps both rows, and
        // the REAL 7 prints as 7.
        JSONObject rows = call("db", "query", "{\"sql\":\"SELECT id, body, n FROM notes WHERE n > ? ORDER BY id\",\"params\":[1]}");
        assertEquals("[{\"id\":1,\"body\":\"a'b\",\"n\":1.5},{\"id\":2,\"body\":null,\"n\":7}]", rows.getJSONArray("rows").toString());
    }

    @Test
    public void dbRejectsInvalidSqlAndReportsErrors() throws Exception {
        // These messages come from the bridge's own checks on the SQL text: an empty statement,
        // more than one statement, a disallowed statement kind (named in upper case), a sqlite_
        // identifier, and an identifier starting with a digit.
        assertEquals("sql must not be empty", call("db", "query", "{}").getString("message"));
        assertEquals("multiple statements are not allowed", call("db", "execute", "{\"sql\":\"DELETE FROM t; DROP TABLE t;\"}").getString("message"));
        assertEquals("statement kind 'PRAGMA' is not allowed", call("db", "query", "{\"sql\":\"pragma user_version\"}").getString("message"));
        assertEquals("identifier 'sqlite_x' is reserved", call("db", "execute", "{\"sql\":\"CREATE TABLE sqlite_x (a)\"}").getString("message"));
        assertEquals("identifier '9x' is not allowed", call("db", "execute", "{\"sql\":\"CREATE TABLE IF NOT EXISTS 9x (a)\"}").getString("message"));
        // Failures raised by SQLite itself come back as sql_error.
        assertEquals("sql_error", call("db", "query", "{\"sql\":\"SELECT * FROM missing\"}").getString("errorCode"));
        assertEquals("unknown_method", call("db", "drop", "{\"sql\":\"SELECT 1\"}").getString("errorCode"));
    }

    @Test
    public void systemFeaturesReachTheWindow() throws Exception {
        // Robolectric's default configuration is not night mode, hence light.
        assertEquals("light", call("system", "getTheme", "{}").getString("theme"));
        call("system", "keepAwake", "{\"on\":true}");
        // keepAwake sets FLAG_KEEP_SCREEN_ON on the activity window.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call("system", "lockOrientation", "{\"mode\":\"landscape\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // An unknown mode is refused with invalid_input, and the orientation set before it
        // remains.
        assertEquals("invalid_input", call("system", "lockOrientation", "{\"mode\":\"upside\"}").getString("errorCode"));
        assertTrue(call("system", "setFullscreen", "{\"on\":true}").getBoolean("on"));
        // The brightness is both echoed back and applied to the window; a value of 2 is refused.
        assertEquals(0.5, call("system", "setBrightness", "{\"value\":0.5}").getDouble("value"), 0);
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0);
        assertEquals("invalid_input", call("system", "setBrightness", "{\"value\":2}").getString("errorCode"));
        assertEquals("unknown_method", call("system", "reboot", "{}").getString("errorCode"));
    }

    @Test
    public void themeChangeReachesPage() {
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        // Clears the night bits and sets NIGHT_YES, leaving the other uiMode bits as they are.
        night.uiMode = (night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
        controller.configurationChange(night);
        shadowOf(Looper.getMainLooper()).idle();
        // The bridge reports the change by calling window.__nbThemeChange only if the page defined
        // it.
        assertEquals("window.__nbThemeChange && window.__nbThemeChange(\"dark\")", lastJs());
    }

    @Test
    public void notifySendsQueuesReplaysAndDrops() throws Exception {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // An empty title is refused before any permission check.
        assertEquals("invalid_input", call("notify", "send", "{\"title\":\"\"}").getString("errorCode"));
        // Without POST_NOTIFICATIONS the send is held, and the permission is requested with code
        // 1301.
        assertEquals("permission_pending", call("notify", "send", "{\"title\":\"queued\"}").getString("errorCode"));
        assertEquals(1301, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A second send before the answer waits for the same answer.
        assertEquals("permission_pending", call("notify", "send", "{\"title\":\"queued too\"}").getString("errorCode"));
        assertNull(lastJs());
        assertEquals(0, shadowOf(nm).size());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(1301, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__nbPermResult && window.__nbPermResult(\"granted\")", lastJs());
        // On grant the page hears __nbPermResult("granted"), and both held sends are posted in
        // order, with ids 2 and 3 here.
        assertEquals("queued", shadowOf(nm).getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("queued too", shadowOf(nm).getNotification(3).extras.getString(Notification.EXTRA_TITLE));

        // An action with an empty id is dropped, so one action remains; firing its PendingIntent
        // reaches the page as __nbNotifyAction with that action's id.
        JSONObject sent = call("notify", "send", "{\"title\":\"now\",\"actions\":[{\"id\":\"ok\",\"label\":\"OK\"},{\"id\":\"\"}]}");
        Notification posted = shadowOf(nm).getNotification(sent.getInt("id"));
        assertEquals(1, posted.actions.length);
        posted.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__nbNotifyAction && window.__nbNotifyAction(\"ok\")", lastJs());
        // Once the permission is held, requestPermission answers granted without asking.
        assertEquals("granted", call("notify", "requestPermission", "{}").getString("status"));

        // After a denial the held send is dropped: the count stays at 3, the page hears "denied",
        // and the last NativeBridge log line reports ok false.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        call("notify", "send", "{\"title\":\"dropped\"}");
        activity.onRequestPermissionsResult(1301, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{-1});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__nbPermResult && window.__nbPermResult(\"denied\")", lastJs());
        assertEquals(3, shadowOf(nm).size());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NativeBridge");
        assertTrue(logs.get(logs.size() - 1).msg.contains("\"ok\":false"));
    }

    @Test
    public void notifyPermissionAskedOnceThenSettings() throws Exception {
        // The first ask goes to the system and reports pending; a second ask, with no answer
        // given, reports permanently_denied.
        assertEquals("pending", call("notify", "requestPermission", "{}").getString("status"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("permanently_denied", call("notify", "requestPermission", "{}").getString("status"));

        // openSettings starts the app details screen for this package.
        assertTrue(call("notify", "openSettings", "{}").getBoolean("success"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.dorvatro.app"), settings.getData());
    }

    @Test
    public void vibrateOneShotPatternAndBadInput() throws Exception {
        Vibrator vibrator = ((VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
        // A single number is a one-shot duration in milliseconds, and an array is used as a timing
        // pattern.
        assertTrue(call("vibrate", "run", "{\"pattern\":120}").getBoolean("success"));
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
        assertTrue(call("vibrate", "run", "{\"pattern\":[0,200,100,200]}").getBoolean("success"));
        assertArrayEquals(new long[]{0, 200, 100, 200}, shadowOf(vibrator).getPattern());
        // A string, an array element that is not a number, and 30001 ms are all refused with
        // invalid_input.
        assertEquals("invalid_input", call("vibrate", "run", "{\"pattern\":\"100\"}").getString("errorCode"));
        assertEquals("invalid_input", call("vibrate", "run", "{\"pattern\":[10,\"x\"]}").getString("errorCode"));
        assertEquals("invalid_input", call("vibrate", "run", "{\"pattern\":30001}").getString("errorCode"));
        // A device without a vibrator gets its own error code, distinct from bad input.
        shadowOf(vibrator).setHasVibrator(false);
        assertEquals("no_vibrator_hardware", call("vibrate", "run", "{\"pattern\":1}").getString("errorCode"));
    }

    @Test
    public void clipboardWriteThenRead() throws Exception {
        // The text goes into the primary clip, and readText reads it back from there.
        call("clipboard", "writeText", "{\"text\":\"copied\"}");
        assertEquals("copied", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("copied", call("clipboard", "readText", "{}").getString("text"));
    }

    @Test
    public void shareOpensChooser() throws Exception {
        // A share with neither text nor url is refused.
        assertEquals("invalid_input", call("share", "share", "{}").getString("errorCode"));
        // The send intent is wrapped in a chooser; the title becomes EXTRA_SUBJECT, and text and
        // url are joined by a newline into EXTRA_TEXT.
        call("share", "share", "{\"title\":\"T\",\"text\":\"body\",\"url\":\"https://a.example\"}");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("body\nhttps://a.example", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void batteryFromStickyBroadcast() throws Exception {
        // The status is read from the sticky ACTION_BATTERY_CHANGED intent: level 57 over scale
        // 100 gives 0.57, and a USB plug means charging.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        JSONObject status = call("battery", "getStatus", "{}");
        assertEquals(0.57, status.getDouble("level"), 1e-9);
        assertTrue(status.getBoolean("charging"));
        // dischargingTime is Integer.MAX_VALUE while charging.
        assertEquals(Integer.MAX_VALUE, status.getInt("dischargingTime"));
    }

    @Test
    public void appMetadataAndLaunchUrl() throws Exception {
        // Name, version and package come from the installed package, and sdk from the platform the
        // test runs on, SDK 35 here.
        JSONObject meta = call("app", "getMetadata", "{}");
        assertEquals("dorvatro", meta.getString("appName"));
        assertEquals("1.0", meta.getString("version"));
        assertEquals("com.dorvatro.app", meta.getString("packageName"));
        assertEquals(35, meta.getJSONObject("deviceInfo").getInt("sdk"));
        // With no data on the launch intent the URL is an empty string; once the activity's intent
        // carries a URI, that URI is returned.
        assertEquals("", call("app", "getLaunchUrl", "{}").getString("url"));
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://com.dorvatro.app/deep?x=1")));
        assertEquals("https://com.dorvatro.app/deep?x=1", call("app", "getLaunchUrl", "{}").getString("url"));
    }
}
