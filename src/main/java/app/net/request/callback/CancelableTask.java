/*
 * Joins Cancelable and Runnable into one task type that a session stores.
 */
package app.net.request.callback;

import anet.channel.request.Cancelable;

public interface CancelableTask extends Cancelable, Runnable {
}
