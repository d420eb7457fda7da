/*
 * Keeps one 24-character device id in step across Settings.System, a file-backed PersistentStore
 * and a preference-backed PersistentStore, creating one when none is found. getValue memoizes;
 * getOrCreateUtdid calls readUtdid, which checks the sources in a fixed order and copies what it
 * finds into the others, and only if all fail builds a random id with buildRawId. Plain ids are
 * written to the file and through saveToSettings, while encoded forms from UtdidCodec go through
 * writeSettings and saveToPrefs. Public methods synchronize on the instance, and the singleton is
 * created under a static lock.
 */
package com.ta.utdid2.device;

import android.content.Context;
import android.os.Binder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.umeng.ut.device.common.util2.ByteUtils;
import com.umeng.ut.util.Rc4Cipher;
import com.ta.utdid2.common.util.PhoneInfoUtils;
import com.umeng.ut.util2.StringUtils2;
import com.ta.utdid2.storage.config.PersistentStore;

import protect.strings.decoder.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UtdidStore {

    private static final String storagePath = StringDecoder.decode("") + File.separator + StringDecoder.decode("");

    private static UtdidStore instance = null;

    private static final Object lock = new Object();

    private Context mContext = null;

    /**
     * Memoized plain id, set by getOrCreateUtdid and by some readUtdid paths.
     */
    private String utdid = null;

    private UtdidCodec codec = null;

    /**
     * Initial key text; the constructor replaces it with a formatted string built from its hash.
     */
    private String prefKey = StringDecoder.decode("");

    private String settingsKey = StringDecoder.decode("");

    private PersistentStore prefStore = null;

    private PersistentStore fileStore = null;

    /**
     * Compiled in the constructor; any match makes isValidUtdid reject a value.
     */
    private Pattern invalidPattern = null;
	
    private UtdidStore(Context context) {
        invalidPattern = Pattern.compile(StringDecoder.decode("")); 
        mContext = context;
        fileStore = new PersistentStore(mContext, storagePath, StringDecoder.decode("") , false, true);
        prefStore = new PersistentStore(mContext, StringDecoder.decode("") , StringDecoder.decode("") , false, true);
        codec = new UtdidCodec();
        prefKey = String.format(StringDecoder.decode("") , StringUtils2.hash(prefKey));
        settingsKey = String.format(StringDecoder.decode("") , StringUtils2.hash(settingsKey));
    }

    /**
     * With a null context no instance is created, so this returns null until a call passes a
     * context; later calls ignore their context. The store is built and cleaned once, inside the
     * lock.
     */
    public static UtdidStore getInstance(Context context) {
        if ( (context != null) && (instance == null)) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new UtdidStore(context);
                    instance.cleanStaleEntries();
                }
            }
        }

        return instance;
    }
	
    /**
     * Returns the MAC of the bytes as Base64 with flag 2 (NO_WRAP, no line breaks); the algorithm
     * name and key come from decoded constants.
     */
    public static String computeHmac(byte[] bytes) throws Exception {
        Mac mac = Mac.getInstance(StringDecoder.decode("") );
        mac.init(new SecretKeySpec(Rc4Cipher.decrypt(new byte[0]), mac.getAlgorithm()));
        return Base64.encodeToString(mac.doFinal(bytes), 2);
    }

    /**
     * Null fails; otherwise one trailing newline is ignored and the rest must be exactly 24
     * characters with no match for invalidPattern. Example: a 25-character value ending in a
     * newline passes if its first 24 characters do.
     */
    private boolean isValidUtdid(String s) {
        if ( (s != null) && (s.endsWith("\n") )) {
            s = s.substring(0, s.length() - 1);
        }

        if ( (s != null) && (24 == s.length()) && (!invalidPattern.matcher(s).find())) {
            return true;
        }

        return false;
    }

    // copies an older stored value over if needed and removes leftover entries
    private void cleanStaleEntries() {
        if ((fileStore != null)) {
            String string1_1;
            String string2;

            boolean flag = false;

            string1_1 = fileStore.getString(StringDecoder.decode("") );

            // The other entry is migrated only when the main file entry is empty, and
            // persistToFile writes it only if it is valid.
            if (StringUtils2.isEmpty(string1_1)) {
                string2 = fileStore.getString(StringDecoder.decode("") );
                if (!StringUtils2.isEmpty(string2)) {
                    persistToFile(string2);
                }
            }

            if (!StringUtils2.isEmpty(fileStore.getString(StringDecoder.decode("") ))) {
                flag = true;
                fileStore.remove(StringDecoder.decode("") );
            }

            if (!StringUtils2.isEmpty(fileStore.getString(StringDecoder.decode("") ))) {
                flag = true;
                fileStore.remove(StringDecoder.decode("") );
            }

            if (!StringUtils2.isEmpty(fileStore.getString(StringDecoder.decode("") ))) {
                flag = true;
                fileStore.remove(StringDecoder.decode("") );
            }
            
            // One commit, and only if something was removed; the migration commits on its own.
            if (flag) {
                fileStore.commit();
            }
        }
    }

    // timestamp, random value, two fixed bytes, device id hash, then a hash of the HMAC over these
    private byte[] buildRawId() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Seconds since the epoch, cast to int.
        int now = (int) (System.currentTimeMillis() / 1000L);
        int count = new Random().nextInt();
        byte[] nowBytes = ByteUtils.getBytes(now);
        byte[] countBytes = ByteUtils.getBytes(count);
        bos.write(nowBytes, 0, 4);
        bos.write(countBytes, 0, 4);

        // Two fixed bytes follow the timestamp and random value, giving 4+4+2 bytes before the
        // device hash.
        bos.write(3);
        bos.write(0);

        String devId = null;

        try {
            devId = PhoneInfoUtils.getImei(mContext);
        } catch (Exception e) {
            // Without an IMEI a random number is hashed instead, so this part no longer ties to
            // the device.
            devId = "" + new Random().nextInt();
        }

        int cs = StringUtils2.hash(devId);
        byte[] csBytes = ByteUtils.getBytes(cs);
        bos.write(csBytes, 0, 4);

        // The MAC covers only these 14 bytes; its hash is appended to the same stream, so if
        // ByteUtils.getBytes yields four bytes the id is 18 bytes, which NO_WRAP Base64 turns into
        // exactly 24 characters, the length isValidUtdid requires.
        byte[] bytes = bos.toByteArray();
		
        String hmac = computeHmac(bytes);
		
        cs = StringUtils2.hash(hmac);
        csBytes = ByteUtils.getBytes(cs);
        bos.write(csBytes);

        return bos.toByteArray();
    }

    /**
     * Writes only valid ids, with the trailing newline removed, and commits at once.
     */
    private void persistToFile(String s) {
        if (isValidUtdid(s)) {
            if (s.endsWith("\n") ) {
                s = s.substring(0, s.length() - 1);
            }

            if (s.length() == 24) {
                if (fileStore != null) {
                    fileStore.putString(StringDecoder.decode("") , s);
                    fileStore.commit();
                }

            }
        }
    }

    /**
     * 0 is PackageManager.PERMISSION_GRANTED; the check uses the caller's pid and uid from Binder.
     */
    private boolean hasSettingsPermission() {
        int status = mContext.checkPermission(StringDecoder.decode("") , Binder.getCallingPid(),
                Binder.getCallingUid());
        if (status == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the file value only if UtdidCodec can encode it; otherwise null, so readUtdid moves
     * on to preferences.
     */
    private String readFromFile() {
        if (fileStore != null) {
            String str = fileStore.getString(StringDecoder.decode("") );
            if ( (!StringUtils2.isEmpty(str)) && (codec.encodeUtdid(str) != null)) {
                return str;
            }
        }

        return null;
    }


    /**
     * Skips write and commit when preferences already hold the same string; null is ignored.
     */
    private void saveToPrefs(String s) {
        if (s != null) {
            if (prefStore != null) {
                String tmp = prefStore.getString(prefKey);
                if (!s.equals(tmp)) {
                    prefStore.putString(prefKey, s);
                    prefStore.commit();
                }
            }
        }
    }

    /**
     * Writes the plain id only with permission and only if the current entry is not already a
     * valid id, so a valid value is never replaced here. Read and write failures are swallowed.
     */
    private void saveToSettings(String s) {
        if (!hasSettingsPermission()) {
            return;
        }

        if (isValidUtdid(s)) {
            if (s.endsWith("\n")) {
                s = s.substring(0, s.length() - 1);
            }
			
            if (24 == s.length()) {
                String tmp = null;
				
                try {
                    tmp = Settings.System.getString(mContext.getContentResolver(), StringDecoder.decode("") );
                } catch (Exception e) {
                }
				
                if (!isValidUtdid(tmp)) {
                    try {
                        Settings.System.putString(mContext.getContentResolver(), StringDecoder.decode("") , s);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Unlike saveToSettings this overwrites whenever the value differs; s must be non-null, which
     * writeSettingsIfPermitted ensures. A failed read leaves tmp null, so the write is still
     * tried.
     */
    private void writeSettings(String s) {
        String tmp = null;
		
        try {
            tmp = Settings.System.getString(mContext.getContentResolver(), StringDecoder.decode("") );
        } catch (Exception e) {
        }
		
        if (!s.equals(tmp)) {
            try {
                Settings.System.putString(mContext.getContentResolver(), StringDecoder.decode("") , s);
            } catch (Exception e) {
            }
        }
    }


    private void writeSettingsIfPermitted(String s) {
        if (!hasSettingsPermission()) {
            return;
        }

        if (s != null) {
            writeSettings(s);
        }
    }

    /**
     * Returns the memo without touching storage; only a null field triggers the read-or-create
     * path.
     */
    public synchronized String getValue() {
        String u = null;

        if (utdid != null) {
            return utdid;
        }

        u = getOrCreateUtdid();

        return u;
    }

    public synchronized String getOrCreateUtdid() {
        // Replaces the memo on every call, so a source changed since the last read wins.
        utdid = readUtdid();

        if (!TextUtils.isEmpty(utdid)) {
            return utdid;
        }

        try {
            byte[] rawid = buildRawId();

            if (rawid != null) {
                // The plain id is the NO_WRAP Base64 of the raw bytes, while the encoded form for
                // settings and preferences is derived from the same bytes by encodeRaw.
                utdid = Base64.encodeToString(rawid, 2);
                persistToFile(utdid);

                String newUtdid = codec.encodeRaw(rawid);

                if (newUtdid != null) {

                    writeSettingsIfPermitted(newUtdid);

                    saveToPrefs(newUtdid);
					
                }

                // Returns the new id even when encodeRaw gave null and only the file was written.
                return utdid;
            }
        } catch (Exception e) {
            // Any failure while building or hashing ends in null; UTDevice then falls back to its
            // fixed string.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Checks a plain settings entry, an encoded settings entry, the file, then preferences,
     * returning the first valid id and copying it into stores that lack it. Returns null when none
     * yields a valid id.
     */
    public synchronized String readUtdid() {

        String newUtdid = null;
        String tmp = null;
        String tmpProvider = "";
        String old = null;
        UtdidParser parser = new UtdidParser();

        boolean emptyProvider = false;
        try {
            tmpProvider = Settings.System.getString(mContext.getContentResolver(), StringDecoder.decode("") );
        } catch (Exception e) {
        }
        // A valid plain entry is returned as is, without updating the other stores.
        if (isValidUtdid(tmpProvider)) {
            return tmpProvider;
        }

        try {
            old = Settings.System.getString(mContext.getContentResolver(), StringDecoder.decode("") );
        } catch (Exception e) {
        }
        if (!StringUtils2.isEmpty(old)) {
            // parseUtdid is tried first; a valid result is copied to the plain entry if that one
            // is invalid, and returned.
            String oldUtdid = parser.parseUtdid(old);
			
            if (isValidUtdid(oldUtdid)) {
                saveToSettings(oldUtdid);
                return oldUtdid;
            }


            // stored value to raw utdid
            tmp = parser.parseRawUtdid(old);
            if (isValidUtdid(tmp)) {
                String utdid = codec.encodeUtdid(tmp);
                // The raw id is re-encoded and written back, and the entry reread so decodeUtdid
                // below works on the rewritten value.
                if (!StringUtils2.isEmpty(utdid)) {
                    writeSettingsIfPermitted(utdid);
                    // read the stored value again after writing
                    try {
                        old = Settings.System.getString(mContext.getContentResolver(), StringDecoder.decode("") );
                    } catch (Exception e) {
                    }
                }
            }

            // decode the stored value to raw utdid
            tmp = codec.decodeUtdid(old);
            // A decoded id goes to the file, to preferences as the encoded string, and to the
            // plain settings entry.
            if (isValidUtdid(tmp)) {
                utdid = tmp;
                persistToFile(utdid);
                saveToPrefs(old);
                saveToSettings(utdid); // utdid to settings

                return utdid;
            }
        } else {
            // Remembers that the encoded entry was empty, so the file and preference paths fill
            // it; a non-empty but undecodable entry is left alone.
            emptyProvider = true;
        }

        // utdid file in fs
		tmp = readFromFile();
        if (isValidUtdid(tmp)) {
            newUtdid = codec.encodeUtdid(tmp);

            if (emptyProvider) {
                writeSettingsIfPermitted(newUtdid);
            }

            // Every other store is refreshed, each writer applying its own skip rule.
            saveToSettings(tmp); // utdid to settings
            saveToPrefs(newUtdid);
            utdid = tmp;

            return utdid;
        }

        // try to read from pref, it may be old format
        old = prefStore.getString(prefKey);

        // Preferences may hold either the parseable or the encoded form, so both are tried. This
        // path rewrites the file and, if empty, the encoded settings entry, but not preferences or
        // the plain settings entry.
        if (!StringUtils2.isEmpty(old)) {
            tmp = parser.parseRawUtdid(old);
			
            if (!isValidUtdid(tmp)) {
                tmp = codec.decodeUtdid(old);
            }
            if (isValidUtdid(tmp)) {
                newUtdid = codec.encodeUtdid(tmp);

                if (!StringUtils2.isEmpty(tmp)) {
                    utdid = tmp;

                    if (emptyProvider) {
                        writeSettingsIfPermitted(newUtdid);
                    }
                    persistToFile(utdid);

                    return utdid;
                }
            }
        }
        return null;
    }

}
