/*
 * Checks MessageDispatcher's routing with a test module registered by class name under "mod".
 * Packets whose command the module supports reach its dispatchMessage with the header's request
 * id, and others are not delivered to it. Connection-state events reach the module's onEvent and
 * also go out to the app as package-scoped broadcasts. The shared seen list records every call in
 * order and is cleared at the start of each test, because the dispatcher is a singleton.
 */
package cn.jiguang.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import cn.jiguang.api.JDispatchAction;
import cn.jiguang.protocol.PacketHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Incoming gateway packets reach the module that asked (by request id) or that serves the command. */
@RunWith(RobolectricTestRunner.class)
public class PacketRoutingTest {
    /**
     * This list is static because the dispatcher creates Module itself from its class name, so the
     * test cannot hand it an instance to inspect.
     */
    static final List<String> seen = new ArrayList<>();

    /**
     * Module is public and static so that it can be instantiated from the name passed to
     * registerAction.
     */
    public static class Module extends JDispatchAction {
        @Override
        public String getSdkVersion(String name) {
            return "1.0.0";
        }

        @Override
        public boolean isSupportedCMD(String name, int cmd) {
            // Only command 3 is claimed, so the packet for command 5 finds no module.
            return cmd == 3;
        }

        @Override
        public void onEvent(Context context, String name, int status, int wakeType, String key) {
            seen.add(name + ":state:" + status);
        }

        @Override
        public void dispatchMessage(Context context, String name, int cmd, int version, long requestId, long uid, ByteBuffer body) {
            seen.add(name + ":" + cmd + ":" + requestId + ":" + uid);
        }
    }

    private static PacketHeader header(int cmd, int requestId) {
        // Builds a 20-byte header: length 20 as a short, then bytes 1, cmd, 0 and 0, an int 0, the
        // request id as a short and 9 as a long, giving 2+1+1+1+1+4+2+8 bytes.
        ByteBuffer b = ByteBuffer.allocate(20);
        b.putShort((short) 20).put((byte) 1).put((byte) cmd).put((byte) 0).put((byte) 0).putInt(0)
                .putShort((short) requestId).putLong(9L);
        return new PacketHeader(false, b.array());
    }

    @Test
    public void packetsGoToTheRequesterOrToTheModuleServingTheCommand() {
        Context context = RuntimeEnvironment.getApplication();
        seen.clear();
        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        dispatcher.registerAction("mod", Module.class.getName());

        dispatcher.dispatchMessage(context, header(3, 77), ByteBuffer.allocate(0));
        dispatcher.dispatchMessage(context, header(5, 78), ByteBuffer.allocate(0));
        // Only the command-3 packet arrives, with request id 77. The uid the module receives is
        // -1, not a value written in the header.
        assertEquals("[mod:3:77:-1]", seen.toString());
    }

    @Test
    public void connectionStateGoesToTheModulesAndToTheAppAsABroadcast() {
        Context context = RuntimeEnvironment.getApplication();
        seen.clear();
        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        dispatcher.registerAction("mod", Module.class.getName());

        // The count is taken first so that only broadcasts sent by the two events below are
        // examined.
        int before = shadowOf((Application) context).getBroadcastIntents().size();
        // The first call passes 1 and 0, the second -1 and -1; the module receives the first
        // number as its status.
        dispatcher.dispatchEvent(context, 1, 0, "");
        dispatcher.dispatchEvent(context, -1, -1, "");
        assertTrue(seen.contains("mod:state:1"));
        assertTrue(seen.contains("mod:state:-1"));
        List<Intent> all = shadowOf((Application) context).getBroadcastIntents();
        List<Intent> sent = all.subList(before, all.size());
        assertEquals(2, sent.size());
        for (Intent intent : sent) {
            // Each broadcast is limited to the app by both its category and its target package.
            assertTrue(intent.hasCategory(context.getPackageName()));
            assertEquals(context.getPackageName(), intent.getPackage());
        }
        // connected, then disconnected
        assertTrue(sent.get(0).getBooleanExtra("", false));
        assertFalse(sent.get(1).getBooleanExtra("", true));
    }
}
