/*
 * RC4 stream cipher that decrypts a byte array in place under a fixed embedded key. decrypt runs
 * initState, the key schedule, into a fresh Rc4State. crypt then generates the keystream, XORs it
 * into each byte, and saves the x and y indices back into the state. Because RC4 is symmetric, the
 * same steps would also encrypt.
 */
package com.umeng.ut.util;

import encoded.strings.decoder.StringDecoder;

public class Rc4Cipher {
    /**
     * Holds the 256-entry permutation and the two keystream indices; the private constructor lets
     * only initState create one.
     */
    public static class Rc4State {
        public int[] permutation;
        public int x;
        public int y;

        private Rc4State() {
            permutation = new int[256];
        }
    }

    public static byte[] decrypt(byte[] src) {
        byte[] ret = null;

        // Null input returns null, as does a failed key schedule.
        if(src != null) {
            // A new state per call, so each decryption starts at the beginning of the keystream.
            Rc4State state = initState(StringDecoder.decode("Nhc5BBtWMyIhPVExQVE1N0EkFhwTHR8vFQxMAB8EIQtHCVokMSkxTC9TAxcuLRYwFi5SBhdQDjcgFiwmBQgfIgQ8PgAhFhMdTVEjPjYyFUMJJztaOicYUgFBDlA5MiEDIT82ElI0MS0aHCZQDDMeCkMaJVwzVTU2DTICGlkHNREUNQUEFyg/XicSNyECMCMbWgoHJxwNDx0VVCYKRSQoAB4HJwcrCR0GOjASKx4qXwMYPz4hHT8nMFYKGStAGCUhRDQ7ODsoAkQXNy4BPV0XHAsbCjcsLCBfEw0JHi0BIAAWKj0dAgQpJDEQFSBMNzUzDRcOGjpZPA8aGRAMQjohJQ=="));
            
            if(state != null) {
                ret = crypt(src, state);
            }
        }
        return ret;
    }

    private static final byte[] crypt(byte[] src, Rc4State state) {
        byte[] ret = null;

        if (src != null && state != null) {
            int dx;
            int dy = state.y;
            int x = state.x;
            int[] permutation = state.permutation;

            for (int i = 0; i < src.length; i++) {
                // On the first byte x is 1; dy accumulates permutation[x], and the two entries are
                // swapped.
                x = (x + 1) % 256;

                dx = permutation[x];
                dy = (permutation[x] + dy) % 256;
                permutation[x] = permutation[dy];
                permutation[dy] = dx;

                dx = (permutation[x] + permutation[dy]) % 256;
                // The keystream byte is permutation[(S[x] + S[y]) mod 256]; the XOR overwrites the
                // caller's array.
                src[i] = (byte) (src[i] ^ permutation[dx]);
            }
            // Stores the indices so the same state could continue the stream; decrypt discards it.
            state.x = x;
            state.y = dy;
            ret = src;
        }
        return ret;
    }

        private static final Rc4State initState(String key) {
            Rc4State rc4VarKey = null;

            if(key != null) {
                rc4VarKey = new Rc4State();
                int index1 = 0;
                int index2 = 0;
                int[] box = rc4VarKey.permutation;
                int t;
                int tmp;

                for (int i = 0; i < 256; i++) {
                    box[i] = i;
                }

                rc4VarKey.x = 0;
                rc4VarKey.y = 0;

                try {
                    for (int i = 0; i < 256; i++) {
                        // Key schedule: index2 = (index2 + box[i] + key char) mod 256, then box[i]
                        // and box[index2] are swapped. Key chars cycle through index1; with a
                        // 4-char key it runs 0, 1, 2, 3, 0, and so on.
                        t = key.charAt(index1) + box[i];
                        t = t + index2;
                        index2 = t % 256;

                        tmp = box[i];
                        box[i] = box[index2];
                        box[index2] = tmp;
                        index1++;
                        index1 = index1 % key.length();
                    }
                } catch (Exception e) {
                    // Any exception, such as charAt on an empty key, yields a null state.
                    rc4VarKey = null;
                }
            }
            return rc4VarKey;
        }
}
