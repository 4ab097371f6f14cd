/*
 * TrackingService: foreground start with its notification, notification updates from the
 * controller, the GPS watchdog and wake-lock loops, and NetworkChangeCallback.
 */
package app.ctl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;

import app.tracking.NetworkChangeCallback;
import app.tracking.TrackingController;

import in.hussique.autotrack.AutoTrackApp;
import in.hussique.autotrack.TrackingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class CtlServiceTest {
    TrackingController ctl;
    ServiceController<TrackingService> starter;
    TrackingService service;

    @Before
    public void setUp() {
        ctl = ((AutoTrackApp) RuntimeEnvironment.getApplication()).services;
        starter = Robolectric.buildService(TrackingService.class).create();
        service = starter.get();
    }

    @After
    public void tearDown() throws Exception {
        CtlSupport.stop(ctl);
    }

    private String notificationText() {
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        Notification n = shadowOf(manager).getNotification(TrackingService.NOTIFICATION_ID);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void startsInForegroundAndFollowsStatus() {
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertNotNull(foreground);
        assertEquals("Location is off", foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertSame(service, ctl.service);
        assertTrue(service.wakeLock.isHeld());
        // setStatus posts UiTask 20 to the main thread while a service is attached.
        ctl.setStatus("GPS connected. Waiting for a fresh location…");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS connected. Waiting for a fresh location…", notificationText());
        starter.destroy();
        assertNull(ctl.service);
        assertTrue(!service.wakeLock.isHeld());
    }

    @Test
    public void watchdogRestartsGpsWhenFixesStop() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        long now = SystemClock.elapsedRealtime();
        service.lastFixAt = now - 12000;
        service.lastRecoveryAt = now - 15000;
        service.gpsWatchdog.run();
        assertEquals(now, service.lastRecoveryAt);
        assertEquals("Waiting for fresh precise GPS · check device location", notificationText());
        // Within 15 s of that recovery the next round leaves the updates alone.
        service.updateNotification("x");
        service.gpsWatchdog.run();
        assertEquals("x", notificationText());
    }

    @Test
    public void watchdogStopsServiceWithoutPermission() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions("android.permission.ACCESS_FINE_LOCATION");
        service.gpsWatchdog.run();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void wakeLockLoopReacquiresEveryEightMinutes() {
        service.wakeLock.release();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(8));
        assertTrue(service.wakeLock.isHeld());
    }

    @Test
    public void validatedNetworkResumesOnceAndLossClearsIt() throws Exception {
        NetworkChangeCallback callback = new NetworkChangeCallback(1, service);
        Network network = ShadowNetwork.newInstance(5);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        callback.onCapabilitiesChanged(network, caps);
        assertSame(network, service.currentNetwork);
        assertTrue(service.networkSeen);
        // TrackingStateRunnable 1 resumes; with nothing stored the service is stopped again.
        ctl.executor.submit(() -> { }).get();
        CtlSupport.await("stopSelf", () -> shadowOf(service).isStoppedBySelf());
        callback.onLost(network);
        assertNull(service.currentNetwork);
    }
}
