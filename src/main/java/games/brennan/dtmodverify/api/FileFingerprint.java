/*
 * One installed file's size, hashes, contained mod ids and class packages.
 */
package games.brennan.dtmodverify.api;

import java.util.List;

public record FileFingerprint(String fileName, long size, String sha1, long murmur2, List<String> modIds,
        List<String> packages) {}
