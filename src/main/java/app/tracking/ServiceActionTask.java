/*
 * Resumes location sharing on the controller for the given TrackingService; code 0 first clears
 * resumeFuture, marking the scheduled resume as consumed, while every other code resumes without
 * touching it.
 */
package app.tracking;

import in.hussique.autotrack.TrackingService;

public final class ServiceActionTask implements Runnable {
    public final TrackingController session;
    public final int action;
    public final TrackingService service;

    public ServiceActionTask(TrackingController ctx, TrackingService svc, int task) {
        this.action = task;
        this.session = ctx;
        this.service = svc;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                TrackingController controller = this.session;
                controller.resumeFuture = null;
                controller.resumeSharing(service);
                break;
            default:
                this.session.resumeSharing(service);
        }
    }
}
