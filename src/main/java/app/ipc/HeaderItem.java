/*
 * Fixed name/value header entry; the name must not be null, but the value may be.
 */
package app.ipc;

import common.strings.codec.StringDecoder;

import net.rentarex.NamedValue;

public class HeaderItem implements NamedValue {

    private final String name;
    private final String value;

    public HeaderItem(String name, String value) {
        this.name=name;
        this.value=value;
        // The fields are assigned before this check, yet a null name still ends construction with
        // IllegalArgumentException.
        if (name == null) {
            throw new IllegalArgumentException(
                    StringDecoder.decode(""));
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }
}
