/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package runtime;

import java.util.concurrent.Executors;

import providers.ValueProvider;

public enum ExecutorFactory implements ValueProvider {
    INSTANCE;

    @Override
    public Object get() {
        return Executors.newSingleThreadExecutor();
    }
}
