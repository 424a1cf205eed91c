/*
 * Keeps each player's named teleport waypoints in memory and mirrors them to a pretty-printed JSON
 * file whose path load() resolves under the server's m_129843_ directory. load() must run first.
 * Every change (set, delete, toggle) then calls save(), which rewrites the whole file. The two
 * teleport methods first ask canTeleport, which reads the player's territory war state from
 * TerritoryManager. Player-facing methods return null on success and a Chinese message on refusal,
 * so callers show any non-null result.
 */
package com.mirovex.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mirovex.MiroVex;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Process-wide singleton holding every player's waypoints in memory. The file path is only set by
 * load, so save() before load writes nothing, and neither does it after a load that failed.
 */
public final class TeleportManager {
    /**
     * Eager singleton. Every caller of get() shares one waypoint map and the saveFile and
     * loadFailed state left by the latest load.
     */
    private static final TeleportManager INSTANCE = new TeleportManager();

    /**
     * Mutable waypoint record that serialize writes field by field; deserialize uses the
     * no-argument constructor and fills each field itself.
     */
    public static class TpWaypoint {
        public String name;
        public double x, y, z;
        public String dimension;
        public boolean visible = true;
        public long createdAt;

        public TpWaypoint() {}
        public TpWaypoint(String name, double x, double y, double z, String dimension) {
            this.name = name; this.x = x; this.y = y; this.z = z; this.dimension = dimension;
            // Only this constructor stamps createdAt; a waypoint read from JSON without that key
            // keeps 0.
            this.createdAt = System.currentTimeMillis();
        }
    }

    /**
     * Per-player cap, tested before insertion in both set methods.
     */
    private static final int MAX_WAYPOINTS = 20;
    /**
     * Outer key is the player UUID and inner key the waypoint name. Linked maps keep creation
     * order in getWaypoints and in the saved JSON, and re-setting an existing name keeps its old
     * position because put does not reorder.
     */
    private final Map<UUID, Map<String, TpWaypoint>> playerWaypoints = new LinkedHashMap<>();
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private Path saveFile;
    // 读取失败时不再保存, 以免覆盖原文件
    private boolean loadFailed;

    private TeleportManager() {}
    public static TeleportManager get() { return INSTANCE; }

    public void load(MinecraftServer server) {
        // The path is set before the file is read, so a failed read still leaves a path, and
        // loadFailed is what then blocks saving.
        saveFile = server.m_129843_(LevelResource.f_78182_).resolve("teleports.json");
        // Reloading replaces the in-memory data rather than merging with it.
        playerWaypoints.clear();
        loadFailed = false;
        // A missing file is a normal first start: the map stays empty, loadFailed stays false, and
        // the first save creates the file.
        if (!Files.exists(saveFile)) return;
        try (Reader r = Files.newBufferedReader(saveFile)) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            // A failure here, such as a key that is not a UUID or a value that is not an array,
            // stops the loop. Players read before it stay loaded, and save() no longer writes the
            // file, so the players not read keep their waypoints on disk.
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                UUID uuid = UUID.fromString(entry.getKey());
                Map<String, TpWaypoint> map = new LinkedHashMap<>();
                for (JsonElement el : entry.getValue().getAsJsonArray()) {
                    TpWaypoint t = deserialize(el.getAsJsonObject());
                    // Entries that deserialize rejects are dropped without error. If a name
                    // repeats within one player's array, the later entry wins.
                    if (t != null) map.put(t.name, t);
                }
                playerWaypoints.put(uuid, map);
            }
            MiroVex.LOGGER.info("[TP] Loaded waypoints for {} players", playerWaypoints.size());
        } catch (Exception e) { loadFailed = true; MiroVex.LOGGER.error("[TP] Load failed", e); }
    }

    public void save() {
        // Writes nothing if load() has not run or if it failed.
        if (saveFile == null || loadFailed) return;
        try {
            Files.createDirectories(saveFile.getParent());
            JsonObject root = new JsonObject();
            for (Map.Entry<UUID, Map<String, TpWaypoint>> entry : playerWaypoints.entrySet()) {
                // Players with no waypoints are left out of the JSON entirely.
                if (entry.getValue().isEmpty()) continue;
                JsonArray arr = new JsonArray();
                for (TpWaypoint t : entry.getValue().values()) arr.add(serialize(t));
                root.add(entry.getKey().toString(), arr);
            }
            // Replaces the whole file on each call. I/O errors are only logged, and the in-memory
            // data is kept.
            try (Writer w = Files.newBufferedWriter(saveFile)) { gson.toJson(root, w); }
        } catch (IOException e) { MiroVex.LOGGER.error("[TP] Save failed", e); }
    }

    // ===== 传送条件 =====

    public String canTeleport(ServerPlayer player) {
        // Any non-null warState blocks teleporting. The value "war" picks the war message and
        // every other value picks the drill message.
        Territory t = TerritoryManager.get().getTerritoryOf(player.m_20148_());
        if (t != null && t.warState != null) return "领地正处于" + (t.warState.equals("war")?"战争":"演习") + "状态, 传送功能已禁用";
        return null;
    }

    // ===== 传送操作 =====

    public String teleportToWaypoint(ServerPlayer player, String name) {
        String err = canTeleport(player);
        if (err != null) return err;
        TpWaypoint t = getWaypoint(player.m_20148_(), name);
        if (t == null) return "找不到传送点: " + name;
        // Compares against the same m_9236_ chain string that the set methods stored, so a
        // waypoint only works in the dimension where it was set.
        if (!t.dimension.equals(player.m_9236_().m_46472_().m_135782_().toString()))
            return "传送点在其他维度";
        player.m_6021_(t.x, t.y, t.z);
        return null;
    }

    public String teleportToCoords(ServerPlayer player, double x, double y, double z) {
        String err = canTeleport(player);
        if (err != null) return err;
        // 将 y 限制在世界建筑高度范围内
        y = Math.max(player.m_9236_().m_141937_() + 1,
                     Math.min(player.m_9236_().m_151558_() - 1, y));
        player.m_6021_(x, y, z);
        return null;
    }

    // ===== 传送点管理 =====

    public String setWaypointAtPlayer(ServerPlayer player, String name) {
        Map<String, TpWaypoint> wps = playerWaypoints.computeIfAbsent(player.m_20148_(), k -> new LinkedHashMap<>());
        // Because the cap is tested before put, re-setting an existing name is also refused while
        // a player holds 20 waypoints.
        if (wps.size() >= MAX_WAYPOINTS) return "传送点已达上限 (20个)";
        // Records the player's current position and dimension. An existing waypoint of the same
        // name is replaced, with a new createdAt and visible reset to true.
        wps.put(name, new TpWaypoint(name, player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_9236_().m_46472_().m_135782_().toString()));
        save(); return null;
    }

    public String setWaypointAt(ServerPlayer player, String name, double x, double y, double z) {
        Map<String, TpWaypoint> wps = playerWaypoints.computeIfAbsent(player.m_20148_(), k -> new LinkedHashMap<>());
        if (wps.size() >= MAX_WAYPOINTS) return "传送点已达上限 (20个)";
        // The coordinates come from the caller, but the dimension is still the player's current
        // one. There is no y clamping here; that happens only when teleporting to raw coordinates.
        wps.put(name, new TpWaypoint(name, x, y, z, player.m_9236_().m_46472_().m_135782_().toString()));
        save(); return null;
    }

    public String deleteWaypoint(ServerPlayer player, String name) {
        Map<String, TpWaypoint> wps = playerWaypoints.get(player.m_20148_());
        if (wps == null || !wps.containsKey(name)) return "找不到传送点: " + name;
        wps.remove(name);
        // Drops the player's empty map so the UUID no longer appears in playerWaypoints.
        if (wps.isEmpty()) playerWaypoints.remove(player.m_20148_());
        save(); return null;
    }

    public String toggleWaypoint(ServerPlayer player, String name) {
        TpWaypoint t = getWaypoint(player.m_20148_(), name);
        if (t == null) return "找不到传送点: " + name;
        // Visibility is only stored and saved; teleportToWaypoint does not check it.
        t.visible = !t.visible; save(); return null;
    }

    public List<TpWaypoint> getWaypoints(UUID uuid) {
        Map<String, TpWaypoint> map = playerWaypoints.get(uuid);
        if (map == null) return List.of();
        // Returns a copy, so callers cannot change the stored map. A player with no waypoints gets
        // an immutable empty list.
        return new ArrayList<>(map.values());
    }

    public TpWaypoint getWaypoint(UUID uuid, String name) {
        Map<String, TpWaypoint> map = playerWaypoints.get(uuid);
        return map == null ? null : map.get(name);
    }

    // ===== 序列化 =====
    private JsonObject serialize(TpWaypoint t) {
        JsonObject o = new JsonObject(); o.addProperty("name", t.name);
        o.addProperty("x", t.x); o.addProperty("y", t.y); o.addProperty("z", t.z);
        o.addProperty("dimension", t.dimension); o.addProperty("visible", t.visible);
        o.addProperty("createdAt", t.createdAt); return o;
    }
    private TpWaypoint deserialize(JsonObject o) {
        try {
            TpWaypoint t = new TpWaypoint();
            t.name = o.get("name").getAsString(); t.x = o.get("x").getAsDouble();
            t.y = o.get("y").getAsDouble(); t.z = o.get("z").getAsDouble();
            t.dimension = o.get("dimension").getAsString();
            // A missing visible key reads as true and a missing createdAt as 0. A missing or
            // mistyped name, coordinate or dimension throws, and the catch turns that into null.
            t.visible = !o.has("visible") || o.get("visible").getAsBoolean();
            t.createdAt = o.has("createdAt") ? o.get("createdAt").getAsLong() : 0;
            return t;
        } catch (Exception e) { return null; }
    }
}
