/*
 * Pairs a numeric report type code with a label and predefines ten such pairs in two groups, 1000
 * to 1004 and 2000 to 2004. ReportStat copies the code and label into its own fields when it is
 * built.
 */
package cn.jiguang.report3;

import stringguard.runtime.decoder.StringDecoder;

public class ReportType {
    public static final ReportType TYPE_1000 = new ReportType(1000, StringDecoder.decode(""));
    public static final ReportType TYPE_1001 = new ReportType(1001, StringDecoder.decode(""));
    public static final ReportType TYPE_1002 = new ReportType(1002, StringDecoder.decode(""));
    public static final ReportType TYPE_1003 = new ReportType(1003, StringDecoder.decode(""));
    public static final ReportType TYPE_1004 = new ReportType(1004, StringDecoder.decode(""));
    public static final ReportType TYPE_2000 = new ReportType(2000, StringDecoder.decode(""));
    public static final ReportType TYPE_2001 = new ReportType(2001, StringDecoder.decode(""));
    public static final ReportType TYPE_2002 = new ReportType(2002, StringDecoder.decode(""));
    public static final ReportType TYPE_2003 = new ReportType(2003, StringDecoder.decode(""));
    public static final ReportType TYPE_2004 = new ReportType(2004, StringDecoder.decode(""));
    /**
     * Public and not final, so a change to one shared constant is seen by every later user of it.
     */
    public int code;
    public String label;

    /**
     * Builds a pair from any code and label; nothing here checks them against the predefined
     * constants.
     */
    public ReportType(int code, String label) {
        this.code = code;
        this.label = label;
    }

}
