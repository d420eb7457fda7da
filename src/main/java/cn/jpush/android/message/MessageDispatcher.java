/*
 * Takes push packets from the connection layer, acknowledges them, checks that they belong to this
 * app and hands each one to the app. processCommand acknowledges a packet, splits its text into
 * package, app key and content, filters by type and calls dispatchMessage. dispatchMessage drops
 * skipped, already-cached or cancelled messages, then takes the location path, the rich dispatch
 * path or handleMessage. handleMessage routes to sendToReceiver, to a shown notification, or to
 * both.
 */
package cn.jpush.android.message;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.cache.CacheUtils;
import cn.jpush.android.channel.NotificationHelper;
import cn.jpush.android.channel.NotificationRecords;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.ReportHelper;
import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.location.LocationInfo;
import cn.jpush.android.location.LocationManager2;
import cn.jpush.android.operate.TagAliasAction;
import cn.jpush.android.y.DataResponse;
import cn.jpush.android.y.PacketEncoder;
import cn.jpush.android.util.AppUtils;

import encoded.strings.decoder.StringDecoder;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Locale;

import org.json.JSONObject;

public class MessageDispatcher {
	/**
	 * Reads intent extras into a CustomMessage, taking four fields from the JSON content and
	 * defaulting each missing one to an empty string. A failure is logged and whatever was filled
	 * so far is returned; if the failure comes before construction, the result is null.
	 */
	public static CustomMessage buildCustomMessage(Intent intent) {
		CustomMessage res = null;
		try {
			String msgId = intent.getStringExtra(StringDecoder.decode(""));
			res = new CustomMessage();
			res.messageId = msgId;
			res.appId = intent.getStringExtra(StringDecoder.decode(""));
			res.senderId = intent.getStringExtra(StringDecoder.decode(""));
			String content = intent.getStringExtra(StringDecoder.decode(""));
			if (content != null) {
				JSONObject json = new JSONObject(content);
				res.message = json.optString(StringDecoder.decode(""), "");
				res.contentType = json.optString(StringDecoder.decode(""), "");
				res.title = json.optString(StringDecoder.decode(""), "");
				res.extra = json.optString(StringDecoder.decode(""), "");
			}
			if(JPushConstants.SDK_VERSION_CODE >= 387){
				res.platform = intent.getByteExtra(StringDecoder.decode(""), (byte)0);
			}
			PushMessage.putCache(msgId, intent.getStringExtra(StringDecoder.decode("")));
		} catch (Throwable e) {
			Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
		}
		
		return res;
	}
	
	/**
	 * Parses a nested object of the raw JSON into a LocationInfo carrying the message as payload;
	 * a parse failure yields null, which sends dispatchMessage down the normal path.
	 */
	private static LocationInfo buildNotification(PushMessage pushMessage) {
		LocationInfo res = null;
		try {
			JSONObject json = new JSONObject(pushMessage.rawJson);
			JSONObject map = json.optJSONObject(StringDecoder.decode(""));
			res = LocationInfo.fromJson(map);
			if (res != null)
				res.payload = pushMessage;
		} catch (Throwable ignored) {
		}
		return res;
	}
	
	/**
	 * Acknowledges a packet: the type is narrowed to a byte command and packed with the sequence
	 * number and reply body, the packet is sent with rid, and the sequence is reported with code
	 * 1108.
	 */
	private static void sendRawData(Context context, int cmd, long seq, long rid, String rawData) {
		byte[] data = PacketEncoder.buildPacket(0, (byte) cmd, seq, rawData);
		JCoreHelper.sendData(context, StringDecoder.decode(""), 4, 3, rid, data);
		ReportHelper.report("" + seq, 1108, context);
	}

	/** 接收到推送下来的通知或自定义消息; **/
	public static void dispatchMessage(Context context, int msgType,
                                       String rawData, String inputPkn, String inputAppKey, long rid, byte platform) {
		if (!inputPkn.equals(context.getPackageName())) {
			Logger.e(StringDecoder.decode(""), StringDecoder.decode("")
					+ inputPkn + StringDecoder.decode("") + context.getPackageName());
			return;
		}
		Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + rid);
		PushMessage pushMessage = PushMessage.buildFromPayload(rawData, inputPkn,
				inputAppKey, rid);
		if (pushMessage == null) {
			return;
		}

		//跳过不需要处理的通知
		if (isSkipped(msgType, pushMessage)) {
			// Returning before the MessageCache call leaves this message unrecorded, so a later
			// copy is checked again.
			Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + msgType);
			return;
		}
		//过滤已经处理过的消息
		if (MessageCache.addToCache(context, pushMessage.asWrapper()))
			return;
		// This check runs after the message was added to MessageCache, so a cancelled message
		// still counts as seen and a resend is dropped.
		if (NotificationRecords.removeMatchedCancel(context, pushMessage.msgId, pushMessage.notifyTag)) {
			return;
		}
		// processCommand always passes 0, which keeps the PushMessage's own platform.
		if(platform != 0){
			pushMessage.platform = platform;
		}
		pushMessage.msgIndex = msgType;
		LocationInfo info = buildNotification(pushMessage);
		// A location with a non-empty address is reported to LocationManager2 and the message goes
		// no further.
		if (info != null && !TextUtils.isEmpty(info.address)) {
			LocationManager2.getInstance(context).report(info);
			return;
		}

		PushMessage outmsg = PushMessage.restoreFromRaw(context, pushMessage);
		if(outmsg != null){
			Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
			outmsg.msgIndex = msgType;
			outmsg.richInterval = msgType;
			cn.jpush.android.dispatch.MessageDispatcher.getInstance().dispatch(context, pushMessage);
		}else {
			handleMessage(context, pushMessage);
		}

	}

	/**
	 * Stores the delivery bits in sendVersion: bit 2 sends to the receiver and bit 1 shows a
	 * notification. A sub-task with render type 4 gets 3 (both), any other sub-task gets 1, and a
	 * non-sub-task gets 2.
	 */
	public static void handleMessage(Context context, PushMessage msg){
		Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + msg.sendVersion);
		int mode;
		if (msg.isSubTask) {
			if (msg.renderType == 4) {
				mode = 3;
			} else {
				mode = 1;
			}
		} else {
			mode = 2;
		}
		msg.sendVersion = mode;
		if ((mode & 2) != 0) {
			Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
			// With both subject and footer empty the receiver step is skipped, but bit 1 is still
			// checked below.
			if(TextUtils.isEmpty(msg.subject) && TextUtils.isEmpty(msg.footer)) {
				Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
			} else {
				sendToReceiver(context, msg);
			}
		}
		// 消息到达应用也显示一次
		if ((msg.sendVersion & 1) != 0) {
			Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
			// Blocked notifications and silent time both stop here; only silent time is reported
			// (code 986), and by then restoreState has already run.
			if (CacheUtils.isNotificationBlocked(context)) {
				Logger.i(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}
			msg.restoreState(context);
			if (NotificationHelper.isInSilentTime(context)) {
				ReportHelper.report(msg.msgId, 986, context);
				Logger.ii(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}
			NotificationRecords.recordShown(context, msg.msgId);
			NotificationHelper.showNotification(context, msg);
		}
	}
	
	/**
	 * The acknowledgement goes out before parsing, so packets later rejected for package, app key
	 * or type are still acknowledged.
	 */
	public static void processCommand(Context context, DataResponse data) {
		String replyBody = PushMessage.parseBodyContent(data.getText());

		MessageDispatcher.sendRawData(context, data.getType(), data.getSequence(),  data.getRid(),
				replyBody);

		long seq = data.getSequence();
		int type = data.getType();
		String line = data.getText();

		Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + type + StringDecoder.decode("") + seq
				+ StringDecoder.decode("") + replyBody);
		Logger.v(StringDecoder.decode(""), StringDecoder.decode("") + line );
		Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + line.getBytes().length);

		LineNumberReader lnr = new LineNumberReader(new StringReader(line));
		try {
			String pkg = lnr.readLine();
			String appKey = lnr.readLine();

			if (pkg == null) {
				Logger.e(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}

			if (appKey == null) {
				Logger.e(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}

			// content starts after the two header lines and their line breaks
			int len = pkg.length() + appKey.length() + 2;
			// Example: a 3-character package and a 5-character key give len 10, so the content
			// starts at index 10; a text of 11 or fewer characters is dropped.
			if (line.length() <= len + 1) {
				Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}

			String content = line.substring(len);

			if (!appKey.equals(JCoreHelper.getAppKey(context))) {
				Logger.e(StringDecoder.decode(""),
						StringDecoder.decode("")
								+ appKey
								+ StringDecoder.decode("")
								+ JCoreHelper.getAppKey(context));
				return;
			}

			Logger.v(StringDecoder.decode(""), StringDecoder.decode("") 
					+ pkg + StringDecoder.decode("") 
					+ appKey + StringDecoder.decode("") 
					+ content + StringDecoder.decode("") 
					+ content.length() );
			// Types 0 and 2 pass; type 20 is a receipt for TagAliasAction; types 100, 101, 103 and
			// 104 fall through to dispatchMessage; any other type is dropped.
			if (type != 2 && type != 0) {
				if (type == 20) {
					TagAliasAction.dispatchReceipt(context, content, 0, -1L, -1);
					return;
				}
				if (type == 100
						|| type == 101
						|| type == 103
						|| type == 104) {
				} else {
					Logger.d(StringDecoder.decode(""),
							StringDecoder.decode("")
									+ type);
					return;
				}
			}
			dispatchMessage(context, type, content, pkg, appKey, seq, (byte)0);
		} catch (Throwable t) {
			Logger.e(StringDecoder.decode(""), StringDecoder.decode(""), t);
		}
	}

	/**
	 * Only type 0 can be skipped: a string from a nested object of the raw JSON is compared with a
	 * fixed value, and a missing object or a parse failure leaves it empty.
	 */
	public static boolean isSkipped(int msgType, PushMessage pushMessage){
		String channel = "";
		if(pushMessage == null){
			return false;
		}
		if(msgType != 0){
			return false;
		}
		try {
			JSONObject json = new JSONObject(pushMessage.rawJson);
			JSONObject extras = json.optJSONObject(StringDecoder.decode(""));
			if(extras != null){
				channel = extras.optString(StringDecoder.decode(""), "");
			}
		} catch (Throwable t){

		}
		return TextUtils.equals(channel, StringDecoder.decode(""));
	}
	
	/**
	 * Delivers to a configured receiver class or as a package-restricted broadcast, then reports
	 * code 1106, using the platform-aware report when platform is non-zero. Any failure, including
	 * an unknown class, is logged and skips the report.
	 */
	public static void sendToReceiver(Context context, PushMessage pushMessage) {
		try {
		    String receiver = JPushConstants.getMessageReceiverClass(context);
			if (!TextUtils.isEmpty(receiver)) {
				// 使用自定义receiver接收消息
				Intent intent = new Intent(context, Class.forName(receiver));
				intent.setAction(AppUtils.buildPackagePath(context, StringDecoder.decode("")));
				
				intent.putExtra(StringDecoder.decode(""), pushMessage.rawJson);
				intent.putExtra(StringDecoder.decode(""), pushMessage.msgId);
				intent.putExtra(StringDecoder.decode(""), pushMessage.appId);
				intent.putExtra(StringDecoder.decode(""), pushMessage.appKey);
				intent.putExtra(StringDecoder.decode(""), pushMessage.platform);
				intent.putExtra(StringDecoder.decode(""), pushMessage.decodedBody);
				// With a receiver instance, nothing is broadcast; buildCustomMessage reads back
				// the extras just set and onMessage is called directly.
				if(JPushConstants.getPushMessageReceiver(context) != null){
					JPushConstants.getPushMessageReceiver(context).onMessage(context, buildCustomMessage(intent));
				}else {
					context.sendBroadcast(intent);
				}
			} else {
				Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
				Intent intent = new Intent(StringDecoder.decode(""));
				intent.putExtra(StringDecoder.decode(""), pushMessage.appKey);
				intent.putExtra(StringDecoder.decode(""), pushMessage.subject);
				intent.putExtra(StringDecoder.decode(""), pushMessage.summary);
				intent.putExtra(StringDecoder.decode(""), pushMessage.detail);
				intent.putExtra(StringDecoder.decode(""), pushMessage.footer);
				intent.putExtra(StringDecoder.decode(""), pushMessage.msgId);
                if(JPushConstants.SDK_VERSION_CODE >= 387){
                    intent.putExtra(StringDecoder.decode(""), pushMessage.platform);
                }
				intent.addCategory(pushMessage.appId);
				intent.setPackage(context.getPackageName());
				// The broadcast carries appId as its category and requires a permission whose name
				// is formatted from appId.
				context.sendBroadcast(intent, String.format(Locale.ENGLISH, StringDecoder.decode(""), pushMessage.appId));

				Logger.i(StringDecoder.decode(""), StringDecoder.decode("")
						+ String.format(Locale.ENGLISH, StringDecoder.decode(""), pushMessage.appId));
			}
			if(pushMessage.platform != 0){
				ReportHelper.reportWithPlatform(pushMessage.msgId, "", pushMessage.platform, 1106, context);
			}else {
				ReportHelper.report(pushMessage.msgId, 1106, context);
			}
		} catch (Throwable t) {
			Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
		}
	}
	
}
