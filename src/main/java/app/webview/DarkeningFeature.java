/*
 * The algorithmic darkening WebView feature, available from API 33. Its enabled check adds a
 * WebView package version test on API levels below 29.
 */
package app.webview;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import payload.WebViewCheck;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DarkeningFeature extends WebFeature {
    public final Pattern VERSION_PATTERN = Pattern.compile("\\A\\d+");

    @Override
    public final boolean isAvailable() {
        return Build.VERSION.SDK_INT >= 33;
    }

    public DarkeningFeature() {
        super("ALGORITHMIC_DARKENING", "ALGORITHMIC_DARKENING");
    }

    @Override
    public final boolean isEnabled() {
        boolean enabled = super.isEnabled();
        // Below API 29 the supported flag is not enough: the current WebView package must exist
        // and its versionName must start with digits. '104.0.5112' fails and '110.0' passes.
        if (enabled && Build.VERSION.SDK_INT < 29) {
            boolean checked = WebViewCheck.enabled;
            PackageInfo webviewPkgInfo = WebView.getCurrentWebViewPackage();
            if (webviewPkgInfo == null) {
                return false;
            }
            // Older WebView packages need a major version of at least 105
            Matcher versionPrefixMatcher = this.VERSION_PATTERN.matcher(webviewPkgInfo.versionName);
            // \A anchors the match to the start, so only the leading run of digits is parsed; a
            // run too long for an int makes parseInt throw NumberFormatException.
            return versionPrefixMatcher.find() && Integer.parseInt(webviewPkgInfo.versionName.substring(versionPrefixMatcher.start(), versionPrefixMatcher
                    .end())) >= 105;
        }
        return enabled;
    }
}
