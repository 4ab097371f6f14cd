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

    public StopSharingTask(TrackingController trackingController, boolean bl) {
        this.tracker = trackingController;
        this.showStopped = bl;
    }

    @Override
    public final Object call() {
        TrackingController controller = this.tracker;
        boolean bl = this.showStopped;
        if (bl) {
            controller.stopSharing("Location sharing is off");
        }
        return controller.buildStatus();
    }
}
