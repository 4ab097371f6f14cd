/*
 * Handles the server's acknowledgement of a student handover on the controller's executor. An ack
 * is ignored once the socket generation or request id it was sent for no longer matches the
 * controller. A missing payload, or one whose first argument lacks a true ok flag, hands the
 * attempt to retryHandover. Otherwise the handover is marked done and the status updated.
 */
package app.tracking;

import org.json.JSONObject;

public final class ShareAckTask implements Runnable {
    public final HandoverAckCallback owner;
    public final int generation;
    public final String requestId;
    public final Object[] args;
    public final int attempt;

    public ShareAckTask(HandoverAckCallback owner, int generation, String requestId, Object[] args, int attempt) {
        this.owner = owner;
        this.generation = generation;
        this.requestId = requestId;
        this.args = args;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        HandoverAckCallback owner = this.owner;
        int generation = this.generation;
        String requestId = this.requestId;
        Object[] args = this.args;
        int attempt = this.attempt;
        if (generation != owner.controller.socketGeneration || !requestId.equals(owner.controller.requestId)) {
            return;
        }
        if (args.length <= 0 || !(args[0] instanceof JSONObject) || !((JSONObject) args[0]).optBoolean("ok")) {
            TrackingController.retryHandover(owner.controller, attempt);
            return;
        }
        owner.controller.handoverDone = true;
        owner.controller.setStatus("Native GPS sharing is on");
    }
}
