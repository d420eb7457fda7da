/*
 * Action and sequence of a waiting request; equality is by identity, since equals is not
 * overridden.
 */
package cn.jpush.android.report;

/**
 * A request sent to the system push service that waits for its answer.
 */
public final class Request2 {

	public final String action;
	public final long seq;

	public Request2(String action, long seq) {
		this.action = action;
		this.seq = seq;
	}
}
