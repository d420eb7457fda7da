/*
 * Manages the vendor push adapters (JThirdPlatFormInterface implementations) behind a lazily
 * created singleton. init2 runs once. It makes one reflective static call, then initPlugins
 * creates each class named in romTypeMap and keeps those that report support for the device. Most
 * public operations call init2 before looping over the kept adapters. Tokens arrive through
 * onTokenBundle or requestToken and are stored per rom type in Sp as a RegID value with its upload
 * flag reset to false, then handed to ThirdPushRegistry. Message actions reach handleAction, which
 * parses them on an executor and passes them to MessageDispatcher.
 */
package cn.jpush.android.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.api.JCoreManager;
import cn.jpush.android.util.ExceptionReportingTask;
import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.asus.AsusPlatform;
import cn.jpush.android.cache.CacheUtils;
import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.channel.NotificationChannels;
import cn.jpush.android.channel.NotificationHelper;
import cn.jpush.android.data.JPushConfig;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.local.ActionHelper;
import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.version.PushEnabler;
import cn.jpush.android.service.PushReceiver;

import obfuscated.strings.decoder.StringDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThirdPushManager {

	/**
	 * Adapters that passed isSupport in initPlugins. The list is filled only inside the
	 * synchronized init2 and is read by every loop below. Its order follows the iteration order of
	 * romTypeMap.
	 */
	private List<JThirdPlatFormInterface> thirdPlatforms = new ArrayList<JThirdPlatFormInterface>();
	/**
	 * Maps adapter class names to a rom-type byte. That byte keys the Sp entries and is ORed into
	 * the getRomTypes mask. Because this is a HashMap, iteration order is unspecified and need not
	 * match the order of the put calls.
	 */
	private static Map<String, Byte> romTypeMap = new HashMap<String, Byte>();
	static {

		romTypeMap.put(StringDecoder.decode(""), (byte) 3);
		romTypeMap.put(StringDecoder.decode(""), (byte) 1);
		romTypeMap.put(StringDecoder.decode(""), (byte) 2);
		romTypeMap.put(StringDecoder.decode(""), (byte) 8);
		romTypeMap.put(StringDecoder.decode(""), (byte) 4);
		romTypeMap.put(StringDecoder.decode(""), (byte) 5);
		romTypeMap.put(StringDecoder.decode(""), (byte) 7);
		// This is the one entry whose name comes from a class literal, and initPlugins looks up
		// its value 6 in the plugin first.
		romTypeMap.put(AsusPlatform.class.getName(), (byte) 6);

	}

	private static final Object lock = new Object();
	private static ThirdPushManager instance;
	/**
	 * init2 sets this flag even when initPlugins returned early for lack of authorization. In that
	 * case the list stays empty and later calls do not try again.
	 */
	private boolean initialized;

	/**
	 * The last bundle passed to register, after the credentials from JPushConfig were copied into
	 * it; reregister reuses it. It stays null if register never ran, or if the copy threw before
	 * the assignment.
	 */
	private Bundle bundle;

	private ThirdPushManager() {

	}

	/**
	 * Only the first call that finds no instance under the lock creates one; later calls return
	 * that same object.
	 */
	public static ThirdPushManager getInstance() {
		if (null == instance) {
			synchronized (lock) {
				if (null == instance) {
					instance = new ThirdPushManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Clears both the upload flag and the stored id for the adapter's rom type. It runs before
	 * saveToken, so the new token is written after the old one is wiped.
	 */
	private void clearTokenIfNeeded(Context context, JThirdPlatFormInterface p) {
		if (null != p && p.isNeedClearToken(context)) {
			byte romType = p.getRomType(context);
			Sp.set(context, Key.ThirdPush_RegUpload(romType).set(false));
			Sp.set(context, Key.ThirdPush_RegID(romType).set(null));
		}
	}

	/**
	 * A token can arrive before any other call has filled the list, so init2 runs first. Only
	 * adapters with a matching rom type store the token, so an unknown rom type is dropped without
	 * a log.
	 */
	private void onTokenReceived(Context context, byte romType, String token) {
		Logger.ii(StringDecoder.decode(""), StringDecoder.decode("") + token + StringDecoder.decode("") + romType);
		//没有初始化的话需要先初始化
		init2(context);
		for (JThirdPlatFormInterface p : thirdPlatforms) {
			if (p.getRomType(context) == romType) {
				clearTokenIfNeeded(context, p);
				saveToken(context, romType, token);
			}
		}
	}

	/**
	 * A null token clears the stored id, as clearRegistration relies on, and is still passed to
	 * the registry. The false flag marks the token as not yet reported, and getRomTypes reads that
	 * flag.
	 */
	private void saveToken(Context context, byte romType, String token) {
		Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + romType + StringDecoder.decode("") + token);
		Sp.set(context, Key.ThirdPush_RegUpload(romType).set(false));
		Sp.set(context, Key.ThirdPush_RegID(romType).set(token));
		ThirdPushRegistry.getInstance().register(context, romType, token);
	}


	/**
	 * Does nothing unless authorized. Each map entry is handled on its own, so one adapter failing
	 * never stops the rest.
	 */
	private void initPlugins(final Context context) {
		Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
		//先判断是否授权过
		if (!JCoreHelper.isAuth(context)) {
			Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		for (Map.Entry<String, Byte> e : romTypeMap.entrySet()) {
			try {
				Class<?> cz = null;
				// Only the value-6 entry is looked up in the plugin first. Every other entry, and
				// this one when the plugin lacks it, is loaded with initialize=false, so static
				// initialization waits until newInstance.
				if (e.getValue() == 6) {
					//如果是asus的平台判断plugin是否有实现该平台接口，优先使用plugin实现的接口
					cz = ActionHelper.getInstance().getClassInPlugin(e.getKey());
				}
				if (cz == null) {
					cz = Class.forName(e.getKey(), false, context.getClassLoader());
				}
				if (null != cz) {
					// newInstance needs an accessible no-argument constructor. Any failure here
					// lands in the catch, which wipes the cached token for that rom type.
					Object obj = cz.newInstance();
					if (null != obj && (obj instanceof JThirdPlatFormInterface)) {
						((JThirdPlatFormInterface) obj).init(context);
						// init is called before isSupport, so adapters that end up unsupported
						// have still been initialized.
						if (((JThirdPlatFormInterface) obj).isSupport(context)) {
							thirdPlatforms.add((JThirdPlatFormInterface) obj);
						} else {
							// 如果当前设备不适用
							Byte key = e.getValue();
							Sp.set(context, Key.ThirdPush_RegID(key).set(null));
							Sp.set(context, Key.ThirdPush_RegUpload(key).set(false));
						}
					}
				}
			} catch (final Throwable e1) {
				Byte key = e.getValue();
				Sp.set(context, Key.ThirdPush_RegID(key).set(null));
				Sp.set(context, Key.ThirdPush_RegUpload(key).set(false));
				//debugMode模式下抛出异常
				if (e1 instanceof RuntimeException && e1.getMessage() != null && e1.getMessage().contains(StringDecoder.decode(""))) {
					if (JCoreManager.getDebugMode()) {
						// The SDK version chooses between the shared executor task and a plain
						// thread to carry the rethrow.
						if (PushEnabler.sdkVersion >= 238) {
							JCoreHelper.futureExecutor(context, new ExceptionReportingTask(StringDecoder.decode("")) {
								@Override
								public void doWork() {
									throw new RuntimeException(e1);
								}
							});
						} else {
							new Thread(new Runnable() {
								@Override
								public void run() {
									throw new RuntimeException(e1);
								}
							}).start();
						}
					}
				}
				Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e1.getMessage());
			}
		}
		// Channels are created only from API 26 up, and only when at least one adapter was kept.
		if (Build.VERSION.SDK_INT >= 26 && !thirdPlatforms.isEmpty()) {
			//提前创建通知渠道
			NotificationChannels.initChannels(context);
		}
	}

	/**
	 * Returns 1 after clearing, on the first adapter of rom type 1, the notification whose id is
	 * derived from the key. Otherwise it returns -1, which includes the disabled case. It does not
	 * call init2, so it returns -1 until something else has initialized the list.
	 */
	public byte clearRomNotification(Context context, String notificationKey) {
		if (!PushEnabler.isEnabled()) {
			return (byte) -1;
		}
		for (JThirdPlatFormInterface p : thirdPlatforms) {
			byte romType = p.getRomType(context);
			if (romType == 1) {
				int notificationID = JThirdPlatFormInterface.getNofiticationID(notificationKey, romType);
				Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + notificationKey + StringDecoder.decode("") + romType + StringDecoder.decode("") + notificationID);
				p.clearNotification(context, notificationID);
				return romType;
			}
		}
		return -1;
	}

	/**
	 * Being synchronized means concurrent first calls build the list only once. A null context
	 * returns without setting initialized, so a later call can retry. Failures of the reflective
	 * call are ignored and initPlugins still runs.
	 */
	public synchronized void init2(Context context) {
		if (initialized) {
			return;
		}
		if (context == null) {
			return;
		}
		try {
			Class<?> clazz = Class.forName(StringDecoder.decode(""));
			java.lang.reflect.Method m = clazz.getDeclaredMethod(StringDecoder.decode(""), Context.class);
			m.invoke(null, context);
		} catch (Throwable t) {
		}
		initPlugins(context);
		initialized = true;
	}

	/**
	 * The token is not stored here. The regID and romType are sent to a service action through
	 * runActionWithService. A null context falls back to the application context.
	 */
	public void reportToken(Context context, byte romType, String regID) {
		if (!PushEnabler.isEnabled()) {
			return;
		}
		if (context == null) {
			context = JPushConstants.mApplicationContext;
		}
		if (context == null) {
			Logger.e(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		Logger.ii(StringDecoder.decode(""), StringDecoder.decode("") + regID);
		init2(context);
		Bundle data = new Bundle();
		data.putString(StringDecoder.decode(""), regID);
		data.putByte(StringDecoder.decode(""), romType);
		JCoreHelper.runActionWithService(context, StringDecoder.decode(""), StringDecoder.decode(""), data);
	}

	public void clearNotification(Context context, int id) {
		if (!PushEnabler.isEnabled()) {
			return;
		}
		init2(context);
		for (JThirdPlatFormInterface p : thirdPlatforms) {
			p.clearNotification(context, id);
		}
	}

	/**
	 * Sends the event id and message id as extras of an action broadcast with fixed codes; any
	 * failure is only logged.
	 */
	public void reportEvent(Context context, int eventId, String msgId) {
		try {
			Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + eventId + StringDecoder.decode("") + msgId);
			Bundle bundle = new Bundle();
			bundle.putInt(StringDecoder.decode(""), eventId);
			bundle.putString(StringDecoder.decode(""), msgId);
			NotificationHelper.sendActionBroadcastWithExtras(context, 10000, 0, "", bundle);
		} catch (Throwable t) {
			Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
		}
	}

	/**
	 * Blocked or unauthorized apps register nothing. The credential copy and each adapter's
	 * register are wrapped separately, so one failure does not stop the others.
	 */
	public void register(Context context, Bundle bundle) {
		if (!PushEnabler.isEnabled()) {
			return;
		}
		//判断是否授权
		if (!JCoreHelper.isAuth(context)) {
			Logger.e(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		init2(context);
		if (!CacheUtils.isBlocked(context.getApplicationContext())) {
			try {
				if (null != bundle) {
					// If the bundle holds no config, options is null and the next line throws. The
					// catch then skips the assignment to this.bundle, but the adapters still
					// receive the bundle.
					JPushConfig options = (JPushConfig) bundle.getSerializable(StringDecoder.decode(""));
					bundle.putString(StringDecoder.decode(""), options.getMzAppId());
					bundle.putString(StringDecoder.decode(""), options.getMzAppKey());
					bundle.putString(StringDecoder.decode(""), options.getOppoAppKey());
					bundle.putString(StringDecoder.decode(""), options.getOppoAppId());
					bundle.putString(StringDecoder.decode(""), options.getOppoAppSecret());
					bundle.putString(StringDecoder.decode(""), options.getXmAppId());
					bundle.putString(StringDecoder.decode(""), options.getXmAppKey());
				}
				this.bundle = bundle;
			} catch (Throwable th) {
			}
			for (JThirdPlatFormInterface p : thirdPlatforms) {
				try {
					p.register(context, bundle);
				} catch (Throwable t) {
					Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""), t);
				}
			}
		} else {
			Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
		}
	}

	public void handleAction(final Context context, final String action, final Bundle extras) {
		try {
			Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + action + StringDecoder.decode("") + extras + StringDecoder.decode("") + PushEnabler.isEnabled());
			if (!PushEnabler.isEnabled()) {
				return;
			}
			// The parsing and dispatch run on the major executor, so this method returns right
			// away. Failures inside the task are logged there.
			JCoreHelper.majorExecutor(context, StringDecoder.decode(""), new ExceptionReportingTask(StringDecoder.decode("")) {
				@Override
				public void doWork() {
					try {
						if (!TextUtils.isEmpty(action)) {
							if (action.equals(StringDecoder.decode(""))) {
								PushMessage message = parseBundle(extras);
								if (null != message) {
									// The three message actions differ only in the last argument
									// given to MessageDispatcher: 1, 0 and 2.
									MessageDispatcher.handleMessage(context, message.title, message.content, message.notifyId, message.romType, 1);
								}
							} else if (action.equals(StringDecoder.decode(""))) {
								PushMessage message = parseBundle(extras);
								if (null != message) {
									MessageDispatcher.handleMessage(context, message.title, message.content, message.notifyId, message.romType, 0);
								}
							} else if (action.equals(StringDecoder.decode(""))) {
								PushMessage message = parseBundle(extras);
								if (null != message) {
									MessageDispatcher.handleMessage(context, message.title, message.content, message.notifyId, message.romType, 2);
								}
							} else if (!action.equals(StringDecoder.decode(""))) {
								if (action.equals(StringDecoder.decode(""))) {
									if (extras != null) {
										String regId = extras.getString(StringDecoder.decode(""));
										// A missing rom type defaults to -1, which matches no
										// adapter in reportToken's later flow.
										byte romType = extras.getByte(StringDecoder.decode(""), (byte) -1);
										reportToken(context, romType, regId);
									}
								}
							}
						}
					} catch (Throwable e) {
						Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
					}
				}
			});

		} catch (Throwable e) {
			Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
		}
	}

	public void resumePush(Context context) {
		if (!PushEnabler.isEnabled()) {
			return;
		}
		init2(context);
		for (JThirdPlatFormInterface p : thirdPlatforms) {
			p.resumePush(context);
		}
	}

	/**
	 * A missing rom type defaults to 0. No romTypeMap value is 0, so onTokenReceived stores
	 * nothing for such a bundle.
	 */
	public void onTokenBundle(Context context, Bundle bundle) {
		if (context == null) {
			context = JPushConstants.mApplicationContext;
		}
		if (context == null) {
			Logger.e(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		if (bundle == null) {
			Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		byte romType = bundle.getByte(StringDecoder.decode(""), (byte) 0);
		String token = bundle.getString(StringDecoder.decode(""));
		onTokenReceived(context, romType, token);
	}

	public void clearAllNotifications(Context context) {
		if (!PushEnabler.isEnabled()) {
			return;
		}
		init2(context);
		for (JThirdPlatFormInterface p : thirdPlatforms) {
			p.clearAllNotification(context);
		}
	}

	/**
	 * The bundle must not be null, since getByte is called on it. A rom type of 0 or less,
	 * including the -1 default for a missing key, is rejected. If a matching adapter already has a
	 * token, it is reported; otherwise the adapter registers again with the stored bundle.
	 */
	public void reregister(Context context, Bundle bundle) {
		if (!PushEnabler.isEnabled()) {
			Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		init2(context);

		byte romType = bundle.getByte(StringDecoder.decode(""), (byte) -1);
		if (romType <= 0) {
			Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + romType);
		for (JThirdPlatFormInterface p : thirdPlatforms) {
			if (p.getRomType(context) == romType) {
				String token = p.getToken(context);
				if (!TextUtils.isEmpty(token)) {
					reportToken(context, romType, token);
				} else {
					//判断是否授权
					if (!JCoreHelper.isAuth(context)) {
						Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
						return;
					}
					p.register(context, this.bundle);
				}
			}
		}
	}

	public void stopPush(Context context) {
		if (!PushEnabler.isEnabled()) {
			return;
		}
		init2(context);
		for (JThirdPlatFormInterface p : thirdPlatforms) {
			p.stopPush(context);
		}
	}

	/**
	 * Builds a mask: each adapter's rom type, plus 0x20 for a type-8 adapter with an uploaded id.
	 * Other types add 0x40 for type 2 and 0x80 when not uploaded. Example: a type-2 adapter not
	 * yet uploaded gives 2|0x40|0x80 = 0xC2, which is -62 as a byte. Low rom values can overlap,
	 * since 1|2 equals 3.
	 */
	public byte getRomTypes(Context context) {
		if (!PushEnabler.isEnabled()) {
			return 0;
		}
		init2(context);
		byte result = 0;
		for (JThirdPlatFormInterface p : thirdPlatforms) {
			result = (byte) (result | p.getRomType(context));
			byte romType = p.getRomType(context);
			String rid = Sp.get(context, Key.ThirdPush_RegID(romType));
			boolean registeredToServer = Sp.get(context, Key.ThirdPush_RegUpload(romType));
			if (p.getRomType(context) == 8) {
			    result = (byte) (result | 8);
			    if (registeredToServer && !TextUtils.isEmpty(rid)) {
			        result = (byte) (result | 0x20);
			    }
			} else {
				if (p.getRomType(context) == 2) {
					result = (byte) (result | 0x40);
				}
				if (!registeredToServer || TextUtils.isEmpty(rid)) {
					result = (byte) (result | 0x80);
				}
			}
		}
		Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + (int) result);
		return result;
	}

	/**
	 * Returns the stored id of the first adapter whose type is not 8, in the map's iteration
	 * order. It skips init2, so it returns null until the list is filled.
	 */
	public String getRegId(Context context) {
		if (!PushEnabler.isEnabled()) {
			return null;
		}
		for (JThirdPlatFormInterface p : thirdPlatforms) {
			if (p.getRomType(context) != 8) {
				return Sp.get(context, Key.ThirdPush_RegID(p.getRomType(context)));
			}
		}
		return null;
	}

	/**
	 * With adapters loaded, each token is cleared through saveToken, so the registry also sees
	 * null. With an empty list, each rom type in romTypeMap is wiped directly in Sp. All
	 * exceptions are swallowed.
	 */
	public void clearRegistration(Context context) {
		try {
			if (null != thirdPlatforms && !thirdPlatforms.isEmpty()) {
				for (JThirdPlatFormInterface p : thirdPlatforms) {
					saveToken(context, p.getRomType(context), null);
				}
			} else {
				// 兼容在 init 之前去除旧缓存的情况
				if (romTypeMap != null) {
					for (Byte rom : romTypeMap.values()) {
						Sp.set(context, Key.ThirdPush_RegUpload(rom).set(false));
						Sp.set(context, Key.ThirdPush_RegID(rom).set(null));
					}
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * A null context falls back to the application context. Each adapter then asks for a token
	 * through requestToken.
	 */
	public void refreshTokens(Context context) {
		if (!PushEnabler.isEnabled()) {
			return;
		}
		if (context == null) {
			context = JPushConstants.mApplicationContext;
		}
		if (context == null) {
			Logger.e(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		init2(context);
		Logger.ii(StringDecoder.decode(""), StringDecoder.decode(""));
		for (JThirdPlatFormInterface p : thirdPlatforms) {
			requestToken(context, p, StringDecoder.decode(""));
		}
	}

	/**
	 * If the adapter already has a token, it goes through onTokenReceived. Otherwise an explicit
	 * broadcast is sent to PushReceiver in this package with the given action and the rom type, so
	 * the token can be requested again later.
	 */
	private void requestToken(Context context, JThirdPlatFormInterface p, String action) {
		Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + action);
		String token = p.getToken(context);
		if (!TextUtils.isEmpty(token)) {
			onTokenReceived(context, p.getRomType(context), token);
		} else {
			try {
				Intent intent = new Intent(context, PushReceiver.class);
				intent.setAction(action);
				Bundle data = new Bundle();
				data.putString(StringDecoder.decode(""), StringDecoder.decode(""));
				data.putByte(StringDecoder.decode(""), p.getRomType(context));
				intent.putExtras(data);
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
			} catch (Throwable e) {
				Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + action + StringDecoder.decode("") + e);
			}
		}
	}

	/**
	 * Unlike refreshTokens, this skips the enabled check and the null-context fallback.
	 */
	public void refreshTokensForced(Context context) {
		Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
		init2(context);
		for (JThirdPlatFormInterface p : thirdPlatforms) {
			requestToken(context, p, StringDecoder.decode(""));
		}
	}

	// The names the push API's action router calls (ActionHandler).
	public void enableThirdPush(Context context) {
		resumePush(context);
	}

	public void disableThirdPush(Context context) {
		stopPush(context);
	}

	public void handleMessage(Context context, Bundle bundle) {
		register(context, bundle);
	}

	public void onConnected(Context context) {
		refreshTokens(context);
	}

	public void onRegistered(Context context) {
		refreshTokensForced(context);
	}

	public void handleIntentExtras(Context context, Bundle bundle) {
		onTokenBundle(context, bundle);
	}

	public void onTokenReceived(Context context, String token, Bundle bundle) {
		// The token argument is ignored; the token is read from the bundle instead.
		onTokenBundle(context, bundle);
	}

	public void onAction(Context context, Bundle bundle) {
		reregister(context, bundle);
	}

	public void syncState(Context context) {
		clearAllNotifications(context);
	}

	public void resetState(Context context) {
		clearRegistration(context);
	}

	public void cancelNotification(Context context, int id) {
		clearNotification(context, id);
	}

	/**
	 * Returns null for null extras, and every caller skips null. Missing keys give notifyId 0 and
	 * romType -1.
	 */
	private PushMessage parseBundle(Bundle extras) {
		PushMessage message = null;
		if (extras != null) {
			message = new PushMessage();
			message.title = extras.getString(StringDecoder.decode(""));
			message.content = extras.getString(StringDecoder.decode(""));
			message.notifyId = extras.getInt(StringDecoder.decode(""), 0);
			message.romType = extras.getByte(StringDecoder.decode(""), (byte) -1);
		}
		Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + message);
		return message;
	}

	/**
	 * As a non-static inner class, each instance keeps a reference to the manager singleton.
	 */
	public class PushMessage {
		public int notifyId;
		public String title;
		public String content;
		public byte romType;

		@Override
		public String toString() {
			return StringDecoder.decode("") + content + '\'' + StringDecoder.decode("") + notifyId + StringDecoder.decode("") + title + '\'' + StringDecoder.decode("") + romType + '}';
		}
	}

}
