/*
 * A plain holder for one app entry with public fields and a comma-separated string form.
 */
package cn.jiguang.config;

/** An installed app that carries the SDK (config2/PushPackageUtils finds them). */
public class AppEntry {
    public String packageName;
    public String label;
    public String action;
    public int priority;
    public int state;
    public int sdkVersion;

    public AppEntry() {
    }

    public AppEntry(String packageName, String label, int targetSdk) {
        this.packageName = packageName;
        this.label = label;
        this.sdkVersion = targetSdk;
    }

    @Override
    public String toString() {
        // Fields are joined with commas in declaration order; unset strings print as "null" and
        // unset ints as 0.
        return packageName + "," + label + "," + action + "," + priority + "," + state + "," + sdkVersion;
    }
}
