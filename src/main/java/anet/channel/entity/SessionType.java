/*
 * Two session kinds; ConnInfo substitutes b when given null.
 */
package anet.channel.entity;

/**
 * Session types: a = any session (long-lived preferred), b = plain HTTP session.
 */
public enum SessionType {
    a, b
}
