/*
 * Caches at class load the feature names that the shared provider factory reports.
 */
package app.webview;

import java.util.Arrays;
import java.util.HashSet;

public abstract class WebFeatures {
    public static final HashSet<String> SUPPORTED = new HashSet<>(Arrays.asList(FactoryHolder.FACTORY.supportedFeatures()));
}
