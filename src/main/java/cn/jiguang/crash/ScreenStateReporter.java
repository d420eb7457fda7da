/*
 * Registers a broadcast receiver once per process, and only in the process whose name equals the
 * package name, then turns each burst of its broadcasts into one report of whether the device is
 * interactive. Each broadcast cancels any pending message 1 on the shared static handler and posts
 * it again 2000 ms later. The handler runs on the main looper, so the report is sent after two
 * quiet seconds. register must run first, because it creates the handler. The report combines
 * PowerManager screen state and keyguard state into one boolean added to a common event body.
 */
package cn.jiguang.crash;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import cn.jiguang.common.ReceiverRegistrar;
import cn.jiguang.log.Logger;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.startup.SdkBootstrap;
import cn.jiguang.util2.DeviceInfo;

import textguard.runtime.decoder.StringDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenStateReporter
{
	/**
	 * Set before the receiver is registered, so a later call returns early even if registration
	 * then throws; access is guarded by the synchronized register.
	 */
	private static boolean registered = false;
	/**
	 * Stays null until register runs in the package process; the receiver checks for null before
	 * using it.
	 */
	private static Handler handler;

	public static Handler getHandler()
	{
		return handler;
	}

	public static synchronized void register(Context context)
	{
		try
		{
			// A process whose name differs from the package name returns here without registering
			// anything and without setting registered.
			boolean isInPackageProcess = context.getPackageName().equals(DeviceInfo.getProcessName(context));
			Logger.debug(StringDecoder.decode(""), StringDecoder.decode("") + isInPackageProcess);

			if (!isInPackageProcess)
			{
				return;
			}
			if (registered)
			{
				return;
			}
			registered = true;

			handler = new ReportHandler(context);

			// The package name plus the SDK suffix forms the permission string that is passed with
			// the filter to ReceiverRegistrar.
			String permission = context.getPackageName() + SdkBootstrap.receiverPermissionSuffix;

			IntentFilter filter = new IntentFilter();
			filter.addAction(StringDecoder.decode(""));
			filter.addAction(StringDecoder.decode(""));
			ReceiverRegistrar.register(context, new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					if (intent == null)
					{
						return;
					}
					try
					{
						String action = intent.getAction();
						Logger.debug(StringDecoder.decode(""), StringDecoder.decode("") + action);
						// Debounce bursts of broadcasts: only the last one within 2 seconds triggers a report
						if (ScreenStateReporter.getHandler() != null)
						{
							ScreenStateReporter.getHandler().removeMessages(1);
							ScreenStateReporter.getHandler().sendEmptyMessageDelayed(1, 2000L);
						}
					}
					catch (Throwable localThrowable)
					{
					}
				}
			}, filter, permission, null);
		}
		catch (Throwable localThrowable)
		{
		}
	}

	public static void reportNow(Context context)
		throws JSONException
	{
		collectAndReport(context);
	}

	private static void collectAndReport(Context context)
		throws JSONException
	{
		PowerManager pm = (PowerManager)context.getSystemService(StringDecoder.decode(""));
		boolean isScreenOn = pm.isScreenOn();
		Logger.debug(StringDecoder.decode(""), StringDecoder.decode("") + isScreenOn);

		KeyguardManager km = (KeyguardManager)context.getSystemService(StringDecoder.decode(""));
		boolean isScreenLock = km.inKeyguardRestrictedInputMode();
		Logger.debug(StringDecoder.decode(""), StringDecoder.decode("") + isScreenLock);

		// The device counts as interactive only when the screen is on and the keyguard is not
		// restricting input, so a lit screen showing the lock screen gives false.
		boolean isInteractive = isScreenOn && (!isScreenLock);
		Logger.debug(StringDecoder.decode(""), StringDecoder.decode("") + StringDecoder.decode(isInteractive ? "" : ""));

		JSONObject body = new JSONObject();
		// The flag is put on body after fillCommonInfo returns, and the returned event, not body,
		// is what gets logged and reported.
		JSONObject event = ReportHelper.fillCommonInfo(context, body, StringDecoder.decode(""));
		body.put(StringDecoder.decode(""), isInteractive);

		Logger.debug(StringDecoder.decode(""), StringDecoder.decode("") + event);
		ReportHelper.reportEvent(context, event);
	}

	/**
	 * Bound to the main looper whatever thread constructs it, and keeps the application context
	 * rather than the context passed in.
	 */
	public static class ReportHandler
		extends Handler
	{
		private Context appContext;

		public ReportHandler(Context context)
		{
			super(Looper.getMainLooper());
			this.appContext = context.getApplicationContext();
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			try
			{
				// Only what == 1, the debounce message, triggers a report; any exception from
				// collecting or reporting, including JSONException, is swallowed.
				if (1 == msg.what)
				{
					ScreenStateReporter.reportNow(this.appContext);
				}
			}
			catch (Throwable localThrowable)
			{
			}
		}
	}
}
