package games.brennan.dtmodverify.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import games.brennan.dtmodverify.api.FileFingerprint;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstalledFileScannerTest {

    @TempDir
    Path dir;

    private static Path jar(Path path, String... entries) throws IOException {
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(path))) {
            for (String entry : entries) {
                jar.putNextEntry(new JarEntry(entry));
                jar.write(entry.getBytes());
            }
        }
        return path;
    }

    @BeforeEach
    void start() throws IOException {
        Path a = jar(dir.resolve("a.jar"), "org/x/C.class", "com/y/A.class", "com/y/B.class", "Top.class",
                "META-INF/versions/17/com/z/D.class", "com/w/readme.txt");
        Path b = jar(dir.resolve("b.jar"), "b/B.class");
        Path notes = Files.writeString(dir.resolve("notes.txt"), "notes");
        // inner points into a.jar, so alpha and inner share one file; notes names a file that is
        // not a jar.
        StandInHost.main(new String[] {"alpha=" + a, "inner=" + a + "!inner.jar", "beta=" + b, "notes=" + notes});
    }

    @AfterEach
    void reset() {
        InstalledFileScanner.resetForTest();
    }

    @Test
    void startFingerprintsEachJarOnceWithItsNestedMods() throws IOException {
        List<FileFingerprint> files = InstalledFileScanner.current(0);
        // Only two files are listed, with a.jar first.
        assertEquals(2, files.size());
        FileFingerprint a = files.get(0);
        assertEquals("a.jar", a.fileName());
        // Both mod ids fold into the outer jar's record, with the nested mod resolved to its
        // parent file.
        assertEquals(List.of("alpha", "inner"), a.modIds());
        assertEquals(Files.size(dir.resolve("a.jar")), a.size());
        // org.x and com.y are kept; Top.class, the META-INF copy and readme.txt add nothing.
        assertEquals(List.of("com.y", "org.x"), a.packages());
        // The lookup trims the id and ignores case.
        assertEquals(a, InstalledFileScanner.fileOf(" INNER "));
        assertNull(InstalledFileScanner.fileOf("notes"));
    }

    @Test
    void oneExemptModExemptsItsWholeFile() throws Exception {
        // Clears the scan that setup started, so this call runs fresh with the exemption.
        InstalledFileScanner.resetForTest();
        List<FileFingerprint> files = InstalledFileScanner.scan(Set.of("Inner")).get();
        assertEquals(List.of("b.jar"), files.stream().map(FileFingerprint::fileName).toList());
    }
}
