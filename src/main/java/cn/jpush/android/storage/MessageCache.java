/*
 * Keeps a bounded list of push messages in memory, oldest first and newest last, and mirrors it to
 * a JSON array in an app-private file. The static list stays null until the first public method
 * fills it from the file. The public methods are synchronized on the class, so they never change
 * the shared list at the same time. Each change goes first to the memory list, then to a
 * separately loaded copy of the file's list, which is written back through persistMessages or
 * deleted once empty. Entries whose titleOverride holds a time at or before now are reported with
 * code 1603 and dropped whenever the file is read or written.
 */
package cn.jpush.android.storage;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.ReportHelper;
import cn.jpush.android.message.PushMessage;
import cn.jpush.android.util.DateUtils;
import cn.jpush.android.util.FileUtils;
import cn.jpush.android.util.IoUtils;

import f07f15.f07f15.ff0157.f07f15_2;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class MessageCache
{

    /**
     * Null until the first public call loads it; index 0 holds the oldest entry and the end the
     * newest.
     */
    private static List<PushMessage> messages = null;
    /**
     * Cap on entries; every non-null addMessage resets it to the message's richTimeout when
     * positive, else 10, and reads and writes use whatever value it last held.
     */
    private static int maxCount = 10;

    public MessageCache()
    {
    }

    /**
     * Public API
     */
    public synchronized static int getCachedCount(Context context)
    {

        // The same lazy load appears in each public method, so the count reflects the file even
        // before any add.
        if (null == messages) {
            messages = new LinkedList<PushMessage>();

            ArrayList<PushMessage> list = loadMessages(context, f07f15_2.ff0157(""));
            if (null != list && !list.isEmpty()) {
                messages.addAll(list);
            }
        }
        return messages.size();
    }

    public synchronized static void addMessage(Context context, PushMessage message)
    {

        try {
            // A null message returns here, before the cap is changed.
            if (null == message) {
                Logger.ww(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
                return;
            }

            // A message can raise or lower the cap: richTimeout 5 makes this and later trims keep
            // at most 5 entries.
            if (message.richTimeout > 0) {
                maxCount = message.richTimeout;
            } else {
                maxCount = 10;
            }

            // True when the file list was just read here; that list is then reused below instead
            // of reading the file again. The memory list received its own copies of the
            // references, so later changes to poll leave it alone.
            boolean needTryLoadFromFile = false;
            ArrayList<PushMessage> poll = null;
            if (null == messages) {
                messages = new LinkedList<PushMessage>();

                poll = loadMessages(context, f07f15_2.ff0157(""));
                if (null != poll && !poll.isEmpty()) {
                    messages.addAll(poll);
                }

                needTryLoadFromFile = true;
            }

            // Duplicates are judged by msgId only; a repeat is dropped with no change to memory or
            // file.
            if (isDuplicate(message)) {
                Logger.d(f07f15_2.ff0157(""), f07f15_2.ff0157("") + message.msgId);
                return;
            }

            // A loop, not a single remove, because the cap may have just shrunk: with 7 entries
            // and a new cap of 3, the five oldest go, leaving 2, and the add below brings it to 3.
            if (messages.size() >= maxCount) {
                while (messages.size() >= maxCount) {
                    messages.remove(0);
                }
            }

            messages.add(message);
            Logger.d(f07f15_2.ff0157(""),
                    f07f15_2.ff0157("") + messages.size() + f07f15_2.ff0157("") + maxCount);

            /**
             * 不能影响主数据结构
             */
            if (!needTryLoadFromFile) {
                // The file is read afresh rather than copied from memory, so its list goes through
                // its own expiry filtering.
                poll = loadMessages(context, f07f15_2.ff0157(""));
            }

            if (null == poll) {
                poll = new ArrayList<PushMessage>();
            }

            // Only one oldest entry is dropped here; persistMessages trims further to maxCount
            // when it writes.
            if (poll.size() >= maxCount) {
                poll.remove(0);
            }
            poll.add(message);
            persistMessages(context, f07f15_2.ff0157(""), poll);
        } catch (Throwable e) {
            Logger.w(f07f15_2.ff0157(""), f07f15_2.ff0157("") + e.getMessage());
        }
    }

    /**
     * Replaces the file content with the newest maxCount unexpired entries, each as its
     * toJsonString; a null context or empty list writes nothing and leaves the old file in place.
     */
    private static void persistMessages(Context context, String filename, ArrayList<PushMessage> messages)
    {
        Logger.v(f07f15_2.ff0157(""), f07f15_2.ff0157(""));

        if (null == context) {
            Logger.w(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
            return;
        }

        if ((null == messages) || (messages.size() <= 0)) {
            Logger.w(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
            return;
        }

        try {

            File file = FileUtils.getPrivateFile(context, filename);
            if (null == file) {
                Logger.w(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
                return;
            }

            List<String> list = new ArrayList<String>();

            JSONArray array = new JSONArray();

            int count = messages.size();
            PushMessage message = null;
            // Walks from the newest end and inserts at the front, so the saved order still runs
            // oldest to newest: 12 entries with a cap of 10 save entries 3 through 12.
            int i = count - 1;
            while (i >= 0) {

                message = messages.get(i);
                if (null == message) {
                    i--;
                    continue;
                }

                String outdate = message.titleOverride;
                // title 复用为过期时间
                if (!TextUtils.isEmpty(outdate)) {
                    //异常时间处理,过期时间转为毫秒
                    long time = DateUtils.parseTime(outdate);

                    // 已过期
                    if (time <= System.currentTimeMillis()) {
                        Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157("") + outdate);
                        // Expired entries are reported and left out of the file; the list passed
                        // in is not changed.
                        ReportHelper.report(message.msgId, 1603, context);
                        i--;
                        continue;
                    }
                }

                list.add(0, message.toJsonString());

                // Stopping at the cap leaves out every older entry.
                if (list.size() == maxCount) {
                    Logger.d(f07f15_2.ff0157(""),
                            f07f15_2.ff0157("") + maxCount + f07f15_2.ff0157("") + (count - maxCount));
                    break;
                }

                i--;
            }

            array = new JSONArray(list);
            Logger.d(f07f15_2.ff0157(""), f07f15_2.ff0157("") + array.length());

            FileUtils.writeString(file.getAbsolutePath(), array.toString());
        } catch (Throwable e) {
            Logger.ww(f07f15_2.ff0157(""), f07f15_2.ff0157("") + e.getMessage());
        }
    }


    /**
     * Removes the first entry whose msgId matches from memory, then from the file's list. Returns
     * true when it was found in memory, even if the file lacked it, and false when it was not
     * found or on any error.
     */
    public synchronized static boolean removeMessage(Context context, String msgId)
    {

        try {
            boolean needTryLoadFromFile = false;
            int index = -1;
            ArrayList<PushMessage> poll = null;
            if (null == messages) {
                messages = new LinkedList<PushMessage>();

                poll = loadMessages(context, f07f15_2.ff0157(""));
                if (null != poll && !poll.isEmpty()) {
                    messages.addAll(poll);
                }

                needTryLoadFromFile = true;
            }

            if (messages.size() <= 0) {
                return false;
            }

            for (int i = 0; i < messages.size(); i++) {
                PushMessage message = messages.get(i);
                if (null == message) {
                    continue;
                }

                if (message.msgId.equals(msgId)) {
                    index = i;
                    messages.remove(i);

                    Logger.d(f07f15_2.ff0157(""), f07f15_2.ff0157("") + msgId);
                    break;
                }
            }

            if (index < 0) {
                return false;
            }

            // Once memory is empty the file is deleted without being read.
            if (messages.size() == 0) {

                deleteCache(context, f07f15_2.ff0157(""));
                return true;
            }

            /**
             * 不能影响主数据结构
             */
            if (!needTryLoadFromFile) {
                poll = loadMessages(context, f07f15_2.ff0157(""));
            }

            // the file's list may differ from the memory one: find the message in it by id
            index = -1;
            for (int i = 0; null != poll && i < poll.size(); i++) {
                if (null != poll.get(i) && msgId.equals(poll.get(i).msgId)) {
                    index = i;
                    break;
                }
            }
            // Absence from the file still counts as success, since the memory copy was removed.
            if (index < 0) {
                return true;
            }

            poll.remove(index);

            // An emptied file list deletes the file, because persistMessages skips an empty list
            // and would leave the old content.
            if (poll.size() > 0) {
                persistMessages(context, f07f15_2.ff0157(""), poll);
            } else {
                deleteCache(context, f07f15_2.ff0157(""));
            }

            return true;
        } catch (Throwable e) {
            Logger.w(f07f15_2.ff0157(""), f07f15_2.ff0157("") + e.getMessage());
        }

        return false;
    }

    /**
     * Callers must have loaded the list first, since it is used directly. An empty list answers
     * false before the null check, so a null message counts as a duplicate only when entries
     * exist.
     */
    private static boolean isDuplicate(PushMessage message)
    {
        if (messages.size() <= 0) {
            return false;
        }

        if (null == message) {
            return true;
        }

        for (PushMessage msg : messages) {
            if (msg.msgId.equals(message.msgId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes and returns the newest entry, so repeated calls yield entries last in, first out;
     * returns null when nothing is cached or an error occurs before the removal.
     */
    public synchronized static PushMessage pollMessage(Context context)
    {
        PushMessage result = null;
        try {
            boolean needTryLoadFromFile = false;
            ArrayList<PushMessage> poll = null;
            if (null == messages) {
                messages = new LinkedList<PushMessage>();

                poll = loadMessages(context, f07f15_2.ff0157(""));
                if (null != poll && !poll.isEmpty()) {
                    messages.addAll(poll);
                }
                needTryLoadFromFile = true;
            }

            int size = messages.size();
            if (size <= 0) {
                return null;
            }

            result = messages.get(size - 1);
            messages.remove(size - 1);

            // With memory empty the file is deleted without being read.
            if (messages.size() == 0) {

                deleteCache(context, f07f15_2.ff0157(""));
            } else {

                /**
                 * 不能影响主数据结构
                 */
                if (!needTryLoadFromFile) {
                    poll = loadMessages(context, f07f15_2.ff0157(""));
                }

                if (null != poll && poll.size() > 0) {
                    // Drops the file list's last entry by position, not by id, to match the
                    // removal from memory.
                    poll.remove(poll.size() - 1);

                    if (poll.size() > 0) {
                        persistMessages(context, f07f15_2.ff0157(""), poll);
                    } else {
                        deleteCache(context, f07f15_2.ff0157(""));
                    }
                }
            }
        } catch (Throwable e) {
            Logger.w(f07f15_2.ff0157(""), f07f15_2.ff0157("") + e.getMessage());
        }

        Logger.d(f07f15_2.ff0157(""), f07f15_2.ff0157("") + messages.size());
        return result;
    }

    /**
     * Reads the file's JSON array and returns the newest maxCount unexpired messages in stored
     * order. A missing file gives an empty list; only a null context gives null.
     */
    private static ArrayList<PushMessage> loadMessages(Context context, String filename)
    {

        if (null == context) {
            Logger.w(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
            return null;
        }

        ArrayList<PushMessage> list = new ArrayList<PushMessage>();

        FileInputStream in = null;
        try {
            File file = FileUtils.getPrivateFile(context, filename);
            if (null != file && file.exists()) {
                in = new FileInputStream(file);

                byte[] bytes = IoUtils.readStream(in);

                JSONArray array = new JSONArray(new String(bytes));
                int count = array.length();
                int i = count - 1;
                PushMessage message = null;
                while (i >= 0) {
                    String jsonStr = array.get(i).toString();

                    message = PushMessage.fromJson(jsonStr);

                    if (null == message) {
                        i--;
                        continue;
                    }

                    String outdate = message.titleOverride;
                    // title 复用为过期时间
                    if (!TextUtils.isEmpty(outdate)) {
                        //异常时间处理,过期时间转为毫秒
                        long time = DateUtils.parseTime(outdate);

                        // 已过期
                        if (time <= System.currentTimeMillis()) {
                            Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157("") + time);
                            // Expired entries are reported on each read of the file, until a write
                            // leaves them out.
                            ReportHelper.report(message.msgId, 1603, context);
                            i--;
                            continue;
                        }
                    }

                    list.add(0, message);

                    // Stops once the cap is filled, so entries older than the newest maxCount are
                    // not returned.
                    if (list.size() == maxCount) {
                        Logger.d(f07f15_2.ff0157(""),
                                f07f15_2.ff0157("") + maxCount + f07f15_2.ff0157("") + (count - maxCount));
                        break;
                    }

                    i--;
                }
            }
        } catch (Throwable e) {
            // Any read or parse failure deletes the file, and the entries collected before the
            // failure are still returned.
            Logger.w(f07f15_2.ff0157(""),
                    f07f15_2.ff0157("") + e.getMessage());

            //异常时删除缓存
            deleteCache(context, filename);
        } finally {
            IoUtils.closeQuietly(in);
        }

        Logger.i(f07f15_2.ff0157(""), f07f15_2.ff0157("") + list.size());
        return list;
    }

    /**
     * Deletes the named private file if present; the result of delete is ignored.
     */
    private static void deleteCache(Context context, String filename)
    {
        if (null == context) {
            Logger.w(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
            return;
        }

        File file = FileUtils.getPrivateFile(context, filename);

        if (null != file) {
            if (file.exists()) {
                file.delete();
            }
        } else {
            Logger.w(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
        }
    }
}
