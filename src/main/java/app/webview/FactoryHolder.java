/*
 * Holds the shared WebView provider factory: a WebMessageHandler whose owner is the WebView
 * package's provider factory boundary.
 */
package app.webview;

import webkit.WebViewGlue;

public final class FactoryHolder {
    public static final WebViewFactory FACTORY = new WebMessageHandler(0, WebViewGlue.providerFactory());
}
