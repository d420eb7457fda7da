/*
 * Mutable record of one cell reading. The int fields default to 0 and the strings to null until
 * they are set.
 */
package cn.jiguang.location.model;

/** The serving cell: operator codes, cell and area ids, signal and network names. */
public class CellInfo2 {
    public long timestamp;
    public int mcc;
    public int mnc;
    public int signal;
    public int cid;
    public int lac;
    public String radioType;
    public String carrierName;
    public String networkType;
}
