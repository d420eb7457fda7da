/*
 * Checked error that SessionCenter raises when a URL or its host is missing.
 */
package anet.channel;

public class NoAvailStrategyException extends Exception {
    public NoAvailStrategyException(String msg) {
        super(msg);
    }
}
