/*
 * Stand-in for androidx.webkit's internal feature table (WebViewFeatureInternal), which asks the
 * WebView APK's glue; here the features are checked against the shared factory's supported set.
 */
package webkit;

import app.webview.WebFeature;

public final class WebkitFeatures {
    public static final Flag WEB_MESSAGE_LISTENER = new Flag("WEB_MESSAGE_LISTENER");

    public static final class Flag extends WebFeature {
        Flag(String name) {
            super(name, name);
        }

        @Override
        public boolean isAvailable() {
            return true;
        }

        public boolean isSupported() {
            return isAvailable() && isEnabled();
        }
    }
}
