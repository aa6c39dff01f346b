// Stand-in for NeoForge's loader: loads the mods named on the command line, constructs the mod and prints the scan.
package net.neoforged.fml.loading;

import games.brennan.dtmodverify.DtModVerify;
import games.brennan.dtmodverify.scan.InstalledFileScanner;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;
import net.neoforged.neoforgespi.locating.ModFileDiscoveryAttributes;

public final class StandInHost {

    private record ModFile(Path getFilePath, ModFileDiscoveryAttributes getDiscoveryAttributes) implements IModFile {}

    private record ModInfo(String getModId, IModFileInfo getOwningFile) implements IModInfo {}

    private StandInHost() {}

    // each argument is modid=path/to/file.jar, or modid=outer.jar!inner.jar for a jar-in-jar mod
    public static void main(String[] args) {
        List<IModInfo> mods = new ArrayList<>();
        for (String arg : args) {
            String[] idPath = arg.split("=", 2);
            String[] nested = idPath[1].split("!", 2);
            IModFile file = new ModFile(Path.of(nested[0]), null);
            if (nested.length > 1) file = new ModFile(Path.of(nested[1]), new ModFileDiscoveryAttributes(file));
            IModFile owner = file;
            mods.add(new ModInfo(idPath[0], () -> owner));
        }
        ModList.of(mods);
        new DtModVerify();
        InstalledFileScanner.current(60_000).forEach(System.out::println);
    }
}
