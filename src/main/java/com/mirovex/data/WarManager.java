/*
 * Runs territory wars on the server through one shared instance. It checks and starts wars, tracks
 * which members are alive, absent or dead, advances capital occupation and decides outcomes. A
 * winning side then gets a claim window and a points-based negotiation. Each participating
 * territory name in activeWars points at the same War object, so many loops copy or de-duplicate
 * map values before walking them. Tick, death, respawn, login, logout and command handlers call
 * in, and checkWarImmediate is the usual route into endWar. State goes to wars.json through save,
 * which does nothing until load has set the file path.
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
import com.mirovex.integrations.MapSnapshotSender;
import com.mirovex.integrations.VoiceIntegration;
import com.mirovex.integrations.XaeroMapSender;
import com.mirovex.network.ModNetwork;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 战争管理器 (单例)
 * <ul>
 *     <li>宣战 / 存活人数 HUD 推送 / 死亡旁观 / 首都占领与胜负判定</li>
 *     <li>胜方在限时窗口内圈选吞并败方领地区域</li>
 *     <li>冷却期: 敌对领地两两之间禁止再次宣战</li>
 *     <li>战后谈判 / 联军 / 指挥体系</li>
 *     <li>状态存盘于 wars.json, 服务器重启后恢复</li>
 * </ul>
 */
public final class WarManager {

    /**
     * Created eagerly with the class, so get() can never return null. The constructor is private,
     * and this is the only instance the code creates.
     */
    private static final WarManager INSTANCE = new WarManager();

    public static WarManager get() {
        return INSTANCE;
    }

    /** territoryName -> 战争 (所有参战领地都映射到同一个 War 对象) */
    private final Map<String, War> activeWars = new HashMap<>();

    /** "from|to" -> 冷却结束时间戳(ms) */
    private final Map<String, Long> cooldowns = new HashMap<>();

    /** "victor|loser" -> 吞并窗口关联的原战争(其 claimMaxSize 记录本场战争的选区上限) */
    private final Map<String, War> pendingClaims = new HashMap<>();

    /** territoryName -> 处于谈判阶段的战争 */
    private final Map<String, War> negotiations = new HashMap<>();

    /** 战争结束时不在线的阵亡玩家 (UUID), 下次登录时恢复 */
    private final Set<String> restoreOnLogin = new HashSet<>();

    /**
     * Pretty printing makes wars.json indented and readable. load reads the file with JsonParser
     * directly, not through this Gson instance.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null until load resolves it, and set back to null by a failed load. save() returns at once
     * while it is null.
     */
    private Path saveFile;
    /**
     * Incremented on every tick call and never reset. tick spaces out work with multiples of 20
     * and 600, and tickCapitals uses multiples of 300.
     */
    private int tickCounter;

    private WarManager() {
    }

    // =========================================================
    //  持久化
    // =========================================================

    public void load(MinecraftServer server) {
        // The file lives under the world folder resolved from the server. Every in-memory table is
        // cleared before reading, so a second load never mixes with earlier state, even when no
        // file exists yet.
        saveFile = server.m_129843_(LevelResource.f_78182_).resolve("wars.json");
        activeWars.clear();
        cooldowns.clear();
        pendingClaims.clear();
        negotiations.clear();
        restoreOnLogin.clear();
        // With no file the cleared tables stay empty but saveFile stays set, so the next save()
        // creates the file.
        if (!Files.exists(saveFile)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(saveFile)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // Cooldown keys are the directional "from|to" strings with absolute millisecond end
            // times. Expired entries are loaded as written, and cooldownEndsAt simply compares
            // them with the clock.
            if (root.has("cooldowns")) {
                JsonObject cds = root.getAsJsonObject("cooldowns");
                for (Map.Entry<String, JsonElement> entry : cds.entrySet()) {
                    cooldowns.put(entry.getKey(), entry.getValue().getAsLong());
                }
            }
            if (root.has("activeWars")) {
                for (JsonElement element : root.getAsJsonArray("activeWars")) {
                    // A war that fails to parse comes back null and is skipped, so one bad entry
                    // does not abort the rest of the load.
                    War war = deserializeWar(element.getAsJsonObject());
                    if (war == null) {
                        continue;
                    }
                    // Capital states are rebuilt against the territories' current zones before the
                    // war is registered. Entries whose zone is no longer a capital of a
                    // participant are dropped.
                    ensureCapitals(war);
                    // Each participant name, allies and third parties included, is mapped to this
                    // one War object. Each territory that still exists gets warState "war" again,
                    // the same value addParticipant sets when a war starts.
                    for (String sideTerr : war.participantSides.keySet()) {
                        activeWars.put(sideTerr, war);
                        Territory t = TerritoryManager.get().findByName(sideTerr);
                        if (t != null) {
                            t.warState = "war";
                        }
                    }
                }
            }
            if (root.has("pendingClaims")) {
                JsonElement pc = root.get("pendingClaims");
                // Two layouts are accepted. The first is an array of wars keyed by their
                // claimOpenFor. The second is an object keyed by "victor|loser" strings, which is
                // the form save() writes.
                if (pc.isJsonArray()) {
                    for (JsonElement element : pc.getAsJsonArray()) {
                        War w = deserializeWar(element.getAsJsonObject());
                        // In the array layout an entry without claimOpenFor has no key to file it
                        // under and is dropped.
                        if (w != null && w.claimOpenFor != null) {
                            pendingClaims.put(w.claimOpenFor, w);
                        }
                    }
                } else {
                    for (Map.Entry<String, JsonElement> entry : pc.getAsJsonObject().entrySet()) {
                        War w = deserializeWar(entry.getValue().getAsJsonObject());
                        if (w != null) {
                            pendingClaims.put(entry.getKey(), w);
                        }
                    }
                }
            }
            if (root.has("negotiations")) {
                for (JsonElement element : root.getAsJsonArray("negotiations")) {
                    War war = deserializeWar(element.getAsJsonObject());
                    // Only negotiations that had started and not ended are registered; a started
                    // one has a winner side. One whose deadline passed during downtime is
                    // registered anyway and then closed by the next tick pass through
                    // endNegotiation.
                    if (war != null && war.negotiationWinnerSide != null && !war.negotiationEnded) {
                        registerNegotiation(war);
                    }
                }
            }
            // restoreOnLogin holds UUID strings of players who died in a war and were offline when
            // it ended. onPlayerLogin consumes each one once.
            if (root.has("restoreOnLogin")) {
                for (JsonElement element : root.getAsJsonArray("restoreOnLogin")) {
                    restoreOnLogin.add(element.getAsString());
                }
            }
            MiroVex.LOGGER.info("[War] Loaded {} active wars, {} cooldowns, {} pending claims",
                    activeWars.size() / 2, cooldowns.size(), pendingClaims.size());
        } catch (Exception e) {
            MiroVex.LOGGER.error("[War] Failed to load wars", e);
            // 读取失败时不再写回, 以免覆盖原文件
            saveFile = null;
        }
    }

    /**
     * Rewrites the whole state on each call. Callers invoke it right after most mutations, so a
     * restart keeps everything up to the last call.
     */
    public void save() {
        if (saveFile == null) {
            return;
        }
        try {
            // Creates the world folder path if needed, so the first save on a new world does not
            // fail for a missing directory.
            Files.createDirectories(saveFile.getParent());
            JsonObject root = new JsonObject();
            JsonObject cds = new JsonObject();
            for (Map.Entry<String, Long> entry : cooldowns.entrySet()) {
                cds.addProperty(entry.getKey(), entry.getValue());
            }
            root.add("cooldowns", cds);
            // activeWars 去重 (同一个 War 会被映射到多个名字)
            List<War> uniq = new ArrayList<>();
            // One JSON entry per War. The same object appears once per participant name in
            // values(), so a war with an attacker, a defender and one ally shows up three times.
            for (War w : activeWars.values()) {
                if (!uniq.contains(w)) {
                    uniq.add(w);
                }
            }
            JsonArray ws = new JsonArray();
            for (War w : uniq) {
                ws.add(serializeWar(w));
            }
            root.add("activeWars", ws);
            JsonObject pc = new JsonObject();
            // pendingClaims is written as an object keyed by "victor|loser". A war shared by
            // several pairs is serialized again under each key, so after load each key holds its
            // own separate War copy.
            for (Map.Entry<String, War> entry : pendingClaims.entrySet()) {
                pc.add(entry.getKey(), serializeWar(entry.getValue()));
            }
            root.add("pendingClaims", pc);
            // negotiations 去重
            List<War> negUniq = new ArrayList<>();
            // Negotiations already marked ended are left out, so they do not come back after a
            // restart.
            for (War w : negotiations.values()) {
                if (!negUniq.contains(w) && !w.negotiationEnded) {
                    negUniq.add(w);
                }
            }
            JsonArray negs = new JsonArray();
            for (War w : negUniq) {
                negs.add(serializeWar(w));
            }
            root.add("negotiations", negs);
            JsonArray rs = new JsonArray();
            for (String u : restoreOnLogin) {
                rs.add(u);
            }
            root.add("restoreOnLogin", rs);
            // The buffered writer replaces the file's previous contents. Write errors are caught
            // below and logged.
            try (Writer writer = Files.newBufferedWriter(saveFile)) {
                gson.toJson(root, writer);
            }
        } catch (IOException e) {
            MiroVex.LOGGER.error("[War] Failed to save wars", e);
        }
    }

    // =========================================================
    //  查询
    // =========================================================

    /** 获取领地所在的战争 */
    public War getWarOf(String territoryName) {
        // Returns the shared War for any participant name, allies and third parties included, or
        // null when that territory is not at war.
        return activeWars.get(territoryName);
    }

    /** 通过玩家查找其所在领地的战争 */
    public War getWarOfPlayer(UUID player) {
        // Scans every mapping and returns the first war that lists the player in playerStates or
        // stateAtLogout. addParticipant fills both maps for each member when the territory joins.
        String uuid = player.toString();
        for (War w : activeWars.values()) {
            if (w.playerStates.containsKey(uuid) || w.stateAtLogout.containsKey(uuid)) {
                return w;
            }
        }
        return null;
    }

    /** 领地当前处于活跃期的谈判 (无则 null) */
    public War getNegotiationOf(String territoryName) {
        if (territoryName == null) {
            return null;
        }
        War w = negotiations.get(territoryName);
        if (w == null) {
            return null;
        }
        // Active means not ended and before the deadline. Once the deadline passes this returns
        // null even before tick calls endNegotiation, so callers stop seeing the negotiation at
        // the deadline itself.
        if (!w.negotiationEnded && w.negotiationDeadline > System.currentTimeMillis()) {
            return w;
        }
        return null;
    }

    public War getNegotiationOfPlayer(UUID player) {
        // Resolves the player's territory first. A player who belongs to no territory has no
        // negotiation.
        Territory t = TerritoryManager.get().getTerritoryOf(player);
        return t == null ? null : getNegotiationOf(t.name);
    }

    /** 把谈判登记到所有参战领地名下 */
    private void registerNegotiation(War war) {
        // Only startNegotiation sets a winner side, so wars without one are ignored. Every
        // participant, winner or loser, is keyed to the same War.
        if (war == null || war.negotiationWinnerSide == null) {
            return;
        }
        for (String t : war.participantSides.keySet()) {
            negotiations.put(t, war);
        }
    }

    public boolean isInWar(String territoryName) {
        return activeWars.containsKey(territoryName);
    }

    /** 两个领地是否互为交战方 */
    public boolean isHostile(String territoryA, String territoryB) {
        // True only when A is mapped to a war and that war's isSideOf accepts B. A territory that
        // is not at war is hostile to nobody.
        War w = activeWars.get(territoryA);
        return w != null && w.isSideOf(territoryB);
    }

    /** 获取 pair-wise 冷却结束时间戳 */
    public long cooldownEndsAt(String from, String to) {
        // Keys are directional "from|to" strings, and endWar writes both directions for each
        // hostile pair. An absent key gives 0, which is always in the past, so no cooldown
        // applies.
        return cooldowns.getOrDefault(from + "|" + to, 0L);
    }

    /** 返回某个领地作为胜方的待吞并对象 (若有) */
    public String getPendingClaimFor(String victor) {
        // Returns the first loser with an open window. With several losers the pick follows
        // HashMap iteration order. For the key "North|South" and victor "North" it yields "South".
        // The trailing "|" keeps "North" from matching a key such as "Northwest|X". Expired
        // entries still in the map are skipped here and removed by tick.
        long now = System.currentTimeMillis();
        for (Map.Entry<String, War> entry : pendingClaims.entrySet()) {
            if (entry.getKey().startsWith(victor + "|") && now <= entry.getValue().claimDeadline) {
                return entry.getKey().substring(victor.length() + 1);
            }
        }
        return null;
    }

    public long getClaimDeadline(String victor) {
        // Uses the same search as getPendingClaimFor and returns the matching deadline. It returns
        // 0 when the territory has no open claim.
        long now = System.currentTimeMillis();
        for (Map.Entry<String, War> entry : pendingClaims.entrySet()) {
            if (entry.getKey().startsWith(victor + "|") && now <= entry.getValue().claimDeadline) {
                return entry.getValue().claimDeadline;
            }
        }
        return 0L;
    }

    // =========================================================
    //  宣战
    // =========================================================

    /**
     * 对目标领地宣战
     *
     * @return 错误文本, null=成功
     */
    public String declareWar(ServerPlayer player, Territory target) {
        // Checks run in a fixed order and the first failing message is returned, so the player
        // sees one reason at a time. Nothing is changed until every check passes.
        Territory attacker = TerritoryManager.get().getTerritoryOf(player.m_20148_());
        if (attacker == null) {
            return "你不是任何领地的成员";
        }
        if (!attacker.hasPermission(player.m_20148_(), Permission.DECLARE_WAR)) {
            return "你没有宣战权限";
        }
        // Compares object references, which relies on TerritoryManager returning the same
        // Territory instance for the same territory.
        if (target == attacker) {
            return "不能向自己的领地宣战";
        }
        if (isInWar(attacker.name)) {
            return "你的领地正在战争中";
        }
        if (isInWar(target.name)) {
            return "目标领地正在战争中";
        }
        if (getNegotiationOf(attacker.name) != null) {
            return "你的领地仍在战后谈判中";
        }
        if (getNegotiationOf(target.name) != null) {
            return "目标领地仍在战后谈判中";
        }
        // Only the attacker-to-target direction is tested; endWar writes both directions. Minutes
        // are rounded down, so 125000 ms left is reported as 2.
        long cdEnd = cooldownEndsAt(attacker.name, target.name);
        if (System.currentTimeMillis() < cdEnd) {
            return "目标领地仍在冷却期内, 还需等待 " + (cdEnd - System.currentTimeMillis()) / 60000L + " 分钟";
        }
        // A target with no members could never lose by elimination, because checkWarImmediate
        // would mark it out at once. Such wars are refused here.
        if (target.memberCount() == 0) {
            return "目标领地没有成员, 无法宣战";
        }
        // 等级差限制
        int maxGap = Settings.warLevelGap();
        // For example, levels 7 and 3 give a gap of 4, which is refused when warLevelGap() returns
        // 3. The absolute value makes the rule symmetric.
        int gap = Math.abs(attacker.level - target.level);
        if (gap > maxGap) {
            return "双方领地等级差为 " + gap + " 级, 超过宣战上限 " + maxGap + " 级";
        }
        // 需要双方领地主同时在线
        if (player.f_8924_.m_6846_().m_11259_(attacker.owner) == null) {
            return "你的领地领地主不在线, 无法发起战争 (需要双方领地主同时在线)";
        }
        if (player.f_8924_.m_6846_().m_11259_(target.owner) == null) {
            ServerPlayer tOwner = player.f_8924_.m_6846_().m_11259_(target.owner);
            return "目标领地领地主「" + (tOwner != null ? tOwner.m_7755_().getString() : target.owner.toString().substring(0,8)) + "」不在线, 无法宣战 (需要双方领地主同时在线)";
        }
        // 双方在线人数差距上限
        int maxOnlineGap = Settings.warMaxOnlineGap();
        // Counts only members connected right now. For example, 5 against 2 is a gap of 3 and is
        // refused when warMaxOnlineGap() returns 2.
        int onlineA = onlineCount(player.f_8924_, attacker);
        int onlineB = onlineCount(player.f_8924_, target);
        if (Math.abs(onlineA - onlineB) > maxOnlineGap) {
            return "双方在线人数差距过大 (" + onlineA + " vs " + onlineB + "), 差距不能超过 " + maxOnlineGap + " 人";
        }
        long now = System.currentTimeMillis();
        // The minutes are multiplied by a long constant, so large settings cannot overflow int.
        // endTime is an absolute wall-clock time that checkWarImmediate compares with the current
        // time.
        long durationMs = Settings.warDurationMinutes() * 60000L;
        War war = new War(attacker.name, target.name, now, now + durationMs);
        // 双方简单联军系统: 领地加入战争时分属 A(进攻方) / B(防守方) 两方
        addParticipant(player.f_8924_, war, attacker, "A");
        addParticipant(player.f_8924_, war, target, "B");
        // 简单联军: 自动拉入双方盟友领地
        autoJoinAllies(player.f_8924_, war, attacker, "A");
        // The attacker's allies are pulled in first. A territory allied to both sides therefore
        // lands on side A and is skipped for side B because it is already a participant.
        autoJoinAllies(player.f_8924_, war, target, "B");
        // 战争建立时 (若首都已划定) 为双方记录首都候选
        ensureCapitals(war);
        war.lastStandActive = false;
        // Saved before any broadcast, so the new war is on disk even if a later step throws.
        save();
        // 刷新地图并全服广播
        XaeroMapSender.refreshAll(player.f_8924_);
        player.f_8924_.m_6846_().m_240416_(
                Component.m_237113_("⚔【战争】领地「" + attacker.name + "」向领地「" + target.name + "」宣战!")
                        .m_130940_(ChatFormatting.RED), false);
        player.f_8924_.m_6846_().m_240416_(
                Component.m_237113_("战争将持续至多 " + Settings.warDurationMinutes() + " 分钟, 死亡玩家将进入旁观模式!")
                        .m_130940_(ChatFormatting.RED), false);
        // 通告首都战信息
        int capCount = war.capitalStates.size();
        if (capCount > 0) {
            player.f_8924_.m_6846_().m_240416_(
                    Component.m_237113_("🏰 本次战争共有 " + capCount + " 座都城参与判定: 占领敌方全部都城或击杀敌方全部成员即可获胜!")
                            .m_130940_(ChatFormatting.GOLD), false);
        } else {
            player.f_8924_.m_6846_().m_240416_(
                    Component.m_237113_("🏰 双方尚未划定首都: 本场战争仅以击杀敌方全部成员判定胜负 (可在领地面板划定首都)")
                            .m_130940_(ChatFormatting.YELLOW), false);
        }
        // 立即检测一次 (防止一方无人在线的边角情况)
        checkWarImmediate(player.f_8924_, war);
        sendHudToAll(player.f_8924_);
        return null;
    }

    /** 把一个领地作为指定一方的参战者登记进战争, 并把其成员(及在线状态)计入 playerStates */
    private void addParticipant(MinecraftServer server, War war, Territory terr, String side) {
        // Null is tolerated so callers can pass a lookup result without checking it first.
        if (terr == null) {
            return;
        }
        // Each member starts with playerStates equal to whether they are online, and stateAtLogout
        // true. Offline members therefore count as alive but absent, and onPlayerLogin turns them
        // on from stateAtLogout. Joining overwrites any earlier entries for these UUIDs.
        for (UUID u : terr.members.keySet()) {
            boolean online = server.m_6846_().m_11259_(u) != null;
            war.playerStates.put(u.toString(), online);
            war.stateAtLogout.put(u.toString(), true);
        }
        // The activeWars entry is what makes isInWar and getWarOf see the territory. The warState
        // value is what autoJoinAllies and proposeJoinWar test to skip territories that are busy.
        war.participantSides.put(terr.name, side);
        activeWars.put(terr.name, war);
        terr.warState = "war";
    }

    /**
     * 简单联军系统: 当一方领地加入战争时, 自动把其盟友领地拉入同一方。
     * 已在交战/演习/谈判中的盟友不会被拉入。
     */
    private void autoJoinAllies(MinecraftServer server, War war, Territory host, String side) {
        // With the setting off, only territories named explicitly join: the two primaries, or one
        // added through joinWar.
        if (!Settings.warAllyAutoJoin()) {
            return;
        }
        // Alliance lists may be one-sided, so both the host's own list and every territory listing
        // the host are gathered. A name found both ways appears twice, and its second pass is
        // skipped by the participantSides check.
        List<String> allies = new ArrayList<>(host.allied);
        // 也算上那些"把 host 列为盟友"的领地
        for (Territory other : TerritoryManager.get().allSorted()) {
            if (other != host && other.allied.contains(host.name)) {
                allies.add(other.name);
            }
        }
        for (String allyName : allies) {
            if (allyName == null || allyName.equals(host.name)) {
                continue;
            }
            Territory ally = TerritoryManager.get().findByName(allyName);
            // Missing territories, empty ones and those already in this war are skipped quietly,
            // without a broadcast.
            if (ally == null || ally.memberCount() == 0 || war.participantSides.containsKey(ally.name)) {
                continue;
            }
            // 盟友处于另一场战争/演习中则跳过
            if (activeWars.containsKey(ally.name) || ally.warState != null) {
                broadcastToWar(server, war, Component.m_237113_("⚠ 盟友「" + ally.name + "」正在战争/演习中, 未能自动参战")
                        .m_130940_(ChatFormatting.YELLOW));
                continue;
            }
            // 盟友仍在谈判中则跳过
            if (getNegotiationOf(ally.name) != null) {
                broadcastToWar(server, war, Component.m_237113_("⚠ 盟友「" + ally.name + "」仍在战后谈判中, 未能自动参战")
                        .m_130940_(ChatFormatting.YELLOW));
                continue;
            }
            // addParticipant is called directly rather than this method, so allies of allies are
            // not chained in from here.
            addParticipant(server, war, ally, side);
            broadcastToWar(server, war, Component.m_237113_("🤝【盟友参战】领地「" + ally.name + "」作为「" + host.name
                    + "」的盟友加入战争 (" + War.sideDisplay(side) + ")").m_130940_(ChatFormatting.GOLD));
            // Besides the war-wide broadcast, each connected member of the ally gets a personal
            // notice that their territory was pulled in.
            for (UUID u : ally.members.keySet()) {
                ServerPlayer sp = server.m_6846_().m_11259_(u);
                if (sp != null) {
                    sp.m_213846_(Component.m_237113_("你的领地「" + ally.name + "」因盟友「" + host.name + "」参战而自动加入战争!")
                            .m_130940_(ChatFormatting.RED));
                }
            }
        }
    }

    /** 某个领地的在线成员数 */
    private int onlineCount(MinecraftServer server, Territory terr) {
        // Counts members who resolve to a connected player. declareWar uses it for the online-gap
        // rule.
        int n = 0;
        for (UUID u : terr.members.keySet()) {
            if (server.m_6846_().m_11259_(u) != null) {
                n++;
            }
        }
        return n;
    }

    // =========================================================
    //  玩家生命周期事件
    // =========================================================

    public void onPlayerDeath(ServerPlayer player, DamageSource source) {
        // Players who are not in any war die normally; none of the war handling below applies to
        // them.
        War war = getWarOfPlayer(player.m_20148_());
        if (war == null) {
            return;
        }
        String uuid = player.m_20148_().toString();
        // Missing entries default to true. A player already false, whether dead or logged out, is
        // ignored, so a second death does not drop items or announce again.
        if (!Boolean.TRUE.equals(war.playerStates.getOrDefault(uuid, true))) {
            return; // 已阵亡或已下线
        }
        // Marking the player false removes them from alive counts, capital presence and last-stand
        // position reports.
        war.playerStates.put(uuid, false);
        // 阵亡状态同时记入 stateAtLogout: 服务器重启后登录仍为阵亡
        war.stateAtLogout.put(uuid, false);
        // Stored so onPlayerRespawn can return the spectator to where they fell. It is also
        // serialized, so it survives a restart.
        war.deathLocations.put(uuid, player.m_20183_());

        // 死亡随机掉落部分装备 (护甲/副手 + 快捷栏)
        dropRandomEquipment(player);

        // 记录杀手
        ServerPlayer killer = source.m_7639_() instanceof ServerPlayer sp ? sp : null;
        if (killer != null && !killer.m_20148_().equals(player.m_20148_())) {
            UUID killerU = killer.m_20148_();
            if (getWarOfPlayer(killerU) == war) {
                String deadSide = war.sideOf(player.m_20148_().toString());
                String killerSide = war.sideOf(killerU.toString());
                if (deadSide != null && killerSide != null && !deadSide.equals(killerSide)) {
                    war.kills.merge(killer.m_20148_().toString(), 1, Integer::sum);
                    broadcastToWar(player.f_8924_, war,
                            Component.m_237113_("💀 " + killer.m_7755_().getString() + " (领地「" + terrNameOf(killer.m_20148_()) + "」) 击杀了 "
                                    + player.m_7755_().getString() + " (领地「" + terrNameOf(player.m_20148_()) + "」)")
                                    .m_130940_(ChatFormatting.DARK_RED));
                }
            }
        }
        // The side is looked up again for the announcement. aliveCount reflects the false state
        // written above.
        String deadSide = war.sideOf(uuid);
        broadcastToWar(player.f_8924_, war,
                Component.m_237113_("☠ " + player.m_7755_().getString() + " 阵亡! " + War.sideDisplay(deadSide) + "剩余存活: " + war.aliveCount(deadSide))
                        .m_130940_(ChatFormatting.RED));
        // The HUD is pushed before the outcome check, so clients see the new count even if the war
        // ends on the next line.
        sendHudToAll(player.f_8924_);
        // 可能一方全灭 => 结束战争
        checkWarImmediate(player.f_8924_, war);
    }

    public void onPlayerRespawn(ServerPlayer player) {
        // Respawns outside a war are left alone.
        War war = getWarOfPlayer(player.m_20148_());
        if (war == null) {
            return;
        }
        String uuid = player.m_20148_().toString();
        // A player whose state is false respawns in spectator mode. Living players fall through
        // unchanged.
        if (!Boolean.TRUE.equals(war.playerStates.getOrDefault(uuid, true))) {
            player.f_8941_.m_143473_(GameType.SPECTATOR);
            BlockPos dl = war.deathLocations.get(uuid);
            if (dl != null) {
                // Places the spectator at the centre of the recorded block. With no record the
                // player stays at the normal respawn point.
                player.m_6021_(dl.m_123341_() + 0.5, dl.m_123342_(), dl.m_123343_() + 0.5);
            }
            player.m_213846_(Component.m_237113_("你在战争中阵亡, 已进入旁观模式, 等待战争结束...")
                    .m_130940_(ChatFormatting.RED));
        }
    }

    public void onPlayerLogin(ServerPlayer player) {
        // 战争结束时不在线的阵亡玩家: 恢复并传送回世界出生点
        if (restoreOnLogin.remove(player.m_20148_().toString())) {
            player.f_8941_.m_143473_(GameType.SURVIVAL);
            BlockPos spawn = player.f_8924_.m_129783_().m_220360_();
            player.m_6021_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);
            player.m_213846_(Component.m_237113_("战争已结束, 你已恢复并回到世界出生点")
                    .m_130940_(ChatFormatting.GREEN));
            save();
        }
        War war = getWarOfPlayer(player.m_20148_());
        if (war == null) {
            return;
        }
        String uuid = player.m_20148_().toString();
        // stateAtLogout holds the state to resume. onPlayerLogout copies the live state into it,
        // onPlayerDeath writes false, and addParticipant writes true. An unknown entry defaults to
        // alive.
        boolean alive = Boolean.TRUE.equals(war.stateAtLogout.getOrDefault(uuid, true));
        // Writing the value back into playerStates makes the player count again in alive totals
        // and capital presence.
        war.playerStates.put(uuid, alive);
        if (!alive) {
            player.f_8941_.m_143473_(GameType.SPECTATOR);
            player.m_213846_(Component.m_237113_("你在战争期间阵亡, 已进入旁观模式")
                    .m_130940_(ChatFormatting.RED));
        }
        // Sends this player's HUD at once instead of waiting for the next once-a-second push.
        sendHudToPlayer(player);
    }

    public void onPlayerLogout(ServerPlayer player) {
        War war = getWarOfPlayer(player.m_20148_());
        if (war == null) {
            return;
        }
        String uuid = player.m_20148_().toString();
        // 记住下线时的存活状态, 下线期间视为不在场
        war.stateAtLogout.put(uuid, war.playerStates.getOrDefault(uuid, true));
        war.playerStates.put(uuid, false);
        // 一方全员下线后立刻判定 (服务器停止时的下线不判定)
        if (player.f_8924_.m_130010_()) {
            checkWarImmediate(player.f_8924_, war);
        }
    }

    // =========================================================
    //  服务器 Tick
    // =========================================================

    /** 即时检查战争状态 */
    private void checkWarImmediate(MinecraftServer server, War war) {
        // Returns when neither primary name maps to this war, for example after endWar removed
        // every mapping. That stops a second endWar for the same war.
        if (activeWars.get(war.attacker) != war && activeWars.get(war.defender) != war) {
            return;
        }
        long now = System.currentTimeMillis();
        // 同步首都候选
        ensureCapitals(war);

        List<String> sides = war.allSides();
        // 各方存活人数
        Map<String, Integer> alive = new HashMap<>();
        // A side's alive count includes only members of its current territories whose playerStates
        // entry is true. For example, territories of 4 and 3 members with 2 dead and 1 offline
        // give 4.
        for (String s : sides) {
            int a = 0;
            for (String t : war.territoriesOnSide(s)) {
                Territory tt = TerritoryManager.get().findByName(t);
                if (tt == null) {
                    continue;
                }
                for (UUID u : tt.members.keySet()) {
                    if (Boolean.TRUE.equals(war.playerStates.get(u.toString()))) {
                        a++;
                    }
                }
            }
            alive.put(s, a);
        }
        // 时间到
        if (now >= war.endTime) {
            String winner = null;
            // When enabled, the side with the most alive players wins; any tie at the top is a
            // draw. A=5, B=2 gives A, and A=3, B=5, C=5 gives a draw. With the setting off, a
            // timeout is always a draw.
            if (Settings.warTimeoutWinner()) {
                int max = -1;
                boolean tied = false;
                String maxS = null;
                for (String s : sides) {
                    int a = alive.getOrDefault(s, 0);
                    // A new higher count clears the tie flag. So A=4, B=4, C=6 ends with C as the
                    // winner, not a draw.
                    if (a > max) {
                        max = a;
                        maxS = s;
                        tied = false;
                    } else if (a == max) {
                        tied = true;
                    }
                }
                winner = tied ? null : maxS;
            }
            endWar(server, war, winner, "战争时间到");
            return;
        }
        // 任一方「被歼」: 无成员 / 全部成员已死 / 首都全被占 => 直接胜负
        Set<String> dead = new HashSet<>();
        boolean anyCapitalLost = false;
        for (String s : sides) {
            int memberTerritories = 0;
            for (String t : war.territoriesOnSide(s)) {
                Territory tt = TerritoryManager.get().findByName(t);
                if (tt != null && tt.memberCount() > 0) {
                    memberTerritories++;
                }
            }
            // A side is out when none of its territories still has members, or when nobody on it
            // is both alive and present.
            if (memberTerritories == 0 || alive.getOrDefault(s, 0) <= 0) {
                dead.add(s);
            }
            // 都城全部失陷 也视同该方覆没
            if (war.hasCapitals(s) && war.capitalRemaining(s) <= 0) {
                dead.add(s);
                anyCapitalLost = true;
            }
        }
        // The war ends only when exactly one side remains, which wins, or none remain, which is a
        // draw. With three sides and one eliminated, play continues. The reason names capitals
        // whenever any capital loss was seen in this pass.
        if (!dead.isEmpty()) {
            List<String> winners = new ArrayList<>();
            for (String s : sides) {
                if (!dead.contains(s)) {
                    winners.add(s);
                }
            }
            if (winners.size() == 1) {
                endWar(server, war, winners.get(0), anyCapitalLost ? "敌方首都被全部占领" : "敌方全部成员已被击杀");
                return;
            } else if (winners.isEmpty()) {
                endWar(server, war, null, "双方同归于尽");
                return;
            }
        }
        // 残局判定
        int thresh = TerritoryConfig.WAR_LAST_STAND_THRESHOLD.get();
        boolean anyLow = false;
        for (String s : sides) {
            // One side at or under the threshold is enough. For example, threshold 2 with counts 2
            // and 9 triggers it. The warning is sent once per activation. The flag clears when
            // every side rises above the threshold, so a later dip warns again.
            if (alive.getOrDefault(s, 0) <= thresh) {
                anyLow = true;
            }
        }
        if (anyLow) {
            if (!war.lastStandActive) {
                war.lastStandActive = true;
                broadcastToWar(server, war, Component.m_237113_("⚠ 战争进入残局! 一方存活人数已不超过 " + thresh + " 人, 双方存活玩家位置将互相暴露!")
                        .m_130940_(ChatFormatting.RED));
            }
        } else {
            war.lastStandActive = false;
        }
    }

    /** 常规检查(每秒) */
    public void tick(MinecraftServer server) {
        tickCounter++;
        // Work runs on every 20th call. At the standard 20 ticks per second that is once a second,
        // so the 600 and 300 multiples used below come to about 30 s and 15 s.
        if (tickCounter % 20 != 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // 防止同一场战争被处理两次
        List<War> processed = new ArrayList<>();
        // snapshot values 避免并发修改
        for (War w : new ArrayList<>(activeWars.values())) {
            if (processed.contains(w)) {
                continue;
            }
            processed.add(w);
            // 跳过失效的战争引用
            if (w.attacker.equals(w.defender)) {
                continue;
            }
            // Both primary names must still map to this war. checkWarImmediate's own guard is
            // looser and accepts either name.
            if (activeWars.get(w.attacker) != w || activeWars.get(w.defender) != w) {
                continue;
            }
            // 推进首都占领进度
            tickCapitals(server, w);
            checkWar(server, w, now);
        }
        // 推送 HUD
        sendHudToAll(server);
        // Positions are re-exposed every 600 calls while last stand holds, not every second, to
        // limit chat spam.
        if (tickCounter % 600 == 0) { // 30s
            for (War w : allActiveWars()) {
                if (w.lastStandActive) {
                    exposePositions(server, w);
                }
            }
        }
        // 胜方吞并窗口过期清理
        for (Map.Entry<String, War> entry : new ArrayList<>(pendingClaims.entrySet())) {
            if (now > entry.getValue().claimDeadline) {
                pendingClaims.remove(entry.getKey());
            }
        }
        // 谈判期到点强制结束 (未兑现的点数一并作废)
        List<War> negs = new ArrayList<>();
        for (War w : negotiations.values()) {
            if (!negs.contains(w)) negs.add(w);
        }
        for (War w : negs) {
            if (!w.negotiationEnded && now > w.negotiationDeadline) {
                endNegotiation(server, w, "谈判时间到");
            }
        }
    }

    /** 检查一个战争 (常规) */
    private void checkWar(MinecraftServer server, War war, long now) {
        // Delegates to checkWarImmediate without the timestamp; that method reads the clock
        // itself.
        checkWarImmediate(server, war);
    }

    // =========================================================
    //  首都战 (占领敌方全部都城即为胜利 / 兼容击杀全灭)
    // =========================================================

    /**
     * 同步首都候选: 扫描各参战领地的首都级(level 1)城市维护 capitalStates,
     * 并移除已失效的 zoneId。
     */
    public void ensureCapitals(War war) {
        // Public so other code can resync capitals. load, declareWar, joinWar, tickCapitals and
        // checkWarImmediate all call it here.
        if (war == null) {
            return;
        }
        // Lets War fill participantSides from its own fields before the loop reads it.
        war.ensureParticipants();
        Set<String> valid = new HashSet<>();
        for (Map.Entry<String, String> part : war.participantSides.entrySet()) {
            Territory t = TerritoryManager.get().findByName(part.getKey());
            if (t == null) {
                continue;
            }
            // Only zones at level ZONE_CAPITAL count. A territory can have several, and each is
            // tracked separately by zone id.
            for (Territory.Zone z : t.zones) {
                if (z.level != Territory.ZONE_CAPITAL) {
                    continue;
                }
                valid.add(z.id);
                // An existing state keeps its progress and occupied flag. Name, owning territory
                // and side are refreshed on each call, so renames and side changes carry through.
                War.CapitalState cs = war.capitalStates.computeIfAbsent(
                        z.id, k -> new War.CapitalState(k, z.name, t.name, part.getValue()));
                cs.zoneName = z.name;
                cs.territory = t.name;
                cs.side = part.getValue();
            }
        }
        // States whose zone id no longer belongs to a participant's capital are dropped, occupied
        // ones included. This can change capitalRemaining and capitalTotal for a side mid-war.
        war.capitalStates.entrySet().removeIf(e -> !valid.contains(e.getKey()));
    }

    /**
     * 推进一场战争的首都占领: 按域内攻守净人数增减占领进度。
     * 都城占领后在 checkWarImmediate 中判定胜负。
     */
    private void tickCapitals(MinecraftServer server, War war) {
        // Resyncing here means a zone promoted to capital mid-war starts taking part on the next
        // pass.
        ensureCapitals(war);
        if (war.capitalStates.isEmpty()) {
            return; // 双方未划定首都: 仅走"击杀全灭"判定
        }
        boolean changed = false;
        boolean anyOccupied = false;
        for (War.CapitalState cs : new ArrayList<>(war.capitalStates.values())) {
            // This method never advances or rolls back an occupied capital, so a captured capital
            // stays captured for the rest of the war.
            if (cs.occupied) {
                continue;
            }
            Territory t = TerritoryManager.get().findByName(cs.territory);
            Territory.Zone z = t == null ? null : t.findZoneById(cs.zoneId);
            if (t == null || z == null) {
                continue;
            }
            // 统计该都城域内各方存活在线人数
            int defenderIn = 0;
            int attackerIn = 0;
            // Presence comes from scanning playerStates, so any player in the war counts. Third
            // parties count as attackers against every capital except their own side's.
            for (Map.Entry<String, Boolean> ps : war.playerStates.entrySet()) {
                if (!Boolean.TRUE.equals(ps.getValue())) {
                    continue; // 死亡/下线不计
                }
                UUID u;
                try {
                    u = UUID.fromString(ps.getKey());
                } catch (Exception e) {
                    continue;
                }
                ServerPlayer sp = server.m_6846_().m_11259_(u);
                // The player's dimension id is compared as a string with the territory's stored
                // dimension. A player elsewhere is not counted even if their coordinates fall
                // inside the zone.
                if (sp == null || !sp.m_9236_().m_46472_().m_135782_().toString().equals(t.dimension)) {
                    continue;
                }
                // Only block X and Z are tested, so height does not matter for presence.
                if (!z.contains(sp.m_146903_(), sp.m_146907_())) {
                    continue;
                }
                String playerSide = war.sideOf(ps.getKey());
                if (playerSide == null) {
                    continue;
                }
                if (playerSide.equals(cs.side)) {
                    defenderIn++;
                } else {
                    attackerIn++;
                }
            }
            // 攻方占优: 推进占领 / 守方占优: 进度回退
            double delta = 0;
            int netAttack = attackerIn - defenderIn;
            if (netAttack > 0) {
                delta = occupationRate(netAttack);
            } else if (defenderIn > attackerIn && cs.progress > 0) {
                delta = -occupationRate(defenderIn - attackerIn);
            }
            if (delta != 0) {
                // Clamped to 0..100, so a push near either end never overshoots. At 99.9 with +0.5
                // progress becomes 100.
                cs.progress = Math.max(0, Math.min(100, cs.progress + delta));
                // Only gains earn negotiation credit. Pushback never subtracts credit earned
                // earlier.
                if (delta > 0) {
                    // 占领推进时累计谈判点贡献
                    recordCapitalContribution(server, war, cs, t, z, delta);
                }
                changed = true;
            }
            if (cs.progress >= 100 && !cs.occupied) {
                cs.progress = 100;
                cs.occupied = true;
                // Records which non-defending side had the most players present. If none is
                // counted it stays null, and the announcement falls back to a generic label.
                cs.occupierSide = sideWithMostPlayers(server, war, cs, t, z);
                changed = true;
                anyOccupied = true;
                String oc = cs.occupierSide != null ? War.sideDisplay(cs.occupierSide) : "敌方";
                broadcastToWar(server, war, Component.m_237113_("🏴【都城陷落】" + War.sideDisplay(cs.side) + "「" + cs.territory + "」的首都「" + cs.zoneName + "」已被" + oc + "占领! (剩余都城: " + war.capitalRemaining(cs.side) + "/" + war.capitalTotal(cs.side) + ")")
                        .m_130940_(ChatFormatting.DARK_RED));
            }
        }
        // Occupation forces a save. Other progress is saved only when the counter hits a multiple
        // of 300, about every 15 s. The outcome is then checked, so taking a last capital ends the
        // war at once.
        if (changed) {
            if (anyOccupied || tickCounter % 300 == 0) {
                save();
            }
            checkWarImmediate(server, war); // 立即判定双方胜负
        }
    }

    /** 把首都占领贡献(进度增量 delta)按攻方在域内的存活在线人数比例累计给各攻方领地。谈判开始前才累计。 */
    private void recordCapitalContribution(MinecraftServer server, War war, War.CapitalState cs, Territory terr, Territory.Zone z, double delta) {
        // Contributions stop once a negotiation has started. They only feed startNegotiation's
        // point split.
        if (war.negotiationWinnerSide != null) return; // 谈判已开始, 不再累计
        Map<String, Integer> attackerTerrIn = new LinkedHashMap<>();
        int totalAttackers = 0;
        // Splits delta by attacking members present. For example, 0.2 with territory T1 at 3
        // players in the zone and T2 at 1 credits T1 0.15 and T2 0.05.
        for (Map.Entry<String, String> ep : war.participantSides.entrySet()) {
            if (ep.getValue() == null || ep.getValue().equals(cs.side)) continue; // 排除守方
            Territory at = TerritoryManager.get().findByName(ep.getKey());
            if (at == null) continue;
            int inZone = 0;
            for (UUID u : at.members.keySet()) {
                if (!Boolean.TRUE.equals(war.playerStates.get(u.toString()))) continue;
                ServerPlayer sp = server.m_6846_().m_11259_(u);
                if (sp == null) continue;
                if (!sp.m_9236_().m_46472_().m_135782_().toString().equals(terr.dimension)) continue;
                if (!z.contains(sp.m_146903_(), sp.m_146907_())) continue;
                inZone++;
            }
            if (inZone > 0) { attackerTerrIn.put(at.name, inZone); totalAttackers += inZone; }
        }
        // If no attacking member is counted in the zone, each non-defending territory gets an
        // equal share. Two such territories get 0.1 each from 0.2.
        if (totalAttackers <= 0) { // 域内无攻方成员: 均分给各攻方领地
            for (Map.Entry<String, String> ep : war.participantSides.entrySet()) {
                if (ep.getValue() == null || ep.getValue().equals(cs.side)) continue;
                attackerTerrIn.put(ep.getKey(), 1);
                totalAttackers++;
            }
        }
        // Reached only when no participant is on a side other than the capital's, so there is
        // nobody to credit.
        if (totalAttackers <= 0) return;
        for (Map.Entry<String, Integer> e : attackerTerrIn.entrySet()) {
            double share = delta * e.getValue() / totalAttackers;
            war.capitalContrib.merge(e.getKey(), share, Double::sum);
        }
    }

    /** 每秒占领/回夺进度增量: 净人数 ≤5 → 0.05, ≤10 → 0.2, 更多 → 0.5; 符号由调用方决定 */
    private static double occupationRate(int netDiff) {
        // Rate per pass by net head count: 1 to 5 gives 0.05, 6 to 10 gives 0.2, and 11 or more
        // gives 0.5. Progress from 0 to 100 therefore takes about 2000, 500 or 200 passes.
        if (netDiff <= 5) {
            return 0.05;
        }
        if (netDiff <= 10) {
            return 0.20;
        }
        return 0.50;
    }

    /** 返回占领区域内攻方人数最多的一方 */
    private String sideWithMostPlayers(MinecraftServer server, War war, War.CapitalState cs, Territory t, Territory.Zone z) {
        // Counts only alive, present players of sides other than the capital's. Ties go to
        // whichever side the HashMap iteration meets first.
        Map<String, Integer> count = new HashMap<>();
        for (Map.Entry<String, Boolean> ps : war.playerStates.entrySet()) {
            if (!Boolean.TRUE.equals(ps.getValue())) {
                continue;
            }
            UUID u;
            try {
                u = UUID.fromString(ps.getKey());
            } catch (Exception e) {
                continue;
            }
            ServerPlayer sp = server.m_6846_().m_11259_(u);
            if (sp == null || !sp.m_9236_().m_46472_().m_135782_().toString().equals(t.dimension)) {
                continue;
            }
            if (!z.contains(sp.m_146903_(), sp.m_146907_())) {
                continue;
            }
            String s = war.sideOf(ps.getKey());
            if (s != null && !s.equals(cs.side)) {
                count.merge(s, 1, Integer::sum);
            }
        }
        String best = null;
        int max = -1;
        for (Map.Entry<String, Integer> e : count.entrySet()) {
            if (e.getValue() > max) {
                max = e.getValue();
                best = e.getKey();
            }
        }
        return best;
    }

    /** 残局时发送双方存活玩家坐标(暴露位置) */
    private void exposePositions(MinecraftServer server, War war) {
        // Builds one segment per side, joined by a grey " | ". Nothing is sent when the war lists
        // no sides.
        MutableComponent msg = null;
        for (String sd : war.allSides()) {
            MutableComponent line = buildPositionMsg(server, war, sd);
            if (msg == null) {
                msg = Component.m_237113_("📡【位置暴露】").m_130940_(ChatFormatting.YELLOW).m_7220_(line);
            } else {
                msg.m_7220_(Component.m_237113_(" | ").m_130940_(ChatFormatting.GRAY)).m_7220_(line);
            }
        }
        if (msg != null) {
            broadcastToWar(server, war, msg);
        }
    }

    /**
     * Lists alive, connected members with coordinates truncated toward zero, so -12.7 shows as
     * -12. A side with nobody qualifying shows only its label.
     */
    private MutableComponent buildPositionMsg(MinecraftServer server, War war, String side) {
        MutableComponent c = Component.m_237113_("「" + War.sideDisplay(side) + "」: ").m_130940_(ChatFormatting.GOLD);
        boolean first = true;
        for (String t : war.territoriesOnSide(side)) {
            Territory tt = TerritoryManager.get().findByName(t);
            if (tt == null) {
                continue;
            }
            for (UUID u : tt.members.keySet()) {
                if (!Boolean.TRUE.equals(war.playerStates.get(u.toString()))) {
                    continue;
                }
                ServerPlayer sp = server.m_6846_().m_11259_(u);
                if (sp == null) {
                    continue;
                }
                if (!first) {
                    c.m_7220_(Component.m_237113_(", ").m_130940_(ChatFormatting.GRAY));
                }
                first = false;
                c.m_7220_(Component.m_237113_(sp.m_7755_().getString()
                        + " (" + (int) sp.m_20185_() + ", " + (int) sp.m_20186_() + ", " + (int) sp.m_20189_() + ")")
                        .m_130940_(ChatFormatting.WHITE));
            }
        }
        return c;
    }

    // =========================================================
    //  结算
    // =========================================================

    public void endWar(MinecraftServer server, War war, String winnerSide, String reason) {
        // 移出映射: 该战争所有参战领地(含联军盟友)
        for (String t : new ArrayList<>(war.participantSides.keySet())) {
            // Mappings are removed first, so isInWar is false for every participant. Any further
            // checkWarImmediate call for this war then returns at its guard.
            activeWars.remove(t);
        }
        // Clears warState for each participant that still exists, freeing it for new wars and for
        // autoJoinAllies.
        for (String t : war.participantSides.keySet()) {
            Territory tt = TerritoryManager.get().findByName(t);
            if (tt != null) {
                tt.warState = null;
            }
        }
        // pair-wise 冷却: 同一方内的领地不互设; 敌对方每两两领地设置
        long now = System.currentTimeMillis();
        // The hours are multiplied by a long constant, so large settings cannot overflow int.
        long cdMs = Settings.warCooldownHours() * 3600000L;
        List<String> parts = new ArrayList<>(war.participantSides.keySet());
        // Both orders of each hostile pair get the same end time. Participants X and Z on A with Y
        // on B give X|Y, Y|X, Z|Y and Y|Z; X and Z get no cooldown with each other.
        for (String a : parts) {
            for (String b : parts) {
                if (a.equals(b)) {
                    continue;
                }
                String sa = war.sideIdOf(a);
                String sb = war.sideIdOf(b);
                if (sa == null || sb == null || sa.equals(sb)) {
                    continue;
                }
                cooldowns.put(a + "|" + b, now + cdMs);
            }
        }
        if (winnerSide != null) {
            // 胜方参战领地(联军); 败方即其他方
            List<String> winners = war.territoriesOnSide(winnerSide);
            // Losers are every participant not on the winning side, so with three sides both
            // beaten sides are losers.
            List<String> losers = new ArrayList<>();
            for (String t : war.participantSides.keySet()) {
                if (!winnerSide.equals(war.sideIdOf(t))) {
                    losers.add(t);
                }
            }
            String winNames = String.join("」「", winners);
            MutableComponent win = Component.m_237113_("🏆【战争结束】" + War.sideDisplay(winnerSide) + "「" + winNames + "」获胜! (" + reason + ")")
                    .m_130940_(ChatFormatting.GOLD);
            server.m_6846_().m_240416_(win, false);
            // 胜方每个参战领地都可吞并每个败方领地(两两组合)
            war.claimOpenFor = winners.isEmpty() ? null : winners.get(0);
            war.claimDeadline = now + Settings.warClaimWindowMinutes() * 60000L;
            // The claim size limit is the base setting plus any positive penalty setting; a
            // negative penalty is treated as 0. For example, 32 and 8 give 40.
            war.claimMaxSize = Settings.warClaimSize() + Math.max(0, Settings.warPenaltyChunks());
            // Each existing winner-loser pair gets its own key pointing at this War, so all pairs
            // share one deadline and size limit. Winners X and Z with loser Y give X|Y and Z|Y.
            for (String w : winners) {
                for (String l : losers) {
                    if (TerritoryManager.get().findByName(w) != null && TerritoryManager.get().findByName(l) != null) {
                        pendingClaims.put(w + "|" + l, war);
                    }
                }
            }
            // 启动战后谈判期
            startNegotiation(server, war, winnerSide, winners, losers);
            applyItemPenalty(server, losers, winners);
            if (!losers.isEmpty()) {
                server.m_6846_().m_240416_(
                        Component.m_237113_("📌 获胜方可使用 /territory select 圈选任一败方领地的区域 (≤" + war.claimMaxSize
                                        + "x" + war.claimMaxSize + "), 在 " + Settings.warClaimWindowMinutes() + " 分钟内用 /territory claim <领地名> 吞并!")
                                .m_130940_(ChatFormatting.AQUA), false);
            }
        } else {
            // The draw message names only the two primary territories; allies and third parties
            // are not listed.
            MutableComponent draw = Component.m_237113_("🤝【战争结束】领地「" + war.attacker + "」与「" + war.defender + "」平局 (" + reason + ")")
                    .m_130940_(ChatFormatting.GRAY);
            server.m_6846_().m_240416_(draw, false);
            // 平局不吞并, 不谈判, 不收罚金
        }
        // 击杀榜
        server.m_6846_().m_240416_(buildKillBoard(server, war), false);
        // 恢复阵亡玩家并传送回出生点
        for (String uuStr : new ArrayList<>(war.playerStates.keySet())) {
            UUID u;
            try {
                u = UUID.fromString(uuStr);
            } catch (Exception e) {
                continue;
            }
            ServerPlayer sp = server.m_6846_().m_11259_(u);
            if (sp == null) {
                // Offline players who died in the war are restored at their next login.
                if (!Boolean.TRUE.equals(war.stateAtLogout.getOrDefault(uuStr, true))) {
                    restoreOnLogin.add(uuStr);
                }
                continue;
            }
            // Only online players marked false are restored and moved to the world spawn. Online
            // alive players keep their position.
            if (!Boolean.TRUE.equals(war.playerStates.getOrDefault(uuStr, true))) {
                sp.f_8941_.m_143473_(GameType.SURVIVAL);
                BlockPos spawn = server.m_129783_().m_220360_();
                sp.m_6021_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);
                sp.m_213846_(Component.m_237113_("战争已结束, 你已恢复并回到世界出生点")
                        .m_130940_(ChatFormatting.GREEN));
            }
            // Every connected participant, alive or restored, gets the clear packet so the war HUD
            // is removed.
            ModNetwork.sendWarClear(sp);
        }
        // Saved after all changes, then map markers, nametags and voice grouping are refreshed to
        // reflect peace.
        save();
        XaeroMapSender.refreshAll(server);
        NametagManager.refreshAll(server);
        VoiceIntegration.refresh(server);
    }

    // =========================================================
    //  战后谈判
    // =========================================================

    /** 战后谈判期: 胜方按首都占领贡献分得谈判点, 可用于索取败方城市或兑换败方国库物资。 */
    private void startNegotiation(MinecraftServer server, War war, String winnerSide, List<String> winners, List<String> losers) {
        // Negotiation is off when the setting is zero or less. It also needs at least one winner
        // and one loser.
        int minutes = Settings.negotiationMinutes();
        if (minutes <= 0 || winners.isEmpty() || losers.isEmpty()) {
            return; // 未启用谈判 或 无胜/败方
        }
        // 总点数池: 10 + 败方最高等级 - 胜方最高等级, 限定在 1~50
        int winnerMaxLv = 0;
        for (String w : winners) {
            Territory wt = TerritoryManager.get().findByName(w);
            if (wt != null) winnerMaxLv = Math.max(winnerMaxLv, wt.level);
        }
        int loserMaxLv = 0;
        for (String l : losers) {
            Territory lt = TerritoryManager.get().findByName(l);
            if (lt != null) loserMaxLv = Math.max(loserMaxLv, lt.level);
        }
        int total = Math.max(1, Math.min(50, 10 + loserMaxLv - winnerMaxLv));
        // 胜方内部按首都占领贡献比例分配总点数 (无贡献时均分)
        double sum = 0;
        for (String w : winners) sum += Math.max(0.0, war.capitalContrib.getOrDefault(w, 0.0));
        List<String> order = new ArrayList<>(winners);
        Map<String, Double> ideals = new LinkedHashMap<>();
        int given = 0;
        // Each winner first gets the floor of its ideal share. For example, a total of 7 with
        // contributions 2.0 and 1.0 gives ideals 4.667 and 2.333, floors 4 and 2, and 1 point left
        // over.
        for (String w : order) {
            double ideal = (sum > 0) ? total * Math.max(0.0, war.capitalContrib.getOrDefault(w, 0.0)) / sum
                    : (double) total / order.size();
            ideals.put(w, ideal);
            int floor = (int) Math.floor(ideal);
            war.negotiationPoints.put(w, floor);
            given += floor;
        }
        int remainder = total - given; // 余下点数按小数部分从大到小补给
        List<String> byFrac = new ArrayList<>(order);
        // Sorted by descending fractional part. The sort is stable, so ties keep winner order.
        // Three winners without contribution and total 10 get 3 each, plus the leftover 1 to the
        // first.
        byFrac.sort((a, b) -> Double.compare(ideals.getOrDefault(b, 0.0) - Math.floor(ideals.getOrDefault(b, 0.0)),
                ideals.getOrDefault(a, 0.0) - Math.floor(ideals.getOrDefault(a, 0.0))));
        // The remainder is below the winner count, because it sums fractions each under 1. So each
        // winner gains at most one extra point, and the modulo is only a guard.
        for (int i = 0; i < remainder && !byFrac.isEmpty(); i++) {
            String w = byFrac.get(i % byFrac.size());
            war.negotiationPoints.merge(w, 1, Integer::sum);
        }
        war.negotiationWinnerSide = winnerSide;
        war.negotiationLoserSide = primaryLoserSide(war, winnerSide);
        war.negotiationDeadline = System.currentTimeMillis() + minutes * 60000L;
        war.negotiationEnded = false;
        // Must follow the assignment of negotiationWinnerSide, because registerNegotiation ignores
        // wars without one.
        registerNegotiation(war);
        StringBuilder pt = new StringBuilder();
        for (String w : winners) {
            if (pt.length() > 0) pt.append("、");
            pt.append(w).append(" ").append(war.pointsOf(w)).append("点");
        }
        broadcastToWar(server, war, Component.m_237113_("🗣【谈判阶段】战争结束, 开启 " + minutes
                        + " 分钟谈判! 胜方谈判点: " + pt + " (总池 " + total + ")")
                .m_130940_(ChatFormatting.GOLD));
        // A capital shows as not enabled when its price setting is zero or less, matching the
        // refusal in proposeNegotiationZone.
        broadcastToWar(server, war, Component.m_237113_("胜方可用谈判点获取败方城市 (小型 "
                        + Settings.negotiationZoneCost(Territory.ZONE_SMALL) + "点 / 中型 " + Settings.negotiationZoneCost(Territory.ZONE_MEDIUM) + "点 / 首都 "
                        + (Settings.negotiationZoneCost(Territory.ZONE_CAPITAL) > 0
                        ? Settings.negotiationZoneCost(Territory.ZONE_CAPITAL) + "点" : "未启用") + "), 或与败方谈判兑换国库物资。")
                .m_130940_(ChatFormatting.YELLOW));
        save();
    }

    private String primaryLoserSide(War war, String winnerSide) {
        // A and B are each other's opposite. For a third-party winner, the first other side in
        // allSides' order is used.
        if ("A".equals(winnerSide)) return "B";
        if ("B".equals(winnerSide)) return "A";
        for (String s : war.allSides()) {
            if (!s.equals(winnerSide)) return s;
        }
        return null;
    }

    /** 谈判结束: 未兑现的谈判点作废。 */
    private void endNegotiation(MinecraftServer server, War war, String reason) {
        // Repeat calls are harmless: an ended negotiation returns at once.
        if (war == null || war.negotiationEnded) return;
        war.negotiationEnded = true;
        // Setting the deadline to now makes getNegotiationOf treat it as inactive immediately, in
        // addition to the ended flag.
        war.negotiationDeadline = System.currentTimeMillis();
        // 未处理的提案一律作废
        for (War.NegotiationProposal p : war.negotiationProposals) {
            if (p.pending()) {
                p.status = "EXPIRED";
                p.resolvedAt = System.currentTimeMillis();
            }
        }
        // Removes every name mapped to this exact War, comparing by reference, and walks a copy of
        // the keys while removing.
        for (String t : new ArrayList<>(negotiations.keySet())) {
            if (negotiations.get(t) == war) {
                negotiations.remove(t);
            }
        }
        broadcastToWar(server, war, Component.m_237113_("🗣【谈判结束】" + reason
                + ", 未使用的谈判点已失效。").m_130940_(ChatFormatting.GRAY));
        save();
    }

    /** 玩家当前所在领地处于谈判活跃期的战争 (无则 null)。 */
    public War activeNegotiation(ServerPlayer player) {
        Territory t = TerritoryManager.get().getTerritoryOf(player.m_20148_());
        if (t == null) return null;
        War w = getNegotiationOf(t.name);
        // Also requires the War's own negotiationActive check, on top of getNegotiationOf's
        // deadline and ended tests.
        return (w != null && w.negotiationActive()) ? w : null;
    }

    /** 胜方领地提交「索取一座败方城市」提案。 */
    public String proposeNegotiationZone(ServerPlayer player, String zoneId) {
        Territory me = TerritoryManager.get().getTerritoryOf(player.m_20148_());
        War war = activeNegotiation(player);
        if (me == null || war == null) return "当前没有进行中的谈判";
        // Only winners spend points on zones. Losers can only receive proposals or take part in
        // item deals.
        if (!war.isWinnerTerritory(me.name)) return "只有胜方可以用谈判点索取城市";
        // 找到拥有该城市的败方领地
        Territory holder = null;
        Territory.Zone target = null;
        // Searches non-winning participants in participantSides order and takes the first zone
        // with this id.
        for (String t : war.participantSides.keySet()) {
            if (war.isWinnerTerritory(t)) continue;
            Territory tt = TerritoryManager.get().findByName(t);
            if (tt == null) continue;
            Territory.Zone z = tt.findZoneById(zoneId);
            if (z != null) {
                holder = tt;
                target = z;
                break;
            }
        }
        if (target == null || holder == null) return "找不到可谈判的败方城市";
        // 价格 ≤ 0 表示该级别不开放谈判
        int cost = Settings.negotiationZoneCost(target.level);
        if (cost <= 0) return Territory.Zone.levelName(target.level) + "未开放谈判获取 (管理员未设置价格)";
        // 若已有针对同一城市的待处理提案, 拒绝重复
        for (War.NegotiationProposal p : war.negotiationProposals) {
            if (p.pending() && p.type.equals("ZONE") && zoneId.equals(p.zoneId)) {
                return "该城市已有待处理提案";
            }
        }
        // Available points exclude what reservedPoints reports for pending proposals, so points
        // cannot be promised twice. Points are deducted only when a proposal is accepted.
        int available = war.pointsOf(me.name) - war.reservedPoints(me.name);
        if (available < cost) return "谈判点不足: 需要 " + cost + " 点, 当前可用 " + Math.max(0, available) + " 点";
        War.NegotiationProposal prop = new War.NegotiationProposal();
        prop.id = newProposalId(war);
        prop.type = "ZONE";
        prop.fromTerritory = me.name;
        prop.toTerritory = holder.name;
        prop.zoneId = zoneId;
        // The price is fixed when the proposal is made. Acceptance checks that the level is still
        // open but charges the recorded points.
        prop.points = cost;
        prop.createdAt = System.currentTimeMillis();
        war.negotiationProposals.add(prop);
        save();
        notifyNegotiation(player.f_8924_, war, "🗣 领地「" + me.name + "」提出索取「" + holder.name + "」的城市「"
                + target.name + "」(" + Territory.Zone.levelName(target.level) + "), 价格 " + cost + " 谈判点");
        return null;
    }

    /** 胜负双方之间提出物资换谈判点的提案。 */
    public String proposeNegotiationItems(ServerPlayer player, String toTerritory, String itemId, int count, int points) {
        Territory me = TerritoryManager.get().getTerritoryOf(player.m_20148_());
        War war = activeNegotiation(player);
        if (me == null || war == null) return "当前没有进行中的谈判";
        Territory other = TerritoryManager.get().findByName(toTerritory);
        if (other == null || !war.participantSides.containsKey(other.name)) {
            return "对方不是谈判参与领地";
        }
        if (other == me) return "不能和自己谈判";
        // 必须胜负双方
        boolean meWin = war.isWinnerTerritory(me.name);
        // Exactly one of the two territories must be on the winning side. Two winners or two
        // losers are refused.
        if (meWin == war.isWinnerTerritory(other.name)) return "谈判只能在胜方与败方之间进行";
        // Bounds keep counts and prices in a sane range, for example rejecting 0 items or 5000
        // points.
        if (count <= 0 || count > 1_000_000) return "物品数量必须在 1-1000000 之间";
        if (points <= 0 || points > 1000) return "谈判点价格必须在 1-1000 之间";
        // The id must resolve to a registered item. Short ids get the minecraft namespace added.
        String norm = normalizeItemId(itemId);
        if (norm == null) return "物品ID无效, 请先搜索选择物品";
        // 付谈判点的一方 = 胜方
        Territory payer = meWin ? me : other;
        int available = war.pointsOf(payer.name) - war.reservedPoints(payer.name);
        if (available < points) return (meWin ? "你的" : "对方胜方的") + "谈判点不足 (需要 " + points + ", 当前 " + available + ")";
        War.NegotiationProposal prop = new War.NegotiationProposal();
        prop.id = newProposalId(war);
        prop.type = "ITEMS";
        prop.fromTerritory = me.name;
        prop.toTerritory = other.name;
        prop.item = norm;
        prop.count = count;
        prop.points = points;
        prop.createdAt = System.currentTimeMillis();
        war.negotiationProposals.add(prop);
        save();
        notifyNegotiation(player.f_8924_, war, "🗣 领地「" + me.name + "」向「" + other.name + "」提出物资谈判: "
                + norm + " x" + count + " ←→ " + points + " 谈判点");
        return null;
    }

    /** 同意提案: 扣点换货/换城。由提案接收方触发。 */
    public String acceptNegotiationProposal(ServerPlayer player, String id) {
        Territory me = TerritoryManager.get().getTerritoryOf(player.m_20148_());
        War war = activeNegotiation(player);
        if (me == null || war == null) return "当前没有进行中的谈判";
        War.NegotiationProposal p = war.findProposal(id);
        if (p == null) return "找不到谈判提案";
        if (!p.pending()) return "该提案已处理";
        // Only the recipient can accept, so a proposer cannot accept their own offer.
        if (!me.name.equals(p.toTerritory)) return "只有接收方可以接受该提案";
        Territory from = TerritoryManager.get().findByName(p.fromTerritory);
        Territory to = TerritoryManager.get().findByName(p.toTerritory);
        if (from == null || to == null) return "谈判领地已不存在";
        boolean fromWin = war.isWinnerTerritory(from.name);
        // Both territories are looked up again, because a territory can vanish or change between
        // proposal and acceptance.
        if (fromWin == war.isWinnerTerritory(to.name)) return "提案双方不是敌对阵营";
        Territory payer = fromWin ? from : to;
        Territory recv = fromWin ? to : from;
        // 再次校验点数
        int pts = Math.max(0, p.points);
        int reserved = war.reservedPoints(payer.name);
        if (payer.name.equals(p.fromTerritory)) reserved -= Math.max(0, p.points); // 本提案已占用的不算入
        int realAvail = war.pointsOf(payer.name) - Math.max(0, reserved);
        if (realAvail < pts) return "付款方谈判点不足";

        // 执行转让
        if ("ZONE".equals(p.type)) {
            // The zone is found again by id in the loser's territory. It fails if the zone was
            // removed or moved since the proposal.
            Territory.Zone z = recv.findZoneById(p.zoneId);
            if (z == null) return "该城市已不存在";
            if (Settings.negotiationZoneCost(z.level) <= 0) return "该类城市已关闭谈判获取";
            // A payer that already has a capital cannot take another, which keeps at most one
            // capital per territory on this path.
            if (z.level == Territory.ZONE_CAPITAL && payer.getCapital() != null) {
                return "付款方已有首都, 无法再接收首都";
            }
            String err = transferNegotiatedZone(payer, recv, z);
            if (err != null) return err;
        } else if ("ITEMS".equals(p.type)) {
            // 胜方点数支付, 败方提供物资
            String spec = p.item + ":" + p.count;
            // 检查败方国库能否支付
            String err = TreasuryManager.get().canPay(player.f_8924_, recv, List.of(spec));
            if (err != null) return err + " (谈判期间可继续往国库补充)";
            // Delivery needs the payer's treasury or its connected owner. This is checked before
            // anything is taken from the loser.
            if (payer.treasury == null && player.f_8924_.m_6846_().m_11259_(payer.owner) == null) {
                return "接收方未设立国库且领地主不在线, 无法接收物资";
            }
            // Items are taken from the loser first and then delivered. If delivery fails they go
            // back to the loser's treasury and the proposal stays pending.
            List<ItemStack> items = TreasuryManager.get().takeItems(player.f_8924_, recv, List.of(spec));
            if (items == null) return "国库扣除失败";
            String delErr = deliverNegotiatedItems(player.f_8924_, payer, items, p.item, p.count);
            if (delErr != null) {
                // 交付失败: 已扣出的物品退回败方国库, 提案保持待处理
                TreasuryManager.get().deliverItems(player.f_8924_, recv, items);
                return delErr;
            }
        } else return "未知提案类型";

        // 扣点
        war.negotiationPoints.put(payer.name, Math.max(0, war.pointsOf(payer.name) - pts));
        p.status = "ACCEPTED";
        p.resolvedAt = System.currentTimeMillis();
        p.resolvedBy = player.m_7755_().getString();
        save();
        notifyNegotiation(player.f_8924_, war, "✅ 谈判达成: 「" + payer.name + "」支付 " + pts + " 点 → 「"
                + recv.name + "」" + ("ZONE".equals(p.type) ? "转让城市" : "交付 " + p.item + " x" + p.count));
        return null;
    }

    /** 拒绝提案 */
    public String rejectNegotiationProposal(ServerPlayer player, String id) {
        Territory me = TerritoryManager.get().getTerritoryOf(player.m_20148_());
        War war = activeNegotiation(player);
        if (me == null || war == null) return "当前没有进行中的谈判";
        War.NegotiationProposal p = war.findProposal(id);
        if (p == null) return "找不到谈判提案";
        if (!p.pending()) return "该提案已处理";
        // Only the recipient may reject. Rejecting frees the points that reservedPoints had
        // counted for this proposal.
        if (!me.name.equals(p.toTerritory)) return "只有接收方可以拒绝该提案";
        p.status = "REJECTED";
        p.resolvedAt = System.currentTimeMillis();
        p.resolvedBy = player.m_7755_().getString();
        save();
        notifyNegotiation(player.f_8924_, war, "❌ 领地「" + me.name + "」拒绝了谈判提案");
        return null;
    }

    /** 还价 (新提案, 原提案作废) */
    public String counterNegotiationProposal(ServerPlayer player, String id, int newPoints) {
        Territory me = TerritoryManager.get().getTerritoryOf(player.m_20148_());
        War war = activeNegotiation(player);
        if (me == null || war == null) return "当前没有进行中的谈判";
        War.NegotiationProposal p = war.findProposal(id);
        if (p == null) return "找不到谈判提案";
        if (!p.pending()) return "该提案已处理";
        if (!me.name.equals(p.toTerritory)) return "只有接收方可以还价";
        // The same bounds as an item proposal's price apply to the counter-offer.
        if (newPoints <= 0 || newPoints > 1000) return "还价点数必须在 1-1000 之间";
        Territory from = TerritoryManager.get().findByName(p.fromTerritory);
        Territory to = TerritoryManager.get().findByName(p.toTerritory);
        if (from == null || to == null) return "谈判领地已不存在";
        // 付谈判点的一方 = 胜方, 还价点校验在胜方名下
        Territory payerTerr = war.isWinnerTerritory(me.name) ? me : from;
        int avail = war.pointsOf(payerTerr.name) - war.reservedPoints(payerTerr.name);
        if (avail < newPoints) return "胜方谈判点不足以支持该还价";
        // The original is closed as countered, and a copy with the new points goes back the other
        // way, from the replier to the original proposer.
        p.status = "COUNTERED";
        p.resolvedAt = System.currentTimeMillis();
        War.NegotiationProposal np = new War.NegotiationProposal();
        np.id = newProposalId(war);
        np.type = p.type;
        np.fromTerritory = me.name;
        np.toTerritory = p.fromTerritory;
        np.zoneId = p.zoneId;
        np.item = p.item;
        np.count = p.count;
        np.points = newPoints;
        np.createdAt = System.currentTimeMillis();
        war.negotiationProposals.add(np);
        save();
        notifyNegotiation(player.f_8924_, war, "🔄 领地「" + me.name + "」还价: " + newPoints + " 谈判点");
        return null;
    }

    private String newProposalId(War war) {
        String id;
        do {
            // Ids look like "N3-" followed by five characters from a random UUID. The loop repeats
            // until the id is not already in use for this war.
            id = "N" + (war.negotiationProposals.size() + 1) + '-' + UUID.randomUUID().toString().substring(0, 5);
        } while (war.findProposal(id) != null);
        return id;
    }

    /** 将物品ID规范化为 namespace:path 形式 (省略命名空间时补 minecraft) */
    private String normalizeItemId(String input) {
        // Trims and lowercases the input, so " Diamond " becomes "minecraft:diamond" once the
        // namespace is added.
        if (input == null) return null;
        String s = input.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return null;
        if (!s.contains(":")) s = "minecraft:" + s;
        ResourceLocation rl = ResourceLocation.m_135820_(s);
        if (rl == null) return null;
        Item it = ForgeRegistries.ITEMS.getValue(rl);
        // Ids that do not yield a usable registered item are rejected, so proposals only carry
        // real item ids.
        if (it == null || it == Items.f_41852_) return null;
        return s;
    }

    /** 城市转让结算: 把 zone 区域从原持有领地(to)切出并入新领地(from), 同时转移该城市。 */
    private String transferNegotiatedZone(Territory from, Territory to, Territory.Zone z) {
        // from is the receiving winner and to is the current holder, as acceptNegotiationProposal
        // passes (payer, recv, z).
        if (!from.dimension.equals(to.dimension)) return "双方领地不在同一维度, 无法转让城市";
        int minX = z.x1, minZ = z.z1, maxX = z.x2, maxZ = z.z2;
        // Sizes are inclusive, so a zone from x 10 to 25 is 16 blocks wide.
        int w = maxX - minX + 1, h = maxZ - minZ + 1;
        int max = TerritoryManager.get().getEffectiveMaxSize(from);
        if (w > max || h > max) {
            return "接收方领地面积上限不足 (城市 " + w + "x" + h + ", 上限 " + max + ")";
        }
        // 排除与其他领地的重叠
        for (Territory t : TerritoryManager.get().allSorted()) {
            if (t == from || t == to || !t.dimension.equals(from.dimension)) continue;
            for (BlockPos[] a : t.areas) {
                if (minX <= a[1].m_123341_() && maxX >= a[0].m_123341_() && minZ <= a[1].m_123343_() && maxZ >= a[0].m_123343_()) {
                    return "该城市与领地「" + t.name + "」重叠, 无法转让";
                }
            }
        }
        // The holder's vertical bounds are captured before clipping changes its areas. They give
        // the height of both the cut and the new area.
        BlockPos before1 = to.min(), before2 = to.max();
        // 从原持有领地切出该区域 (借用 clip 切除)
        to.zones.remove(z);
        List<BlockPos[]> remain = TerritoryManager.get().clip(to, new BlockPos(minX, before1.m_123342_(), minZ), new BlockPos(maxX, before2.m_123342_(), maxZ));
        // A holder left with no area is removed entirely.
        if (remain.isEmpty()) {
            TerritoryManager.get().remove(to);
        } else {
            to.areas.clear();
            to.areas.addAll(remain);
            TerritoryManager.get().pruneInvalidZones(to);
        }
        // 并入新领地
        BlockPos p1 = new BlockPos(minX, before1.m_123342_(), minZ);
        BlockPos p2 = new BlockPos(maxX, before2.m_123342_(), maxZ);
        // The receiver gains the zone's full rectangle, then overlapping regions are pruned for
        // the enlarged territory.
        from.addArea(p1, p2);
        RegionManager.get().pruneOverlapping(from);
        // 接手 zone (重名加序号, 新 id 防重)
        String base = z.name;
        String newName = base;
        int n = 2;
        while (from.findZoneByName(newName) != null) newName = base + "·" + (n++);
        String zid;
        // An 8-character id is drawn until it is unused in the receiver's zones, so old and new
        // ids never clash there.
        do { zid = UUID.randomUUID().toString().substring(0, 8); } while (from.findZoneById(zid) != null);
        from.zones.add(new Territory.Zone(zid, newName, z.level, minX, minZ, maxX, maxZ));
        TerritoryManager.get().save();
        return null;
    }

    /** 把物品交付给买方 (国库优先, 否则给领地主) */
    private String deliverNegotiatedItems(MinecraftServer server, Territory buyer, List<ItemStack> items, String itemId, int count) {
        // The total is counted before delivery, so messages and logs show the full amount handed
        // over.
        int recovered = 0;
        for (ItemStack s : items) recovered += s.m_41613_();
        // The treasury is tried first. If it reports an error, delivery falls back to the owner.
        if (buyer.treasury != null) {
            String err = TreasuryManager.get().deliverItems(server, buyer, items);
            if (err == null) {
                TreasuryManager.get().addLog(buyer.name, "谈判", "谈判收入: " + itemId + " x" + recovered);
                return null;
            }
        }
        ServerPlayer owner = server.m_6846_().m_11259_(buyer.owner);
        if (owner == null) return "接收方国库不可用且领地主不在线, 无法交付物资";
        // Each stack goes to the owner's inventory. Whatever does not fit is dropped at the
        // owner's position.
        for (ItemStack s : items) {
            int left = TreasuryManager.giveToPlayer(owner, s, s.m_41613_());
            // 背包放不下的部分掉落在领地主脚下
            if (left > 0) owner.m_7197_(s.m_255036_(left), false, false);
            s.m_41764_(left);
        }
        owner.m_213846_(Component.m_237113_("🗣 谈判物资已交付: " + itemId + " x" + recovered).m_130940_(ChatFormatting.GOLD));
        return null;
    }

    private void notifyNegotiation(MinecraftServer server, War war, String text) {
        // Messages every connected member of every participant and refreshes each one's map
        // snapshot, so zone changes show at once.
        for (String terr : war.participantSides.keySet()) {
            Territory tt = TerritoryManager.get().findByName(terr);
            if (tt == null) continue;
            for (UUID u : tt.members.keySet()) {
                ServerPlayer sp = server.m_6846_().m_11259_(u);
                if (sp != null) {
                    sp.m_213846_(Component.m_237113_(text).m_130940_(ChatFormatting.GOLD));
                    MapSnapshotSender.refresh(sp); // 刷新地图快照
                }
            }
        }
    }

    /** 战后从败方领地国库扣除 warPenaltyItems 物品, 优先存入胜方国库, 否则交给胜方领地主 */
    private void applyItemPenalty(MinecraftServer server, List<String> losers, List<String> winners) {
        // Nothing happens when no penalty items are configured.
        List<String> specs = Settings.warPenaltyItems();
        if (specs.isEmpty()) {
            return;
        }
        // 胜方均无国库且领地主均不在线时无人可接收赔偿, 不扣除败方物品
        boolean receivable = false;
        // Receivable when any winner has a treasury or a connected owner. Otherwise the loser is
        // not charged at all.
        for (String w : winners) {
            Territory wt = TerritoryManager.get().findByName(w);
            receivable |= wt != null && (wt.treasury != null || server.m_6846_().m_11259_(wt.owner) != null);
        }
        if (!receivable) {
            server.m_6846_().m_240416_(
                    Component.m_237113_("⚖ 战争惩罚: 胜方未设立国库且领地主不在线, 无法接收赔偿 (已跳过)")
                            .m_130940_(ChatFormatting.GRAY), false);
            return;
        }
        List<ItemStack> collected = new ArrayList<>();
        // Losers without a treasury, or that cannot cover the full list, are passed over. The
        // first one that can pay is charged the whole list and the loop stops.
        for (String loser : losers) {
            Territory lt = TerritoryManager.get().findByName(loser);
            if (lt == null || lt.treasury == null) {
                continue;
            }
            if (TreasuryManager.get().canPay(server, lt, specs) != null) {
                continue;
            }
            List<ItemStack> taken = TreasuryManager.get().takeItems(server, lt, specs);
            if (taken != null) {
                collected.addAll(taken);
                TreasuryManager.get().addLog(lt.name, "战争", "战争惩罚支出: " + specs);
                break; // 只处罚第一个能支付的败方
            }
        }
        if (collected.isEmpty()) {
            server.m_6846_().m_240416_(
                    Component.m_237113_("⚖ 战争惩罚: 败方国库无足够物品可扣 (已跳过)")
                            .m_130940_(ChatFormatting.GRAY), false);
            return;
        }
        int n = 0;
        for (ItemStack s : collected) {
            n += s.m_41613_();
        }
        StringBuilder sb = new StringBuilder("⚖ 战争惩罚: 败方共赔偿 " + n + " 件物品");
        boolean delivered = false;
        // 存入胜方国库
        Territory winnerTerr = null;
        // The first winner with a treasury receives the items. If that delivery reports an error,
        // the owner fallback below runs.
        for (String w : winners) {
            Territory wt = TerritoryManager.get().findByName(w);
            if (wt != null && wt.treasury != null) {
                winnerTerr = wt;
                break;
            }
        }
        String err = null;
        if (winnerTerr != null) {
            err = TreasuryManager.get().deliverItems(server, winnerTerr, collected);
            if (err == null) {
                delivered = true;
                sb.append(" → 已存入「").append(winnerTerr.name).append("」国库");
                TreasuryManager.get().addLog(winnerTerr.name, "战争", "战争赔偿收入 x" + n);
            }
        }
        // Falls back to the first winner whose owner is connected; the loop stops after one owner
        // is paid.
        if (!delivered) {
            // 交给胜方领地主
            for (String w : winners) {
                Territory wt = TerritoryManager.get().findByName(w);
                if (wt == null) {
                    continue;
                }
                ServerPlayer owner = server.m_6846_().m_11259_(wt.owner);
                if (owner == null) {
                    continue;
                }
                for (ItemStack s : collected) {
                    if (s.m_41613_() > 0) {
                        int left = TreasuryManager.giveToPlayer(owner, s, s.m_41613_());
                        // 背包放不下的部分掉落在领地主脚下
                        if (left > 0) owner.m_7197_(s.m_255036_(left), false, false);
                        s.m_41764_(left);
                    }
                }
                delivered = true;
                sb.append(" → 已交给「").append(wt.name).append("」领地主");
                break;
            }
        }
        server.m_6846_().m_240416_(Component.m_237113_(sb.toString()).m_130940_(ChatFormatting.YELLOW), false);
    }

    // =========================================================
    //  联军
    // =========================================================

    /** 玩家申请以领地名义加入某方(发给对方确认); mode: attacker/defender/third */
    public String proposeJoinWar(ServerPlayer player, String warKey, String mode) {
        Territory t = TerritoryManager.get().getTerritoryOf(player.m_20148_());
        if (t == null) {
            return "你不是任何领地的成员";
        }
        // Only the owner can commit the territory. Busy, exercising or negotiating territories are
        // refused.
        if (!t.isOwner(player.m_20148_())) {
            return "只有领地主可以决定参战";
        }
        if (isInWar(t.name)) {
            return "你的领地已在战争中";
        }
        if (t.warState != null) {
            return "演习期间无法参战";
        }
        if (getNegotiationOf(t.name) != null) {
            return "你的领地仍在战后谈判中";
        }
        // The key has the form "attacker|defender". Anything that does not split into exactly two
        // parts is refused.
        String[] parts = warKey.split("\\|");
        if (parts.length != 2) {
            return "战争标识无效";
        }
        // The war is found through either name, then both names are checked against its primaries.
        // An ally's name alone does not form a valid key.
        War war = activeWars.get(parts[0]);
        if (war == null || !war.attacker.equals(parts[0]) || !war.defender.equals(parts[1])) {
            war = activeWars.get(parts[1]);
            if (war == null || !war.attacker.equals(parts[0]) || !war.defender.equals(parts[1])) {
                return "找不到进行中的战争";
            }
        }
        // 第三方: 无需对方同意, 直接以独立阵营加入
        if ("third".equals(mode)) {
            // Joins at once under the side id War.thirdSide builds from the territory name. The
            // record is made only when the join succeeded.
            String err = joinWar(player.f_8924_, war, t, War.thirdSide(t.name), "以第三方身份主动介入");
            if (err == null) {
                DiplomacyManager.get().record("WAR_JOIN", player, t.name, war.attacker, "以第三方身份介入战争");
            }
            return err;
        }
        if (!"attacker".equals(mode) && !"defender".equals(mode)) {
            return "阵营参数无效 (attacker/defender/third)";
        }
        // 向所选阵营的主领地发出加入请求
        JsonObject data = new JsonObject();
        data.addProperty("war", warKey);
        data.addProperty("side", mode);
        // The request goes to the primary territory of the chosen side with an expiry argument of
        // 600000 ms, which is ten minutes.
        String askTerr = "attacker".equals(mode) ? war.attacker : war.defender;
        DiplomacyManager.get().createRequest("war_join", t.name, askTerr,
                player.m_20148_(), null, data, "申请加入" + ("attacker".equals(mode) ? "进攻方" : "防守方") + "「" + askTerr + "」", 600000L);
        DiplomacyManager.get().record("WAR_JOIN_REQ", player, t.name, askTerr, "申请参战 (" + mode + ")");
        // 通知所选阵营各领地的在线领地主
        for (String sideTerr : war.territoriesOnSide("attacker".equals(mode) ? "A" : "B")) {
            Territory st = TerritoryManager.get().findByName(sideTerr);
            if (st == null) continue;
            ServerPlayer holder = player.f_8924_.m_6846_().m_11259_(st.owner);
            if (holder != null) {
                holder.m_213846_(Component.m_237113_("⚔ 领地「" + t.name + "」申请加入你们阵营, 可在领地面板-战争页处理")
                        .m_130940_(ChatFormatting.GOLD));
            }
        }
        return null;
    }

    public String joinWar(MinecraftServer server, War war, Territory t, String side, String viaReason) {
        // The war counts as running while either primary name still maps to it.
        if (war == null || activeWars.get(war.attacker) != war && activeWars.get(war.defender) != war) {
            return "战争已结束";
        }
        if (t == null) {
            return "领地不存在";
        }
        if (isInWar(t.name)) {
            return "该领地已在战争中";
        }
        if (getNegotiationOf(t.name) != null) {
            return "该领地仍在战后谈判中";
        }
        if (t.memberCount() == 0) {
            return "该领地没有成员";
        }
        // Joining pulls in the joiner's allies on the same side, then resyncs capitals so their
        // capitals count.
        addParticipant(server, war, t, side);
        autoJoinAllies(server, war, t, side);
        ensureCapitals(war);
        save();
        String sideName = side.startsWith("T:") ? "第三方" : (War.sideDisplay(side) + "「" + ("A".equals(side) ? war.attacker : war.defender) + "」");
        broadcastToWar(server, war, Component.m_237113_("⚔【战争】领地「" + t.name + "」加入战争, 站队: " + sideName + " (" + viaReason + ")")
                .m_130940_(ChatFormatting.RED));
        // The outcome is checked right away, since the new side changes alive counts and capitals.
        checkWarImmediate(server, war);
        sendHudToAll(server);
        XaeroMapSender.refreshAll(server);
        NametagManager.refreshAll(server);
        VoiceIntegration.refresh(server);
        return null;
    }

    // =========================================================
    //  辅助方法 (认领 / 击杀板)
    // =========================================================

    private static String terrNameOf(UUID player) {
        // Used in kill announcements. A player without a territory shows as "?".
        Territory t = TerritoryManager.get().getTerritoryOf(player);
        return t == null ? "?" : t.name;
    }

    private static int totalChunksOf(Territory terr) {
        int n = 0;
        for (BlockPos[] a : terr.areas) {
            // Counts chunks per area from block spans. An area from 0 to 31 in X and 0 to 47 in Z
            // gives (1+1) × (2+1) = 6.
            n += ((a[1].m_123341_() - a[0].m_123341_()) / 16 + 1) * ((a[1].m_123343_() - a[0].m_123343_()) / 16 + 1);
        }
        return n;
    }

    private Component buildKillBoard(MinecraftServer server, War war) {
        MutableComponent c = Component.m_237113_("===== 战争击杀榜 =====")
                .m_130940_(ChatFormatting.AQUA);
        List<Map.Entry<String, Integer>> list = new ArrayList<>(war.kills.entrySet());
        // Sorted by kill count, highest first.
        list.sort(Comparator.<Map.Entry<String, Integer>>comparingInt(Map.Entry::getValue).reversed());
        if (list.isEmpty()) {
            c.m_7220_(Component.m_237113_("\n(本场战争无人击杀)").m_130940_(ChatFormatting.GRAY));
            return c;
        }
        int rank = 1;
        for (Map.Entry<String, Integer> e : list) {
            // Shows at most ten entries. Offline players show the first 8 characters of their UUID
            // instead of a name.
            if (rank > 10) {
                break;
            }
            ServerPlayer sp = server.m_6846_().m_11259_(UUID.fromString(e.getKey()));
            c.m_7220_(Component.m_237113_(("\n" + rank + ". " + (sp != null ? sp.m_7755_().getString() : e.getKey().substring(0, 8)) + " - " + e.getValue() + " 击杀"))
                    .m_130940_(ChatFormatting.WHITE));
            rank++;
        }
        return c;
    }

    // =========================================================
    //  胜方吞并执行
    // =========================================================

    /** 胜方用当前选区吞并战败方一个领地的某片区域 */
    public String claimPrize(ServerPlayer player, String losingTerritory) {
        Territory me = TerritoryManager.get().getTerritoryOf(player.m_20148_());
        if (me == null) {
            return "你不是任何领地的成员";
        }
        // Pendings are keyed by exact "victor|loser" names. A wrong loser name falls back to
        // telling the player which loser is valid.
        String key = me.name + "|" + losingTerritory;
        War war = pendingClaims.get(key);
        if (war == null) {
            String valid = getPendingClaimFor(me.name);
            if (valid == null) {
                return "你的领地当前没有可吞并的战争战果";
            }
            return "可吞并的对象是「" + valid + "」, 不是「" + losingTerritory + "」";
        }
        // An expired key is removed on the spot, rather than waiting for tick's cleanup.
        if (System.currentTimeMillis() > war.claimDeadline) {
            pendingClaims.remove(key);
            return "吞并窗口已过期";
        }
        Territory other = TerritoryManager.get().findByName(losingTerritory);
        if (other == null) {
            return "战败方领地已不存在";
        }
        SelectionManager.Selection sel = SelectionManager.get(player);
        if (!sel.active || sel.pos1 == null || sel.pos2 == null) {
            return "请先使用 /territory select 圈选要吞并的区域";
        }
        // The selection, the winner and the loser must all be in the same dimension.
        if (!me.dimension.equals(sel.dimension) || !other.dimension.equals(sel.dimension)) {
            return "选区必须与双方领地在同一维度";
        }
        int minX = Math.min(sel.pos1.m_123341_(), sel.pos2.m_123341_());
        int minY = Math.min(sel.pos1.m_123342_(), sel.pos2.m_123342_());
        int minZ = Math.min(sel.pos1.m_123343_(), sel.pos2.m_123343_());
        int maxX = Math.max(sel.pos1.m_123341_(), sel.pos2.m_123341_());
        int maxY = Math.max(sel.pos1.m_123342_(), sel.pos2.m_123342_());
        int maxZ = Math.max(sel.pos1.m_123343_(), sel.pos2.m_123343_());
        // Falls back to the current setting when the stored limit is 0 or less.
        int max = war.claimMaxSize > 0 ? war.claimMaxSize : Settings.warClaimSize();
        // Sizes are inclusive, so corners at x 0 and 15 give width 16.
        int w = maxX - minX + 1;
        int h = maxZ - minZ + 1;
        if (w > max || h > max) {
            return "吞并区域不能超过 " + max + "x" + max + " (当前选区 " + w + "x" + h + ")";
        }
        // 所有角点必须在目标领地内
        BlockPos[] corners = {
                new BlockPos(minX, minY, minZ),
                new BlockPos(maxX, minY, minZ),
                new BlockPos(minX, minY, maxZ),
                new BlockPos(maxX, minY, maxZ),
                new BlockPos(minX, maxY, minZ),
                new BlockPos(maxX, maxY, maxZ)
        };
        // Six corner points are tested against the loser's contains. All of them must be inside
        // the loser's territory.
        for (BlockPos cp : corners) {
            if (!other.contains(cp)) {
                return "选区必须完全位于「" + other.name + "」领地内";
            }
        }
        // 不能与任何领地重叠
        for (Territory t : TerritoryManager.get().allSorted()) {
            if (t == me || t == other || !t.dimension.equals(me.dimension)) {
                continue;
            }
            for (BlockPos[] a : t.areas) {
                if (minX <= a[1].m_123341_() && maxX >= a[0].m_123341_() && minZ <= a[1].m_123343_() && maxZ >= a[0].m_123343_()) {
                    return "吞并区域与领地「" + t.name + "」重叠";
                }
            }
        }
        // 执行
        BlockPos p1 = new BlockPos(minX, minY, minZ);
        BlockPos p2 = new BlockPos(maxX, maxY, maxZ);
        // The winner gains the selected area before it is cut from the loser. If nothing of the
        // loser remains, the loser is removed.
        me.addArea(p1, p2);
        RegionManager.get().pruneOverlapping(me);
        // 从战败方中切除
        List<BlockPos[]> remain = TerritoryManager.get().clip(other, p1, p2);
        String msg;
        if (remain.isEmpty()) {
            TerritoryManager.get().remove(other);
            msg = "领地「" + other.name + "」已被完全吞并并解散!";
        } else {
            other.areas.clear();
            other.areas.addAll(remain);
            TerritoryManager.get().pruneInvalidZones(other);
            msg = "领地「" + other.name + "」被吞并了 " + w + "x" + h + " 区域";
        }
        // Removes only this pair's key, so one claim per winner-loser pair. Other pairs keep their
        // windows.
        pendingClaims.remove(key);
        TerritoryManager.get().save();
        save();
        player.f_8924_.m_6846_().m_240416_(
                Component.m_237113_("🏴【领土变更】领地「" + me.name + "」吞并了「" + other.name + "」的 " + w + "x" + h + " 土地!")
                        .m_130940_(ChatFormatting.GOLD), false);
        player.m_213846_(Component.m_237113_("✔ 吞并成功: " + msg).m_130940_(ChatFormatting.GREEN));
        XaeroMapSender.refreshAll(player.f_8924_);
        return null;
    }

    // =========================================================
    //  指挥体系 (总指挥 / 小队 / 指令)
    // =========================================================

    /** 任命己方"总指挥"(仅领地主可做) */
    public String warSetCommander(ServerPlayer actor, ServerPlayer target) {
        Territory me = TerritoryManager.get().getTerritoryOf(actor.m_20148_());
        if (me == null) {
            return "你不是任何领地的成员";
        }
        War war = activeWars.get(me.name);
        if (war == null) {
            return "你的领地当前没有进行中的战争";
        }
        if (!me.isOwner(actor.m_20148_())) {
            return "只有领地主可以任命战争总指挥";
        }
        Territory tt = TerritoryManager.get().getTerritoryOf(target.m_20148_());
        // The commander must belong to the owner's own territory, not just the same side.
        if (tt == null || !tt.name.equals(me.name)) {
            return "总指挥必须是本领地成员";
        }
        // The side comes from the acting owner. With allies, each side has one commander slot, so
        // the last appointment on a side replaces earlier ones.
        String side = war.sideOf(actor.m_20148_().toString());
        if (side == null) {
            return "无法确定你的阵营";
        }
        war.setCommanderOf(side, target.m_20148_());
        save();
        NametagManager.refreshAll(actor.f_8924_);
        XaeroMapSender.refreshAll(actor.f_8924_);
        return null;
    }

    /** 创建本方小队 (领地主 / 总指挥) */
    public String warTeamCreate(ServerPlayer actor, String teamName) {
        Territory me = TerritoryManager.get().getTerritoryOf(actor.m_20148_());
        if (me == null) {
            return "你不是任何领地的成员";
        }
        War war = activeWars.get(me.name);
        if (war == null) {
            return "你的领地当前没有进行中的战争";
        }
        String side = war.sideOf(actor.m_20148_().toString());
        if (side == null) {
            return "无法确定你的阵营";
        }
        // Either commanding the side or owning the territory is enough to manage teams.
        if (!war.commandsSide(actor.m_20148_()) && !me.isOwner(actor.m_20148_())) {
            return "只有总指挥/领地主可以管理队伍";
        }
        Map<String, War.WarTeamData> teams = war.teamsOf(side);
        // The team limit counts teams per side, read from config on each call.
        if (teams.size() >= TerritoryConfig.MAX_TEAMS.get()) {
            return "队伍数量已达上限 " + TerritoryConfig.MAX_TEAMS.get();
        }
        if (teams.containsKey(teamName)) {
            return "队伍名已存在";
        }
        War.WarTeamData td = new War.WarTeamData();
        td.name = teamName;
        teams.put(teamName, td);
        save();
        NametagManager.refreshAll(actor.f_8924_);
        return null;
    }

    public String warTeamDelete(ServerPlayer actor, String teamName) {
        Territory me = TerritoryManager.get().getTerritoryOf(actor.m_20148_());
        if (me == null) {
            return "你不是任何领地的成员";
        }
        War war = activeWars.get(me.name);
        if (war == null) {
            return "你的领地当前没有进行中的战争";
        }
        String side = war.sideOf(actor.m_20148_().toString());
        if (side == null) {
            return "无法确定你的阵营";
        }
        if (!war.commandsSide(actor.m_20148_()) && !me.isOwner(actor.m_20148_())) {
            return "只有总指挥/领地主可以管理队伍";
        }
        Map<String, War.WarTeamData> teams = war.teamsOf(side);
        // A missing team reports an error and nothing is saved.
        if (teams.remove(teamName) == null) {
            return "队伍不存在";
        }
        save();
        NametagManager.refreshAll(actor.f_8924_);
        return null;
    }

    /** 把成员拉入本方某小队 (领地主 / 总指挥) */
    public String warTeamJoin(ServerPlayer actor, String teamName, ServerPlayer target) {
        Territory me = TerritoryManager.get().getTerritoryOf(actor.m_20148_());
        if (me == null) {
            return "你不是任何领地的成员";
        }
        War war = activeWars.get(me.name);
        if (war == null) {
            return "你的领地当前没有进行中的战争";
        }
        String side = war.sideOf(actor.m_20148_().toString());
        if (side == null) {
            return "无法确定你的阵营";
        }
        // canCommand is called with the actor as its own target. Owners pass regardless.
        if (!war.canCommand(actor.m_20148_(), actor.m_20148_()) && !me.isOwner(actor.m_20148_())) {
            return "只有总指挥/领地主/队长可以调整队员";
        }
        // 目标必须同方
        Territory tt = TerritoryManager.get().getTerritoryOf(target.m_20148_());
        // The target's territory must be on the actor's side, which allows members of allied
        // territories.
        if (tt == null || !side.equals(war.sideIdOf(tt.name))) {
            return "目标不是你的阵营成员";
        }
        Map<String, War.WarTeamData> teams = war.teamsOf(side);
        War.WarTeamData td = teams.get(teamName);
        if (td == null) {
            return "队伍不存在";
        }
        // 总指挥不可加入
        UUID cmdId = war.getCommanderOf(side);
        // The side's commander cannot join a team unless the commander is also the acting
        // territory's owner.
        if (cmdId != null && cmdId.equals(target.m_20148_()) && !me.isOwner(target.m_20148_())) {
            return "总指挥不能加入队伍";
        }
        // 从其他小队移除
        for (War.WarTeamData wt : teams.values()) {
            wt.members.remove(target.m_20148_());
            if (wt.leader != null && wt.leader.equals(target.m_20148_())) {
                wt.leader = null;
            }
        }
        td.members.add(target.m_20148_());
        save();
        NametagManager.refreshAll(actor.f_8924_);
        return null;
    }

    public String warTeamLeave(ServerPlayer actor) {
        Territory me = TerritoryManager.get().getTerritoryOf(actor.m_20148_());
        if (me == null) {
            return "你不是任何领地的成员";
        }
        War war = activeWars.get(me.name);
        if (war == null) {
            return "当前没有进行中的战争";
        }
        String side = war.sideOf(actor.m_20148_().toString());
        if (side == null) {
            return "无法确定你的阵营";
        }
        // Removes the actor from every team of their side and clears any leadership they held.
        for (War.WarTeamData td : war.teamsOf(side).values()) {
            td.members.remove(actor.m_20148_());
            if (td.leader != null && td.leader.equals(actor.m_20148_())) {
                td.leader = null;
            }
        }
        save();
        NametagManager.refreshAll(actor.f_8924_);
        return null;
    }

    public String warTeamSetLeader(ServerPlayer actor, String teamName, ServerPlayer target) {
        Territory me = TerritoryManager.get().getTerritoryOf(actor.m_20148_());
        if (me == null) {
            return "你不是任何领地的成员";
        }
        War war = activeWars.get(me.name);
        if (war == null) {
            return "你的领地当前没有进行中的战争";
        }
        String side = war.sideOf(actor.m_20148_().toString());
        if (side == null) {
            return "无法确定你的阵营";
        }
        if (!war.commandsSide(actor.m_20148_()) && !me.isOwner(actor.m_20148_())) {
            return "只有总指挥/领地主可以设置队长";
        }
        // 目标必须同方
        Territory tt = TerritoryManager.get().getTerritoryOf(target.m_20148_());
        if (tt == null || !side.equals(war.sideIdOf(tt.name))) {
            return "目标不是你的阵营成员";
        }
        War.WarTeamData td = war.teamsOf(side).get(teamName);
        if (td == null) {
            return "队伍不存在";
        }
        // 总指挥不能兼任队长
        UUID cmd = war.getCommanderOf(side);
        // A commander cannot also be a team leader.
        if (cmd != null && cmd.equals(target.m_20148_())) {
            return "总指挥不能兼任队长";
        }
        // 从其他小队移除
        for (War.WarTeamData wt : war.teamsOf(side).values()) {
            wt.members.remove(target.m_20148_());
            if (wt.leader != null && wt.leader.equals(target.m_20148_())) {
                wt.leader = null;
            }
        }
        if (!td.contains(target.m_20148_())) {
            td.members.add(target.m_20148_());
        }
        td.leader = target.m_20148_();
        save();
        NametagManager.refreshAll(actor.f_8924_);
        return null;
    }

    /**
     * 发出指令 (无路线点)。
     *
     * @param targetKey "all" / 队伍名 / 玩家名
     * @param type      attack / defend / rally
     */
    public String warOrder(ServerPlayer actor, String targetKey, String type, double x, double y, double z) {
        // Forwards with an empty route, so the order has only the main target point.
        return warOrder(actor, targetKey, type, x, y, z, List.of());
    }

    /**
     * @param route 路线点 (可选), 每项 {x, y, z}; 会随目标/主坐标一并推送
     */
    public String warOrder(ServerPlayer actor, String targetKey, String type, double x, double y, double z,
                           List<double[]> route) {
        Territory me = TerritoryManager.get().getTerritoryOf(actor.m_20148_());
        if (me == null) {
            return "你不是任何领地的成员";
        }
        War war = activeWars.get(me.name);
        if (war == null) {
            return "当前没有进行中的战争";
        }
        String side = war.sideOf(actor.m_20148_().toString());
        if (side == null) {
            return "无法确定你的阵营";
        }
        // Anything other than the three types is rejected before any target is resolved.
        switch (type) {
            case "attack":
            case "defend":
            case "rally":
                break;
            default:
                return "指令类型必须是 attack(进攻) / defend(防守) / rally(集结)";
        }
        String cmdLabel = switch (type) {
            case "attack" -> "进攻";
            case "defend" -> "防守";
            default -> "集结";
        };
        // 解析目标
        List<UUID> targets = new ArrayList<>();
        String targetLabel;
        // "all" is accepted in any letter case. It needs the commander or the owner.
        if ("all".equalsIgnoreCase(targetKey)) {
            if (!war.commandsSide(actor.m_20148_()) && !me.isOwner(actor.m_20148_())) {
                return "只有总指挥可以指挥所有队员";
            }
            targets.addAll(war.allMembersOf(side));
            targetLabel = "全体";
        } else {
            // A team name is tried before a player name, so a team named like a player takes
            // precedence.
            War.WarTeamData td = war.teamsOf(side).get(targetKey);
            if (td != null) {
                if (!war.commandsSide(actor.m_20148_()) && !me.isOwner(actor.m_20148_())
                        && (td.leader == null || !td.leader.equals(actor.m_20148_()))) {
                    return "你只能指挥本小队的成员";
                }
                targets.addAll(td.members);
                // 队长通常已在队员列表中, 不重复计入
                if (td.leader != null && !td.members.contains(td.leader)) {
                    targets.add(td.leader);
                }
                targetLabel = "队伍[" + td.name + "]";
            } else {
                // Falls back to a connected player with that name. canCommand then decides whether
                // the actor may order them.
                ServerPlayer sp = actor.f_8924_.m_6846_().m_11255_(targetKey);
                if (sp == null) {
                    return "找不到目标玩家 " + targetKey;
                }
                if (!war.canCommand(actor.m_20148_(), sp.m_20148_())) {
                    return "你只能指挥本小队的成员";
                }
                targets.add(sp.m_20148_());
                targetLabel = "玩家[" + sp.m_7755_().getString() + "]";
            }
        }
        if (targets.isEmpty()) {
            return "目标为空";
        }
        // 持久化标记
        String mid = side + "_" + type + "_" + war.markers.size();
        War.WarMarker mark = new War.WarMarker();
        mark.id = mid;
        mark.type = type;
        mark.side = side;
        mark.x = x;
        mark.y = y;
        mark.z = z;
        mark.time = System.currentTimeMillis();
        mark.sender = actor.m_7755_().getString();
        mark.target = targetLabel;
        // 路线点 (可选)
        if (route != null) {
            for (double[] p : route) {
                if (p != null && p.length >= 3) {
                    mark.route.add(new War.WarPoint(p[0], p[1], p[2]));
                    if (mark.route.size() >= 32) {
                        break; // 单次路线上限
                    }
                }
            }
        }
        war.markers.put(mid, mark);
        save();
        XaeroMapSender.refreshAll(actor.f_8924_);
        // 推送给目标
        String who = war.roleOf(actor.m_20148_());
        MutableComponent msg = Component.m_237113_("📢【战争指挥】" + (who != null ? who : "指挥") + " "
                + actor.m_7755_().getString() + " 对 " + targetLabel + " 下达指令: " + cmdLabel + " → "
                + "(" + (int) x + ", " + (int) y + ", " + (int) z + ")"
                + (mark.route.isEmpty() ? "" : " · 路线 " + mark.route.size() + " 点"))
                .m_130940_(ChatFormatting.GOLD);
        for (UUID u : targets) {
            ServerPlayer sp = actor.f_8924_.m_6846_().m_11259_(u);
            if (sp != null) {
                sp.m_213846_(msg);
                sp.m_213846_(Component.m_237113_("目标坐标: (" + (int) x + ", " + (int) y + ", " + (int) z + ")")
                        .m_130940_(ChatFormatting.YELLOW));
                if (!mark.route.isEmpty()) {
                    StringBuilder rs = new StringBuilder("路线:");
                    for (int i = 0; i < mark.route.size(); i++) {
                        War.WarPoint q = mark.route.get(i);
                        // The route text shows only X and Z of each point, numbered from 1.
                        rs.append(" ").append(i + 1).append(")(").append((int) q.x).append(",").append((int) q.z).append(")");
                    }
                    sp.m_213846_(Component.m_237113_(rs.toString()).m_130940_(ChatFormatting.AQUA));
                }
            }
        }
        actor.m_213846_(Component.m_237113_("✔ 指令已下达给 " + targetLabel + " (" + targets.size() + " 人)")
                .m_130940_(ChatFormatting.GREEN));
        return null;
    }

    // =========================================================
    //  掉落 / 广播 / 同步 HUD
    // =========================================================

    /** 死亡时随机掉落若干件装备 (护甲/副手 5 格 + 快捷栏 9 格) */
    private void dropRandomEquipment(ServerPlayer player) {
        // Minecraft 玩家背包槽位布局: 0-8 主栏, 36-39 护甲, 40 副手
        int[] equipSlots = {36, 37, 38, 39, 40, 0, 1, 2, 3, 4, 5, 6, 7, 8};
        // 先收集非空装备位置
        List<Integer> nonEmpty = new ArrayList<>();
        // Only the 14 listed slots are considered. Items elsewhere in the inventory are never
        // dropped here.
        for (int s : equipSlots) {
            ItemStack st = player.m_150109_().m_8020_(s);
            if (!st.m_41619_()) {
                nonEmpty.add(s);
            }
        }
        if (nonEmpty.isEmpty()) {
            return;
        }
        // 随机决定掉落件数: 0 ~ 非空槽位数
        Random rng = new Random(player.m_217043_().m_188505_());
        // The drop count is uniform from 0 to the number of filled slots. With 4 filled slots,
        // each count from 0 to 4 has a 1 in 5 chance.
        int dropCount = rng.nextInt(nonEmpty.size() + 1);
        // 打乱后前 dropCount 件掉落
        Collections.shuffle(nonEmpty, rng);
        int actualDropped = 0;
        for (int i = 0; i < dropCount; i++) {
            int slot = nonEmpty.get(i);
            ItemStack stack = player.m_150109_().m_8020_(slot);
            // The slot is emptied before the stack is dropped, so the item is not duplicated.
            if (!stack.m_41619_()) {
                player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
                // 生成掉落实体
                player.m_7197_(stack, true, false);
                actualDropped++;
            }
        }
        player.m_213846_(
                Component.m_237113_("你掉落了 " + actualDropped + " 件装备 (战争死亡)")
                        .m_130940_(ChatFormatting.RED));
    }

    private void broadcastToWar(MinecraftServer server, War war, Component c) {
        // Sends to every connected participant, alive or dead, since dead players stay in
        // playerStates as false.
        for (String uuStr : war.playerStates.keySet()) {
            ServerPlayer sp = server.m_6846_().m_11259_(UUID.fromString(uuStr));
            if (sp != null) {
                sp.m_213846_(c);
            }
        }
    }

    public void sendHudToAll(MinecraftServer server) {
        // Every connected player in every active war gets that war's state once per call.
        for (War war : allActiveWars()) {
            for (String uuStr : war.playerStates.keySet()) {
                ServerPlayer sp = server.m_6846_().m_11259_(UUID.fromString(uuStr));
                if (sp != null) {
                    ModNetwork.sendWarState(sp, war);
                }
            }
        }
    }

    public void sendHudToPlayer(ServerPlayer player) {
        War war = getWarOfPlayer(player.m_20148_());
        if (war != null) {
            ModNetwork.sendWarState(player, war);
        }
    }

    /** 获取所有唯一战争 */
    public List<War> allActiveWars() {
        // Walks activeWars and collapses the repeated War objects, keeping first-seen order.
        List<War> list = new ArrayList<>();
        for (War w : activeWars.values()) {
            if (!list.contains(w)) {
                list.add(w);
            }
        }
        return list;
    }

    // =========================================================
    //  序列化
    // =========================================================

    private JsonObject serializeWar(War war) {
        JsonObject obj = new JsonObject();
        obj.addProperty("attacker", war.attacker);
        obj.addProperty("defender", war.defender);
        obj.addProperty("startTime", war.startTime);
        obj.addProperty("endTime", war.endTime);
        JsonObject ps = new JsonObject();
        for (Map.Entry<String, Boolean> entry : war.playerStates.entrySet()) {
            ps.addProperty(entry.getKey(), entry.getValue());
        }
        obj.add("playerStates", ps);
        JsonObject sl = new JsonObject();
        for (Map.Entry<String, Boolean> entry : war.stateAtLogout.entrySet()) {
            sl.addProperty(entry.getKey(), entry.getValue());
        }
        obj.add("stateAtLogout", sl);
        JsonObject kills = new JsonObject();
        for (Map.Entry<String, Integer> e : war.kills.entrySet()) {
            kills.addProperty(e.getKey(), e.getValue());
        }
        obj.add("kills", kills);
        JsonObject dl = new JsonObject();
        for (Map.Entry<String, BlockPos> entry : war.deathLocations.entrySet()) {
            JsonObject loc = new JsonObject();
            loc.addProperty("x", entry.getValue().m_123341_());
            loc.addProperty("y", entry.getValue().m_123342_());
            loc.addProperty("z", entry.getValue().m_123343_());
            dl.add(entry.getKey(), loc);
        }
        obj.add("deathLocations", dl);
        // claimOpenFor is written only when set; claimDeadline and claimMaxSize are always
        // written.
        if (war.claimOpenFor != null) {
            obj.addProperty("claimOpenFor", war.claimOpenFor);
        }
        obj.addProperty("claimDeadline", war.claimDeadline);
        obj.addProperty("lastStandActive", war.lastStandActive);
        obj.addProperty("claimMaxSize", war.claimMaxSize);
        // 参战方元数据
        war.ensureParticipants();
        JsonObject sides = new JsonObject();
        for (Map.Entry<String, String> e : war.participantSides.entrySet()) {
            sides.addProperty(e.getKey(), e.getValue());
        }
        obj.add("participantSides", sides);
        // 首都状态
        JsonArray capArr = new JsonArray();
        for (War.CapitalState cs : war.capitalStates.values()) {
            JsonObject co = new JsonObject();
            co.addProperty("zoneId", cs.zoneId);
            co.addProperty("zoneName", cs.zoneName);
            co.addProperty("territory", cs.territory);
            co.addProperty("side", cs.side);
            co.addProperty("progress", cs.progress);
            co.addProperty("occupied", cs.occupied);
            if (cs.occupierSide != null) co.addProperty("occupierSide", cs.occupierSide);
            capArr.add(co);
        }
        obj.add("capitalStates", capArr);
        JsonObject cc = new JsonObject();
        for (Map.Entry<String, Double> e : war.capitalContrib.entrySet()) cc.addProperty(e.getKey(), e.getValue());
        obj.add("capitalContrib", cc);
        // 谈判状态 (谈判开启后才存)
        if (war.negotiationWinnerSide != null) {
            obj.addProperty("negotiationWinnerSide", war.negotiationWinnerSide);
            if (war.negotiationLoserSide != null) obj.addProperty("negotiationLoserSide", war.negotiationLoserSide);
            obj.addProperty("negotiationDeadline", war.negotiationDeadline);
            obj.addProperty("negotiationEnded", war.negotiationEnded);
            JsonObject np = new JsonObject();
            for (Map.Entry<String, Integer> e : war.negotiationPoints.entrySet()) np.addProperty(e.getKey(), e.getValue());
            obj.add("negotiationPoints", np);
            JsonArray pa = new JsonArray();
            for (War.NegotiationProposal p : war.negotiationProposals) {
                JsonObject po = new JsonObject();
                po.addProperty("id", p.id);
                po.addProperty("type", p.type);
                po.addProperty("from", p.fromTerritory);
                po.addProperty("to", p.toTerritory);
                if (p.zoneId != null) po.addProperty("zoneId", p.zoneId);
                if (p.item != null) po.addProperty("item", p.item);
                po.addProperty("count", p.count);
                po.addProperty("points", p.points);
                po.addProperty("createdAt", p.createdAt);
                po.addProperty("status", p.status);
                po.addProperty("resolvedAt", p.resolvedAt);
                if (p.resolvedBy != null) po.addProperty("resolvedBy", p.resolvedBy);
                pa.add(po);
            }
            obj.add("negotiationProposals", pa);
        }
        // 指挥体系: commanders Map<side, uuid> + sideTeams Map<side, Map<team,data>>
        {
            JsonObject cm = new JsonObject();
            for (Map.Entry<String, UUID> e : war.commanders.entrySet()) {
                cm.addProperty(e.getKey(), e.getValue().toString());
            }
            // Commanders, teams and markers are omitted when empty. load treats missing keys as
            // empty.
            if (cm.size() > 0) obj.add("commanders", cm);
            JsonObject st = new JsonObject();
            for (Map.Entry<String, Map<String, War.WarTeamData>> e : war.sideTeams.entrySet()) {
                JsonArray teamArr = serializeTeams(e.getValue());
                if (teamArr.size() > 0) st.add(e.getKey(), teamArr);
            }
            if (st.size() > 0) obj.add("sideTeams", st);
        }
        // 战争标记
        JsonArray markers = new JsonArray();
        for (War.WarMarker m : war.markers.values()) {
            JsonObject mo = new JsonObject();
            mo.addProperty("id", m.id);
            mo.addProperty("type", m.type);
            mo.addProperty("side", m.side);
            mo.addProperty("x", m.x);
            mo.addProperty("y", m.y);
            mo.addProperty("z", m.z);
            mo.addProperty("time", m.time);
            mo.addProperty("sender", m.sender);
            // A null target is written as "", which load reads back as an empty target.
            mo.addProperty("target", m.target == null ? "" : m.target);
            if (!m.route.isEmpty()) {
                JsonArray ra = new JsonArray();
                for (War.WarPoint p : m.route) {
                    JsonObject pp = new JsonObject();
                    pp.addProperty("x", p.x);
                    pp.addProperty("y", p.y);
                    pp.addProperty("z", p.z);
                    ra.add(pp);
                }
                mo.add("route", ra);
            }
            markers.add(mo);
        }
        if (markers.size() > 0) {
            obj.add("markers", markers);
        }
        return obj;
    }

    private JsonArray serializeTeams(Map<String, War.WarTeamData> teams) {
        JsonArray arr = new JsonArray();
        for (War.WarTeamData td : teams.values()) {
            JsonObject to = new JsonObject();
            to.addProperty("name", td.name);
            to.addProperty("leader", td.leader != null ? td.leader.toString() : "");
            JsonArray ma = new JsonArray();
            for (UUID u : td.members) {
                ma.add(u.toString());
            }
            to.add("members", ma);
            arr.add(to);
        }
        return arr;
    }

    private War deserializeWar(JsonObject obj) {
        try {
            // attacker, defender, startTime and endTime are required. If any is missing the
            // exception is caught below and the whole war is skipped.
            War war = new War(
                    obj.get("attacker").getAsString(),
                    obj.get("defender").getAsString(),
                    obj.get("startTime").getAsLong(),
                    obj.get("endTime").getAsLong()
            );
            if (obj.has("playerStates")) {
                JsonObject ps = obj.getAsJsonObject("playerStates");
                for (Map.Entry<String, JsonElement> entry : ps.entrySet()) {
                    war.playerStates.put(entry.getKey(), entry.getValue().getAsBoolean());
                }
            }
            if (obj.has("stateAtLogout")) {
                JsonObject sl = obj.getAsJsonObject("stateAtLogout");
                for (Map.Entry<String, JsonElement> entry : sl.entrySet()) {
                    war.stateAtLogout.put(entry.getKey(), entry.getValue().getAsBoolean());
                }
            }
            if (obj.has("kills")) {
                JsonObject km = obj.getAsJsonObject("kills");
                for (Map.Entry<String, JsonElement> e : km.entrySet()) {
                    war.kills.put(e.getKey(), e.getValue().getAsInt());
                }
            }
            if (obj.has("deathLocations")) {
                JsonObject dl = obj.getAsJsonObject("deathLocations");
                for (Map.Entry<String, JsonElement> entry : dl.entrySet()) {
                    JsonObject loc = entry.getValue().getAsJsonObject();
                    war.deathLocations.put(entry.getKey(), new BlockPos(
                            loc.get("x").getAsInt(),
                            loc.get("y").getAsInt(),
                            loc.get("z").getAsInt()
                    ));
                }
            }
            if (obj.has("claimOpenFor")) {
                war.claimOpenFor = obj.get("claimOpenFor").getAsString();
            }
            if (obj.has("claimDeadline")) {
                war.claimDeadline = obj.get("claimDeadline").getAsLong();
            }
            if (obj.has("lastStandActive")) {
                war.lastStandActive = obj.get("lastStandActive").getAsBoolean();
            }
            if (obj.has("claimMaxSize")) {
                war.claimMaxSize = obj.get("claimMaxSize").getAsInt();
            }
            // 参战方: 读 participantSides (缺失时由 ensureParticipants() 补全)
            if (obj.has("participantSides")) {
                JsonObject ps = obj.getAsJsonObject("participantSides");
                for (Map.Entry<String, JsonElement> e : ps.entrySet()) {
                    war.participantSides.put(e.getKey(), e.getValue().getAsString());
                }
            }
            // Fills participants when participantSides is absent, before capital states and sides
            // are read.
            war.ensureParticipants();
            // 首都状态
            if (obj.has("capitalStates")) {
                for (JsonElement el : obj.getAsJsonArray("capitalStates")) {
                    JsonObject co = el.getAsJsonObject();
                    War.CapitalState cs = new War.CapitalState();
                    cs.zoneId = co.get("zoneId").getAsString();
                    cs.zoneName = co.has("zoneName") ? co.get("zoneName").getAsString() : "";
                    cs.territory = co.get("territory").getAsString();
                    cs.side = co.get("side").getAsString();
                    // Missing progress reads as 0, a missing occupied flag as false and a missing
                    // occupier as null.
                    cs.progress = co.has("progress") ? co.get("progress").getAsDouble() : 0;
                    cs.occupied = co.has("occupied") && co.get("occupied").getAsBoolean();
                    cs.occupierSide = co.has("occupierSide") ? co.get("occupierSide").getAsString() : null;
                    war.capitalStates.put(cs.zoneId, cs);
                }
            }
            if (obj.has("capitalContrib")) {
                JsonObject cc = obj.getAsJsonObject("capitalContrib");
                for (Map.Entry<String, JsonElement> e : cc.entrySet()) war.capitalContrib.put(e.getKey(), e.getValue().getAsDouble());
            }
            // 谈判状态
            if (obj.has("negotiationWinnerSide")) {
                war.negotiationWinnerSide = obj.get("negotiationWinnerSide").getAsString();
                war.negotiationLoserSide = obj.has("negotiationLoserSide") ? obj.get("negotiationLoserSide").getAsString() : null;
                war.negotiationDeadline = obj.has("negotiationDeadline") ? obj.get("negotiationDeadline").getAsLong() : 0L;
                war.negotiationEnded = obj.has("negotiationEnded") && obj.get("negotiationEnded").getAsBoolean();
                if (obj.has("negotiationPoints")) {
                    JsonObject np = obj.getAsJsonObject("negotiationPoints");
                    for (Map.Entry<String, JsonElement> e : np.entrySet()) war.negotiationPoints.put(e.getKey(), e.getValue().getAsInt());
                }
                if (obj.has("negotiationProposals")) {
                    for (JsonElement el : obj.getAsJsonArray("negotiationProposals")) {
                        JsonObject po = el.getAsJsonObject();
                        War.NegotiationProposal p = new War.NegotiationProposal();
                        p.id = po.get("id").getAsString();
                        p.type = po.get("type").getAsString();
                        p.fromTerritory = po.get("from").getAsString();
                        p.toTerritory = po.get("to").getAsString();
                        p.zoneId = po.has("zoneId") ? po.get("zoneId").getAsString() : null;
                        p.item = po.has("item") ? po.get("item").getAsString() : null;
                        p.count = po.has("count") ? po.get("count").getAsInt() : 0;
                        p.points = po.has("points") ? po.get("points").getAsInt() : 0;
                        p.createdAt = po.has("createdAt") ? po.get("createdAt").getAsLong() : 0L;
                        // A proposal without a status is read as PENDING, so it stays open.
                        p.status = po.has("status") ? po.get("status").getAsString() : "PENDING";
                        p.resolvedAt = po.has("resolvedAt") ? po.get("resolvedAt").getAsLong() : 0L;
                        p.resolvedBy = po.has("resolvedBy") ? po.get("resolvedBy").getAsString() : null;
                        war.negotiationProposals.add(p);
                    }
                }
            }
            // 指挥体系 + 兼容旧存档 (attackerCommander/defenderCommander/attackerTeams/defenderTeams)
            if (obj.has("commanders")) {
                JsonObject cm = obj.getAsJsonObject("commanders");
                for (Map.Entry<String, JsonElement> e : cm.entrySet()) {
                    // Bad commander UUIDs are skipped one at a time without failing the war.
                    try { war.commanders.put(e.getKey(), UUID.fromString(e.getValue().getAsString())); } catch (Exception ig) {}
                }
            }
            if (obj.has("sideTeams")) {
                JsonObject st = obj.getAsJsonObject("sideTeams");
                for (Map.Entry<String, JsonElement> e : st.entrySet()) {
                    Map<String, War.WarTeamData> teams = new HashMap<>();
                    deserializeTeams(e.getValue().getAsJsonArray(), teams);
                    war.sideTeams.put(e.getKey(), teams);
                }
            }
            // These alternate keys map into sides A and B with putIfAbsent, so entries from
            // "commanders" win. An invalid UUID here throws and drops the whole war.
            if (obj.has("attackerCommander") && !obj.get("attackerCommander").getAsString().isEmpty()) {
                war.commanders.putIfAbsent("A", UUID.fromString(obj.get("attackerCommander").getAsString()));
            }
            if (obj.has("defenderCommander") && !obj.get("defenderCommander").getAsString().isEmpty()) {
                war.commanders.putIfAbsent("B", UUID.fromString(obj.get("defenderCommander").getAsString()));
            }
            if (obj.has("attackerTeams")) {
                deserializeTeams(obj.getAsJsonArray("attackerTeams"), war.teamsOf("A"));
            }
            if (obj.has("defenderTeams")) {
                deserializeTeams(obj.getAsJsonArray("defenderTeams"), war.teamsOf("B"));
            }
            // 战争标记 (兼容: 旧版 side 可能为领地名)
            if (obj.has("markers")) {
                for (JsonElement el : obj.getAsJsonArray("markers")) {
                    JsonObject mo = el.getAsJsonObject();
                    War.WarMarker m = new War.WarMarker();
                    m.id = mo.get("id").getAsString();
                    m.type = mo.get("type").getAsString();
                    String rawSide = mo.has("side") ? mo.get("side").getAsString() : "";
                    // A marker whose side equals a primary territory name is mapped to "A" or "B".
                    // Other values are kept as they are.
                    if (rawSide.equals(war.attacker)) {
                        rawSide = "A";
                    } else if (rawSide.equals(war.defender)) {
                        rawSide = "B";
                    }
                    m.side = rawSide;
                    m.x = mo.get("x").getAsDouble();
                    m.y = mo.get("y").getAsDouble();
                    m.z = mo.get("z").getAsDouble();
                    m.time = mo.get("time").getAsLong();
                    m.sender = mo.has("sender") ? mo.get("sender").getAsString() : "";
                    m.target = mo.has("target") ? mo.get("target").getAsString() : "";
                    if (mo.has("route")) {
                        for (JsonElement re : mo.getAsJsonArray("route")) {
                            JsonObject po = re.getAsJsonObject();
                            // A route point without y gets 64.
                            m.route.add(new War.WarPoint(po.get("x").getAsDouble(),
                                    po.has("y") ? po.get("y").getAsDouble() : 64,
                                    po.get("z").getAsDouble()));
                        }
                    }
                    war.markers.put(m.id, m);
                }
            }
            return war;
        } catch (Exception e) {
            MiroVex.LOGGER.error("[War] Failed to deserialize war", e);
            return null;
        }
    }

    private void deserializeTeams(JsonArray arr, Map<String, War.WarTeamData> map) {
        for (JsonElement el : arr) {
            JsonObject to = el.getAsJsonObject();
            War.WarTeamData td = new War.WarTeamData();
            td.name = to.get("name").getAsString();
            // An empty or missing leader gives a null leader, the reverse of serializeTeams
            // writing "". A malformed UUID throws and drops the whole war.
            String ls = to.has("leader") ? to.get("leader").getAsString() : "";
            if (!ls.isEmpty()) {
                td.leader = UUID.fromString(ls);
            }
            if (to.has("members")) {
                for (JsonElement me : to.getAsJsonArray("members")) {
                    td.members.add(UUID.fromString(me.getAsString()));
                }
            }
            // Teams are keyed by name, so a repeated name keeps the last entry read.
            map.put(td.name, td);
        }
    }
}
