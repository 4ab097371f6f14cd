/*
 * Retries the handover with newState, but only while sessionId still matches the host controller's
 * socket generation.
 */
package app.tracking;

public final class TrackingStatusRunnable
implements Runnable {
    public final HandoverAckCallback host;
    public final int sessionId;
    public final int newState;

    public TrackingStatusRunnable(HandoverAckCallback host, int sessionId, int newState) {
        this.host = host;
        this.sessionId = sessionId;
        this.newState = newState;
    }

    @Override
    public final void run() {
        HandoverAckCallback host = this.host;
        int sessionId = this.sessionId;
        int newState = this.newState;
        // A runnable queued for an older socket does nothing once the socket has been replaced.
        if (sessionId != host.controller.socketGeneration) {
            return;
        }
        TrackingController.retryHandover(host.controller, newState);
    }
}
