/*
 * Callback handed to the remote service with each sent message. When the service calls back, the
 * message's action and two of its extras go to the app's declared PushMessageReceiver subclass,
 * which is instantiated by reflection. If no receiver is declared, the message is broadcast to
 * this app's own package instead. It relies on PushReporter having set appContext and packageName
 * during initialization.
 */
package cn.jpush.android.bind;

import android.content.Intent;
import android.text.TextUtils;

import cn.jiguang.push.asus.PushMessageReceiver;

import cn.jpush.android.log.LogShortcuts;
import cn.jpush.android.report.PushReporter;

import app.util.strings.StringDecoder;

import app.push.ipc.CallbackStub;
import app.push.ipc.PushMessage;

/**
 * Delivers messages from the remote push service to the app's receiver,
 * or broadcasts them when no receiver is declared.
 */
public final class CallHandler extends CallbackStub {

	@Override
	public void call(final PushMessage message) {
		try {
			LogShortcuts.logDebug(StringDecoder.decode(""), StringDecoder.decode("")
					+ message + StringDecoder.decode("")
					+ message.action);
			String action = message.action;
			// -1 is the fallback when this extra is absent.
			long messageId = message.extras.getLong(StringDecoder.decode(""), -1);
			String message2 = message.extras.getString(StringDecoder.decode(""));

			final String componentName = PushReporter.getReceiverName(PushReporter.appContext);
			// getReceiverName caches the class name after the first successful lookup, and an
			// empty result selects the broadcast path.
			if (!TextUtils.isEmpty(componentName)) {
				// A fresh receiver is created on every call, so the class needs a public
				// no-argument constructor; a failure here ends in the outer catch and the message
				// is not delivered.
				PushMessageReceiver messageReceiver = (PushMessageReceiver) Class.forName(componentName).newInstance();
				messageReceiver.handleMessage(PushReporter.appContext, messageId, action, message2);
			} else {
				final Intent intent = new Intent();
				// The action is copied into the extras so the broadcast carries it along with the
				// original bundle.
				message.extras.putString(StringDecoder.decode(""), message.action);
				intent.putExtras(message.extras);
				intent.setAction(StringDecoder.decode(""));
				intent.setPackage(PushReporter.packageName);
				PushReporter.appContext.sendBroadcast(intent);
			}
		} catch (Throwable e) {
		}
	}
}
