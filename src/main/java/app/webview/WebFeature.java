/*
 * Base class for named WebView features. Each instance adds itself to REGISTRY when it is built.
 * isEnabled reports true when the flag name is in the cached supported set, or when a ':dev' entry
 * for it exists on eng or userdebug builds.
 */
package app.webview;

import android.os.Build;

import java.util.HashSet;

public abstract class WebFeature implements Feature {
    public static final HashSet<WebFeature> REGISTRY = new HashSet<>();
    public final String name;
    public final String flagName;

    public abstract boolean isAvailable();

    public WebFeature(String name, String str) {
        this.name = name;
        this.flagName = str;
        // The instance is added while the superclass constructor runs, before any subclass field
        // initializers have run.
        REGISTRY.add(this);
    }

    public boolean isEnabled() {
        HashSet<String> hashSet = WebFeatures.SUPPORTED;
        if (!hashSet.contains(this.flagName)) {
            // Development flags only count on eng and userdebug builds
            if (!("eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE)) || !hashSet.contains(this.flagName + ":dev")) {
                return false;
            }
            return true;
        }
        return true;
    }
}
