/*
 * Gets a banner and its extra resources ready for a push message, reusing a local file cache where
 * it can. prepareResources looks up the message's cache key in an index kept as JSON in a private
 * file, downloads and stores the banner when nothing usable is cached, then downloads each entry
 * of the message's tag list and adds the saved paths to the message's bgColor JSON. loadCacheIndex
 * and saveCacheIndex read and write that shared index, and saveCacheIndex keeps at most 20
 * entries, deleting the files of the rest. sortByTime orders entries newest first for that
 * trimming, and isInsideDirectory keeps every written file under its target directory.
 */
package cn.jpush.android.popup;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.w.CacheItem;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.message.PushMessage;
import cn.jpush.android.net.HttpFetcher;
import cn.jpush.android.util.AppUtils;
import cn.jpush.android.util.FileUtils;
import cn.jpush.android.util.IoUtils;

import protector.runtime.strings.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ResourceCache {

    /**
     * Returns the same message with popupColor and possibly bgColor rewritten, or null when the
     * banner cannot be fetched or any resource fails to save. Any other throwable is swallowed by
     * the outer catch, and msg is returned with whatever fields were already set.
     */
    public static PushMessage prepareResources(Context context, PushMessage msg) {

        try {
            String cacheKey = msg.cacheKey;
            // With no explicit cache key, the MD5 of the banner URL serves as the key, so the same
            // URL maps to the same cached file.
            if (TextUtils.isEmpty(cacheKey)) {
                cacheKey = AppUtils.md5String(msg.bannerText);
            }
            String messageID = msg.msgId;
            LinkedHashMap<String, CacheItem> index = loadCacheIndex(context);
            CacheItem cached = index.get(cacheKey);

            String banner = "";
            String cachedPath;
            if (cached != null) {
                cachedPath = cached.value;
                if (FileUtils.fileExists(cachedPath)) {
                    msg.popupColor = StringDecoder.decode("") + cachedPath;
                    // Refreshing the timestamp makes this entry count as newest, so sortByTime
                    // keeps it when the index is trimmed to 20.
                    cached.timestamp = System.currentTimeMillis();
                    boolean touchResult = new File(cachedPath).setLastModified(cached.timestamp);
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + cacheKey + StringDecoder.decode("") + cachedPath + StringDecoder.decode("") + index.values().size() + StringDecoder.decode("") + touchResult);
                } else {
                    // A stale entry whose file is gone is dropped, and the empty cachedPath below
                    // sends the code down the download path.
                    index.remove(cacheKey);
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                    cachedPath = ""; // 文件已删，按无缓存处理
                }
                // Saved in both branches, so the new timestamp or the removal is persisted, and
                // trimming runs here too.
                saveCacheIndex(context, index);
            } else {
                cachedPath = "";
            }
            String remoteUrl = msg.bannerText;
            if (TextUtils.isEmpty(cachedPath)) {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + remoteUrl);
                boolean hasData = false;
                if (!TextUtils.isEmpty(remoteUrl)) {
                    // The body fetched from the banner URL is the banner content itself and is
                    // written to disk below.
                    String data = HttpFetcher.fetchString(remoteUrl, 5, 5000L);
                    if (!TextUtils.isEmpty(data)) {
                        hasData = true;
                        banner = data;
                    }
                } else {
                    Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
                }

                // Both an empty URL and an empty response end here, and the caller gets null
                // instead of a message without a banner.
                if (!hasData) {
                    Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
                    return null;
                }

                String bannerDir = FileUtils.getDirectoryPath(context, StringDecoder.decode(""), 20);
                // The file name is the cache key plus a fixed suffix under the banner directory.
                String bannerPath = bannerDir + cacheKey + StringDecoder.decode("");
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + bannerPath);
                // The cache key comes from the message, so the resolved path is checked to stay
                // within bannerDir before anything is written. If the check or the write fails,
                // nothing is indexed and the remote URL is used as is.
                if (isInsideDirectory(bannerDir, bannerPath) && FileUtils.writeStringChecked(bannerPath, banner)) {
                    banner = StringDecoder.decode("") + bannerPath;
                    msg.popupColor = banner;
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + cacheKey + StringDecoder.decode("") + banner);
                    // A new entry gets the current time, making it the newest in the index before
                    // it is saved and possibly trimmed.
                    index.put(cacheKey, CacheItem.create(cacheKey, bannerPath, System.currentTimeMillis()));
                    saveCacheIndex(context, index);
                } else {
                    msg.popupColor = remoteUrl; // 写入失败，直接用远程 url
                }

            }

            // tagList must be non-null here. An empty list skips the resource step and leaves
            // bgColor untouched.
            if (msg.tagList.size() > 0) {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + msg.tagList.toString());
                // The prefix is the banner URL up to and including the last separator, so relative
                // resource names resolve next to the banner. If the separator is absent,
                // lastIndexOf gives -1 and the prefix is empty.
                String prefix = remoteUrl.substring(0, remoteUrl.lastIndexOf(StringDecoder.decode("")) + 1);
                ArrayList<String> res = saveResources(msg.tagList, context, prefix, messageID);
                if (res == null) {
                    Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
                    return null;
                }

                Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));

                String originalJson = msg.bgColor;
                try {
                    JSONObject obj = new JSONObject(originalJson);
                    // Keys are numbered from 1 in list order. For example, two saved paths become
                    // keys ending in 1 and 2, each mapped to its local path.
                    for (int i = 0; i < res.size(); i++) {
                        obj.put(StringDecoder.decode("") + (i + 1), res.get(i));
                    }
                    msg.bgColor = obj.toString();
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + msg.bgColor);

                } catch (Throwable t) {
                    // On a parse or put failure, bgColor falls back to the original string, so the
                    // message still carries its unmodified JSON.
                    msg.bgColor = originalJson;
                    Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
                }
            } else {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        } catch (Throwable e) {
        }

        return msg;
    }

    private static ArrayList<String> saveResources(ArrayList<String> res, Context context, String prefix, String messageID) {
        // Always passes true, so the resource directory may be pruned before each write.
        return saveResourceList(res, context, prefix, messageID, true);
    }

    // Returns null if any download fails or an error occurs while saving
    private static ArrayList<String> saveResourceList(ArrayList<String> res, Context context, String prefix, String messageID, boolean pruneBeforeWrite) {
        boolean result = true;
        ArrayList<String> saved = new ArrayList<String>();
        Logger.v(StringDecoder.decode(""), StringDecoder.decode("") + prefix);
        try {
            // If this precondition fails, result stays true and an empty list is returned rather
            // than null, so the caller goes on without adding any keys.
            if (AppUtils.isValidPattern(prefix) && context != null && res.size() > 0 && !TextUtils.isEmpty(messageID)) {
                for (String url : res) {
                    String fullUrl;
                    // Names without either of the two prefixes are treated as relative and joined
                    // to the banner prefix. Others are downloaded as given.
                    if (!TextUtils.isEmpty(url) && !url.startsWith(StringDecoder.decode(""))
                            && !url.startsWith(StringDecoder.decode(""))) {
                        fullUrl = prefix + url;
                    } else {
                        fullUrl = url;
                    }
                    byte[] resBytes = HttpFetcher.downloadBytesWithRetry(fullUrl, 3, 1024 * 1024);
                    if (resBytes != null) {
                        try {
                            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + url);
                            // A full URL is reduced to its file name so the saved file sits
                            // directly in the resource directory.
                            if (url.startsWith(StringDecoder.decode("")) || url.startsWith(StringDecoder.decode(""))) {
                                url = FileUtils.getFileName(url);
                            }
                            // The directory is looked up again for each resource, with pruning
                            // controlled by pruneBeforeWrite.
                            String resDir = FileUtils.getDirectoryPathPruning(context, StringDecoder.decode(""), 0, pruneBeforeWrite);
                            String resPath = resDir + url;
                            if (!isInsideDirectory(resDir, resPath)) {
                                result = false;
                                // A path that resolves outside the directory marks the whole batch
                                // as failed but still lets the other resources download.
                                continue;
                            }
                            boolean resSave = FileUtils.writeBytes(resPath, resBytes);
                            if (resSave) {
                                saved.add(resPath);
                                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + resPath);
                            } else {
                                result = false;
                            }

                            Logger.v(StringDecoder.decode(""), StringDecoder.decode("") + resPath + StringDecoder.decode("") + resSave);
                        } catch (Throwable e) {
                            result = false;
                            Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""), e);
                        }
                    } else {
                        result = false;
                        Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + fullUrl);
                    }
                }

                Logger.i(StringDecoder.decode(""), StringDecoder.decode("") + saved.toString());
            }
        } catch (Throwable e) {
            result = false;
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }

        // The list is returned only if every resource was saved. A single failure anywhere gives
        // null, even when other files were written.
        return (result == true) ? saved : null;
    }

    private static boolean isInsideDirectory(String dir, String path) {
        try {
            String base = new File(dir == null ? "" : dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator stops a sibling such as /a/bc from matching base /a/b. The
            // base directory itself also fails the test.
            String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(basePrefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns an empty map when context is null or the file is missing. On a parse error it
     * returns the entries read before the failure.
     */
    private static LinkedHashMap<String, CacheItem> loadCacheIndex(Context context) {
        LinkedHashMap<String, CacheItem> map = new LinkedHashMap<String, CacheItem>();
        if (context == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            return map;
        }
        FileInputStream fis = null;
        try {
            File file = FileUtils.getPrivateFile(context, StringDecoder.decode(""));
            if (file != null && file.exists()) {
                fis = new FileInputStream(file);
                byte[] buffer = IoUtils.readBytes(fis);
                JSONObject root = new JSONObject(new String(buffer));
                Iterator<?> iterator = root.keys();
                while (iterator.hasNext()) {
                    Object obj = iterator.next();
                    String key = (String) obj;
                    JSONObject item = root.getJSONObject(key);
                    CacheItem entry = CacheItem.fromJson(item);
                    if (entry != null) {
                        // Entries are keyed by the item's own key rather than the JSON property
                        // name, and null results from fromJson are skipped.
                        map.put(entry.key, entry);
                    }
                }
            }
        } catch (Throwable t) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
        } finally {
            IoUtils.closeQuietly(fis);
        }
        return map;
    }

    public static LinkedHashMap<String, CacheItem> sortByTime(LinkedHashMap<String, CacheItem> unsortedMap) {
        LinkedHashMap<String, CacheItem> result = new LinkedHashMap<String, CacheItem>();
        try {
            Set<Map.Entry<String, CacheItem>> set = unsortedMap.entrySet();
            List<Map.Entry<String, CacheItem>> list = new ArrayList<Map.Entry<String, CacheItem>>(set);
            // Sorts in descending timestamp order, newest first. Collections.sort is stable, so
            // equal timestamps keep their previous order.
            Collections.sort(list, new Comparator<Map.Entry<String, CacheItem>>() {

                public int compare(Map.Entry<String, CacheItem> s, Map.Entry<String, CacheItem> v2) {
                    if (v2.getValue().timestamp > s.getValue().timestamp) {
                        return 1;
                    } else if (v2.getValue().timestamp < s.getValue().timestamp) {
                        return -1;
                    }
                    return 0;
                }
            });
            for (Map.Entry<String, CacheItem> entry : list) {
                result.put(entry.getKey(), entry.getValue());
            }
        } catch (Throwable t) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
        }

        // If an exception occurs, only the entries copied so far are returned.
        return result;
    }

    private static void saveCacheIndex(Context context, LinkedHashMap<String, CacheItem> in) {
        try {
            File file = FileUtils.getPrivateFile(context, StringDecoder.decode(""));

            if (file == null) {
                Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }

            JSONObject root = new JSONObject();
            // Sorting happens only above 20 entries. With 20 or fewer, insertion order is kept and
            // every entry is written.
            if (in.size() > 20) {
                in = sortByTime(in);
            }
            // keep the 20 newest entries, delete the files of the rest
            int count = 0;
            for (Map.Entry<String, CacheItem> entry : in.entrySet()) {
                CacheItem item = entry.getValue();
                // For example, with 22 entries the two oldest after sorting are left out of the
                // JSON and their files are deleted if they are regular files.
                if (count < 20) {
                    root.put(entry.getKey(), item.toJson());
                } else {
                    // section: del files
                    String bannerPath = item.value;
                    File bannerFile = new File(bannerPath);
                    if (bannerFile.exists() && bannerFile.isFile()) {
                        bannerFile.delete();
                        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + bannerPath + StringDecoder.decode("") + "20");
                    }
                }

                count++;
            }
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + root.toString() + StringDecoder.decode("") + in.values().size());

            // The whole index file is replaced with the trimmed JSON.
            FileUtils.writeString(file.getAbsolutePath(), root.toString());
        } catch (Throwable t) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
        }
    }
}
