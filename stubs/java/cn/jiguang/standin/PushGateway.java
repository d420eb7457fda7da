/*
 * Stand-in for the push service's TCP gateway (an outside server), on loopback. It reads the
 * length-framed packets the SDK writes and answers from what it reads, with the SDK's byte writer;
 * each answer carries the request's algorithm byte:
 * <ul>
 * <li>register (command 0): a new uid, registration id and password;</li>
 * <li>login (command 1): code 0 and a new session id for a registered uid, code 11 for uid 0;</li>
 * <li>heartbeat (command 2): an empty answer with the request id;</li>
 * <li>binary report (37-byte header, version 1): the 19-byte ack, result 0, or 401 when the
 * report carries no session (node id 0).</li>
 * </ul>
 * Register and login answers are encrypted as the client decrypts them (protocol/PacketDecoder):
 * algorithm 2 with the SDK's crypto/CipherV2, under the key of the client's uid or, before it has
 * one, of the random id in the request. The other algorithm is the SDK's AES, whose cipher name
 * is hidden, so for it the gateway closes the connection, as it does for any other command.
 * Each packet it reads is kept in {@link #received} as {command or -1 for a report, request id}.
 */
package cn.jiguang.standin;

import cn.jiguang.crypto.AesCipher;
import cn.jiguang.crypto.CipherV2;
import cn.jiguang.device.ByteWriter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PushGateway implements AutoCloseable {
    public final List<long[]> received = new CopyOnWriteArrayList<>();
    private final AtomicInteger sessions = new AtomicInteger(1000);
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    public volatile int lastSessionId;
    public volatile long lastUid;

    public PushGateway() throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "push-gateway");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "push-gateway-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int len = in.readUnsignedShort();
                boolean encrypted = (len & 0x8000) != 0;
                len &= 0x7FFF;
                byte[] packet = new byte[len];
                packet[0] = (byte) (len >>> 8);
                packet[1] = (byte) len;
                in.readFully(packet, 2, len - 2);
                byte[] answer = answer(packet, encrypted);
                if (answer == null) {
                    // a command the gateway does not know: it drops the client
                    s.close();
                    return;
                }
                out.write(answer);
                out.flush();
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private byte[] answer(byte[] p, boolean encrypted) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(p);
        if (!encrypted && p.length >= 37 && p[2] == 1) {
            return reportAck(b);
        }
        int cmd = p[3];
        long uid;
        long requestId;
        if (cmd == 2) {
            uid = b.getLong(4);
            requestId = b.getLong(16);
        } else if (cmd == 1) {
            uid = b.getLong(16);
            requestId = b.getLong(4) & 0xFFFFFFL;
        } else {
            uid = 0;
            requestId = b.getLong(4) & 0xFFFFFFL;
        }
        received.add(new long[]{cmd, requestId});
        if (cmd != 2 && p[4] != 2) {
            // an encrypted answer in an algorithm the gateway can't write: it drops the client
            return null;
        }
        ByteWriter body = new ByteWriter(256);
        if (cmd == 0) {
            long newUid = 10000000L + (System.nanoTime() & 0xFFFFFFL);
            lastUid = newUid;
            body.putShort(0);
            body.putLong(newUid);
            body.putString("rid" + newUid);
            body.putString("pw" + Long.toHexString(newUid));
        } else if (cmd == 1) {
            if (uid == 0) {
                body.putShort(11);
            } else {
                lastSessionId = sessions.incrementAndGet();
                body.putShort(0);
                body.putInt(lastSessionId);
                body.putShort(1);
                body.putString("ok");
                body.putInt((int) (System.currentTimeMillis() / 1000));
                body.putByte(1);
            }
        } else if (cmd != 2) {
            return null;
        }
        byte[] plain = body.toByteArray();
        byte[] cipher = plain;
        if (plain.length > 0) {
            // the client's key: its uid, or before registering the random id it sent
            String key = uid != 0 ? AesCipher.deriveKey(uid) : AesCipher.deriveKey(b.getInt(12));
            cipher = new CipherV2().encrypt(plain, key);
        }
        ByteWriter w = new ByteWriter(64 + cipher.length);
        w.putShort(0);
        w.putByte(p[2]);
        w.putByte(cmd);
        w.putByte(p[4]);
        w.putByte(0);
        w.putInt(0);
        w.putShort((int) requestId);
        w.putLong(uid);
        w.putBytes(cipher);
        w.putShortAt(w.getPosition(), 0);
        return w.toByteArray();
    }

    private byte[] reportAck(ByteBuffer b) {
        int nodeId = b.getInt(3);
        long timestamp = b.getLong(7);
        int seq = b.getShort(35);
        received.add(new long[]{-1, seq});
        ByteBuffer ack = ByteBuffer.allocate(19);
        ack.putShort((short) 19);
        ack.put((byte) 1);
        ack.putInt(nodeId);
        ack.putLong(timestamp);
        ack.putShort((short) seq);
        ack.putShort((short) (nodeId == 0 ? 401 : 0));
        return ack.array();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : clients) {
            s.close();
        }
    }
}
