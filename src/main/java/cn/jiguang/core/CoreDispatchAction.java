/*
 * Routes the two accepted commands to singletons. A heartbeat reply goes to
 * HeartbeatManager.resetHeartbeat, and a version reply goes to SdkActionManager.onAck with its
 * request id.
 */
package cn.jiguang.core;

import android.content.Context;

import cn.jiguang.api.JDispatchAction;
import cn.jiguang.dispatch.HeartbeatManager;
import cn.jiguang.dispatch.SdkActionManager;
import cn.jiguang.startup.SdkBootstrap;

import java.nio.ByteBuffer;

/**
 * The core's own module: it takes the gateway's answers to the core's requests, the heartbeat
 * (command 2) and the version registration (command 26).
 */
public class CoreDispatchAction extends JDispatchAction {
    private static final int CMD_HEARTBEAT = 2;
    private static final int CMD_VERSION = 26;

    @Override
    public String getSdkVersion(String name) {
        return SdkBootstrap.sdkVersionName;
    }

    @Override
    public boolean isSupportedCMD(String name, int cmd) {
        // The module name is ignored and only the command number decides, so any name with command
        // 2 or 26 is accepted.
        return cmd == CMD_HEARTBEAT || cmd == CMD_VERSION;
    }

    @Override
    public void dispatchMessage(Context context, String name, int cmd, int version, long requestId, long uid, ByteBuffer body) {
        if (cmd == CMD_HEARTBEAT) {
            HeartbeatManager.getInstance().resetHeartbeat();
        } else if (cmd == CMD_VERSION) {
            // Only the request id is passed on; the body, version and uid are not read for either
            // command.
            SdkActionManager.getInstance().onAck(context, requestId);
        }
    }
}
