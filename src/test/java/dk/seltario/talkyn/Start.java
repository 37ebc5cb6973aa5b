package dk.seltario.talkyn;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches the app as Android does: builds MainActivity from the launcher intent, then prints the
 * app's log and what it shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The device's part: an installed WebView, which Capacitor checks for. */
    static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** Runs the main looper until the condition holds or ten seconds pass. */
    static boolean idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is checked first, so this returns at once if it already holds. Otherwise
        // it takes 100 rounds of 100 ms and returns false instead of failing, leaving the
        // assertion to callers.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            // Sleeping before idling gives background threads time to post to the main looper.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    @Test
    public void start() throws Exception {
        // Streams every log entry to standard output, so the app's log is printed as it runs.
        ShadowLog.stream = System.out;
        installWebView();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launch).setup();
        WebView webView = app.get().getBridge().getWebView();
        // The result is ignored, so the run still prints its report when no dialog appears within
        // ten seconds.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        System.out.println("WebView loads: " + shadowOf(webView).getLastLoadedUrl());
        ShadowActivity.PermissionsRequest asked = shadowOf(app.get()).getLastRequestedPermission();
        System.out.println("Permissions asked for: " + (asked == null ? "none" : String.join(", ", asked.requestedPermissions)));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        app.pause().stop().destroy();
    }
}
