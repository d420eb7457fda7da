/*
 * Names result code 1; success is 0 and has no constant here.
 */
package cn.jpush.android.report;

/**
 * Result codes handed to a {@link cn.jpush.android.message2.Callback}; 0 is success.
 */
public final class Codes {

	public static final int INVALID_TOKEN = 1;
}
