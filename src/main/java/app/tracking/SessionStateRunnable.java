/*
 * Runs one socket lifecycle step on the controller, chosen by action. Every case except the
 * default first requires sessionId to equal the controller's socketGeneration, so a callback
 * queued for a replaced socket does nothing. Case 0 reconnects while sharing, 1 stops sharing, 2
 * handles a fresh connection, 3 refreshes the token before reconnecting, 4 stops after an access
 * change, and 5 resets and schedules a reconnect.
 */
package app.tracking;

import android.os.SystemClock;

import org.json.JSONObject;

public final class SessionStateRunnable
implements Runnable {
    public final int action;
    public final TrackingController tracker;
    public final int sessionId;

    public SessionStateRunnable(TrackingController trackingController, int sessionId, int action) {
        this.action = action;
        this.tracker = trackingController;
        this.sessionId = sessionId;
    }

    @Override
    public final void run() {
        switch (this.action) {
            default: {
                // In the default action sessionId serves as an attempt counter: the next handover
                // is sent with the value plus one, and no generation check applies.
                this.tracker.sendHandover(this.sessionId + 1);
                return;
            }
            case 5: {
                TrackingController controller = this.tracker;
                int n = this.sessionId;
                if (n != controller.socketGeneration) return;
                controller.resetSocket();
                controller.setStatus("Reconnecting location sharing…");
                controller.scheduleReconnect();
                return;
            }
            case 4: {
                TrackingController controller = this.tracker;
                int n = this.sessionId;
                if (n != controller.socketGeneration) return;
                controller.resetSocket();
                // Clearing foreground before stopping makes AdminLocationListener drop later
                // events until something sets it again.
                controller.foreground = false;
                controller.emitToUi("tracking:access-changed", new JSONObject());
                controller.stopSharing("Tracking access changed. Open the app.");
                return;
            }
            case 3: {
                TrackingController controller = this.tracker;
                int n = this.sessionId;
                if (n != controller.socketGeneration) return;
                controller.resetSocket();
                try {
                    // Passing true to getIdToken requests a refreshed token before connecting; an
                    // AuthCancelledException stops sharing until the user signs in, while any
                    // other failure leads to a scheduled reconnect.
                    controller.auth.getIdToken(true);
                    controller.connectSocket();
                    return;
                }
                catch (Exception exception) {
                    if (exception instanceof AuthCancelledException) {
                        controller.foreground = false;
                        controller.stopSharing("Sign in again to resume tracking");
                        return;
                    }
                    controller.setStatus("Connection interrupted. Refreshing when online…");
                    controller.scheduleReconnect();
                    return;
                }
            }
            case 2: {
                TrackingController controller = this.tracker;
                int n = this.sessionId;
                if (n != controller.socketGeneration) return;
                // A successful connection resets the reconnect counter and stamps lastSentMs;
                // STUDENT mode also starts the handover sequence at 0.
                controller.reconnectAttempts = 0;
                controller.lastSentMs = SystemClock.elapsedRealtime();
                controller.publishViewState();
                if ("STUDENT".equals(controller.mode)) {
                    controller.sendHandover(0);
                }
                controller.setStatus("GPS connected. Waiting for a fresh location…");
                return;
            }
            case 1: {
                TrackingController controller = this.tracker;
                int n = this.sessionId;
                if (n != controller.socketGeneration) return;
                controller.stopSharing("Ride ended or sharing stopped");
                return;
            }
            // Case 0 falls out of the switch into the code below.
            case 0: 
        }
        TrackingController controller = this.tracker;
        int n = this.sessionId;
        if (!controller.isSharing() || n != controller.socketGeneration) return;
        // The status is set only when it differs, so repeated reconnects do not republish the same
        // text.
        if (!"Reconnecting location sharing…".equals(controller.statusText)) {
            controller.setStatus("Reconnecting location sharing…");
        }
        controller.connectSocket();
    }
}
