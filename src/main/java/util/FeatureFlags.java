/*
 * The web origin the shell trusts, and the WebView feature checks by name.
 */
package util;

import android.net.Uri;

import app.webview.WebFeature;
import webkit.WebkitFeatures;

public final class FeatureFlags {
    public static final String ALLOWED_ORIGIN = "https://app.example";

    static {
        // The feature table adds its flags to the registry when it is first loaded.
        WebkitFeatures.WEB_MESSAGE_LISTENER.getClass();
    }

    // Only the exact origin, as WebView reports it for the source of a web message.
    public static boolean isAllowedOrigin(String origin) {
        return ALLOWED_ORIGIN.equals(origin);
    }

    // A URL or origin is allowed when it is https on the allowed host with the default port.
    public static boolean isAllowedUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "https".equals(uri.getScheme()) && "app.example".equals(uri.getHost()) && uri.getPort() == -1;
    }

    public static boolean isEnabled(String name) {
        for (WebFeature feature : WebFeature.REGISTRY) {
            if (feature.name.equals(name)) {
                return feature.isEnabled();
            }
        }
        return false;
    }
}
