/*
 * Stores JSON records as files in per-process, per-network-info cache directories under the app's
 * files directory, and periodically condenses and uploads them. writeCacheFile puts each record in
 * a random-UUID file and can mark it, so that later passes skip it. scheduleCleanup queues
 * runCleanup on a task pool. cleanAllDirs then takes each subdirectory in turn: it merges header
 * files, merges unmarked files grouped by extra, sends unmarked files newest first, and finally
 * trims the directory to about 1 MB. markedFiles is the shared in-memory record of claimed files,
 * and cleaning blocks overlapping runs.
 */
package cn.jiguang.remote2;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.tasks.TaskCallback;
import cn.jiguang.tasks.TaskExecutor;
import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.internal.ActionManager;
import cn.jiguang.log3.Logger2;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.router.ServiceDispatcher;
import cn.jiguang.util2.DeviceInfo;
import cn.jiguang.util2.FileUtils;
import cn.jiguang.util2.JsonUtils;

import obfuscated.obfuscated.strings.StringDecoder;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class CacheManager {
    /**
     * Set the first time getBaseDir resolves a directory; once it is non-empty, later calls return
     * it without looking at the process again.
     */
    private static String baseDirPath;
    private static String processDir; // 当前进程标识，主进程时为空字符串
    /**
     * Files claimed by this process that merge and send passes must skip. A file counts as marked
     * only when it maps to TRUE. The map lives only in memory, so marks are lost when the process
     * restarts.
     */
    private static ConcurrentHashMap<File, Boolean> markedFiles = new ConcurrentHashMap<File, Boolean>();
    /**
     * True only while cleanAllDirs is running, and reset in its finally block; scheduleCleanup
     * reads it to avoid queuing a second run.
     */
    private static final AtomicBoolean cleaning = new AtomicBoolean(false);

    public static File createCacheFile(Context context, String tag) {
        // Only builds the File and does not touch the disk. The tag is appended directly after the
        // network-info segment, with no separator added here.
        String dirPath = getSdkCacheDir(context) + tag + File.separator + UUID.randomUUID().toString();
        return new File(dirPath);
    }

    public static File writeCacheFile(Context context, String tag, JSONObject object, boolean mark) {
        File file = createCacheFile(context, tag);
        // The file is marked before it is written, so a cleanup pass that lists the new file in
        // the meantime will not merge or send it.
        if (mark) {
            markFile(file);
        }
        FileUtils.writeEncodedToFile(file, object.toString());
        return file;
    }

    /**
     * 接受名称长度不为 24 且不是保留名称的文件
     */
    public static FileFilter cacheFileFilter() {
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                // createCacheFile names files with UUID strings of 36 characters, so those files
                // pass the length test.
                return file.getName().length() != 24 && !file.getName().equals(StringDecoder.decode(""));
            }
        };
    }

    /**
     * 将缓存文件移动到当前网络信息对应的子目录下
     */
    public static void migrateLegacyFiles(Context context) {
        FileUtils.FileTypeFilter fileFilter = new FileUtils.FileTypeFilter(
                false, true, StringDecoder.decode(""), 1);
        // The current network info becomes the subdirectory that every matched entry is moved
        // into.
        String src = ReportHelper.getNetworkInfo(context);
        File[] entries = FileUtils.listFilesRecursive(
                context.getFilesDir(),
                fileFilter,
                cacheFileFilter()
        );
        if (entries != null) {
            for (File entry : entries) {
                try {
                    FileUtils.deleteRecursively(new File(entry, StringDecoder.decode("")));
                    // The entry keeps its name and moves one level down: files/a/b becomes
                    // files/a/<network info>/b.
                    File dest = new File(entry.getParent() + File.separator + src + File.separator + entry.getName());
                    // renameTo does not create missing parent directories, so the target parent is
                    // created first.
                    if (!dest.getParentFile().exists()) dest.getParentFile().mkdirs();
                    entry.renameTo(dest);
                } catch (Throwable t) {
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + t);
                }
            }
        }
    }

    /**
     * 按修改时间从新到旧发送目录下未标记的缓存文件
     */
    private static void sendPendingFiles(Context context, File rootDir) {
        JSONObject json;
        File[] mod = null;

        // When the stored long setting is zero, the method returns without sending anything.
        if ((0 == PreferenceStore.getValue(
                context, ConfigItem.longForced()).longValue())) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        mod = FileUtils.listFilesRecursive(rootDir, FileUtils.FileTypeFilter.FILE_ONLY);
        if (mod == null || mod.length == 0) return;
        List<File> toSend = new LinkedList<File>();
        for (File file : mod) {
            // Files marked by writeCacheFile or by an earlier send are left out of this pass.
            if (!Boolean.TRUE.equals(markedFiles.get(file))) {
                toSend.add(file);
            }
        }
        if (toSend.isEmpty()) return;
        Logger2.debug(StringDecoder.decode(""),
                StringDecoder.decode("") + describeFile(rootDir) +
                        StringDecoder.decode("") + toSend.size() + StringDecoder.decode(""));
        // Sorts newest first because the comparator returns 1 when f1 is older: files modified at
        // 100 and 200 are ordered 200, 100.
        Collections.sort(toSend, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                long delta = f1.lastModified() - f2.lastModified();
                if (delta < 0) return 1;
                else if (delta == 0) return 0;
                else return -1;
            }
        });
        for (File file : toSend) {
            try {
                json = ConfigFile.readJson(file);
                // A file whose JSON cannot be read is deleted, so later passes do not pick it up
                // again.
                if (json == null) {
                    FileUtils.deleteFile(file);
                    continue;
                }
                // The file is marked before sending, so merge and send passes in this process skip
                // it while the send is in progress.
                markFile(file);

                Set<String> ids = ReportSender.parseIdSet(json);
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + ids);
                int ret = ReportSender.sendReport(context, ids, json, file, null);
                // A result of -2 stops the remaining files in this directory; any other result
                // moves on to the next file.
                if (ret == -2) break;
            } catch (Throwable e) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
            }
        }
    }

    /**
     * 删除cache体系下的指定目录，如果未指定，则删除cache体系下所有目录
     */
    public static void deleteCacheDirs(Context context, String... names) {
        FileFilter[] filters;

        // filters[0] is always the fixed type filter, and the name matchers follow it: names
        // {"a","b"} give [type filter, match a, match b].
        if (names == null || names.length == 0) {
            filters = new FileFilter[1];
        } else {
            filters = new FileFilter[names.length + 1];
            for (int i = 0; i < names.length; i++) {
                filters[i + 1] = FileUtils.FileTypeFilter.withNameMatch(names[i]);
            }
        }
        filters[0] = new FileUtils.FileTypeFilter(
                false, true, StringDecoder.decode(""), 1);
        File[] entries = FileUtils.listFilesRecursive(context.getFilesDir(), filters);
        if (entries != null) {
            for (File entry : entries) {
                FileUtils.deleteRecursively(entry);
            }
        }
    }

    public static void unmarkFile(File file) {
        // Clears the mark so a later cleanup pass can merge or send the file again; a null file is
        // ignored.
        if (null != file) markedFiles.remove(file);
    }

    /**
     * 收集固定 key 以及 SDK 版本信息中的 key
     */
    private static Set<String> collectReservedKeys() {
        Set<String> set = new HashSet<String>();
        set.add(StringDecoder.decode(""));
        set.add(StringDecoder.decode(""));
        set.add(StringDecoder.decode(""));
        set.add(StringDecoder.decode(""));
        set.add(StringDecoder.decode(""));
        // The keys are collected by letting wrapSdkVersionInfo fill an empty object, so the set
        // includes whatever keys that method writes.
        JSONObject sdkInfo = new JSONObject();
        ActionManager.getInstance().wrapSdkVersionInfo(sdkInfo);
        Iterator<String> iter = sdkInfo.keys();
        while (iter.hasNext()) {
            set.add(iter.next());
        }
        return set;
    }

    public static void scheduleCleanup(final Context context) {
        // Skips queuing while a cleanup run is in progress.
        if (cleaning.get()) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        String tpName;
        TaskCallback callback;
        // The pool and callback names depend on whether a service class is registered and the
        // process name equals the package name; both branches run runCleanup.
        if (!TextUtils.isEmpty(ServiceDispatcher.getServiceClassName(context))
                && context.getPackageName().equals(DeviceInfo.getProcessName(context))) {
            tpName = StringDecoder.decode("");
            callback = new TaskCallback(StringDecoder.decode("")) {
                @Override
                public void execute() {
                    CacheManager.runCleanup(context);
                }
            };
        } else {
            tpName = StringDecoder.decode("");
            callback = new TaskCallback(StringDecoder.decode("")) {
                @Override
                public void execute() {
                    CacheManager.runCleanup(context);
                }
            };
        }
        TaskExecutor.execute(tpName, callback);
    }

    /**
     * 合并指定目录下的文件（将多个文件合并到一个文件）
     *
     * @param depth 要合并的文件所在的缓存目录
     */
    private static void mergeCacheFiles(final Context context, File depth) {
        try {
            JSONObject headers = ReportSender.buildHeader(context);
            // Without a non-empty header, nothing in this directory is merged.
            if (JsonUtils.isEmptyJson(headers)) return;

            File dir = new File(depth, StringDecoder.decode(""));
            File[] entries = FileUtils.listFilesRecursive(dir, FileUtils.FileTypeFilter.FILE_ONLY);
            if (entries == null || entries.length == 0) return;

            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + describeFile(depth) +
                    StringDecoder.decode("") + entries.length + StringDecoder.decode(""));

            File config = new File(depth, StringDecoder.decode(""));
            // entries[0] seeds the accumulator. For each later file, mergeInto(fb, config) tries
            // to fold fb into it, and when that returns false, fb becomes the new accumulator. For
            // files A, B, C, where A absorbs B but refuses C, C becomes the accumulator.
            ConfigFile merged = ConfigFile.loadWithExtra(entries[0], headers);
            for (int i = 1; i < entries.length; i++) {
                ConfigFile fb = ConfigFile.loadWithExtra(entries[i], headers);
                if (null != fb) {
                    if (null == merged || !merged.mergeInto(fb, config)) {
                        merged = fb;
                    }
                }
            }
            // The last accumulator gets one final mergeInto call, with a null partner and the
            // config location.
            if (null != merged) merged.mergeInto(null, config);
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }
    }

    private static void markFile(File file) {
        if (null != file) markedFiles.put(file, Boolean.TRUE);
    }

    public static void runCleanup(final Context context) {
        cleanAllDirs(context);
    }

    private static void cleanSessionDir(Context context, File dir) {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + describeFile(dir));
        // The order matters: both merges run before sending, so the send sees their output, and
        // trimming comes last, so the size cap also covers newly merged files.
        mergeCacheFiles(context, dir);
        mergeFilesByKey(dir);
        sendPendingFiles(context, dir);
        trimFolder(dir);
    }

    /**
     * 按修改时间从新到旧累计文件大小，累计超过 1MB 后删除其余较旧的文件。
     */
    private static void trimFolder(File dir) {
        // The limit is 1,048,576 bytes.
        final long limitSize = 1024 * 1024;
        int totalSize = 0;
        File[] entries = FileUtils.listFilesRecursive(dir,
                FileUtils.FileTypeFilter.FILE_ONLY);
        // Trimming happens only when there is more than one file, so a single file is kept
        // whatever its size.
        if (null != entries && entries.length > 1) {
            List<File> files = Arrays.asList(entries);
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    long delta = f1.lastModified() - f2.lastModified();

                    if (delta < 0) {
                        return 1;
                    } else if (delta == 0) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });
            // Sizes are added up newest first, and deleted files still count. So once the limit is
            // passed, every older file is deleted too. For example, 614400 then 512000 bytes give
            // a total of 1126400, which is over the limit, so the second file is deleted.
            for (File file : files) {
                totalSize = (int) (totalSize + file.length());
                if (totalSize > limitSize) {
                    FileUtils.deleteFile(file);
                }
            }
            if (files.size() < entries.length) {
                Logger2.debug(StringDecoder.decode(""),
                        StringDecoder.decode("") + describeFile(dir)
                                + StringDecoder.decode("") + entries.length + StringDecoder.decode("")
                                + +files.size());
            }
        }
    }

    /**
     * 获取当前进程专属的 cache 根目录。
     * <p>
     * 通过 {@link DeviceInfo#getProcessName(Context)} 获取进程名，
     * 判断当前进程是否为主进程。
     */
    private static synchronized String getBaseDir(Context context) {
        // The method is synchronized, so concurrent first calls resolve and cache the directory
        // only once.
        if (!TextUtils.isEmpty(baseDirPath)) return baseDirPath;

        // 首次调用时计算并缓存进程标识
        if (null == processDir) {
            // The process identity is computed only while processDir is null; an empty process
            // name leaves it null.
            String processName = DeviceInfo.getProcessName(context);
            if (!TextUtils.isEmpty(processName)) {
                if (processName.equals(context.getPackageName())) {
                    processDir = "";
                } else {
                    // 提取进程后缀
                    processDir = processName.replaceFirst(context.getPackageName() + StringDecoder.decode(""), StringDecoder.decode(""));
                }
            }
        }
        File cacheDir = FileUtils.getFilesDirFile(context, null == processDir ? StringDecoder.decode("") : StringDecoder.decode("") + processDir);
        // The absolute path is cached only when FileUtils returns a directory. Otherwise a
        // fallback string built from processDir is returned without caching, and the next call
        // tries again.
        if (null != cacheDir) {
            baseDirPath = cacheDir.getAbsolutePath();
            return baseDirPath;
        }
        return StringDecoder.decode("") + processDir;
    }

    /**
     * 将未标记的文件按 extra 分组，与目录下最新的文件一起合并
     */
    private static void mergeFilesByKey(File dir) {
        try {
            // The unmarked candidates come from a fixed-named child directory, but the seed file
            // is taken from every file under dir.
            File configDir = new File(dir, StringDecoder.decode(""));
            File[] entries = FileUtils.listFilesRecursive(configDir, FileUtils.FileTypeFilter.FILE_ONLY);
            if (entries == null || entries.length == 0) return;

            List<File> toMerge = new LinkedList<File>();
            for (File file : entries) {
                if (!Boolean.TRUE.equals(markedFiles.get(file))) {
                    toMerge.add(file);
                }
            }
            if (toMerge.isEmpty()) return;

            Logger2.debug(StringDecoder.decode(""),
                    StringDecoder.decode("") + describeFile(dir) +
                            StringDecoder.decode("") + toMerge.size() + StringDecoder.decode(""));
            // Passed to loadFiltered as the set of keys to leave out when loading each file.
            Set<String> blacklist = collectReservedKeys();

            Map<String, ConfigFile> merger = new HashMap<String, ConfigFile>();
            File[] existing = FileUtils.listFilesRecursive(dir, FileUtils.FileTypeFilter.FILE_ONLY);
            // The newest file under dir seeds the group for its extra value, so matching
            // candidates can be merged into it.
            ConfigFile config = ConfigFile.loadFiltered(FileUtils.getLatestFile(existing), blacklist);
            if (null != config) {
                merger.put(String.valueOf(config.extra), config);
            }
            for (File file : toMerge) {
                ConfigFile fb = ConfigFile.loadFiltered(file, blacklist);
                if (null == fb) continue;
                // Using String.valueOf means a null extra becomes the key "null", so all such
                // files share one group.
                String key = String.valueOf(fb.extra);
                ConfigFile tmp = merger.get(key);
                // Same accumulator rule as in mergeCacheFiles, applied per key: a refused file
                // replaces the group's accumulator.
                if (null == tmp || !tmp.mergeInto(fb, dir)) {
                    merger.put(key, fb);
                }
            }
            Collection<ConfigFile> set = merger.values();
            // Each group's last accumulator gets a final mergeInto call with a null partner and
            // dir.
            for (ConfigFile fb : set) {
                fb.mergeInto(null, dir);
            }
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }
    }

    private static String getSdkCacheDir(Context context) {
        String agent = ReportHelper.getNetworkInfo(context);
        // Empty network info is replaced by a fixed name, so the path never ends in an empty
        // segment.
        if (TextUtils.isEmpty(agent)) {
            agent = StringDecoder.decode("");
        }
        return getBaseDir(context) + File.separator + agent;
    }

    private static String describeFile(File file) {
        // Returns grandparent/parent/name, so /a/b/c/d gives b/c/d. For a path that is too short,
        // getParentFile returns null, and the exception falls back to the absolute path.
        try {
            File dir = file.getParentFile();
            File dangqian = dir.getParentFile();
            return dangqian.getName() + File.separator + dir.getName() + File.separator + file.getName();
        } catch (Throwable e) {
            return file.getAbsolutePath();
        }
    }

    private static void cleanAllDirs(Context context) {
        try {
            cleaning.set(true);
            // Only the direct child directories of the SDK cache directory are cleaned, each as
            // its own session directory. An exception escaping one of them ends the loop for the
            // rest.
            File[] dirs = FileUtils.listFilesByPath(getSdkCacheDir(context), FileUtils.FileTypeFilter.DIR_ONLY);
            if (null != dirs) {
                for (File dir : dirs) {
                    cleanSessionDir(context, dir);
                }
            } else {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        } catch (Throwable e) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + e);
        } finally {
            // Reset in finally, so an error during cleaning does not block future runs.
            cleaning.set(false);
        }
    }
}
