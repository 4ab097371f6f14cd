/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package scheduling;

import providers.ValueProvider;

public final class InitializerFactory implements ValueProvider {
    public ValueProvider executor, store, scheduler, guard;

    @Override
    public Object get() {
        return new Object[]{executor.get(), store.get(), scheduler.get(), guard.get()};
    }
}
