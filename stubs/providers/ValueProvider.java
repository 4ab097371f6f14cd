/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package providers;

public interface ValueProvider {
    Object get();
}
