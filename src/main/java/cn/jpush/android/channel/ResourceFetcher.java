/*
 * Downloads a list of resources and writes each one under a local directory named by embedded, in
 * app storage or in external storage. Relative names are fetched under urlPrefix. Names with a
 * recognized prefix keep their directory, rewritten from the URL prefix to the local path. Returns
 * false if any download or write failed, and true when no work was attempted.
 */
package cn.jpush.android.channel;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.ReportHelper;
import cn.jpush.android.net.HttpFetcher;
import cn.jpush.android.util.AppUtils;
import cn.jpush.android.util.FileUtils;

import obfuscated.text.decoder.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ResourceFetcher {

	public static boolean fetchAndSave(ArrayList<String> resources, Context context,
			String urlPrefix, String embedded, boolean external) {
		boolean anyFailed = false;

		Logger.v(StringDecoder.decode(""),
				StringDecoder.decode("") + urlPrefix);
		boolean isValid = AppUtils.isValidPattern(urlPrefix);

		if (isValid && context != null && resources.size() > 0 && !TextUtils.isEmpty(embedded)) {
			for (String res : resources) {
				// relative resources are fetched under the url prefix
				String url = res;
				if (res != null && !res.startsWith(StringDecoder.decode(
						"")) && !res.startsWith(StringDecoder.decode(
								""))) {
					url = urlPrefix + res;
				}

				byte[] data = HttpFetcher.fetchBytes(url, 5, 5000L);
				if (data != null) {
					try {
						String dir = "";
						// replaceAll treats urlPrefix as a regular expression when it maps the
						// remote directory onto the local one.
						if (res.startsWith(StringDecoder.decode("")) ||
								res.startsWith(StringDecoder.decode(""))) {
							dir = res.substring(0, res.lastIndexOf(StringDecoder.decode(
									"")) + 1);
							res = FileUtils.getFileName(res);
						}
						String embedPath;
						if (!external) {
							embedPath = FileUtils.createDirectory(context, embedded);
						} else
							embedPath = FileUtils.getExternalDirectoryPath(context,
									embedded);
						String baseDir = embedPath;
						if (!TextUtils.isEmpty(dir)) {
							embedPath = dir.replaceAll(urlPrefix, embedPath);
						}
						embedPath += res;
						// A path that escapes the base directory is refused and counted as a
						// failure.
						if (!isInsideDirectory(baseDir, embedPath)) {
							throw new IOException(embedPath);
						}
						FileUtils.writeBytes(embedPath, data);

						Logger.v(StringDecoder.decode(""), StringDecoder.decode(
								"") + embedPath);
						// On success this skips the failure flag below.
						continue;
					} catch (Exception ex) {
						Logger.ww(StringDecoder.decode(
								""), StringDecoder.decode(""), ex);
					}
				} else
					ReportHelper.report(embedded, 1020, null, context);
				anyFailed = true;
			}
		}

		return !anyFailed;
	}

	/**
	 * Canonical paths resolve .. and symbolic links first. The appended separator stops a base of
	 * /data/a from accepting /data/ab/x.
	 */
	private static boolean isInsideDirectory(String baseDir, String path) throws IOException {
		String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return target.startsWith(base);
	}
}
