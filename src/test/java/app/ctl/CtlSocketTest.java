/*
 * The realtime socket against the backend stand-in: connect and fixes sent with an ack, the
 * student handover and its retries, server events, and resumeSharing after a service restart.
 */
package app.ctl;

import static app.ctl.CtlSupport.await;
import static app.ctl.CtlSupport.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.tracking.ApiClient;
import app.tracking.LocationFix;
import app.tracking.TrackingController;

import backend.BackendStandIn;

import in.hussique.autotrack.AutoTrackApp;
import in.hussique.autotrack.TrackingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class CtlSocketTest {
    static BackendStandIn backend;
    TrackingController ctl;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStandIn.start();
        System.setProperty("autotrack.backend", backend.baseUrl());
        backend.addAccount("driver-1", "driver@example.com", "pw", "DRIVER", true);
        backend.addAccount("student-1", "student@example.com", "pw", "STUDENT", true);
        backend.addAccount("driver-2", "driver2@example.com", "pw", "DRIVER", true);
    }

    @AfterClass
    public static void stopBackend() {
        backend.close();
    }

    @Before
    public void setUp() {
        ctl = ((AutoTrackApp) RuntimeEnvironment.getApplication()).services;
    }

    @After
    public void tearDown() throws Exception {
        CtlSupport.stop(ctl);
    }

    @Test
    public void driverConnectsAndSendsFixWithAck() throws Exception {
        CtlSupport.signIn(backend, ctl, "driver-1", "driver@example.com", "pw");
        ctl.mode = "DRIVER";
        ctl.session = new LocationFix(12.97, 77.59, 8.0, System.currentTimeMillis());
        ctl.executor.execute(ctl::connectSocket);
        await("connect", () -> ctl.socket != null && ctl.socket.connected());
        assertEquals("DRIVER", ctl.role);
        assertTrue(received(backend, "socket:connect replace-own"));
        // The tick task sends the fix; the first one carries GpsResponseTimeout, whose ack sets the status.
        await("gps ack", () -> "Live GPS sharing · target every 1 second".equals(ctl.statusText));
        assertTrue(received(backend, "socket:gps {\"lat\":12.97"));
        assertTrue(ctl.lastSentMs > 0);
    }

    @Test
    public void studentHandoverIsAcknowledged() throws Exception {
        CtlSupport.signIn(backend, ctl, "student-1", "student@example.com", "pw");
        String ride = backend.addRide("student-1", "driver-1");
        ctl.mode = "STUDENT";
        ctl.requestId = ride;
        ctl.session = new LocationFix(12.9, 77.6, 10.0, System.currentTimeMillis());
        ctl.executor.execute(ctl::connectSocket);
        await("handover", () -> ctl.handoverDone);
        assertTrue(received(backend, "socket:student:share {\"requestId\":\"" + ride + "\",\"handover\":true}"));
        // Only after the handover does the tick send the student's fix.
        await("student fix", () -> received(backend, "socket:student:gps {\"lat\":12.9"));
    }

    @Test
    public void refusedHandoverRetriesThenStops() throws Exception {
        CtlSupport.signIn(backend, ctl, "student-1", "student@example.com", "pw");
        ctl.mode = "STUDENT";
        ctl.requestId = "ride_missing";
        ctl.executor.execute(ctl::connectSocket);
        await("give up", () -> "Ride sharing unavailable. Refresh your ride.".equals(ctl.statusText));
        assertEquals("NONE", ctl.mode);
        int shares = 0;
        for (String line : backend.received()) {
            if (line.startsWith("socket:student:share {\"requestId\":\"ride_missing\"")) shares++;
        }
        // Attempts 0, 1, 2 and 3: the fourth refusal reaches retryHandover with 3 and stops.
        assertEquals(4, shares);
    }

    @Test
    public void serverEventsStopSharing() throws Exception {
        CtlSupport.signIn(backend, ctl, "student-1", "student@example.com", "pw");
        String ride = backend.addRide("student-1", "driver-1");
        ctl.mode = "STUDENT";
        ctl.requestId = ride;
        ctl.executor.execute(ctl::connectSocket);
        await("handover", () -> ctl.handoverDone);
        // student:stopped from the server goes through TrackingCallback 5 to SessionStateRunnable 1.
        backend.emitTo("student-1", "student:stopped", new org.json.JSONObject().put("requestId", ride));
        await("stopped", () -> "Ride ended or sharing stopped".equals(ctl.statusText));
        assertEquals("NONE", ctl.mode);
    }

    @Test
    public void revokedAccountEndsDriverSharing() throws Exception {
        CtlSupport.signIn(backend, ctl, "driver-2", "driver2@example.com", "pw");
        ctl.mode = "DRIVER";
        ctl.executor.execute(ctl::connectSocket);
        await("connect", () -> ctl.socket != null && ctl.socket.connected());
        backend.setActive("driver-2", false);
        await("revoked", () -> "Tracking access changed. Open the app.".equals(ctl.statusText));
        assertEquals("NONE", ctl.mode);
        backend.setActive("driver-2", true);
    }

    @Test
    public void resumeSharingRestoresStoredDriverMode() throws Exception {
        CtlSupport.signIn(backend, ctl, "driver-1", "driver@example.com", "pw");
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        ctl.prefs.putString("trackingMode", "DRIVER");
        ctl.prefs.putString("trackingUid", "driver-1");
        ctl.executor.execute(() -> ctl.resumeSharing(service));
        await("resumed", () -> ctl.socket != null && ctl.socket.connected());
        assertEquals("DRIVER", ctl.mode);
        assertTrue(ctl.isSharing());
    }

    @Test
    public void resumeSharingStopsOnRoleMismatch() throws Exception {
        CtlSupport.signIn(backend, ctl, "driver-1", "driver@example.com", "pw");
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        ctl.prefs.putString("trackingMode", "STUDENT");
        ctl.prefs.putString("trackingUid", "driver-1");
        ctl.executor.submit(() -> ctl.resumeSharing(service)).get();
        assertEquals("Account cannot resume location sharing", ctl.statusText);
        assertEquals("NONE", ctl.prefs.getString("trackingMode"));
    }

    @Test
    public void resumeSharingWithNothingStoredStopsService() throws Exception {
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        ctl.executor.submit(() -> ctl.resumeSharing(service)).get();
        await("stopSelf", () -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void signOutDuringTokenRefreshLeavesNoTokens() throws Exception {
        CtlSupport.signIn(backend, ctl, "driver-1", "driver@example.com", "pw");
        ApiClient[] auth = new ApiClient[1];
        Thread[] signOut = new Thread[1];
        // The sign-out starts on another thread just as the refreshed tokens are about to be stored.
        SessionStore store = new SessionStore(ctl.auth.store.prefs) {
            @Override
            public void putAll(JSONObject values) {
                if (values.has("idToken") && signOut[0] == null) {
                    signOut[0] = new Thread(auth[0]::clearSession);
                    signOut[0].start();
                    try {
                        signOut[0].join(500);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                super.putAll(values);
            }
        };
        CtlSupport.signAsInstalled(ctl.context);
        auth[0] = new ApiClient(store, ctl.context);
        auth[0].getIdToken(true);
        signOut[0].join();
        assertEquals("", store.getString("refreshToken"));
    }
}
