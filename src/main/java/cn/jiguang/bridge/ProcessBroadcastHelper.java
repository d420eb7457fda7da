/*
 * Carries an action name and its extras from a secondary process to the main process over a
 * broadcast. A non-main process calls sendLocal, which sends the broadcast only to this app's own
 * package. The main process calls register once, and its receiver unpacks the broadcast and hands
 * the action to ActionDispatcher on a background task. Both sides get their permission string from
 * getProcessAction, so sender and receiver use the same value. The value is looked up once and
 * then cached.
 */
package cn.jiguang.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.log3.Logger2;
import cn.jiguang.common.ReceiverRegistrar;

import cn.jiguang.startup.SdkBootstrap;

import cn.jiguang.util2.DeviceInfo;

import obfuscation.strings.decoder.StringDecoder;

//通过受权限保护的广播将其他进程发来的动作转交主进程处理
public class ProcessBroadcastHelper {

	/**
	 * Null until the first isMainProcess call. After that it holds the result for the life of the
	 * process, because the process name cannot change.
	 */
	private static Boolean mainProcess = null;

	/**
	 * Returns quietly on a null intent, an unexpected action, missing extras or an empty action
	 * name. Any exception is swallowed, so a bad broadcast can never crash the receiving process.
	 */
	private static final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			try {
				Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + intent);
				if (intent == null) {
					return;
				}
				final Context appContext = context.getApplicationContext();
				String intentAction = intent.getAction();
				Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + intentAction);
				if (StringDecoder.decode("").equals(intentAction)) {
					Bundle extras = intent.getExtras();
					if (extras == null) {
						return;
					}
					final String actionName = extras.getString(StringDecoder.decode(""));
					Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + actionName);
					final Bundle actionExtras = extras.getBundle(StringDecoder.decode(""));
					if (TextUtils.isEmpty(actionName)) {
						return;
					}

					// Dispatch runs on a task instead of inside onReceive. The action name and
					// extras are captured as final locals for the Runnable.
					cn.jiguang.tasks.TaskExecutor.execute(StringDecoder.decode(""), new Runnable() {
						@Override
						public void run() {
							ActionDispatcher.dispatchAction(appContext.getApplicationContext(), actionName, actionExtras);
						}
					});
				}
			} catch (Throwable throwable) {
			}
		}
	};

	private static boolean registered = false;

	/**
	 * The unlocked check is a fast path. The check repeated inside the lock stops two racing
	 * threads from both registering the receiver. Non-main processes return without registering at
	 * all.
	 */
	public static void register(Context appCtx) {
		if (registered) {
			return;
		}
		if (!isMainProcess(appCtx)) {
			return;
		}
		synchronized (ProcessBroadcastHelper.class) {
			if (registered) {
				return;
			}

			Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
			IntentFilter filter = new IntentFilter();
			filter.addAction(StringDecoder.decode(""));
			// Passes the same permission string that sendLocal broadcasts with, so the two sides
			// stay in step.
			ReceiverRegistrar.register(appCtx, receiver, filter, getProcessAction(appCtx), null);

			registered = true;
		}
	}

	public static void sendLocal(Context context, String actionName, Bundle extras) {
		// Does nothing in the main process, where the process name equals the package name. Only
		// other processes forward actions.
		if (context.getPackageName().equals(cn.jiguang.codec.ProcessUtils.getProcessName(context))) {
			return;
		}
		Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + actionName);

		Intent intent = new Intent(StringDecoder.decode(""));
		// Restricting the broadcast to this package keeps other apps from receiving it.
		intent.setPackage(context.getPackageName());
		intent.putExtra(StringDecoder.decode(""), actionName);
		intent.putExtra(StringDecoder.decode(""), extras);
		context.getApplicationContext().sendBroadcast(intent, getProcessAction(context));
	}

	public static boolean isMainProcess(Context context) {
		if (mainProcess == null) {
			mainProcess = context.getPackageName().equals(cn.jiguang.codec.ProcessUtils.getProcessName(context));
		}
		return mainProcess;
	}

	private static String processAction = null;

	/**
	 * Tries the package name plus a decoded suffix first. If the manifest does not request that
	 * permission, it tries the package name plus SdkBootstrap.receiverPermissionSuffix. If neither
	 * is requested, it falls back to a fixed decoded string. Whichever value wins is cached,
	 * including the fallback.
	 */
	private static String getProcessAction(Context context) {
		if (processAction != null) {
			return processAction;
		}

		String action = context.getPackageName() + StringDecoder.decode("");
		if (!DeviceInfo.isPermissionRequested(context, action)) {
			Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + action);
			action = context.getPackageName() + SdkBootstrap.receiverPermissionSuffix;
			if (!DeviceInfo.isPermissionRequested(context, action)) {
				Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + action);
				action = StringDecoder.decode("");
			}
		}
		processAction = action;

		Logger2.info(StringDecoder.decode(""), StringDecoder.decode("") + processAction);

		return processAction;
	}

}
