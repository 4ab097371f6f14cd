/*
 * Two self-rescheduling loops on the service's handler, chosen by mode. Mode 0 is a GPS watchdog
 * every 5 s; any other mode reacquires the wake lock for 10 minutes every 8 minutes.
 */
package app.tracking;

import android.os.PowerManager;
import android.os.SystemClock;

import in.hussique.autotrack.TrackingService;

public final class TrackingServiceTask implements Runnable {
    public final int mode;
    public final TrackingService service;

    public TrackingServiceTask(TrackingService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                TrackingService service = this.service;
                // A result other than 0 (PERMISSION_GRANTED) resets the controller and stops the
                // service, and the loop is not rescheduled.
                if (service.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != 0) {
                    service.controller.resetAsync();
                    service.stopSelf();
                } else {
                    long now = SystemClock.elapsedRealtime();
                    // Needs the last fix over 10 s old and the last recovery at least 15 s ago;
                    // e.g. fix at 0, recovery at 3000: now 12000 waits, now 18000 restarts.
                    if (now - service.lastFixAt > 10_000 && now - service.lastRecoveryAt >= 15_000) {
                        service.restartLocationUpdates();
                        service.updateNotification("Waiting for fresh precise GPS · check device location");
                    }
                    service.handler.postDelayed(this, 5000L);
                }
                break;
            }
            default: {
                TrackingService service = this.service;
                PowerManager.WakeLock wakeLock = service.wakeLock;
                if (wakeLock != null) {
                    wakeLock.acquire(600000L);
                }
                service.handler.postDelayed(this, 480_000L);
                break;
            }
        }
    }
}
