/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package upload;

import providers.ValueProvider;

public final class UploaderFactory implements ValueProvider {
    public ValueProvider context, registry, store, scheduler, executor, guard, metricsStore;

    @Override
    public Object get() {
        return new Object[]{context.get(), registry.get(), store.get(), scheduler.get(), executor.get(), guard.get(), metricsStore.get()};
    }
}
