/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package inject;

import providers.ValueProvider;

public interface ProviderFactory extends ValueProvider {
}
