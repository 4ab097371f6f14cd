/*
 * The activity is the only state the client shares with the rest of the app. A geolocation request
 * that needs the runtime permission stores its callback and origin there for the permission result
 * to use. Popups get a WebView whose client hands the first URL away. Web permission requests are
 * passed to a UI-thread task.
 */
package app.tracking;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import in.hussique.autotrack.MainActivity;

import app.tasks.UiTask;
import util.FeatureFlags;

/**
 * Handles the WebView's popup windows, geolocation prompts (granted only for allowed origins, after the
 * location permission is held or requested) and permission requests.
 */
public final class ShellChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ShellChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Only popups opened from a user gesture are created; their URL is handed out by ShellWebViewClient.
        if (!isUserGesture) {
            return false;
        }
        // The child uses the kind-1 client, so its first navigation goes to openPaymentLink and
        // the child is destroyed.
        WebView child = new WebView(activity);
        child.setWebViewClient(new ShellWebViewClient(1, this));
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(child);
        // The transport must be given the child before the message is sent, or the new window is
        // never connected.
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (!FeatureFlags.isAllowedUrl(origin)) {
            // A disallowed origin is denied and the denial is not remembered.
            callback.invoke(origin, false, false);
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The grant is not remembered, so every later prompt checks the permission again.
            callback.invoke(origin, true, false);
            return;
        }
        // The callback and origin wait on the activity for the result of the request with code
        // 410. Both fine and coarse location are asked for.
        activity.geolocationCallback = callback;
        activity.geolocationOrigin = origin;
        activity.requestPermissions(
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                410);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        activity.runOnUiThread(new UiTask(this, request, 19));
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        // The pending request is cleared only if it is the same object that was cancelled. A newer
        // pending request is left alone.
        if (activity.pendingPermissionRequest == request) {
            activity.pendingPermissionRequest = null;
        }
    }
}
