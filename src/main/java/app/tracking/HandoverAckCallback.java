/*
 * Ack callback sent along with student:share, passing 5000L to its base class and carrying the
 * generation, request id and attempt captured at send time.
 */
package app.tracking;

import io.socket.client.AckWithTimeout;

public final class HandoverAckCallback extends AckWithTimeout {
    public final TrackingController controller;
    public final int generation;
    public final String requestId;
    public final int attempt;

    public HandoverAckCallback(TrackingController controller, int generation, String requestId, int attempt) {
        super(5000L);
        this.controller = controller;
        this.generation = generation;
        this.requestId = requestId;
        this.attempt = attempt;
    }

    @Override
    public final void onSuccess(Object... args) {
        // The ack is processed on the controller's single-thread executor rather than on the
        // calling thread, and ShareAckTask's stale checks run there.
        controller.executor.execute(new ShareAckTask(this, generation, requestId, args, attempt));
    }

    @Override
    public final void onTimeout() {
        // Cancels the ack timer held by the base class
        cancelTimer();
        controller.executor.execute(new TrackingStatusRunnable(this, generation, attempt));
    }
}
