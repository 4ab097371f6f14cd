/*
 * Holds the WEB_MESSAGE_ARRAY_BUFFER feature, which lets web messages carry typed payloads.
 */
package app.webview;

public final class EmitTask {
    public static final WebFeature FEATURE = new WebFeature("WEB_MESSAGE_ARRAY_BUFFER", "WEB_MESSAGE_ARRAY_BUFFER") {
        @Override
        public boolean isAvailable() {
            return true;
        }
    };
}
