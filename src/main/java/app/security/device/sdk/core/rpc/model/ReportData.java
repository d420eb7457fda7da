/*
 * Plain input model for one report; ReportConverter.toRequest copies os, rpcVersion, deviceData
 * and the four bizData strings, and reads none of the other fields.
 */
package app.security.device.sdk.core.rpc.model;

import java.util.Map;

public class ReportData {

    public String os;

    public String bizDataOne;

    public String bizDataTwo;

    public String bizDataThree;

    public String bizDataFour;

    public Map<String, String> deviceData;

    public String extraTwo;

    public String extraOne;

    public String tag;

    public String rpcVersion;
}
