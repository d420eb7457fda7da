/*
 * Forwards log calls to a SessionTracker's config and keeps report strings on disk so they can be
 * uploaded later. Reports built by the config are stored in RecordStore, a key-to-report map saved
 * under one preference key as a JSON array of pairs. CacheWriter uploads them on a new background
 * thread through an auth provider chosen by ConfigManager's verbose flag. A successful upload
 * deletes every stored record with that report text, and the worker then retries up to four older
 * records in insertion order, stopping at the first failure. SequenceCounter keeps a separate
 * persisted counter that grows by one per call.
 */
package app.logging;

import android.content.Context;
import android.text.TextUtils;

import analytics.tracker.SessionTracker;
import app.auth.provider.AuthRequest;
import app.auth.provider.impl.CipherAuthProvider;
import app.auth.provider.impl.HeaderAuthProvider;
import app.device.PrefStore;
import app.device.TraceLogger;
import app.device.identity.ConfigManager;
import core.strings.StringDecoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

public class EventLogger {
    private EventLogger (){
    }

    /**
     * Each logging wrapper in this class silently drops the call when tracker is null instead of
     * throwing.
     */
    public static void logInfo(SessionTracker tracker, String category, String name, String value) {
        if (tracker != null) {
            tracker.config.logInfo(category, name, value);
        }
    }

    /**
     * Unlike sendRecord, this only persists the built report and starts no upload; any failure
     * while building or storing it is logged and swallowed.
     */
    public static synchronized void storeRecord(Context context, SessionTracker tracker, String event, String recordId) {
        if (context != null && tracker != null) {
            try {
                String report = tracker.config.buildReport(event);
                RecordStore.addRecord(context, report, recordId);
            } catch (Throwable e) {
                TraceLogger.logException(e);
            }
        }
    }

    public static void logWarning(SessionTracker tracker, String category, String name, String value) {
        if (tracker != null) {
            tracker.config.logMessage(category, name, value);
        }
    }

    public static void logEvent(SessionTracker tracker, String category, String name) {
        if (tracker != null) {
            tracker.config.logDebug(category, name);
        }
    }

    /**
     * Forwards to the config's logException, while logException below forwards to the config's
     * logError with an extra detail string.
     */
    public static void logError(SessionTracker tracker, String category, String name, Throwable error) {
        if (tracker != null) {
            tracker.config.logException(category, name, error);
        }
    }

    public static void logException(SessionTracker tracker, String category, String name, Throwable error, String detail) {
        if (tracker != null) {
            tracker.config.logError(category, name, error, detail);
        }
    }

    /**
     * Runs a save-and-sync pass with no new report, so only records already in the store are
     * retried.
     */
    public static synchronized void initialize(Context context) {
        CacheWriter.flush(context);
    }

    public static synchronized void sendRecord(Context context, SessionTracker tracker, String event, String recordId) {
            if (context != null) {
                if (tracker != null) {
                    CacheWriter.writeRecord(context, tracker.config, event, recordId);
                }
            }
    }

    public static void logThrowable(SessionTracker tracker, String category, Throwable error) {
        // The error's simple class name becomes the name argument, for example an
        // IllegalStateException is logged under IllegalStateException.
        if (tracker != null && error != null && error.getClass() != null) {
            tracker.config.logException(category, error.getClass().getSimpleName(), error);
        }
    }

    public static final class CacheWriter {
        /**
         * Held around the drain loop so only one upload thread at a time reads and uploads pending
         * records; the new report itself is uploaded outside it.
         */
        private static final Object uploadLock = new Object();

        private CacheWriter() {
        }


        public static synchronized void writeRecord(Context context, DeviceReport deviceReport, String event, String recordId) {
            // A null event skips both storing and uploading; an empty built report is neither
            // stored nor uploaded directly, but the backlog drain still runs.
            if (context != null && deviceReport != null && event != null) {
                final String report = deviceReport.buildReport(event);
                saveAndSync(context, report, recordId);
            }
        }

        public static boolean verify(Context context, String report) {
            return tryUpload(context, report);
        }

        private static synchronized void saveAndSync(final Context context, final String report, String recordId) {
            if (context != null) {
                // The report is stored before any upload attempt, so it survives if the thread or
                // the request fails; a successful upload removes it again.
                if (!TextUtils.isEmpty(report)) {
                    RecordStore.addRecord(context, report, recordId);
                }
                // Upload the new report first, then work through up to four stored ones.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // If the new report fails to upload, the thread ends without touching the
                        // backlog.
                        if (!(TextUtils.isEmpty(report))) {
                            if (!verify(context, report)) {
                                return;
                            }
                        }
                        synchronized (uploadLock) {
                            // Each pass reads the first stored record; a successful upload deletes
                            // it, so the next pass sees the following one. With five pending
                            // records and all uploads succeeding, four are sent and one remains
                            // for the next sync; an empty store or a failed upload ends the loop
                            // early.
                            for (int i = 0; i < 4; i++) {
                                String pending = RecordStore.getFirstValue(context);
                                if (TextUtils.isEmpty(pending) || !verify(context, pending)) {
                                    break;
                                }
                            }
                        }
                    }
                }).start();
            }
        }

        private static boolean tryUpload(Context context, String report) {
            TraceLogger.logInfo(StringDecoder.decode(""), StringDecoder.decode("") + report);
            boolean uploaded = false;
            // The cipher provider is used unless ConfigManager reports verbose mode, in which case
            // the header provider is used.
            AuthRequest provider = !ConfigManager.getInstance().isVerbose() ? new CipherAuthProvider() : new HeaderAuthProvider();
            try {
                // Any non-null response counts as success and only then are matching stored
                // records removed; a thrown exception counts as failure and leaves them in place.
                if (provider.requestTokenFromContext(null, context, report) != null) {
                    RecordStore.removeRecords(context, report);
                    uploaded = true;
                }
            } catch (Throwable e) {
                TraceLogger.logException(e);
            }
            return uploaded;
        }

        public static synchronized void flush(Context context) {
            saveAndSync(context, null, null);
        }
    }

    public static final class SequenceCounter {
        /**
         * Preference key holding the counter as a decimal string.
         */
        private static final String counterKey = StringDecoder.decode("");

        public static synchronized long next2(Context context) {
            long count = 0;
            try {
                String stored = PrefStore.getValue(null, context, counterKey, null);
                // A missing or unparseable value counts as zero, so the first call returns 1.
                if (!TextUtils.isEmpty(stored)) {
                    count = Long.parseLong(stored);
                }
            } catch (Throwable ignored) {
            }
            long next = count + 1;
            try {
                // A failed write is ignored, so the same number can be returned again on the next
                // call.
                PrefStore.putValue(null, context, counterKey, Long.toString(next));
            } catch (Throwable ignored) {
            }
            return next;
        }
    }

    public static final class RecordStore {
        private static final String logTag = StringDecoder.decode("");
        /**
         * One preference key holds the whole record map as a single JSON string.
         */
        private static final String storageKey = StringDecoder.decode("");

        private RecordStore(){}

        public static final class RecordMap {
            /**
             * Insertion order is kept, so the first entry is the earliest-inserted key still
             * present, which getFirstValue relies on.
             */
            public final LinkedHashMap<String, String> entries = new LinkedHashMap<>();

            public RecordMap() {
            }


            /**
             * Parses an array of key and value pairs such as [["a","r1"],["b","r2"]]; a malformed
             * element stops parsing there but keeps the pairs read before it.
             */
            public RecordMap(String json) {
                JSONArray array;
                try {
                    array = new JSONArray(json);
                    for (int i = 0; i < array.length(); i++) {
                        JSONArray pair = array.getJSONArray(i);
                        String key = pair.getString(0);
                        String value = pair.getString(1);
                        this.entries.put(key, value);
                    }
                } catch (Throwable e) {
                    TraceLogger.logException(e);
                }
            }

            /**
             * Writes the same pair format the parsing constructor reads; on failure it logs and
             * returns an empty array string.
             */
            public String toJson() {
                try {
                    JSONArray array = new JSONArray();
                    for (Map.Entry<String, String> entry : this.entries.entrySet()) {
                        JSONArray pair = new JSONArray();
                        pair.put(entry.getKey()).put(entry.getValue());
                        array.put(pair);
                    }
                    return array.toString();
                } catch (Throwable e) {
                    TraceLogger.logException(e);
                    return new JSONArray().toString();
                }
            }
        }

        public static synchronized String getFirstValue(Context context) {
            TraceLogger.logInfo(logTag, StringDecoder.decode(""));
            if (context == null) {
                return null;
            }
            RecordMap records = load(context);
            String str = null;
            if (records.entries.isEmpty()) {
                return str;
            }
            try {
                // Returns the value of the first entry, the report text itself, which the upload
                // thread sends as is.
                return records.entries.entrySet().iterator().next().getValue();
            } catch (Throwable e) {
                TraceLogger.logException(e);
                return str;
            }
        }

        private static synchronized void save(Context context, RecordMap records) {
            try {
                RecordMap toSave;
                // A null map is saved as an empty array, which clears the store.
                if (records == null) {
                    toSave = new RecordMap();
                } else {
                    toSave = records;
                }
                PrefStore.putValue(null, context, storageKey, toSave.toJson());
            } catch (Throwable e) {
                TraceLogger.logException(e);
            }
        }

        public static synchronized String addRecord(Context context, String value, String key) {
            TraceLogger.logInfo(logTag, StringDecoder.decode("") + key + StringDecoder.decode("") + value);
            if (context == null) {
                return null;
            } else if (TextUtils.isEmpty(value)) {
                return null;
            } else {
                // A missing key gets a random UUID, so unkeyed reports never overwrite each other;
                // a repeated key replaces the stored value but keeps its original position.
                if (TextUtils.isEmpty(key)) {
                    key = UUID.randomUUID().toString();
                }
                RecordMap records = load(context);
                // The store is emptied once it holds more than 20 records.
                if (records.entries.size() > 20) {
                    records.entries.clear();
                }
                records.entries.put(key, value);
                save(context, records);
                // Returns the key actually used, which is the generated UUID when none was given.
                return key;
            }
        }

        private static synchronized RecordMap load(Context context) {
            RecordMap records;
            try {
                String json = PrefStore.getValue(null, context, storageKey, null);
                // No stored value yields an empty map; a parse failure also ends up as an empty or
                // partly filled map, never null.
                if (TextUtils.isEmpty(json)) {
                    return new RecordMap();
                }
                records = new RecordMap(json);
            } catch (Throwable e) {
                TraceLogger.logException(e);
                records = new RecordMap();
            }
            return records;
        }

        /**
         * Removes every record whose value equals the given report, whatever its key, and returns
         * how many were removed.
         */
        public static synchronized int removeRecords(Context context, String value) {
            TraceLogger.logInfo(logTag, StringDecoder.decode("") + value);
            if (context != null && !TextUtils.isEmpty(value)) {
                RecordMap records = load(context);
                if (records.entries.isEmpty()) {
                    return 0;
                }
                try {
                    // Keys are collected first and removed afterwards because removing from the
                    // map while iterating its entry set would throw
                    // ConcurrentModificationException.
                    ArrayList keys = new ArrayList();
                    for (Map.Entry<String, String> entry : records.entries.entrySet()) {
                        if (value.equals(entry.getValue())) {
                            keys.add(entry.getKey());
                        }
                    }
                    Iterator it = keys.iterator();
                    while (it.hasNext()) {
                        records.entries.remove((String) it.next());
                    }
                    save(context, records);
                    return keys.size();
                } catch (Throwable e) {
                    // On failure the whole store is wiped and the number of entries still held at
                    // that point is returned, not the number matched.
                    TraceLogger.logException(e);
                    int size = records.entries.size();
                    save(context, new RecordMap());
                    return size;
                }
            }
            return 0;
        }
    }
}
