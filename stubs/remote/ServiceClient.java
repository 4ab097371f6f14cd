/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package remote;

public interface ServiceClient {
    RemoteService getService();
}
