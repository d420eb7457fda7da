/*
 * Keeps no state: each call reads ReportManager afresh and returns the opposite value.
 */
package cn.jiguang.control;

import cn.jiguang.router.ReportManager;

/** Whether event reports may go out: not while the server's report switch is set. */
public class ReportSwitch {
    public static boolean isEnabled() {
        return !ReportManager.isEnabled();
    }
}
