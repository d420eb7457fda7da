/*
 * Copy loops for byte and char streams that count the units moved, plus close helpers that ignore
 * IOException. Overloads lead to copyStream or copyCharsBuffered, using a 4096-element buffer by
 * default. The copy methods never close either stream; the caller owns them. The int variants
 * return EOF (-1) when the count exceeds Integer.MAX_VALUE.
 */
package app.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class StreamUtils {

    public static final int EOF = -1;
    private static final int DEFAULT_BUFFER_SIZE = 4096;

    public static long copyStream(InputStream inputStream, OutputStream outputStream, byte[] byteArray) throws IOException {
        long count = 0;
        int numRead;
        // Loops until read returns -1. The count is kept as a long, so copies over 2 GB don't
        // overflow.
        while (EOF != (numRead = inputStream.read(byteArray))) {
            outputStream.write(byteArray, 0, numRead);
            count += numRead;
        }

        return count;
    }

    public static void closeInputStream(InputStream inputStream) {
        closeQuietly(inputStream);
    }

    public static long copyChars(Reader input, Writer output) throws IOException {
        return copyCharsBuffered(input, output, new char[DEFAULT_BUFFER_SIZE]);
    }

    public static long copyCharsBuffered(Reader input, Writer output, char[] buffer) throws IOException {
        long count = 0;
        int numRead;
        while (EOF != (numRead = input.read(buffer))) {
            output.write(buffer, 0, numRead);
            count += numRead;
        }
        return count;
    }

    public static void closeAll(Closeable... closeables) {
        // A null array is ignored, and null elements are handled by closeQuietly.
        if (closeables == null) return;
        for (Closeable c : closeables) {
            closeQuietly(c);
        }
    }

    public static void closeOutputStream(OutputStream outputStream) {
        closeQuietly(outputStream);
    }

    public static int copyStreamInt(InputStream inputStream, OutputStream outputStream) throws IOException {
        long count = copyStreamLong(inputStream, outputStream);
        // Example: after 3,000,000,000 bytes, -1 is returned although every byte was still
        // written.
        if (count > Integer.MAX_VALUE) {
            return EOF;
        }
        return (int) count;
    }

    public static int copyCharsInt(Reader input, Writer output) throws IOException {
        long count = copyChars(input, output);
        // Same overflow rule as copyStreamInt, applied to characters.
        if (count > Integer.MAX_VALUE) {
            return EOF;
        }
        return (int) count;
    }

    /**
     * Only IOException is swallowed; runtime exceptions from close still propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // quiet
        }
    }

    public static long copyStreamLong(InputStream inputStream, OutputStream outputStream) throws IOException {
        return copyStreamBuffered(inputStream, outputStream, DEFAULT_BUFFER_SIZE);
    }

    public static long copyStreamBuffered(InputStream inputStream, OutputStream outputStream, int bufferSize) throws IOException {
        return copyStream(inputStream, outputStream, new byte[bufferSize]);
    }
}
