/*
 * Retries the handover with newState, but only while sessionId still matches the host controller's
 * socket generation.
 */
package app.tracking;

public final class TrackingStatusRunnable
implements Runnable {
    public final HandoverAckCallback host;
    public final int sessionId;
    public final int attempt;

    public TrackingStatusRunnable(HandoverAckCallback host, int sessionId, int attempt) {
        this.host = host;
        this.sessionId = sessionId;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        HandoverAckCallback host = this.host;
        int sessionId = this.sessionId;
        int attempt = this.attempt;
        // A runnable queued for an older socket does nothing once the socket has been replaced.
        if (sessionId != host.controller.socketGeneration) {
            return;
        }
        TrackingController.retryHandover(host.controller, attempt);
    }
}
