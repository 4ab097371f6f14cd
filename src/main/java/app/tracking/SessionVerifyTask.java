/*
 * Confirms the signed-in account with the backend before tracking resumes. The local uid must
 * equal expectedUid, and the /api/v1/auth/me reply must show the same uid and isActive. On success
 * it stores the role, marks the controller foreground, applies the compact flag, may queue an
 * automatic restart of the stored tracking mode, then connects the socket and returns the status.
 */
package app.tracking;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionVerifyTask
implements Callable {
    public final TrackingController tracker;
    public final String expectedUid;
    public final boolean compact;

    public SessionVerifyTask(TrackingController trackingController, String expectedUid, boolean compact) {
        this.tracker = trackingController;
        this.expectedUid = expectedUid;
        this.compact = compact;
    }

    @Override
    public final Object call() throws IOException, JSONException {
        TrackingController controller = this.tracker;
        // An empty or different local uid fails before any network request.
        if (controller.auth.getUid().isEmpty() || !controller.auth.getUid().equals(expectedUid)) {
            throw new IllegalStateException("Sign in using the Android app again");
        }
        JSONObject account = controller.auth.request("/api/v1/auth/me", null, true);
        if (!expectedUid.equals(account.optString("uid")) || !account.optBoolean("isActive")) {
            throw new IllegalStateException("Account is unavailable");
        }
        controller.role = account.getString("role");
        controller.foreground = true;
        controller.compactView = compact;
        String storedMode = controller.prefs.getString("trackingMode");
        // Auto-resume requires not already sharing, a visible UI, the same uid that stored the
        // mode, and a stored mode that matches the role and is DRIVER or STUDENT; the stored
        // request is passed as the ride id.
        if (!controller.isSharing() && controller.visible && controller.auth.getUid().equals(controller.prefs.getString("trackingUid"))
                && storedMode.equals(controller.role) && ("DRIVER".equals(storedMode) || "STUDENT".equals(storedMode))) {
            controller.submitTask(new TrackingTask(controller, storedMode, controller.prefs.getString("trackingRequest"), 0));
        }
        // Connection is attempted whether or not auto-resume was queued.
        controller.connectSocket();
        return controller.buildStatus();
    }
}
