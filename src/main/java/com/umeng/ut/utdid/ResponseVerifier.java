/*
 * Checks a signed packet's signature against its decoded body and only then parses it, so a body
 * that fails the check never reaches ResponseParser and never updates the stored identifier.
 */
package com.umeng.ut.utdid;

import com.umeng.ut.core.ssl.SignedPacket;
import com.umeng.ut.util.DebugLog;

import stringguard.runtime.decoder.StringDecoder;

public class ResponseVerifier {
    public static boolean verify(SignedPacket packet) {
        String body = "";
        try {
            // If decoding throws, body stays empty and the signature check runs on the empty
            // string.
            body = new String(packet.data, StringDecoder.decode(""));
        } catch (Exception e) {
            DebugLog.logDebug("", e);
        }
        if (SignedPacket.checkSignature(body, packet.signature)) {
            ResponseParser parser = ResponseParser.parse(body);
            return ResponseParser.isSuccessCode(parser.statusCode);
        }
        return false;
    }
}
