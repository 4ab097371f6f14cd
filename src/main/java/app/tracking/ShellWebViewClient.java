/*
 * The loadFailed flag on the activity links the load callbacks. It is reset when a page starts,
 * set to true by a main-frame network or HTTP error, and read when the page finishes. As a result,
 * a page that fails to load keeps the status banner showing, and only a clean load of an allowed
 * URL hides it. Popups opened with kind 1 never load content.
 */
package app.tracking;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.hussique.autotrack.MainActivity;

import util.FeatureFlags;

/**
 * Kind 0 serves the main WebView: main-frame navigations to URLs that are not allowed go to
 * openPaymentLink, load failures are flagged and shown on the status banner, and the banner is hidden
 * once an allowed page finishes loading. Kind 1 serves popup windows: the popup's URL goes to
 * openPaymentLink and the popup is destroyed.
 */
public final class ShellWebViewClient extends WebViewClient {
    public final int kind;
    public final Object owner;

    public ShellWebViewClient(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        switch (kind) {
            case 0:
                // Subframe navigations are never intercepted.
                if (request.isForMainFrame()) {
                    String url = request.getUrl().toString();
                    if (!FeatureFlags.isAllowedUrl(url)) {
                        ((MainActivity) owner).openPaymentLink(url);
                        // Returning true stops the WebView from loading the URL itself.
                        return true;
                    }
                }
                return false;
            default:
                ((ShellChromeClient) owner).activity.openPaymentLink(request.getUrl().toString());
                view.destroy();
                return true;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap b) {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) owner;
                // Each new page clears the message target and the error flag, so the result of one
                // load does not carry into the next.
                activity.messageTarget = null;
                activity.loadFailed = false;
                super.onPageStarted(view, url, b);
                break;
            default:
                super.onPageStarted(view, url, b);
                break;
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        switch (kind) {
            case 0:
                // Errors in subresources and frames leave the banner and flag alone.
                if (!request.isForMainFrame()) {
                    break;
                }
                ((MainActivity) owner).loadFailed = true;
                ((MainActivity) owner).connectivityWatcher.showIdle();
                break;
            default:
                super.onReceivedError(view, request, error);
                break;
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        switch (kind) {
            case 0:
                // Only main-frame responses of 400 and up count. For example, a 404 page is
                // handled like a network error, while 2xx and 3xx responses are ignored.
                if (request.isForMainFrame() && response.getStatusCode() >= 400) {
                    MainActivity activity = (MainActivity) owner;
                    activity.loadFailed = true;
                    activity.connectivityWatcher.showIdle();
                    break;
                }
                break;
            default:
                super.onReceivedHttpError(view, request, response);
                break;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) owner;
                // Both conditions must hold. For example, a page that finishes after a 500
                // response, or a page at a URL that is not allowed, leaves the banner as it is.
                if (!activity.loadFailed && FeatureFlags.isAllowedUrl(url)) {
                    StatusBanner w = activity.connectivityWatcher;
                    // A locked banner is never hidden here.
                    if (!w.locked) {
                        w.active = false;
                        w.requesting = false;
                        // The pending hide callback and the bounce animation are stopped before
                        // the banner is hidden, so neither can change it afterwards.
                        w.handler.removeCallbacks(w.hideRunnable);
                        if (w.bounceAnimator != null) {
                            w.bounceAnimator.cancel();
                        }
                        w.root.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                super.onPageFinished(view, url);
                break;
        }
    }
}
