/*
 * Subclasses connect to the system push service, report whether they are connected and send an
 * action with string content; the static connecting flag is shared by every subclass.
 */
package cn.jpush.android.bind;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A connection to the system push service.
 */
public abstract class BaseServiceClient {

	/** Set while a bind is under way. */
	public static AtomicBoolean connecting = new AtomicBoolean(false);

	public abstract boolean connect();

	public abstract boolean isConnected();

	public abstract void send(String action, String content);
}
