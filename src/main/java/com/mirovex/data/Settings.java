/*
 * Reads server settings that can be changed at runtime. Each value is an override stored as raw
 * JSON through TerritoryManager's getOverride/setOverride, and every getter falls back to a
 * default from TerritoryConfig or a literal when no usable override exists. parseValue turns typed
 * text into the JSON shape that getInt, getString and getList later read back. Values are parsed
 * on every call, so an override takes effect at the next read.
 */
package com.mirovex.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mirovex.config.TerritoryConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 服务端可调设置表. 覆写值以原始 JSON 存于 TerritoryManager, 消费点按需解析.
 * 未覆写则回落到默认值.
 */
public final class Settings {

    private Settings() {
    }

    /**
     * These are the setting names accepted as plain keys. The per-level cost table uses its own
     * key, upgradeCostByLevel, which is outside this list.
     */
    public static final List<String> KEYS = List.of(
            "warCooldownHours", "warDurationMinutes", "warMaxOnlineGap", "warClaimSize",
            "warClaimWindowMinutes", "warWinAliveThreshold", "warWinKills",
            "warWinLandChunks", "warTimeoutWinner",
            "warPenaltyItems", "warPenaltyChunks",
            "warReconRange",
            "warLevelGap",
            "warAllyAutoJoin",
            "createChunks",
            "upgradeCostItems", "upgradeRewardChunks", "upgradeRewardMembers", "upgradeMaxLevel",
            "treasuryBaseSize", "treasuryUpgradeCostItems", "treasuryUpgradeSize", "treasuryMaxLevel",
            "peaceLandMaxChunks", "peaceTtlMinutes",
            "negotiationMinutes", "negotiationCapitalCost", "negotiationMediumCost", "negotiationSmallCost",
            "zoneCapitalMaxChunks", "zoneMediumMaxChunks", "zoneSmallMaxChunks",
            "plotMaxChunks");

    /**
     * A JSON number or a numeric string is read directly. A string with padding such as " 5 "
     * fails the first try, is trimmed and parsed on the second, and anything still unreadable
     * gives def.
     */
    public static int getInt(String key, int def) {
        JsonElement e = TerritoryManager.get().getOverride(key);
        if (e == null || e.isJsonNull()) return def;
        try {
            return e.getAsInt();
        } catch (Exception ex) {
            try {
                return Integer.parseInt(e.getAsString().trim());
            } catch (Exception ex2) {
                return def;
            }
        }
    }

    public static String getString(String key, String def) {
        JsonElement e = TerritoryManager.get().getOverride(key);
        if (e == null || e.isJsonNull()) return def;
        try {
            return e.getAsString();
        } catch (Exception ex) {
            return def;
        }
    }

    /**
     * Any non-null override replaces def, even one that yields an empty list.
     */
    public static List<String> getList(String key, List<String> def) {
        JsonElement e = TerritoryManager.get().getOverride(key);
        if (e == null || e.isJsonNull()) return def;
        return listFromElement(e);
    }

    /**
     * An array is taken element by element. Any other element is read as text and split on commas,
     * so a number override 5 becomes ["5"].
     */
    private static List<String> listFromElement(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e == null || e.isJsonNull()) return out;
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) if (x != null && !x.isJsonNull()) out.add(x.getAsString());
            return out;
        }
        String s = e.getAsString();
        // Blank text, "none" or "-" gives an immutable empty list, while the other paths return a
        // new ArrayList.
        if (s == null || s.isBlank() || "none".equalsIgnoreCase(s) || "-".equals(s)) return List.of();
        for (String part : s.split(",")) if (!part.isBlank()) out.add(part.trim());
        return out;
    }

    /** 将输入的字符串解析为 JsonElement. */
    public static JsonElement parseValue(String input) {
        // Whitespace around the input is trimmed first, and null is treated as empty.
        String v = input == null ? "" : input.trim();
        if (v.matches("-?\\d+")) {
            try {
                // The pattern accepts any number of digits. "99999999999" matches it but overflows
                // parseInt, so it falls through and is stored as a string.
                return new JsonPrimitive(Integer.parseInt(v));
            } catch (NumberFormatException ignored) {
            }
        }
        // Empty, "none" and "-" become an empty array. getList reads that as an empty list, while
        // getInt and getString fail on it and return their defaults.
        if (v.isEmpty() || "none".equalsIgnoreCase(v) || "-".equals(v)) return new JsonArray();
        // Any comma gives a string array: "minecraft:emerald:32, minecraft:diamond:4" becomes two
        // trimmed entries, and "1,2" becomes the strings "1" and "2", not numbers.
        if (v.contains(",")) {
            JsonArray a = new JsonArray();
            for (String part : v.split(",")) if (!part.isBlank()) a.add(part.trim());
            return a;
        }
        return new JsonPrimitive(v);
    }

    // ==================== 便捷取值 ====================

    public static int warCooldownHours() {
        // The config value is fetched on every call and is used only when no override is set.
        return getInt("warCooldownHours", TerritoryConfig.WAR_COOLDOWN_HOURS.get());
    }

    public static int warDurationMinutes() {
        return getInt("warDurationMinutes", TerritoryConfig.WAR_DURATION_MINUTES.get());
    }

    public static int warMaxOnlineGap() {
        return getInt("warMaxOnlineGap", TerritoryConfig.WAR_MAX_ONLINE_GAP.get());
    }

    public static int warClaimSize() {
        return getInt("warClaimSize", TerritoryConfig.WAR_CLAIM_SIZE.get());
    }

    public static int warClaimWindowMinutes() {
        return getInt("warClaimWindowMinutes", TerritoryConfig.WAR_CLAIM_WINDOW_MINUTES.get());
    }

    public static int warWinAliveThreshold() {
        return getInt("warWinAliveThreshold", 0);
    }

    public static int warWinKills() {
        return getInt("warWinKills", 0);
    }

    public static int warWinLandChunks() {
        return getInt("warWinLandChunks", 0);
    }

    public static boolean warTimeoutWinner() {
        // Any non-zero integer, including negative ones, counts as true.
        return getInt("warTimeoutWinner", 0) != 0;
    }

    public static List<String> warPenaltyItems() {
        return getList("warPenaltyItems", List.of());
    }

    public static int warPenaltyChunks() {
        return getInt("warPenaltyChunks", 0);
    }

    public static int warReconRange() {
        return getInt("warReconRange", TerritoryConfig.WAR_RECON_RANGE.get());
    }

    public static int warLevelGap() {
        // Negative overrides are raised to 0.
        return Math.max(0, getInt("warLevelGap", 3));
    }

    public static boolean warAllyAutoJoin() {
        return getInt("warAllyAutoJoin", 1) != 0;
    }

    public static int createChunks() {
        // Returns -1 when nothing is set; no override means no other value is used.
        return getInt("createChunks", -1);
    }

    public static List<String> upgradeCostItems() {
        return getList("upgradeCostItems", List.of("minecraft:emerald:32"));
    }

    public static int upgradeRewardChunks() {
        return getInt("upgradeRewardChunks", 3);
    }

    public static int upgradeRewardMembers() {
        return getInt("upgradeRewardMembers", 1);
    }

    public static int upgradeMaxLevel() {
        return getInt("upgradeMaxLevel", 5);
    }

    /** 领地升到 {@code level} 级所消耗的物品清单; 未单独设置时回落到全局 upgradeCostItems. */
    public static List<String> upgradeCostForLevel(int level) {
        // Per-level entries are stored under the decimal level as a key: level 3 is looked up as
        // "3".
        JsonElement e = TerritoryManager.get().getOverride("upgradeCostByLevel");
        if (e != null && e.isJsonObject()) {
            JsonElement v = e.getAsJsonObject().get(String.valueOf(level));
            // An entry that is present wins even if it yields an empty list; only a missing or
            // null entry falls back to the global list.
            if (v != null && !v.isJsonNull()) return listFromElement(v);
        }
        return upgradeCostItems();
    }

    /** 设置某一等级的升级消耗 (level <= 0 设置全局; 空 = 清除该级, 回落全局). */
    public static void setUpgradeCostForLevel(int level, List<String> cost) {
        // Level 0 or below replaces the global list, dropping blank entries and trimming the rest.
        // An empty list stored here makes upgradeCostItems return an empty list instead of its
        // default.
        if (level <= 0) {
            JsonArray a = new JsonArray();
            for (String s : cost) if (s != null && !s.isBlank()) a.add(s.trim());
            TerritoryManager.get().setOverride("upgradeCostItems", a);
            return;
        }
        JsonObject obj = upgradeCostByLevelObject();
        // An empty or null cost removes the level's entry, so that level goes back to the global
        // list.
        if (cost == null || cost.isEmpty()) {
            obj.remove(String.valueOf(level));
        } else {
            JsonArray a = new JsonArray();
            for (String s : cost) if (s != null && !s.isBlank()) a.add(s.trim());
            obj.add(String.valueOf(level), a);
        }
        // The whole table is edited on a copy and then stored again in one setOverride call.
        TerritoryManager.get().setOverride("upgradeCostByLevel", obj);
    }

    /** 拷贝按等级的升级消耗表. */
    public static JsonObject upgradeCostByLevelObject() {
        // The copy is shallow: its key set is separate from the stored table, but it holds the
        // same element objects.
        JsonElement e = TerritoryManager.get().getOverride("upgradeCostByLevel");
        JsonObject copy = new JsonObject();
        if (e != null && e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                copy.add(en.getKey(), en.getValue());
            }
        }
        return copy;
    }

    public static int treasuryBaseSize() {
        return getInt("treasuryBaseSize", 8);
    }

    public static List<String> treasuryUpgradeCostItems() {
        return getList("treasuryUpgradeCostItems", List.of("minecraft:diamond:16"));
    }

    public static int treasuryUpgradeSize() {
        return getInt("treasuryUpgradeSize", 4);
    }

    public static int treasuryMaxLevel() {
        return getInt("treasuryMaxLevel", 5);
    }

    public static int peaceLandMaxChunks() {
        return getInt("peaceLandMaxChunks", 4);
    }

    public static int peaceTtlMinutes() {
        return getInt("peaceTtlMinutes", 10);
    }

    /** 谈判期时长 (分钟). */
    public static int negotiationMinutes() {
        return Math.max(0, getInt("negotiationMinutes", 30));
    }

    /** 按地位 (1=capital, 2=medium, 其他=small) 的谈判费用. capital 默认 0. */
    public static int negotiationZoneCost(int level) {
        // Any level that is neither capital nor medium is priced as small, and every result is
        // raised to at least 0.
        return switch (level) {
            case Territory.ZONE_CAPITAL -> Math.max(0, getInt("negotiationCapitalCost", 0));
            case Territory.ZONE_MEDIUM -> Math.max(0, getInt("negotiationMediumCost", 5));
            default -> Math.max(0, getInt("negotiationSmallCost", 3));
        };
    }

    /** 分区上限 (区块), 按地位; capital 默认 0. */
    public static int zoneMaxChunks(int level) {
        return switch (level) {
            // The capital limit is returned as set, while the other two are raised to at least 0.
            case Territory.ZONE_CAPITAL -> getInt("zoneCapitalMaxChunks", 0);
            case Territory.ZONE_MEDIUM -> Math.max(0, getInt("zoneMediumMaxChunks", 50));
            default -> Math.max(0, getInt("zoneSmallMaxChunks", 18));
        };
    }

    /** 私人地块上限 (区块). */
    public static int plotMaxChunks() {
        return Math.max(0, getInt("plotMaxChunks", 16));
    }
}
