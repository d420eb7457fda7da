/*
 * Builds a JSON device profile from DeviceInfo fields and from the optional results of Invoker
 * calls. The profile's string form is cached, so later calls parse the cache instead of building
 * again. storeEnabled saves an enabled flag from a response into shared preferences and into a
 * static AtomicBoolean. buildProfile returns null for a null context. Otherwise it returns the
 * parsed cache when present and parseable, or a freshly built object. An exception during the
 * build returns the partial object and leaves the cache unchanged.
 */
package cn.jiguang.router;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.device.DeviceInfo;
import cn.jiguang.dispatch.Invoker;
import cn.jiguang.log.Logger;

import textguard.runtime.decoder.StringDecoder;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileBuilder
{
	/**
	 * String form of the last built profile; later calls reparse it and skip the build.
	 */
	private static String cachedJson = null;
	/**
	 * Name obtained from the second Invoker call, reused when the profile carries none of its own.
	 */
	private static String cachedName = null;
	private static AtomicBoolean enabledFlag = null;

	public static Object buildProfile(Context context)
	{
		if (context == null)
		{
			return null;
		}
		JSONObject profile = new JSONObject();
		try
		{
			if (!TextUtils.isEmpty(cachedJson))
			{
				try
				{
					JSONObject cachedJsonObject = new JSONObject(cachedJson);
					return cachedJsonObject;
				}
				catch (Throwable localThrowable2)
				{
				}
			}
			DeviceInfo deviceInfo = DeviceInfo.getInstance(context);

			profile.put(StringDecoder.decode(""), deviceInfo.simInfo);
			profile.put(StringDecoder.decode(""), deviceInfo.manufacturer);
			profile.put(StringDecoder.decode(""), deviceInfo.model);

			// The block below runs only when this call returns a JSONObject; otherwise the profile
			// holds just the three device fields.
			Object publicInfo = Invoker.invokeSafely(context, StringDecoder.decode(""), null);
			if ((publicInfo instanceof JSONObject))
			{
				Logger.debug(StringDecoder.decode(""), StringDecoder.decode(""));

				JSONArray gaids = ((JSONObject)publicInfo).getJSONArray(StringDecoder.decode(""));
				String aaid = "";
				String oaid = "";
				// The first non-empty id fills the first slot, every later entry the second
				for (int i = 0; i < gaids.length(); i++)
				{
					JSONObject gaid = gaids.getJSONObject(i);
					if (gaid != null)
					{
						if (TextUtils.isEmpty(aaid))
						{
							aaid = gaid.optString(StringDecoder.decode(""), "");
							if (!TextUtils.isEmpty(aaid))
							{
								profile.put(StringDecoder.decode(""), aaid);
							}
						}
						else
						{
							oaid = gaid.optString(StringDecoder.decode(""), "");
							if (!TextUtils.isEmpty(oaid))
							{
								profile.put(StringDecoder.decode(""), oaid);
							}
						}
					}
				}
				// The custom id is added only when neither slot received a value.
				if ((TextUtils.isEmpty(aaid)) && (TextUtils.isEmpty(oaid)))
				{
					profile.put(StringDecoder.decode(""), deviceInfo.customId);
				}
				profile.put(StringDecoder.decode(""),
					((JSONObject)publicInfo).optString(StringDecoder.decode(""), ""));
				profile.put(StringDecoder.decode(""), ((JSONObject)publicInfo).optString(StringDecoder.decode(""), ""));

				String appNameTrans = "";
				try
				{
					// getJSONObject throws when the key is missing or is not an object, which
					// skips the cachedName fallback and leaves appNameTrans empty.
					JSONObject app = profile.getJSONObject(StringDecoder.decode(""));
					appNameTrans = app.optString(StringDecoder.decode(""), "");
					if ((TextUtils.isEmpty(appNameTrans)) && (!TextUtils.isEmpty(cachedName)))
					{
						appNameTrans = cachedName;
					}
				}
				catch (Throwable localThrowable3)
				{
				}
				if (TextUtils.isEmpty(appNameTrans))
				{
					// The result is stored in cachedName even when its name field is empty.
					Object obj = Invoker.invokeSafely(context, StringDecoder.decode(""), null);
					if ((obj != null) && ((obj instanceof JSONObject)))
					{
						appNameTrans = ((JSONObject)obj).optString(StringDecoder.decode(""), "");
						cachedName = appNameTrans;
						Logger.debug(StringDecoder.decode(""), StringDecoder.decode("") + appNameTrans);
					}
				}
				if (!TextUtils.isEmpty(appNameTrans))
				{
					profile.put(StringDecoder.decode(""), appNameTrans);
				}
			}
			// The cache is kept only when the profile differs from a decoded reference string;
			// otherwise it is cleared so the next call builds again.
			if (!profile.toString().equals(StringDecoder.decode("")))
			{
				cachedJson = profile.toString();
			}
			else
			{
				cachedJson = null;
			}
			Logger.debug(StringDecoder.decode(""), StringDecoder.decode("") + profile.toString());
		}
		catch (Throwable localThrowable1)
		{
		}
		return profile;
	}

	public static void storeEnabled(Context context, JSONObject response)
	{
		if ((context == null) || (response == null))
		{
			Logger.warn(StringDecoder.decode(""), StringDecoder.decode("") + context + StringDecoder.decode("") + response);
			return;
		}
		// optBoolean yields false when the key is absent.
		boolean enabled = response.optBoolean(StringDecoder.decode(""));

		// apply writes asynchronously, while the in-memory flag below is set immediately.
		context.getSharedPreferences(StringDecoder.decode(""), 0).edit().putBoolean(StringDecoder.decode(""), enabled).apply();

		// Each call replaces the AtomicBoolean with a new instance rather than updating the
		// existing one.
		enabledFlag = new AtomicBoolean(enabled);
		Logger.info(StringDecoder.decode(""), StringDecoder.decode("") + enabled);
	}
}
