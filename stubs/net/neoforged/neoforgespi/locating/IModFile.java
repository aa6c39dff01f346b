// Stand-in for NeoForge's IModFile: one located mod file.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path getFilePath();

    ModFileDiscoveryAttributes getDiscoveryAttributes();
}
