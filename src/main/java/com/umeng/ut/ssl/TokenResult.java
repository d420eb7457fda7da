/*
 * Adds the HTTP status code to the body and signature that TokenClient fills in.
 */
package com.umeng.ut.ssl;

import com.umeng.ut.core.ssl.SignedPacket;

/** The token server's answer. */
public class TokenResult extends SignedPacket {
    public int httpCode;
}
