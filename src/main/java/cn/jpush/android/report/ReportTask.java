/*
 * Captures an event's action, sequence number and extras so PushReporter.reportEvent runs later on
 * whatever thread executes this Runnable.
 */
package cn.jpush.android.report;

import org.json.JSONObject;

/**
 * Sends one event to the system push service off the caller's thread.
 */
final class ReportTask implements Runnable {

	private final String action;
	private final long sqn;
	private final JSONObject extras;

	ReportTask(String action, long sqn, JSONObject extras) {
		this.action = action;
		this.sqn = sqn;
		this.extras = extras;
	}

	@Override
	public void run() {
		PushReporter.reportEvent(action, sqn, extras);
	}
}
