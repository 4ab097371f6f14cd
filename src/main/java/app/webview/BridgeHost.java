/*
 * The reply callback of one web-message sender: replies are posted through its reply proxy.
 */
package app.webview;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public final class BridgeHost {
    public final JsReplyProxyBoundaryInterface delegate;

    public BridgeHost(JsReplyProxyBoundaryInterface delegate) {
        this.delegate = delegate;
    }
}
