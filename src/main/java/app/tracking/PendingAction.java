/*
 * Runnable whose constructor sets both the kind and what each generic field holds. Kind 0 sends a
 * JSON reply to the page. Kind 1 launches a UPI app and replies through the activity. Kind 2
 * forwards a web message only if its activity is still the current, visible one. The fields must
 * be read with the meaning given by the constructor that set them: for example, target holds the
 * activity in kinds 1 and 2 but the error in kind 0.
 */
package app.tracking;

import android.content.Intent;

import in.hussique.autotrack.MainActivity;

import org.json.JSONObject;

import util.UpiAppRegistry;
import util.FeatureFlags;
import app.webview.BridgeHost;
import webkit.WebkitFeatures;

public final class PendingAction implements Runnable {
    public final int kind;
    public final Object callback;
    public final Object target;
    public final String id;
    public final Object data;

    /**
     * In kind 1, id holds the package name to launch and data holds the request id to answer.
     */
    public PendingAction(BridgeHost callback, MainActivity target, String id, String data) {
        this.kind = 1;
        this.target = target;
        this.id = id;
        this.callback = callback;
        this.data = data;
    }

    /**
     * In kind 0, the activity argument is not stored, and target holds the error.
     */
    public PendingAction(MainActivity activity, BridgeHost callback, String id, Throwable error, JSONObject data) {
        this.kind = 0;
        this.callback = callback;
        this.id = id;
        this.target = error;
        this.data = data;
    }

    public PendingAction(TrackingController controller, MainActivity target, String id, JSONObject data) {
        this.kind = 2;
        this.callback = controller;
        this.target = target;
        this.id = id;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                BridgeHost callback = (BridgeHost) this.callback;
                String id = (String) this.id;
                Throwable error = (Throwable) this.target;
                JSONObject data = (JSONObject) this.data;
                try {
                    // With the flag off, nothing is posted and the reply is dropped without any
                    // sign.
                    if (FeatureFlags.isEnabled("WEB_MESSAGE_LISTENER")) {
                        boolean ok = error == null;
                        // A null result becomes an empty object, so the payload's data field is
                        // always an object.
                        JSONObject safeData = data == null ? new JSONObject() : data;
                        String message = "";
                        if (error != null) {
                            // Report the innermost cause; overly long messages are replaced by a generic one.
                            while (error.getCause() != null) {
                                error = error.getCause();
                            }
                            message = error.getMessage();
                            // A null message, or one of 200 characters or more (for example a
                            // 250-character stack message), is replaced by the fixed text. On
                            // success the message stays "".
                            if (message == null || message.length() >= 200) {
                                message = "Action unavailable. Please retry from the app.";
                            }
                        }
                        String payload = ApiClient.json("id", id, "ok", ok, "data", safeData, "error", message).toString();
                        // The unsupported case throws into the empty catch, so the reply is
                        // dropped rather than sent by another route.
                        if (!WebkitFeatures.WEB_MESSAGE_LISTENER.isSupported()) {
                            throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                        }
                        callback.delegate.postMessage(payload);
                    }
                } catch (Exception ignored) {
                }
                break;
            case 1: {
                // Launches the chosen UPI app and reports the outcome to the page.
                MainActivity activity = (MainActivity) this.target;
                String packageName = this.id;
                BridgeHost replyTo = (BridgeHost) this.callback;
                String requestId = (String) this.data;
                try {
                    // The package must be a key in the installed UPI map. Otherwise the page gets
                    // an error reply and nothing is launched.
                    if (!UpiAppRegistry.installed(activity).containsKey(packageName)) {
                        throw new IllegalArgumentException("This UPI app is not installed or available. Choose another app.");
                    }
                    Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                    if (launchIntent == null) {
                        throw new IllegalStateException("Could not open this UPI app. Open it manually to scan and pay.");
                    }
                    activity.startActivity(launchIntent);
                    // Success is reported as {"opened": true} once startActivity returns without
                    // throwing.
                    activity.replyOnUiThread(replyTo, requestId, new JSONObject().put("opened", true), null);
                } catch (Exception e1) {
                    activity.replyOnUiThread(replyTo, requestId, null, e1);
                }
                break;
            }
            default:
                TrackingController controller = (TrackingController) this.callback;
                ShellTarget target = (ShellTarget) this.target;
                // A message queued for an activity that has since been replaced, or for a
                // controller that is not visible, is dropped.
                if (controller.activity == target && controller.visible) {
                    ((MainActivity) target).postWebMessage((String) this.id, (JSONObject) this.data);
                }
                break;
        }
    }
}
