/*
 * Stores host resolution results in a local SQLite database: one host table and two address
 * tables, IPv4 and IPv6, whose rows point back to a host row by its id. The public methods all run
 * under one static lock and build on each other. saveHost first removes the existing entry,
 * removeHost first looks it up with findHost, and findHost and listHosts fill each host's address
 * lists through the private per-table query helpers. Each helper opens the database itself and
 * closes it when done. Failures inside these methods are swallowed, so callers see 0, null or an
 * empty list instead of an exception.
 */
package com.alibaba.sdk.android.httpdns.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import obfuscation.strings.runtime.StringDecoder;

import java.util.ArrayList;
import java.util.List;

/**
 * 将主机名解析结果持久化存储到sqlite数据库的工具类
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Static, so every DatabaseHelper instance in the process shares this one lock. Java monitors
     * are reentrant, which lets saveHost call removeHost, and removeHost call findHost, while the
     * lock is already held.
     */
    private static final Object lock = new Object();

    public DatabaseHelper(Context context) {
        // Passes schema version 1 to SQLiteOpenHelper; onUpgrade runs only when an existing
        // database file carries a lower version than this number.
        super(context, StringDecoder.decode(""), null, 1);
    }

    /**
     * Writes one IPv4 row on the caller's open connection, so inside saveHost it joins that
     * caller's transaction; it never closes db. Returns the new row id, -1 if
     * SQLiteDatabase.insert reports failure, or 0 if insert threw.
     */
    private long insertIpv4(SQLiteDatabase db, IpRecord record) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(StringDecoder.decode(""), record.hostId);
        contentValues.put(StringDecoder.decode(""), record.ip);
        contentValues.put(StringDecoder.decode(""), record.ttl);

        long id = 0;
        try {
            id = db.insert(StringDecoder.decode(""), null, contentValues);
        } catch (Exception ignored) {
        }
        return id;
    }

    /**
     * Loads every IPv4 row whose host reference equals hostId, or an empty list when there are
     * none or the query fails. It always returns an ArrayList, which is what lets findHost and
     * listHosts cast the result.
     */
    private List<IpRecord> queryIpv4(long hostId) {
        List<IpRecord> ipRecords = new ArrayList<IpRecord>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // Opens its own connection and closes it in finally, so it must not be given a
            // connection that a caller is still using.
            db = getWritableDatabase();

            cursor = db.query(StringDecoder.decode(""), null, StringDecoder.decode(""),
                    new String[] { String.valueOf(hostId) }, null, null, null);

            // The count check keeps the do-while from reading an empty cursor, and moveToFirst is
            // needed because a fresh cursor sits before the first row.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    IpRecord ipRecord = new IpRecord();
                    // Columns are looked up by name on every row. getColumnIndex returns -1 for an
                    // unknown name, the getter then throws, and the catch returns only the rows
                    // already collected.
                    ipRecord.id = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode("")));
                    ipRecord.hostId = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode("")));
                    ipRecord.ip = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("")));
                    ipRecord.ttl = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("")));
                    ipRecords.add(ipRecord);
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return ipRecords;
    }


    private List<IpRecord> queryIpv4ForHost(HostRecord host) {
        return queryIpv4(host.id);
    }

    /**
     * Deletes only the host row matching hostId; removeHost deletes the address rows separately.
     */
    private void deleteHostById(long hostId) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();

            db.delete(StringDecoder.decode(""), StringDecoder.decode(""), new String[] { String.valueOf(hostId) });
        } catch (Exception ignored) {
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    private void deleteIpv4Record(IpRecord record) {
        deleteIpv4ById(record.id);
    }

    /**
     * IPv6 counterpart of insertIpv4: it runs on the caller's connection and transaction and
     * returns the row id, -1, or 0 on failure.
     */
    private long insertIpv6(SQLiteDatabase db, IpRecord record) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(StringDecoder.decode(""), record.hostId);
        contentValues.put(StringDecoder.decode(""), record.ip);
        contentValues.put(StringDecoder.decode(""), record.ttl);

        long id = 0;
        try {
            id = db.insert(StringDecoder.decode(""), null, contentValues);
        } catch (Exception ignored) {
        }
        return id;
    }

    /**
     * IPv6 counterpart of queryIpv4, with the same empty-list result on failure and the same
     * ArrayList return type.
     */
    private List<IpRecord> queryIpv6(long hostId) {
        List<IpRecord> ipRecords = new ArrayList<IpRecord>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getWritableDatabase();

            cursor = db.query(StringDecoder.decode(""), null, StringDecoder.decode(""),
                    new String[] { String.valueOf(hostId) }, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    IpRecord ipRecord = new IpRecord();
                    ipRecord.id = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode("")));
                    ipRecord.hostId = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode("")));
                    ipRecord.ip = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("")));
                    ipRecord.ttl = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("")));
                    ipRecords.add(ipRecord);
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return ipRecords;
    }

    private List<IpRecord> queryIpv6ForHost(HostRecord host) {
        return queryIpv6(host.id);
    }

    /**
     * Deletes one IPv4 row by its own id, not by host id. It opens and closes a connection on each
     * call, so a host with n addresses costs n separate open, delete and close cycles.
     */
    private void deleteIpv4ById(long ipv4Id) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();

            db.delete(StringDecoder.decode(""), StringDecoder.decode(""), new String[] { String.valueOf(ipv4Id) });
        } catch (Exception ignored) {
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    private void deleteIpv6Record(IpRecord record) {
        deleteIpv6ById(record.id);
    }

    /**
     * Per-row delete for the IPv6 table, working the same way as deleteIpv4ById.
     */
    private void deleteIpv6ById(long ipv6Id) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();

            db.delete(StringDecoder.decode(""), StringDecoder.decode(""), new String[] { String.valueOf(ipv6Id) });
        } catch (Exception ignored) {
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    private void deleteHost(HostRecord host) {
        deleteHostById(host.id);
    }

    /**
     * 在数据库中保存主机名解析结果
     *
     * 这里使用了事务, 确保主机记录和它的 ipv4、ipv6 记录一起插入
     *
     * @param host 主机名信息
     * @return 如果成功, 返回插入的id, 否则, 返回0
     */
    public long saveHost(HostRecord host) {
        synchronized (lock) {
            // Clears any earlier entry before inserting, because findHost reads only the first
            // matching row. This runs before the transaction starts, so the old rows stay deleted
            // even if the insert below then fails.
            removeHost(host.cacheKey, host.host);
            long id = 0;
            SQLiteDatabase db = null;
            ContentValues contentValues = null;
            try {
                db = getWritableDatabase();
                // The host row and its address rows are written in one transaction; if anything in
                // this block throws, setTransactionSuccessful is skipped and endTransaction rolls
                // all of them back. insertIpv4 and insertIpv6 catch their own errors, so one
                // failed address row does not abort the rest.
                db.beginTransaction();
                contentValues = new ContentValues();
                contentValues.put(StringDecoder.decode(""), host.host);
                contentValues.put(StringDecoder.decode(""), host.cacheKey);
                // host.time holds epoch seconds as a string. formatTime stores it in the
                // date-pattern form, and findHost turns it back into seconds with toSeconds.
                String unixdate = TimeUtils.formatTime(host.time);
                contentValues.put(StringDecoder.decode(""), unixdate);
                contentValues.put(StringDecoder.decode(""), host.extraData);
                contentValues.put(StringDecoder.decode(""), host.extraInfo);
                // The new host row id is written into host.id and stamped as hostId on every
                // address record before that record is inserted; each record's own id is then set
                // from its insert.
                id = db.insert(StringDecoder.decode(""), null, contentValues);
                host.id = id;
                if (host.ipv4Records != null) {
                    for (IpRecord ipv4 : host.ipv4Records) {
                        ipv4.hostId = id;
                        ipv4.id = insertIpv4(db, ipv4);
                    }
                }

                if (host.ipv6Records != null) {
                    for (IpRecord ipv6 : host.ipv6Records) {
                        ipv6.hostId = id;
                        ipv6.id = insertIpv6(db, ipv6);
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
                // Failure is reported as 0 even if the host insert had already produced an id.
                id = 0;
            } finally {
                if (db != null) {
                    // endTransaction must run before close; it commits only when
                    // setTransactionSuccessful was reached.
                    db.endTransaction();
                    db.close();
                }
            }
            return id;
        }
    }

    /**
     * 从数据库中寻找主机名信息
     *
     * @param host 通过主机名查找
     * @return 如果找到, 返回非null的数据, 否则返回null
     */
    public HostRecord findHost(String host, String cacheKey) {
        synchronized (lock) {
            HostRecord hostRecord = null;
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = getReadableDatabase();
                // Matches on host name and cache key together, bound as selection arguments in
                // that order; only the first matching row is read.
                cursor = db.query(StringDecoder.decode(""), null, StringDecoder.decode(""),
                        new String[]{host, cacheKey}, null, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    hostRecord = new HostRecord();
                    hostRecord.id = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode("")));
                    hostRecord.host = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("")));
                    hostRecord.cacheKey = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("")));
                    String unixdate = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("")));
                    // The stored date string is turned back into epoch seconds; a value that
                    // cannot be parsed yields the current time instead of an error.
                    hostRecord.time = TimeUtils.toSeconds(unixdate);
                    // These casts hold because queryIpv4 and queryIpv6 always return an ArrayList,
                    // even when empty.
                    hostRecord.ipv4Records = (ArrayList<IpRecord>) queryIpv4ForHost(hostRecord);
                    hostRecord.ipv6Records = (ArrayList<IpRecord>) queryIpv6ForHost(hostRecord);
                    hostRecord.extraData = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("")));
                    hostRecord.extraInfo = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("")));
                }
            } catch (Exception ignored) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }

            return hostRecord;
        }
    }


    /**
     * 获得所有主机名信息
     *
     * @return 所有主机名数据信息的大于等于0的数组
     */
    public List<HostRecord> listHosts() {
        synchronized (lock) {
            ArrayList<HostRecord> results = new ArrayList<HostRecord>();
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = getReadableDatabase();
                // With no selection every host row is returned, and each row triggers two more
                // queries for its addresses, so the cost grows with the number of hosts.
                cursor = db.query(StringDecoder.decode(""), null, null, null, null, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        HostRecord hostRecord = new HostRecord();
                        hostRecord.id = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode("")));
                        hostRecord.host = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("")));
                        hostRecord.cacheKey = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("")));
                        String unixdate = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("")));
                        hostRecord.time = TimeUtils.toSeconds(unixdate);
                        hostRecord.ipv4Records = (ArrayList<IpRecord>) queryIpv4ForHost(hostRecord);
                        hostRecord.ipv6Records = (ArrayList<IpRecord>) queryIpv6ForHost(hostRecord);
                        hostRecord.extraData = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("")));
                        hostRecord.extraInfo = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("")));
                        results.add(hostRecord);
                    } while (cursor.moveToNext());
                }
            } catch (Exception ignored) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            // Never null: empty when the table is empty, and holding the hosts read so far if a
            // query fails partway.
            return results;
        }
    }

    /**
     * 从数据库中删除主机名信息
     *
     * @param host 通过主机名删除
     */
    public void removeHost(String host, String cacheKey) {
        synchronized (lock) {
            // The lookup supplies the host row id and the address row ids that the deletes below
            // need; nothing is deleted when no entry matches.
            HostRecord hostRecord = findHost(host, cacheKey);
            if (hostRecord != null) {
                // Each delete is a separate statement on its own connection, with no enclosing
                // transaction.
                deleteHost(hostRecord);
                if (hostRecord.ipv4Records != null) {
                    for (IpRecord record : hostRecord.ipv4Records) {
                        deleteIpv4Record(record);
                    }
                }
                if (hostRecord.ipv6Records != null) {
                    for (IpRecord record : hostRecord.ipv6Records) {
                        deleteIpv6Record(record);
                    }
                }
            }
        }
    }


    /**
     * 创建主机表以及 ipv4、ipv6 记录表
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file does not exist yet. If one
        // statement throws, the statements after it are skipped and the error is swallowed.
        try {
            db.execSQL(StringDecoder.decode(""));
            db.execSQL(StringDecoder.decode(""));
            db.execSQL(StringDecoder.decode(""));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper calls onUpgrade only when the stored version is below the constructor's
        // version, and this check makes the body do nothing when the two versions are equal.
        if (oldVersion != newVersion) {
            try {
                db.beginTransaction();
                db.execSQL(StringDecoder.decode(""));
                db.execSQL(StringDecoder.decode(""));
                db.execSQL(StringDecoder.decode(""));
                db.setTransactionSuccessful();
                db.endTransaction();
                // onCreate runs after the transaction has ended, so the schema it creates is not
                // part of that transaction.
                onCreate(db);
            } catch (Exception e) {
            }
        }
    }
}
