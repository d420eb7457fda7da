/*
 * Turns an id into its stored text and back: encodeUtdid runs RC4 over the id's bytes and
 * Base64-encodes the result, and decodeUtdid undoes both steps. RC4 is its own inverse, so
 * Rc4Cipher.decrypt serves both directions.
 */
package com.ta.utdid2.device;

import android.util.Base64;

import com.umeng.ut.util.Rc4Cipher;

/**
 * The stored form of an id: RC4 (the cipher beside it in the tree) then Base64.
 */
public class UtdidCodec {

    public String encodeUtdid(String utdid) {
        if (utdid == null) {
            return null;
        }
        byte[] data = Rc4Cipher.decrypt(utdid.getBytes());
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * The raw bytes are first made into Base64 text, so decodeUtdid of the result gives back that
     * Base64 text, not the bytes.
     */
    public String encodeRaw(byte[] raw) {
        if (raw == null) {
            return null;
        }
        return encodeUtdid(Base64.encodeToString(raw, Base64.NO_WRAP));
    }

    public String decodeUtdid(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            byte[] data = Rc4Cipher.decrypt(Base64.decode(stored, Base64.NO_WRAP));
            return data == null ? null : new String(data);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
