/*
 * A Callable whose kind picks its job: 0 wraps the target reply proxy in a new BridgeHost, and any
 * other kind asks the target activity's auth service to take its pending sign-in.
 */
package app.webview;

import in.hussique.autotrack.MainActivity;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.json.JSONException;

public final class WebCallable implements Callable {
    public final int kind;
    public final Object target;

    public WebCallable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object call() throws IOException, JSONException {
        switch (kind) {
            case 0:
                return new BridgeHost((JsReplyProxyBoundaryInterface) target);
            default:
                return ((MainActivity) target).services.auth.takePendingSignIn();
        }
    }
}
