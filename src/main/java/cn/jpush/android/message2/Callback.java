/*
 * EventQueue.complete calls it once, outside its lock, when a matching answer arrives.
 */
package cn.jpush.android.message2;

/**
 * Receives the system push service's answer to a request.
 */
public interface Callback {

	void onResult(PushPayload payload);
}
