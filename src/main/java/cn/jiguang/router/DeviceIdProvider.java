/*
 * Resolves and caches the app's identity values: the app key, the channel, and the version name
 * and code. It also checks the app key's length and the app's permissions. Each getter fills a
 * static cache on its first successful lookup. A failure is swallowed and leaves the cache null or
 * empty, so a later call tries again. getAppKey prefers JConstants.APP_KEY and otherwise falls
 * back to loadAppKey, which reads manifest meta-data. checkPermissions loads the channel first,
 * fails on the first required permission that is not granted, and only logs warnings for the
 * optional and extra lists.
 */
package cn.jiguang.router;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import cn.jiguang.util2.DeviceInfo;
import cn.jiguang.util2.StringUtils2;
import cn.jiguang.internal.JConstants;

import textguard.runtime.decoder.StringDecoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import cn.jiguang.log.Logger;
import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.startup.SdkBootstrap;

public class DeviceIdProvider
{
	/**
	 * Remains null while the package info lookup fails, so every call retries until one succeeds.
	 */
	private static Pair<String, Long> versionInfo = null;
	private static String cachedChannel = null;
	private static String cachedAppKey = "";
	/**
	 * Set to false only when reading JConstants.APP_KEY throws; from then on getAppKey skips the
	 * constant and goes to loadAppKey.
	 */
	private static Boolean appKeyValid = null;
	/**
	 * Every entry must be granted for checkPermissions to pass; the receiver permission is
	 * appended at runtime.
	 */
	private static final ArrayList<String> sdkPermissions = new ArrayList();
	/**
	 * These entries and those in extraPermissions are only checked as requested in the manifest,
	 * and a missing one yields a warning, not a failure.
	 */
	private static final ArrayList<String> optionalPermissions = new ArrayList();
	private static final ArrayList<String> extraPermissions;

	static
	{
		sdkPermissions.add(StringDecoder.decode(""));
		sdkPermissions.add(StringDecoder.decode(""));

		optionalPermissions.add(StringDecoder.decode(""));
		optionalPermissions.add(StringDecoder.decode(""));
		optionalPermissions.add(StringDecoder.decode(""));
		optionalPermissions.add(StringDecoder.decode(""));

		extraPermissions = new ArrayList();
		extraPermissions.add(StringDecoder.decode(""));
		extraPermissions.add(StringDecoder.decode(""));
		extraPermissions.add(StringDecoder.decode(""));
		extraPermissions.add(StringDecoder.decode(""));
	}

	private static long legacyVersionCode(PackageInfo info)
	{
		return info.versionCode;
	}

	public static long versionCodeOf(PackageInfo info)
	{
		// From API 28 the long version code is used; earlier releases return the int versionCode
		// widened to long.
		if (Build.VERSION.SDK_INT >= 28)
		{

			return info.getLongVersionCode();
		}
		return legacyVersionCode(info);
	}

	public static String getAppKey(Context context)
	{
		try
		{
			// The constant wins only while appKeyValid is still null and the constant is
			// non-empty.
			if ((appKeyValid == null) && (!TextUtils.isEmpty(JConstants.APP_KEY)))
			{
				return JConstants.APP_KEY;
			}
		}
		catch (Throwable th)
		{
			appKeyValid = Boolean.valueOf(false);
		}
		return loadAppKey(context);
	}

	public static String getMetaString(Bundle appMetaData, String key)
	{
		if (appMetaData == null)
		{
			return null;
		}
		Object obj = appMetaData.get(key);
		if (obj == null)
		{
			return null;
		}
		return obj.toString();
	}

	public static Bundle getBundle(Bundle bundle, String key)
	{
		return bundle.getBundle(key);
	}

	public static void setChannel(Context context, String channel)
	{
		cachedChannel = channel;
		// The value is cached and persisted; the trailing getChannel call then returns the cache
		// without any lookup, unless channel was null, in which case it reloads from storage or
		// meta-data.
		PreferenceStore.putAll(context, new ConfigItem[] { ConfigItem.stringPlain().setValue(channel) });
		getChannel(context);
	}

	public static String loadAppKey(Context context)
	{
		if (!TextUtils.isEmpty(cachedAppKey))
		{
			return cachedAppKey;
		}
		if (TextUtils.isEmpty(cachedAppKey))
		{
			try
			{
				if (context != null)
				{
					// Flag 128 is PackageManager.GET_META_DATA, without which appInfo.metaData is
					// not filled in.
					ApplicationInfo appInfo = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(), 128);

					String _appKey = "";

					if ((appInfo != null) && (appInfo.metaData != null))
					{
						_appKey = getMetaString(appInfo.metaData, StringDecoder.decode(""));
						if (!TextUtils.isEmpty(_appKey))
						{
							_appKey = _appKey.toLowerCase(Locale.getDefault());
						}
					}
					String _appKey4c = "";
					// With _appKey4c empty, whatever meta-data gave is cached; if that is null or
					// empty, the next call reads meta-data again.
					if ((TextUtils.isEmpty(_appKey4c)) || (TextUtils.isEmpty(_appKey)))
					{
						cachedAppKey = _appKey;
					}
					else
					{
						_appKey4c = _appKey4c.toLowerCase(Locale.getDefault());
						if (!_appKey4c.contains(_appKey))
						{
							Logger.verbose(StringDecoder.decode(""), StringDecoder.decode("") + _appKey + StringDecoder.decode("") + _appKey4c);
						}
						else
						{
							cachedAppKey = _appKey;
						}
					}
				}
				else
				{
					Logger.debug(StringDecoder.decode(""), StringDecoder.decode(""));
				}
			}
			catch (Throwable localThrowable)
			{
			}
		}
		return cachedAppKey;
	}

	public static String getChannel(Context context)
	{
		if ((cachedChannel == null) && (context != null))
		{
			try
			{
				// A stored channel takes precedence, and meta-data is read only when storage
				// returns null.
				cachedChannel = ReportHelper.getStoredString(context);
				if (cachedChannel != null)
				{
					Logger.verbose(StringDecoder.decode(""),
						StringDecoder.decode("") + cachedChannel);
				}
				else
				{
					ApplicationInfo appInfo = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(), 128);
					if ((appInfo != null) && (appInfo.metaData != null))
					{
						cachedChannel = getMetaString(appInfo.metaData, StringDecoder.decode(""));

						if (!TextUtils.isEmpty(cachedChannel))
						{
							// A non-empty meta-data channel is passed through removePatternMatches
							// before being cached.
							cachedChannel = StringUtils2.removePatternMatches(cachedChannel);
						}
					}
					Logger.verbose(StringDecoder.decode(""),
						StringDecoder.decode("") + cachedChannel);
				}
			}
			catch (Throwable localThrowable)
			{
			}
		}
		return cachedChannel;
	}

	public static Pair<String, Long> getVersionInfo(Context context)
	{
		if (versionInfo == null)
		{
			try
			{
				PackageInfo packageInfo = DeviceInfo.getPackageInfo3(context, 0);
				if (packageInfo != null)
				{
					String versionName = packageInfo.versionName;

					// Version names longer than 30 bytes are truncated
					byte[] versionBytes = versionName.getBytes(StringDecoder.decode(""));
					if (versionBytes.length > 30)
					{
						// For example, a 40-byte encoded name keeps its first 30 bytes, rebuilt
						// with the platform default charset.
						versionName = new String(versionBytes, 0, 30);
					}
					long versionCode = versionCodeOf(packageInfo);
					versionInfo = new Pair(versionName, Long.valueOf(versionCode));
				}
				else
				{
					Logger.verbose(StringDecoder.decode(""),
						StringDecoder.decode(""));
				}
			}
			catch (Throwable localThrowable)
			{
				Logger.verbose(StringDecoder.decode(""),
					StringDecoder.decode(""));
			}
		}
		return versionInfo;
	}

	public static boolean checkAppKey(Context context)
	{
		String appKey = getAppKey(context);
		if (TextUtils.isEmpty(appKey))
		{
			Logger.severe(StringDecoder.decode(""),
				StringDecoder.decode(""));

			DeviceInfo.showNotification(context,
				StringDecoder.decode(""), -1);
			return false;
		}
		// The key must have exactly 24 characters; a 23-character key is logged, shown in a
		// notification and rejected.
		int appKeyLength = 24;
		if (appKey.length() != appKeyLength)
		{
			Logger.severe(StringDecoder.decode(""),
				StringDecoder.decode("") + appKey + StringDecoder.decode(""));

			DeviceInfo.showNotification(context,
				StringDecoder.decode("") + appKey + StringDecoder.decode(""), -1);
			return false;
		}
		return true;
	}

	public static boolean checkPermissions(Context context)
	{
		getChannel(context);

		String packageName = context.getPackageName();
		// When any of the three capability checks holds, the receiver permission must be declared
		// in the manifest, and it then joins the list that must be granted.
		if ((CapabilityChecker.getInstance().getAvailable1()) || (CapabilityChecker.getInstance().getAvailable2()) || (CapabilityChecker.getInstance().getAvailable5()))
		{
			String receiverPermission = packageName + SdkBootstrap.receiverPermissionSuffix;
			if (!DeviceInfo.isPermissionRequested(context, receiverPermission))
			{
				Logger.severe(StringDecoder.decode(""), StringDecoder.decode("") + receiverPermission);
				return false;
			}
			sdkPermissions.add(receiverPermission);
		}
		Iterator permissionItr = sdkPermissions.iterator();
		while (permissionItr.hasNext())
		{
			String p = (String)permissionItr.next();
			// The first permission that is not granted ends the check with false, so the lists
			// after it are not examined.
			if (!DeviceInfo.isPermissionGranted(context, p))
			{
				Logger.severe(StringDecoder.decode(""), StringDecoder.decode("") + p);
				return false;
			}
		}
		for (String p : optionalPermissions)
		{
			if (!DeviceInfo.isPermissionRequested(context, p))
			{
				Logger.warn(StringDecoder.decode(""), StringDecoder.decode("") + p);
			}
		}
		for (String p : extraPermissions)
		{
			if (!DeviceInfo.isPermissionRequested(context, p))
			{
				Logger.warn(StringDecoder.decode(""), StringDecoder.decode("") + p + StringDecoder.decode(""));
			}
		}
		return true;
	}
}
