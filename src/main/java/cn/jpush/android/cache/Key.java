/*
 * Describes one preference as a name, a default and an optional new value, for Sp to read or
 * write; each factory builds a fresh Key, so calling set on one never changes another.
 */
package cn.jpush.android.cache;

/** A typed preference of the push API: its name, its default and (when set) its new value. */
public class Key<T> {

    final String name;
    final T def;
    T value;
    /**
     * Sp.set writes value only when isSet is true; an unset key, like one set to null, removes the
     * stored entry.
     */
    boolean isSet;

    private Key(String name, T def) {
        this.name = name;
        this.def = def;
    }

    public Key<T> set(T value) {
        this.value = value;
        this.isSet = true;
        return this;
    }

    public static Key<Integer> BadgeCurNum() {
        return new Key<>("badge_cur_num", 0);
    }

    public static Key<Long> LastReportApiStatisticTime() {
        return new Key<>("last_api_stat_time", 0L);
    }

    public static Key<String> NotiCancel() {
        return new Key<>("noti_cancel", "");
    }

    public static Key<String> NotiShow() {
        return new Key<>("noti_show", "");
    }

    public static Key<String> NotiSchedule() {
        return new Key<>("noti_schedule", "");
    }

    public static Key<Integer> PushVerCode() {
        return new Key<>("push_ver_code", 0);
    }

    public static Key<String> ThirdPush_RegID(byte romType) {
        // The rom type joins the name in decimal, e.g. 6 gives third_push_regid_6, so each plugin
        // has its own entry.
        return new Key<>("third_push_regid_" + romType, "");
    }

    public static Key<Boolean> ThirdPush_RegUpload(byte romType) {
        return new Key<>("third_push_reg_upload_" + romType, false);
    }

    public static Key<Boolean> UPSRegister() {
        return new Key<>("ups_register", false);
    }
}
