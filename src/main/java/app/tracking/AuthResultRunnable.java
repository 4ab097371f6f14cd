/*
 * Finishes a sign-in on the UI thread. It clears the activity's signInOpen flag, sends the page
 * its reply, and, on success only, posts an "auth:credential" message with an empty object.
 */
package app.tracking;

import common.ActivityRef;

import in.hussique.autotrack.MainActivity;

import org.json.JSONObject;

import app.webview.BridgeHost;

public final class AuthResultRunnable implements Runnable {
        public final ActivityRef owner;
        public final BridgeHost callback;
        public final String id;
        public final JSONObject payload;
        public final Throwable error;

        public AuthResultRunnable(ActivityRef owner, BridgeHost callback, String id, JSONObject payload, Throwable error) {
            this.owner = owner;
            this.callback = callback;
            this.id = id;
            this.payload = payload;
            this.error = error;
        }

        @Override
        public final void run() {
            MainActivity activity = (MainActivity) owner.activity;
            // The flag is cleared before the reply on both success and failure, so a new sign-in
            // can open either way.
            activity.signInOpen = false;
            activity.replyOnUiThread(callback, id, payload, error);
            if (error == null) {
                activity.postWebMessage("auth:credential", new JSONObject());
            }
        }
    }
