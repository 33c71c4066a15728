/*
 * Drives the updater plugin the way the page does: each call posts a JSON message to the WebView's
 * JavaScript interface, waits for the bridge to handle it, then parses the last JavaScript the
 * bridge evaluated back into a reply. The shadow download manager records each enqueued request,
 * so tests read a request back and set its status, byte counts and size to fake progress or
 * completion. A completion broadcast then runs the plugin's receiver. Loading the activity loads
 * the plugin, so any package info or files a test needs must be prepared before start().
 */
package ru.selravio.griazemes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GriazemesUpdaterPluginTest {

    private static final String APK_MIME = "application/vnd.android.package-archive";

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DownloadManager manager;
    /**
     * Counts posted messages; it is incremented before use, so a test's first post gets callback
     * id "1".
     */
    private int callbackIds;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granting the install right here lets downloadAndInstall pass its permission check unless
        // a test revokes it.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow numbers downloads from 0, the device from 1.
        manager.enqueue(new DownloadManager.Request(android.net.Uri.parse("https://example.org/x")));
    }

    private void start() {
        // setup() runs create, start and resume, so the plugin's load step runs inside this call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Posts the page's message for a plugin method and waits for the bridge to run it. */
    private ShadowWebView post(String method, String options) throws Exception {
        String callbackId = String.valueOf(++callbackIds);
        ShadowWebView web = (ShadowWebView) shadowOf(activity.getBridge().getWebView());
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + callbackId
                        + "\",\"pluginId\":\"GriazemesUpdater\",\"methodName\":\"" + method
                        + "\",\"options\":" + options + "}");
        // The no-op is queued on the bridge after the message, so this wait assumes the bridge
        // runs its queued tasks in order.
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return web;
    }

    private JSONObject call(String method, String options) throws Exception {
        return lastReply(post(method, options));
    }

    private static JSONObject lastReply(ShadowWebView web) throws Exception {
        // Replies reach the page through the main looper, so it is drained before the last
        // evaluated script is read.
        shadowOf(Looper.getMainLooper()).idle();
        String js = web.getLastEvaluatedJavascript();
        // The reply arrives as a script that passes one JSON object to a function; the text
        // between the first '(' and the last ')' is that object, e.g. f({"success":true}) gives
        // {"success":true}.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private static String errorCode(JSONObject reply) throws Exception {
        // Asserting failure first makes a call that wrongly succeeds fail here, not on a missing
        // error object.
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("code");
    }

    private ShadowDownloadManager.ShadowRequest request(long id) {
        return shadowOf(shadowOf(manager).getRequest(id));
    }

    @Test
    public void downloadAndInstallEnqueuesApkAndOpensInstallerWhenDone() throws Exception {
        start();
        // addListener is the first post, so the listener holds callback id "1"; the returned view
        // is kept to read the later event.
        ShadowWebView web = post("addListener", "{\"eventName\":\"updateStatus\"}");
        JSONObject reply = call("downloadAndInstall", "{\"url\":\"https://example.org/app.apk\"}");

        long id = reply.getJSONObject("data").getLong("downloadId");
        assertTrue(reply.getJSONObject("data").getBoolean("ok"));
        assertEquals("https://example.org/app.apk", request(id).getUri().toString());
        assertEquals(APK_MIME, request(id).getMimeType());
        assertTrue(request(id).getDestination().getPath()
                .endsWith("Download/griazemes-update.apk"));

        // Marking the request successful and broadcasting its id makes the plugin's receiver act
        // as if the download had just finished.
        request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        JSONObject event = lastReply(web);

        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(APK_MIME, installer.getType());
        // The event goes to the listener's callback "1", not to the downloadAndInstall call, which
        // used "2".
        assertEquals("1", event.getString("callbackId"));
        assertTrue(event.getJSONObject("data").getBoolean("ok"));
    }

    @Test
    public void downloadAndInstallRejectsBlankUrlAndMissingInstallRight() throws Exception {
        start();
        // A URL of only spaces is rejected with BAD_URL.
        assertEquals("BAD_URL", errorCode(call("downloadAndInstall", "{\"url\":\"  \"}")));

        // With the install right revoked, the plugin should refuse and send the user to this
        // package's unknown-sources settings page.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("INSTALL_PERMISSION",
                errorCode(call("downloadAndInstall", "{\"url\":\"https://example.org/app.apk\"}")));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ru.selravio.griazemes", settings.getDataString());
        // The one request is the one enqueued in setUp, so neither rejected call reached the
        // download manager.
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void getStatusReadsDownloadByNumberOrStringIdAndRejectsBadId() throws Exception {
        start();
        long id = call("downloadAndInstall", "{\"url\":\"https://example.org/app.apk\"}")
                .getJSONObject("data").getLong("downloadId");
        request(id).setStatus(DownloadManager.STATUS_RUNNING);
        request(id).setBytesSoFar(512);
        request(id).setTotalSize(2048);

        // The id is sent once as a JSON number and once as a JSON string; both must read the same
        // download.
        for (String idOption : new String[] {String.valueOf(id), "\"" + id + "\""}) {
            JSONObject data = call("getStatus", "{\"id\":" + idOption + "}").getJSONObject("data");
            assertEquals(DownloadManager.STATUS_RUNNING, data.getInt("status"));
            assertEquals(512, data.getLong("downloaded"));
            assertEquals(2048, data.getLong("total"));
            assertFalse(data.getBoolean("installLaunched"));
        }
        // A string that is not a number gives BAD_ID.
        assertEquals("BAD_ID", errorCode(call("getStatus", "{\"id\":\"abc\"}")));
    }

    @Test
    public void openInstallerFailsUntilDownloadFinishesThenOpensIt() throws Exception {
        start();
        long id = call("downloadAndInstall", "{\"url\":\"https://example.org/app.apk\"}")
                .getJSONObject("data").getLong("downloadId");

        // The request still has the shadow's default status, not successful, so the installer must
        // not open.
        JSONObject failed = call("openInstaller", "{\"id\":" + id + "}");
        assertEquals("INSTALL_FAILED", errorCode(failed));
        assertEquals("Загрузка не завершилась", failed.getJSONObject("error").getString("message"));
        assertNull(shadowOf(app).getNextStartedActivity());

        request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(call("openInstaller", "{\"id\":" + id + "}").getBoolean("success"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        // installLaunched turns true only after the installer has actually been started.
        assertTrue(call("getStatus", "{\"id\":" + id + "}").getJSONObject("data")
                .getBoolean("installLaunched"));

        // The user dismissed the installer and retries: it opens again.
        assertTrue(call("openInstaller", "{\"id\":" + id + "}").getBoolean("success"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void loadDeletesOnlyUpdateApksOlderThanLastUpdate() throws Exception {
        PackageInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        // Only update APKs modified before this time are deleted: the stale file (1000) is older,
        // the fresh one (2000000000) is newer, and the other file is old but its name does not
        // match.
        info.lastUpdateTime = 1_000_000_000L;
        File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File stale = new File(dir, "griazemes-update.apk");
        File fresh = new File(dir, "griazemes-update-2.apk");
        File other = new File(dir, "other.apk");
        for (File f : new File[] {stale, fresh, other}) {
            assertTrue(f.createNewFile());
            f.setLastModified(f == fresh ? 2_000_000_000L : 1_000L);
        }

        // The activity starts only after the files exist, because the cleanup runs when the plugin
        // loads.
        start();

        assertFalse(stale.exists());
        assertTrue(fresh.exists());
        assertTrue(other.exists());
    }

    @Test
    public void destroyUnregistersDownloadReceiver() throws Exception {
        start();
        call("downloadAndInstall", "{\"url\":\"https://example.org/app.apk\"}");
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Starting a download must leave a receiver registered for download-complete broadcasts.
        assertFalse(shadowOf(app).getReceiversForIntent(complete).isEmpty());

        // Running the full teardown is what should remove that receiver.
        controller.pause().stop().destroy();

        assertTrue(shadowOf(app).getReceiversForIntent(complete).isEmpty());
    }
}
