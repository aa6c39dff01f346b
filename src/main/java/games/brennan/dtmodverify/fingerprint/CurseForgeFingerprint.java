/*
 * Hashes a stream in one pass and drops tab, newline, carriage return and space bytes. The caller
 * must pass the count of kept bytes up front, because that count seeds the state.
 */
package games.brennan.dtmodverify.fingerprint;

import java.io.IOException;
import java.io.InputStream;

// CurseForge's file fingerprint: 32-bit MurmurHash2, seed 1, over the bytes less whitespace.
public final class CurseForgeFingerprint {

    private static final int M = 0x5bd1e995;

    private CurseForgeFingerprint() {}

    public static boolean isWhitespace(int b) {
        return b == 9 || b == 10 || b == 13 || b == 32;
    }

    public static long hash(InputStream in, long normalizedLength) throws IOException {
        int h = 1 ^ (int) normalizedLength;
        int k = 0;
        int n = 0;
        byte[] buf = new byte[1 << 16];
        int read;
        while ((read = in.read(buf)) >= 0) {
            for (int i = 0; i < read; i++) {
                int b = buf[i] & 0xFF;
                if (isWhitespace(b)) continue;
                // little-endian 4-byte blocks
                k |= b << (8 * n);
                // k and n persist across reads, so a block can span two buffer fills.
                if (++n == 4) {
                    k *= M;
                    k ^= k >>> 24;
                    h = h * M ^ k * M;
                    k = 0;
                    n = 0;
                }
            }
        }
        // A tail of one to three bytes sits in the low bytes of k.
        if (n > 0) h = (h ^ k) * M;
        h ^= h >>> 13;
        h *= M;
        h ^= h >>> 15;
        // The mask gives the unsigned 32-bit value, from 0 to 4294967295.
        return h & 0xFFFFFFFFL;
    }
}
