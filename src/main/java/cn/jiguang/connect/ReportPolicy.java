/*
 * Parses one JSON policy text into five host lists, an extra object and a flag, all filled once in
 * the constructor and left public for callers to read. Parsing failures never escape. Whatever was
 * read before the failure stays, and the rest keep their defaults: empty sets, null extra, false.
 */
package cn.jiguang.connect;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashSet;

/** The gateway policy a UDP probe answers with: host lists, extra settings and a switch. */
public class ReportPolicy {
    public LinkedHashSet<HostPort> blockedCells = new LinkedHashSet<>();
    public LinkedHashSet<HostPort> blockedWifis = new LinkedHashSet<>();
    public LinkedHashSet<HostPort> allowedCells = new LinkedHashSet<>();
    public LinkedHashSet<HostPort> allowedWifis = new LinkedHashSet<>();
    public LinkedHashSet<HostPort> allowedIps = new LinkedHashSet<>();
    public JSONObject extra;
    public boolean enabled;
    public HostPort lastLocation;

    public ReportPolicy(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            read(obj.opt("blockedCells"), blockedCells);
            read(obj.opt("blockedWifis"), blockedWifis);
            read(obj.opt("allowedCells"), allowedCells);
            read(obj.opt("allowedWifis"), allowedWifis);
            read(obj.opt("allowedIps"), allowedIps);
            extra = obj.optJSONObject("extra");
            enabled = obj.optBoolean("enabled");
        } catch (Throwable ignored) {
        }
    }

    /**
     * An array is read item by item, and items that fail HostPort.parse or isValid are dropped. A
     * string goes whole to HostPort.parseList. A missing key, for which opt gives null, or a value
     * of any other type adds nothing.
     */
    private static void read(Object value, LinkedHashSet<HostPort> into) {
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            for (int i = 0; i < arr.length(); i++) {
                HostPort hp = HostPort.parse(arr.optString(i));
                if (hp != null && hp.isValid()) {
                    into.add(hp);
                }
            }
        } else if (value instanceof String) {
            into.addAll(HostPort.parseList((String) value));
        }
    }

    /**
     * True only when both blocked lists are empty; the allowed lists, extra and enabled play no
     * part.
     */
    public boolean isEmpty() {
        return blockedCells.isEmpty() && blockedWifis.isEmpty();
    }

    @Override
    public String toString() {
        return "ReportPolicy{" + blockedCells + ", " + blockedWifis + ", " + allowedCells + ", " + allowedWifis
                + ", " + allowedIps + ", " + extra + ", " + enabled + "}";
    }
}
