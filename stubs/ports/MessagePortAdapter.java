/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package ports;

import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;

public final class MessagePortAdapter {
    public final int kind;
    public final boolean closed;
    public WebMessagePortBoundaryInterface portBoundary;

    public MessagePortAdapter(int kind, boolean closed) {
        this.kind = kind;
        this.closed = closed;
    }
}
