/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package modules;

import providers.ValueProvider;

public final class KeyedFactory implements ValueProvider {
    public final int key;
    public final ValueProvider source;

    public KeyedFactory(int key, ValueProvider source) {
        this.key = key;
        this.source = source;
    }

    @Override
    public Object get() {
        return key == 10 ? Long.valueOf(System.currentTimeMillis()) : source.get();
    }
}
