/*
 * Runnable posted to a main-thread handler, its target chosen by kind: kind 8 ends a banner search
 * that found nothing by showing the idle prompt again, kind 9 refreshes a shown banner once a
 * validated network appears, and kind 10 stops a TrackingService that has nothing to resume.
 */
package app.callbacks;

import app.tracking.NetworkChangeCallback;
import app.tracking.StatusBanner;

import in.hussique.autotrack.TrackingService;

public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 8:
                ((StatusBanner) target).showIdle();
                return;
            case 9: {
                StatusBanner banner = (StatusBanner) ((NetworkChangeCallback) target).target;
                // Only a banner on screen searches again; showSearching itself skips a search
                // already running.
                if (banner.active) {
                    banner.showSearching();
                }
                return;
            }
            default:
                ((TrackingService) target).stopSelf();
        }
    }
}
