/*
 * Looks up an icon resource id by name in the app's own package and, when that gives 0, falls back
 * to the application info's icon. It returns 0 if both fail.
 */
package cn.jpush.android.channel;

import android.content.Context;

import cn.jpush.android.helper.Logger;

import obfuscated.text.decoder.StringDecoder;

public class IconHelper {

	public static int getIconId(Context context) {
		int icon = context.getResources().getIdentifier(StringDecoder.decode(
				""), StringDecoder.decode(""), context.getPackageName());

		if (icon == 0) {
			try {
				icon = context.getPackageManager().
						getApplicationInfo(context.getPackageName(), 0).icon;

				Logger.i(StringDecoder.decode(""), StringDecoder.decode(
						""));
			} catch (Throwable e) {
				Logger.ee(StringDecoder.decode(""), StringDecoder.decode(
						""), e);
			}
		}
		return icon;
	}
}
