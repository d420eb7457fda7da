/*
 * Pairs an outcome code with its text. A Source holds the pair, and a ValueResolver wraps one
 * Source and hands out its key and value.
 */
package app.session;

import app.strings.StringDecoder;

/**
 * An outcome of the SDK's page: its code (key) and text (value).
 */
public final class ValueResolver {

    public static final class Source {
        private final String key;
        private final String value;

        /**
         * The constructor is private, so Sources can only come from the factory methods declared
         * in this file.
         */
        private Source(String key, String value) {
            this.key = key;
            this.value = value;
        }

        /** The page failed to load. */
        public static Source primary() {
            return new Source(StringDecoder.decode(""), StringDecoder.decode(""));
        }
    }

    private final Source source;

    private ValueResolver(Source source) {
        this.source = source;
    }

    public static ValueResolver of(Source source) {
        return new ValueResolver(source);
    }

    /**
     * An enclosing class may read a nested class's private fields, so no getters are needed on
     * Source.
     */
    public String getKey() {
        return source.key;
    }

    public String getValue() {
        return source.value;
    }
}
