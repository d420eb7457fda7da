/*
 * Receives the binding callbacks for one bind attempt made by RemoteServiceClient. A delivered
 * binder goes into a one-slot queue that connect() polls, and a disconnect clears the client's
 * remote service. Both callbacks reset the shared connecting flag, so a later connect() may try
 * again.
 */
package cn.jpush.android.bind;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.jpush.android.log.LogShortcuts;

import app.util.strings.StringDecoder;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hands the binder of the remote push service over to the waiting client.
 */
public final class BindingConnection implements ServiceConnection {

	/**
	 * The capacity is 1 because one binder is expected per connection, and put() blocks if a
	 * second arrives before the first is taken.
	 */
	public final LinkedBlockingQueue<IBinder> binderQueue;
	public final RemoteServiceClient owner;

	private BindingConnection(final RemoteServiceClient owner) {
		
		super();
		this.owner = owner;
		this.binderQueue = new LinkedBlockingQueue<IBinder>(1);
	}

	/**
	 * The byte argument is ignored and only selects this public constructor over the private one.
	 */
	public BindingConnection(final RemoteServiceClient owner, byte unused) {
		this(owner);
	}

	@Override
	public void onServiceConnected(final ComponentName comName, final IBinder binder) {
		try {
			BaseServiceClient.connecting.set(false);
			LogShortcuts.logDebugAlt(StringDecoder.decode(""),
					StringDecoder.decode("") + comName);
			// A null binder is only logged, so connect() times out on its poll and gets no binder.
			if (binder != null) {
				binderQueue.put(binder);
			} else {
				LogShortcuts.logErrorAlt(StringDecoder.decode(""),
						StringDecoder.decode(""));
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public void onServiceDisconnected(final ComponentName comName) {

		BaseServiceClient.connecting.set(false);
		RemoteServiceClient.resetRemote(this.owner, null);
		LogShortcuts.logErrorAlt(
				StringDecoder.decode(""),
				StringDecoder.decode("") + comName);
	}
}
