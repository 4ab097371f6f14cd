/*
 * Returns the controller status, first stopping sharing with the "off" message when showStopped is
 * set.
 */
package app.tracking;

import java.util.concurrent.Callable;

public final class StopSharingTask
implements Callable {
    public final TrackingController tracker;
    public final boolean showStopped;

    public StopSharingTask(TrackingController trackingController, boolean showStopped) {
        this.tracker = trackingController;
        this.showStopped = showStopped;
    }

    @Override
    public final Object call() {
        TrackingController controller = this.tracker;
        if (showStopped) {
            controller.stopSharing("Location sharing is off");
        }
        return controller.buildStatus();
    }
}
