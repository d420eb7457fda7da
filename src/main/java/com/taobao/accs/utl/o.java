package com.taobao.accs.utl;

import java.security.SecureRandom;

/** Request nonces. */
public class o {
    private static final SecureRandom random = new SecureRandom();

    public String a() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }
}
