/*
 * Completion callback for a sign-in request. It always answers the page first. Then, only on
 * success with a provider name ending in "Driver", it queues BatteryPromptTask with code 1 on the
 * UI thread.
 */
package app.tracking;

import in.hussique.autotrack.MainActivity;

import java.util.function.BiConsumer;

import org.json.JSONObject;

import app.webview.BridgeHost;

public final class SignInCallback implements BiConsumer<JSONObject, Throwable> {
        public final MainActivity activity;
        public final BridgeHost callback;
        public final String id;
        public final String provider;

        public SignInCallback(BridgeHost callback, MainActivity activity, String id, String provider) {
            this.activity = activity;
            this.callback = callback;
            this.id = id;
            this.provider = provider;
        }

        @Override
        public final void accept(JSONObject data, Throwable error) {
            activity.replyOnUiThread(callback, id, data, error);
            // A provider name is never null-checked, so a null provider throws
            // NullPointerException here after the reply has already been sent.
            if (error != null || !provider.endsWith("Driver")) {
                return;
            }
            activity.runOnUiThread(new BatteryPromptTask(activity, 1));
        }
    }
