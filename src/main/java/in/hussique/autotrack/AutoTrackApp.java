/*
 * Application class: builds the one TrackingController that MainActivity (as its services) and
 * TrackingService share, and replays an earlier push registration on start.
 */
package in.hussique.autotrack;

import android.app.Application;

import app.tracking.PushRegistry;
import app.tracking.TrackingController;

public final class AutoTrackApp extends Application {
    public TrackingController services;

    @Override
    public void onCreate() {
        super.onCreate();
        services = new TrackingController(this);
        PushRegistry.restorePush(this, services.prefs);
    }
}
