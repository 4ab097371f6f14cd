/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package factories;

import providers.ValueProvider;

public final class TripleFactory implements ValueProvider {
    public final ValueProvider first, second, third;
    public final int kind;

    public TripleFactory(ValueProvider first, ValueProvider second, ValueProvider third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public Object get() {
        return new Object[]{first.get(), second.get(), third.get()};
    }
}
