// Stand-in for Forge's ModLoadingContext: keeps the configs a mod registers while it is constructed.
package net.minecraftforge.fml;

import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

import java.util.ArrayList;
import java.util.List;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final List<IConfigSpec<?>> serverConfigs = new ArrayList<>();

    public static ModLoadingContext get() { return INSTANCE; }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        if (type == ModConfig.Type.SERVER) serverConfigs.add(spec);
    }

    public List<IConfigSpec<?>> getServerConfigs() { return serverConfigs; }
}
