/*
 * Keeps each territory's treasury, a cube of blocks around a chosen centre whose chests, barrels
 * and shulker boxes act as one store, plus a log of treasury actions per territory. Inventory work
 * starts from scan, which walks the cube and returns the matching containers in iteration order.
 * buildView, countItem, canPay, takeItems and deliverItems then read or change those containers in
 * place. setTreasury, upgrade, withdraw and setCategory check canOperate, change the Territory's
 * treasury, save through TerritoryManager and append a log entry. load must run first, because
 * save does nothing while the log path is unset.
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 领地国库: 以中心点为准的立方体范围内的箱子/木桶/潜影盒, 以及各领地的国库操作日志.
 */
public final class TreasuryManager {

    private TreasuryManager() {}

    /**
     * One shared instance owns the log map and log path, so every caller sees and writes the same
     * logs.
     */
    private static final TreasuryManager INSTANCE = new TreasuryManager();
    public static TreasuryManager get() { return INSTANCE; }

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null until load sets it and again after a failed load, and save returns early while it is
     * null.
     */
    private Path logFile;
    /** 领地名 → 最近 300 条日志. */
    private final Map<String, List<LogEntry>> logs = new HashMap<>();

    /** 国库日志条目. */
    public static class LogEntry {
        /**
         * Epoch milliseconds when written by addLog, or 0 when a loaded entry had no time field.
         */
        public long time;
        public String player;
        public String text;
    }

    /** 国库扫描到的一个容器. */
    public static class StoredContainer {
        public final BlockPos pos;
        public final Container container;
        public StoredContainer(BlockPos pos, Container container) {
            this.pos = pos; this.container = container;
        }
    }

    /** 物品聚合结果. */
    public static class ItemAgg {
        /**
         * Registry id from itemId, so "unknown" when the item has no registry key.
         */
        public String item;
        public String category;
        /**
         * Sum over every slot of this item in every container that shares this category.
         */
        public int count;
    }

    /** 容器聚合结果. */
    public static class ChestRow {
        /**
         * Container coordinates and the summed count of all its non-empty slots, whatever the
         * item.
         */
        public int x, y, z, count;
        public String category;
    }

    /** 国库视图聚合. */
    public static class View {
        public List<ItemAgg> items = new ArrayList<>();
        public List<ChestRow> chests = new ArrayList<>();
    }

    /* ------------------------------------------------------------------
     * 持久化
     * ------------------------------------------------------------------ */

    public void load(MinecraftServer server) {
        // The path is fixed before the existence check, so with no file yet the first save still
        // knows where to create it.
        logFile = server.m_129843_(LevelResource.f_78182_).resolve("treasury_logs.json");
        // Cleared on every load, so loading for a new server starts from that server's file alone.
        logs.clear();
        if (!Files.exists(logFile)) return;
        try (Reader r = Files.newBufferedReader(logFile)) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                List<LogEntry> list = new ArrayList<>();
                for (JsonElement je : e.getValue().getAsJsonArray()) {
                    JsonObject o = je.getAsJsonObject();
                    LogEntry l = new LogEntry();
                    // Missing fields fall back to 0 or the empty string rather than failing the
                    // whole load.
                    l.time = o.has("time") ? o.get("time").getAsLong() : 0L;
                    l.player = o.has("player") ? o.get("player").getAsString() : "";
                    l.text = o.has("text") ? o.get("text").getAsString() : "";
                    list.add(l);
                }
                logs.put(e.getKey(), list);
            }
            MiroVex.LOGGER.info("[Treasury] Loaded logs for {} territories", logs.size());
        } catch (Exception e) {
            // Any error lands here, such as malformed JSON or a territory whose value is not an
            // array, and entries parsed before the error stay in the map.
            MiroVex.LOGGER.error("[Treasury] Failed to load treasury_logs.json", e);
            // 读取失败时不再写回, 以免覆盖原文件
            logFile = null;
        }
    }

    /**
     * Rewrites the whole file from the in-memory map on each call, and addLog calls it after every
     * entry.
     */
    public void save() {
        if (logFile == null) return;
        try {
            Files.createDirectories(logFile.getParent());
            JsonObject root = new JsonObject();
            for (Map.Entry<String, List<LogEntry>> e : logs.entrySet()) {
                JsonArray arr = new JsonArray();
                for (LogEntry l : e.getValue()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("time", l.time);
                    o.addProperty("player", l.player);
                    o.addProperty("text", l.text);
                    arr.add(o);
                }
                root.add(e.getKey(), arr);
            }
            // The JSON tree is built before the writer opens, and the default open truncates the
            // existing file.
            try (Writer w = Files.newBufferedWriter(logFile)) { gson.toJson(root, w); }
        } catch (IOException e) {
            MiroVex.LOGGER.error("[Treasury] Failed to save treasury_logs.json", e);
        }
    }

    /**
     * A null territory name is ignored, and a null player name is stored as the empty string.
     */
    public void addLog(String territoryName, String playerName, String text) {
        if (territoryName == null) return;
        List<LogEntry> list = logs.computeIfAbsent(territoryName, k -> new ArrayList<>());
        LogEntry l = new LogEntry();
        l.time = System.currentTimeMillis();
        l.player = playerName == null ? "" : playerName;
        l.text = text;
        list.add(l);
        while (list.size() > 300) list.remove(0);
        // Entries are appended at the end, so the loop above drops from index 0 and keeps the
        // newest 300: adding a 301st entry removes the oldest.
        save();
    }

    /**
     * Walks the list backwards to return up to max entries, newest first. With 5 entries and max 3
     * it returns indexes 4, 3 and 2. A max of 0 or less, or an unknown territory, gives an empty
     * list, and the result is a new list that shares the entry objects.
     */
    public List<LogEntry> logsFor(String territoryName, int max) {
        List<LogEntry> all = logs.getOrDefault(territoryName, List.of());
        List<LogEntry> out = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0 && out.size() < max; i--) out.add(all.get(i));
        return out;
    }

    /* ------------------------------------------------------------------
     * 权限
     * ------------------------------------------------------------------ */

    /** 财政官或领主可操作国库. */
    public static boolean canOperate(ServerPlayer player, Territory t) {
        // The owner or a holder of the TREASURER position qualifies, and a null player or
        // territory is refused.
        if (player == null || t == null) return false;
        return t.isOwner(player.m_20148_()) || t.hasPosition(player.m_20148_(), TerritoryPosition.TREASURER);
    }

    public static boolean isTreasuryPos(Territory t, BlockPos p) {
        return t != null && t.treasury != null && t.treasury.contains(p);
    }

    /* ------------------------------------------------------------------
     * 国库设立 / 升级
     * ------------------------------------------------------------------ */

    /**
     * 在 {@code player} 所处位置为领地 {@code t} 设立 (或重设) 国库。
     * 范围必须完全落在领地内, 且不能与其他领地国库重叠。
     */
    public String setTreasury(ServerPlayer player, Territory t) {
        // Each method here returns null on success and otherwise a message for the caller to show.
        if (!canOperate(player, t)) return "仅财政官与领地主可设立国库";
        // Compares the player's dimension key, as a string, with the territory's stored dimension
        // string.
        if (!player.m_9236_().m_46472_().m_135782_().toString().equals(t.dimension))
            return "必须在领地所在维度设立国库";
        // 重设时尺寸按当前等级计算
        int size = t.treasury != null
                ? Settings.treasuryBaseSize() + Math.max(0, t.treasury.level - 1) * Settings.treasuryUpgradeSize()
                : Settings.treasuryBaseSize();
        // A reset keeps the current level's size. With base 5 and step 2, a level 3 treasury is
        // rebuilt at 5 + 2 × 2 = 9, while a first setup uses the base size.
        Territory.Treasury tr = new Territory.Treasury();
        tr.dimension = t.dimension;
        // The centre is the player's current block position, which the range checks below depend
        // on.
        tr.cx = player.m_20183_().m_123341_();
        tr.cy = player.m_20183_().m_123342_();
        tr.cz = player.m_20183_().m_123343_();
        tr.size = size;
        tr.level = (t.treasury != null) ? t.treasury.level : 1;
        if (t.treasury != null) tr.cats.putAll(t.treasury.cats); // 重设时保留等级与分类
        // 必须完全落在领地内
        for (BlockPos corner : cornersOf(tr)) {
            if (!t.contains(corner)) return "国库范围必须完全位于领地内 (以你为中心的 " + size + "×" + size + "×" + size + " 区域)";
        }
        // 不得与其他领地国库重叠
        for (Territory other : TerritoryManager.get().allSorted()) {
            // The territory's own old treasury is skipped, so moving it to an overlapping spot is
            // allowed.
            if (other == t || other.treasury == null) continue;
            if (other.treasury.dimension.equals(tr.dimension) && overlap(tr, other.treasury))
                return "与领地「" + other.name + "」的国库范围重叠";
        }
        // The new treasury replaces the old one only after every check passes, so a failed reset
        // leaves the old one untouched.
        t.treasury = tr;
        TerritoryManager.get().save();
        addLog(t.name, player.m_7755_().getString(), "设立/调整国库: 中心(" + tr.cx + "," + tr.cy + "," + tr.cz + ") 尺寸" + size);
        player.m_213846_(Component.m_237113_("✔ 国库已设立: 中心(" + tr.cx + "," + tr.cy + "," + tr.cz
                + "), 范围 " + size + "×" + size + "×" + size + " (可放置箱子/木桶/潜影盒, 自动识别)")
                .m_130940_(ChatFormatting.GREEN));
        return null;
    }

    /** 升级国库 (扩大范围). */
    public String upgrade(ServerPlayer player, Territory t) {
        if (!canOperate(player, t)) return "仅财政官与领地主可升级国库";
        if (t.treasury == null) return "请先设立国库";
        int max = Settings.treasuryMaxLevel();
        // The level is compared with the configured maximum before any cost is checked.
        if (t.treasury.level >= max) return "国库已达到最高等级 " + max + " 级";
        List<String> cost = Settings.treasuryUpgradeCostItems();
        // 在改变尺寸前校验
        String missing = canPay(player.f_8924_, t, cost);
        // canPay scans with the old size, since the size changes only below.
        if (missing != null) return "升级需从国库扣除: " + missing;
        // Uses the current level, which gives the size of the next level: with base 5, step 2 and
        // level 1 the new size is 7.
        int newSize = Settings.treasuryBaseSize() + t.treasury.level * Settings.treasuryUpgradeSize();
        int oldSize = t.treasury.size;
        // The new size is written first so cornersOf sees the larger bounds, and each failure path
        // below puts oldSize back.
        t.treasury.size = newSize;
        for (BlockPos corner : cornersOf(t.treasury)) {
            if (!t.contains(corner)) { t.treasury.size = oldSize; return "升级后范围将超出领地, 请先拓建/升级领地"; }
        }
        // scan now covers the enlarged cube, so payment can also come from containers inside the
        // new part of the range.
        List<ItemStack> paid = takeItems(player.f_8924_, t, cost);
        if (paid == null) { t.treasury.size = oldSize; return "国库物品不足"; }
        // The level rises only after payment succeeds.
        t.treasury.level++;
        TerritoryManager.get().save();
        addLog(t.name, player.m_7755_().getString(), "国库升级至 " + t.treasury.level + " 级 (范围 " + newSize + ")");
        player.m_213846_(Component.m_237113_("✔ 国库已升级至 " + t.treasury.level + " 级! 范围为 " + newSize + "×" + newSize + "×" + newSize)
                .m_130940_(ChatFormatting.GREEN));
        return null;
    }

    /**
     * The eight corners are every min/max combination on x, y and z, as used for the containment
     * checks.
     */
    private static BlockPos[] cornersOf(Territory.Treasury tr) {
        BlockPos min = tr.min(), max = tr.max();
        return new BlockPos[]{
                new BlockPos(min.m_123341_(), min.m_123342_(), min.m_123343_()),
                new BlockPos(max.m_123341_(), min.m_123342_(), min.m_123343_()),
                new BlockPos(min.m_123341_(), min.m_123342_(), max.m_123343_()),
                new BlockPos(max.m_123341_(), min.m_123342_(), max.m_123343_()),
                new BlockPos(min.m_123341_(), max.m_123342_(), min.m_123343_()),
                new BlockPos(max.m_123341_(), max.m_123342_(), min.m_123343_()),
                new BlockPos(min.m_123341_(), max.m_123342_(), max.m_123343_()),
                new BlockPos(max.m_123341_(), max.m_123342_(), max.m_123343_())
        };
    }

    /**
     * Boxes overlap when their ranges meet on all three axes. The comparisons are inclusive, so
     * boxes with a.max x of 10 and b.min x of 10 count as overlapping.
     */
    private static boolean overlap(Territory.Treasury a, Territory.Treasury b) {
        BlockPos amin = a.min(), amax = a.max(), bmin = b.min(), bmax = b.max();
        return amin.m_123341_() <= bmax.m_123341_() && amax.m_123341_() >= bmin.m_123341_()
                && amin.m_123342_() <= bmax.m_123342_() && amax.m_123342_() >= bmin.m_123342_()
                && amin.m_123343_() <= bmax.m_123343_() && amax.m_123343_() >= bmin.m_123343_();
    }

    /* ------------------------------------------------------------------
     * 容器扫描
     * ------------------------------------------------------------------ */

    /** 扫描范围内所有已加载的容器 (箱子, 木桶, 潜影盒) 的清单 (按坐标顺序). */
    public List<StoredContainer> scan(MinecraftServer server, Territory t) {
        List<StoredContainer> out = new ArrayList<>();
        // Null inputs or no treasury give an empty list, and callers then see zero items.
        if (t == null || t.treasury == null || server == null) return out;
        ServerLevel lvl = dimensionLevel(server, t.treasury.dimension);
        if (lvl == null) return out;
        // Visits every position in the cube, so the cost of each call grows with the cube's
        // volume, and most methods below call this again.
        for (BlockPos p : BlockPos.m_121940_(t.treasury.min(), t.treasury.max())) {
            // Positions that fail this check on the level are skipped before the block entity is
            // fetched.
            if (!lvl.m_46749_(p)) continue;
            BlockEntity be = lvl.m_7702_(p);
            if (!(be instanceof ChestBlockEntity) && !(be instanceof BarrelBlockEntity) && !(be instanceof ShulkerBoxBlockEntity)) continue;
            if (be instanceof Container c) out.add(new StoredContainer(p.m_7949_(), c));
        }
        return out;
    }

    /**
     * Any exception, such as from a malformed dimension string, becomes null, and callers treat
     * null as no level.
     */
    private static ServerLevel dimensionLevel(MinecraftServer server, String dim) {
        try {
            return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dim)));
        } catch (Exception e) { return null; }
    }

    /** 是否是国库扫描支持的容器类型. */
    public static boolean isSupportedContainer(BlockEntity be) {
        return be instanceof ChestBlockEntity || be instanceof BarrelBlockEntity || be instanceof ShulkerBoxBlockEntity;
    }

    /* ------------------------------------------------------------------
     * 视图聚合 (按物品 / 按箱子)
     * ------------------------------------------------------------------ */

    public View buildView(MinecraftServer server, Territory t) {
        View v = new View();
        if (t == null || t.treasury == null) return v;
        // Keyed by "id|category", so one item in two categories gives two rows: stone in an "ore"
        // chest and in an uncategorised one gives separate entries.
        Map<String, ItemAgg> byItem = new LinkedHashMap<>();
        List<StoredContainer> containers = scan(server, t);
        for (StoredContainer sc : containers) {
            String category = categoryOf(t, sc.pos);
            // Counts every non-empty slot in this container, whatever the item.
            int total = 0;
            for (int i = 0; i < sc.container.m_6643_(); i++) {
                ItemStack st = sc.container.m_8020_(i);
                if (st.m_41619_()) continue;
                total += st.m_41613_();
                String id = itemId(st);
                String k = id + "|" + category;
                ItemAgg a = byItem.get(k);
                if (a == null) { a = new ItemAgg(); a.item = id; a.category = category; byItem.put(k, a); }
                a.count += st.m_41613_();
            }
            ChestRow row = new ChestRow();
            row.x = sc.pos.m_123341_(); row.y = sc.pos.m_123342_(); row.z = sc.pos.m_123343_();
            row.count = total; row.category = category;
            v.chests.add(row);
        }
        v.items.addAll(byItem.values());
        // The sort is stable, so rows for the same item keep the order in which their categories
        // were first met.
        v.items.sort(Comparator.comparing(a -> a.item));
        // Containers are listed by height first, then x, then z.
        v.chests.sort(Comparator.<ChestRow>comparingInt(c -> c.y).thenComparingInt(c -> c.x).thenComparingInt(c -> c.z));
        return v;
    }

    /* ------------------------------------------------------------------
     * 付款 / 入账
     * ------------------------------------------------------------------ */

    /**
     * 检查是否有足够物品可从国库支付. 返回首个缺失的描述 (null = 足够).
     * @param items 形如 "namespace:item:count"
     */
    public String canPay(MinecraftServer server, Territory t, List<String> items) {
        // An entry is skipped without notice if it does not split into exactly three parts or its
        // count is not an integer.
        for (String s : items) {
            // For example, "minecraft:iron_ingot:16" gives the id "minecraft:iron_ingot" and the
            // need 16.
            String[] p = s.split(":");
            if (p.length != 3) continue;
            int need;
            try { need = Integer.parseInt(p[2]); } catch (NumberFormatException e) { continue; }
            String id = p[0] + ":" + p[1];
            // Each entry triggers a fresh scan of the whole cube through countItem.
            int have = countItem(server, t, id);
            if (have < need) return "国库缺少 " + need + " 个 " + id + " (当前 " + have + " 个)";
        }
        return null;
    }

    /**
     * Counts matching slots in every scanned container, and returns 0 when there is no treasury or
     * level.
     */
    public int countItem(MinecraftServer server, Territory t, String itemId) {
        int n = 0;
        for (StoredContainer sc : scan(server, t)) {
            for (int i = 0; i < sc.container.m_6643_(); i++) {
                ItemStack st = sc.container.m_8020_(i);
                if (!st.m_41619_() && itemId.equals(itemId(st))) n += st.m_41613_();
            }
        }
        return n;
    }

    /**
     * 从国库按规则取出物品 (用于升级付款/取用).
     * @param items 形如 "namespace:item:count"
     * @return 实际取出的物品列表; 若不足则返回 null (已取出的部分不会放回)
     */
    public List<ItemStack> takeItems(MinecraftServer server, Territory t, List<String> items) {
        // Scans once, and every entry then draws from the same containers in scan order.
        List<StoredContainer> containers = scan(server, t);
        List<ItemStack> taken = new ArrayList<>();
        for (String s : items) {
            String[] p = s.split(":");
            if (p.length != 3) continue;
            int need;
            try { need = Integer.parseInt(p[2]); } catch (NumberFormatException e) { continue; }
            String id = p[0] + ":" + p[1];
            int remaining = need;
            for (StoredContainer sc : containers) {
                if (remaining <= 0) break;
                for (int i = 0; i < sc.container.m_6643_() && remaining > 0; i++) {
                    ItemStack st = sc.container.m_8020_(i);
                    if (st.m_41619_() || !id.equals(itemId(st))) continue;
                    // With 20 still needed and a slot holding 16, all 16 are taken and 4 remain
                    // for later slots.
                    int take = Math.min(remaining, st.m_41613_());
                    // The taken part is a copy with its count set, so the returned stacks keep the
                    // item's data.
                    ItemStack moved = st.m_41777_();
                    moved.m_41764_(take);
                    taken.add(moved);
                    st.m_41774_(take);
                    // A slot that was emptied is set to the shared empty stack.
                    if (st.m_41619_()) sc.container.m_6836_(i, ItemStack.f_41583_);
                    sc.container.m_6596_();
                    remaining -= take;
                }
            }
            // The first entry that cannot be fully met stops the method, and later entries are not
            // attempted.
            if (remaining > 0) return null;
        }
        return taken;
    }

    /**
     * 将物品交付给领地: 优先存入国库容器, 其余交给在线的领主, 仍有剩余则掉落在领地中心.
     */
    public String deliverItems(MinecraftServer server, Territory t, List<ItemStack> items) {
        if (t == null) return "接收方不存在";
        // The owner is looked up by UUID among players on the server and is null when not found.
        ServerPlayer owner = server.m_6846_().m_11259_(t.owner);
        if ((t.treasury == null) && owner == null) return "接收方未设立国库且领地主不在线, 无法接收物品";
        // 优先入库 (堆叠 + 空位)
        if (t.treasury != null) {
            List<StoredContainer> containers = scan(server, t);
            for (ItemStack stack : items) {
                // Each incoming stack is placed in two passes: matching partial stacks first, then
                // empty slots.
                int remaining = stack.m_41613_();
                // 先尝试堆叠
                for (StoredContainer sc : containers) {
                    if (remaining <= 0) break;
                    for (int i = 0; i < sc.container.m_6643_() && remaining > 0; i++) {
                        ItemStack st = sc.container.m_8020_(i);
                        // Only occupied slots that match the incoming stack are topped up here.
                        if (st.m_41619_() || !ItemStack.m_150942_(st, stack)) continue;
                        int space = st.m_41741_() - st.m_41613_();
                        if (space <= 0) continue;
                        int add = Math.min(remaining, space);
                        st.m_41769_(add);
                        sc.container.m_6596_();
                        remaining -= add;
                    }
                }
                // 再填空位
                for (StoredContainer sc : containers) {
                    if (remaining <= 0) break;
                    for (int i = 0; i < sc.container.m_6643_() && remaining > 0; i++) {
                        ItemStack st = sc.container.m_8020_(i);
                        if (!st.m_41619_()) continue;
                        ItemStack fit = stack.m_41777_();
                        // An empty slot gets at most one full stack: 100 remaining with a limit of
                        // 64 fills one slot with 64 and the next with 36.
                        fit.m_41764_(Math.min(remaining, stack.m_41741_()));
                        sc.container.m_6836_(i, fit);
                        sc.container.m_6596_();
                        remaining -= fit.m_41613_();
                    }
                }
                // The caller's stack is cut down to what did not fit, so the loop below only
                // handles leftovers.
                stack.m_41764_(remaining);
            }
        }
        // 剩余部分 (或无国库) 交给领主/掉落
        for (ItemStack stack : items) {
            int remaining = stack.m_41613_();
            if (remaining <= 0) continue;
            if (owner != null) {
                // The online owner receives what fits in the main inventory, and the rest carries
                // on to the drop step.
                remaining = giveToPlayer(owner, stack, remaining);
            }
            if (remaining > 0) {
                // 仍有剩余: 掉落在领地中心
                ServerLevel lvl = dimensionLevel(server, t.dimension);
                if (lvl != null) {
                    // Items are spawned half a block into the centre block on x and z and one
                    // block above it.
                    BlockPos center = t.center();
                    ItemEntity e = new ItemEntity(lvl, center.m_123341_() + 0.5, center.m_123342_() + 1.0, center.m_123343_() + 0.5,
                            stack.m_255036_(remaining));
                    lvl.m_7967_(e);
                    // If the level cannot be found, remaining is kept and ends up as the stack's
                    // count.
                    remaining = 0;
                }
            }
            stack.m_41764_(remaining);
        }
        // Once past the first two checks the result is always null, and undelivered amounts are
        // left only in the caller's stack counts.
        return null;
    }

    /** 将 count 个 stack 给玩家背包, 满则返回剩余数. */
    public static int giveToPlayer(ServerPlayer player, ItemStack stack, int count) {
        // Matching is done with the same ItemStack check used in deliverItems.
        int remaining = count;
        // Slots are visited in index order. An empty slot is filled as soon as it is reached, even
        // if a matching partial stack comes later. Only the 36 main slots are used, not armor or
        // offhand.
        for (int i = 0; i < 36 && remaining > 0; i++) {
            ItemStack st = player.m_150109_().m_8020_(i);
            if (st.m_41619_()) {
                ItemStack fit = stack.m_41777_();
                fit.m_41764_(Math.min(remaining, stack.m_41741_()));
                player.m_150109_().m_6836_(i, fit);
                remaining -= fit.m_41613_();
            } else if (ItemStack.m_150942_(st, stack) && st.m_41613_() < st.m_41741_()) {
                int add = Math.min(remaining, st.m_41741_() - st.m_41613_());
                st.m_41769_(add);
                remaining -= add;
            }
        }
        // The count that found no slot, which is 0 when everything fit.
        return remaining;
    }

    /* ------------------------------------------------------------------
     * 领主取用
     * ------------------------------------------------------------------ */

    /** 财政官或领主从国库取出指定物品. */
    public String withdraw(ServerPlayer player, Territory t, String itemId, int count) {
        if (!canOperate(player, t)) return "仅财政官与领地主可取用国库物品";
        if (t.treasury == null) return "国库未设立";
        if (itemId == null || itemId.isBlank()) return "物品无效";
        // The request is clamped to 1 through 64 × 36 = 2304: a count of 0 becomes 1 and 5000
        // becomes 2304.
        int want = Math.max(1, Math.min(count, 64 * 36));
        int have = countItem(player.f_8924_, t, itemId);
        if (have <= 0) return "国库中没有该物品";
        // Takes no more than is present, so asking for 100 with 40 stored takes 40.
        int take = Math.min(want, have);
        // The id must carry its namespace, because the entry is split on ':' and needs exactly
        // three parts.
        List<ItemStack> taken = takeItems(player.f_8924_, t, List.of(itemId + ":" + take));
        if (taken == null) return "取用失败";
        int given = 0;
        for (ItemStack s : taken) {
            int rem = giveToPlayer(player, s, s.m_41613_());
            // Whatever giveToPlayer cannot place is passed to m_7197_ as a fresh stack of the
            // leftover count.
            if (rem > 0) player.m_7197_(s.m_255036_(rem), false, false);
            // given counts the whole taken stack, including any part handed on above.
            given += s.m_41613_();
        }
        addLog(t.name, player.m_7755_().getString(), "取用: " + itemId + " x" + given);
        player.m_213846_(Component.m_237113_("✔ 已从国库取出 " + itemId + " x" + given).m_130940_(ChatFormatting.GREEN));
        return null;
    }

    /* ------------------------------------------------------------------
     * 容器分类
     * ------------------------------------------------------------------ */

    /** 为国库范围内的某箱子设置分类 (category 为 null/空 表示"未分类"). */
    public String setCategory(ServerPlayer player, Territory t, int x, int y, int z, String category) {
        // Containers are checked against the live level, so a setting can only be made for a
        // position that holds one now.
        if (!canOperate(player, t)) return "仅财政官与领地主可管理国库分类";
        if (t.treasury == null) return "国库未设立";
        BlockPos p = new BlockPos(x, y, z);
        if (!t.treasury.contains(p)) return "该位置不在国库范围内";
        ServerLevel lvl = dimensionLevel(player.f_8924_, t.treasury.dimension);
        if (lvl == null) return "维度加载失败";
        BlockEntity be = lvl.m_7702_(p);
        if (!isSupportedContainer(be)) return "该位置没有可识别的容器 (箱子/木桶/潜影盒)";
        // The key format must match categoryOf, or a category set here would never be found.
        String key = x + "," + y + "," + z;
        if (category == null || category.isBlank()) {
            t.treasury.cats.remove(key);
        } else {
            String norm = category.trim();
            // Trimmed, then cut to the first 16 characters.
            if (norm.length() > 16) norm = norm.substring(0, 16);
            t.treasury.cats.put(key, norm);
        }
        TerritoryManager.get().save();
        addLog(t.name, player.m_7755_().getString(), "设置容器分类 (" + x + "," + y + "," + z + ") → " + (category == null || category.isBlank() ? "未分类" : category.trim()));
        return null;
    }

    /**
     * Looks up the "x,y,z" key written by setCategory, falling back to the uncategorised label.
     */
    private static String categoryOf(Territory t, BlockPos p) {
        if (t.treasury == null) return "未分类";
        return t.treasury.cats.getOrDefault(p.m_123341_() + "," + p.m_123342_() + "," + p.m_123343_(), "未分类");
    }

    /* ------------------------------------------------------------------
     * 物品注册表
     * ------------------------------------------------------------------ */

    public static String itemId(ItemStack st) {
        // Items with no registry key report "unknown", which no "namespace:item" request can
        // match.
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(st.m_41720_());
        return rl == null ? "unknown" : rl.toString();
    }

    /**
     * Returns null when parsing gives null or throws, and otherwise passes on whatever the Forge
     * item registry returns for that key.
     */
    public static Item parseItemId(String id) {
        try {
            ResourceLocation rl = ResourceLocation.m_135820_(id);
            return rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
        } catch (Exception e) {
            return null;
        }
    }
}
