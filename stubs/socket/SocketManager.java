/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package socket;

import java.util.ArrayList;

import io.socket.engineio.client.Socket;
import io.socket.parser.Packet;

public final class SocketManager {
    public Socket engine;
    public boolean encoding;
    public final ArrayList<Packet> packetBuffer = new ArrayList<>();

    public void packet(Packet packet) {
        engine.send(String.valueOf(packet.data));
    }
}
