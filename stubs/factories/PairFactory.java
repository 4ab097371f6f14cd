/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package factories;

import providers.ValueProvider;

public final class PairFactory implements ValueProvider {
    public final ValueProvider first, second;
    public final int kind;

    public PairFactory(ValueProvider first, ValueProvider second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public Object get() {
        return new Object[]{first.get(), second.get()};
    }
}
