/*
 * Request body. HttpConnector uses its content type when no Content-Type header is set, and
 * records the return of writeTo as bytes sent.
 */
package anet.channel.request;

import android.os.Parcelable;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body of a request, written to the connection.
 */
public interface BodyEntry extends Parcelable {
    String getContentType();

    int writeTo(OutputStream out) throws IOException;
}
