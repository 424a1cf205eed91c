// Stand-in for Forge's ModConfig: a config's kind; a SERVER config lives in <world>/serverconfig/<modid>-server.toml.
package net.minecraftforge.fml.config;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER }

    private ModConfig() {}
}
