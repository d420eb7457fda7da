/*
 * Holds a response body with its signature, and checks a signature string against the HmacHasher
 * value of a body; a null body or empty signature fails.
 */
package com.umeng.ut.core.ssl;

import android.text.TextUtils;

import com.umeng.ut.util.HmacHasher;

/** A server answer: its body and the signature sent with it. */
public class SignedPacket {
    public byte[] data;
    public String signature;

    /** The signature is the HMAC of the body (HmacHasher, with the SDK's key). */
    public static boolean checkSignature(String body, String signature) {
        return body != null && !TextUtils.isEmpty(signature) && signature.equals(HmacHasher.sign(body));
    }
}
