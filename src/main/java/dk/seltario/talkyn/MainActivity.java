/*
 * Runs the Capacitor bridge activity and points its web content at the configured web app URL by
 * rewriting the bundled Capacitor config before the bridge starts. Deep links, whether they arrive
 * with the launch intent or later through onNewIntent, are loaded into the WebView only when their
 * scheme, host and port match that URL. The activity also asks for notification permission on
 * Android 13 and later and holds a partial wake lock from creation until destruction. It owns an
 * UpdateChecker that is started in onCreate, re-run on every resume and cleaned up in onDestroy.
 */
package dk.seltario.talkyn;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import dk.seltario.talkyn.plugins.BackgroundMicPlugin;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "MainActivity";
    private static final int REQUEST_NOTIFICATION_PERMISSION = 1001;
    /**
     * Null when no PowerManager was available; otherwise held from onCreate until onDestroy
     * releases it.
     */
    private PowerManager.WakeLock wakeLock;
    private UpdateChecker updateChecker;

    /**
     * Setting this.config before super.onCreate lets the bridge that super.onCreate builds use the
     * rewritten server URL.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register custom plugin before Bridge initialization
        registerPlugin(BackgroundMicPlugin.class);

        // Override the bundled Capacitor config so server.url points at WEB_APP_URL.
        try {
            java.io.InputStream is = getAssets().open("capacitor.config.json");
            // The asset is read into a buffer sized from available() and decoded as UTF-8 before
            // parsing.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String configJson = new String(buffer, "UTF-8");
            org.json.JSONObject configObj = new org.json.JSONObject(configJson);
            org.json.JSONObject serverObj = configObj.optJSONObject("server");
            // A config without a server section gets an empty one so the url can still be set;
            // other keys in an existing server section are kept.
            if (serverObj == null) {
                serverObj = new org.json.JSONObject();
                configObj.put("server", serverObj);
            }
            serverObj.put("url", BuildConfig.WEB_APP_URL);
            android.util.Log.i(TAG, "Capacitor config: server.url overridden to " + BuildConfig.WEB_APP_URL);
            this.config = new com.getcapacitor.CapConfig(getAssets(), configObj);
        } catch (Exception e) {
            // A missing asset or bad JSON only logs, leaving this.config untouched, so the bridge
            // starts with its default config.
            android.util.Log.e(TAG, "Failed to override Capacitor config, using default", e);
        }

        super.onCreate(savedInstanceState);

        // Handle deep link that launched the app
        Intent intent = getIntent();
        Uri data = intent.getData();
        // A plain launcher start carries no data, so nothing extra is loaded.
        if (data != null) {
            String url = data.toString();
            android.util.Log.i(TAG, "Deep link received: " + url);
            WebView webView = getBridge().getWebView();
            // With no WebView the link is dropped without a log entry.
            if (webView != null) {
                if (isWebAppUrl(data)) {
                    webView.loadUrl(url);
                } else {
                    android.util.Log.w(TAG, "Deep link ignored, not on web app origin: " + url);
                }
            }
        }

        requestNotificationPermissionIfNeeded();

        // Acquire partial wake lock to keep CPU running when screen off
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // acquire() is given no timeout, so the lock stays held until onDestroy releases it.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Talkyn::BackgroundMic");
            wakeLock.acquire();
        }

        // Start periodic update checks (every 30 minutes)
        updateChecker = new UpdateChecker(this);
        updateChecker.startPeriodicChecks();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Check for updates whenever the app resumes
        if (updateChecker != null) {
            // checkOnResume cancels any pending periodic run before checking, so the resume check
            // takes that run's place instead of adding a second one.
            updateChecker.checkOnResume();
        }
    }

    private void requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions grant it at
        // install time.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        REQUEST_NOTIFICATION_PERMISSION);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reads the intent passed in rather than getIntent(), because getIntent() still returns
        // the launch intent here.
        super.onNewIntent(intent);

        // Handle deep link when app is already running
        Uri data = intent.getData();
        if (data != null) {
            String url = data.toString();
            android.util.Log.i(TAG, "Deep link received (onNewIntent): " + url);
            WebView webView = getBridge().getWebView();
            if (webView != null) {
                if (isWebAppUrl(data)) {
                    webView.loadUrl(url);
                } else {
                    android.util.Log.w(TAG, "Deep link ignored, not on web app origin: " + url);
                }
            }
        }
    }

    private static boolean isWebAppUrl(Uri uri) {
        Uri base = Uri.parse(BuildConfig.WEB_APP_URL);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(uri.getHost())
                && base.getPort() == uri.getPort();
    }

    @Override
    public void onDestroy() {
        if (updateChecker != null) {
            updateChecker.cleanup();
        }
        // Releasing a reference-counted wake lock that is not held throws, hence the isHeld check.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }
}
