/*
 * Controller step queued for one socket generation, chosen by kind. Kind 3 replaces a socket whose
 * GPS acknowledgements stopped (more than 12 s since the last one), kind 4 handles a connect_error
 * by dropping the socket and scheduling a reconnect, and kind 5 shows a status text. Each does
 * nothing once the controller's socket generation moved on from the one captured.
 */
package app.requests;

import app.tracking.TrackingController;

public final class SetRequestTask implements Runnable {
    public final TrackingController controller;
    public final int generation;
    public final Object value;
    public final int kind;

    public SetRequestTask(TrackingController controller, int generation, Object value, int kind) {
        this.controller = controller;
        this.generation = generation;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        TrackingController controller = this.controller;
        if (generation != controller.socketGeneration) return;
        switch (kind) {
            case 3:
                // value is the socket the stalled fixes went to; a replaced socket is left alone.
                if (value != controller.socket || !controller.isSharing()) return;
                controller.resetSocket();
                controller.setStatus("Connection delayed. Reconnecting…");
                controller.connectSocket();
                return;
            case 4:
                // value holds the connect_error arguments; the reason does not change the outcome.
                controller.resetSocket();
                if (!"Connection unavailable. Retrying…".equals(controller.statusText)) {
                    controller.setStatus("Connection unavailable. Retrying…");
                }
                controller.scheduleReconnect();
                return;
            default:
                controller.setStatus((String) value);
        }
    }
}
