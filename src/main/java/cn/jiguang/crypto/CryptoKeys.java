/*
 * Two IVs sit in static fields set at class load, while the two keys are produced anew on every
 * call.
 */
package cn.jiguang.crypto;

/** The report reply keys; their values are hidden. */
public class CryptoKeys {

    public static String primaryIv = cn.jiguang.u.a.b(new byte[]{});
    public static String secondaryIv = cn.jiguang.u.a.b(new byte[]{});

    public static String primaryKey() {
        return cn.jiguang.u.a.b(new byte[]{});
    }

    public static String secondaryKey() {
        return cn.jiguang.u.a.b(new byte[]{});
    }
}
