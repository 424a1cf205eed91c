// Stand-in for Forge's ModList: the mods that are loaded (territoryvoice: the stand-in's VoiceApi replacement).
package net.minecraftforge.fml;

import java.util.HashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = new HashSet<>(Set.of("minecraft", "forge", "territoryvoice"));

    public static ModList get() { return INSTANCE; }

    public void add(String modId) { loaded.add(modId); }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }
}
