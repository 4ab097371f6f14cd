/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package factories;

import providers.ValueProvider;

public final class SchedulerFactory implements ValueProvider {
    public final int kind;
    public ValueProvider executor, registry, scheduler, store, guard;

    public SchedulerFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Object get() {
        return new Object[]{executor.get(), registry.get(), scheduler.get(), store.get(), guard.get()};
    }
}
