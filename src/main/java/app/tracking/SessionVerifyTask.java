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
    public final boolean adminFlag;

    public SessionVerifyTask(TrackingController trackingController, String expectedUid, boolean adminFlag) {
        this.tracker = trackingController;
        this.expectedUid = expectedUid;
        this.adminFlag = adminFlag;
    }

    @Override
    public final Object call() throws IOException, JSONException {
        TrackingController controller = this.tracker;
        String string = this.expectedUid;
        boolean bl = this.adminFlag;
        // An empty or different local uid fails before any network request.
        if (controller.auth.getUid().isEmpty() || !controller.auth.getUid().equals(string)) {
            throw new IllegalStateException("Sign in using the Android app again");
        }
        JSONObject jSONObject = controller.auth.request("/api/v1/auth/me", null, true);
        if (!string.equals(jSONObject.optString("uid")) || !jSONObject.optBoolean("isActive")) {
            throw new IllegalStateException("Account is unavailable");
        }
        controller.role = jSONObject.getString("role");
        controller.foreground = true;
        controller.compactView = bl;
        String string2 = controller.prefs.getString("trackingMode");
        // Auto-resume requires not already sharing, a visible UI, the same uid that stored the
        // mode, and a stored mode that matches the role and is DRIVER or STUDENT; the stored
        // request is passed as the ride id.
        if (!controller.isSharing() && controller.visible && controller.auth.getUid().equals(controller.prefs.getString("trackingUid"))
                && string2.equals(controller.role) && ("DRIVER".equals(string2) || "STUDENT".equals(string2))) {
            String string3 = controller.prefs.getString("trackingRequest");
            controller.submitTask(new TrackingTask(controller, string2, string3, 0));
        }
        // Connection is attempted whether or not auto-resume was queued.
        controller.connectSocket();
        return controller.buildStatus();
    }
}
