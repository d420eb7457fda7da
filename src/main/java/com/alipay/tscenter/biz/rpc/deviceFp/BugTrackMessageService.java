/*
 * Declares a remote call that takes log text and returns a string reply.
 */
package com.alipay.tscenter.biz.rpc.deviceFp;

public interface BugTrackMessageService {
    String logCollect(String logData);
}
