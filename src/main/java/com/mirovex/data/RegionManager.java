/*
 * Keeps the server's list of named, non-territory regions in memory and mirrors it to
 * named_regions.json in the world folder. load() must run first, since it fixes the save path and
 * rebuilds the list; every change made through setRegion, deleteRegion or pruneOverlapping then
 * rewrites the whole file through save(). Lookups scan the list in insertion order and return the
 * first match. setRegion rejects any rectangle that intersects a territory from TerritoryManager
 * or another region in the same dimension, and pruneOverlapping removes regions that a territory
 * has come to cover.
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
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * 公共区域持久化管理.
 *
 * <p>非领地的具名区块集合, 管理员可划定. 存入世界存档
 * {@code named_regions.json}.
 *
 * <p><b>互斥契约 — 与领地区块零重叠</b>:
 * 任何被领地 (Territory) 覆盖的区块不得再被作为公共区域划定.
 */
public final class RegionManager {

    /**
     * Single shared instance. save() does nothing until load() has set saveFile, nor after a
     * load that failed.
     */
    private static final RegionManager INSTANCE = new RegionManager();

    /**
     * Insertion order matters here, because findById, findByName and regionAt all return the first
     * matching entry.
     */
    private final List<NamedRegion> regions = new ArrayList<>();
    /**
     * Pretty printing only changes the layout of the saved file; load() reads either layout.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Stays null until load() runs, and save() returns early while it is null.
     */
    private Path saveFile;
    // 读取失败时不再保存, 以免覆盖原文件
    private boolean loadFailed;

    private RegionManager() {
    }

    public static RegionManager get() {
        return INSTANCE;
    }

    /**
     * Resets the list and the failure flag on every call, so calling it again for a new server
     * starts from a clean state.
     */
    public void load(MinecraftServer server) {
        saveFile = server.m_129843_(LevelResource.f_78182_).resolve("named_regions.json");
        regions.clear();
        loadFailed = false;
        // A missing file is not a failure: the list stays empty and later saves create the file.
        if (!Files.exists(saveFile)) return;
        try (Reader reader = Files.newBufferedReader(saveFile)) {
            // If the top level is not a JSON array, this throws into the outer catch and sets
            // loadFailed.
            JsonArray arr = JsonParser.parseReader(reader).getAsJsonArray();
            for (JsonElement el : arr) {
                // Each entry is parsed in its own try. A missing or mistyped name, dimension or
                // corner makes only that entry throw and be skipped.
                try {
                    JsonObject o = el.getAsJsonObject();
                    NamedRegion r = new NamedRegion();
                    // An entry without an id gets an 8-character prefix of a random UUID. The
                    // prefix is not checked against ids already loaded.
                    r.id = o.has("id") ? o.get("id").getAsString()
                            : UUID.randomUUID().toString().substring(0, 8);
                    r.name = o.get("name").getAsString();
                    // A missing type is read as "public" and then passes through the same
                    // normalizeType as stored values.
                    r.type = NamedRegion.normalizeType(
                            o.has("type") ? o.get("type").getAsString() : "public");
                    r.dimension = o.get("dimension").getAsString();
                    r.x1 = o.get("x1").getAsInt();
                    r.z1 = o.get("z1").getAsInt();
                    r.x2 = o.get("x2").getAsInt();
                    r.z2 = o.get("z2").getAsInt();
                    // Missing creation metadata defaults to 0 and empty strings rather than
                    // failing the entry.
                    r.createdAt = o.has("createdAt") ? o.get("createdAt").getAsLong() : 0L;
                    r.createdBy = o.has("createdBy") ? o.get("createdBy").getAsString() : "";
                    r.createdByName = o.has("createdByName") ? o.get("createdByName").getAsString() : "";
                    regions.add(r);
                } catch (Exception ignored) {
                    // 单条损坏不影响整体加载
                }
            }
            MiroVex.LOGGER.info("[Region] Loaded {} named regions", regions.size());
        } catch (Exception e) {
            // Entries added before the failure stay in the list, but save() no longer writes the
            // file, so the regions that were not read are kept on disk.
            loadFailed = true;
            MiroVex.LOGGER.error("[Region] Failed to load named regions", e);
        }
    }

    /**
     * Writes every region's fields, including corners exactly as stored, over the previous file.
     */
    public void save() {
        // This blocks writes before any load and after a load that threw.
        if (saveFile == null || loadFailed) return;
        try {
            // The parent folder is created in case the world folder's path does not exist yet.
            Files.createDirectories(saveFile.getParent());
            JsonArray arr = new JsonArray();
            for (NamedRegion r : regions) {
                JsonObject o = new JsonObject();
                o.addProperty("id", r.id);
                o.addProperty("name", r.name);
                o.addProperty("type", r.type);
                o.addProperty("dimension", r.dimension);
                o.addProperty("x1", r.x1);
                o.addProperty("z1", r.z1);
                o.addProperty("x2", r.x2);
                o.addProperty("z2", r.z2);
                o.addProperty("createdAt", r.createdAt);
                o.addProperty("createdBy", r.createdBy);
                o.addProperty("createdByName", r.createdByName);
                arr.add(o);
            }
            // newBufferedWriter truncates the file, so the JSON written here replaces all earlier
            // content.
            try (Writer w = Files.newBufferedWriter(saveFile)) {
                gson.toJson(arr, w);
            }
        } catch (IOException e) {
            MiroVex.LOGGER.error("[Region] Failed to save named regions", e);
        }
    }

    // ==================== 查询 ====================

    public List<NamedRegion> all() {
        // Returns the internal list itself, so changes a caller makes through it skip the checks
        // in setRegion and are not saved.
        return regions;
    }

    public List<NamedRegion> ofDimension(String dimension) {
        List<NamedRegion> list = new ArrayList<>();
        // Dimension names must match exactly; the result is a new list, so changing it does not
        // affect stored regions.
        for (NamedRegion r : regions) if (r.dimension.equals(dimension)) list.add(r);
        return list;
    }

    public NamedRegion findById(String id) {
        if (id == null) return null;
        // The id match is case-sensitive, unlike findByName.
        for (NamedRegion r : regions) if (id.equals(r.id)) return r;
        return null;
    }

    public NamedRegion findByName(String name) {
        if (name == null) return null;
        // Names match case-insensitively, which agrees with the duplicate-name check in setRegion.
        for (NamedRegion r : regions) if (name.equalsIgnoreCase(r.name)) return r;
        return null;
    }

    /**
     * Returns the first region in list order whose dimension matches and whose contains() accepts
     * (cx, cz); it returns null when no region matches.
     */
    public NamedRegion regionAt(String dimension, int cx, int cz) {
        for (NamedRegion r : regions) {
            if (r.dimension.equals(dimension) && r.contains(cx, cz)) return r;
        }
        return null;
    }

    // ==================== 划定 / 删除 ====================

    /**
     * 划定/更新一个公共区域. {@code regionId} 为空时新建, 否则按 id 就地更新.
     * 范围不得与任何已有领地或另一具名区域相交 (互斥契约).
     *
     * @return 错误信息, 成功为 null
     */
    public String setRegion(ServerPlayer player, String regionId, String name, String type,
                            int x1, int z1, int x2, int z2) {
        // Runs before the other checks, so a call rejected here changes nothing and saves nothing.
        if (player == null || !player.m_20310_(2)) {
            return "需要服务器管理员权限 (OP)";
        }
        String trimmed = name == null ? "" : name.trim();
        // Without the UNICODE_CHARACTER_CLASS flag, \w covers only ASCII letters, digits and
        // underscore; the added range allows CJK characters. The name is trimmed first, so padding
        // spaces are removed rather than rejected.
        if (!trimmed.matches("[\\w\\u4e00-\\u9fa5]{2,20}")) {
            return "区域名称仅支持 2-20 位中文/字母/数字/下划线";
        }
        // The region always goes in the player's current dimension, not one passed in by the
        // caller.
        String dim = player.m_9236_().m_46472_().m_135782_().toString();
        // The corners may come in any order. For x1=10 and x2=-3, minX is -3 and maxX is 10.
        int minX = Math.min(x1, x2), maxX = Math.max(x1, x2);
        int minZ = Math.min(z1, z2), maxZ = Math.max(z1, z2);

        // A non-empty id means an update, and it must point at an existing region. An empty or
        // null id means the call creates a new region.
        NamedRegion target = (regionId != null && !regionId.isEmpty()) ? findById(regionId) : null;
        if (regionId != null && !regionId.isEmpty() && target == null) {
            return "区域不存在";
        }

        // 与领地互斥: 范围不得与任何领地相交
        for (Territory t : TerritoryManager.get().allSorted()) {
            // The first intersecting territory in allSorted order decides the error message.
            if (t.dimension.equals(dim) && t.intersects(minX, minZ, maxX, maxZ)) {
                return "该范围与领地「" + t.name + "」重叠, 公共区域只能设在未划定为领地的区域";
            }
        }
        // 与其他具名区域: 拒绝重叠/同名
        for (NamedRegion r : regions) {
            // On update, the region's own old rectangle and name are skipped, so it may be resized
            // over itself or keep its name.
            if (r == target) continue;
            // Both the overlap and the name checks apply only within one dimension, so the same
            // name may exist in another dimension.
            if (!r.dimension.equals(dim)) continue;
            // For each region, overlap is tested before the name, so a region that clashes on both
            // reports the overlap.
            if (r.overlaps(minX, minZ, maxX, maxZ)) {
                return "该范围与已命名区域「" + r.name + "」重叠";
            }
            if (r.name.equalsIgnoreCase(trimmed)) {
                return "区域名称「" + trimmed + "」已存在";
            }
        }

        if (target == null) {
            // The cap of 512 applies only when creating a region; updates are allowed at the
            // limit.
            if (regions.size() >= 512) return "命名区域数量已达上限 (512)";
            String id;
            // New random 8-character ids are drawn until one is not already in the list.
            do {
                id = UUID.randomUUID().toString().substring(0, 8);
            } while (findById(id) != null);
            // The type passes here unchanged; only the update branch below runs normalizeType
            // itself.
            target = new NamedRegion(id, trimmed, type, dim, minX, minZ, maxX, maxZ);
            target.createdBy = player.m_20148_().toString();
            target.createdByName = player.m_7755_().getString();
            regions.add(target);
        } else {
            // The update works in place on the same object, so references held elsewhere see the
            // change. It also moves the region to the player's current dimension.
            target.name = trimmed;
            target.type = NamedRegion.normalizeType(type);
            target.dimension = dim;
            target.setRect(minX, minZ, maxX, maxZ);
        }
        // The file is written before the player is told, and a write error is only logged, so the
        // call still returns success.
        save();
        // Width and depth count both edges. For minX=-3 and maxX=10, the width shown is 14.
        player.m_213846_(Component.m_237113_(
                "✔ 已" + (regionId == null || regionId.isEmpty() ? "划定" : "更新")
                        + NamedRegion.typeName(target.type) + "「" + trimmed + "」"
                        + " 范围 " + (maxX - minX + 1) + "x" + (maxZ - minZ + 1)
                        + ", 中心 (" + target.centerX() + ", " + target.centerZ() + ")")
                .m_130940_(ChatFormatting.AQUA));
        return null;
    }

    public String deleteRegion(ServerPlayer player, String idOrName) {
        if (player == null || !player.m_20310_(2)) {
            return "需要服务器管理员权限 (OP)";
        }
        // The id is tried before the name, so an input that equals one region's id and another's
        // name removes the region with that id.
        NamedRegion r = findById(idOrName);
        if (r == null) r = findByName(idOrName);
        if (r == null) return "找不到公共区域「" + idOrName + "」";
        regions.remove(r);
        save();
        player.m_213846_(Component.m_237113_(
                "✔ 已删除" + NamedRegion.typeName(r.type) + "「" + r.name + "」")
                .m_130940_(ChatFormatting.GREEN));
        return null;
    }

    /**
     * 剔除所有与该领地相交的具名区域 (领地优先).
     */
    public void pruneOverlapping(Territory t) {
        if (t == null) return;
        boolean changed = false;
        // The loop runs over a copy because entries are removed from regions while it runs.
        for (NamedRegion r : new ArrayList<>(regions)) {
            if (!r.dimension.equals(t.dimension)) continue;
            // The stored corners are passed to the territory's intersects test unchanged.
            if (t.intersects(r.x1, r.z1, r.x2, r.z2)) {
                regions.remove(r);
                changed = true;
            }
        }
        // The file is rewritten only when at least one region was removed.
        if (changed) save();
    }

    /** 区域中心坐标, Y 固定为 64 */
    public BlockPos centerOf(NamedRegion r) {
        return new BlockPos(r.centerX(), 64, r.centerZ());
    }
}
