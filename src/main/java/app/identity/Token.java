/*
 * Immutable holder of a token value, a secret and an expiry. isEmpty counts a null token, or one
 * whose value is null or empty, as empty, whatever its secret or expiry.
 */
package app.identity;

import android.text.TextUtils;

public final class Token {

    private final String value;
    private final String secret;
    /**
     * Kept exactly as passed to the constructor; no unit or range check here.
     */
    private final long expiry;

    public Token(String value, String secret, long expiry) {
        this.value = value;
        this.secret = secret;
        this.expiry = expiry;
    }

    public static boolean isEmpty(Token token) {
        return token == null || TextUtils.isEmpty(token.value);
    }

    public String getSecret() {
        return secret;
    }

    public long getExpiry() {
        return expiry;
    }

    public String getValue() {
        return value;
    }
}
