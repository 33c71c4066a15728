/*
 * Downloads an APK update through Android's DownloadManager into the app's external Downloads
 * folder and opens the system package installer once it has finished. downloadAndInstall checks
 * the install permission, clears earlier update files, registers a completion receiver and
 * enqueues the request, resolving at once with the download id; the receiver later hands that id
 * to installDownloaded. JavaScript can poll progress with getStatus and retry the installer with
 * openInstaller using the same id. The fields downloadId, apkFile, installLaunched and
 * installError carry state between these calls, and install outcomes are also pushed to listeners
 * as "updateStatus" events.
 */
package ru.selravio.griazemes;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "GriazemesUpdater")
public class GriazemesUpdaterPlugin extends Plugin {

    /**
     * Used both as the DownloadManager destination name and for the FileProvider fallback path,
     * and it matches the "griazemes-update…apk" pattern that the cleanup methods look for.
     */
    private static final String APK_NAME = "griazemes-update.apk";

    /**
     * Non-null only while a completion receiver is registered; each downloadAndInstall replaces
     * it.
     */
    private BroadcastReceiver receiver;
    /**
     * -1 means nothing is enqueued yet; while it is -1 the receiver adopts the first completion id
     * it sees.
     */
    private long downloadId = -1;
    private File apkFile;
    /**
     * Stops installDownloaded from opening the installer twice for one download; cleared when a
     * new download starts and by openInstaller.
     */
    private boolean installLaunched = false;
    /**
     * Last install failure message, reported by getStatus and openInstaller; cleared on a new
     * download or a successful launch.
     */
    private String installError = null;

    @Override
    public void load() {
        // Runs on plugin load, so APKs left from before the current install are removed before any
        // new download.
        cleanupStaleDownloads();
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.trim().isEmpty()) {
            call.reject("Не указан адрес APK", "BAD_URL");
            return;
        }

        Context context = getContext();

        // From Android O onward the app needs the per-app permission to install packages; without
        // it the user is sent to settings and the call is rejected, so JavaScript must call again
        // after granting it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !context.getPackageManager().canRequestPackageInstalls()) {
            openInstallSettings(context);
            call.reject("Разреши установку приложений", "INSTALL_PERMISSION");
            return;
        }

        // Drops any receiver from a previous download, so only one listener reacts to completions.
        unregisterDownloadReceiver();

        File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadDir == null) {
            call.reject("Нет доступа к папке загрузок", "NO_STORAGE");
            return;
        }

        // Removes every earlier update APK, not only the exact name, before the new file is
        // written.
        deleteUpdateFiles(false);
        apkFile = new File(downloadDir, APK_NAME);
        if (apkFile.exists()) {
            apkFile.delete();
        }

        // State from the previous download must not leak into this one's status or installer
        // guard.
        installLaunched = false;
        installError = null;

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle("ГРЯЗЕМЕС");
        request.setDescription("Загрузка обновления…");
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedOverRoaming(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.setAllowedOverMetered(true);
        }
        // Same directory and name as apkFile, which installDownloaded falls back to if no content
        // URI is returned.
        request.setDestinationInExternalFilesDir(
                context, Environment.DIRECTORY_DOWNLOADS, APK_NAME);

        DownloadManager manager =
                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            call.reject("Системный загрузчик недоступен", "NO_DOWNLOAD_MANAGER");
            return;
        }

        // Ignores broadcasts with no id or with another download's id, then unregisters itself
        // before installing so one download triggers the installer only once.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id <= 0) {
                    return;
                }
                if (downloadId != -1 && id != downloadId) {
                    return;
                }
                downloadId = id;
                unregisterDownloadReceiver();
                installDownloaded(id, ctx);
            }
        };

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Android 13 (TIRAMISU) and later require an explicit exported flag when registering this
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }

        // The receiver is registered before enqueueing so a very fast completion cannot be missed.
        try {
            downloadId = manager.enqueue(request);
        } catch (Exception e) {
            // Without this the receiver would stay registered for a download that never started.
            unregisterDownloadReceiver();
            call.reject("Не удалось начать загрузку: " + e.getMessage(), "DOWNLOAD_FAILED");
            return;
        }

        // Resolves as soon as the download is queued; completion is reported later through
        // updateStatus events or getStatus polling.
        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("downloadId", downloadId);
        call.resolve(ret);
    }

    /**
     * Accepts the id as a number or a numeric string and returns -1 when it is absent or unusable:
     * 42 gives 42, 3.7 gives 3, -5 gives -1, " 42 " gives 42, "abc" gives -1. A string "0" parses
     * to 0, which callers reject through their id <= 0 check.
     */
    private long downloadIdOf(PluginCall call) {
        Object raw = call.getData().opt("id");
        if (raw instanceof Number) {
            long id = ((Number) raw).longValue();
            return id > 0 ? id : -1L;
        }
        String s = call.getString("id");
        if (s != null) {
            try {
                return Long.parseLong(s.trim());
            } catch (NumberFormatException ignored) { }
        }
        return -1L;
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        long id = downloadIdOf(call);
        if (id <= 0) {
            call.reject("Не указан downloadId", "BAD_ID");
            return;
        }

        DownloadManager manager =
                (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);

        // Defaults are returned unchanged when there is no DownloadManager or no row for the id,
        // so an unknown id reads as pending with sizes of -1.
        JSObject ret = new JSObject();
        ret.put("status", DownloadManager.STATUS_PENDING);
        ret.put("downloaded", -1);
        ret.put("total", -1);
        ret.put("installLaunched", installLaunched);
        if (installError != null) {
            ret.put("installError", installError);
        }

        if (manager == null) {
            call.resolve(ret);
            return;
        }

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        Cursor cursor = manager.query(query);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_STATUS));
                long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long total = cursor.getLong(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                ret.put("status", status);
                ret.put("downloaded", downloaded);
                ret.put("total", total);
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_REASON));
                // A reason of 0 is left out; otherwise it carries the DownloadManager reason code
                // for a paused or failed download.
                if (reason != 0) {
                    ret.put("reason", reason);
                }
            }
            cursor.close();
        }

        call.resolve(ret);
    }

    @PluginMethod
    public synchronized void openInstaller(PluginCall call) {
        long id = downloadIdOf(call);
        if (id <= 0) {
            call.reject("Не указан downloadId", "BAD_ID");
            return;
        }
        // Clearing the guard lets the installer be opened again, for example after the user
        // dismissed it.
        installLaunched = false;
        if (installDownloaded(id, getContext())) {
            call.resolve();
        } else {
            String err = installError != null ? installError : "Не удалось открыть установщик";
            call.reject(err, "INSTALL_FAILED");
        }
    }

    /**
     * Returns true without doing anything if the installer was already launched; otherwise it
     * requires STATUS_SUCCESSFUL, resolves a URI for the APK and starts an ACTION_VIEW intent.
     * Synchronized because both the receiver and openInstaller call it. Every other exit records
     * installError and emits an updateStatus event.
     */
    private synchronized boolean installDownloaded(long id, Context context) {
        if (installLaunched) {
            return true;
        }

        DownloadManager manager =
                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            installError = "Системный загрузчик недоступен";
            notifyUpdate(false, installError);
            return false;
        }

        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
        // A missing cursor or row counts as failed, so installing is never tried on an unknown id.
        int status = DownloadManager.STATUS_FAILED;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_STATUS));
            }
            cursor.close();
        }

        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            installError = "Загрузка не завершилась";
            notifyUpdate(false, installError);
            return false;
        }

        Uri uri = manager.getUriForDownloadedFile(id);
        if (uri == null) {
            // Fall back to serving the downloaded file through our FileProvider
            File file = apkFile;
            // apkFile is null if this plugin instance never started a download, so the path is
            // rebuilt from the fixed name.
            if (file == null || !file.exists()) {
                File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (dir != null) {
                    file = new File(dir, APK_NAME);
                } else {
                    file = null;
                }
            }
            if (file != null && file.exists()) {
                try {
                    // The authority is the package name plus ".fileprovider"; any exception here
                    // leaves uri null, which is reported below.
                    uri = FileProvider.getUriForFile(
                            context, context.getPackageName() + ".fileprovider", file);
                } catch (Exception ignored) { }
            }
        }
        if (uri == null) {
            installError = "Не удалось получить доступ к APK";
            notifyUpdate(false, installError);
            return false;
        }

        try {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK is needed because the context may not be an Activity, and the read grant
            // lets the installer open the content URI.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(install);
            // Marked launched only after startActivity returned without throwing.
            installLaunched = true;
            installError = null;
            notifyUpdate(true, null);
            return true;
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null", so installError is never
            // null after a failure.
            installError = String.valueOf(e.getMessage());
            notifyUpdate(false, installError);
            return false;
        }
    }

    /**
     * Opens this app's "install unknown apps" settings page; failures are swallowed because the
     * caller rejects the call anyway.
     */
    private void openInstallSettings(Context context) {
        try {
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) { }
    }

    private void notifyUpdate(boolean ok, String error) {
        JSObject data = new JSObject();
        data.put("ok", ok);
        if (error != null) {
            data.put("error", error);
        }
        notifyListeners("updateStatus", data);
    }

    /**
     * With keepLatest false every matching APK is deleted; with true only the one with the
     * greatest lastModified survives, e.g. files at times 10, 30 and 20 leave the one at 30.
     */
    private void deleteUpdateFiles(boolean keepLatest) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles(
                (d, name) -> name.startsWith("griazemes-update") && name.endsWith(".apk"));
        if (files == null || files.length == 0) {
            return;
        }
        if (!keepLatest || files.length <= 1) {
            for (File f : files) {
                f.delete();
            }
            return;
        }
        File newest = files[0];
        for (File f : files) {
            if (f.lastModified() > newest.lastModified()) {
                newest = f;
            }
        }
        for (File f : files) {
            if (f != newest) {
                f.delete();
            }
        }
    }

    /**
     * Deletes update APKs whose modification time is earlier than the app's lastUpdateTime; files
     * written after the current install are kept.
     */
    private void cleanupStaleDownloads() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            return;
        }

        long installedAt;
        try {
            installedAt = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (Exception e) {
            return;
        }
        // Without a positive install time every file would compare as newer, so nothing is done.
        if (installedAt <= 0) {
            return;
        }

        File[] files = dir.listFiles(
                (d, name) -> name.startsWith("griazemes-update") && name.endsWith(".apk"));
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.lastModified() < installedAt) {
                file.delete();
            }
        }
    }

    /**
     * Unregister errors are ignored and the field is cleared regardless, so repeated calls are
     * harmless.
     */
    private void unregisterDownloadReceiver() {
        if (receiver != null) {
            try {
                getContext().unregisterReceiver(receiver);
            } catch (Exception ignored) { }
            receiver = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // A download still running after this will not open the installer by itself; openInstaller
        // with its id can still do so.
        unregisterDownloadReceiver();
        super.handleOnDestroy();
    }
}
