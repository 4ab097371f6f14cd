/*
 * The WebView provider factory role: the features it supports and the boundary objects it makes
 * for a WebView.
 */
package app.webview;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public interface WebViewFactory {
    String[] supportedFeatures();

    WebViewProviderBoundaryInterface createWebView(WebView webview);

    StaticsBoundaryInterface getStatics();
}
