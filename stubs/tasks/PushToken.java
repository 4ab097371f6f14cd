/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package tasks;

public final class PushToken {
}
