/*
 * Per-listener predicate; QualityChangeNotifier uses an accept-all one when given null.
 */
package anet.channel.monitor;

/**
 * Filter of quality changes: a listener hears only the speeds it accepts.
 */
public interface QualityChangeFilter {
    boolean accept(NetworkSpeed speed);
}
