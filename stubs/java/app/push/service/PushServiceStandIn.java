/*
 * Stand-in for the device maker's system push service, which the push-service client
 * (cn.jpush.android.bind) binds to and which is not on the host. Tests declare it and bind it.
 * It answers each message through the callback: under the keys the client sent, a JSON with
 * "code" (0, or 1 when the message carries no content) and "token", a registration id
 * computed from the content.
 */
package app.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import app.push.ipc.Callback;
import app.push.ipc.PushMessage;
import app.push.ipc.ServiceStub;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;

public class PushServiceStandIn extends Service {

    private Callback lastCallback;

    private final ServiceStub binder = new ServiceStub() {
        @Override
        public void send(PushMessage message) throws RemoteException {
            if (lastCallback != null) {
                lastCallback.call(answer(message));
            }
        }

        @Override
        public void register(PushMessage message, Callback callback) throws RemoteException {
            lastCallback = callback;
            if (callback != null) {
                callback.call(answer(message));
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    static PushMessage answer(PushMessage message) {
        Bundle in = message.extras != null ? message.extras : new Bundle();
        Bundle out = new Bundle();
        for (String key : in.keySet()) {
            Object content = in.get(key);
            JSONObject reply = new JSONObject();
            try {
                if (content instanceof String && !((String) content).isEmpty()) {
                    reply.put("code", 0);
                    byte[] digest = MessageDigest.getInstance("MD5").digest(((String) content).getBytes("UTF-8"));
                    reply.put("token", String.format("%032x", new BigInteger(1, digest)));
                } else {
                    reply.put("code", 1);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            out.putString(key, reply.toString());
        }
        return new PushMessage(message.action, out);
    }
}
