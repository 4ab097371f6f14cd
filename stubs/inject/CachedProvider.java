/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package inject;

import providers.ValueProvider;

/* Caches the first value its delegate gives. */
public final class CachedProvider implements ValueProvider {
    private final ValueProvider delegate;
    private Object value;

    private CachedProvider(ValueProvider delegate) {
        this.delegate = delegate;
    }

    public static ValueProvider of(ValueProvider delegate) {
        return delegate instanceof CachedProvider ? delegate : new CachedProvider(delegate);
    }

    @Override
    public synchronized Object get() {
        if (value == null) {
            value = delegate.get();
        }
        return value;
    }
}
