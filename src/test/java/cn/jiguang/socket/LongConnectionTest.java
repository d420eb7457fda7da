/*
 * Tests NioSocketConnection against real loopback sockets. The peers are a local PushGateway that
 * answers heartbeats, a port with no listener, and a plain ServerSocket read by a thread. connect
 * and send return 0 on success. receive returns one whole packet or throws CodedException with a
 * negative code. The tests cover cutting answers that arrive together into single packets, the
 * codes for a silent gateway and a gateway that hangs up, and sending a 16 MiB packet in full.
 */
package cn.jiguang.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import cn.jiguang.dispatch.CodedException;
import cn.jiguang.protocol.PacketBuilder;
import cn.jiguang.protocol.PacketHeader;
import cn.jiguang.standin.PushGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/** The long connection's socket against the loopback gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LongConnectionTest {

    @Test
    public void heartbeatsGetTheirAnswersCutFromTheStream() throws Exception {
        try (PushGateway gateway = new PushGateway()) {
            NioSocketConnection connection = new NioSocketConnection(8128, 20);
            assertEquals(0, connection.connect("127.0.0.1", gateway.port()));
            // two heartbeats sent back to back: their answers may arrive in one read
            assertEquals(0, connection.send(PacketBuilder.buildHeartbeat(7L, 0, 41L, (short) 1, 0)));
            assertEquals(0, connection.send(PacketBuilder.buildHeartbeat(7L, 0, 42L, (short) 1, 0)));
            for (long id = 41; id <= 42; id++) {
                ByteBuffer packet = connection.receive(5000);
                // Each answer is exactly 20 bytes, so a read holding both answers must have been
                // cut at the packet boundary.
                assertEquals(20, packet.array().length);
                PacketHeader header = new PacketHeader(false, packet.array());
                assertEquals(2, header.command);
                // Answers come back in the order the heartbeats were sent.
                assertEquals(id, header.requestId);
                assertEquals(7L, header.uid);
            }
            connection.close();
            assertFalse(connection.isConnected());
        }
    }

    @Test
    public void refusedConnectionSilentGatewayAndHangUpAreErrors() throws Exception {
        int closedPort;
        // Binding to port 0 takes a free port. Closing the socket at once leaves that port with no
        // listener, so the connection attempt is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        NioSocketConnection refused = new NioSocketConnection(8128, 20);
        // Any nonzero result counts as failure; the exact code is not checked.
        assertNotEquals(0, refused.connect("127.0.0.1", closedPort));
        assertFalse(refused.isConnected());

        try (PushGateway gateway = new PushGateway()) {
            NioSocketConnection connection = new NioSocketConnection(8128, 20);
            assertEquals(0, connection.connect("127.0.0.1", gateway.port()));
            try {
                // Nothing was sent, so no answer arrives within 300 ms and receive fails with
                // -994.
                connection.receive(300);
                fail("nothing was sent, nothing can come back");
            } catch (CodedException e) {
                assertEquals(-994, e.getCode());
            }
            // a packet with a command the gateway does not serve: it hangs up
            byte[] unknown = PacketBuilder.buildHeartbeat(7L, 0, 43L, (short) 1, 0);
            // Byte 3 is set to 9 before sending; the resulting close is reported by receive as
            // -996, distinct from the timeout code above.
            unknown[3] = 9;
            assertEquals(0, connection.send(unknown));
            try {
                connection.receive(5000);
                fail("the gateway closed the connection");
            } catch (CodedException e) {
                assertEquals(-996, e.getCode());
            }
            connection.close();
        }
    }

    @Test
    public void aPacketLargerThanTheSendBufferGoesWhole() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            NioSocketConnection connection = new NioSocketConnection(Integer.MAX_VALUE, 20);
            assertEquals(0, connection.connect("127.0.0.1", server.getLocalPort()));
            // 16 << 20 is 16,777,216 bytes, more than a send buffer takes in one write, so send
            // must keep writing until every byte is out.
            byte[] payload = new byte[16 << 20];
            AtomicLong received = new AtomicLong();
            Thread reader = new Thread(() -> {
                try (Socket peer = server.accept(); InputStream in = peer.getInputStream()) {
                    byte[] chunk = new byte[65536];
                    // read returns -1 only after the sender closes, so the loop counts every byte
                    // sent up to connection.close().
                    for (int n; (n = in.read(chunk)) > 0; ) {
                        received.addAndGet(n);
                    }
                } catch (Exception ignored) {
                }
            });
            reader.start();
            assertEquals(0, connection.send(payload));
            // Closing ends the stream for the reader thread; join then waits up to 10 s before the
            // byte count is compared.
            connection.close();
            reader.join(10000);
            assertEquals(payload.length, received.get());
        }
    }
}
