/*
 * Common base for bind messages: it holds shared JSON key constants and the cmd field that each
 * subclass writes as its first JSON entry.
 */
package com.taobao.agoo.bind.message;

import runtime.runtime.strings.StringDecoder;

public abstract class BaseMessage {
    public static final String JSON_ERRORCODE = StringDecoder.decode("");

    public static final String JSON_CMD = StringDecoder.decode("");
    public static final String JSON_SUCCESS = StringDecoder.decode("");
    public static final String JSON_DEVICE_ID = StringDecoder.decode("");
    public static final String JSON_UTDID = StringDecoder.decode("");

    public String cmd;
}
