/*
 * Client side of the binding to the remote push service. connect() binds with a new
 * BindingConnection and blocks up to two seconds for its binder, which becomes remoteService.
 * send() wraps the content in a PushMessage and registers it with a new CallHandler that receives
 * the reply. The inherited connecting flag stops overlapping bind attempts and is cleared by the
 * connection callbacks or on failure.
 */
package cn.jpush.android.bind;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IInterface;

import cn.jpush.android.log.LogShortcuts;
import cn.jpush.android.report.PushReporter;

import app.util.strings.StringDecoder;

import app.push.ipc.PushMessage;
import app.push.ipc.Service2;
import app.push.ipc.ServiceStub;

import java.util.concurrent.TimeUnit;

/**
 * Binds to the remote push service and forwards messages to it.
 */
public final class RemoteServiceClient extends BaseServiceClient {

	private Service2 remoteService = null;

	/**
	 * Drops the bound service after the connection is lost.
	 */
	public static Service2 resetRemote(RemoteServiceClient client, Service2 remote) {
		client.remoteService = null;
		return null;
	}

	@Override
	public boolean connect() {
		// A bind is already in progress, and returning false avoids creating a second
		// BindingConnection.
		if (connecting.get()) {
			LogShortcuts.logDebugAlt(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return false;
		}
		connecting.set(true);
		try {
			boolean isBinded = false;
			final Intent remoteIntent = new Intent();
			remoteIntent.setComponent(new ComponentName(
					PushReporter.servicePackage, StringDecoder.decode("")));
			final BindingConnection localConnection = new BindingConnection(this, (byte) 0);
			isBinded = PushReporter.appContext.bindService(remoteIntent, localConnection,
					Context.BIND_AUTO_CREATE);
			LogShortcuts.logDebugAlt(StringDecoder.decode(""), StringDecoder.decode("") + isBinded);
			// A refused bind delivers no callback, so the flag must be cleared here or every later
			// connect() would be rejected.
			if (!isBinded) {
				connecting.set(false);
			} else {
				// waits up to 2 s for the service connection to deliver its binder
				remoteService = ServiceStub
						.asInterface(localConnection.binderQueue.poll(2L, TimeUnit.SECONDS));
			}
			// True only means bindService accepted the request; if no binder arrived within the
			// wait, poll returned null, so callers should check isConnected().
			return isBinded;
		} catch (Throwable e) {
			LogShortcuts.logErrorAlt(
					StringDecoder.decode(""),
					StringDecoder.decode("") + e);
			connecting.set(false);
			return false;
		}
	}

	@Override
	public boolean isConnected() {
		IInterface remote = remoteService;
		if (remote == null) {
			return false;
		}
		// A service whose process has died counts as disconnected even though the reference is
		// still held.
		return remote.asBinder().isBinderAlive();
	}

	@Override
	public void send(final String action, String content) {
		// send() does not connect by itself, and without a service the message is dropped after
		// logging.
		if (remoteService != null) {
			try {
				final Bundle bundle = new Bundle();
				bundle.putString(StringDecoder.decode(""), content);
				final PushMessage message = new PushMessage(action, bundle);
				// Each message gets its own CallHandler, through which the service delivers its
				// reply.
				remoteService.register(message, new CallHandler());
				return;
			} catch (Throwable e) {
				LogShortcuts.logErrorAlt(
						StringDecoder.decode(""),
						StringDecoder.decode("") + e);
			}
		} else {
			LogShortcuts.logErrorAlt(
					StringDecoder.decode(""),
					StringDecoder.decode(""));
		}
	}
}
