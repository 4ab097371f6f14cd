/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package runtime;

import app.webview.WebMessageHandler;
import modules.KeyedFactory;
import providers.ValueProvider;

public final class RuntimeComponent {
    public ValueProvider executorProvider;
    public WebMessageHandler contextProvider;
    public ValueProvider registryProvider;
    public KeyedFactory clockProvider;
    public ValueProvider storeProvider;
    public ValueProvider runtimeProvider;
}
