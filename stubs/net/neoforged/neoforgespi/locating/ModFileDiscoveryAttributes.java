// Stand-in for NeoForge's ModFileDiscoveryAttributes: parent is the file a nested (jar-in-jar) file was found in, null for a top-level file.
package net.neoforged.neoforgespi.locating;

public record ModFileDiscoveryAttributes(IModFile parent) {}
