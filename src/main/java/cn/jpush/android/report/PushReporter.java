/*
 * Entry point for reporting push events to the remote service. reportAsync runs initialize once:
 * it checks the device, checks that the service package is declared, creates the
 * RemoteServiceClient, and stores the application context, package name, preferences and a
 * notification channel. It then queues a ReportTask on a single-thread executor. reportEvent
 * reconnects when needed, adds the package name and a sequence number to the JSON extras, and
 * sends them through the client. The bind classes read the static fields set here, so initialize
 * must succeed before any connection or callback.
 */
package cn.jpush.android.report;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.push.asus.PushMessageReceiver;

import cn.jpush.android.bind.BaseServiceClient;
import cn.jpush.android.bind.RemoteServiceClient;
import cn.jpush.android.bind.ServiceChecker;
import cn.jpush.android.log.LogShortcuts;
import cn.jpush.android.log.LogWriter;
import cn.jpush.android.platform.PlatformUtil;
import cn.jpush.android.prefs.PrefsStore;

import app.util.strings.StringDecoder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class PushReporter {

	/**
	 * With one worker thread, queued reports run one at a time in the order they were submitted.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();
	private static BaseServiceClient connector = null;
	private static AtomicLong sequence = new AtomicLong(0);

	public static String packageName = null;
	public static String serviceName = null;
	public static boolean enabled = false;
	public static String servicePackage = StringDecoder.decode("");
	public static Context appContext = null;
	private static String receiverName = null;

	/**
	 * Returns increasing values from 1. After Long.MAX_VALUE is returned, the counter is reset, so
	 * the next call yields 1 again.
	 */
	public static long nextSequence() {
		long sqn = sequence.incrementAndGet();
		if (sqn == Long.MAX_VALUE) {
			sequence.set(0);
		}
		return sqn;
	}

	public static void reportAsync(Context context, String action, long sqn,
			org.json.JSONObject extras) {

		// Once initialize has cached false, every later report returns here without retrying; a
		// null context is rejected without caching.
		boolean available = initialize(context);
		if (!available) {
			return;
		}

		executor.execute(new ReportTask(action, sqn, extras));
	}

	/**
	 * Null until initialize decides, after which the stored true or false is returned on every
	 * call.
	 */
	private static Boolean initialized = null;


	public static void reportEvent(final String action, long sqn, org.json.JSONObject extras) {
		// A missing or dead connection triggers a blocking connect() on the calling thread, and
		// the event is still sent afterwards; if no service was obtained, send() only logs.
		if (connector == null || !connector.isConnected()) {
			LogShortcuts.logDebug(StringDecoder.decode(""),
					StringDecoder.decode(""));
			if (connector != null) {
				connector.connect();
			}
		}

		if (extras == null) {
			extras = new JSONObject();
		}
		try {
			// The caller's JSONObject is modified in place.
			extras.put(StringDecoder.decode(""), packageName);

			// A positive sequence from the caller is kept, and zero or a negative value gets a new
			// one; for example, sqn 0 with the counter at 4 sends 5.
			if (sqn <= 0) {
				sqn = nextSequence();
			}
			extras.put(StringDecoder.decode(""), sqn);
			String content = extras.toString();
			LogShortcuts.logInfo(StringDecoder.decode(""), StringDecoder.decode("") + action
					+ StringDecoder.decode("") + content);
			if (connector != null) {
				connector.send(action, content);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/*
	 * Whether the service is declared into the packaging list, if yes return
	 * true, if no, return false.
	 */
	public static boolean hasPushService(Context context) {
		return ServiceChecker.isServiceDeclared(context, servicePackage);
	}

	/**
	 * Looks up the PushMessageReceiver subclass declared by this app and caches its class name.
	 */
	public static String getReceiverName(Context context) {
		// Only a non-empty name is cached, so when no receiver is found the lookup runs again on
		// each call.
		if (!TextUtils.isEmpty(receiverName)) {
			return receiverName;
		}
		try {
			Intent intent = new Intent();
			intent.setAction(StringDecoder.decode(""));
			intent.setPackage(context.getPackageName());
			ComponentInfo component = PlatformUtil.findComponent(context,
					context.getPackageName(), PushMessageReceiver.class);
			if (component != null) {
				receiverName = component.name;
				String message = StringDecoder.decode("");
				String detail = StringDecoder.decode("")
						+ receiverName + StringDecoder.decode("");
				LogWriter.printLog(
						StringDecoder.decode(""),
						message,
						4,
						detail);
			}
		} catch (Throwable throwable) {
			LogShortcuts.logWarnAlt(StringDecoder.decode(""),
					StringDecoder.decode("") + throwable.getMessage());
		}
		return receiverName;
	}

	private static boolean initialize(Context context) {
		if (initialized != null) {
			return initialized;
		}

		if (context == null) {
			LogShortcuts.logErrorAlt(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return false;
		}

		// Both failure branches leave connector null, which makes the check below cache false.
		if (!PlatformUtil.isManufacturerMatch(context)) {
			LogShortcuts.logError(StringDecoder.decode(""), StringDecoder.decode(""));
		} else if (ServiceChecker.isServiceDeclared(context, servicePackage)) {
			connector = new RemoteServiceClient();
		} else {
			LogShortcuts.logError(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		if (connector == null) {
			LogShortcuts.logErrorAlt(StringDecoder.decode(""),
					StringDecoder.decode(""));
			initialized = false;
			return false;
		}

		// Stored statically for CallHandler and RemoteServiceClient, which use it to bind and to
		// broadcast.
		appContext = context.getApplicationContext();
		packageName = appContext.getPackageName();

		PrefsStore.init(context);

		try {
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(StringDecoder.decode(""));

			// Notification channels exist only from API 26, so older devices skip this block.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel notificationChannel = mNotificationManager
						.getNotificationChannel(StringDecoder.decode(""));
				// The channel is created only when absent, and an existing one is left as it is.
				if (notificationChannel == null) {
					LogShortcuts
							.logDebugAlt(
									StringDecoder.decode(""),
									StringDecoder.decode(""));
					mNotificationManager
					.createNotificationChannel(new NotificationChannel(
							StringDecoder.decode(""), StringDecoder.decode(""),
									NotificationManager.IMPORTANCE_DEFAULT));
				}
			}
		} catch (Throwable e) {
			// A failure while setting up the channel is logged and does not stop initialization.
			LogShortcuts.logWarnAlt(StringDecoder.decode(""),
					StringDecoder.decode("") + e.getMessage());
		}

		// Set only after the connector exists, so a true result guarantees connector, appContext
		// and packageName are non-null.
		initialized = true;

		return true;
	}
}
