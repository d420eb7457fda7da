/*
 * Environments a Config is registered under, ONLINE by default.
 */
package anet.channel.entity;

public enum ENV {
    ONLINE, PREPARE, TEST
}
