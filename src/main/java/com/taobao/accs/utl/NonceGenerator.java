/*
 * Makes random hex strings.
 */
package com.taobao.accs.utl;

import java.security.SecureRandom;

/** Request nonces. */
public class NonceGenerator {
    private static final SecureRandom random = new SecureRandom();

    public String generate() {
        // Masking off the sign bit keeps the number non-negative, giving 1 to 16 lowercase hex
        // digits; 0 gives "0".
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }
}
