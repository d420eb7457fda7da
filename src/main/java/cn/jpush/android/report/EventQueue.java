/*
 * Keeps requests waiting for answers, in the order they were enqueued, each with its callback.
 * complete finds one by sequence number, or else by action, then removes it and calls its callback
 * once.
 */
package cn.jpush.android.report;

import cn.jpush.android.message2.Callback;
import cn.jpush.android.message2.PushPayload;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Requests waiting for the system push service's answer, with their callbacks.
 */
public final class EventQueue {

	/**
	 * Insertion order makes the first action match met in the loop the oldest; Request2 keeps
	 * identity equality, so equal-looking requests are separate entries.
	 */
	private static final Map<Request2, Callback> pending = new LinkedHashMap<Request2, Callback>();

	public static synchronized void enqueue(Request2 request, Callback callback) {
		// Putting the same Request2 object again replaces its callback.
		pending.put(request, callback);
	}

	/**
	 * Completes the request with the answer's sequence number, else the oldest one of its action.
	 * Returns false when no request waits for it.
	 */
	public static boolean complete(long seq, String action, PushPayload payload) {
		Callback callback = null;
		synchronized (EventQueue.class) {
			Request2 found = null;
			for (Request2 request : pending.keySet()) {
				if (request.seq == seq) {
					found = request;
					break;
				}
				// found == null keeps the first action match; e.g. A(seq 5, "x") and B(seq 7, "x")
				// with complete(7, "x"): A is held first, then B's seq match replaces it.
				if (found == null && request.action.equals(action)) {
					found = request;
				}
			}
			if (found == null) {
				return false;
			}
			// Removed under the lock, so two answers cannot complete the same request.
			callback = pending.remove(found);
		}
		if (callback != null) {
			// Called after leaving the lock, so the callback may enqueue again without blocking
			// other threads.
			callback.onResult(payload);
		}
		return true;
	}
}
