/*
 * Result of SessionCenter.asyncGet: one of the two methods is called per lookup.
 */
package anet.channel;

public interface SessionGetCallback {
    void onSessionGetSuccess(Session session);

    void onSessionGetFail();
}
