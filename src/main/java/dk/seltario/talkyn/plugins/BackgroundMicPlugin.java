/*
 * Lets the web app switch background microphone support on and off by running JavaScript in the
 * Capacitor WebView. start() clears a page flag and injects a script that calls the
 * ForegroundService and KeepAwake plugins and installs window.TalkynNative. stop() calls that
 * object's stop helper. All WebView work is posted to the main looper through one shared handler.
 */
package dk.seltario.talkyn.plugins;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * BackgroundMic Plugin
 *
 * Injects a script into the WebView that starts the ForegroundService and
 * KeepAwake Capacitor plugins, so the microphone keeps working while the app
 * is in the background. The web app controls it through start() and stop().
 */
@CapacitorPlugin(name = "BackgroundMic")
public class BackgroundMicPlugin extends Plugin {

    private static final String TAG = "BackgroundMic";
    /**
     * Bound to the main looper because WebView calls must run on the UI thread. The retry,
     * injection, start and stop paths all share it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void load() {
        Log.i(TAG, "Plugin loaded — foreground service controlled by web app");
    }

    /**
     * Injects the JavaScript that starts the foreground service via the
     * Capacitor plugin bridge. Called from the web app via the start() method.
     */
    private void injectAutoStart() {
        // Reschedules itself every 2000 ms, with no retry limit, until both the bridge and its
        // WebView exist.
        if (getBridge() == null || getBridge().getWebView() == null) {
            Log.w(TAG, "Bridge or WebView not available yet, retrying in 2s...");
            mainHandler.postDelayed(this::injectAutoStart, 2000);
            return;
        }

        Log.i(TAG, "Injecting foreground service auto-start script");

        String js = getAutoStartScript();
        // Posted rather than run directly, so evaluation happens on the main thread whatever
        // thread reached this method. The result callback is null, so script errors are not
        // reported back to Java.
        mainHandler.post(() -> getBridge().getWebView().evaluateJavascript(js, null));
    }

    /**
     * JavaScript that starts the foreground service and keep-awake through
     * the ForegroundService and KeepAwake Capacitor plugins.
     */
    private String getAutoStartScript() {
        // window._talkynBgMicStarted makes the script run once per page: a later evaluation
        // returns at once unless the flag was cleared first, which is why start() resets it before
        // injecting. startBackgroundServices polls every 500 ms until Capacitor.Plugins exists. It
        // then calls each plugin only if the plugin and its method are present, and logs a warning
        // otherwise. Promise failures are logged, never rethrown. Each full run replaces
        // window.TalkynNative.
        return "(function() {\n"
                + "  if (window._talkynBgMicStarted) return;\n"
                + "  window._talkynBgMicStarted = true;\n"
                + "  console.log('[Talkyn Native] Initializing background mic support...');\n"
                + "\n"
                + "  function startBackgroundServices() {\n"
                + "    if (!window.Capacitor || !window.Capacitor.Plugins) {\n"
                + "      console.log('[Talkyn Native] Capacitor bridge not ready, retrying in 500ms...');\n"
                + "      setTimeout(startBackgroundServices, 500);\n"
                + "      return;\n"
                + "    }\n"
                + "\n"
                + "    var ForegroundService = window.Capacitor.Plugins.ForegroundService;\n"
                + "    var KeepAwake = window.Capacitor.Plugins.KeepAwake;\n"
                + "\n"
                + "    // Start the foreground service — keeps the app process alive\n"
                + "    // and declares microphone foreground service type so mic works in background\n"
                + "    if (ForegroundService && ForegroundService.startForegroundService) {\n"
                + "      ForegroundService.startForegroundService({\n"
                + "        id: 1,\n"
                + "        title: 'Talkyn',\n"
                + "        body: 'Talkyn is listening...',\n"
                + "        smallIcon: 'ic_stat_icon',\n"
                + "        silent: false\n"
                + "      }).then(function() {\n"
                + "        console.log('[Talkyn Native] ✅ Foreground service started');\n"
                + "      }).catch(function(e) {\n"
                + "        console.error('[Talkyn Native] ❌ Foreground service error:', e);\n"
                + "        // May fail if notification permission not granted on Android 13+\n"
                + "        // The service will be retried when the user grants permission\n"
                + "      });\n"
                + "    } else {\n"
                + "      console.warn('[Talkyn Native] ForegroundService plugin not found in Capacitor.Plugins');\n"
                + "    }\n"
                + "\n"
                + "    // Activate keep-awake to prevent CPU doze throttling\n"
                + "    if (KeepAwake && KeepAwake.keepAwake) {\n"
                + "      KeepAwake.keepAwake().then(function() {\n"
                + "        console.log('[Talkyn Native] ✅ KeepAwake activated');\n"
                + "      }).catch(function(e) {\n"
                + "        console.error('[Talkyn Native] ❌ KeepAwake error:', e);\n"
                + "      });\n"
                + "    } else {\n"
                + "      console.warn('[Talkyn Native] KeepAwake plugin not found in Capacitor.Plugins');\n"
                + "    }\n"
                + "  }\n"
                + "\n"
                + "  // Expose helper for the web app to restart background services\n"
                + "  // (e.g., after permission is granted)\n"
                + "  window.TalkynNative = {\n"
                + "    restartBackgroundServices: function() {\n"
                + "      window._talkynBgMicStarted = false;\n"
                + "      startBackgroundServices();\n"
                + "    },\n"
                + "    stopBackgroundServices: function() {\n"
                + "      if (window.Capacitor && window.Capacitor.Plugins) {\n"
                + "        var FS = window.Capacitor.Plugins.ForegroundService;\n"
                + "        var KA = window.Capacitor.Plugins.KeepAwake;\n"
                + "        if (FS) FS.stopForegroundService().catch(function() {});\n"
                + "        if (KA) KA.allowSleep().catch(function() {});\n"
                + "      }\n"
                + "      window._talkynBgMicStarted = false;\n"
                + "    }\n"
                + "  };\n"
                + "\n"
                + "  startBackgroundServices();\n"
                + "})();\n";
    }

    /**
     * The flag reset and the injection run in order on the main thread, so the script's guard sees
     * false. For example, a second start() after an earlier one had set the flag to true starts
     * both services again.
     */
    @PluginMethod
    public void start(PluginCall call) {
        Log.i(TAG, "start() called from web app");
        // Reset the started flag so startBackgroundServices() runs again
        mainHandler.post(() -> {
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView()
                        .evaluateJavascript("window._talkynBgMicStarted = false;", null);
                // Re-inject the full start script
                injectAutoStart();
            }
        });
        // Resolves before the posted work runs, so the web app's promise settles without knowing
        // whether the services started. The outcome shows only in the WebView console.
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Log.i(TAG, "stop() called from web app");
        // If no start script has run on this page, window.TalkynNative is undefined and the script
        // does nothing. Stop failures from either plugin are swallowed, and the helper clears the
        // flag so a later injection runs in full.
        mainHandler.post(() -> {
            if (getBridge() != null && getBridge().getWebView() != null) {
                String stopScript = "(function() {\n"
                        + "  if (window.TalkynNative) window.TalkynNative.stopBackgroundServices();\n"
                        + "})();\n";
                getBridge().getWebView().evaluateJavascript(stopScript, null);
            }
        });
        // Like start(), resolves at once, whether or not the WebView was available.
        call.resolve();
    }
}
