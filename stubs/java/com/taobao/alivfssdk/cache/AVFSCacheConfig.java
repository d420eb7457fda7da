/*
 * Stand-in for the AVFS disk-cache library's module settings (an outside library).
 */
package com.taobao.alivfssdk.cache;

public class AVFSCacheConfig {
    public long limitSize;
    public long fileMemMaxSize;
}
