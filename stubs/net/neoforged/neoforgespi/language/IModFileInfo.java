// Stand-in for NeoForge's IModFileInfo: the file info a mod is declared in.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
