/*
 * Completion callback that routes a JSON result or error back to the page. The kind value tells it
 * how to read the target. Kinds 0 to 6 treat the target as the activity and answer the request id
 * at once. Any other kind treats the target as an ActivityRef and runs AuthResultRunnable on that
 * activity's UI thread, which also does the sign-in follow-up.
 */
package app.tracking;

import common.ActivityRef;

import in.hussique.autotrack.MainActivity;

import java.util.function.BiConsumer;

import org.json.JSONObject;

import app.webview.BridgeHost;

public final class ResultDispatcher implements BiConsumer<JSONObject, Throwable> {
    public final int kind;
    public final Object target;
    public final BridgeHost callback;
    public final String id;

    public ResultDispatcher(Object target, BridgeHost callback, String id, int kind) {
        this.kind = kind;
        this.target = target;
        this.callback = callback;
        this.id = id;
    }

    @Override
    public final void accept(JSONObject data, Throwable error) {
        // Cases 0 to 6 do the same thing. Each needs a MainActivity target, while any other kind
        // needs an ActivityRef, or the cast throws ClassCastException.
        switch (kind) {
            case 0:
                ((MainActivity) target).replyOnUiThread((BridgeHost) callback, (String) id, data, error);
                break;
            case 1:
                ((MainActivity) target).replyOnUiThread((BridgeHost) callback, (String) id, data, error);
                break;
            case 2:
                ((MainActivity) target).replyOnUiThread((BridgeHost) callback, (String) id, data, error);
                break;
            case 3:
                ((MainActivity) target).replyOnUiThread((BridgeHost) callback, (String) id, data, error);
                break;
            case 4:
                ((MainActivity) target).replyOnUiThread((BridgeHost) callback, (String) id, data, error);
                break;
            case 5:
                ((MainActivity) target).replyOnUiThread((BridgeHost) callback, (String) id, data, error);
                break;
            case 6:
                ((MainActivity) target).replyOnUiThread((BridgeHost) callback, (String) id, data, error);
                break;
            default:
                // The activity is read from the reference only when the result arrives, not when
                // the dispatcher is built.
                ActivityRef weakCallback = (ActivityRef) target;
                ((MainActivity) weakCallback.activity).runOnUiThread(new AuthResultRunnable(weakCallback, callback, id, data, error));
                break;
        }
    }
}
