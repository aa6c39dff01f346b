/*
 * Derives, from the jar's entry names alone, the packages its classes sit in; no entry contents
 * are read.
 */
package games.brennan.dtmodverify.fingerprint;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;

public final class PackageFingerprint {

    private PackageFingerprint() {}

    // Sorted, distinct packages of the jar's classes; the default package and META-INF/ are left out.
    public static List<String> ofJar(Path jar) throws IOException {
        Set<String> packages = new TreeSet<>();
        try (JarFile file = new JarFile(jar.toFile())) {
            file.stream().map(e -> e.getName()).forEach(name -> {
                int slash = name.lastIndexOf('/');
                // slash > 0 drops root classes such as Top.class, and
                // META-INF/versions/17/com/z/D.class is skipped, so multi-release copies add
                // nothing.
                if (name.endsWith(".class") && slash > 0 && !name.startsWith("META-INF/")) {
                    // com/y/A.class becomes com.y.
                    packages.add(name.substring(0, slash).replace('/', '.'));
                }
            });
        }
        return List.copyOf(packages);
    }
}
