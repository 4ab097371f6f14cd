/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package requests;

public final class ServiceRequest {
    public final byte[] body;

    public ServiceRequest(byte[] body) {
        this.body = body;
    }
}
