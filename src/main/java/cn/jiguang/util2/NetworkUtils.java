/*
 * Finds the carrier operator and classifies the active network, keeping results in two public
 * static strings. Once one holds a non-empty value, later calls return it without asking the
 * system again. getNetworkOperator queries telephony only when FeatureSwitch.isEnabled() and the
 * GeneralUtils rate limiter allow it, by default once per hour for its key. getNetworkTypeName
 * reads ConnectivityManager and maps mobile subtypes through getSubtypeName; parseNetworkTypeCode
 * turns that name into a number. getOperatorBySlot starts from the network type name and falls
 * back to a per-slot reflective query.
 */
package cn.jiguang.util2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.jiguang.config.FeatureSwitch;
import cn.jiguang.log3.Logger2;

import strings.runtime.decoder.StringDecoder;

public class NetworkUtils {

	/**
	 * Empty means not cached; nothing in this class clears a cached value.
	 */
	public static String operatorCache = "";
	public static String networkTypeCache = "";

	public static String getNetworkOperator(Context context) {

		if (!TextUtils.isEmpty(operatorCache)) {
			return operatorCache;
		}

		// When the limiter refuses, the current cache is returned even if empty. An empty answer
		// from the service leaves the cache empty, so another query is allowed once the window
		// passes.
		if (FeatureSwitch.isEnabled() && !GeneralUtils.isRateLimited(StringDecoder.decode(""))) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(StringDecoder.decode(""));
			try {
				// An exception leaves the cache unchanged.
				operatorCache = telephonyManager.getNetworkOperator();
			} catch (Exception ignored) {
			}
		}
		return operatorCache;
	}

	public static String getOperatorBySlot(Context context,int slotId) {
		// The slot query below runs only when this network type name is empty.
		String operator = getNetworkTypeName(context);
		Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + operator);

		if (TextUtils.isEmpty(operator)) {
			try {
				// The reflective result is cast to int. Ids 0 to 3 each pick a fixed label, and
				// any other id leaves operator unchanged. A null or non-integer result throws, and
				// that exception is ignored like any other.
				int operatorId = (int)Reflection.invokeStaticMethod(TelephonyManager.class,StringDecoder.decode(""),new Object[]{slotId},new Class[]{int.class});
				if(operatorId ==0){
					operator =StringDecoder.decode("");
				}else if(operatorId ==1){
					operator =StringDecoder.decode("");
				}else if(operatorId ==2){
					operator =StringDecoder.decode("");
				}else if(operatorId ==3){
					operator =StringDecoder.decode("");
				}
				Logger2.debug(StringDecoder.decode(""),StringDecoder.decode("") + operator);
			} catch (Exception ignored) {
			}
		}

		// Whatever path was taken, the caller gets this fixed fallback instead of an empty string.
		if (TextUtils.isEmpty(operator)) {
			operator = StringDecoder.decode("");
		}
		return operator;
	}

	public static String getNetworkTypeName(Context context) {
		if (!TextUtils.isEmpty(networkTypeCache)) {
			return networkTypeCache;
		}
		String type = StringDecoder.decode("");

		// A null context returns the default without caching it.
		if (context == null) {
			return type;
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(StringDecoder.decode(""));
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				// ConnectivityManager types: 1 is TYPE_WIFI and 0 is TYPE_MOBILE; any other type
				// keeps the default.
				if (ni.getType() == 1) {
					type = StringDecoder.decode("");
				} else if (ni.getType() == 0) {
					type = getSubtypeName(ni.getSubtype());
				}
			}
		} catch (Exception ignored) {
		}

		// The result is cached even when it is the default after an exception; when it is
		// non-empty, later calls return it unchanged.
		networkTypeCache = type;
		return type;
	}

	/**
	 * Groups TelephonyManager subtypes into labels, as the inline constant names show; 20 has a
	 * label of its own, and any unlisted subtype falls to the final return.
	 */
	private static String getSubtypeName(int subtype) {
		Logger2.verbose(StringDecoder.decode(""),StringDecoder.decode("") + subtype);
		switch (subtype) {
			case 4: // NETWORK_TYPE_CDMA
			case 7: // NETWORK_TYPE_1xRTT
			case 11: // NETWORK_TYPE_IDEN
			case 1: // NETWORK_TYPE_GPRS
			case 2: // NETWORK_TYPE_EDGE
				return StringDecoder.decode("");
			case 5: // NETWORK_TYPE_EVDO_0
			case 6: // NETWORK_TYPE_EVDO_A
			case 12: // NETWORK_TYPE_EVDO_B
			case 3: // NETWORK_TYPE_UMTS
			case 8: // NETWORK_TYPE_HSDPA
			case 9: // NETWORK_TYPE_HSUPA
			case 10: // NETWORK_TYPE_HSPA
			case 14: // NETWORK_TYPE_EHRPD
			case 15: // NETWORK_TYPE_HSPAP
				return StringDecoder.decode("");
			case 13: // NETWORK_TYPE_LTE
				return StringDecoder.decode("");
			case 20:
				return StringDecoder.decode("");
			case 18: // NETWORK_TYPE_IWLAN
			case 19: // NETWORK_TYPE_LTE_CA
				return StringDecoder.decode("");
			case 16: // NETWORK_TYPE_GSM
				return StringDecoder.decode("");
			case 17: // NETWORK_TYPE_TD_SCDMA
				return StringDecoder.decode("");
		}
		return StringDecoder.decode("");
	}


	/**
	 * Maps the active network type name to a numeric code (0 if unmatched).
	 */
	public static int getNetworkTypeCode(Context context) {
		String type = getNetworkTypeName(context);
		return parseNetworkTypeCode(type);
	}

	/**
	 * The five names are compared in order and the first match gives codes 1 to 5; empty or
	 * unmatched text gives 0.
	 */
	private static int parseNetworkTypeCode(String type) {
		if (!TextUtils.isEmpty(type)) {
			if (StringDecoder.decode("").equals(type)) {
				return 1;
			} else if (StringDecoder.decode("").equals(type)) {
				return 2;
			} else if (StringDecoder.decode("").equals(type)) {
				return 3;
			} else if (StringDecoder.decode("").equals(type)) {
				return 4;
			} else if (StringDecoder.decode("").equals(type)) {
				return 5;
			}
		}
		return 0;
	}

	/**
	 * Unlike getSubtypeName, only the CDMA family and LTE get their own labels here; GSM, UMTS,
	 * HSPA and all other types share the default.
	 */
	public static String getNetworkTypeLabel(int networkType) {
		Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + networkType);
		String networkTypeLabel = StringDecoder.decode("");
		switch (networkType) {
			case 4: // NETWORK_TYPE_CDMA
			case 7: // NETWORK_TYPE_1xRTT
			case 5: // NETWORK_TYPE_EVDO_0
			case 6: // NETWORK_TYPE_EVDO_A
			case 12: // NETWORK_TYPE_EVDO_B
			case 14: // NETWORK_TYPE_EHRPD
				networkTypeLabel = StringDecoder.decode("");
				break;
			case 13: // NETWORK_TYPE_LTE
				networkTypeLabel = StringDecoder.decode("");
				break;
			default:
				networkTypeLabel = StringDecoder.decode("");
				break;
		}
		Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + networkTypeLabel);
		return networkTypeLabel;
	}
}
