/*
 * When executed, this task first sends an action through the HeartbeatManager singleton with no
 * extra argument, then passes its stored context and byte payload to PacketDecoder.handlePacket. A
 * throwable from either step is caught and logged as a warning with its message, so the packet is
 * not handled if the send throws.
 */
package cn.jiguang.connect;

import android.content.Context;

import protect.protect.strings.StringDecoder;

import cn.jiguang.dispatch.HeartbeatManager;
import cn.jiguang.log3.Logger2;
import cn.jiguang.protocol.PacketDecoder;
import cn.jiguang.tasks.TaskCallback;

public class ReportTask
extends TaskCallback {
    private byte[] payload;
    private Context context;

    public ReportTask(Context context, byte[] payload) {
        this.context = context;
        this.payload = payload;
        this.name = StringDecoder.decode("");
    }

    @Override
    public void execute() {
        try {
            HeartbeatManager.getInstance().sendAction(this.context, StringDecoder.decode(""), null);
            PacketDecoder.handlePacket(this.context, this.payload);
        }
        catch (Throwable throwable) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + throwable.getMessage());
        }
    }
}
