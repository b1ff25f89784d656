// Stand-in for NeoForge's (FML's) ModConfig, which no registry serves: only the config types.
package net.neoforged.fml.config;

public final class ModConfig {
    private ModConfig() {
    }

    /** When a config is loaded; STARTUP is read once, as the mod registers it. */
    public enum Type {
        STARTUP
    }
}
