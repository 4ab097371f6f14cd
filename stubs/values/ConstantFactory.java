/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package values;

import providers.ValueProvider;

public final class ConstantFactory implements ValueProvider {
    public final int value;

    public ConstantFactory(int value) {
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }
}
