/*
 * Launches MainActivity under Robolectric, optionally with a VIEW link. It checks the URL its
 * WebView loads, the plugins on its Bridge, the notification permission request, a wake lock held
 * until destroy, and which later links are loaded. The static launch and loadedUrl helpers are
 * also used by PluginsTest and UpdateCheckerTest.
 */
package dk.seltario.talkyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;

import com.getcapacitor.Bridge;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Start.installWebView();
    }

    static ActivityController<MainActivity> launch(String link) {
        // A null link gives a VIEW intent with no data, which the tests use as a plain launch
        // without a deep link.
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        // setup() drives the activity through create, start, resume and visible, so the Bridge and
        // its WebView exist on return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static String loadedUrl(ActivityController<MainActivity> app) {
        return shadowOf(app.get().getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void startLoadsWebAppUrlWithPlugins() {
        ActivityController<MainActivity> app = launch(null);
        assertEquals("https://updates.example/app/", loadedUrl(app));
        Bridge bridge = app.get().getBridge();
        for (String plugin : new String[] {"BackgroundMic", "ForegroundService", "KeepAwake"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
    }

    @Test
    public void asksForNotificationsOnlyWhenNotGranted() {
        // The first launch has no grant, so it must request POST_NOTIFICATIONS. After the grant, a
        // fresh activity must request nothing at all.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(launch(null).get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(launch(null).get()).getLastRequestedPermission());
    }

    @Test
    public void holdsWakeLockUntilDestroyedThenStopsUpdateChecks() throws InterruptedException {
        ActivityController<MainActivity> app = launch(null);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("Talkyn::BackgroundMic", shadowOf(wakeLock).getTag());
        assertTrue(wakeLock.isHeld());
        app.pause().stop().destroy();
        assertFalse(wakeLock.isHeld());
        ShadowLog.clear();
        // Advancing the main looper's clock by 31 minutes runs anything posted to it in that span.
        // The sleep gives work on other threads time to log before the log is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        Thread.sleep(500);
        assertTrue(ShadowLog.getLogsForTag("UpdateChecker").isEmpty());
    }

    @Test
    public void loadsDeepLinksOnWebAppOriginOnly() {
        ActivityController<MainActivity> app = launch("https://updates.example/app/room/7");
        assertEquals("https://updates.example/app/room/7", loadedUrl(app));
        // Each rejected link differs from the app origin in one part only: host, then scheme, then
        // port.
        for (String other : new String[] {"https://other.example/x", "http://updates.example/app/", "https://updates.example:8443/app/"}) {
            app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(other)));
            // The WebView must still show room/7, because none of these links may be loaded.
            assertEquals(other, "https://updates.example/app/room/7", loadedUrl(app));
        }
        // A link with the same scheme, host and port but a new path is loaded.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example/app/room/8")));
        assertEquals("https://updates.example/app/room/8", loadedUrl(app));
    }
}
