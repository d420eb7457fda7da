package app.auth.provider;

/**
 * Pairs a call's nonce, as key, with the decoded answer body, as payload; only the payload can be
 * read.
 */
public final class TokenPair {
    private final String key;
    private final String payload;

    public TokenPair(String key, String payload) {
        this.key = key;
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
