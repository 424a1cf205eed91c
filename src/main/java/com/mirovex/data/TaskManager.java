/*
 * Runs a task board where territory owners, and members holding task permission, post bounties
 * that other players claim and earn. All tasks sit in one shared instance's map keyed by task id,
 * and every change writes the whole map to a JSON file in the world folder. Creating a task checks
 * its input, confirms the publisher can pay the bounty plus a configured fee, and deducts both.
 * Players then accept the task and submit items or kill progress, or the publishing territory's
 * owner marks it done. The first payout closes the bounty, and cancelling refunds it without the
 * fee. `load` must run before `save` writes anything.
 */
package com.mirovex.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mirovex.MiroVex;
import com.mirovex.config.TerritoryConfig;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Score;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 任务板管理器. 创建任务时扣除悬赏及手续费(物品/计分板分数).
 */
public final class TaskManager {

    /**
     * The single shared instance; callers reach it through `get()`, and all task state lives in
     * its fields.
     */
    private static final TaskManager INSTANCE = new TaskManager();

    /**
     * Keyed by the generated id such as "T1". HashMap order is arbitrary, which is why `list`
     * sorts its result.
     */
    private final Map<String, Task> tasks = new HashMap<>();
    /**
     * Saved as "nextId" and restored by `load`, so ids keep counting up across restarts instead of
     * starting again at 1.
     */
    private int nextId = 1;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null until `load` runs, and set back to null when reading fails. While it is null, `save`
     * returns at once.
     */
    private Path saveFile;

    private TaskManager() {
    }

    public static TaskManager get() {
        return INSTANCE;
    }

    /**
     * The map is cleared before reading so a reload never mixes old and new tasks. A missing file
     * leaves an empty map and keeps the current nextId.
     */
    public void load(MinecraftServer server) {
        this.saveFile = server.m_129843_(LevelResource.f_78182_).resolve("tasks.json");
        tasks.clear();
        if (!Files.exists(saveFile)) {
            return;
        }
        // Any problem, such as malformed JSON or a root that is not an object, ends up in the
        // catch below.
        try (Reader reader = Files.newBufferedReader(saveFile)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // If the key is absent, the current counter value is kept.
            if (root.has("nextId")) {
                nextId = root.get("nextId").getAsInt();
            }
            if (root.has("tasks")) {
                for (JsonElement element : root.getAsJsonArray("tasks")) {
                    // `deserialize` returns null for an entry it cannot read. That entry is
                    // skipped, so one bad task does not stop the others from loading.
                    Task task = deserialize(element.getAsJsonObject());
                    if (task != null) {
                        tasks.put(task.id, task);
                    }
                }
            }
            MiroVex.LOGGER.info("[Task] Loaded {} tasks", tasks.size());
        } catch (Exception e) {
            MiroVex.LOGGER.error("[Task] Failed to load tasks", e);
            // 读取失败时不再写回, 以免覆盖原文件
            saveFile = null;
        }
    }

    /**
     * Writes a full snapshot of every task and replaces the file contents. An IOException is only
     * logged, and the in-memory tasks stay as they are.
     */
    public void save() {
        if (saveFile == null) {
            return;
        }
        try {
            Files.createDirectories(saveFile.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("nextId", nextId);
            JsonArray array = new JsonArray();
            for (Task task : tasks.values()) {
                array.add(serialize(task));
            }
            root.add("tasks", array);
            // `Files.newBufferedWriter` with default options truncates the existing file before
            // Gson writes the pretty-printed tree.
            try (Writer writer = Files.newBufferedWriter(saveFile)) {
                gson.toJson(root, writer);
            }
        } catch (IOException e) {
            MiroVex.LOGGER.error("[Task] Failed to save tasks", e);
        }
    }

    /**
     * Returns null when no task has that id.
     */
    public Task get(String id) {
        return tasks.get(id);
    }

    /** 领地改名: 任务中记录的领地名随之更新. */
    public void renameTerritory(String from, String to) {
        // Both the target territory and the publishing territory are renamed, because visibility
        // and manual completion match on these names. `save` runs even when no task matched.
        for (Task task : tasks.values()) {
            if (from.equals(task.territory)) task.territory = to;
            if (from.equals(task.publisherTerritory)) task.publisherTerritory = to;
        }
        save();
    }

    /** 玩家可见的任务列表. */
    public List<Task> list(ServerPlayer player) {
        // World tasks are shown to everyone. Territory tasks are shown only when the player's
        // current territory name equals the task's territory, so a player with no territory sees
        // only world tasks.
        List<Task> visible = new ArrayList<>();
        Territory current = TerritoryManager.get().getTerritoryOf(player.m_20148_());
        for (Task task : tasks.values()) {
            if ("territory".equals(task.scope)) {
                if (current == null || !current.name.equals(task.territory)) {
                    continue;
                }
            }
            visible.add(task);
        }
        // Newest first: the task with the larger createdAt goes ahead.
        visible.sort((a, b) -> a.createdAt > b.createdAt ? -1 : 1);
        return visible;
    }

    /** 创建任务并扣除代价. */
    public String create(ServerPlayer player, String scope, String title, String type,
                         String itemId, int count, List<String> bountyItems, List<String> bountyScore) {
        // A failure returns a message for the player; returning null means the task was created.
        Territory territory = TerritoryManager.get().getTerritoryOf(player.m_20148_());
        if (territory == null) {
            return "只有领地主可以发布任务";
        }
        // 只有领地主或持有 MANAGE_TASKS 权限的成员
        if (!territory.isOwner(player.m_20148_()) && !territory.hasPermission(player.m_20148_(), Permission.MANAGE_TASKS)) {
            return "你没有任务管理权限";
        }
        // The check is exact and case-sensitive: only "territory" and "world" pass.
        if (!"territory".equals(scope) && !"world".equals(scope)) {
            return "任务范围必须是 territory 或 world";
        }
        if (!"SUBMIT_ITEM".equals(type) && !"KILL_ENTITY".equals(type) && !"MANUAL".equals(type)) {
            return "任务类型必须是 SUBMIT_ITEM / KILL_ENTITY / MANUAL";
        }
        if (title == null || title.isEmpty()) {
            return "请填写任务标题";
        }
        // At least one bounty list must be non-empty. The entries themselves can still be specs
        // that the later parsing ignores.
        if (bountyItems.isEmpty() && bountyScore.isEmpty()) {
            return "请设置悬赏 (物品或计分板)";
        }
        // Only specs that resolve to an item have their count checked. Specs that do not parse are
        // skipped here, and `checkPayable` and `deduct` skip them too, so they cost nothing.
        for (String spec : bountyItems) {
            if (parseItem(spec) != null && parseCount(spec) <= 0) {
                return "悬赏物品数量必须为正数";
            }
        }
        // Score specs have the form "objective:amount". Any other number of colon parts is
        // skipped; for example "pts:0" is rejected while "pts" is ignored.
        for (String spec : bountyScore) {
            String[] parts = spec.split(":");
            if (parts.length != 2) {
                continue;
            }
            try {
                if (Integer.parseInt(parts[1]) <= 0) {
                    return "悬赏分数必须为正数";
                }
            } catch (NumberFormatException e) {
                return "计分板悬赏格式有误";
            }
        }

        // The fee is read on every call, as a whole-number percentage of each bounty entry.
        int feePercent = TerritoryConfig.TASK_FEE_PERCENT.get();
        // 预检扣款能力
        String check = checkPayable(player, bountyItems, bountyScore, feePercent);
        if (check != null) {
            return check;
        }
        // 扣除悬赏, 再扣除手续费
        deduct(player, bountyItems, bountyScore, 1.0);
        // The fee pass reuses the bounty lists with ratio percent/100. For 10 stone at 10%, the
        // first pass takes 10 and this pass takes round(1.0)=1, which matches the 11 that
        // `checkPayable` required.
        deduct(player, bountyItems, bountyScore, feePercent / 100.0);

        // The id uses the current counter, and the counter then advances. The new value is saved
        // together with the task.
        Task task = new Task("T" + (nextId++), scope, territory.name, title, type);
        task.itemId = itemId;
        task.count = count;
        // The same argument fills both fields. For KILL_ENTITY tasks it therefore carries the
        // entity id that `onEntityKilled` matches against.
        task.entityId = itemId;
        task.bountyItems.addAll(bountyItems);
        task.bountyScore.addAll(bountyScore);
        task.publisher = player.m_20148_();
        task.publisherTerritory = territory.name;
        tasks.put(task.id, task);
        save();

        // After the task is stored and saved, a message goes out with the scope label, task id,
        // title and publisher name.
        player.f_8924_.m_6846_().m_240416_(
                Component.m_237113_("📋【新任务】" + ("world".equals(scope) ? "世界任务" : "领地任务")
                        + " [" + task.id + "] " + title + " (发布者: " + player.m_7755_().getString() + ")")
                        .m_130940_(ChatFormatting.AQUA), false);
        return null;
    }

    /** 检查玩家是否有足够的物品和计分分数. */
    private String checkPayable(ServerPlayer player, List<String> items, List<String> scores, int feePercent) {
        for (String spec : items) {
            Item item = parseItem(spec);
            if (item == null) {
                continue;
            }
            // 同一物品出现在多条悬赏中时合计所需数量
            int need = 0;
            // Every spec for the same item is totalled, so split entries cannot each pass alone.
            // An item listed twice is checked twice, and both checks give the same total.
            for (String other : items) {
                // Comparing by identity works because the registry returns one Item instance for
                // each id.
                if (parseItem(other) == item) {
                    // Each entry is grossed up by the fee, rounded, and at least 1. For example,
                    // with a 10% fee, "minecraft:stone:10" plus "minecraft:stone:5" needs 11 +
                    // round(5.5)=6, which is 17.
                    need += Math.max(1, (int) Math.round(parseCount(other) * (1.0 + feePercent / 100.0)));
                }
            }
            int have = 0;
            // Adds up the stack counts of every slot holding this item, wherever they are.
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (stack.m_41720_() == item) {
                    have += stack.m_41613_();
                }
            }
            if (have < need) {
                return "缺少 " + need + " 个 " + itemName(item) + " (悬赏+手续费)";
            }
        }
        for (String spec : scores) {
            String[] parts = spec.split(":");
            if (parts.length != 2) {
                continue;
            }
            // The objective is looked up by name; unlike in `deduct`, a missing objective is an
            // error here.
            Objective objective = player.f_8924_.m_129896_().m_83477_(parts[0]);
            if (objective == null) {
                return "计分板目标 [" + parts[0] + "] 不存在";
            }
            int need = 0;
            for (String other : scores) {
                String[] o = other.split(":");
                if (o.length == 2 && o[0].equals(parts[0])) {
                    // The amounts were already checked as positive integers in `create`, so this
                    // parse does not fail for specs that reach it.
                    need += Math.max(1, (int) Math.round(Integer.parseInt(o[1]) * (1.0 + feePercent / 100.0)));
                }
            }
            // Reads the score kept under the player's scoreboard name for this objective.
            Score score = player.f_8924_.m_129896_().m_83471_(player.m_6302_(), objective);
            if (score.m_83400_() < need) {
                return "缺少 " + need + " 分 [" + parts[0] + "] (悬赏+手续费)";
            }
        }
        return null;
    }

    /** 扣除代价. ratio=1.0 扣悬赏, ratio=手续费比例 扣手续费. */
    private void deduct(ServerPlayer player, List<String> items, List<String> scores, double ratio) {
        for (String spec : items) {
            Item item = parseItem(spec);
            if (item == null) {
                continue;
            }
            // Each entry is rounded on its own. A spec of 4 items at a 0.1 ratio gives
            // round(0.4)=0, so that entry pays no fee.
            int remaining = (int) Math.round(parseCount(spec) * ratio);
            // Goes through the slots in order and shrinks matching stacks until the amount is
            // covered or the slots run out.
            for (int i = 0; i < player.m_150109_().m_6643_() && remaining > 0; i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (stack.m_41720_() == item) {
                    int take = Math.min(remaining, stack.m_41613_());
                    stack.m_41774_(take);
                    remaining -= take;
                }
            }
        }
        for (String spec : scores) {
            String[] parts = spec.split(":");
            if (parts.length != 2) {
                continue;
            }
            Objective objective = player.f_8924_.m_129896_().m_83477_(parts[0]);
            if (objective == null) {
                continue;
            }
            int take = (int) Math.round(Integer.parseInt(parts[1]) * ratio);
            Score score = player.f_8924_.m_129896_().m_83471_(player.m_6302_(), objective);
            // The subtraction is clamped so the score never goes below zero.
            score.m_83402_(Math.max(0, score.m_83400_() - take));
        }
    }

    /** 接收任务. */
    public String accept(ServerPlayer player, String id) {
        // Returns null on success. A claim is recorded as the player's UUID string, and a repeat
        // claim is rejected.
        Task task = tasks.get(id);
        if (task == null) {
            return "找不到任务 " + id;
        }
        // Whether the player may claim is left to `Task.canClaim`. The message hint depends only
        // on the task's scope.
        if (!task.canClaim(player.m_20148_())) {
            return "你没有权限接取该任务" + ("world".equals(task.scope) ? " (敌对领地不可接取)" : " (仅限领地成员)");
        }
        if (task.claimed.contains(player.m_20148_().toString())) {
            return "你已接取该任务";
        }
        task.claimed.add(player.m_20148_().toString());
        save();
        return null;
    }

    /** 提交任务完成. */
    public String submit(ServerPlayer player, String id) {
        // Only one payout ever happens. Once anyone is in `rewarded`, every later submit is
        // refused, even from other players who claimed.
        Task task = tasks.get(id);
        if (task == null) {
            return "找不到任务 " + id;
        }
        if (!task.claimed.contains(player.m_20148_().toString())) {
            return "你还没有接取该任务";
        }
        if (task.rewarded.contains(player.m_20148_().toString())) {
            return "你已完成过该任务";
        }
        // 悬赏只扣除一份, 发放给一人后任务即完成
        if (!task.rewarded.isEmpty()) {
            return "该任务悬赏已被领取";
        }
        switch (task.type) {
            case "SUBMIT_ITEM": {
                // A count of 1 is added so the stored "namespace:path" id has the three parts that
                // `parseItem` needs.
                Item item = parseItem(task.itemId + ":1");
                if (item == null) {
                    return "任务物品配置有误";
                }
                // Items are counted first and removed only after the total is enough, so a player
                // who is short loses nothing.
                int have = 0;
                for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                    ItemStack stack = player.m_150109_().m_8020_(i);
                    if (stack.m_41720_() == item) {
                        have += stack.m_41613_();
                    }
                }
                if (have < task.count) {
                    return "背包中缺少 " + task.count + " 个 " + itemName(item) + " (当前 " + have + ")";
                }
                // Exactly `task.count` items are removed, taken from the slots in order. Any extra
                // items stay with the player.
                int remaining = task.count;
                for (int i = 0; i < player.m_150109_().m_6643_() && remaining > 0; i++) {
                    ItemStack stack = player.m_150109_().m_8020_(i);
                    if (stack.m_41720_() == item) {
                        int take = Math.min(remaining, stack.m_41613_());
                        stack.m_41774_(take);
                        remaining -= take;
                    }
                }
                reward(player, task);
                return null;
            }
            case "KILL_ENTITY":
                // Completion is decided by `Task.isComplete`. The reply shows the recorded kills
                // against the target count.
                if (!task.isComplete(player.m_20148_())) {
                    return "击杀进度不足: " + task.kills.getOrDefault(player.m_20148_().toString(), 0)
                            + "/" + task.count + " (" + task.entityId + ")";
                }
                reward(player, task);
                return null;
            // MANUAL tasks can only be paid through `manualComplete`, called by the owner.
            case "MANUAL":
                return "该任务由领地主判定, 请联系任务发布者发放奖励";
            default:
                return "未知任务类型";
        }
    }

    /** 领地主手动标记完成并发放奖励. */
    public String manualComplete(ServerPlayer owner, String id, ServerPlayer target) {
        // Pays `target`, not the caller. The caller must own the territory whose name equals
        // `publisherTerritory`, and the target must have claimed the task and not been paid.
        Task task = tasks.get(id);
        if (task == null) {
            return "找不到任务 " + id;
        }
        // 只有领地主可以判定
        Territory territory = TerritoryManager.get().getTerritoryOf(owner.m_20148_());
        if (territory == null || !territory.isOwner(owner.m_20148_())) {
            return "只有领地主可以判定任务完成";
        }
        if (!territory.name.equals(task.publisherTerritory)) {
            return "只能判定本领地发布的任务";
        }
        if (!"MANUAL".equals(task.type)) {
            return "该任务不是领主判定类型";
        }
        if (!task.claimed.contains(target.m_20148_().toString())) {
            return "该玩家未接取此任务";
        }
        if (task.rewarded.contains(target.m_20148_().toString())) {
            return "该玩家已完成过此任务";
        }
        if (!task.rewarded.isEmpty()) {
            return "该任务悬赏已被领取";
        }
        // The flag is set before `reward`, so the save inside `reward` stores it.
        task.manualDone = true;
        reward(target, task);
        return null;
    }

    /** 取消任务: 仅发布者可取消, 退回悬赏(不含手续费); 悬赏已发放的任务不再退回. */
    public String cancel(ServerPlayer player, String id) {
        // Only the publisher, matched by UUID, can cancel. The task is removed first, so it is
        // gone even if the bounty was already paid and nothing is refunded.
        Task task = tasks.get(id);
        if (task == null) {
            return "找不到任务 " + id;
        }
        if (!task.publisher.equals(player.m_20148_())) {
            return "只有发布者可以取消任务";
        }
        tasks.remove(id);
        if (!task.rewarded.isEmpty()) {
            save();
            return null;
        }
        // 退回悬赏 (手续费不退)
        for (String spec : task.bountyItems) {
            Item item = parseItem(spec);
            if (item == null) {
                continue;
            }
            int count = parseCount(spec);
            for (int i = 0; i < count; i++) {
                ItemStack stack = new ItemStack(item);
                if (!player.m_150109_().m_36054_(stack)) {
                    player.m_7197_(stack, false, false);
                }
            }
        }
        for (String spec : task.bountyScore) {
            String[] parts = spec.split(":");
            if (parts.length != 2) {
                continue;
            }
            Objective objective = player.f_8924_.m_129896_().m_83477_(parts[0]);
            if (objective == null) {
                continue;
            }
            Score score = player.f_8924_.m_129896_().m_83471_(player.m_6302_(), objective);
            // The refund adds to the score without the zero clamp that `deduct` uses.
            score.m_83402_(score.m_83400_() + Integer.parseInt(parts[1]));
        }
        save();
        return null;
    }

    /** 击杀事件回调, 更新 KILL_ENTITY 任务进度. */
    public void onEntityKilled(ServerPlayer player, String entityId) {
        // Every KILL_ENTITY task this player claimed counts the kill, and entity ids match
        // ignoring case. One kill can therefore advance several tasks at once.
        for (Task task : tasks.values()) {
            if (!"KILL_ENTITY".equals(task.type) || !task.entityId.equalsIgnoreCase(entityId)) {
                continue;
            }
            String who = player.m_20148_().toString();
            if (!task.claimed.contains(who)) {
                continue;
            }
            int current = task.kills.getOrDefault(who, 0) + 1;
            task.kills.put(who, current);
            // The message is sent only when the count equals the target exactly. Later kills keep
            // counting but send no second message.
            if (current == task.count) {
                player.m_213846_(Component.m_237113_("✅ 任务 [" + task.id + "] " + task.title
                        + " 击杀目标已达成! 使用 /territory task submit " + task.id + " 领取悬赏")
                        .m_130940_(ChatFormatting.GREEN));
            }
        }
        // Saves after each kill event, even when no task matched.
        save();
    }

    /** 发放悬赏. 手续费已在创建时单独收取, 此处不再扣. */
    private void reward(ServerPlayer player, Task task) {
        // The player is recorded first, which is what blocks further payouts through `submit` and
        // `manualComplete`.
        task.rewarded.add(player.m_20148_().toString());
        for (String spec : task.bountyItems) {
            Item item = parseItem(spec);
            if (item == null) {
                continue;
            }
            int count = parseCount(spec);
            // The full bounty is paid with no fee. Items are handed out one unit at a time, in the
            // same way as the refund in `cancel`.
            for (int i = 0; i < count; i++) {
                ItemStack stack = new ItemStack(item);
                if (!player.m_150109_().m_36054_(stack)) {
                    player.m_7197_(stack, false, false);
                }
            }
        }
        for (String spec : task.bountyScore) {
            String[] parts = spec.split(":");
            if (parts.length != 2) {
                continue;
            }
            Objective objective = player.f_8924_.m_129896_().m_83477_(parts[0]);
            if (objective == null) {
                continue;
            }
            Score score = player.f_8924_.m_129896_().m_83471_(player.m_6302_(), objective);
            score.m_83402_(score.m_83400_() + Integer.parseInt(parts[1]));
        }
        save();
        player.m_213846_(Component.m_237113_("🏆 任务 [" + task.id + "] " + task.title + " 完成! 悬赏已发放")
                .m_130940_(ChatFormatting.GOLD));
    }

    /**
     * Expects "namespace:path:count". Any other number of parts, an id that does not resolve, or
     * the value `Items.f_41852_` gives null. Every caller treats null as "skip this spec".
     */
    private static Item parseItem(String spec) {
        String[] parts = spec.split(":");
        if (parts.length != 3) {
            return null;
        }
        ResourceLocation id = ResourceLocation.m_135820_(parts[0] + ":" + parts[1]);
        if (id == null) {
            return null;
        }
        Item item = ForgeRegistries.ITEMS.getValue(id);
        return item == null || item == Items.f_41852_ ? null : item;
    }

    /**
     * Returns the third part as an int, or 0 when the shape or the number is wrong. Negative
     * values pass through; `create` rejects them.
     */
    private static int parseCount(String spec) {
        try {
            String[] parts = spec.split(":");
            return parts.length == 3 ? Integer.parseInt(parts[2]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Used in player messages: the registry id when one exists, otherwise the item's `toString()`.
     */
    private static String itemName(Item item) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        return id == null ? item.toString() : id.toString();
    }

    // ---------- 序列化 ----------

    private JsonObject serialize(Task task) {
        // Writes every Task field. Kills, claims and rewards are keyed by UUID string so they read
        // back unchanged.
        JsonObject object = new JsonObject();
        object.addProperty("id", task.id);
        object.addProperty("scope", task.scope);
        object.addProperty("territory", task.territory);
        object.addProperty("title", task.title);
        object.addProperty("type", task.type);
        object.addProperty("itemId", task.itemId);
        object.addProperty("count", task.count);
        object.addProperty("entityId", task.entityId);
        JsonArray bountyItems = new JsonArray();
        for (String spec : task.bountyItems) {
            bountyItems.add(spec);
        }
        object.add("bountyItems", bountyItems);
        JsonArray bountyScore = new JsonArray();
        for (String spec : task.bountyScore) {
            bountyScore.add(spec);
        }
        object.add("bountyScore", bountyScore);
        object.addProperty("publisher", task.publisher.toString());
        object.addProperty("publisherTerritory", task.publisherTerritory);
        object.addProperty("createdAt", task.createdAt);
        JsonObject kills = new JsonObject();
        for (Map.Entry<String, Integer> entry : task.kills.entrySet()) {
            kills.addProperty(entry.getKey(), entry.getValue());
        }
        object.add("kills", kills);
        JsonArray claimed = new JsonArray();
        for (String id : task.claimed) {
            claimed.add(id);
        }
        object.add("claimed", claimed);
        object.addProperty("manualDone", task.manualDone);
        JsonArray rewarded = new JsonArray();
        for (String id : task.rewarded) {
            rewarded.add(id);
        }
        object.add("rewarded", rewarded);
        return object;
    }

    /**
     * The id, scope, title and type are required. If any is missing, or any value has the wrong
     * type, the exception is logged and null is returned. Optional keys that are absent keep the
     * values the Task constructor set.
     */
    private Task deserialize(JsonObject object) {
        try {
            Task task = new Task(object.get("id").getAsString(), object.get("scope").getAsString(),
                    object.has("territory") ? object.get("territory").getAsString() : "",
                    object.get("title").getAsString(), object.get("type").getAsString());
            if (object.has("itemId")) {
                task.itemId = object.get("itemId").getAsString();
            }
            if (object.has("count")) {
                task.count = object.get("count").getAsInt();
            }
            if (object.has("entityId")) {
                task.entityId = object.get("entityId").getAsString();
            }
            if (object.has("bountyItems")) {
                for (JsonElement element : object.getAsJsonArray("bountyItems")) {
                    task.bountyItems.add(element.getAsString());
                }
            }
            if (object.has("bountyScore")) {
                for (JsonElement element : object.getAsJsonArray("bountyScore")) {
                    task.bountyScore.add(element.getAsString());
                }
            }
            if (object.has("publisher")) {
                // The stored string must be a valid UUID. Otherwise `fromString` throws and the
                // whole task is dropped.
                task.publisher = UUID.fromString(object.get("publisher").getAsString());
            }
            if (object.has("publisherTerritory")) {
                task.publisherTerritory = object.get("publisherTerritory").getAsString();
            }
            if (object.has("createdAt")) {
                task.createdAt = object.get("createdAt").getAsLong();
            }
            if (object.has("kills")) {
                for (Map.Entry<String, JsonElement> entry : object.getAsJsonObject("kills").entrySet()) {
                    task.kills.put(entry.getKey(), entry.getValue().getAsInt());
                }
            }
            if (object.has("claimed")) {
                for (JsonElement element : object.getAsJsonArray("claimed")) {
                    task.claimed.add(element.getAsString());
                }
            }
            if (object.has("manualDone")) {
                task.manualDone = object.get("manualDone").getAsBoolean();
            }
            if (object.has("rewarded")) {
                for (JsonElement element : object.getAsJsonArray("rewarded")) {
                    task.rewarded.add(element.getAsString());
                }
            }
            return task;
        } catch (Exception e) {
            MiroVex.LOGGER.error("[Task] Failed to deserialize task", e);
            return null;
        }
    }
}
