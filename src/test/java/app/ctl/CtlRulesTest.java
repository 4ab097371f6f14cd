/*
 * Controller rules that need no backend: reconnect backoff, the checks on a fix before it is sent,
 * the GPS ack handler and the handover retry limit.
 */
package app.ctl;

import static app.ctl.CtlSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.tracking.GpsResponseTimeout;
import app.tracking.LocationFix;
import app.tracking.TrackingActionTask;
import app.tracking.TrackingController;

import in.hussique.autotrack.AutoTrackApp;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CtlRulesTest {
    TrackingController ctl;

    @Before
    public void setUp() {
        ctl = ((AutoTrackApp) RuntimeEnvironment.getApplication()).services;
    }

    @After
    public void tearDown() throws Exception {
        CtlSupport.stop(ctl);
    }

    @Test
    public void driverBackoffIsCappedAtFiveSeconds() {
        ctl.mode = "DRIVER";
        ctl.reconnectAttempts = 4;
        ctl.scheduleReconnect();
        ScheduledFuture first = ctl.retryFuture;
        long delay = first.getDelay(TimeUnit.MILLISECONDS);
        // min(5000, 16000) jittered by 0.8 to 1.2
        assertTrue("delay " + delay, delay > 3900 && delay <= 6000);
        assertEquals(5, ctl.reconnectAttempts);
        // A retry still pending absorbs the next request.
        ctl.scheduleReconnect();
        assertSame(first, ctl.retryFuture);
        assertEquals(5, ctl.reconnectAttempts);
    }

    @Test
    public void studentBackoffDoublesAndIdleDriverGetsNone() {
        ctl.visible = true;
        ctl.foreground = true;
        ctl.role = "STUDENT";
        ctl.reconnectAttempts = 2;
        ctl.scheduleReconnect();
        long delay = ctl.retryFuture.getDelay(TimeUnit.MILLISECONDS);
        assertTrue("delay " + delay, delay > 3100 && delay <= 4800);
        ctl.retryFuture.cancel(false);
        ctl.retryFuture = null;
        ctl.role = "DRIVER";
        ctl.scheduleReconnect();
        assertNull(ctl.retryFuture);
    }

    @Test
    public void approximateAndStaleFixesAreNotSent() throws Exception {
        ctl.mode = "DRIVER";
        ctl.session = new LocationFix(1, 2, 75.0, System.currentTimeMillis());
        ctl.executor.submit(new TrackingActionTask(ctl, 1)).get();
        await("approximate", () -> "GPS is approximate. Enable precise location.".equals(ctl.statusText));
        ctl.session = new LocationFix(1, 2, 5.0, System.currentTimeMillis() - 11000);
        ctl.executor.submit(new TrackingActionTask(ctl, 1)).get();
        await("stale", () -> "Waiting for fresh GPS…".equals(ctl.statusText));
    }

    @Test
    public void gpsAckRulesFollowSocketIdentity() throws Exception {
        Socket socket = IO.socket("http://127.0.0.1:9");
        ctl.mode = "DRIVER";
        ctl.socket = socket;
        int generation = ctl.socketGeneration;
        new GpsResponseTimeout(ctl, socket, generation).onSuccess(new JSONObject().put("ok", false));
        await("rejected", () -> "GPS not accepted yet. Waiting for a fresh accurate position…".equals(ctl.statusText));
        assertTrue(ctl.lastSentMs > 0);
        new GpsResponseTimeout(ctl, socket, generation).onTimeout();
        await("timeout", () -> "Connection delayed. Reconnecting…".equals(ctl.statusText));
        // An ack for a replaced socket changes nothing.
        ctl.lastSentMs = 0;
        new GpsResponseTimeout(ctl, IO.socket("http://127.0.0.1:9"), generation).onSuccess(new JSONObject().put("ok", true));
        assertEquals(0, ctl.lastSentMs);
        ctl.socket = null;
    }

    @Test
    public void handoverRetryLimitStopsStudent() {
        ctl.mode = "STUDENT";
        TrackingController.retryHandover(ctl, 3);
        assertEquals("NONE", ctl.mode);
        assertEquals("Ride sharing unavailable. Refresh your ride.", ctl.statusText);
    }
}
