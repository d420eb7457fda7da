package cn.jiguang.net.constants;

public class ConfigConstants {
    /** From Android 9 on, report hosts are only used over this scheme. */
    public static final String SCHEME_PREFIX = "https://";
}
