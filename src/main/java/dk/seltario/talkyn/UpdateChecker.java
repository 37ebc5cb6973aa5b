/*
 * Polls a JSON version file and compares its versionCode with the installed one. When the remote
 * code is newer, it offers a dialog whose Update button downloads the APK through DownloadManager
 * and then opens the system installer. The HTTP check runs on a single background thread.
 * Scheduling, the dialog and the download receiver all run on the main looper, so downloadId,
 * downloadReceiver and isDialogShowing are only touched there. A self-reposting runnable repeats
 * the check every 30 minutes, and checkOnResume resets that timer. The owner must call cleanup
 * when done; it stops the timer, unregisters the receiver and shuts down the executor, after which
 * the instance cannot check again.
 */
package dk.seltario.talkyn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Checks for app updates by polling the server for version info.
 * Shows a dialog when a newer version is available and downloads/installs it.
 */
public class UpdateChecker {
    private static final String TAG = "UpdateChecker";
    private static final String VERSION_URL = BuildConfig.VERSION_JSON_URL;
    /**
     * 30 * 60 * 1000 = 1,800,000, computed in int, which fits, then widened to long.
     */
    private static final long CHECK_INTERVAL_MS = 30 * 60 * 1000; // 30 minutes

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so checks triggered close together queue and run one after another
     * instead of in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private BroadcastReceiver downloadReceiver;
    /**
     * -1 until a download is enqueued; it is set before the receiver is registered, so the
     * receiver always compares against a real id.
     */
    private long downloadId = -1;
    /**
     * Keeps several checks that each find an update from stacking dialogs before the user answers.
     */
    private boolean isDialogShowing = false;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Start periodic version checks every 30 minutes.
     */
    public void startPeriodicChecks() {
        // Removing first keeps a single repeating chain even if this is called twice.
        mainHandler.removeCallbacks(periodicCheckRunnable);
        mainHandler.post(periodicCheckRunnable);
    }

    private final Runnable periodicCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkForUpdate();
            // Reposts as soon as the check is queued, not when it finishes, because checkForUpdate
            // only hands work to the executor.
            mainHandler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    /**
     * Perform a single version check (e.g. on app resume/focus).
     * Resets the periodic timer so it doesn't double-fire.
     */
    public void checkOnResume() {
        mainHandler.removeCallbacks(periodicCheckRunnable);
        checkForUpdate();
        // The next periodic run comes 30 minutes after this resume rather than on the old
        // schedule.
        mainHandler.postDelayed(periodicCheckRunnable, CHECK_INTERVAL_MS);
    }

    public void checkForUpdate() {
        // The whole body runs on the executor thread, and any exception ends in the catch below.
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                long currentVersionCode = pInfo.getLongVersionCode();
                Log.i(TAG, "Current versionCode: " + currentVersionCode);

                URL url = new URL(VERSION_URL);
                conn = (HttpURLConnection) url.openConnection();
                // A server that fails to connect or answer within 10 seconds throws, and the catch
                // only logs it.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("GET");

                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "Version check failed with HTTP " + responseCode);
                    // The finally block still disconnects on this early return.
                    return;
                }

                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line breaks, so the lines are joined directly; JSON
                        // parsing does not need them.
                        sb.append(line);
                    }
                }

                JSONObject json = new JSONObject(sb.toString());
                // versionCode is required, so a missing or non-numeric value throws and the check
                // is only logged. versionName defaults to empty, and downloadUrl defaults to the
                // built-in APK URL.
                long remoteVersionCode = json.getLong("versionCode");
                String remoteVersionName = json.optString("versionName", "");
                String downloadUrl = json.optString("downloadUrl", BuildConfig.APK_DOWNLOAD_URL);

                Log.i(TAG, "Remote versionCode: " + remoteVersionCode + ", versionName: " + remoteVersionName);

                // With installed code 24, a remote 25 posts the dialog, while a remote 24 or lower
                // only logs.
                if (remoteVersionCode > currentVersionCode) {
                    mainHandler.post(() -> showUpdateDialog(remoteVersionName, downloadUrl));
                } else {
                    Log.i(TAG, "App is up to date");
                }

            } catch (Exception e) {
                Log.e(TAG, "Update check failed", e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    private void showUpdateDialog(String versionName, String downloadUrl) {
        // A check can finish after the activity has gone, so a dialog is never attached to a
        // finishing or destroyed activity.
        if (activity.isFinishing() || activity.isDestroyed() || isDialogShowing) return;

        // An empty versionName, for example from a missing key, falls back to the generic message.
        String message = versionName.isEmpty()
                ? "A new version of Talkyn is available."
                : "Talkyn " + versionName + " is available.";

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Update Available")
                .setMessage(message + "\n\nWould you like to download and install it?")
                .setPositiveButton("Update", (d, which) -> {
                    isDialogShowing = false;
                    downloadAndInstall(downloadUrl);
                })
                .setNegativeButton("Later", (d, which) -> {
                    isDialogShowing = false;
                })
                .setCancelable(true)
                .create();
        // Because the dialog is cancelable, back press or an outside tap dismisses it without a
        // button; this listener clears the flag for those cases too.
        dialog.setOnDismissListener(d -> isDialogShowing = false);
        // The flag is set before show(), so a second posted dialog that runs later is skipped.
        isDialogShowing = true;
        dialog.show();
    }

    private void downloadAndInstall(String downloadUrl) {
        try {
            File downloadDir = new File(activity.getExternalFilesDir(null), "updates");
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }
            File apkFile = new File(downloadDir, "talkyn-update.apk");

            // Delete old update file if it exists
            if (apkFile.exists()) {
                // A leftover APK from an earlier update is removed before the new one is written
                // to the same path.
                apkFile.delete();
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setTitle("Talkyn Update");
            request.setDescription("Downloading new version...");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setDestinationUri(Uri.fromFile(apkFile));

            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // The returned id is what the receiver matches against completion broadcasts.
            downloadId = dm.enqueue(request);
            Log.i(TAG, "Download started, id: " + downloadId);

            // Register receiver for download completion
            registerDownloadReceiver(apkFile);

        } catch (Exception e) {
            // A bad URL or an unavailable download service is only logged; the user sees no
            // message.
            Log.e(TAG, "Download failed", e);
        }
    }

    private void registerDownloadReceiver(File apkFile) {
        // Only one receiver is active; since downloadId is overwritten, completions of earlier
        // downloads are ignored.
        unregisterDownloadReceiver();

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // The broadcast fires for every finished download, so other ids are ignored and
                // the receiver stays registered.
                if (completedId == downloadId) {
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(downloadId))) {
                        // moveToFirst is false if the download entry was removed, which is treated
                        // like a failure.
                        if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            Log.i(TAG, "Download complete, triggering install");
                            installApk(apkFile);
                        } else {
                            Log.w(TAG, "Download failed or was cancelled, not installing");
                        }
                    }
                    // The receiver removes itself after its own download ends, whether or not the
                    // download succeeded.
                    unregisterDownloadReceiver();
                }
            }
        };

        activity.registerReceiver(downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                Context.RECEIVER_EXPORTED);
    }

    private void installApk(File apkFile) {
        try {
            // The authority must match a FileProvider declared as packageName + ".fileprovider"
            // whose paths cover the updates directory; otherwise this throws and the catch logs
            // it.
            Uri apkUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider",
                    apkFile);

            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // Lets the installer read the content URI, which it could not open otherwise.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(installIntent);
        } catch (Exception e) {
            Log.e(TAG, "Install failed", e);
        }
    }

    private void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; the field is cleared either way.
                activity.unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException ignored) {}
            downloadReceiver = null;
        }
    }

    public void cleanup() {
        // A null token removes every pending callback, both the periodic runnable and any dialog
        // posted but not yet shown.
        mainHandler.removeCallbacksAndMessages(null);
        unregisterDownloadReceiver();
        // Interrupts a running check and rejects later ones, so checkForUpdate throws
        // RejectedExecutionException after cleanup.
        executor.shutdownNow();
    }
}
