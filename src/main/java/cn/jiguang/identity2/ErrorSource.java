/*
 * A plain mutable holder with no constructor logic; both fields start null and only type can be
 * set.
 */
package cn.jiguang.identity2;

/** Where an error was captured (its type, such as an ANR) and an optional detail. */
public class ErrorSource {
    private String type;
    private String detail;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDetail() {
        return detail;
    }
}
