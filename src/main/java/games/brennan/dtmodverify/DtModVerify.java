/*
 * Mod entry point; constructing it starts a scan of the installed mod files.
 */
package games.brennan.dtmodverify;

import games.brennan.dtmodverify.scan.InstalledFileScanner;

import java.util.Set;

import net.neoforged.fml.common.Mod;

@Mod(DtModVerify.MOD_ID)
public final class DtModVerify {

    public static final String MOD_ID = "dtmodverify";

    public DtModVerify() {
        // An empty set exempts no mod.
        InstalledFileScanner.scan(Set.of());
    }
}
