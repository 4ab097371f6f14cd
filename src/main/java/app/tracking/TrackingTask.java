/*
 * Runs one controller job selected by taskType. Type 0 starts tracking: it checks account, role,
 * location permission, visibility and ride id, then stores the mode and connects. Type 1 completes
 * a mobile sign-in while holding the auth lock, exchanging the login code with the backend,
 * signing in through the Google identity toolkit, checking the uid and session version, saving the
 * session and deleting the login keys, then stops sharing and clears the role. Any other type
 * submits a wrapped callable to an executor.
 */
package app.tracking;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import com.google.android.gms.tasks.TaskCompletionSource;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import storage.SessionStore;

public final class TrackingTask
implements Callable {
    public final int taskType;
    public final Object tracker;
    public final Object argument;
    public final Object extraArg;

    public TrackingTask(Object tracker, Object argument, Object extraArg, int taskType) {
        this.taskType = taskType;
        this.tracker = tracker;
        this.argument = argument;
        this.extraArg = extraArg;
    }

    @Override
    public final Object call() throws IOException, JSONException {
        switch (this.taskType) {
            case 0: {
                TrackingController controller = (TrackingController) this.tracker;
                String mode = (String) this.argument;
                String rideId = (String) this.extraArg;
                // If the signed-in uid differs from the stored trackingUid while sharing, the old
                // session stops before the checks run.
                if (!controller.auth.getUid().equals(controller.prefs.getString("trackingUid")) && controller.isSharing()) {
                    controller.stopSharing("Account changed");
                }
                // The mode must equal the account role and be DRIVER or STUDENT; a DRIVER account
                // asking for STUDENT throws.
                if (!mode.equals(controller.role) || !"DRIVER".equals(mode) && !"STUDENT".equals(mode)) {
                    throw new IllegalStateException("This account cannot start that tracking mode");
                }
                // A result of 0 is PackageManager.PERMISSION_GRANTED, so only a granted
                // fine-location permission passes.
                if (controller.context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != 0) {
                    throw new IllegalStateException("Allow precise location before starting tracking");
                }
                if (!(controller.visible || controller.service != null)) {
                    throw new IllegalStateException("Open AutoTrack to start location sharing");
                }
                // Ride ids are 1 to 128 letters, digits, underscores or hyphens; "ride_42" passes,
                // while null, "" or "a b" throw.
                if ("STUDENT".equals(mode) && (rideId == null || !rideId.matches("[A-Za-z0-9_-]{1,128}"))) {
                    throw new IllegalStateException("An active ride is required");
                }
                // True when the mode differs, or for STUDENT when the ride id differs; DRIVER to
                // DRIVER never counts as a change. The check above guarantees rideId is non-null
                // here for STUDENT.
                boolean modeChanged = !(mode.equals(controller.mode) && (!"STUDENT".equals(mode) || rideId.equals(controller.requestId)));
                controller.stopping = false;
                controller.mode = mode;
                controller.requestId = "STUDENT".equals(mode) ? rideId : "";
                controller.persistState();
                // Handover state and timestamps are cleared only on a change, so restarting the
                // same mode and ride keeps them.
                if (modeChanged) {
                    controller.handoverDone = false;
                    controller.session = null;
                    controller.lastPingMs = 0L;
                    controller.lastSentMs = 0L;
                }
                controller.mainHandler.post(new TrackingActionTask(controller, 8));
                controller.setStatus("Starting native GPS…");
                controller.connectSocket();
                // When the socket exists and is connected, the handover starts now instead of
                // waiting for the connect callback.
                if ("STUDENT".equals(controller.mode) && controller.socket != null && controller.socket.connected()) {
                    controller.sendHandover(0);
                }
                return controller.buildStatus();
            }
            case 1: {
                TrackingController controller = (TrackingController) this.tracker;
                String flowId = (String) this.argument;
                String code = (String) this.extraArg;
                ApiClient auth = controller.auth;
                // sessionVersion is captured before the network calls and compared after them, all
                // under the auth monitor.
                synchronized (auth) {
                    int sessionVersion = auth.sessionVersion;
                    // Both values must be non-blank and the flow must match the stored loginFlow.
                    if (flowId.isBlank() || code.isBlank() || !flowId.equals(auth.store.getString("loginFlow"))) {
                        throw new IOException("This sign-in belongs to another app session");
                    }
                    // loginExpiry is compared against wall-clock milliseconds; a past expiry
                    // fails.
                    if (Long.parseLong(auth.store.getString("loginExpiry")) < System.currentTimeMillis()) {
                        throw new IOException("Sign-in expired. Please try again");
                    }
                    JSONObject exchangeBody = ApiClient.json("flowId", flowId, "code", code, "verifier", auth.store.getString("loginVerifier"));
                    // The backend response supplies the googleIdToken to sign in with and the
                    // expectedUid to verify against.
                    JSONObject exchange = auth.request("/api/v1/auth/mobile/exchange", exchangeBody, false);
                    String googleIdToken = exchange.getString("googleIdToken");
                    String postBody = "id_token=" + URLEncoder.encode(googleIdToken, "UTF-8") + "&providerId=google.com";
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url("https://identitytoolkit.googleapis.com/v1/accounts:signInWithIdp?key=".concat(auth.getApiKey()));
                    JSONObject signInBody = ApiClient.json("postBody", postBody, "requestUri", "https://tracker.example", "returnSecureToken", Boolean.TRUE);
                    requestBuilder.method("POST", RequestBody.create(signInBody.toString(), ApiClient.JSON_MEDIA_TYPE));
                    JSONObject account = auth.execute(requestBuilder.build());
                    String expectedUid = exchange.getString("expectedUid");
                    // A newer sign-in or sign-out started while this one was running.
                    if (sessionVersion != auth.sessionVersion) {
                        throw new AuthCancelledException("Sign-in was cancelled");
                    }
                    // The localId returned by signInWithIdp must equal the backend's expectedUid,
                    // or no session is saved.
                    if (!expectedUid.equals(account.optString("localId"))) {
                        throw new IOException("Google account mismatch. Please sign in again");
                    }
                    String idToken = account.getString("idToken");
                    String refreshToken = account.getString("refreshToken");
                    // A missing expiresIn defaults to 3600.
                    long expiresIn = account.optLong("expiresIn", 3600L);
                    auth.saveSession(expectedUid, idToken, refreshToken, expiresIn, "google", "");
                    auth.pendingGoogleIdToken = googleIdToken;
                    SessionStore store = auth.store;
                    String[] loginKeys = {"loginFlow", "loginVerifier", "loginExpiry"};
                    // Read-modify-write under the store's lock, so the three login values are gone
                    // once sign-in succeeds.
                    synchronized (store) {
                        JSONObject stored = store.readAll();
                        for (int i = 0; i < 3; i++) {
                            stored.remove(loginKeys[i]);
                        }
                        store.writeAll(stored);
                    }
                }
                // The role is cleared after sign-in; SessionVerifyTask sets it again from
                // /api/v1/auth/me.
                controller.stopSharing("Signed in. Location is off");
                controller.resetSocket();
                controller.role = "";
                return controller.buildStatus();
            }
            default: {
                // Default type: runs the callable on the executor, handing its result or failure
                // to the completion source, and returns whatever submit returns.
                ExecutorService executor = (ExecutorService) this.tracker;
                Callable callable = (Callable) this.argument;
                TaskCompletionSource completion = (TaskCompletionSource) this.extraArg;
                return executor.submit(() -> {
                    try {
                        completion.setResult(callable.call());
                    } catch (Exception e) {
                        completion.setException(e);
                    }
                });
            }
        }
    }
}
