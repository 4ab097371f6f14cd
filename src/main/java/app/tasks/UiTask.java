/*
 * Runnable whose meaning is chosen by kind, with owner and arg read as the kind's constructor
 * caller set them. Kind 18 toasts an error on the activity (a null error shows nothing), 19 answers
 * a web permission request for ShellChromeClient, 20 updates the TrackingService notification,
 * 21 runs a Callable and completes a CompletableFuture with its result or failure, and 22 runs a
 * controller task and then releases the controller's executeOnce guard.
 */
package app.tasks;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;
import android.widget.Toast;

import app.tracking.ShellChromeClient;
import app.tracking.TrackingController;

import in.hussique.autotrack.MainActivity;
import in.hussique.autotrack.TrackingService;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import util.FeatureFlags;

public final class UiTask implements Runnable {
    public final Object owner;
    public final Object arg;
    public final int kind;

    public UiTask(Object owner, Object arg, int kind) {
        this.owner = owner;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 18: {
                Throwable error = (Throwable) arg;
                if (error == null) return;
                // The innermost cause carries the readable message, e.g. inside a
                // CompletionException.
                while (error.getCause() != null) {
                    error = error.getCause();
                }
                String message = error.getMessage();
                if (message == null) {
                    message = "Action unavailable. Please retry from the app.";
                }
                Toast.makeText((MainActivity) owner, message, Toast.LENGTH_LONG).show();
                return;
            }
            case 19:
                handlePermissionRequest(((ShellChromeClient) owner).activity, (PermissionRequest) arg);
                return;
            case 20:
                ((TrackingService) owner).updateNotification((String) arg);
                return;
            case 21: {
                CompletableFuture future = (CompletableFuture) owner;
                try {
                    future.complete(((Callable) arg).call());
                } catch (Throwable failure) {
                    future.completeExceptionally(failure);
                }
                return;
            }
            default: {
                TrackingController controller = (TrackingController) owner;
                try {
                    ((Runnable) arg).run();
                } finally {
                    controller.running.set(false);
                }
            }
        }
    }

    /**
     * Only a camera request from an allowed origin is granted, at once when Android's camera
     * permission is held; otherwise it waits in pendingPermissionRequest for the result of request
     * code 411. Anything else is denied.
     */
    private static void handlePermissionRequest(MainActivity activity, PermissionRequest request) {
        String[] resources = request.getResources();
        boolean cameraOnly = resources.length == 1 && PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resources[0]);
        if (!cameraOnly || !FeatureFlags.isAllowedUrl(request.getOrigin().toString())) {
            request.deny();
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            request.grant(resources);
            return;
        }
        // A request still waiting is replaced and denied, so only one waits at a time.
        PermissionRequest previous = activity.pendingPermissionRequest;
        if (previous != null) {
            previous.deny();
        }
        activity.pendingPermissionRequest = request;
        activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 411);
    }
}
