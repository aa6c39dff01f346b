/*
 * Checks that the CurseForge hash ignores whitespace: two texts with the same non-whitespace bytes
 * give one value.
 */
package games.brennan.dtmodverify.fingerprint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import games.brennan.dtmodverify.scan.InstalledFileScanner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CurseForgeFingerprintTest {

    @TempDir
    Path dir;

    // through InstalledFileScanner.fingerprint, which counts the non-whitespace bytes first
    private long hash(String text) throws IOException {
        // Any text serves as f.jar here, with an empty mod list; only murmur2 of the result is
        // checked.
        return InstalledFileScanner.fingerprint(Files.writeString(dir.resolve("f.jar"), text), List.of()).murmur2();
    }

    @Test
    void hashesWithoutWhitespace() throws IOException {
        assertEquals(2824650221L, hash("hello world\n"));
        // The tab, space and CR LF are moved around, but the kept bytes are still helloworld.
        assertEquals(2824650221L, hash("\thel lo\r\nworld"));
    }
}
