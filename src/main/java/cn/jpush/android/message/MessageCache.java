/*
 * Remembers pushes that were already seen so that duplicates can be dropped. It keeps a bounded
 * in-memory queue backed by a JSON array file in the app's files directory. The first addToCache
 * call fills the queue from the file, and each new identity is then added to the queue and to the
 * file through a load, trim and save cycle. The file helpers are synchronized on the class, so
 * their reads and writes do not interleave.
 */
package cn.jpush.android.message;

import android.content.Context;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.util.FileUtils;
import cn.jpush.android.util.IoUtils;

import encoded.strings.decoder.StringDecoder;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;

public class MessageCache {
	/**
	 * Stays null until the first addToCache call, then holds at most 200 identities, oldest first.
	 */
	private static Queue<PushIdentity> cache;

	private synchronized static void saveCache(Context context, String key,
			ArrayList<PushIdentity> idSet) {
		Logger.v(StringDecoder.decode(""), StringDecoder.decode(""));
		if (context == null) {
			Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		if (idSet == null) {
			Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		try {
			File f = new File(context.getFilesDir(), key);
			JSONArray array = new JSONArray();
			for (int i = 0; i < idSet.size(); i++) {
				array.put(idSet.get(i).toJson());
			}
			// The whole array is written on every save, replacing the previous file content.
			FileUtils.writeString(f.getAbsolutePath(), array.toString());
		} catch (Throwable t) {
			Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
		}
	}

	/**
	 * @param context
	 * @param key
	 * @return cached identities, or null if context is null
	 */
	private synchronized static ArrayList<PushIdentity> loadCache(Context context, String key) {
		if (context == null) {
			Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
			return null;
		}
		// A missing file yields an empty list, and entries parsed before a failure stay in the
		// returned list.
		ArrayList<PushIdentity> list = new ArrayList<PushIdentity>();
		FileInputStream fin = null;
		try {
			File f = new File(context.getFilesDir(), key);
			if (f.exists()) {
				fin = new FileInputStream(f);
				byte[] data = IoUtils.readAll(fin);
				JSONArray array = new JSONArray(new String(data));
				for (int i = 0; i < array.length(); i++) {
					list.add(PushIdentity.fromJson(array.getJSONObject(i)));
				}
			}
		} catch (Throwable t) {
			Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
			// Any read or parse failure deletes the file, so the next save starts a fresh array.
			deleteFile(context, key);
		} finally {
			IoUtils.close((Closeable) fin);
		}
		return list;
	}

	public synchronized static void deleteFile(Context context, String key) {
		if (context == null) {
			Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		File d = context.getFilesDir();
		if (d == null) {
			Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		File f = new File(d, key);
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * @param context
	 * @return true if already cached, otherwise return false;
	 */
	public static boolean addToCache(Context context, PushIdentity id) {

		// If context is null here, loadCache returns null and the queue starts empty; since the
		// queue is then non-null, it is never filled from the file later.
		if (cache == null) {
			// lazy loading
			cache = new ConcurrentLinkedQueue<PushIdentity>();

			try {
				// load cache
				ArrayList<PushIdentity> ids = loadCache(context, StringDecoder.decode(""));
				if (ids != null && !ids.isEmpty()) {
					for (PushIdentity i : ids) {
						cache.offer(i);
					}
				}
			} catch (Exception e) {
				Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
			}
		}

		if (context == null) {
			Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
			return false;
		}

		if (id == null) {
			Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		// Matching uses PushIdentity.equals: the same non-empty key and a matching value.
		if (cache.contains(id)) {
			Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + id);
			return true;
		}

		// drop the oldest entry when full
		if (cache.size() >= 200)
			cache.poll();
		// At 200 entries the head is polled first, so the queue is back at 200 after the offer.
		cache.offer(id);

		// save cache file
		try {
			ArrayList<PushIdentity> ids = loadCache(context, StringDecoder.decode(""));
			if (ids == null) {
				ids = new ArrayList<PushIdentity>();
			}

			// The file holds fewer entries than the queue: with 50 stored, the oldest is removed
			// before the add, leaving 50.
			if (ids.size() >= 50) {
				ids.remove(0);
			}
			ids.add(id);

			saveCache(context, StringDecoder.decode(""), ids);
		} catch (Exception e) {
			Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
		}
		return false;

	}
}
