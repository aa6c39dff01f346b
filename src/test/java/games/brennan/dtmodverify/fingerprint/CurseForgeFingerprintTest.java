package games.brennan.dtmodverify.fingerprint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CurseForgeFingerprintTest {

    // counts the non-whitespace bytes first, as InstalledFileScanner.fingerprint does
    private static long hash(String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        long normalized = 0;
        for (byte b : bytes) {
            if (!CurseForgeFingerprint.isWhitespace(b & 0xFF)) normalized++;
        }
        return CurseForgeFingerprint.hash(new ByteArrayInputStream(bytes), normalized);
    }

    @Test
    void hashesWithoutWhitespace() throws IOException {
        assertEquals(2824650221L, hash("hello world\n"));
        assertEquals(2824650221L, hash("\thel lo\r\nworld"));
    }
}
