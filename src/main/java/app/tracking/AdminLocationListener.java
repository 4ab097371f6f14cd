/*
 * Forwards socket event payloads to the UI, dropping events from an older socket generation or
 * arriving while the controller is not both visible and foreground. An "admin:locations" event is
 * forwarded only while adminFilter is set; every other event name passes.
 */
package app.tracking;

import io.socket.emitter.Emitter;

import org.json.JSONObject;

public final class AdminLocationListener
implements Emitter.Listener {
    public final TrackingController tracker;
    public final int sessionId;
    public final String eventName;

    public AdminLocationListener(TrackingController trackingController, int sessionId, String eventName) {
        this.tracker = trackingController;
        this.sessionId = sessionId;
        this.eventName = eventName;
    }

    @Override
    public final void call(Object... args) {
        JSONObject jsonObject;
        Object first;
        TrackingController controller = this.tracker;
        String eventName = this.eventName;
        if (this.sessionId != controller.socketGeneration || !controller.visible || !controller.foreground) return;
        // A missing or non-JSON first argument is replaced by an empty object, so the UI always
        // receives a JSONObject.
        if (args.length > 0 && (first = args[0]) instanceof JSONObject) {
            jsonObject = (JSONObject) first;
        } else {
            jsonObject = new JSONObject();
        }
        if (!"admin:locations".equals(eventName) || controller.adminFilter) {
            controller.emitToUi(eventName, jsonObject);
        }
    }
}
