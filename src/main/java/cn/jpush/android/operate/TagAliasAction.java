/*
 * Builds, validates and sends tag, alias and property requests for a push client, then reports
 * results and errors back to the app as broadcasts. sendTagAliasAction packs the alias, tags,
 * sequence and type codes into a Bundle and hands it to a service through JCoreHelper.
 * handleActionBundle later unpacks that Bundle, applies the stop, rate-limit and server checks,
 * and builds JSON with one of the build methods. It then records the action with
 * PendingActionManager and sends it with sendAliasRequest or sendPropertiesRequest. Replies return
 * through dispatchReceipt. Every error is broadcast by sendErrorBroadcast with the caller's
 * sequence, and a static timestamp queue shared by all calls limits the request rate.
 */
package cn.jpush.android.operate;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.CallBackParams;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.cache.CacheUtils;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.SequenceGenerator;
import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.y.PacketEncoder;
import cn.jpush.android.util.TagAliasValidator;

import stringcrypt.stringcrypt.decode.StringDecoder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来处理tag,alias设置的类
 */

public class TagAliasAction {
	// 各接口调用时间，用于判断频繁调用
	private static ConcurrentLinkedQueue<Long> invokeTimes = new ConcurrentLinkedQueue<Long>(); // 10s内调用次数限制

	/**
	 * 检查接口调用频次
	 */
	private static int checkRateLimit(long now) {
	    // Returns 0 to allow the call, 1 if it comes too soon, or 2 if the clock moved backwards.
	    // The head is the oldest of the last 10 recorded calls. Example: 10 calls at 0..9000 ms
	    // and an 11th at 9500 gives a span of 9500, so the result is 1. An 11th at 10500 drops the
	    // head and is recorded.
	    if (invokeTimes.size() >= 10) {
	        long head = invokeTimes.element();
	        long timespan = now - head;
	        // A negative span means the current time is earlier than a recorded call, so the
	        // history is discarded rather than trusted.
	        if (timespan < 0) {
	            invokeTimes.clear();
	            return 2;
	        } else if (timespan <= 10 * 1000) {
	            return 1;
	        } else {
	            while (invokeTimes.size() >= 10) {
	                invokeTimes.poll();
	            }
	        }
	    }
	    // Only allowed calls are recorded; rejected calls return before this and do not count
	    // toward the limit.
	    invokeTimes.offer(now);
	    return 0;
	}
	/**
	 * 处理返回结果并回调
	 */
	public static long dispatchReceipt(Context context, String content,
			int protoType, long sequence, int error_code) {
		Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));

		try {
		    JSONObject object = null; 
			// For properties (protoType 3) the content is not parsed, so the passed sequence and
			// error code are kept. For other types the error code comes from the JSON, defaulting
			// to UNKNOWN_ERROR, and type 0 also takes the sequence from it.
			long rSequence = sequence;
			int rErrCode = error_code;
    		if (protoType != 3) {
				object = new JSONObject(content);
				rErrCode = object.optInt(StringDecoder.decode(""), JPushInterface.ErrorCode.UNKNOWN_ERROR);
				if (protoType == 0) {
					rSequence = object.optLong(StringDecoder.decode(""));
				}
    		}

			Intent newIntent = new Intent();
			// Type 0 gets an implicit broadcast with its own action. Other types target the app's
			// configured message receiver class when one is set. The extra then marks tag as 1,
			// properties as 3, and anything else as alias (2).
			if (protoType == 0) {
				newIntent.setAction(StringDecoder.decode(""));
			} else {
				String targetClass = JPushConstants.getMessageReceiverClass(context);
				if (!TextUtils.isEmpty(targetClass)) {
					Class<?> messageReceiverClass = Class.forName(targetClass);
					newIntent = new Intent(context, messageReceiverClass);
				}
				newIntent.setAction(StringDecoder.decode(""));
				if (protoType == 1) { // Tag
					newIntent.putExtra(StringDecoder.decode(""), 1);
				} else if (protoType == 3) { // Properties
					newIntent.putExtra(StringDecoder.decode(""), 3);
					// For properties the raw content string is forwarded as-is, for example the
					// unsupported keys passed in by buildPropertiesRequest.
					newIntent.putExtra(StringDecoder.decode(""), content);
				} else { // Alias
					newIntent.putExtra(StringDecoder.decode(""), 2);
				}
			}
			// Category and package both use the app's package name, so only this app's receivers
			// match.
			newIntent.addCategory(context.getPackageName());
			// 设置revices及其他flag
			newIntent.putExtra(StringDecoder.decode(""), protoType);
			newIntent.setPackage(context.getPackageName());
			// 设置返回的error_code和sequence
			newIntent.putExtra(StringDecoder.decode(""), rErrCode);
			newIntent.putExtra(StringDecoder.decode(""), rSequence);
			Intent callBackIntent;
			// Properties have no parsed body (object is null), so they use the body-less handler.
			// The manager may return null, in which case nothing is broadcast.
			if (protoType != 3) {
				callBackIntent = PendingActionManager.getInstance().handleResultWithBody(context, rSequence, rErrCode, object, newIntent);
			} else {
				callBackIntent = PendingActionManager.getInstance().handleResult(context, rSequence, rErrCode, newIntent);
			}
			if(callBackIntent != null) {
				// The permission is the package name plus a decoded suffix, so a receiver must
				// hold it to get the result.
				context.sendBroadcast(callBackIntent, context.getPackageName() + StringDecoder.decode(""));
			}
			return rSequence;
		} catch (Throwable t) {
			// Any failure here, such as malformed JSON or a receiver class that cannot be loaded,
			// is only logged, and -1 is returned instead of a sequence.
			Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + content);
		}
		return -1;
	}

	/**
	 * Alias Json 构建
	 */
	public static String buildAliasRequest(Context context, String alias, long sequence, int type) {
		// 添加type类型判断
		if (isSingleValueType(type)) {
			// Only action types 2, 3 and 5 are accepted. Other types are logged and end with the
			// UNKNOWN_ERROR broadcast below.
			try {
				JSONObject result = buildBaseJson(type);
				// Only action type 2 carries an alias value. Types 3 and 5 send the base JSON with
				// just the command name.
				if (isAliasOperation(2, type)) {
					if(TextUtils.isEmpty(alias)) {
						Logger.ee(StringDecoder.decode(""), StringDecoder.decode(""));
						sendErrorBroadcast(context, 2, JPushInterface.ErrorCode.NULL_TAGANDALIAS,sequence);
						return null;
					}
					// checkAlias has already broadcast its own error code on failure, so this
					// returns without a second broadcast.
					if (!checkAlias(context, 2, alias, sequence)) {
						return null;
					}
					result.put(StringDecoder.decode(""), alias);
				}
				String aliasJson = result.toString();
				Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + aliasJson);	
				if (!TextUtils.isEmpty(aliasJson)) {
					return aliasJson;
				} else {
					Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
					return null;
				}
			} catch (Throwable t) {
				// JSON errors fall through to the UNKNOWN_ERROR broadcast; the early returns above
				// skip it.
				Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t);
			}
		} else {
			Logger.e(StringDecoder.decode(""), StringDecoder.decode(""));
		} 
		sendErrorBroadcast(context, 2, JPushInterface.ErrorCode.UNKNOWN_ERROR, sequence);
		return null;
	}

	/**
	 * Tag Json 构建
	 */
	public static String buildTagsRequest(Context context, List<String> tags, long sequence,
	        int type, int guidePriority, int guideProportion) 
	{
		// Any non-zero action type is accepted here. Only actions 1, 2, 3 and 6 carry tag values;
		// others such as 4 and 5 send the base JSON.
		if (type != 0) {
			try {
				JSONObject result = buildBaseJson(type);
				if (isTagOperation(1, type)) { // tag类型
					if (tags != null && !tags.isEmpty()) {
						// Duplicates are removed before validation and joining, but the array
						// branch below still iterates the original list.
						Set<String> tagSet = new HashSet<String>(tags);
						if (!checkTags(context, 1, tagSet, sequence)) {
							return null;
						}
						String tagsAdd = joinTags(tagSet);
						// Type 1 selects the 5000-byte tag limit in checkMaxLength.
						boolean formatPassed = checkAliasLength(context, tagsAdd, sequence, 1);
						if (!formatPassed) {
							return null;
						}

						if (type == 6) {
							// joinTags returns null when every tag is malformed, which counts as
							// empty here.
							if(TextUtils.isEmpty(tagsAdd)) {
								Logger.ee(StringDecoder.decode(""), StringDecoder.decode(""));
								sendErrorBroadcast(context, 1, JPushInterface.ErrorCode.NULL_TAGANDALIAS, sequence);
								return null;
							}
							result.put(StringDecoder.decode(""), tagsAdd);
						} else {
							// Non-6 tag actions send a JSON array built from the caller's list in
							// its original order, including repeated entries.
							JSONArray array = new JSONArray();
							for (String tag : tags) {
								array.put(tag);
							}
							result.put(StringDecoder.decode(""), array);
						}
					} else {
						Logger.ee(StringDecoder.decode(""), StringDecoder.decode(""));
						sendErrorBroadcast(context, 1, JPushInterface.ErrorCode.NULL_TAGANDALIAS,sequence);
						return null;
					}
				}
				// 添加指导属性
				if (type == 5) {
					// handleActionBundle passes -1, which becomes 1.
					result.put(StringDecoder.decode(""), guideProportion == -1 ? 1: guideProportion);
				}
				String biggaroo = result.toString();
				Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + biggaroo);
				if (!TextUtils.isEmpty(biggaroo)) {
					return biggaroo;
				} else {
					Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
					return null;
				}
			} catch (Throwable t) {
				Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t);
			}
		} else {
			Logger.e(StringDecoder.decode(""), StringDecoder.decode(""));
		} 
		sendErrorBroadcast(context, 1, JPushInterface.ErrorCode.UNKNOWN_ERROR,sequence);
		return null;
	}
	
	// tag/alias 合并请求
	private static String buildTagAliasRequest(Context context, List<String> tags,
			String alias, long sequence) 
	{
		// A null tag list means tags are not being set. An empty list gives an empty set, which
		// joins to an empty string.
		Set<String> set = null;
		if (tags != null) {
			set = new HashSet<String>(tags);
		}
		// A null alias is skipped rather than validated; each check broadcasts under type 0 on
		// failure.
		if (alias != null && !checkAlias(context, 0, alias, sequence)) {
			return null;
		}
		if (set != null) {
			if (!checkTags(context, 0, set, sequence)) {
				return null;
			}
		}
		String tagsAdd = joinTags(set);
		// Type 0 selects the 7000-byte combined limit.
		boolean formatPassed = checkAliasLength(context, tagsAdd, sequence, 0);
		if (!formatPassed) {
			return null;
		}

		// Both can be null only when no alias was given and tags were either absent or all
		// malformed.
		if (tagsAdd == null && alias == null) {
			Logger.ee(StringDecoder.decode(""), StringDecoder.decode(""));
			sendErrorBroadcast(context, 0, JPushInterface.ErrorCode.NULL_TAGANDALIAS,sequence);
			return null;
		}
		Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + alias
				+ StringDecoder.decode("") + tagsAdd);
		try {
			JSONObject result = new JSONObject();
			result.put(StringDecoder.decode(""), StringDecoder.decode(""));
			if (alias != null) {
				result.put(StringDecoder.decode(""), alias);
			}
			// The tag key is written whenever a tag set existed, keyed on the set rather than the
			// joined string.
			if (set != null) {
				result.put(StringDecoder.decode(""), tagsAdd);
			}
			String biggaroo = result.toString();
			Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + biggaroo);
			if (!TextUtils.isEmpty(biggaroo)) {
				return biggaroo;
			} else {
				Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		} catch (Throwable t) {
			Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t);
			// Only an exception produces an UNKNOWN_ERROR broadcast here; the empty-string branch
			// just logs.
			sendErrorBroadcast(context, 0, JPushInterface.ErrorCode.UNKNOWN_ERROR,sequence);
		}

		return null;
	}
	
	/**
	 * Properties Json 构建
	 */
	public static String buildPropertiesRequest(Context context, Map<String, Object> pros,
			long sequence, int actionType) 
	{
		// Property requests accept action types 0, 1 and 2. A null map throws at isEmpty and ends
		// in the UNKNOWN_ERROR broadcast below.
		if (isTagsType(actionType)) {
			try {
				JSONObject result = new JSONObject();
				JSONObject other = new JSONObject();
				if (pros.isEmpty()) {
					Logger.ee(StringDecoder.decode(""), StringDecoder.decode(""));
					sendErrorBroadcast(context, 3, JPushInterface.ErrorCode.NULL_TAGANDALIAS,sequence);
					return null;
				}
				for (Map.Entry<String, Object> entry : pros.entrySet()) {
					String key = entry.getKey();
					// An empty key rejects the whole request, not only that entry.
					if (TextUtils.isEmpty(key)) {
						Logger.ee(StringDecoder.decode(""), StringDecoder.decode(""));
						sendErrorBroadcast(context, 3, JPushInterface.ErrorCode.NULL_TAGANDALIAS,sequence);
						return null;
					}
					Object value = entry.getValue();
					// Integer and Boolean values become their string form, and a Date becomes its
					// epoch milliseconds as a string, so Date(1500) becomes "1500". Strings pass
					// unchanged, and every other value type is collected in other.
					if (value instanceof Integer || value instanceof Boolean) {
						value = "" + value;
						result.put(key, value);
					} else if (value instanceof Date) {
						Date date = (Date) value;
						Long millis = Long.valueOf(date.getTime());
						value = "" + millis;
						result.put(key, value);
					} else if (value instanceof String) {
						result.put(key, value);
					} else {
						other.put(key, value);
					}
				}
				String otherKeys = other.toString();
				// If other holds any entry, the unsupported keys are reported through
				// dispatchReceipt as a properties reply with ERROR_CODE_PROPERTY_ERROR, and no
				// request is built.
				if (!TextUtils.isEmpty(otherKeys) && !otherKeys.equals(StringDecoder.decode(""))) {
					dispatchReceipt(context, otherKeys, 3, sequence, JPushInterface.ErrorCode.ERROR_CODE_PROPERTY_ERROR);
					return null;
				}
				if (!TextUtils.isEmpty(result.toString())) {
					return result.toString();
				} else {
					Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
					return null;
				}
			} catch (Throwable t) {
				Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t);
			}
		} else {
			Logger.e(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		sendErrorBroadcast(context, 3, JPushInterface.ErrorCode.UNKNOWN_ERROR,sequence);
		return null;
	}

	// 过滤合法的Tag
	public static Set<String> filterValidTags(Set<String> tags) {
		// A null set returns null, and an empty set returns the same instance.
		if (tags == null) {
			return null;
		} else if (tags.isEmpty()) {
			return tags;
		}
		
		// LinkedHashSet keeps iteration order. Malformed tags are logged and skipped, and
		// collection stops after 1000 valid tags, so 1005 valid inputs keep the first 1000
		// reached.
		Set<String> validTags = new LinkedHashSet<String>();
		int count = 0;
		for (String tag : tags) {
			if (TextUtils.isEmpty(tag) || !TagAliasValidator.isWellFormed(tag)) {
			    Logger.ee(StringDecoder.decode(""), StringDecoder.decode("") + tag);
				continue;
			}
			validTags.add(tag);
			count++;

			if (count >= 1000) {
				Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
				break;
			}
		}

		return validTags;
	}
	
	private static JSONObject buildBaseJson(int actionType)
			throws JSONException {
		// Each tag and alias request starts with a fixed decoded field and the command name for
		// its action type.
		JSONObject result = new JSONObject();
		result.put(StringDecoder.decode(""), StringDecoder.decode(""));
		result.put(StringDecoder.decode(""), getCommandName(actionType));
		return result;
	}
	
	/**
	 * 校验错误信息----返回给用户
	 */
	public static void sendErrorBroadcast(Context context, int protoType, int code, long sequence) {
		// The intent is laid out like the one in dispatchReceipt, so success and error results
		// reach the same receivers with the same extras.
		try {
			Intent intent = new Intent();
			intent.addCategory(context.getPackageName());
			intent.setPackage(context.getPackageName());

			if (protoType == 0) {
				intent.setAction(StringDecoder.decode(""));
			} else {
				intent.setAction(StringDecoder.decode(""));
				String logName = JPushConstants.getMessageReceiverClass(context);
				// For non-zero types the receiver class must be loadable. If the name is absent or
				// unknown, the exception is caught and only logged, and no broadcast is sent.
				Class<?> messageReceiverClass = Class.forName(logName);
				intent.setClass(context, messageReceiverClass);
				if (protoType == 1) {
					intent.putExtra(StringDecoder.decode(""), 1);
				} else if (protoType == 3) {
					intent.putExtra(StringDecoder.decode(""), 3);
				} else {
					intent.putExtra(StringDecoder.decode(""), 2);
				}
			}
			intent.putExtra(StringDecoder.decode(""), code);
			intent.putExtra(StringDecoder.decode(""), sequence);
			// Error broadcasts use the same package-plus-suffix permission as successful results.
			context.sendBroadcast(intent, context.getPackageName() + StringDecoder.decode(""));
		} catch (Throwable t) {
			Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
		}
	}

	/**
	 * 实际请求消息分发--发送至服务端
	 * 
	 * @param protoType 0: tag/alias 合并; 1: tag; 2: alias
	 */
	public static void sendAliasRequest(Context context, int protoType, long sequence, String jsonString) {
		Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + jsonString);
		// A null string only logs, so handleActionBundle can call this even after a failed build.
		if (jsonString != null) {
			// CMD
			int cmd;
			// Command mapping: 0 gives 10, 1 gives 28, and anything else, meaning alias, gives 29.
			if (protoType == 0) {
				cmd = 10;
			} else if (protoType == 1) {
				cmd = 28;
			} else {
				cmd = 29;
			}

			// StrategyType
			int st;
			// Strategy mapping: 0 gives 4, 1 gives 1, and anything else gives 2.
			if (protoType == 0) {
				st = 4;
			} else if (protoType == 1) {
				st = 1;
			} else {
				st = 2;
			}

			// The packet wraps the app key, command and JSON. It is sent with the request's
			// sequence so the reply can be matched.
			byte[] content = PacketEncoder.buildConditionalPacket(JCoreHelper.getAppKey(context), cmd, jsonString);
			JCoreHelper.sendRequest(context, StringDecoder.decode(""), cmd, st, sequence, 20000L, content);
		} else {
			Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
		}
	}
	
	/**
	 * 属性--发送给服务器
	 */
	private static void sendPropertiesRequest(Context context, long sequence, String jsonString,
			int actionType) 
	{
		Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + jsonString
				+ StringDecoder.decode("") + actionType);
		if (jsonString != null) {
			// Properties always use command 38 and strategy 0, with the action type encoded into
			// the packet itself.
			int cmd = 38;
			byte[] content = PacketEncoder.buildStringPacket(actionType, jsonString);
			JCoreHelper.sendRequest(context, StringDecoder.decode(""), cmd, 0, sequence, 20000L, content);
		} else {
			Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
		}
	}

	/**
	 * 处理Action动作
	 */
	public static void handleActionBundle(Context context, Bundle bundle) {
		// These keys mirror those written by sendTagAliasAction, which stores both type codes as
		// strings.
		String alias = bundle.getString(StringDecoder.decode(""));
		ArrayList<String> tags = bundle.getStringArrayList(StringDecoder.decode(""));
		CallBackParams params = (CallBackParams) bundle
				.getSerializable(StringDecoder.decode(""));

		long sequence = bundle.getLong(StringDecoder.decode(""), 0);
		int cProtoType = 0;
		try {
			// If parsing fails, an error is broadcast but execution continues with type 0. The
			// same applies to the action type below.
			cProtoType = Integer.parseInt(bundle.getString(StringDecoder.decode("")));
		} catch (Throwable t) {
			Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t);
		    sendErrorBroadcast(context, cProtoType, JPushInterface.ErrorCode.UNKNOWN_ERROR, sequence);
		}

		int cActionType = 0;
		try {
		    cActionType = Integer.parseInt(bundle.getString(StringDecoder.decode("")));
		} catch (Throwable t) {
			Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t);
			sendErrorBroadcast(context, cProtoType, JPushInterface.ErrorCode.UNKNOWN_ERROR, sequence);
		}

		// 推送被停止
		if (CacheUtils.isPushStopped(context)) {
			sendErrorBroadcast(context, cProtoType, JPushInterface.ErrorCode.PUSH_STOPED,sequence);
			return;
		}

        // 接口调用频繁
        int err = checkRateLimit(System.currentTimeMillis());
        // A result of 1 maps to INVOKE_TOO_SOON and a result of 2 to INCORRECT_TIME.
        if (err != 0) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(err == 1 ? "" : ""));
            sendErrorBroadcast(context, cProtoType, err == 1 ? JPushInterface.ErrorCode.INVOKE_TOO_SOON : JPushInterface.ErrorCode.INCORRECT_TIME,sequence);
            return;
        }
        
		// 服务不可用
		if (PendingActionManager.getInstance().rejectIfServerUnavailable(context, cProtoType, sequence)) {
			sendErrorBroadcast(context, cProtoType, JPushInterface.ErrorCode.ERROR_CODE_SERVER_UNAVAILABLE, sequence);
			return;
		}
		
		// An unknown protocol type leaves the request null, which the senders only log.
		String jsonRequest = null;
		if (cProtoType == 0) { // Tags and Alias
			Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
			jsonRequest = buildTagAliasRequest(context, tags, alias, sequence);
		} else if (cProtoType == 1) { // Tag
			jsonRequest = buildTagsRequest(context, tags, sequence, cActionType, -1, -1);
		} else if (cProtoType == 2) { // Alias
			jsonRequest = buildAliasRequest(context, alias, sequence, cActionType);
		} else if (cProtoType == 3) {
			jsonRequest = buildPropertiesRequest(context, params != null ? params.pros : null, sequence,
					cActionType);
		}

		Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + jsonRequest);

		if (jsonRequest != null) {
			// Tag and alias requests allow one pending action per type. The action is recorded
			// under its sequence together with the tags and alias; combined type 0 records
			// nothing.
			if (cProtoType == 1 || cProtoType == 2) {
				boolean allow = PendingActionManager.getInstance().noPendingOfType(cProtoType);
				if (!allow) {
					Logger.w(StringDecoder.decode(""), (cProtoType == 1 ? StringDecoder.decode("") : StringDecoder.decode("")) + StringDecoder.decode(""));
					sendErrorBroadcast(context, cProtoType, cProtoType == 1 ? JPushInterface.ErrorCode.ERROR_CODE_TAG_OPERATORING : JPushInterface.ErrorCode.ERROR_CODE_ALIAS_OPERATORING, sequence);
					return;
				}
				PendingActionManager.getInstance().addAction(cProtoType, cActionType, sequence, tags, alias, null);
			}
			// Properties follow the same one-pending rule and record the property map as well.
			if (jsonRequest != null && cProtoType == 3) {
				boolean allow = PendingActionManager.getInstance().noPendingOfType(cProtoType);
				if (!allow) {
					Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
					sendErrorBroadcast(context, cProtoType, JPushInterface.ErrorCode.ERROR_CODE_PROPERTIES_OPERATORING,sequence);
					return;
				}
				PendingActionManager.getInstance().addAction(cProtoType, cActionType, sequence, tags, alias, params.pros);
			}
		}

		// This is reached even when the request is null or was rejected by validation; both
		// senders ignore a null request apart from logging.
		if (cProtoType == 3) {
			sendPropertiesRequest(context, sequence, jsonRequest, cActionType);
		} else {
			sendAliasRequest(context, cProtoType, sequence, jsonRequest);
		}
	}

	/**
	 * 为调用提供的入口(目前发送至JCORE)
	 */
	public static void sendTagAliasAction(Context context, String alias, Set<String> tags,
	        CallBackParams params) {
		// One sequence ties together the stored callback, the request, and any result or error
		// broadcast.
		long sequence = SequenceGenerator.nextSequence();

		// 保存回调参数
		if (params != null) {
			// The callback is stored before anything is sent, so even an immediate error broadcast
			// has a callback registered under its sequence.
			cn.jpush.android.aa.TagAliasCallbackManager.getInstance().addCallback(context, sequence, params);
		}

		if (!(context instanceof Application)) {
			// Calls made with an Activity or other context continue with the application context.
			context = context.getApplicationContext();
		}
		
		// 如果 protoType == 0 则注册接收返回的广播
		if (params != null && params.protoType == 0) {
			// A dynamic receiver is registered only for the combined type, because dispatchReceipt
			// sends type 0 replies as implicit broadcasts rather than to the message receiver
			// class.
			cn.jpush.android.aa.TagAliasCallbackManager.getInstance().registerReceiver(context);
		}

		Bundle bundle = new Bundle();
		bundle.putString(StringDecoder.decode(""), alias);
		ArrayList<String> list = null;
		if (tags != null) {
			// The set is copied into a list for the Bundle; null tags leave the list null.
			list = new ArrayList<String>(tags);
		}
		bundle.putStringArrayList(StringDecoder.decode(""), list);
		if (params != null && params.protoType == 3 && params.pros != null) {
			// Params are serialized only for property requests with a non-null map, so
			// handleActionBundle sees null params in every other case.
			bundle.putSerializable(StringDecoder.decode(""), params);
		}
		bundle.putLong(StringDecoder.decode(""), sequence);
		// With no params, both type codes default to 0, making this a combined tag and alias
		// request.
		bundle.putString(StringDecoder.decode(""), (params != null ? params.protoType : 0) + "");
		bundle.putString(StringDecoder.decode(""), (params != null ? params.action : 0) + "");

		Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + bundle);

		JCoreHelper.runActionWithService(context, StringDecoder.decode(""), StringDecoder.decode(""), bundle);
	}
	
	private static boolean isTagOperation(int protoType, int actionType) {
		// Protocol type 1 with action 1, 2, 3 or 6 is the only case whose request carries tag
		// values.
		return protoType == 1
				&& (actionType == 1
					|| actionType == 2
					|| actionType == 3
					|| actionType == 6);
	}
	
	public static String joinTags(Set<String> set) {
		// A null set returns null, and an empty set returns an empty string.
		if (set == null) {
			return null;
		} else if (set.isEmpty()) {
			return "";
		}

		// The result starts as null, so a non-empty set whose tags are all malformed also returns
		// null rather than an empty string.
		String result = null;
		int count = 0;
		for (String tag : set) {
			if (!TextUtils.isEmpty(tag) && TagAliasValidator.isWellFormed(tag)) {
				if (result != null) {
					result = result + StringDecoder.decode("") + tag;
				} else {
					result = tag;
				}
				count++;
			} else {
				Logger.ee(StringDecoder.decode(""), StringDecoder.decode("") + tag);
				continue;
			}

			// At most 1000 well-formed tags are joined, with malformed ones skipped and not
			// counted.
			if (count >= 1000) {
				break;
			}
		}

		return result;
	}

	private static boolean isAliasOperation(int protoType, int actionType) {
		// True only for protocol 2 with action 2, the one alias action that sends an alias value.
		return protoType == 2
				&& actionType == 2;
	}
	
	private static boolean checkAlias(Context context, int type, String alias, long sequence) {
		// Any non-zero validator code is broadcast as the error code itself and makes the check
		// fail.
		int code = TagAliasValidator.validateAlias(alias);
		if (code != 0) {
			Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + alias
					+ StringDecoder.decode(""));
			sendErrorBroadcast(context, type, code,sequence);
			return false;
		}
		return true;
	}
	
	private static boolean checkTags(Context context, int type, Set<String> tags, long sequence) {
		// The tag check mirrors checkAlias, broadcasting the validator's code under the given
		// protocol type.
		int tagCheck = TagAliasValidator.validateTags(tags);
		if (tagCheck != 0) {
			Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
			sendErrorBroadcast(context, type, tagCheck,sequence);
			return false;
		}
		return true;
	}

	/**
	 * 字节长度校验：tag 最大 5000，tag/alias 合并最大 7000
	 */
	private static boolean checkMaxLength(String content, boolean isTag) {
		// Length is counted in bytes from getBytes(), so multi-byte characters count more than
		// one. Example: 5000 ASCII characters pass the tag limit and 5001 fail.
		boolean empty = TextUtils.isEmpty(content);
		int length;
		if (!empty) {
			length = content.getBytes().length + 0;
		} else {
			length = 0;
		}
		Logger.v(StringDecoder.decode(""), StringDecoder.decode("") + length);
		return isTag ? length <= 5000 : length <= 7000;
	}
	
	private static boolean checkAliasLength(Context context, String tagsAdd,
			long sequence, int type) {
		if (tagsAdd != null) {
			// Every match of a decoded pattern is removed before measuring. A non-zero type uses
			// the 5000-byte limit, and type 0 uses 7000.
			String t = tagsAdd.replaceAll(StringDecoder.decode(""), "");
			if (!checkMaxLength(t, type != 0)) {
				sendErrorBroadcast(context, type, JPushInterface.ErrorCode.TOO_LONG_TAGALIAS,sequence);
				Logger.ww(StringDecoder.decode(""), StringDecoder.decode("")
						+ (type != 0 ? 5000 : 7000) + StringDecoder.decode(""));
				return false;
			}
		}
		return true;
	}

	/**
	 * 单值特殊判断
	 */
	private static boolean isSingleValueType(int type) {
		// Action types 2, 3 and 5 are the ones buildAliasRequest accepts.
		return type == 2 || type == 3 || type == 5;
	}
	
	/**
	 * 属性操作类型判断
	 */
	private static boolean isTagsType(int type) {
		// Action types 0, 1 and 2 are the ones buildPropertiesRequest accepts.
		return type == 0 || type == 1 || type == 2;
	}

	/**
	 * 根据操作类型获取命令名，未知类型返回 null
	 */
	private static String getCommandName(int type) {
		String tempName = null;
		// Action types 1 to 6 each map to a decoded command name; any other type yields null.
		switch (type) {
		case 1:
			tempName = "";
			break;
		case 2:
			tempName = "";
			break;
		case 3:
			tempName = "";
			break;
		case 4:
			tempName = "";
			break;
		case 5:
			tempName = "";
			break;
		case 6:
			tempName = "";
			break;
		default:
			tempName = null;
		}
		if (tempName != null) {
			return StringDecoder.decode(tempName);
		} else {
			return null;
		}
	}
}
