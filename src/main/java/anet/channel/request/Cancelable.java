/*
 * Handle returned by Session.request for stopping a sent request.
 */
package anet.channel.request;

public interface Cancelable {
    void cancel();
}
