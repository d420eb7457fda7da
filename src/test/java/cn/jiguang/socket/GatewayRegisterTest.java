/*
 * Round-trips a register packet through a local PushGateway over NioSocketConnection, with
 * JConstants.tcpAlgorithm set to 2. The packet is built, encrypted and sent. The answer decodes
 * into a header with command 0 and a SyncResponse whose code is 0 and whose timestamp equals the
 * uid the gateway last issued. The finally block sets tcpAlgorithm back to 0, because it is a
 * static that other tests share.
 */
package cn.jiguang.socket;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Pair;

import cn.jiguang.internal.JConstants;
import cn.jiguang.protocol.PacketBuilder;
import cn.jiguang.protocol.PacketDecoder;
import cn.jiguang.protocol.PacketHeader;
import cn.jiguang.protocol.SyncResponse;
import cn.jiguang.standin.PushGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class GatewayRegisterTest {

    @Test
    public void aRegisterSentWithAlgorithm2GetsAnAnswerTheClientReads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JConstants.tcpAlgorithm = 2; // as a server config (command 55 or 30) sets it
        try (PushGateway gateway = new PushGateway()) {
            NioSocketConnection connection = new NioSocketConnection(8128, 20);
            // connect and send both return 0 on success.
            assertEquals(0, connection.connect("127.0.0.1", gateway.port()));
            byte[] register = PacketBuilder.buildReport(5L, "device", "1.0", "system", "app", 0L, "key");
            assertEquals(0, connection.send(PacketBuilder.encryptPacket(context, register)));
            // receive waits up to 5000 ms for the gateway's answer before its bytes are decoded.
            Pair<PacketHeader, ByteBuffer> answer = PacketDecoder.decodePacket(context, connection.receive(5000).array(), "");
            assertEquals(0, answer.first.command);
            SyncResponse response = new SyncResponse(answer.first, answer.second);
            assertEquals(0, response.code);
            // The response's timestamp field carries the uid the gateway assigned, so it is
            // compared with gateway.lastUid.
            assertEquals(gateway.lastUid, response.timestamp);
            connection.close();
        } finally {
            JConstants.tcpAlgorithm = 0;
        }
    }
}
