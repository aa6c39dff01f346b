/*
 * Fingerprints the mod jars that NeoForge has loaded, on one background daemon thread. For each
 * jar it records the size, a SHA-1 hash, a CurseForge murmur2 hash and a package list. `scan`
 * starts this work once and shares the resulting future through a volatile field, which `current`,
 * `isDone` and `fileOf` read. Mods are grouped by the outermost jar they came from. A jar is
 * skipped if it holds an exempt mod or is not a regular `.jar` on the default filesystem. Failures
 * are logged and give an empty list instead of an exception.
 */
package games.brennan.dtmodverify.scan;

import com.mojang.logging.LogUtils;

import games.brennan.dtmodverify.api.FileFingerprint;
import games.brennan.dtmodverify.fingerprint.CurseForgeFingerprint;
import games.brennan.dtmodverify.fingerprint.PackageFingerprint;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

import org.slf4j.Logger;

public final class InstalledFileScanner {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String LOG_PREFIX = "[DtModVerify]";

    /**
     * The single shared scan result. It is volatile so that the unlocked fast path in `scan` and
     * the readers see the future once it is assigned.
     */
    private static volatile CompletableFuture<List<FileFingerprint>> scan;

    private InstalledFileScanner() {}

    /**
     * Uses double-checked locking, so only the first call builds the exempt set and starts a
     * thread; later calls get the same future and their `exemptIds` are ignored until
     * `resetForTest`.
     */
    public static CompletableFuture<List<FileFingerprint>> scan(Set<String> exemptIds) {
        CompletableFuture<List<FileFingerprint>> s = scan;
        if (s != null) return s;
        synchronized (InstalledFileScanner.class) {
            if (scan == null) {
                Set<String> exempt = normaliseAll(exemptIds);
                CompletableFuture<List<FileFingerprint>> f = new CompletableFuture<>();
                // The future is published before the thread starts, so concurrent callers wait on
                // this one future instead of starting a second scan.
                scan = f;
                // `scanNow` catches every `Throwable` itself, so this future is completed with a
                // list, possibly empty, rather than left pending. The thread is a daemon so it
                // does not keep the JVM alive.
                Thread t = new Thread(() -> f.complete(scanNow(exempt)), "DtModVerify-FileScan");
                t.setDaemon(true);
                t.start();
            }
            return scan;
        }
    }

    /**
     * A `timeoutMs` of zero or less peeks without blocking; a positive value waits up to that many
     * milliseconds. An empty list also stands for "not started", "still running", "timed out" and
     * "interrupted".
     */
    public static List<FileFingerprint> current(long timeoutMs) {
        CompletableFuture<List<FileFingerprint>> s = scan;
        if (s == null) return List.of();
        try {
            return timeoutMs <= 0 ? s.getNow(List.of()) : s.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return List.of();
        }
    }

    public static boolean isDone() {
        CompletableFuture<List<FileFingerprint>> s = scan;
        return s != null && s.isDone();
    }

    /**
     * Looks only at a finished scan, so it returns null both before completion and when no file
     * lists the id. For example, " MyMod " matches a file listing "mymod".
     */
    public static FileFingerprint fileOf(String modId) {
        String id = normalise(modId);
        for (FileFingerprint f : current(0)) {
            if (f.modIds().contains(id)) return f;
        }
        return null;
    }

    static String normalise(String id) {
        // Uses `Locale.ROOT` so that lower-casing ids does not depend on the system locale.
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Drops null and blank ids and returns an immutable copy.
     */
    private static Set<String> normaliseAll(Set<String> ids) {
        Set<String> out = new HashSet<>();
        if (ids != null) {
            for (String id : ids) {
                String n = normalise(id);
                if (!n.isEmpty()) out.add(n);
            }
        }
        return Set.copyOf(out);
    }

    /**
     * A file that fails to hash is logged and left out alone; any other failure empties the whole
     * result.
     */
    private static List<FileFingerprint> scanNow(Set<String> exemptIds) {
        long t0 = System.nanoTime();
        try {
            Map<Path, List<String>> files = installedFiles(exemptIds);
            List<FileFingerprint> out = new ArrayList<>(files.size());
            for (Map.Entry<Path, List<String>> e : files.entrySet()) {
                try {
                    out.add(fingerprint(e.getKey(), e.getValue()));
                } catch (Exception ex) {
                    LOGGER.warn("{} mod file scan: could not hash {}: {}", LOG_PREFIX, e.getKey(), ex.toString());
                }
            }
            LOGGER.info("{} mod file scan: {} file(s) fingerprinted in {} ms",
                    LOG_PREFIX, out.size(), (System.nanoTime() - t0) / 1_000_000L);
            return List.copyOf(out);
        } catch (Throwable t) {
            LOGGER.warn("{} mod file scan failed \u2014 the hash check is skipped this launch: {}", LOG_PREFIX, t.toString());
            return List.of();
        }
    }

    /**
     * Makes two passes. The first groups mod ids by outermost jar path in mod-list order and marks
     * a path exempt if any mod in it is exempt. The second drops exempt and non-plain paths. For
     * example, if jar A carries mods x and nested y, and y is exempt, all of A is skipped.
     */
    private static Map<Path, List<String>> installedFiles(Set<String> exemptIds) {
        Map<Path, List<String>> files = new LinkedHashMap<>();
        Set<Path> exempt = new HashSet<>();
        for (IModInfo info : ModList.get().getMods()) {
            IModFile root = outermost(info.getOwningFile().getFile());
            Path path = root.getFilePath();
            String id = normalise(info.getModId());
            // one exempt mod exempts the whole file it ships in
            if (exemptIds.contains(id)) exempt.add(path);
            files.computeIfAbsent(path, p -> new ArrayList<>()).add(id);
        }
        Map<Path, List<String>> out = new LinkedHashMap<>();
        for (Map.Entry<Path, List<String>> e : files.entrySet()) {
            if (exempt.contains(e.getKey())) continue;
            if (!isPlainJar(e.getKey())) continue;
            out.put(e.getKey(), List.copyOf(e.getValue()));
        }
        return out;
    }

    // Walks up from a nested (jar-in-jar) file to the jar it was discovered in, bounded in depth.
    static IModFile outermost(IModFile file) {
        IModFile f = file;
        // The 16-step cap stops a cyclic parent chain from looping forever; past that, the
        // sixteenth ancestor is returned.
        for (int i = 0; i < 16; i++) {
            IModFile parent = f.getDiscoveryAttributes() == null ? null : f.getDiscoveryAttributes().parent();
            if (parent == null) return f;
            f = parent;
        }
        return f;
    }

    /**
     * Paths on other filesystems, such as inside a zip, fail the identity check. Any exception
     * from the checks yields false.
     */
    public static boolean isPlainJar(Path p) {
        try {
            return p != null
                    && p.getFileSystem() == FileSystems.getDefault()
                    && Files.isRegularFile(p)
                    && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar");
        } catch (Exception e) {
            return false;
        }
    }

    public static FileFingerprint fingerprint(Path jar, List<String> modIds) throws IOException {
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        long size = 0;
        // count of non-whitespace bytes, needed up front by the CurseForge hash
        long normalized = 0;
        byte[] buf = new byte[1 << 16];
        try (InputStream in = Files.newInputStream(jar)) {
            int read;
            while ((read = in.read(buf)) >= 0) {
                sha1.update(buf, 0, read);
                size += read;
                for (int i = 0; i < read; i++) {
                    // `& 0xFF` turns the signed byte into an unsigned value from 0 to 255 before
                    // the whitespace test.
                    if (!CurseForgeFingerprint.isWhitespace(buf[i] & 0xFF)) normalized++;
                }
            }
        }
        long murmur2;
        // The file is opened a second time because the murmur2 hash needs the count taken in the
        // first pass.
        try (InputStream in = Files.newInputStream(jar)) {
            murmur2 = CurseForgeFingerprint.hash(in, normalized);
        }
        List<String> packages;
        try {
            packages = PackageFingerprint.ofJar(jar);
        } catch (Exception e) {
            LOGGER.debug("{} mod file scan: could not read packages of {}: {}", LOG_PREFIX, jar, e.toString());
            packages = List.of();
        }
        return new FileFingerprint(jar.getFileName().toString(), size,
                HexFormat.of().formatHex(sha1.digest()), murmur2, modIds, packages);
    }

    /**
     * Clears the shared future so the next `scan` call starts over; a scan already running still
     * completes its old future.
     */
    public static synchronized void resetForTest() {
        scan = null;
    }
}
