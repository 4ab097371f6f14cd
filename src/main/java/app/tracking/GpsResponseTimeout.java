/*
 * Handles the result of a GPS send issued on one socket, passing 4000 to the AckWithTimeout
 * constructor. Both handlers ignore results unless sharing is on, the controller still uses the
 * same socket instance and the generation matches. onSuccess records the reply and persists a
 * message for accepted or rejected GPS; onTimeout cancels the timer and persists a delay message.
 */
package app.tracking;

import android.os.SystemClock;

import io.socket.client.AckWithTimeout;
import io.socket.client.Socket;

import org.json.JSONObject;

public final class GpsResponseTimeout
extends AckWithTimeout {
    public final TrackingController tracker;
    public final Socket socket;
    public final int sessionId;

    public GpsResponseTimeout(TrackingController trackingController, Socket socket, int generation) {
        super(4000L);
        this.tracker = trackingController;
        this.socket = socket;
        this.sessionId = generation;
    }

    @Override
    public final void onSuccess(Object... args) {
        TrackingController controller = this.tracker;
        Socket socketClient = this.socket;
        if (!controller.isSharing()) return;
        // Identity comparison, so a reply for a replaced socket is ignored even when its
        // generation matches.
        if (socketClient != controller.socket) return;
        if (this.sessionId != controller.socketGeneration) return;
        // A missing or non-JSON reply changes nothing, not even lastSentMs.
        if (args.length == 0 || !(args[0] instanceof JSONObject)) return;
        boolean gpsAccepted = ((JSONObject) args[0]).optBoolean("ok");
        // lastSentMs is stamped whether or not the server accepted the position.
        controller.lastSentMs = SystemClock.elapsedRealtime();
        if (gpsAccepted) {
            controller.persistRequest("Live GPS sharing · target every 1 second");
            return;
        }
        controller.persistRequest("GPS not accepted yet. Waiting for a fresh accurate position…");
    }

    @Override
    public final void onTimeout() {
        // The cancel runs before the guards, so it happens even when the rest is skipped.
        cancelTimer();
        TrackingController controller = this.tracker;
        Socket socketClient = this.socket;
        if (!controller.isSharing()) return;
        if (socketClient != controller.socket) return;
        if (this.sessionId != controller.socketGeneration) return;
        controller.persistRequest("Connection delayed. Reconnecting…");
    }
}
