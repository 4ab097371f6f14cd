/*
 * Completion callback that ignores the data. It passes only the error, which may be null, to a
 * UiTask with code 18 and runs it on the activity's UI thread.
 */
package app.tracking;

import in.hussique.autotrack.MainActivity;

import java.util.function.BiConsumer;

import org.json.JSONObject;

import app.tasks.UiTask;

public final class ErrorToastConsumer implements BiConsumer<JSONObject, Throwable> {
        public final MainActivity activity;

        public ErrorToastConsumer(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void accept(JSONObject data, Throwable error) {
            activity.runOnUiThread(new UiTask(activity, error, 18));
        }
    }
