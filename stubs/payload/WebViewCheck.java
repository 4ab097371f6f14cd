/* Stand-in for androidx.webkit's internal WebView-version check flag that DarkeningFeature reads. */
package payload;

public final class WebViewCheck {
    public static boolean enabled = true;
}
