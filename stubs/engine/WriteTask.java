/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package engine;

import io.socket.engineio.client.Socket;

/* Writes one text (mode 0) or binary (mode 1) frame on the engine socket. */
public final class WriteTask implements Runnable {
    public final Socket socket;
    public final Object data;
    public final int mode;

    public WriteTask(Socket socket, Object data, int mode) {
        this.socket = socket;
        this.data = data;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 0) {
            socket.write((String) data);
        } else {
            socket.write((byte[]) data);
        }
    }
}
