/*
 * Plain key/value holder with no setters; both parts are stored as given, null included.
 */
package app.ipc;

import net.rentarex.KeyValue;

public class KeyValuePair implements KeyValue {

    private String key;
    private String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }
}
