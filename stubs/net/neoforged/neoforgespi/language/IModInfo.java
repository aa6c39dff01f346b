// Stand-in for NeoForge's IModInfo: one loaded mod.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    IModFileInfo getOwningFile();
}
