/*
 * Keeps two connections to one database file. Writes use the connection SQLiteOpenHelper opens,
 * with write-ahead logging on API 11 and later. Reads open the same file separately in read-only
 * mode, after the writable open has run creation or upgrade. Each mode has its own lock and count,
 * and callers must pair acquire with release for the mode they use. close() does nothing, so a
 * connection closes only through release.
 */
package cn.jpush.android.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import stringguard.runtime.decoder.StringDecoder;

/**
 * Counts the users of the readable and the writable database and closes
 * a database once its count drops to zero.
 */
public abstract class CountedDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Volatile so the unlocked null and isOpen checks in the getters see the latest connection.
     */
    private volatile SQLiteDatabase readDb;
    private volatile SQLiteDatabase writeDb;
    /**
     * Each count is reset to 0 whenever its connection is opened again, so counts never carry over
     * from a closed connection.
     */
    private volatile int readRefCount = 0;
    private volatile int writeRefCount = 0;

    private final Object writeLock = new Object();
    private final Object readLock = new Object();

    private final String databaseName;
    private final int version;
    private final SQLiteDatabase.CursorFactory cursorFactory;

    private final Context context;

    public CountedDatabaseHelper(Context c, String dbName, SQLiteDatabase.CursorFactory cf, int ver) {
        super(c, dbName, cf, ver);

        this.context = c;
        this.databaseName = dbName;
        this.version = ver;
        this.cursorFactory = cf;
    }

    /**
     * Opens the connection if needed, then counts one more user under that mode's lock. Returns
     * false without counting if opening throws.
     */
    public boolean acquire(boolean forWrite) {

        try {
            if (forWrite) {
                synchronized (this.writeLock) {
                    this.getWritableDatabase();
                    this.writeRefCount++;
                }
            } else {
                synchronized (this.readLock) {
                    this.getReadableDatabase();
                    this.readRefCount++;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Counts one user less and keeps the connection open while users remain. When the count
     * reaches 0, or the connection is null or closed, it sets the count to 0 and closes. Example:
     * two acquires, one release leaves 1 and stays open; the second release closes.
     */
    public void release(boolean forWrite) {
        boolean shouldCloseLatch = true;
        if (forWrite) {
            synchronized (this.writeLock) {
                if (writeDb != null && writeDb.isOpen()
                        && --this.writeRefCount > 0) {
                    shouldCloseLatch = false;
                }

                if (shouldCloseLatch) {
                    this.writeRefCount = 0;
                    if (writeDb != null) {
                        writeDb.close();
                    }
                    writeDb = null;
                }
            }
        } else {
            synchronized (this.readLock) {
                if (readDb != null && readDb.isOpen()
                        && --this.readRefCount > 0) {
                    shouldCloseLatch = false;
                }

                if (shouldCloseLatch) {
                    this.readRefCount = 0;
                    if (readDb != null) {
                        readDb.close();
                    }
                    readDb = null;
                }
            }
        }
    }

    // Closing is done through release().
    @Override
    @Deprecated
    public void close() {
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Double-checked so an already open read connection is returned without taking the lock.
        if (readDb == null || !readDb.isOpen()) {
            synchronized (this.readLock) {
                if (readDb == null || !readDb.isOpen()) {
                    try {
                        // Opening the writable connection first runs onCreate or onUpgrade and
                        // creates the file. An SQLiteException is ignored so the read-only open is
                        // still tried.
                        this.getWritableDatabase();
                    } catch (SQLiteException e) {
                    }

                    String path = this.context.getDatabasePath(this.databaseName).getPath();
                    readDb = SQLiteDatabase.openDatabase(path, this.cursorFactory, SQLiteDatabase.OPEN_READONLY);
                    // A version mismatch throws with the found version, the expected version and
                    // the file path.
                    if (readDb.getVersion() != this.version) {
                        throw new SQLiteException(StringDecoder.decode("") + readDb.getVersion()
                                + StringDecoder.decode("") + this.version + StringDecoder.decode("") + path);
                    }

                    this.readRefCount = 0;
                    // openDatabase skips the helper's open step, so onOpen is called by hand.
                    onOpen(readDb);
                }
            }
        }

        return readDb;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        if (writeDb == null || !writeDb.isOpen()) {
            synchronized (this.writeLock) {
                if (writeDb == null || !writeDb.isOpen()) {
                    // The count resets before super opens the file, which runs onCreate or
                    // onUpgrade when needed.
                    this.writeRefCount = 0;
                    writeDb = super.getWritableDatabase();
                    // Write-ahead logging needs API 11, so older devices keep the default journal.
                    if (Build.VERSION.SDK_INT >= 11) {
                        writeDb.enableWriteAheadLogging();
                    }
                }
            }
        }

        return writeDb;
    }
}
