package net.rentarex;

/**
 * Key-value pair of a request parameter
 */
public interface KeyValue {
    String getKey();

    String getValue();
}
