/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package calls;

public interface BinderCall {
    void accept(Object source, Object accepted);
}
