/*
 * Runs one of eleven controller actions picked by an integer code, so a single Runnable type can
 * be queued on the controller's executor for each. Codes 2, 5 and any unknown value stop
 * TrackingService; 0 and 9 stop sharing with a reason; 8 starts the service and queues 9 if that
 * fails. Code 1 sends the latest location fix over the socket after checks on freshness, accuracy,
 * socket identity and generation; the rest cover sign-in checks, leaving the foreground, sign-out,
 * reconnecting and cancelling a pending resume.
 */
package app.tracking;

import android.content.Intent;
import android.os.SystemClock;

import in.hussique.autotrack.TrackingService;

import io.socket.client.Socket;

import java.util.concurrent.Future;

import org.json.JSONObject;

import app.requests.SetRequestTask;

public final class TrackingActionTask implements Runnable {
    public final TrackingController session;
    public final int action;

    public TrackingActionTask(TrackingController session, int action) {
        this.action = action;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                TrackingController ctx = this.session;
                ctx.stopSharing("Location permission revoked");
                return;
            case 1:
                sendLatestFix(this.session);
                return;
            case 2:
                TrackingController ctx2 = this.session;
                ctx2.context.stopService(new Intent(ctx2.context, TrackingService.class));
                return;
            case 3:
                checkSignIn(this.session);
                return;
            case 4:
                leaveForeground(this.session);
                return;
            case 5:
                TrackingController ctx3 = this.session;
                ctx3.context.stopService(new Intent(ctx3.context, TrackingService.class));
                return;
            case 6:
                signOut(this.session);
                return;
            case 7:
                retryConnect(this.session);
                return;
            case 8:
                startTrackingService(this.session);
                return;
            case 9:
                TrackingController ctx4 = this.session;
                ctx4.stopSharing("Android could not start background location. Open the app and retry.");
                return;
            case 10:
                cancelPendingResume(this.session);
                return;
            default:
                TrackingController ctx5 = this.session;
                ctx5.context.stopService(new Intent(ctx5.context, TrackingService.class));
        }
    }

    /**
     * The generation and socket are copied first so that work begun under one socket can be
     * recognised as stale once the controller replaces it.
     */
    private static final void sendLatestFix(TrackingController ctx) {
        try {
            if (ctx.isSharing()) {
                int generation = ctx.socketGeneration;
                LocationFix loc = ctx.session;
                Socket socket = ctx.socket;
                if (loc != null) {
                    // Example: at now = 100 000, a fix stamped 92 000 is 8 s old and fresh, one
                    // stamped 88 000 is stale, and one stamped 106 000 is rejected as more than 5
                    // s ahead; a zero stamp is always stale.
                    long fixTime = loc.timestamp;
                    long now = System.currentTimeMillis();
                    // A fix is fresh when it is at most 10 s old and at most 5 s ahead of the clock.
                    if (fixTime > 0 && now - fixTime <= 10000L && fixTime <= now + 5000L) {
                        // A fix with accuracy above 60.0 is not sent; the user is asked for
                        // precise location instead.
                        if (loc.accuracy > 60.0d) {
                            ctx.persistRequest("GPS is approximate. Enable precise location.");
                            return;
                        } else if (socket != null && socket.connected() && (!"STUDENT".equals(ctx.mode) || ctx.handoverDone)) {
                            // When more than 12 000 ms of elapsed time passed since lastSentMs,
                            // SetRequestTask code 3 runs instead of sending; a lastSentMs of 0
                            // skips this test.
                            if (ctx.lastSentMs > 0 && SystemClock.elapsedRealtime() - ctx.lastSentMs > 12000L) {
                                ctx.executeOnce(new SetRequestTask(ctx, generation, socket, 3));
                                return;
                            } else if (loc.timestamp <= ctx.lastPingMs || !ctx.isSharing() || socket != ctx.socket || generation != ctx.socketGeneration) {
                                return;
                            } else {
                                // Recorded before emitting so the same fix is never sent twice,
                                // even if the emit fails.
                                ctx.lastPingMs = loc.timestamp;
                                JSONObject gps = ApiClient.json(
                                        "lat", Double.valueOf(loc.lat),
                                        "lng", Double.valueOf(loc.lng),
                                        "accuracy", Double.valueOf(loc.accuracy),
                                        "timestamp", Long.valueOf(loc.timestamp)
                                );
                                String event = "STUDENT".equals(ctx.mode) ? "student:gps" : "gps";
                                // Raised before the test, so counts 1, 6, 11 and so on carry a
                                // GpsResponseTimeout bound to this socket and generation.
                                ctx.pendingCount++;
                                // Every fifth fix asks for an acknowledgement.
                                if (ctx.pendingCount % 5 == 1) {
                                    socket.emit(event, gps, new GpsResponseTimeout(ctx, socket, generation));
                                    return;
                                } else {
                                    socket.emit(event, gps);
                                    return;
                                }
                            }
                        } else {
                            // Reached with no socket, a false socket flag, or a STUDENT session
                            // that has not finished handover; SessionStateRunnable code 0 handles
                            // it.
                            ctx.executeOnce(new SessionStateRunnable(ctx, generation, 0));
                            return;
                        }
                    }
                }
                // Reached when there is no fix or it falls outside the freshness window.
                ctx.persistRequest("Waiting for fresh GPS…");
            }
        } catch (Exception e) {
            // Any exception, including one from the emit, becomes a retrying status rather than
            // stopping sharing.
            ctx.persistRequest("Location connection interrupted. Retrying…");
        }
    }

    private static final void startTrackingService(TrackingController ctx) {
        try {
            ctx.context.startForegroundService(new Intent(ctx.context, TrackingService.class).setAction("in.example.autotrack.START"));
        } catch (Exception e) {
            // If Android refuses the foreground start, code 9 is queued on the executor, not run
            // inline, and stops sharing with an explanation.
            ctx.executor.execute(new TrackingActionTask(ctx, 9));
        }
    }

    /**
     * Checks the token only while a socket exists and its flag is set. An AuthException ends
     * sharing; any other failure sets the waiting status, skipping the update when that text is
     * already shown.
     */
    private static final void checkSignIn(TrackingController ctx) {
        if (ctx.socket != null && ctx.socket.connected()) {
            try {
                ctx.auth.getIdToken(false);
            } catch (Exception e) {
                if (e instanceof AuthException) {
                    ctx.stopSharing("Sign in again to resume location");
                } else if (!"Connection interrupted. Waiting to refresh sign-in…".equals(ctx.statusText)) {
                    ctx.setStatus("Connection interrupted. Waiting to refresh sign-in…");
                }
            }
        }
    }

    private static final void cancelPendingResume(TrackingController ctx) {
        // A pending resume is cancelled only while no service is attached; cancel(false) lets a
        // resume that already started finish.
        if (ctx.service == null) {
            Future future = ctx.resumeFuture;
            if (future != null) {
                future.cancel(false);
                ctx.resumeFuture = null;
            }
        }
    }

    private static final void leaveForeground(TrackingController ctx) {
        ctx.foreground = false;
        ctx.adminFilter = false;
        ctx.publishViewState();
        // Leaving the foreground drops the socket only when no location is being shared.
        if (!ctx.isSharing()) {
            ctx.resetSocket();
        }
    }

    /**
     * Sharing and the socket stop before clearSession() bumps the generation, and the logged-out
     * event is built afterwards so it reflects the cleared store; if clearSession() throws, no
     * event is emitted.
     */
    private static final void signOut(TrackingController ctx) {
        ctx.stopSharing("Signed out");
        ctx.resetSocket();
        ctx.role = "";
        ctx.foreground = false;
        ctx.auth.clearSession();
        ctx.emitToUi("auth:logged-out", ctx.buildStatus());
    }

    private static final void retryConnect(TrackingController ctx) {
        // Cleared before reconnecting because this retry is now running and no longer pending.
        ctx.retryFuture = null;
        ctx.connectSocket();
    }
}
