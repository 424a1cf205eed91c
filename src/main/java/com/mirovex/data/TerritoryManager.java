/*
 * Keeps the server's territories in memory, indexed by lowercase name and by dimension, and
 * mirrors them to territories.json; runtime limits and config overrides are stored beside it in
 * server_settings.json. Commands pass a player and a territory to the mutating methods. Each one
 * validates, changes the territory's zones, plots, sea areas, areas or level, calls save(),
 * messages the player and returns null, or returns an error string before any change. Costs are
 * checked in a first pass and deducted in a second, so a failed check takes nothing. load(server)
 * has to run first, because it sets saveFile, which loadSettings(), save() and saveSettings() all
 * need; a failed read blocks later writes to that file.
 */
package com.mirovex.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mirovex.MiroVex;
import com.mirovex.config.TerritoryConfig;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Score;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.registries.ForgeRegistries;

/** Manages all territories: persistence, lookup, creation cost checks. */
public final class TerritoryManager {

    /**
     * The single shared instance. The constructor is private, so get() is the only way in and
     * every caller sees the same maps and settings.
     */
    private static final TerritoryManager INSTANCE = new TerritoryManager();

    /**
     * Keyed by t.name lowercased with Locale.ROOT, so "North" and "north" map to one entry.
     * rename() and remove() must keep this key in step with t.name.
     */
    private final Map<String, Territory> byName = new HashMap<>();
    /**
     * Keyed by the string held in Territory.dimension. Each list keeps registration order, which
     * is the order getTerritoryAt() and overlaps() scan.
     */
    private final Map<String, List<Territory>> byDimension = new HashMap<>();
    /**
     * Pretty printing only changes the layout of the JSON. Both save() and saveSettings() write
     * through this instance.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null until load(server) runs. territories.json lives here, and server_settings.json is
     * resolved as its sibling.
     */
    private Path saveFile;
    // 读取失败时不再保存领地, 以免覆盖原文件
    private boolean loadFailed;

    // 服务器端运行时设置 (持久化到 server_settings.json), -1 表示未手动设置
    private int maxSize = -1;
    private int maxMembers = -1;
    // 配置覆盖
    private final Map<String, JsonElement> overrides = new HashMap<>();
    // 设置读取失败时不再保存设置, 以免覆盖原文件
    private boolean settingsLoadFailed;

    /** 生效的基础(一级)面积上限：手动设置的覆盖值优先, 否则回退配置值 MAX_TERRITORY_SIZE。 */
    public int getMaxSize() { return maxSize > 0 ? maxSize : TerritoryConfig.MAX_TERRITORY_SIZE.get(); }
    /** 某领地当前等级扩张(含消耗币扩张与等级提升奖励)后的生效面积上限(格) = 基础 + 消耗币扩张块*16 + 等级提升奖励块*16。 */
    public int getEffectiveMaxSize(Territory t) {
        // Worked example: base 64 (from setMaxSizeChunks(4)), expansionLevel 2, level 3 and
        // upgradeRewardChunks() of 1 give 64 + 2*3*16 + 2*1*16 = 64 + 96 + 32 = 192 blocks, shown
        // to players as 12 chunks. Level 1 and negative reward settings add nothing because of the
        // Math.max(0, ...) guards.
        return getMaxSize()
                + t.expansionLevel * 3 * 16
                + Math.max(0, t.level - 1) * Math.max(0, Settings.upgradeRewardChunks()) * 16;
    }

    /** 某领地当前等级的生效成员上限。 */
    public int getEffectiveMaxMembers(Territory t) {
        // Level 1 gets only the base. With base 10, level 4 and upgradeRewardMembers() of 2, the
        // limit is 10 + 3*2 = 16; a negative reward setting is clamped to zero.
        return getMaxMembers() + Math.max(0, t.level - 1) * Math.max(0, Settings.upgradeRewardMembers());
    }

    // ===================== 消耗币扩张 =====================

    /** Returns null on success, or an error message. */
    public String expandTerritory(ServerPlayer player, Territory territory) {
        // A fixed cost per expansion that ignores config and the current expansionLevel, so every
        // step costs the same.
        int costCount = 16;
        // The first pass only counts. Nothing is removed unless the whole total is present, so a
        // player who is short loses nothing.
        int totalEmeralds = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() == Items.f_42616_) totalEmeralds += stack.m_41613_();
        }
        if (totalEmeralds < costCount) {
            return "缺少 " + costCount + " 个绿宝石 (当前 " + totalEmeralds + ")";
        }
        // 扣钱
        int remaining = costCount;
        // Takes from slots in index order, shrinking each matching stack by at most what is still
        // owed, and stops once remaining reaches zero.
        for (int i = 0; i < player.m_150109_().m_6643_() && remaining > 0; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() == Items.f_42616_) {
                int take = Math.min(remaining, stack.m_41613_());
                stack.m_41774_(take);
                remaining -= take;
            }
        }
        // 增加扩张等级 (每级 +3 区块 = +48 格)
        territory.expansionLevel++;
        // expansionLevel is persisted at once; no upper bound on it is checked here.
        save();
        // The size shown is the effective size divided by 16 with integer division, so a 200-block
        // limit reads as 12.
        player.m_213846_(Component.m_237113_("✔ 领地已拓建! 当前最大边长: " + (getEffectiveMaxSize(territory) / 16) + " 区块 (+" + (territory.expansionLevel * 3) + ")")
            .m_130940_(ChatFormatting.GREEN));
        return null;
    }

    /** Add a new area expansion shape (not just uniform expand). */
    public String addAreaExpansion(ServerPlayer player, Territory territory, int x1, int z1, int x2, int z2) {
        // Corners can come in any order. Normalising first makes sizeX and sizeZ inclusive block
        // counts: x1=40 and x2=10 give minX 10, maxX 40 and sizeX 31.
        int minX = Math.min(x1, x2);
        int maxX = Math.max(x1, x2);
        int minZ = Math.min(z1, z2);
        int maxZ = Math.max(z1, z2);
        int sizeX = maxX - minX + 1;
        int sizeZ = maxZ - minZ + 1;
        int eff = getEffectiveMaxSize(territory);
        // Each side is checked on its own against the effective limit, so the new rectangle may be
        // up to eff by eff blocks whatever the territory's existing areas are.
        if (sizeX > eff || sizeZ > eff) {
            return "新区域不能超过 " + (eff / 16) + " 区块 (当前 " + sizeX + "x" + sizeZ + ")";
        }
        // The area is placed in the player's current level, so the player must stand in the
        // territory's dimension. The comparison builds the same string form that
        // Territory.dimension holds.
        if (!territory.dimension.equals(player.m_9236_().m_46472_().m_135782_().toString())) {
            return "必须与你的领地在同一维度";
        }
        // The stored area spans the whole height range reported by the player's level, so the
        // overlap tests below compare only X and Z.
        BlockPos newMin = new BlockPos(minX, player.m_9236_().m_141937_(), minZ);
        BlockPos newMax = new BlockPos(maxX, player.m_9236_().m_151558_() - 1, maxZ);
        // 重叠检测
        if (!TerritoryConfig.ALLOW_OVERLAP.get()) {
            // allSorted() yields territories by name, so when several collide the first by name is
            // reported. The territory itself and those in other dimensions are skipped.
            for (Territory other : this.allSorted()) {
                if (other == territory) continue;
                if (!other.dimension.equals(territory.dimension)) continue;
                for (BlockPos[] area : other.areas) {
                    // An inclusive intersection on X and Z: each range's min must not pass the
                    // other's max. Edges at x=15 and x=15 count as overlapping; edges at x=15 and
                    // x=16 do not.
                    if (minX <= area[1].m_123341_() && maxX >= area[0].m_123341_()
                            && minZ <= area[1].m_123343_() && maxZ >= area[0].m_123343_()) {
                        return "新区域与领地「" + other.name + "」重叠";
                    }
                }
            }
        }
        // Added only after every check has passed. RegionManager then prunes against the
        // territory's new shape before the file is written.
        territory.areas.add(new BlockPos[]{newMin, newMax});
        RegionManager.get().pruneOverlapping(territory);
        save();
        player.m_213846_(Component.m_237113_("✔ 拓建成功! 新增 " + sizeX + "x" + sizeZ + " 区域, 领地「" + territory.name + "」入" + territory.areas.size() + " 区块").m_130940_(ChatFormatting.GREEN));
        return null;
    }

    /**
     * Any stored value of zero or below, including the -1 default, falls back to the config value.
     */
    public int getMaxMembers() { return maxMembers > 0 ? maxMembers : TerritoryConfig.MAX_MEMBERS.get(); }
    /**
     * Takes chunks but stores blocks, so setMaxSizeChunks(5) stores 80. Each setter rewrites
     * server_settings.json straight away.
     */
    public void setMaxSizeChunks(int chunks) { this.maxSize = chunks * 16; saveSettings(); }
    public void setMaxMembers(int m) { this.maxMembers = m; saveSettings(); }

    /**
     * Needs saveFile, so it does nothing until load(server) has run. A missing settings file
     * leaves the current values untouched and saving enabled.
     */
    public void loadSettings() {
        if (saveFile == null) return;
        // Reset on each call, so a later successful read lets saveSettings() write again.
        settingsLoadFailed = false;
        Path sf = saveFile.resolveSibling("server_settings.json");
        if (!Files.exists(sf)) return;
        try (var reader = Files.newBufferedReader(sf)) {
            JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
            // Keys are applied only when present. A saved -1 restores the unset state, which the
            // getters treat as falling back to config.
            if (obj.has("maxSize")) maxSize = obj.get("maxSize").getAsInt();
            if (obj.has("maxMembers")) maxMembers = obj.get("maxMembers").getAsInt();
            // Entries are merged into the existing map rather than replacing it, so overrides held
            // in memory but absent from the file survive a reload.
            if (obj.has("overrides")) {
                for (var e : obj.getAsJsonObject("overrides").entrySet()) {
                    overrides.put(e.getKey(), e.getValue());
                }
            }
        } catch (Exception e) {
            // Any parse or type error lands here, such as a root that is not an object or a
            // non-integer maxSize. Values read before the error stay applied.
            settingsLoadFailed = true;
            MiroVex.LOGGER.error("[Territory] Failed to load server settings", e);
        }
    }

    /** 持久化运行时设置(maxSize/maxMembers/overrides)。 */
    private void saveSettings() {
        // Skipped before load() and after a failed settings read, so a file that could not be
        // parsed stays as it was on disk.
        if (saveFile == null || settingsLoadFailed) return;
        try {
            Path sf = saveFile.resolveSibling("server_settings.json");
            JsonObject obj = new JsonObject();
            // Unset limits are written as -1, which loadSettings() reads back into the same
            // fall-back state.
            obj.addProperty("maxSize", maxSize);
            obj.addProperty("maxMembers", maxMembers);
            JsonObject ov = new JsonObject();
            for (var e : overrides.entrySet()) ov.add(e.getKey(), e.getValue());
            obj.add("overrides", ov);
            try (var writer = Files.newBufferedWriter(sf)) {
                gson.toJson(obj, writer);
            }
        } catch (IOException e) {
            MiroVex.LOGGER.error("[Territory] Failed to save server settings", e);
        }
    }

    // ===================== 配置覆盖 =====================

    /** 获取配置覆盖值, 不存在返回 null。 */
    public JsonElement getOverride(String key) { return overrides.get(key); }

    /** 设置配置覆盖并持久化。 */
    public void setOverride(String key, JsonElement value) {
        // A put with an existing key replaces its value, and the whole settings file is rewritten
        // on every change.
        overrides.put(key, value);
        saveSettings();
    }

    /** 移除配置覆盖(恢复默认)。 */
    public void removeOverride(String key) {
        // Removing a key that is not there still rewrites the settings file.
        overrides.remove(key);
        saveSettings();
    }

    /** 所有配置覆盖。 */
    public Map<String, JsonElement> overrides() { return overrides; }

    // ===================== 领地升级 (升级消耗) =====================

    /** 将领地升至下一等级。扣费规则: 需主人在线且有权执行。
     *  优先从主人背包扣, 不够则自动从国库扣。
     *  全部齐了才扣, 任一路不足返回缺口提示。
     *  升级不改变任何领地范围(仅提高等级上限)。Returns null on success, or a message. */
    public String upgradeLevel(ServerPlayer player, Territory terr) {
        // Only the owner may upgrade; members holding permissions are refused.
        if (!terr.isOwner(player.m_20148_())) return "只有领地主可以升级领地";
        // Once the level is at or above this cap, nothing is checked or charged.
        int cap = Settings.upgradeMaxLevel();
        if (terr.level >= cap) return "领地已达到最高等级 " + cap + " 级";
        int target = terr.level + 1;

        // 1) 解析下一等级的材料清单 (物品 -> 数量)
        List<String> costList = Settings.upgradeCostForLevel(target);
        // A LinkedHashMap keeps config order for messages and merges repeated items: lines of 8
        // and 4 for the same item become one need of 12. An empty cost list makes the upgrade
        // free.
        Map<Item, Integer> needItems = new LinkedHashMap<>();
        for (String entry : costList) {
            Item item = parseConfiguredItem(entry);
            int count = parseConfiguredCount(entry);
            // A line that names no known item, or has a zero, negative or unreadable count, aborts
            // the whole upgrade before anything is checked or taken.
            if (item != null && count > 0) {
                needItems.merge(item, count, Integer::sum);
            } else {
                return "升级材料配置有误: " + entry;
            }
        }

        // 2) 先做“只校验”：逐材料算清 背包 + 国库 覆盖量；任一材料合计不足则立即返回缺口。
        Map<Item, Integer> fromInv = new HashMap<>();
        // Keyed by registry name, because TreasuryManager is driven by "id:count" strings built
        // from these entries.
        Map<String, Integer> fromTreasury = new LinkedHashMap<>(); // itemRegistryName -> 从国库需扣数量
        for (var entry : needItems.entrySet()) {
            Item item = entry.getKey();
            int need = entry.getValue();
            // The inventory is used first and the treasury covers the rest. Example: need 10,
            // inventory 6, treasury 5 gives takeInv 6 and missing 4; since 5 >= 4, the treasury is
            // booked for 4.
            int inInv = countInventory(player, item);
            int takeInv = Math.min(inInv, need);
            int missing = need - takeInv;
            fromInv.put(item, takeInv);
            if (missing > 0) {
                String itemId = itemKey(item);
                if (itemId == null) return "无法识别升级材料: " + item;
                // A territory without a treasury counts as holding none, so any shortfall beyond
                // the inventory fails.
                int inTreasury = terr.treasury == null ? 0
                        : com.mirovex.data.TreasuryManager.get().countItem(player.f_8924_, terr, itemId);
                // The first material that cannot be covered ends the check with a message, and
                // nothing has been taken at this point.
                if (inTreasury < missing) {
                    return "材料不足: " + itemDisplay(item) + " 需要 " + need + " 个 (背包 " + inInv + " / 国库 " + inTreasury + ")";
                }
                fromTreasury.put(itemId, missing);
            }
        }

        // 3) 校验全过, 才真正扣款: 国库走 takeItems, 背包直接扣
        if (!fromTreasury.isEmpty()) {
            // Builds "id:count" lines in the order the materials were configured.
            List<String> spec = new ArrayList<>();
            for (var e : fromTreasury.entrySet()) spec.add(e.getKey() + ":" + e.getValue());
            // The treasury is charged before the inventory, so if takeItems returns null the
            // upgrade stops with the inventory still intact.
            if (com.mirovex.data.TreasuryManager.get().takeItems(player.f_8924_, terr, spec) == null) {
                return "国库材料不足, 升级已取消";
            }
            // The log line lists only the treasury portion; what came from the inventory is not
            // logged.
            com.mirovex.data.TreasuryManager.get().addLog(terr.name, player.m_7755_().getString(),
                    "领地升级支出: " + String.join(", ", spec)); // 记录"升级支出"流水
        }
        // An entry planned at zero skips the slot loop at once. Otherwise matching stacks are
        // shrunk in slot order until the planned amount is gone.
        for (var entry : fromInv.entrySet()) {
            int need = entry.getValue();
            for (int i = 0; i < player.m_150109_().m_6643_() && need > 0; i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (stack.m_41720_() == entry.getKey()) {
                    int take = Math.min(need, stack.m_41613_());
                    stack.m_41774_(take);
                    need -= take;
                }
            }
        }

        // The level rises by exactly one per call. Areas stay unchanged; only the limits derived
        // from level grow, through getEffectiveMaxSize and getEffectiveMaxMembers.
        terr.level = target;
        save();
        player.m_213846_(Component
                .m_237113_("✔ 领地「" + terr.name + "」已升级至 " + terr.level + " 级! 面积上限 "
                        + (getEffectiveMaxSize(terr) / 16) + " 区块, 成员上限 " + getEffectiveMaxMembers(terr) + " 人")
                .m_130940_(ChatFormatting.GREEN));
        return null;
    }

    /** 统计背包中指定物品的总数。 */
    private static int countInventory(ServerPlayer player, Item item) {
        // A slot matches by Item identity (==), and every slot index below m_6643_() is scanned.
        int n = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() == item) n += stack.m_41613_();
        }
        return n;
    }

    /** 解析 "namespace:path:count" 格式的配置项为物品(至少含一个冒号分隔命名空间)。 */
    private static Item parseConfiguredItem(String entry) {
        if (entry == null) return null;
        // Splits at the last colon, so the id may contain a colon itself: "minecraft:diamond:3"
        // yields id "minecraft:diamond". An idx of 0 or below rejects text with no colon or only a
        // leading one.
        int idx = entry.lastIndexOf(':');
        if (idx <= 0) return null;
        String itemId = entry.substring(0, idx);
        ResourceLocation rl = ResourceLocation.m_135820_(itemId);
        if (rl == null) return null;
        Item item = ForgeRegistries.ITEMS.getValue(rl);
        // Unknown ids come back as air, which counts as a bad line.
        return item == Items.f_41852_ ? null : item;
    }

    /** 解析 "namespace:path:count" 中的整数数量, 失败返回 0。 */
    private static int parseConfiguredCount(String entry) {
        if (entry == null) return 0;
        int idx = entry.lastIndexOf(':');
        // At least one character must follow the last colon, so "minecraft:diamond:" and "diamond"
        // both give 0, which upgradeLevel treats as a bad line.
        if (idx <= 0 || idx >= entry.length() - 1) return 0;
        try {
            // Spaces around the number are trimmed, so "minecraft:diamond: 3" counts as 3.
            return Integer.parseInt(entry.substring(idx + 1).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 物品的注册名(namespace:path)。 */
    private static String itemKey(Item item) {
        // The registry name doubles as the treasury key. It is null when the item has no key,
        // which upgradeLevel reports as an unknown material.
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(item);
        return rl == null ? null : rl.toString();
    }

    /** 物品用于提示的可读名。 */
    private static String itemDisplay(Item item) {
        String key = itemKey(item);
        // Falls back to the item's toString() when it has no registry key.
        return key == null ? item.toString() : key;
    }

    // ===================== 区划管理 =====================

    /** 划定/更新区划。zoneId 为空表示新建。返回 null 成功, 否则错误信息。 */
    public String setZone(ServerPlayer player, Territory t, String zoneId, String name, int level,
                          int x1, int z1, int x2, int z2) {
        // t is null when the caller found no territory for the player.
        if (t == null) return "你不是任何领地的成员";
        // The owner, or a member holding MANAGE_PERMS, may edit zones; deleteZone uses the same
        // test.
        if (!t.isOwner(player.m_20148_()) && !t.hasPermission(player.m_20148_(), Permission.MANAGE_PERMS)) {
            return "只有领地主或拥有权限管理权限的成员可以划定区划";
        }
        // Any non-null warState freezes zone edits.
        if (t.warState != null) return "战争/演习期间无法调整区划";
        if (name == null || !name.matches("[\\w\\u4e00-\\u9fa5]{2,16}")) {
            return "区划名称仅支持 2-16 位中文/字母/数字/下划线";
        }
        if (level < Territory.ZONE_CAPITAL || level > Territory.ZONE_SMALL) return "区划级别无效 (1=首都, 2=中型城市, 3=小型城市)";
        int xMin = Math.min(x1, x2), xMax = Math.max(x1, x2);
        int zMin = Math.min(z1, z2), zMax = Math.max(z1, z2);
        // The corners are normalised first, so containsRect always receives min before max.
        if (!t.containsRect(xMin, zMin, xMax, zMax)) {
            return "区划范围必须完整位于领地「" + t.name + "」内";
        }
        // Counts 16-block steps of each side's span, not aligned chunk columns. x 0..31 and z
        // 0..15 give (31/16+1)*(15/16+1) = 2*1 = 2, while x 10..25 counts as one chunk wide even
        // though it crosses a chunk border.
        int chunks = ((xMax - xMin) / 16 + 1) * ((zMax - zMin) / 16 + 1);
        // A limit of zero or below means this zone level has no chunk limit.
        int maxChunks = Settings.zoneMaxChunks(level);
        if (maxChunks > 0 && chunks > maxChunks) {
            return Territory.Zone.levelName(level) + "最多 " + maxChunks + " 区块 (当前 " + chunks + " 区块)";
        }
        // 按 ID 查找已有区划, 并检查重名
        Territory.Zone exist = (zoneId != null && !zoneId.isEmpty()) ? t.findZoneById(zoneId) : null;
        // A non-empty id must name an existing zone; a null or empty id means a new one.
        if (zoneId != null && !zoneId.isEmpty() && exist == null) return "区划不存在";
        // Names are unique within the territory, ignoring case. The zone being edited is excluded,
        // so it can keep its own name.
        for (Territory.Zone z : t.zones) if (z != exist && z.name.equalsIgnoreCase(name)) return "区划名称「" + name + "」已存在";
        // 首都唯一
        if (level == Territory.ZONE_CAPITAL) {
            Territory.Zone cap = t.getCapital();
            // Editing the current capital while keeping it at ZONE_CAPITAL passes, because cap ==
            // exist.
            if (cap != null && cap != exist) return "领地「" + t.name + "」已有首都「" + cap.name + "」, 请先删除或改为其他级别";
        }
        if (exist == null) {
            // The 128 cap applies only to new zones; edits never hit it.
            if (t.zones.size() >= 128) return "区划数量已达上限 (128)";
            // 生成唯一 ID
            String id; do { id = UUID.randomUUID().toString().substring(0, 8); } while (t.findZoneById(id) != null);
            // The id is the first 8 characters of a random UUID, redrawn until no zone in this
            // territory uses it.
            Territory.Zone z = new Territory.Zone(id, name, level, xMin, zMin, xMax, zMax);
            t.zones.add(z);
        } else {
            // Updating in place keeps the zone's id, so plots that point at it through zoneId stay
            // linked.
            exist.name = name; exist.level = level; exist.setRect(xMin, zMin, xMax, zMax);
        }
        save();
        // The verb depends on whether an id was passed in, matching the branch taken above.
        player.m_213846_(Component.m_237113_(("✔ 已" + ((zoneId != null && !zoneId.isEmpty()) ? "更新" : "划定") + "区划「" + name + "」(" + Territory.Zone.levelName(level) + ") 范围 " + (xMax-xMin+1) + "x" + (zMax-zMin+1) + ", " + chunks + " 区块")).m_130940_(ChatFormatting.GREEN));
        return null;
    }

    /** 删除区划。 */
    public String deleteZone(ServerPlayer player, Territory t, String zoneId) {
        if (t == null) return "你不是任何领地的成员";
        if (!t.isOwner(player.m_20148_()) && !t.hasPermission(player.m_20148_(), Permission.MANAGE_PERMS)) {
            return "只有领地主或拥有权限管理权限的成员可以删除区划";
        }
        if (t.warState != null) return "战争/演习期间无法调整区划";
        Territory.Zone z = t.findZoneById(zoneId);
        if (z == null) return "区划不存在";
        // Plots that referenced the zone are kept but given an empty zoneId, the same value
        // unzoned plots carry.
        t.zones.remove(z);
        // 清除归属该区划的私人土地的 zoneId
        for (Territory.Plot p : t.plots) if (zoneId.equals(p.zoneId)) p.zoneId = "";
        save();
        player.m_213846_(Component.m_237113_("✔ 已删除区划「" + z.name + "」").m_130940_(ChatFormatting.GREEN));
        return null;
    }

    /** 设置/清空领地区域名称(领地主专属)。返回 null 成功。 */
    public String setRegionName(ServerPlayer player, Territory t, String regionName) {
        if (t == null) return "你不是任何领地的成员";
        // Owner only; MANAGE_PERMS is not enough here.
        if (!t.isOwner(player.m_20148_())) return "只有领地主可以设置领地区域名称";
        // null and whitespace-only input both end up empty, which clears the name.
        if (regionName == null) regionName = "";
        regionName = regionName.trim();
        // 空串=清空恢复默认; 非空须为 2-20 位中文/字母/数字/下划线
        if (!regionName.isEmpty() && !regionName.matches("[\\w\\u4e00-\\u9fa5]{2,20}")) {
            return "区域名称仅支持 2-20 位中文/字母/数字/下划线";
        }
        t.regionName = regionName;
        save();
        player.m_213846_(Component.m_237113_(
                regionName.isEmpty()
                        ? "✔ 已恢复领地默认名称「" + t.name + "」"
                        : "✔ 领地「" + t.name + "」的区域名称已设为「" + regionName + "」")
                .m_130940_(ChatFormatting.GREEN));
        return null;
    }

    /** 设置/更新一条海域。seaAreaId 为空表示新建。 */
    public String setSeaArea(ServerPlayer player, Territory t, String seaAreaId, String name,
                             int x1, int z1, int x2, int z2) {
        if (t == null) return "你不是任何领地的成员";
        if (!t.isOwner(player.m_20148_())) return "只有领地主可以划定海域";
        // Sea area names allow 2 to 20 characters, wider than zone names.
        if (name == null || !name.matches("[\\w\\u4e00-\\u9fa5]{2,20}")) {
            return "海域名称仅支持 2-20 位中文/字母/数字/下划线";
        }
        int xMin = Math.min(x1, x2), xMax = Math.max(x1, x2);
        int zMin = Math.min(z1, z2), zMax = Math.max(z1, z2);
        if (!t.containsRect(xMin, zMin, xMax, zMax)) {
            return "海域范围必须完整位于领地「" + t.name + "」内";
        }
        // A given id must exist; null or empty means create.
        Territory.SeaArea exist = (seaAreaId != null && !seaAreaId.isEmpty()) ? t.findSeaAreaById(seaAreaId) : null;
        if (seaAreaId != null && !seaAreaId.isEmpty() && exist == null) return "海域不存在";
        for (Territory.SeaArea area : t.seaAreas) {
            if (area == exist) continue;
            if (area.name.equalsIgnoreCase(name)) return "海域名称「" + name + "」已存在";
        }
        // Checked only against this territory's other sea areas, so zones and plots may overlap a
        // sea area. exist is passed so an edited area does not collide with itself.
        Territory.SeaArea overlap = t.overlappingSeaArea(xMin, zMin, xMax, zMax, exist);
        if (overlap != null) return "海域范围与「" + overlap.name + "」重叠";
        if (exist == null) {
            // The cap of 64 counts only for new sea areas.
            if (t.seaAreas.size() >= 64) return "海域数量已达上限 (64)";
            String id;
            do { id = UUID.randomUUID().toString().substring(0, 8); }
            while (t.findSeaAreaById(id) != null);
            // Assigned to exist so that the success message below can report the new area's
            // centre.
            exist = new Territory.SeaArea(id, name, xMin, zMin, xMax, zMax);
            t.seaAreas.add(exist);
        } else {
            exist.name = name;
            exist.setRect(xMin, zMin, xMax, zMax);
        }
        save();
        player.m_213846_(Component.m_237113_(
                "✔ 已" + ((seaAreaId != null && !seaAreaId.isEmpty()) ? "更新" : "划定") + "海域「" + name + "」范围 "
                        + (xMax - xMin + 1) + "x" + (zMax - zMin + 1) + ", 中心 (" + exist.centerX() + ", " + exist.centerZ() + ")")
                .m_130940_(ChatFormatting.AQUA));
        return null;
    }

    /** 删除海域。 */
    public String deleteSeaArea(ServerPlayer player, Territory t, String seaAreaId) {
        if (t == null) return "你不是任何领地的成员";
        if (!t.isOwner(player.m_20148_())) return "只有领地主可以删除海域";
        Territory.SeaArea area = t.findSeaAreaById(seaAreaId);
        if (area == null) return "海域不存在";
        t.seaAreas.remove(area);
        save();
        player.m_213846_(Component.m_237113_("✔ 已删除海域「" + area.name + "」").m_130940_(ChatFormatting.GREEN));
        return null;
    }

    /** 清理不在领地范围内的区划/海域/私人土地, 并清除失效的土地归属城市。 */
    public void pruneInvalidZones(Territory t) {
        if (t == null) return;
        boolean changed = false;
        // Zones are pruned first, so the plot loop below finds no removed zone and unlinks those
        // plots. |= keeps changed true once any removeIf has removed something.
        changed |= t.zones.removeIf(z -> !t.containsRect(z.x1, z.z1, z.x2, z.z2));
        // Plots wholly or partly outside the territory are deleted, not just unlinked.
        changed |= t.plots.removeIf(pl -> !t.containsRect(pl.x1, pl.z1, pl.x2, pl.z2));
        changed |= t.seaAreas.removeIf(s -> !t.containsRect(s.x1, s.z1, s.x2, s.z2));
        for (Territory.Plot pl : t.plots) {
            if (pl.zoneId == null || pl.zoneId.isEmpty()) continue;
            Territory.Zone z = t.findZoneById(pl.zoneId);
            // A plot keeps its zone only if both stored corners lie in it. Otherwise it becomes
            // unzoned rather than being deleted.
            if (z == null || !z.contains(pl.x1, pl.z1) || !z.contains(pl.x2, pl.z2)) {
                pl.zoneId = "";
                changed = true;
            }
        }
        // The file is written only when something changed.
        if (changed) save();
    }

    // ===================== 私人土地(Plot)管理 =====================

    /** 是否拥有私人土地管理权限(领地主/拥有-管理私人土地权限的成员)。 */
    public static boolean canManagePlots(ServerPlayer player, Territory t) {
        // Returns false for a null player or territory, so callers need no separate null check.
        return t != null && player != null
                && (t.isOwner(player.m_20148_()) || t.hasPermission(player.m_20148_(), Permission.MANAGE_PLOTS));
    }

    /** 划定/更新私人土地。plotId 为空表示新建。返回 null 成功, 否则错误信息。 */
    public String setPlot(ServerPlayer player, Territory t, String plotId, UUID ownerUuid, String ownerName,
                          String name, String zoneId, int x1, int z1, int x2, int z2) {
        if (t == null) return "你不是任何领地的成员";
        if (!canManagePlots(player, t)) return "只有领地主、土地管理员或拥有土地管理权限的成员可以分配私人土地";
        if (t.warState != null) return "战争/演习期间无法调整私人土地";
        if (ownerUuid == null) return "请选择土地归属成员";
        // The intended owner must already be a member of t.
        if (t.getMember(ownerUuid) == null) return "该玩家不是领地成员, 无法分配私人土地";
        // Plot names may be a single character, unlike zone and sea area names.
        if (name == null || !name.matches("[\\w\\u4e00-\\u9fa5]{1,16}")) {
            return "土地名称仅支持 1-16 位中文/字母/数字/下划线";
        }
        int xMin = Math.min(x1, x2), xMax = Math.max(x1, x2);
        int zMin = Math.min(z1, z2), zMax = Math.max(z1, z2);
        if (!t.containsRect(xMin, zMin, xMax, zMax)) {
            return "私人土地范围必须完整位于领地「" + t.name + "」内";
        }
        // 同名查询(土地名称全领地唯一)
        Territory.Plot exist = (plotId != null && !plotId.isEmpty()) ? t.findPlotById(plotId) : null;
        if (plotId != null && !plotId.isEmpty() && exist == null) return "私人土地不存在";
        // Plot names are unique across the whole territory, ignoring case, not only within one
        // zone.
        for (Territory.Plot pl : t.plots) {
            if (pl != exist && pl.name.equalsIgnoreCase(name)) return "土地名称「" + name + "」已存在";
        }
        // 禁止重叠
        Territory.Plot overlap = t.overlappingPlot(xMin, zMin, xMax, zMax, exist);
        if (overlap != null) return "与「" + overlap.name + "」(" + overlap.ownerName + ") 的范围重叠";
        // 面积上限
        int chunks = ((xMax - xMin) / 16 + 1) * ((zMax - zMin) / 16 + 1);
        // Uses the same span-based chunk count as setZone; a limit of zero or below disables the
        // check.
        int maxChunks = Settings.plotMaxChunks();
        if (maxChunks > 0 && chunks > maxChunks) {
            return "单块私人土地最多 " + maxChunks + " 区块 (当前 " + chunks + " 区块)";
        }
        // The 256 cap applies only when creating.
        if (exist == null && t.plots.size() >= 256) return "私人土地数量已达上限 (256)";
        // 归属城市: 显式指定 zoneId → 由范围中心自动归城 → 未划区(留空)
        String zid = zoneId == null ? "" : zoneId.trim();
        // An explicitly chosen zone must hold the whole plot.
        if (!zid.isEmpty()) {
            Territory.Zone zone = t.findZoneById(zid);
            if (zone == null) return "归属城市不存在";
            if (!zone.containsRect(xMin, zMin, xMax, zMax)) {
                return "私人土地必须完整位于所选城市范围内";
            }
        } else {
            // With no zone given, the zone under the integer centre is used: x 0..31 and z 0..15
            // give centre (15, 7). No zone there leaves the plot unzoned.
            Territory.Zone z = t.zoneAt((xMin + xMax) / 2, (zMin + zMax) / 2);
            if (z != null) zid = z.id;
        }
        // A blank name is filled by memberName(), which tries the online player, then
        // server.m_129927_(), then the UUID prefix.
        String finalOwnerName = (ownerName == null || ownerName.isBlank())
                ? memberName(player.f_8924_, ownerUuid) : ownerName;
        if (exist == null) {
            String id;
            do { id = UUID.randomUUID().toString().substring(0, 8); }
            while (t.findPlotById(id) != null);
            exist = new Territory.Plot(id, name, ownerUuid, finalOwnerName, zid, xMin, zMin, xMax, zMax);
            // The grantor is recorded only at creation, so later edits keep the original grantor.
            exist.grantedBy = player.m_20148_();
            exist.grantedByName = player.m_7755_().getString();
            t.plots.add(exist);
        } else {
            exist.name = name;
            exist.owner = ownerUuid;
            exist.ownerName = finalOwnerName;
            exist.zoneId = zid;
            exist.setRect(xMin, zMin, xMax, zMax);
        }
        save();
        // Looked up after saving, only for the message. When no zone matches zid, the unzoned
        // label is printed.
        Territory.Zone plotZone = t.findZoneById(zid);
        player.m_213846_(Component.m_237113_(
                "✔ 已" + ((plotId != null && !plotId.isEmpty()) ? "更新" : "分配") + "私人土地「" + name + "」给 "
                        + finalOwnerName + " (" + (plotZone != null ? "城市「" + plotZone.name + "」" : "未划区") + ", "
                        + (xMax - xMin + 1) + "x" + (zMax - zMin + 1) + " / " + chunks + " 区块)")
                .m_130940_(ChatFormatting.GREEN));
        return null;
    }

    /** 删除私人土地(收回)。 */
    public String deletePlot(ServerPlayer player, Territory t, String plotId) {
        if (t == null) return "你不是任何领地的成员";
        if (!canManagePlots(player, t)) {
            return "只有领地主、土地管理员或拥有土地管理权限的成员可以收回私人土地";
        }
        if (t.warState != null) return "战争/演习期间无法调整私人土地";
        Territory.Plot pl = t.findPlotById(plotId);
        if (pl == null) return "私人土地不存在";
        // Removing a plot leaves the zone it belonged to untouched.
        t.plots.remove(pl);
        save();
        player.m_213846_(Component.m_237113_(
                "✔ 已收回私人土地「" + pl.name + "」(" + pl.ownerName + ")")
                .m_130940_(ChatFormatting.GREEN));
        return null;
    }

    /** 转让私人土地归属给领地成员。 */
    public String transferPlot(ServerPlayer player, Territory t, String plotId, UUID newOwner, String newOwnerName) {
        if (t == null) return "你不是任何领地的成员";
        if (!canManagePlots(player, t)) {
            return "只有领地主、土地管理员或拥有土地管理权限的成员可以转让私人土地";
        }
        if (t.warState != null) return "战争/演习期间无法调整私人土地";
        Territory.Plot pl = t.findPlotById(plotId);
        if (pl == null) return "私人土地不存在";
        // The new owner must be a member. The plot's zone and rectangle stay as they are.
        if (t.getMember(newOwner) == null) return "该玩家不是领地成员";
        String actualName = (newOwnerName == null || newOwnerName.isBlank())
                ? memberName(player.f_8924_, newOwner) : newOwnerName;
        // The old name is kept only for the message.
        String old = pl.ownerName;
        pl.owner = newOwner;
        pl.ownerName = actualName;
        save();
        player.m_213846_(Component.m_237113_(
                "✔ 私人土地「" + pl.name + "」已由 " + old + " 转让给 " + actualName)
                .m_130940_(ChatFormatting.GREEN));
        return null;
    }

    /** 回收某成员名下所有私人土地。 */
    public void reclaimPlotsOf(Territory t, UUID uuid) {
        if (t == null || uuid == null) return;
        // removeIf reports whether anything matched, so the file is written only when at least one
        // plot was taken back.
        if (t.plots.removeIf(pl -> uuid.equals(pl.owner))) {
            save();
        }
    }

    /**
     * Tries the online player's name first, then a profile from server.m_129927_() via m_11002_,
     * and finally the first 8 characters of the UUID string. A null server or UUID gives an empty
     * string.
     */
    private static String memberName(MinecraftServer server, UUID uuid) {
        if (server == null || uuid == null) return "";
        ServerPlayer online = server.m_6846_().m_11259_(uuid);
        if (online != null) return online.m_7755_().getString();
        if (server.m_129927_() != null) {
            Optional<GameProfile> prof = server.m_129927_().m_11002_(uuid);
            if (prof.isPresent()) return prof.get().getName();
        }
        return uuid.toString().substring(0, 8);
    }

    /** Scale each line's cost quantity by factor (>=1). Format namespace:path:count. */
    public static List<String> scaleCost(List<String> raw, int factor) {
        // Only lines of exactly namespace:path:count are scaled. Anything else, including a
        // non-integer count, is copied unchanged. A factor below 1 counts as 1:
        // "minecraft:diamond:4" becomes "minecraft:diamond:12" with factor 3 and stays
        // "minecraft:diamond:4" with factor 0.
        List<String> out = new ArrayList<>();
        for (String s : raw) {
            String[] parts = s.split(":");
            if (parts.length == 3) {
                try {
                    int c = Integer.parseInt(parts[2]) * Math.max(1, factor);
                    out.add(parts[0] + ":" + parts[1] + ":" + c);
                    continue;
                } catch (NumberFormatException ignored) {}
            }
            out.add(s);
        }
        return out;
    }

    /** Deduct list of string costs from player inventory. Returns null on success, else a message. */
    public static String payFromInventory(ServerPlayer player, List<String> cost) {
        // The first pass checks every line before any stack is touched, so a reported shortage
        // means nothing was taken. Each line is checked alone against the player's full total of
        // that item.
        for (String entry : cost) {
            Item item = parseItem(entry);
            // Lines that parseItem rejects are skipped in both passes rather than reported.
            if (item == null) continue;
            int count = parseCount(entry);
            int have = 0;
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (stack.m_41720_() == item) have += stack.m_41613_();
            }
            if (have < count) return "缺少 " + count + " 个 " + itemName(item) + " (当前拥有 " + have + " 个)";
        }
        // The second pass removes each line's count from matching stacks in slot order.
        for (String entry : cost) {
            Item item = parseItem(entry);
            if (item == null) continue;
            int p = parseCount(entry);
            for (int i = 0; i < player.m_150109_().m_6643_() && p > 0; i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (stack.m_41720_() == item) {
                    int take = Math.min(p, stack.m_41613_());
                    stack.m_41774_(take);
                    p -= take;
                }
            }
        }
        return null;
    }

    private TerritoryManager() {}

    public static TerritoryManager get() { return INSTANCE; }

    // ===================== Persistence =====================

    public void load(MinecraftServer server) {
        // The data file sits in the directory returned for LevelResource.f_78182_. loadSettings()
        // reads its sibling server_settings.json, so it must be called after this.
        saveFile = server.m_129843_(LevelResource.f_78182_).resolve("territories.json");
        // Both indexes are cleared so that a reload does not duplicate territories in the
        // dimension lists.
        byName.clear();
        byDimension.clear();
        // A reload starts with saving enabled again. A missing file leaves the manager empty and
        // writable.
        loadFailed = false;
        if (!Files.exists(saveFile)) return;
        try (Reader reader = Files.newBufferedReader(saveFile)) {
            JsonArray arr = JsonParser.parseReader(reader).getAsJsonArray();
            for (JsonElement el : arr) {
                Territory t = deserialize(el.getAsJsonObject());
                // Entries that fail to deserialize are skipped, and a file that is not a JSON
                // array fails as a whole. Either way save() no longer writes the file, so the
                // territories not read are kept on disk.
                if (t != null) register(t);
                else loadFailed = true;
            }
            MiroVex.LOGGER.info("[Territory] Loaded {} territories", byName.size());
        } catch (Exception e) {
            loadFailed = true;
            MiroVex.LOGGER.error("[Territory] Failed to load territories", e);
        }
    }

    /**
     * Rewrites the whole file each time from byName, in HashMap iteration order.
     */
    public void save() {
        // Nothing is written before load() has run, nor after a load that failed.
        if (saveFile == null || loadFailed) return;
        try {
            Files.createDirectories(saveFile.getParent());
            JsonArray arr = new JsonArray();
            for (Territory t : byName.values()) {
                arr.add(serialize(t));
            }
            try (Writer writer = Files.newBufferedWriter(saveFile)) {
                gson.toJson(arr, writer);
            }
        } catch (IOException e) {
            // Write errors are logged and swallowed; the in-memory state is kept as it is.
            MiroVex.LOGGER.error("[Territory] Failed to save territories", e);
        }
    }

    /**
     * Adds the territory to both indexes. A second territory with the same lowercase name replaces
     * the first in byName, while byDimension keeps both.
     */
    private void register(Territory t) {
        byName.put(t.name.toLowerCase(Locale.ROOT), t);
        byDimension.computeIfAbsent(t.dimension, k -> new ArrayList<>()).add(t);
    }

    /** Renames t and moves its byName key along, so lookups follow the new name. */
    public void rename(Territory t, String name) {
        // The old key has to go before t.name changes, because it is computed from the current
        // name.
        byName.remove(t.name.toLowerCase(Locale.ROOT));
        // 其他领地友方列表与任务中的旧名随之改为新名
        for (Territory o : byName.values()) if (o.allied.remove(t.name)) o.allied.add(name);
        // Called while t.name still holds the old name. byDimension needs no change because it
        // holds the object itself, and nothing is saved here.
        TaskManager.get().renameTerritory(t.name, name);
        t.name = name;
        byName.put(name.toLowerCase(Locale.ROOT), t);
    }

    /**
     * Drops both index entries; save() must still be called to write the removal to disk.
     */
    public void remove(Territory t) {
        byName.remove(t.name.toLowerCase(Locale.ROOT));
        List<Territory> list = byDimension.get(t.dimension);
        if (list != null) list.remove(t);
    }

    // ===================== Lookup =====================

    public Territory findByName(String name) {
        // Case-insensitive, through the same ROOT lowercasing that register() uses.
        return byName.get(name.toLowerCase(Locale.ROOT));
    }

    public Territory getTerritoryAt(Level level, BlockPos pos) {
        // Scans only territories of the level's dimension. The first whose contains(pos) holds is
        // returned, in registration order.
        List<Territory> list = byDimension.get(level.m_46472_().m_135782_().toString());
        if (list == null) return null;
        for (Territory t : list) {
            if (t.contains(pos)) return t;
        }
        return null;
    }

    public Territory getTerritoryOf(UUID uuid) {
        // Scans every territory in HashMap order and returns the first that reports the UUID as a
        // member.
        for (Territory t : byName.values()) {
            if (t.isMember(uuid)) return t;
        }
        return null;
    }

    /**
     * Expects pos1 to be the min corner and pos2 the max corner on X and Z; Y is ignored. Every
     * area of every territory in the level's dimension is tested with inclusive bounds.
     */
    public boolean overlaps(Level level, BlockPos pos1, BlockPos pos2) {
        List<Territory> list = byDimension.get(level.m_46472_().m_135782_().toString());
        if (list == null) return false;
        for (Territory t : list) {
            for (BlockPos[] area : t.areas) {
                if (pos1.m_123341_() <= area[1].m_123341_() && pos2.m_123341_() >= area[0].m_123341_()
                        && pos1.m_123343_() <= area[1].m_123343_() && pos2.m_123343_() >= area[0].m_123343_()) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<Territory> allSorted() {
        // Builds a new list on each call, sorted by exact name in String's natural order, so
        // uppercase names sort before lowercase ones.
        List<Territory> list = new ArrayList<>(byName.values());
        list.sort(Comparator.comparing(t -> t.name));
        return list;
    }

    // ===================== Creation with Cost =====================

    /**
     * Attempt to create a territory. Deducts the configured cost (items from inventory +
     * scoreboard points). Returns null on success, or an error message to send to the player.
     */
    public String chargeAndCreate(ServerPlayer player, String name, String dim, BlockPos min, BlockPos max) {
        // Copies the config lists so both passes work on the same snapshot.
        List<String> costItems = new ArrayList<>(TerritoryConfig.CREATE_COST.get());
        List<String> costScore = new ArrayList<>(TerritoryConfig.CREATE_COST_SCOREBOARD.get());
        Scoreboard scoreboard = player.f_8924_.m_129896_();

        // --- Pass 1: check everything affordable (do not deduct yet) ---
        for (String entry : costItems) {
            // Lines that parseItem cannot read are skipped in both passes, so such a line costs
            // nothing.
            Item item = parseItem(entry);
            if (item == null) continue;
            int have = 0, need = 0;
            // Lines naming the same item are checked against their sum.
            for (String other : costItems) if (parseItem(other) == item) need += parseCount(other);
            // With lines "minecraft:diamond:3" and "minecraft:diamond:2", need is 5 for each of
            // them, so a player holding 4 is refused before anything is taken.
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (stack.m_41720_() == item) have += stack.m_41613_();
            }
            if (have < need) return "缺少 " + need + " 个 " + itemName(item) + " (当前拥有 " + have + " 个)";
        }
        for (String entry : costScore) {
            // Score lines are "objective:amount"; lines with any other number of parts are
            // ignored.
            String[] parts = entry.split(":");
            if (parts.length != 2) continue;
            Objective obj = scoreboard.m_83477_(parts[0]);
            if (obj == null) {
                // A missing objective stops creation with a hint, while an unreadable amount only
                // skips its line.
                return "计分板目标 [" + parts[0] + "] 不存在, 请联系 OP 创建 (如 /scoreboard objectives add " + parts[0] + " dummy)";
            }
            int need;
            try { need = Integer.parseInt(parts[1]); } catch (NumberFormatException e) { continue; }
            Score score = scoreboard.m_83471_(player.m_6302_(), obj);
            // Compares against the value read through m_83400_(), the same value the message
            // reports.
            if (score.m_83400_() < need) return "缺少 " + need + " 分 [" + parts[0] + "] (当前 " + score.m_83400_() + " 分)";
        }

        // --- Pass 2: deduct ---
        for (String entry : costItems) {
            Item item = parseItem(entry);
            if (item == null) continue;
            int remaining = parseCount(entry);
            for (int i = 0; i < player.m_150109_().m_6643_() && remaining > 0; i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (stack.m_41720_() == item) {
                    int take = Math.min(remaining, stack.m_41613_());
                    stack.m_41774_(take);
                    remaining -= take;
                }
            }
        }
        for (String entry : costScore) {
            String[] parts = entry.split(":");
            if (parts.length != 2) continue;
            Objective obj = scoreboard.m_83477_(parts[0]);
            if (obj == null) continue;
            int need;
            try { need = Integer.parseInt(parts[1]); } catch (NumberFormatException e) { continue; }
            Score score = scoreboard.m_83471_(player.m_6302_(), obj);
            // Writes back the current value less need, which pass 1 required to be at least need.
            score.m_83402_(score.m_83400_() - need);
        }

        // --- Create ---
        Territory t = new Territory(name, player.m_20148_(), dim, min, max);
        // The creator is also entered as a member with role OWNER, besides being the territory's
        // owner.
        t.members.put(player.m_20148_(), new MemberInfo(player.m_20148_(), MemberInfo.Role.OWNER));
        // register() indexes the territory, then RegionManager prunes against its area before the
        // file is written.
        register(t);
        RegionManager.get().pruneOverlapping(t);
        save();
        return null;
    }

    /**
     * Clip a new area out of a territory's areas. Areas that overlap it are split into
     * up to four strips around it; returns the resulting area list.
     */
    public List<BlockPos[]> clip(Territory territory, BlockPos newMin, BlockPos newMax) {
        // Builds a new list and leaves territory.areas untouched; the new rectangle itself is not
        // included.
        List<BlockPos[]> result = new ArrayList<>();
        for (BlockPos[] existing : territory.areas) {
            // Does newArea overlap existing?
            if (newMin.m_123341_() <= existing[1].m_123341_() && newMax.m_123341_() >= existing[0].m_123341_()
                    && newMin.m_123343_() <= existing[1].m_123343_() && newMax.m_123343_() >= existing[0].m_123343_()) {
                // Slice into up to 4 parts
                // Left strip (X < newMin.x)
                if (newMin.m_123341_() > existing[0].m_123341_()) {
                    // The left strip keeps the existing area's full Z range and ends one block
                    // before newMin.x.
                    result.add(new BlockPos[]{existing[0], new BlockPos(newMin.m_123341_() - 1, existing[1].m_123342_(), existing[1].m_123343_())});
                }
                // Right strip
                if (newMax.m_123341_() < existing[1].m_123341_()) {
                    // The right strip starts one block after newMax.x with the full Z range.
                    // Example: existing 0..31 by 0..31 and new 10..20 by 10..20 give left x 0..9,
                    // right x 21..31, top z 0..9 and bottom z 21..31, the last two spanning x
                    // 0..31.
                    result.add(new BlockPos[]{new BlockPos(newMax.m_123341_() + 1, existing[0].m_123342_(), existing[0].m_123343_()), existing[1]});
                }
                // Top strip (Z < newMin.z)
                if (newMin.m_123343_() > existing[0].m_123343_()) {
                    // The top and bottom strips keep the existing area's full X range and its Y
                    // bounds.
                    result.add(new BlockPos[]{
                        new BlockPos(existing[0].m_123341_(), existing[0].m_123342_(), existing[0].m_123343_()),
                        new BlockPos(existing[1].m_123341_(), existing[1].m_123342_(), newMin.m_123343_() - 1)
                    });
                }
                // Bottom strip
                if (newMax.m_123343_() < existing[1].m_123343_()) {
                    result.add(new BlockPos[]{
                        new BlockPos(existing[0].m_123341_(), existing[0].m_123342_(), newMax.m_123343_() + 1),
                        new BlockPos(existing[1].m_123341_(), existing[1].m_123342_(), existing[1].m_123343_())
                    });
                }
            } else {
                // Areas that do not meet the new rectangle are kept as they are.
                result.add(existing);
            }
        }
        return result;
    }

    /** Checks if areaA and the rectangle newMin..newMax share at least one boundary edge. */
    public static boolean adjacent(BlockPos[] areaA, BlockPos newMin, BlockPos newMax) {
        // Example: areaA at x 0..15, z 0..15 with new x 16..31, z 8..40 gives 15+1 == 16 and
        // overlapping Z, so true. New x 16..31, z 16..31 touches only at a corner; both range
        // tests fail, so the result is false.
        boolean horizontal = (areaA[1].m_123341_() + 1 == newMin.m_123341_() || newMax.m_123341_() + 1 == areaA[0].m_123341_())
                && zOverlap(areaA, newMin, newMax);
        boolean vertical = (areaA[1].m_123343_() + 1 == newMin.m_123343_() || newMax.m_123343_() + 1 == areaA[0].m_123343_())
                && xOverlap(areaA, newMin, newMax);
        return horizontal || vertical;
    }

    /**
     * Inclusive range tests used by adjacent(); a[0] is the min corner and a[1] the max corner.
     */
    private static boolean xOverlap(BlockPos[] a, BlockPos min, BlockPos max) {
        return min.m_123341_() <= a[1].m_123341_() && max.m_123341_() >= a[0].m_123341_();
    }
    private static boolean zOverlap(BlockPos[] a, BlockPos min, BlockPos max) {
        return min.m_123343_() <= a[1].m_123343_() && max.m_123343_() >= a[0].m_123343_();
    }

    // ===================== Helpers =====================

    private static Item parseItem(String entry) {
        // Format: namespace:path:count
        String[] parts = entry.split(":");
        // Exactly three colon-separated parts are required, so "diamond:3" or a line with an extra
        // colon yields null.
        if (parts.length != 3) return null;
        ResourceLocation rl = ResourceLocation.m_135820_(parts[0] + ":" + parts[1]);
        if (rl == null) return null;
        Item item = ForgeRegistries.ITEMS.getValue(rl);
        // A null item or Items.f_41852_ from the registry is treated as unreadable.
        return item == null || item == Items.f_41852_ ? null : item;
    }

    private static int parseCount(String entry) {
        try {
            String[] parts = entry.split(":");
            // Returns 0 for a wrong part count or a non-integer count. Negative numbers pass
            // through unchanged.
            return parts.length == 3 ? Integer.parseInt(parts[2]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String itemName(Item item) {
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(item);
        return rl == null ? item.toString() : rl.toString();
    }

    // ===================== JSON Serialization =====================

    private JsonObject serialize(Territory t) {
        // The keys written here must match the keys deserialize() reads.
        JsonObject obj = new JsonObject();
        obj.addProperty("name", t.name);
        // Null strings are written as empty strings, so deserialize can always read them with
        // getAsString.
        obj.addProperty("regionName", t.regionName == null ? "" : t.regionName);
        obj.addProperty("owner", t.owner.toString());
        obj.addProperty("dimension", t.dimension);

        JsonArray areasArr = new JsonArray();
        for (BlockPos[] area : t.areas) {
            JsonObject areaObj = new JsonObject();
            areaObj.add("min", posToJson(area[0]));
            areaObj.add("max", posToJson(area[1]));
            areasArr.add(areaObj);
        }
        obj.add("areas", areasArr);
        obj.addProperty("createdAt", t.createdAt);
        obj.addProperty("level", t.level);
        obj.addProperty("expansionLevel", t.expansionLevel);
        // 区划
        JsonArray zonesArr = new JsonArray();
        for (Territory.Zone z : t.zones) {
            JsonObject zo = new JsonObject();
            zo.addProperty("id", z.id);
            zo.addProperty("name", z.name);
            zo.addProperty("level", z.level);
            zo.addProperty("x1", z.x1); zo.addProperty("z1", z.z1);
            zo.addProperty("x2", z.x2); zo.addProperty("z2", z.z2);
            zonesArr.add(zo);
        }
        obj.add("zones", zonesArr);
        // 海域
        JsonArray seaAreasArr = new JsonArray();
        for (Territory.SeaArea area : t.seaAreas) {
            JsonObject ao = new JsonObject();
            ao.addProperty("id", area.id);
            ao.addProperty("name", area.name);
            ao.addProperty("x1", area.x1); ao.addProperty("z1", area.z1);
            ao.addProperty("x2", area.x2); ao.addProperty("z2", area.z2);
            ao.addProperty("createdAt", area.createdAt);
            seaAreasArr.add(ao);
        }
        obj.add("seaAreas", seaAreasArr);
        // 私人土地(成员在本领地范围内划定的分区)
        JsonArray plotsArr = new JsonArray();
        for (Territory.Plot pl : t.plots) {
            JsonObject po = new JsonObject();
            po.addProperty("id", pl.id);
            po.addProperty("name", pl.name);
            // An empty owner string makes deserialize drop the plot.
            po.addProperty("owner", pl.owner == null ? "" : pl.owner.toString());
            po.addProperty("ownerName", pl.ownerName == null ? "" : pl.ownerName);
            po.addProperty("zoneId", pl.zoneId == null ? "" : pl.zoneId);
            po.addProperty("x1", pl.x1); po.addProperty("z1", pl.z1);
            po.addProperty("x2", pl.x2); po.addProperty("z2", pl.z2);
            po.addProperty("createdAt", pl.createdAt);
            po.addProperty("grantedBy", pl.grantedBy == null ? "" : pl.grantedBy.toString());
            po.addProperty("grantedByName", pl.grantedByName == null ? "" : pl.grantedByName);
            plotsArr.add(po);
        }
        obj.add("plots", plotsArr);

        // authorizedDiplomats
        JsonObject dipObj = new JsonObject();
        for (Map.Entry<UUID, String> de : t.authorizedDiplomats.entrySet()) {
            dipObj.addProperty(de.getKey().toString(), de.getValue());
        }
        obj.add("authorizedDiplomats", dipObj);

        // treasury
        if (t.treasury != null) {
            JsonObject tr = new JsonObject();
            tr.addProperty("dimension", t.treasury.dimension);
            tr.addProperty("cx", t.treasury.cx);
            tr.addProperty("cy", t.treasury.cy);
            tr.addProperty("cz", t.treasury.cz);
            tr.addProperty("size", t.treasury.size);
            tr.addProperty("level", t.treasury.level);
            JsonObject cats = new JsonObject();
            for (Map.Entry<String, String> ce : t.treasury.cats.entrySet()) {
                cats.addProperty(ce.getKey(), ce.getValue());
            }
            tr.add("cats", cats);
            obj.add("treasury", tr);
        }

        JsonArray membersArr = new JsonArray();
        // Permissions and positions are stored by their ids. On load, ids that no longer resolve
        // are left out.
        for (MemberInfo mi : t.members.values()) {
            JsonObject m = new JsonObject();
            m.addProperty("uuid", mi.uuid.toString());
            m.addProperty("role", mi.role.name());
            JsonArray extraArr = new JsonArray();
            for (Permission p : mi.extraPerms) extraArr.add(p.getId());
            m.add("extra", extraArr);
            JsonArray deniedArr = new JsonArray();
            for (Permission p : mi.deniedPerms) deniedArr.add(p.getId());
            m.add("denied", deniedArr);
            JsonArray posArr = new JsonArray();
            for (TerritoryPosition pos : mi.positions) posArr.add(pos.id);
            m.add("positions", posArr);
            membersArr.add(m);
        }
        obj.add("members", membersArr);

        JsonArray reqArr = new JsonArray();
        for (UUID u : t.joinRequests) reqArr.add(u.toString());
        obj.add("joinRequests", reqArr);

        JsonArray invArr = new JsonArray();
        for (UUID u : t.invited) invArr.add(u.toString());
        obj.add("invited", invArr);

        JsonArray wlArr = new JsonArray();
        for (UUID u : t.whitelist) wlArr.add(u.toString());
        obj.add("whitelist", wlArr);

        JsonArray allyArr = new JsonArray();
        for (String a : t.allied) allyArr.add(a);
        obj.add("allied", allyArr);

        return obj;
    }

    /**
     * name, owner and dimension are required; if any is missing, the exception below makes the
     * whole entry return null.
     */
    private Territory deserialize(JsonObject obj) {
        try {
            String name = obj.get("name").getAsString();
            UUID owner = UUID.fromString(obj.get("owner").getAsString());
            String dim = obj.get("dimension").getAsString();
            Territory t = new Territory(name, owner, dim);
            if (obj.has("regionName")) t.regionName = obj.get("regionName").getAsString();
            if (obj.has("createdAt")) t.createdAt = obj.get("createdAt").getAsLong();
            if (obj.has("level")) t.level = obj.get("level").getAsInt();
            if (obj.has("expansionLevel")) t.expansionLevel = obj.get("expansionLevel").getAsInt();
            // 区划
            if (obj.has("zones")) {
                for (JsonElement el : obj.getAsJsonArray("zones")) {
                    JsonObject zo = el.getAsJsonObject();
                    Territory.Zone z = new Territory.Zone();
                    // A missing id gets a fresh random 8-character id, which is written on the
                    // next save. A missing level defaults to ZONE_SMALL.
                    z.id = zo.has("id") ? zo.get("id").getAsString() : UUID.randomUUID().toString().substring(0, 8);
                    z.name = zo.get("name").getAsString();
                    z.level = zo.has("level") ? zo.get("level").getAsInt() : Territory.ZONE_SMALL;
                    z.setRect(zo.get("x1").getAsInt(), zo.get("z1").getAsInt(), zo.get("x2").getAsInt(), zo.get("z2").getAsInt());
                    t.zones.add(z);
                }
            }
            // 私人土地
            if (obj.has("plots")) {
                for (JsonElement el : obj.getAsJsonArray("plots")) {
                    JsonObject po = el.getAsJsonObject();
                    // Each plot has its own try, so one unreadable plot is dropped while the
                    // territory still loads.
                    try {
                        Territory.Plot pl = new Territory.Plot();
                        pl.id = po.has("id") ? po.get("id").getAsString() : UUID.randomUUID().toString().substring(0, 8);
                        pl.name = po.has("name") ? po.get("name").getAsString() : "土地";
                        pl.owner = (po.has("owner") && !po.get("owner").getAsString().isEmpty())
                                ? UUID.fromString(po.get("owner").getAsString()) : null;
                        pl.ownerName = po.has("ownerName") ? po.get("ownerName").getAsString() : "";
                        pl.zoneId = po.has("zoneId") ? po.get("zoneId").getAsString() : "";
                        pl.x1 = po.get("x1").getAsInt(); pl.z1 = po.get("z1").getAsInt();
                        pl.x2 = po.get("x2").getAsInt(); pl.z2 = po.get("z2").getAsInt();
                        pl.createdAt = po.has("createdAt") ? po.get("createdAt").getAsLong() : 0L;
                        pl.grantedBy = (po.has("grantedBy") && !po.get("grantedBy").getAsString().isEmpty())
                                ? UUID.fromString(po.get("grantedBy").getAsString()) : null;
                        pl.grantedByName = po.has("grantedByName") ? po.get("grantedByName").getAsString() : "";
                        // Plots without an owner are discarded.
                        if (pl.owner != null) t.plots.add(pl);
                    } catch (Exception ignored) {}
                }
            }
            // 海域
            if (obj.has("seaAreas")) {
                for (JsonElement el : obj.getAsJsonArray("seaAreas")) {
                    JsonObject ao = el.getAsJsonObject();
                    // Sea areas have no inner try, so a missing coordinate fails the whole
                    // territory.
                    Territory.SeaArea area = new Territory.SeaArea();
                    area.id = ao.has("id") ? ao.get("id").getAsString() : UUID.randomUUID().toString().substring(0, 8);
                    area.name = ao.has("name") ? ao.get("name").getAsString() : "海域";
                    area.x1 = ao.get("x1").getAsInt();
                    area.z1 = ao.get("z1").getAsInt();
                    area.x2 = ao.get("x2").getAsInt();
                    area.z2 = ao.get("z2").getAsInt();
                    area.createdAt = ao.has("createdAt") ? ao.get("createdAt").getAsLong() : 0L;
                    t.seaAreas.add(area);
                }
            }

            // authorizedDiplomats
            if (obj.has("authorizedDiplomats")) {
                JsonObject dipObj = obj.getAsJsonObject("authorizedDiplomats");
                for (Map.Entry<String, JsonElement> de : dipObj.entrySet()) {
                    try {
                        // Entries with a bad UUID key or a non-string value are skipped one at a
                        // time.
                        t.authorizedDiplomats.put(UUID.fromString(de.getKey()), de.getValue().getAsString());
                    } catch (Exception ignored) {}
                }
            }

            // treasury
            if (obj.has("treasury")) {
                JsonObject tr = obj.getAsJsonObject("treasury");
                Territory.Treasury treasury = new Territory.Treasury();
                // Defaults to the territory's own dimension, size 8 and level 1 when those keys
                // are missing; cx, cy and cz are required.
                treasury.dimension = tr.has("dimension") ? tr.get("dimension").getAsString() : dim;
                treasury.cx = tr.get("cx").getAsInt();
                treasury.cy = tr.get("cy").getAsInt();
                treasury.cz = tr.get("cz").getAsInt();
                treasury.size = tr.has("size") ? tr.get("size").getAsInt() : 8;
                treasury.level = tr.has("level") ? tr.get("level").getAsInt() : 1;
                if (tr.has("cats")) {
                    JsonObject cats = tr.getAsJsonObject("cats");
                    for (Map.Entry<String, JsonElement> ce : cats.entrySet()) {
                        treasury.cats.put(ce.getKey(), ce.getValue().getAsString());
                    }
                }
                t.treasury = treasury;
            }

            // Handle both area formats
            if (obj.has("areas")) {
                // Areas have to be added before the pruning below, since containsRect depends on
                // them. Zone links stored in plots are kept as read.
                JsonArray areasArr = obj.getAsJsonArray("areas");
                for (JsonElement el : areasArr) {
                    JsonObject areaObj = el.getAsJsonObject();
                    t.addArea(posFromJson(areaObj.getAsJsonObject("min")),
                             posFromJson(areaObj.getAsJsonObject("max")));
                }
            } else {
                // Legacy single-area format
                t.addArea(posFromJson(obj.getAsJsonObject("min")),
                         posFromJson(obj.getAsJsonObject("max")));
            }

            // 清理不在领地范围内的区划
            t.zones.removeIf(z -> !t.containsRect(z.x1, z.z1, z.x2, z.z2));
            // 清理不在领地范围内的私人土地
            t.plots.removeIf(pl -> !t.containsRect(pl.x1, pl.z1, pl.x2, pl.z2));
            // 清理不在领地范围内的海域
            t.seaAreas.removeIf(s -> !t.containsRect(s.x1, s.z1, s.x2, s.z2));

            // Role names must match MemberInfo.Role constants exactly, and an unknown role drops
            // the whole territory. Unknown permission or position ids are only skipped.
            if (obj.has("members")) {
                for (JsonElement el : obj.getAsJsonArray("members")) {
                    JsonObject m = el.getAsJsonObject();
                    UUID uuid = UUID.fromString(m.get("uuid").getAsString());
                    MemberInfo.Role role = MemberInfo.Role.valueOf(m.get("role").getAsString());
                    MemberInfo mi = new MemberInfo(uuid, role);
                    if (m.has("extra")) {
                        for (JsonElement ep : m.getAsJsonArray("extra")) {
                            Permission p = Permission.fromId(ep.getAsString());
                            if (p != null) mi.extraPerms.add(p);
                        }
                    }
                    if (m.has("denied")) {
                        for (JsonElement ep : m.getAsJsonArray("denied")) {
                            Permission p = Permission.fromId(ep.getAsString());
                            if (p != null) mi.deniedPerms.add(p);
                        }
                    }
                    if (m.has("positions")) {
                        for (JsonElement ep : m.getAsJsonArray("positions")) {
                            TerritoryPosition tp = TerritoryPosition.fromId(ep.getAsString());
                            if (tp != null) mi.positions.add(tp);
                        }
                    }
                    t.members.put(uuid, mi);
                }
            }
            if (obj.has("joinRequests")) {
                for (JsonElement el : obj.getAsJsonArray("joinRequests")) {
                    t.joinRequests.add(UUID.fromString(el.getAsString()));
                }
            }
            if (obj.has("invited")) {
                for (JsonElement el : obj.getAsJsonArray("invited")) {
                    t.invited.add(UUID.fromString(el.getAsString()));
                }
            }
            if (obj.has("whitelist")) {
                for (JsonElement el : obj.getAsJsonArray("whitelist")) {
                    t.whitelist.add(UUID.fromString(el.getAsString()));
                }
            }
            if (obj.has("allied")) {
                for (JsonElement el : obj.getAsJsonArray("allied")) {
                    // Allies are stored as names and are not checked against the territories that
                    // exist.
                    t.allied.add(el.getAsString());
                }
            }
            return t;
        } catch (Exception e) {
            // Returns null so load() skips this territory, keeps loading the others and stops
            // saving.
            MiroVex.LOGGER.error("[Territory] Failed to deserialize territory: {}", obj, e);
            return null;
        }
    }

    private static JsonObject posToJson(BlockPos pos) {
        JsonObject o = new JsonObject();
        // Written under the keys x, y and z; posFromJson reads the same three keys and throws if
        // any is missing.
        o.addProperty("x", pos.m_123341_());
        o.addProperty("y", pos.m_123342_());
        o.addProperty("z", pos.m_123343_());
        return o;
    }

    private static BlockPos posFromJson(JsonObject o) {
        return new BlockPos(o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt());
    }
}
