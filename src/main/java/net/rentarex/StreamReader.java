package net.rentarex;

/**
 * <p>
 * Streaming data source of a request.
 */
public interface StreamReader {

    /**
     * Reads bytes into {@code dst}.
     *
     * @return {@code int} number of bytes read
     */
    int read(byte[] dst);


    /**
     * Returns {@code true} when all data has been read.
     *
     * @return {@code boolean}
     */
    boolean isEof();
}
