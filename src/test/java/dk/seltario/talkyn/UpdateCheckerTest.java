/*
 * Drives the update check through MainActivity's lifecycle. A launch runs a check, and each pause
 * and resume runs another, as the growing log counts show. Tests rewrite or delete the served
 * version file, then wait through Start.idleUntil for UpdateChecker log lines or an alert dialog.
 * The file's bytes are saved before and written back after every test.
 */
package dk.seltario.talkyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Runs against the update-server stand-in, which serves the version JSON from -Dstub.www. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    /**
     * The stub.www system property must be set. Without it, Path.of receives null and the class
     * fails to load.
     */
    private static final Path VERSION = Path.of(System.getProperty("stub.www"), "app", "beta-version.json");
    private byte[] served;

    @Before
    public void setUp() throws Exception {
        Start.installWebView();
        served = Files.readAllBytes(VERSION);
    }

    @After
    public void restoreServedVersion() throws Exception {
        // Files.write creates the file again, so the restore also works after a test has deleted
        // it.
        Files.write(VERSION, served);
    }

    /**
     * True once at least count UpdateChecker log lines contain text. With count 2, the check must
     * have run twice.
     */
    private static boolean awaitLogs(String text, int count) throws InterruptedException {
        return Start.idleUntil(() -> ShadowLog.getLogsForTag("UpdateChecker").stream()
                .filter(log -> log.msg.contains(text)).count() >= count);
    }

    private static AlertDialog awaitDialog() throws InterruptedException {
        // Asserting here makes a missing dialog fail at once rather than as a null dialog later.
        assertTrue(Start.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionShowsOneDialogAndLaterClosesIt() throws Exception {
        ActivityController<MainActivity> app = MainActivityTest.launch(null);
        AlertDialog dialog = awaitDialog();
        assertEquals("Update Available", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Talkyn 1.3.2 is available."));

        app.pause().resume();
        // The served file reports versionCode 25, and the resume must log it a second time, which
        // shows that a second check ran.
        assertTrue(awaitLogs("Remote versionCode: 25", 2));
        shadowOf(Looper.getMainLooper()).idle();
        // There is still one shown dialog: the second check finds the same newer version but adds
        // no second dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sameVersionHttpErrorAndBadJsonShowNothing() throws Exception {
        // versionCode 24 with name 1.3.1 is logged as up to date.
        Files.writeString(VERSION, "{\"versionCode\": 24, \"versionName\": \"1.3.1\"}");
        ActivityController<MainActivity> app = MainActivityTest.launch(null);
        assertTrue(awaitLogs("App is up to date", 1));

        // With the file gone, the server answers 404 for that path.
        Files.delete(VERSION);
        app.pause().resume();
        assertTrue(awaitLogs("Version check failed with HTTP 404", 1));

        // The body is not JSON, so the check logs a general failure instead.
        Files.writeString(VERSION, "<html>");
        app.pause().resume();
        assertTrue(awaitLogs("Update check failed", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateDownloadsApkAndInstallsItWhenComplete() throws Exception {
        // The file has only versionCode and downloadUrl, and that URL must reach the
        // DownloadManager request unchanged.
        Files.writeString(VERSION, "{\"versionCode\": 26, \"downloadUrl\": \"https://updates.example/app/beta-26.apk\"}");
        MainActivity activity = MainActivityTest.launch(null).get();
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(Uri.parse("https://updates.example/app/beta-26.apk"), shadowOf(request).getUri());
        File apk = new File(activity.getExternalFilesDir(null), "updates/talkyn-update.apk");
        assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast names download id 0, the request read above, which was marked
        // successful first.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is handed over as a content URI from the app's file provider with a read grant,
        // not as the file URI it was downloaded to.
        assertEquals(Uri.parse("content://dk.seltario.talkyn.beta.fileprovider/updates/talkyn-update.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
