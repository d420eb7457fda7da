/*
 * Keeps cache records in one SQLite table behind a single shared instance, with methods to insert,
 * update, delete and look up rows by id, by type and time, or by time range. Writes, getRecord and
 * getIds each pair acquire with release from the counted base helper, so the connection they use
 * stays open while they run and can close after the last release. readRow turns the cursor's
 * current row into a CacheEntry. Most failures are logged or swallowed and reported as 0 or null;
 * getRecord is the one method that throws.
 */
package cn.jpush.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.android.helper.Logger;

import stringguard.runtime.decoder.StringDecoder;

public class CacheDatabase extends CountedDatabaseHelper {

    /**
     * Volatile so the double-checked null test in getInstance never sees a half-built instance
     * from another thread.
     */
    private volatile static CacheDatabase instance = null;

    /**
     * Creates the instance at most once by checking again inside the lock; it keeps the
     * application context so the instance holds no shorter-lived context.
     */
    public static CacheDatabase getInstance(Context c) {
        if (instance == null) {
            synchronized (CacheDatabase.lock) {
                if (instance == null) {
                    instance = new CacheDatabase(c.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Projection for the three row queries; readRow skips index 0 and reads indices 1 to 7, so
     * this order must stay in step with readRow.
     */
    private final static String[] columns = {
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode("")
    };

    private final static Object lock = new Object();

    /**
     * Passes schema version 1; the base helper's read-only open throws if the stored version
     * differs.
     */
    private CacheDatabase(Context context) {
        super(context, StringDecoder.decode(""), null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A failed create statement is only logged, so opening the helper continues even without
        // the table.
        try {
            db.execSQL(StringDecoder.decode(""));
        } catch (Exception e) {
            Logger.v(StringDecoder.decode(""), StringDecoder.decode(""));
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs one fixed statement, then rebuilds the schema through onCreate.
        db.execSQL(StringDecoder.decode(""));
        this.onCreate(db);
    }

    /**
     * Returns null for a null or empty cursor, or if reading any column throws; the caller must
     * first move the cursor onto a row, as getRecord does with moveToFirst.
     */
    public static CacheEntry readRow(Cursor c) {
        if (c == null || c.getCount() == 0) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }

        try {
            CacheEntry e = new CacheEntry();

            // Indices 1 to 7 follow the columns array: message id, type, status, flags, extra,
            // start time, end time.
            e.setMsgId(c.getLong(1));
            e.setType(c.getInt(2));
            e.setStatus(c.getInt(3));
            e.setFlags(c.getInt(4));
            e.setExtra(c.getString(5));
            e.setStartTime(c.getLong(6));
            e.setEndTime(c.getLong(7));
            Logger.i(StringDecoder.decode(""), e.toString());
            return e;

        } catch (Exception e) {
            e.getStackTrace();
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the number of rows deleted, or 0 if the write reference can't be taken or the delete
     * throws.
     */
    public int deleteById(long id) {
        if (!this.acquire(true)) {
            return 0;
        }
        try {
            // The id is appended as decimal text; for example, id 42 adds "42" to the clause.
            String whereClause = StringDecoder.decode("") + id;

            SQLiteDatabase db = getWritableDatabase();
            return db.delete(StringDecoder.decode(""), whereClause, null);
        } catch (Exception e) {

        } finally {
            // The finally block runs after the return value is computed, so the count is already
            // in hand when release may close the connection.
            this.release(true);
        }
        return 0;
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when SQLite rejects the row;
     * it returns 0 if the write reference fails or an exception is thrown.
     */
    public long insertRecord(long id, int type, int status, int flags, String extra, long timeStart, long timeEnd) {
        if (!this.acquire(true)) {
            return 0;
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put(StringDecoder.decode(""), id);
            cv.put(StringDecoder.decode(""), type);
            cv.put(StringDecoder.decode(""), status);
            cv.put(StringDecoder.decode(""), flags);
            cv.put(StringDecoder.decode(""), extra);
            cv.put(StringDecoder.decode(""), timeStart);
            cv.put(StringDecoder.decode(""), timeEnd);

            SQLiteDatabase db = getWritableDatabase();
            return db.insert(StringDecoder.decode(""), null, cv);

        } catch (Exception e) {

        } finally {
            this.release(true);
        }
        return 0;
    }

    /**
     * Takes no counted reference. The caller owns the returned cursor and must close it. Returns
     * null when the query throws.
     */
    public Cursor queryByTypeSince(int type, long sinceTime) {
        String whereClause = StringDecoder.decode("") + type
                + StringDecoder.decode("") + StringDecoder.decode("")
                + StringDecoder.decode("") + sinceTime;

        try {
            SQLiteDatabase db = getReadableDatabase();
            return db.query(true, StringDecoder.decode(""), CacheDatabase.columns, whereClause, null, null, null, null, null);
        } catch (Exception e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return null;
    }

    /**
     * Works like queryByTypeSince: the caller closes the cursor, and a failed query is logged and
     * returns null.
     */
    public Cursor queryByTimeRange(long start, long end) {
        String whereClause = StringDecoder.decode("") + (end + start) +
                StringDecoder.decode("") + StringDecoder.decode("") +
                StringDecoder.decode("") + start;

        try {
            SQLiteDatabase db = getReadableDatabase();
            return db.query(true, StringDecoder.decode(""), CacheDatabase.columns, whereClause, null, null, null, null, null);
        } catch (Exception e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return null;
    }

    /**
     * Throws if no read reference can be taken, and passes query errors up. In every case the
     * cursor is closed and the read reference released. Returns null when no row matches.
     */
    public CacheEntry getRecord(long id, int type) throws Exception {
        if (!this.acquire(false)) {
            throw new Exception(StringDecoder.decode(""));
        }
        Cursor cur = null;
        try {
            String whereClause = StringDecoder.decode("") + id + StringDecoder.decode("")
                    + StringDecoder.decode("") + StringDecoder.decode("") + type;

            SQLiteDatabase db = getReadableDatabase();
            cur = db.query(true, StringDecoder.decode(""), CacheDatabase.columns, whereClause, null, null, null, null, null);

            if (cur != null) {
                // Moves to the first matching row so readRow reads it; on an empty cursor readRow
                // returns null before reading anything.
                cur.moveToFirst();
            }
            return readRow(cur);
        } finally {
            if (cur != null) {
                cur.close();
            }
            this.release(false);
        }
    }

    /**
     * Reads the single column of every row matching a fixed clause into an int array, then runs a
     * fixed statement if a write reference can be taken. Returns null if the read reference fails
     * or no rows match. For example, three rows give a length-3 array.
     */
    public int[] getIds() {
        String whereClause = StringDecoder.decode("");

        if (!this.acquire(false)) {
            return null;
        }
        Cursor cursor = null;
        int[] ids = null;
        // true once the writable database has been acquired and must be released
        boolean flag = false;
        try {
            String[] columns = new String[]{StringDecoder.decode("")};
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(true, StringDecoder.decode(""), columns, whereClause, null, null, null, null, null);

            // The count check keeps moveToFirst and the array from running on an empty result.
            if (cursor != null && cursor.getCount() > 0) {
                ids = new int[cursor.getCount()];
                cursor.moveToFirst();
                int i = 0;
                // do-while because moveToFirst has already placed the cursor on row 0; the loop
                // stops when moveToNext returns false.
                do {
                    ids[i++] = cursor.getInt(0);
                } while (cursor.moveToNext());
            }

            flag = false;
            // The write reference is taken while the read reference is still held; finally
            // releases both, and releases the write one only if this call took it.
            if (this.acquire(true)) {
                flag = true;
                SQLiteDatabase database = getWritableDatabase();
                database.execSQL(StringDecoder.decode(""));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            release(false);
            if (flag) {
                release(true);
            }
        }
        return ids;
    }

    /**
     * Overwrites all seven columns, the id included, and returns the number of rows updated, or 0
     * if the write reference fails or update throws.
     */
    public long updateRecord(long id, int type, int status, int flags, String extra, long starttime, long endtime) {
        long count = 0;
        if (!this.acquire(true)) {
            return 0;
        }
        try {
            String whereClause = StringDecoder.decode("") + id;

            ContentValues values = new ContentValues();
            values.put(StringDecoder.decode(""), id);
            values.put(StringDecoder.decode(""), type);
            values.put(StringDecoder.decode(""), status);
            values.put(StringDecoder.decode(""), flags);
            values.put(StringDecoder.decode(""), extra);
            values.put(StringDecoder.decode(""), starttime);
            values.put(StringDecoder.decode(""), endtime);

            SQLiteDatabase database = getWritableDatabase();
            count = database.update(StringDecoder.decode(""), values, whereClause, null);
        } catch (Exception e) {
        } finally {
            this.release(true);
        }
        return count;
    }
}
