/*
 * Each test posts a call with its own callbackId through the androidBridge interface. awaitScript
 * then runs the main looper and records every script the WebView evaluates until one holds the
 * expected parts, such as the fromNative reply for that callbackId. A foreground-service call only
 * records a start intent, so a helper builds and starts the service from that intent before its
 * notification is inspected.
 */
package dk.seltario.talkyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import io.capawesome.capacitorjs.plugins.foregroundservice.AndroidForegroundService;
import io.capawesome.capacitorjs.plugins.foregroundservice.NotificationActionBroadcastReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the web app's part: posts the bridge messages that its JavaScript would post to the running
 * app, and reads the scripts that the app evaluates in the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * The object is left open: appending "}" closes it, and appending ", buttons: [...]}" adds
     * buttons before closing it.
     */
    private static final String NOTIFICATION = "{id: 1, title: 'Talkyn', body: 'Talkyn is listening...',"
            + " smallIcon: 'ic_stat_icon', silent: false";
    /**
     * Kept across awaitScript calls within one test, so a script evaluated while waiting for an
     * earlier one is still found by a later wait.
     */
    private final List<String> evaluated = new ArrayList<>();
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        Start.installWebView();
        activity = MainActivityTest.launch(null).get();
        webView = activity.getBridge().getWebView();
    }

    /**
     * For call("1", "BackgroundMic", "start", "{}") the message is {callbackId: '1', pluginId:
     * 'BackgroundMic', methodName: 'start', options: {}}. The options text is spliced in as
     * written, so it must be a complete object literal.
     */
    private void call(String callbackId, String plugin, String method, String options) throws Exception {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{callbackId: '"
                + callbackId + "', pluginId: '" + plugin + "', methodName: '" + method + "', options: " + options + "}");
    }

    /** Runs the main looper until the WebView has evaluated a script that holds all the parts. */
    private String awaitScript(String... parts) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Up to 200 rounds with a 50 ms sleep each, so about ten seconds of sleeping before the
        // test fails.
        for (int i = 0; i < 200; i++) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                // The shadow keeps only the last evaluated script, so it is read after every task
                // to catch each script before the next one replaces it.
                String script = shadowOf(webView).getLastEvaluatedJavascript();
                // Compared by reference: the same string object read again after an unrelated task
                // is not added twice, while a new evaluation is.
                if (script != null && (evaluated.isEmpty() || evaluated.get(evaluated.size() - 1) != script)) {
                    evaluated.add(script);
                }
            }
            // Searches every recorded script, not only the latest, because a later script may
            // already have replaced the matching one.
            for (String script : evaluated) {
                if (Arrays.stream(parts).allMatch(script::contains)) {
                    return script;
                }
            }
            // Gives work on other threads time to post new tasks to the main looper.
            Thread.sleep(50);
        }
        fail("No script with " + Arrays.toString(parts) + " in " + evaluated);
        return null;
    }

    private void awaitResolved(String callbackId) throws InterruptedException {
        // For callbackId "1", a resolved call shows as a fromNative script holding
        // "callbackId":"1" together with "success":true.
        awaitScript("window.Capacitor.fromNative(", "\"callbackId\":\"" + callbackId + "\"", "\"success\":true");
    }

    @Test
    public void backgroundMicStartInjectsAutoStartScript() throws Exception {
        call("1", "BackgroundMic", "start", "{}");
        awaitResolved("1");
        awaitScript("window._talkynBgMicStarted = true", "ForegroundService.startForegroundService", "KeepAwake.keepAwake()");
    }

    @Test
    public void backgroundMicStopInjectsStopScript() throws Exception {
        // Stop is called without a prior start and must still resolve.
        call("2", "BackgroundMic", "stop", "{}");
        awaitResolved("2");
        awaitScript("window.TalkynNative.stopBackgroundServices()");
    }

    private AndroidForegroundService startForegroundService(String options) throws Exception {
        call("3", "ForegroundService", "startForegroundService", options);
        awaitResolved("3");
        // Robolectric only records the started service intent. Building the service from it and
        // sending a start command with flags 0 and startId 1 runs it, so it posts its foreground
        // notification.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(AndroidForegroundService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void foregroundServiceShowsNotificationUntilStopped() throws Exception {
        Notification notification = shadowOf(startForegroundService(NOTIFICATION + "}")).getLastForegroundNotification();
        assertEquals("Talkyn", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Talkyn is listening...", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_icon, notification.getSmallIcon().getResId());

        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // The plugin stops any earlier service before it starts one.
        while (application.getNextStoppedService() != null) {
        }
        call("4", "ForegroundService", "stopForegroundService", "{}");
        awaitResolved("4");
        // Because the queue was drained above, the next stopped service can only come from this
        // stop call.
        assertEquals(AndroidForegroundService.class.getName(),
                application.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void notificationButtonsReachButtonClickedListeners() throws Exception {
        // Registered first under callbackId 5, so later button events arrive as callbacks on 5.
        call("5", "ForegroundService", "addListener", "{eventName: 'buttonClicked'}");
        AndroidForegroundService service = startForegroundService(NOTIFICATION
                + ", buttons: [{id: 1, title: 'Pause'}, {id: 2, title: 'Stop'}]}");
        Notification.Action[] actions = shadowOf(service).getLastForegroundNotification().actions;
        assertEquals(2, actions.length);
        actions[1].actionIntent.send();
        // Pressing the second action must report buttonId 2, the id given in the options, not its
        // index 1.
        awaitScript("\"callbackId\":\"5\"", "\"data\":{\"buttonId\":2}");

        // This line has no assertion: the test passes as long as the receiver handles an intent
        // without extras without throwing.
        new NotificationActionBroadcastReceiver().onReceive(activity, new Intent());
    }

    @Test
    public void keepAwakeKeepsScreenOnUntilAllowSleep() throws Exception {
        call("6", "KeepAwake", "keepAwake", "{}");
        awaitResolved("6");
        // The flag is read from the window's layout attributes after each call has resolved.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call("7", "KeepAwake", "allowSleep", "{}");
        awaitResolved("7");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
