/*
 * Records per-service network traffic in a SQLite database and reads it back. Every write goes
 * through enqueueSql, which queues statements in pendingSql and runs them under the instance
 * monitor; insertTraffic calls hasRecord first to choose between two statement forms, and each
 * caller shown forces an immediate flush. getWritableDatabase returns null when the file size
 * check fails, and each caller then skips its work. A counter of executed statements matching a
 * decoded marker triggers a full table rebuild through onUpgrade once it passes 4000.
 */
package com.taobao.accs.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taobao.accs.ut.monitor.TrafficsMonitor;
import com.taobao.accs.utl.ALog;
import com.taobao.accs.utl.FileSizeChecker;
import com.taobao.accs.utl.UtilityImpl;

import strings.runtime.decoder.StringDecoder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TrafficDbHelper extends SQLiteOpenHelper {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built object
     * to another thread.
     */
    private static volatile TrafficDbHelper instance = null;

    private Context context;

    private final static Lock lock = new ReentrantLock();

    /**
     * Counts executed statements whose SQL contains the decoded marker; kept only in memory, so it
     * starts at 0 in each process and resets to 0 after a rebuild.
     */
    public int insertCount = 0;

    /**
     * Statements waiting to run; enqueueSql appends to it and drains it from the front, so
     * execution keeps submission order.
     */
    public LinkedList<SqlStatement> pendingSql = new LinkedList<SqlStatement>();

    /**
     * SQL text plus optional bind arguments; null args makes enqueueSql call execSQL without
     * bindings.
     */
    public class SqlStatement {
        private SqlStatement(String sql, Object[] args) {
            this.sql = sql;
            this.args = args;
        }
        public String sql;
        public Object[] args;
    }

    private TrafficDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * The Context of the first call is the one kept; later calls get the same instance whatever
     * Context they pass.
     */
    public static TrafficDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (TrafficDbHelper.class) {
                if (instance == null) {
                    instance = new TrafficDbHelper(context, StringDecoder.decode(""), null, 3);
                }
            }
        }
        return instance;
    }

    private synchronized void enqueueSql(String sql, Object[] args, boolean cmt) {
        try {
            pendingSql.add(new SqlStatement(sql, args));
            // Commit only if more than 5 sql are in the queue or force commit is specified
            if (pendingSql.size() > 5 || cmt) {
                // A null database means the size check failed, so the queued statements are
                // dropped rather than kept for later.
                SQLiteDatabase db = getWritableDatabase();
                if (db == null) {
                    pendingSql.clear();
                    return;
                }
                try {
                    while (pendingSql.size() > 0) {
                        SqlStatement ss = pendingSql.removeFirst();
                        if (ss.args != null) {
                            db.execSQL(ss.sql, ss.args);
                        } else {
                            db.execSQL(ss.sql);
                        }
                        // Only statements containing the decoded marker count toward the rebuild
                        // threshold.
                        if (!ss.sql.contains(StringDecoder.decode(""))) {
                            continue;
                        }
                        insertCount++;
                        // Rebuild the tables once more than 4000 matching statements have run
                        if (insertCount > 4000) {
                            ALog.d(StringDecoder.decode(""), StringDecoder.decode(""));
                            // Passing 0 and 1 satisfies the oldVersion < newVersion test, so the
                            // rebuild runs; returning here leaves any remaining statements queued
                            // for the next flush, and finally still closes the database.
                            onUpgrade(db, 0, 1);
                            insertCount = 0;
                            return;
                        }
                    }
                } finally {
                    // The database is closed after every flush, so the next call reopens it
                    // through getWritableDatabase.
                    db.close();
                }
            }
        } catch (Exception e) {
            ALog.d(StringDecoder.decode(""), e.toString());
        }
    }

    /**
     * Binds date, service, the ip argument and isreceive as text, in that order, and returns true
     * when at least one row matches; a null database or any exception yields false.
     */
    private synchronized boolean hasRecord(String service, String ip, boolean isreceive, String date) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db == null) {
                return false;
            }
            String table = StringDecoder.decode("");
            String[] columns = {StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
                    StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
                    StringDecoder.decode("")};
            String selection = StringDecoder.decode("");
            String[] selectionArgs = {date, service, ip, String.valueOf(isreceive)};
            String groupBy = null;
            String having = null;
            String orderby = null;
            // The row cap does not affect the result, since only whether any row exists is
            // checked.
            String limit = String.valueOf(100);

            cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderby,
                    limit);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ALog.w(StringDecoder.decode(""), e.toString());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Synchronizes on the same monitor as the synchronized methods, so reads never interleave with
     * a flush; returns null when the database or cursor is unavailable, and the rows collected so
     * far if an exception occurs.
     */
    public List<TrafficsMonitor.TrafficRecord> queryTraffics(boolean today) {
        synchronized (TrafficDbHelper.this) {
            List<TrafficsMonitor.TrafficRecord> list = new ArrayList<TrafficsMonitor.TrafficRecord>();
            Cursor cursor = null;

            try {
                SQLiteDatabase db = getWritableDatabase();
                if (db == null) {
                    return null;
                }
                String table = StringDecoder.decode("");
                String[] columns = {StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
                        StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
                        StringDecoder.decode("")};
                String selection = null;
                String[] selectionArgs = null;
                String groupBy = null;
                String having = null;
                String orderby = null;
                String limit = String.valueOf(100);

                // With today set, rows are filtered by the current time formatted through
                // UtilityImpl.formatDate.
                if (today) {
                    selection = StringDecoder.decode("");
                    selectionArgs = new String[] {UtilityImpl.formatDate(System.currentTimeMillis())};
                }

                cursor = db.query(table, columns, selection, selectionArgs, groupBy, having,
                    orderby, limit);

                if (cursor == null)
                    return null;

                if (cursor.moveToFirst()) {
                    do {
                        // Column 0 is not read; indexes 1 to 6 follow the order of the columns
                        // array.
                        String service = cursor.getString(1);
                        String date = cursor.getString(2);
                        String version = cursor.getString(3);
                        String target = cursor.getString(4);
                        // isreceive is stored as text; Boolean.valueOf gives true only for "true"
                        // in any letter case, so anything else, including null, reads as false.
                        boolean isreceive = Boolean.valueOf(cursor.getString(5));
                        long flow = cursor.getLong(6);

                        // Rows with no target or a flow of zero or less are skipped.
                        if (target != null && flow > 0) {
                            TrafficsMonitor.TrafficRecord tr = new TrafficsMonitor.TrafficRecord(
                                service, target, version, isreceive, date, flow);
                            list.add(tr);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                ALog.w(StringDecoder.decode(""), e.toString());
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }

            return list;
        }
    }

    public void clearTraffics() {
        enqueueSql(StringDecoder.decode(""), null, true);
    }

    public void insertTraffic(String service, String ip, String version, boolean isreceive,
            long flow, String date) {
        // The two forms take arguments in different orders: date, service, ip, version, isreceive,
        // flow for the first; flow, date, service, version, isreceive for the second.
        if (!hasRecord(service, version, isreceive, date)) {
            enqueueSql(StringDecoder.decode(""), new Object[] { date,
                            service, ip, version, String.valueOf(isreceive), flow },
                    true);
        } else {
            enqueueSql(StringDecoder.decode(""), new Object[] {
                            flow, date, service, version, String.valueOf(isreceive) },
                    true);
        }
    }

    /**
     * Opens the database through the superclass to get its file path, then returns it only when
     * FileSizeChecker.checkSize accepts that path with a limit of 100 * 1024 = 102400.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        String dbPath = super.getWritableDatabase().getPath();
        if (FileSizeChecker.checkSize(dbPath, 100 * 1024)) {
            return super.getWritableDatabase();
        }

        return null;

    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // tryLock does not wait: if another thread holds the lock, the create statement is
        // skipped; the same thread can re-enter because the lock is reentrant.
        if (lock.tryLock()) {
            try {
                db.execSQL(StringDecoder.decode(""));
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Runs the nine decoded statements and then onCreate, but only when oldVersion is below
     * newVersion; enqueueSql also calls it directly with 0 and 1 to rebuild.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < newVersion) {
            db.execSQL(StringDecoder.decode(""));
            db.execSQL(StringDecoder.decode(""));
            db.execSQL(StringDecoder.decode(""));
            db.execSQL(StringDecoder.decode(""));
            db.execSQL(StringDecoder.decode(""));
            db.execSQL(StringDecoder.decode(""));
            db.execSQL(StringDecoder.decode(""));
            db.execSQL(StringDecoder.decode(""));
            db.execSQL(StringDecoder.decode(""));
            onCreate(db);
        }
    }
}
