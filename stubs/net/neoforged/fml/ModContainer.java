// Stand-in for NeoForge's (FML's) ModContainer, which no registry serves: the mod's version and its config.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlParser;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final ModInfo modInfo;

    public ModContainer(String version) {
        this.modInfo = new ModInfo(version);
    }

    public ModInfo getModInfo() {
        return modInfo;
    }

    /** A STARTUP config is read at once from {@code <game dir>/config/<fileName>}; a missing file means all defaults. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        var file = FMLPaths.GAMEDIR.get().resolve("config").resolve(fileName);
        // Unlike NeoForge, no file with defaults is written when missing.
        spec.acceptConfig(new TomlParser().parse(file, FileNotFoundAction.READ_NOTHING));
    }

    public record ModInfo(String version) {
        public String getVersion() {
            return version;
        }
    }
}
