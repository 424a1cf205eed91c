// Stand-in for Minecraft's MinecraftServer: the world folder, the three levels, the players, the scoreboard and the name cache.
package net.minecraft.server;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class MinecraftServer {
    private final Path worldPath;
    private final PrintStream out;
    private final Map<ResourceLocation, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final GameProfileCache profileCache;
    private boolean running = true;

    public MinecraftServer(Path worldPath, PrintStream out) throws IOException {
        this.worldPath = Files.createDirectories(worldPath);
        this.out = out;
        // Only the three vanilla dimensions exist in this stub, while the real server creates a
        // level for every dimension it has registered, datapack ones included.
        for (String dim : new String[]{"overworld", "the_nether", "the_end"}) {
            ResourceLocation id = new ResourceLocation("minecraft", dim);
            levels.put(id, new ServerLevel(this, ResourceKey.m_135785_(Registries.f_256858_, id)));
        }
        // The name cache lives in the world folder here, while the real server keeps
        // usercache.json in its working directory.
        profileCache = new GameProfileCache(worldPath.resolve("usercache.json"));
    }

    /** isRunning: true until the server begins to stop. */
    public boolean m_130010_() { return running; }

    public void stopRunning() { running = false; }

    /** A line on the console. */
    public void print(String line) { out.println(line); }

    public PlayerList getPlayerList() { return playerList; }
    public PlayerList m_6846_() { return playerList; }

    public ServerScoreboard m_129896_() { return scoreboard; }

    public GameProfileCache getProfileCache() { return profileCache; }
    public GameProfileCache m_129927_() { return profileCache; }

    public Path m_129843_(LevelResource resource) { return worldPath.resolve(resource.getId()).normalize(); }

    public ServerLevel m_129783_() { return levels.get(new ResourceLocation("minecraft", "overworld")); }

    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key.location()); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    /** A level by its id, "minecraft:the_nether" or "the_nether"; null if there is none. */
    public ServerLevel getLevel(String id) {
        ResourceLocation loc = ResourceLocation.m_135820_(id);
        return loc == null ? null : levels.get(loc);
    }
}
