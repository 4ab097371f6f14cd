/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package results;

public interface ResultCallback {
    void onFragmentResult(Object result);
}
