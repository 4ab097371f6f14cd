/*
 * Applies one of three view or service state changes chosen by action, reading the field flag as that
 * action's flag. Action 0 recomputes adminFilter; action 1 restarts sharing through the attached
 * service; the default reconnects and emits a resume event when the flag is set, then drops the
 * socket if it should not stay connected.
 */
package app.tracking;

public final class TrackingStateRunnable
implements Runnable {
    public final int action;
    public final TrackingController tracker;
    public final boolean flag;

    /**
     * The action code is the last argument, after the flag.
     */
    public TrackingStateRunnable(TrackingController trackingController, boolean flag, int action) {
        this.action = action;
        this.tracker = trackingController;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.action) {
            default: {
                TrackingController controller = this.tracker;
                if (flag) {
                    controller.connectSocket();
                    controller.emitToUi("native:resume", controller.buildStatus());
                }
                controller.publishViewState();
                if (controller.shouldConnect()) return;
                controller.resetSocket();
                return;
            }
            case 1: {
                TrackingController controller = this.tracker;
                // Nothing happens without an attached service or while a stop is in progress.
                if (controller.service == null) return;
                if (controller.stopping) return;
                if (controller.resumeFuture != null) {
                    // cancel(false) leaves an already running task uninterrupted; the field is
                    // nulled so later checks see no pending work.
                    controller.resumeFuture.cancel(false);
                    controller.resumeFuture = null;
                }
                if (controller.retryFuture != null) {
                    controller.retryFuture.cancel(false);
                    controller.retryFuture = null;
                }
                if (flag && controller.socket != null) {
                    controller.resetSocket();
                }
                controller.resumeSharing(controller.service);
                return;
            }
            // Action 0 falls out of the switch: adminFilter holds only when the flag is set and
            // the role is ADMIN.
            case 0: 
        }
        TrackingController controller = this.tracker;
        controller.adminFilter = flag && "ADMIN".equals(controller.role);
        controller.publishViewState();
    }
}
