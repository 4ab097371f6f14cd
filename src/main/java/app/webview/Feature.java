/*
 * A named WebView feature that can be checked before it is used.
 */
package app.webview;

public interface Feature {
    boolean isAvailable();

    boolean isEnabled();
}
