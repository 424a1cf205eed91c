/*
 * Keeps the server's diplomacy state in one shared instance: a history log capped at 500 entries,
 * pending requests keyed by id, and active calls, all written to diplomacy.json. load must run
 * once the server exists and before anything else, because it resolves the save path and replaces
 * all in-memory state. Mutating methods then call save right away. Requests start in proposePeace
 * or startCall, which go through createRequest; accept or decline then check canRespond and
 * dispatch by type to the peace, war-join or call handlers. tick drops expired requests and evicts
 * call members who stay offline, while officials' permissions go through canConduct and the
 * territory's authorizedDiplomats map.
 */
package com.mirovex.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mirovex.MiroVex;
import com.mirovex.integrations.VoiceIntegration;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * 外交系统中枢: 外交履历 / 待处理外交请求 / 进行中的通话 / 官员委任与授权。
 *
 * 权限模型:
 *   - 领地主可册封或撤销官员职位, 领地主或外交部部长可授权外交官对接特定领地;
 *   - 领地主、外交部部长或获得对应授权的外交官才能发起/响应外交行为。
 */
public final class DiplomacyManager {

    /**
     * Eagerly created singleton; the private constructor keeps get as the only way to reach the
     * shared state.
     */
    private static final DiplomacyManager INSTANCE = new DiplomacyManager();

    /**
     * Pretty printing keeps diplomacy.json readable; it has no effect on load, which parses with
     * JsonParser.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null until load runs, and set back to null when loading fails, which turns every later save
     * into a no-op for that session.
     */
    private Path saveFile;

    /**
     * One counter is shared by request ids ("r1", "r2", ...) and call ids ("c3", ...), so a number
     * is never handed out twice within a save file. It is persisted, so ids keep growing across
     * restarts instead of restarting at 1.
     */
    private int idSeq = 0;
    /**
     * Oldest entry first; record trims from the front to keep at most 500 entries.
     */
    private final List<Record> records = new ArrayList<>();
    /**
     * Keyed by request id. A LinkedHashMap keeps insertion order, so incomingFor, outgoingFor and
     * allRequests list requests oldest first.
     */
    private final Map<String, Request> requests = new LinkedHashMap<>();
    /**
     * Keyed by call id; endCall and tick remove a call as soon as fewer than two members remain.
     */
    private final Map<String, Call> calls = new LinkedHashMap<>();

    private DiplomacyManager() {
    }

    public static DiplomacyManager get() {
        return INSTANCE;
    }

    /** 外交履历条目 */
    public static class Record {
        /**
         * Epoch milliseconds from System.currentTimeMillis when written by record; 0 for loaded
         * entries that lack the key.
         */
        public long time;
        public String actor;   // 操作玩家 UUID (可空)
        public String from;    // 源领地
        public String to;      // 目标领地 (可空)
        /**
         * decline builds this from the request type, so a declined peace request is logged as
         * PEACE_DECLINE and a declined private call as CALL_PRIVATE_DECLINE.
         */
        public String type;    // 类型, 如: PEACE_PROPOSE / PEACE_ACCEPT / PEACE_DECLINE / APPOINT / AUTHORIZE / CALL_DIPLO / CALL_PRIVATE / CALL_END / WAR_JOIN_ACCEPT / WAR_JOIN_DECLINE
        public String text;    // 摘要
    }

    /** 待处理的外交请求 (和谈 / 参战审批 / 通话邀约) */
    public static class Request {
        public String id;
        public String type;        // peace / war_join / call_diplo / call_private
        public String from;        // 发起方领地名
        public String to;          // 目标领地名 (可空)
        public String fromPlayer;  // 发起人 UUID
        public String toPlayer;    // 私信麦指定接收人 UUID (可空)
        /**
         * Keys read back elsewhere: terms, items and x1/z1/x2/z2 for peace requests, and war and
         * side for war_join approvals.
         */
        public JsonObject payload = new JsonObject(); // 和谈条款 / 战争引用 等
        public long created;
        /**
         * Lifetime in milliseconds, counted from created; accept and tick treat the request as
         * expired once now exceeds created + ttl.
         */
        public long ttl;
        public String detail = ""; // 人类可读摘要
    }

    /** 通话 (私信麦 / 外交麦) */
    public static class Call {
        public String id;
        public String type;                      // diplo / private
        /**
         * terrA is the caller's territory and terrB the accepter's; for private calls both hold
         * the same territory name.
         */
        public String terrA, terrB;              // 来源领地
        public String nameA = "", nameB = "";    // 参与方显示名
        /**
         * Player UUIDs in join order; a call with fewer than two members is removed.
         */
        public final Set<UUID> members = new LinkedHashSet<>();
        public long created;
        public String label = "";
        /** 成员离线起始时间; 超过宽限期未回则自动退出 */
        public final transient Map<UUID, Long> offlineAt = new HashMap<>();
    }

    public void load(MinecraftServer server) {
        saveFile = server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_).resolve("diplomacy.json");
        // Everything is cleared before reading so a reload never mixes old and new entries; a
        // missing file leaves this empty state and keeps saveFile set so the first save creates
        // the file.
        records.clear();
        requests.clear();
        calls.clear();
        idSeq = 0;
        if (!Files.exists(saveFile)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(saveFile)) {
            // Every section is optional, and str returns an empty string for absent keys, so
            // missing text fields load as "" rather than null. An exception stops the remaining
            // sections, but entries already added stay in memory.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (root.has("idSeq")) {
                idSeq = root.get("idSeq").getAsInt();
            }
            if (root.has("records")) {
                for (JsonElement e : root.getAsJsonArray("records")) {
                    JsonObject o = e.getAsJsonObject();
                    Record r = new Record();
                    r.time = o.has("time") ? o.get("time").getAsLong() : 0L;
                    r.actor = str(o, "actor");
                    r.from = str(o, "from");
                    r.to = str(o, "to");
                    r.type = str(o, "type");
                    r.text = str(o, "text");
                    records.add(r);
                }
            }
            if (root.has("requests")) {
                for (JsonElement e : root.getAsJsonArray("requests")) {
                    JsonObject o = e.getAsJsonObject();
                    Request r = new Request();
                    r.id = str(o, "id");
                    r.type = str(o, "type");
                    r.from = str(o, "from");
                    r.to = str(o, "to");
                    r.fromPlayer = str(o, "fromPlayer");
                    r.toPlayer = str(o, "toPlayer");
                    r.payload = o.has("payload") ? o.getAsJsonObject("payload") : new JsonObject();
                    r.created = o.has("created") ? o.get("created").getAsLong() : 0L;
                    // Requests stored without a ttl get 600000 ms, which is ten minutes.
                    r.ttl = o.has("ttl") ? o.get("ttl").getAsLong() : 600_000L;
                    r.detail = str(o, "detail");
                    requests.put(r.id, r);
                }
            }
            if (root.has("calls")) {
                for (JsonElement e : root.getAsJsonArray("calls")) {
                    JsonObject o = e.getAsJsonObject();
                    Call c = new Call();
                    c.id = str(o, "id");
                    c.type = str(o, "type");
                    c.terrA = str(o, "terrA");
                    c.terrB = str(o, "terrB");
                    c.nameA = str(o, "nameA");
                    c.nameB = str(o, "nameB");
                    c.created = o.has("created") ? o.get("created").getAsLong() : 0L;
                    c.label = str(o, "label");
                    if (o.has("members")) {
                        for (JsonElement m : o.getAsJsonArray("members")) {
                            // Each member string is parsed on its own, so one malformed UUID is
                            // skipped without dropping the rest of the call.
                            try {
                                c.members.add(UUID.fromString(m.getAsString()));
                            } catch (Exception ignored) {}
                        }
                    }
                    calls.put(c.id, c);
                }
            }
            MiroVex.LOGGER.info("[Diplomacy] Loaded {} records, {} requests, {} calls", records.size(), requests.size(), calls.size());
        } catch (Exception e) {
            MiroVex.LOGGER.error("[Diplomacy] Failed to load diplomacy.json", e);
            // 读取失败时不再写回, 以免覆盖原文件
            saveFile = null;
        }
    }

    public void save() {
        if (saveFile == null) {
            return;
        }
        try {
            // Creates the parent directory if needed so the first save in a new world can write
            // the file.
            Files.createDirectories(saveFile.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("idSeq", idSeq);
            JsonArray rs = new JsonArray();
            for (Record r : records) {
                JsonObject o = new JsonObject();
                o.addProperty("time", r.time);
                o.addProperty("actor", r.actor);
                o.addProperty("from", r.from);
                o.addProperty("to", r.to);
                o.addProperty("type", r.type);
                o.addProperty("text", r.text);
                rs.add(o);
            }
            root.add("records", rs);
            JsonArray qs = new JsonArray();
            for (Request r : requests.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("id", r.id);
                o.addProperty("type", r.type);
                o.addProperty("from", r.from);
                o.addProperty("to", r.to);
                o.addProperty("fromPlayer", r.fromPlayer);
                o.addProperty("toPlayer", r.toPlayer);
                o.add("payload", r.payload);
                o.addProperty("created", r.created);
                o.addProperty("ttl", r.ttl);
                o.addProperty("detail", r.detail);
                qs.add(o);
            }
            root.add("requests", qs);
            JsonArray cs = new JsonArray();
            for (Call c : calls.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("id", c.id);
                o.addProperty("type", c.type);
                o.addProperty("terrA", c.terrA);
                o.addProperty("terrB", c.terrB);
                o.addProperty("nameA", c.nameA);
                o.addProperty("nameB", c.nameB);
                o.addProperty("created", c.created);
                o.addProperty("label", c.label);
                JsonArray ms = new JsonArray();
                for (UUID m : c.members) {
                    ms.add(m.toString());
                }
                o.add("members", ms);
                cs.add(o);
            }
            root.add("calls", cs);
            // The whole file is rewritten on every call; callers save after each change instead of
            // batching.
            try (Writer writer = Files.newBufferedWriter(saveFile)) {
                gson.toJson(root, writer);
            }
        } catch (IOException e) {
            MiroVex.LOGGER.error("[Diplomacy] Failed to save diplomacy.json", e);
        }
    }

    // ==================== 外交履历 ====================

    /** 写入外交履历 */
    public void record(String type, ServerPlayer actor, String from, String to, String text) {
        Record r = new Record();
        r.time = System.currentTimeMillis();
        // Missing actor, from or to become empty strings so later equals checks in recordsFor
        // never compare against null.
        r.actor = actor != null ? actor.m_20148_().toString() : "";
        r.from = from == null ? "" : from;
        r.to = to == null ? "" : to;
        r.type = type;
        r.text = text;
        records.add(r);
        // Once the 501st entry is added, the oldest entry at index 0 is dropped, keeping the
        // newest 500.
        while (records.size() > 500) {
            records.remove(0);
        }
        save();
    }

    /** 与指定领地相关的履历, 由新到旧, 最多 limit 条 (myName 为 null 时不过滤) */
    public List<Record> recordsFor(String myName, int limit) {
        // Walks backwards from the end so results come out newest first and stops once limit
        // matches are collected. A limit of 0 or less returns an empty list, and a null myName
        // accepts every entry.
        List<Record> result = new ArrayList<>();
        for (int i = records.size() - 1; i >= 0 && result.size() < limit; i--) {
            Record r = records.get(i);
            if (myName == null || myName.equals(r.from) || myName.equals(r.to)) {
                result.add(r);
            }
        }
        return result;
    }

    // ==================== 外交请求 ====================

    /** 创建并保存外交请求 */
    public Request createRequest(String type, String from, String to, UUID fromPlayer, UUID toPlayer, JsonObject payload, String detail, long ttlMillis) {
        Request r = new Request();
        // Pre-increment, so the first request after a fresh start is "r1".
        r.id = "r" + (++idSeq);
        r.type = type;
        r.from = from;
        r.to = to;
        // Absent players are stored as empty strings; canRespond and outgoingFor compare these
        // strings directly.
        r.fromPlayer = fromPlayer != null ? fromPlayer.toString() : "";
        r.toPlayer = toPlayer != null ? toPlayer.toString() : "";
        r.payload = payload != null ? payload : new JsonObject();
        r.created = System.currentTimeMillis();
        r.ttl = ttlMillis;
        r.detail = detail == null ? "" : detail;
        // Stored and saved before return, so the request survives a restart even if the caller
        // fails afterwards.
        requests.put(r.id, r);
        save();
        return r;
    }

    public Request getRequest(String id) {
        return requests.get(id);
    }

    public Collection<Request> allRequests() {
        // Returns the map's live values view rather than a copy.
        return requests.values();
    }

    /** 玩家有权处理的入站请求 (和谈/参战审批/通话邀约) */
    public List<Request> incomingFor(Territory terr, UUID player) {
        List<Request> result = new ArrayList<>();
        for (Request r : requests.values()) {
            // All four known types pass the filter; canRespond then decides per type, and its
            // default case rejects anything else.
            if (("peace".equals(r.type) || "call_diplo".equals(r.type) || "war_join".equals(r.type)
                    || "call_private".equals(r.type))
                    && canRespond(r, terr, player)) {
                result.add(r);
            }
        }
        return result;
    }

    /** 某玩家发出的待处理外交请求 */
    public List<Request> outgoingFor(Territory terr, UUID player) {
        List<Request> result = new ArrayList<>();
        for (Request r : requests.values()) {
            // Matches on the creator's UUID string only, so every request this player created is
            // listed regardless of type.
            if (r.fromPlayer.equals(player.toString())) {
                result.add(r);
            }
        }
        return result;
    }

    /** 玩家是否有权限处理某请求 */
    public boolean canRespond(Request r, Territory terr, UUID player) {
        if (r == null || player == null) return false;
        switch (r.type) {
            // For peace and call_diplo, the responder's territory must be the request's target,
            // and canConduct must allow the responder to act toward the requesting territory.
            case "peace", "call_diplo" -> {
                // 目标领地的外交人员方可处理
                return terr != null && terr.name.equals(r.to) && canConduct(player, terr, r.from);
            }
            case "war_join" -> {
                // 目标阵营中的领地主方可批准
                if (terr == null || !terr.isOwner(player)) return false;
                // acceptWarJoin rejects requesters who are already in a war, so the lookup usually
                // falls through to the target's war.
                War war = WarManager.get().getWarOf(r.from);
                if (war == null) war = WarManager.get().getWarOf(r.to);
                if (war == null) return false;
                // A side of "attacker" maps to A, any other value to B, and a missing side to an
                // empty string; the owner's territory must sit on that side of the war.
                String side = r.payload.has("side") ? ("attacker".equals(r.payload.get("side").getAsString()) ? "A" : "B") : "";
                return side.equals(war.sideIdOf(terr.name));
            }
            case "call_private" -> {
                // Only the named recipient may answer a private call; the territory argument plays
                // no part here.
                return r.toPlayer.equals(player.toString());
            }
            default -> {
                return false;
            }
        }
    }

    /** 接受请求 */
    public String accept(ServerPlayer player, String requestId) {
        Request r = requests.get(requestId);
        if (r == null) {
            return "请求不存在或已过期";
        }
        // Expiry is checked here as well because tick may not have run since the deadline passed;
        // an expired request is removed and saved before returning.
        if (System.currentTimeMillis() > r.created + r.ttl) {
            requests.remove(requestId);
            save();
            return "请求已过期";
        }
        Territory terr = TerritoryManager.get().getTerritoryOf(player.m_20148_());
        if (!canRespond(r, terr, player.m_20148_())) {
            return "你没有处理该请求的权限";
        }
        String error;
        switch (r.type) {
            case "peace" -> error = acceptPeace(player, r, terr);
            case "war_join" -> error = acceptWarJoin(player, r, terr);
            case "call_diplo" -> error = acceptCall(player, r, terr, "diplo");
            case "call_private" -> error = acceptCall(player, r, terr, "private");
            default -> error = "未知请求类型";
        }
        // The request is only consumed on success; a handler error leaves it pending, so it can be
        // retried until it expires.
        if (error == null) {
            requests.remove(requestId);
            save();
        }
        return error;
    }

    /** 拒绝请求 */
    public String decline(ServerPlayer player, String requestId) {
        Request r = requests.get(requestId);
        if (r == null) {
            return "请求不存在或已过期";
        }
        Territory terr = TerritoryManager.get().getTerritoryOf(player.m_20148_());
        if (!canRespond(r, terr, player.m_20148_())) {
            return "你没有处理该请求的权限";
        }
        // Upper-casing the type gives the history type, for example war_join becoming
        // WAR_JOIN_DECLINE.
        record(r.type.toUpperCase() + "_DECLINE", player, r.from, r.to, "拒绝: " + r.detail);
        notifyCreator(player.f_8924_, r, "你的请求被 " + player.m_7755_().getString() + " 拒绝了 (" + r.detail + ")");
        requests.remove(requestId);
        save();
        return null;
    }

    private void notifyCreator(MinecraftServer server, Request r, String message) {
        try {
            // fromPlayer is parsed back into a UUID. An empty or malformed value throws and is
            // swallowed, and an offline creator is skipped, so in both cases no message is sent.
            ServerPlayer creator = server.m_6846_().m_11259_(UUID.fromString(r.fromPlayer));
            if (creator != null) {
                creator.m_213846_(net.minecraft.network.chat.Component.m_237113_("📨 " + message)
                        .m_130940_(net.minecraft.ChatFormatting.GOLD));
            }
        } catch (Exception ignored) {}
    }

    // ==================== 官员委任 ====================

    /** 任命/撤销官员职位 (撤销时 position 为 null 表示全部撤销) */
    public String appoint(ServerPlayer operator, TerritoryPosition position, boolean remove, UUID target) {
        // Only the owner of the operator's own territory may change positions, and only for
        // members of that same territory.
        Territory terr = TerritoryManager.get().getTerritoryOf(operator.m_20148_());
        if (terr == null) {
            return "你不是任何领地的成员";
        }
        if (!terr.isOwner(operator.m_20148_())) {
            return "只有领地主可以册封或撤销职位";
        }
        MemberInfo member = terr.getMember(target);
        if (member == null) {
            return "该玩家不是领地成员";
        }
        // The owner role is excluded so its permissions cannot be changed through positions.
        if (member.role == MemberInfo.Role.OWNER) {
            return "无法修改领地主自己的职位";
        }
        String targetName = playerName(operator.f_8924_, target);
        if (remove) {
            // Removal with no position clears every position and the diplomat authorization
            // together.
            if (position == null) {
                member.positions.clear();
                terr.authorizedDiplomats.remove(target);
                record("APPOINT", operator, terr.name, terr.name, "撤销 " + targetName + " 的全部职位");
            } else {
                member.positions.remove(position);
                // Dropping DIPLOMAT also drops the stored authorization, so authorizedDiplomats
                // never outlives the position it depends on.
                if (position == TerritoryPosition.DIPLOMAT) {
                    terr.authorizedDiplomats.remove(target);
                }
                record("APPOINT", operator, terr.name, terr.name, "撤销 " + targetName + " 的「" + position.display + "」职位");
            }
        } else {
            if (position == null) {
                return "职位无效";
            }
            member.positions.add(position);
            record("APPOINT", operator, terr.name, terr.name, "任命 " + targetName + " 为「" + position.display + "」");
        }
        // Positions and authorizations live on the territory, so the territory store is saved
        // rather than diplomacy.json, which record has already written.
        TerritoryManager.get().save();
        ServerPlayer targetPlayer = operator.f_8924_.m_6846_().m_11259_(target);
        if (targetPlayer != null) {
            targetPlayer.m_213846_(net.minecraft.network.chat.Component.m_237113_("📜 你在领地「" + terr.name + "」的职位发生变动: " + (remove ? "已撤销" : "已被任命为 「" + position.display + "」"))
                    .m_130940_(net.minecraft.ChatFormatting.GOLD));
        }
        return null;
    }

    /** 授权或收回外交官对接领地; toTerritory 为 "*" 表示任意领地, 为空表示收回 */
    public String authorize(ServerPlayer operator, UUID target, String toTerritory) {
        Territory terr = TerritoryManager.get().getTerritoryOf(operator.m_20148_());
        if (terr == null) {
            return "你不是任何领地的成员";
        }
        // Either the owner or a member holding FOREIGN_MINISTER may manage authorizations.
        if (!terr.isOwner(operator.m_20148_()) && !terr.hasPosition(operator.m_20148_(), TerritoryPosition.FOREIGN_MINISTER)) {
            return "只有外交部部长或领地主可以调遣/授权外交官";
        }
        MemberInfo member = terr.getMember(target);
        if (member == null) {
            return "该玩家不是领地成员";
        }
        // Authorization needs the DIPLOMAT position first, because canConduct only honours an
        // authorization for a member who holds that position.
        if (!member.positions.contains(TerritoryPosition.DIPLOMAT)) {
            return "该玩家还不是外交官, 请先由领地主册封";
        }
        String targetName = playerName(operator.f_8924_, target);
        // A null or empty target revokes the authorization.
        if (toTerritory == null || toTerritory.isEmpty()) {
            terr.authorizedDiplomats.remove(target);
            record("AUTHORIZE", operator, terr.name, terr.name, "收回 " + targetName + " 的外交授权");
        } else {
            // "*" is accepted without a lookup; any other name must resolve to an existing
            // territory at this moment.
            if (!"*".equals(toTerritory) && TerritoryManager.get().findByName(toTerritory) == null) {
                return "目标领地不存在";
            }
            // The map is keyed by diplomat, so a new authorization replaces the previous one; a
            // diplomat has one target or "*" at a time.
            terr.authorizedDiplomats.put(target, toTerritory);
            record("AUTHORIZE", operator, terr.name, terr.name, "授权 " + targetName + " 对「" + ("*".equals(toTerritory) ? "任意领地" : toTerritory) + "」进行外交");
        }
        TerritoryManager.get().save();
        ServerPlayer targetPlayer = operator.f_8924_.m_6846_().m_11259_(target);
        if (targetPlayer != null) {
            targetPlayer.m_213846_(net.minecraft.network.chat.Component.m_237113_("📜 你在领地「" + terr.name + "」的外交授权已更新: " + (toTerritory == null || toTerritory.isEmpty() ? "已收回" : "目标「" + ("*".equals(toTerritory) ? "任意领地" : toTerritory) + "」"))
                    .m_130940_(net.minecraft.ChatFormatting.GOLD));
        }
        return null;
    }

    /** 玩家是否能以外交官身份对目标领地对接 */
    public boolean canConduct(UUID player, Territory from, String targetName) {
        // The owner always passes, and a foreign minister passes for any target. A diplomat passes
        // only with both the DIPLOMAT position and an authorization of "*" or exactly targetName:
        // one authorized for "Alpha" can act toward Alpha but not Beta.
        if (player == null || from == null) return false;
        if (from.isOwner(player)) return true;
        MemberInfo member = from.getMember(player);
        if (member == null) return false;
        if (member.positions.contains(TerritoryPosition.FOREIGN_MINISTER)) return true;
        String auth = from.authorizedDiplomats.get(player);
        if (auth != null && member.positions.contains(TerritoryPosition.DIPLOMAT)) {
            return "*".equals(auth) || auth.equals(targetName);
        }
        return false;
    }

    // ==================== 和谈 ====================

    /**
     * 发起和谈 (外交官行为)。条款在发起时立即锁定:
     *  - items: 赔偿物品从我方领地国库支出 (发起时即校验我方国库是否足够)
     *  - land: 割让我方领地内的矩形区域 (受尺寸限制; 发起时校验割让是否可行)
     *  - 其他: 无条件停战
     */
    public String proposePeace(ServerPlayer player, String targetName, String terms, String itemsSpec, int[] landBox) {
        Territory terr = TerritoryManager.get().getTerritoryOf(player.m_20148_());
        if (terr == null) {
            return "你不是任何领地的成员";
        }
        // Peace is only possible while the proposer's territory is in a war.
        War war = WarManager.get().getWarOf(terr.name);
        if (war == null) {
            return "你的领地当前不在战争中";
        }
        Territory target = TerritoryManager.get().findByName(targetName);
        if (target == null) {
            return "找不到领地「" + targetName + "」";
        }
        // sideIdOf returns null for a territory outside this war, which covers a target fighting
        // elsewhere or not at all; equal sides mean allies.
        String mySide = war.sideIdOf(terr.name);
        String theirSide = war.sideIdOf(target.name);
        if (theirSide == null || theirSide.equals(mySide)) {
            return "只能向交战中的敌方领地发起和谈";
        }
        if (!canConduct(player.m_20148_(), terr, target.name)) {
            return "你没有发起和谈的权限 (需外交官授权/外交部部长/领地主)";
        }
        JsonObject payload = new JsonObject();
        // A null terms value becomes "none" and falls into the default branch, as does any
        // unrecognised kind.
        String termsKind = terms == null ? "none" : terms;
        String termsText;
        switch (termsKind) {
            case "items" -> {
                if (itemsSpec == null || itemsSpec.isBlank()) {
                    return "请填写赔偿物品 (格式: minecraft:diamond:10,...)";
                }
                List<String> entries = splitSpec(itemsSpec);
                if (entries == null) {
                    return "物品格式错误, 应为 minecraft:diamond:10,...";
                }
                // The proposer's treasury is checked now so an unpayable offer is never sent;
                // applyPeaceTerms checks again at acceptance because the treasury may change in
                // between.
                String shortage = TreasuryManager.get().canPay(player.f_8924_, terr, entries);
                if (shortage != null) {
                    return shortage;
                }
                payload.addProperty("items", itemsSpec.trim());
                termsText = "赔偿物品: " + itemsSpec.trim();
            }
            case "land" -> {
                // landBox is laid out as {minX, minZ, maxX, maxZ}. Without one, the current
                // selection is converted to that order: pos1 at x 10, z 5 and pos2 at x -4, z 20
                // give {-4, 5, 10, 20}.
                int[] box = landBox;
                if (box == null) {
                    SelectionManager.Selection sel = SelectionManager.get(player);
                    if (!sel.active || sel.pos1 == null || sel.pos2 == null) {
                        return "请先使用 /territory select 或在地图上圈选要割让的区域";
                    }
                    box = new int[]{
                            Math.min(sel.pos1.m_123341_(), sel.pos2.m_123341_()),
                            Math.min(sel.pos1.m_123343_(), sel.pos2.m_123343_()),
                            Math.max(sel.pos1.m_123341_(), sel.pos2.m_123341_()),
                            Math.max(sel.pos1.m_123343_(), sel.pos2.m_123343_())
                    };
                }
                String landError = checkLandCession(terr, box);
                if (landError != null) {
                    return landError;
                }
                payload.addProperty("x1", box[0]);
                payload.addProperty("z1", box[1]);
                payload.addProperty("x2", box[2]);
                payload.addProperty("z2", box[3]);
                termsText = "割让土地 (" + box[0] + "," + box[1] + ")→(" + box[2] + "," + box[3] + ")";
            }
            default -> {
                payload.addProperty("terms", "none");
                termsText = "无条件停战";
            }
        }
        // Written after the switch so the payload carries the chosen kind; acceptPeace reads it
        // back to choose the branch in applyPeaceTerms.
        payload.addProperty("terms", termsKind);
        createRequest("peace", terr.name, target.name, player.m_20148_(), null, payload,
                termsText, Settings.peaceTtlMinutes() * 60_000L);
        record("PEACE_PROPOSE", player, terr.name, target.name, "发起和谈: " + termsText);
        // Owner, foreign ministers and diplomats of the target are told; offline officials see the
        // request only in the panel.
        notifyOfficials(player.f_8924_, target, "🕊 领地「" + terr.name + "」发起和谈: " + termsText + " (在领地面板-外交页回应)");
        return null;
    }

    /** 校验割让区域是否可行 (受尺寸限制且不能割空全部领地) */
    private String checkLandCession(Territory terr, int[] box) {
        // Coordinates are normalised again because callers may pass an unordered box.
        int x1 = Math.min(box[0], box[2]);
        int x2 = Math.max(box[0], box[2]);
        int z1 = Math.min(box[1], box[3]);
        int z2 = Math.max(box[1], box[3]);
        // Sizes are inclusive block counts: with a limit of 4 chunks, maxSize is 64, so x from 0
        // to 63 passes and 0 to 64 (65 blocks) is rejected.
        int maxSize = Settings.peaceLandMaxChunks() * 16;
        if (x2 - x1 + 1 > maxSize || z2 - z1 + 1 > maxSize) {
            return "割让区域不能超过 " + Settings.peaceLandMaxChunks() + " 区块边长";
        }
        // 割让区域的四个角点都必须位于领地内
        BlockPos[] corners = {
                new BlockPos(x1, terr.min().m_123342_(), z1),
                new BlockPos(x2, terr.min().m_123342_(), z1),
                new BlockPos(x1, terr.min().m_123342_(), z2),
                new BlockPos(x2, terr.min().m_123342_(), z2)
        };
        // Corner points sit at the territory's lowest y, so containment is effectively tested in x
        // and z only.
        for (BlockPos corner : corners) {
            if (!terr.contains(corner)) {
                return "割让区域必须完全位于我方领地内";
            }
        }
        // 不能割空全部领地
        List<BlockPos[]> remaining = TerritoryManager.get().clip(terr,
                new BlockPos(x1, terr.min().m_123342_(), z1),
                new BlockPos(x2, terr.max().m_123342_(), z2));
        // clip yields the parts of the territory that remain after removing a box spanning its
        // full height; an empty list means the box covers everything.
        if (remaining.isEmpty()) {
            return "不能割让全部领地";
        }
        return null;
    }

    /** 接受和谈 */
    private String acceptPeace(ServerPlayer player, Request r, Territory terrMine) {
        // The accepter's territory is the one receiving terms, and the proposer's territory is the
        // one that pays or cedes land.
        Territory terrTheirs = TerritoryManager.get().findByName(r.from);
        if (terrMine == null || terrTheirs == null) {
            return "相关领地不存在";
        }
        War war = WarManager.get().getWarOf(terrMine.name);
        if (war == null) {
            return "战争已结束";
        }
        String mySide = war.sideIdOf(terrMine.name);
        String theirSide = war.sideIdOf(terrTheirs.name);
        if (theirSide == null || theirSide.equals(mySide)) {
            return "双方已不在交战中";
        }
        String terms = r.payload.has("terms") ? r.payload.get("terms").getAsString() : "none";
        // Terms are applied before the war ends, so if they fail the war continues and accept
        // keeps the request pending.
        String error = applyPeaceTerms(player.f_8924_, terrTheirs, terrMine, terms, r);
        if (error != null) {
            return error;
        }
        WarManager.get().endWar(player.f_8924_, war, null, "和谈成功");
        record("PEACE_ACCEPT", player, terrMine.name, terrTheirs.name, "和谈达成: " + r.detail);
        broadcastTerritory(player.f_8924_, terrTheirs, "🕊【和谈成功】领地「" + terrMine.name + "」接受和谈: " + r.detail + ", 战争结束!");
        broadcastTerritory(player.f_8924_, terrMine, "🕊【和谈成功】你方与「" + terrTheirs.name + "」达成和谈: " + r.detail + ", 战争结束!");
        notifyCreator(player.f_8924_, r, "你的和谈提议已被「" + terrMine.name + "」接受, 战争结束!");
        return null;
    }

    /** 接受参战审批 */
    private String acceptWarJoin(ServerPlayer player, Request r, Territory terrMine) {
        // The war key is two territory names joined by "|", split with an escaped regex. Only
        // parts[0] is used to find the war, and a key of any other shape is handled like an ended
        // war.
        String warKey = r.payload.has("war") ? r.payload.get("war").getAsString() : "";
        String side = r.payload.has("side") ? r.payload.get("side").getAsString() : "";
        String[] parts = warKey.split("\\|");
        War war = parts.length == 2 ? WarManager.get().getWarOf(parts[0]) : null;
        // Looking up the war's attacker again confirms the war is still active, not just
        // referenced by the key.
        if (war == null || WarManager.get().getWarOf(war.attacker) == null) {
            return "战争已结束";
        }
        Territory requester = TerritoryManager.get().findByName(r.from);
        if (requester == null) {
            return "发起方领地不存在";
        }
        // A territory can belong to only one war, so a requester that has joined another in the
        // meantime is refused.
        if (WarManager.get().getWarOf(requester.name) != null) {
            return "该领地已参战";
        }
        if (terrMine == null || !terrMine.isOwner(player.m_20148_())) {
            return "只有领地主可以批准参战";
        }
        // Same side mapping as canRespond: "attacker" means A, anything else means B.
        String mySideId = "attacker".equals(side) ? "A" : "B";
        if (!mySideId.equals(war.sideIdOf(terrMine.name))) {
            return "你不在目标阵营";
        }
        String error = WarManager.get().joinWar(player.f_8924_, war, requester, mySideId, "获批加入 (批准人: " + player.m_7755_().getString() + ")");
        if (error != null) {
            return error;
        }
        record("WAR_JOIN_ACCEPT", player, requester.name, terrMine.name, "同意「" + requester.name + "」加入战争 (" + War.sideDisplay(mySideId) + ")");
        return null;
    }

    /** 执行和谈条款 (giver 为出让方, taker 为接收方) */
    private String applyPeaceTerms(MinecraftServer server, Territory giver, Territory taker, String terms, Request r) {
        switch (terms) {
            case "items" -> {
                String itemsSpec = r.payload.has("items") ? r.payload.get("items").getAsString() : "";
                List<String> entries = splitSpec(itemsSpec);
                if (entries == null) {
                    return "物品条款数据损坏";
                }
                // The giver's treasury is checked again because items may have been spent since
                // the proposal.
                String shortage = TreasuryManager.get().canPay(server, giver, entries);
                if (shortage != null) {
                    return "赔偿方国库不足: " + shortage;
                }
                // 接收方须已设立国库或领地主在线
                boolean recipientOnline = server.m_6846_().m_11259_(taker.owner) != null;
                // This is checked before anything is taken, so a refusal here moves no items.
                if (taker.treasury == null && !recipientOnline) {
                    return "接收方未设立国库且领地主不在线, 无法接收赔偿";
                }
                // A null result means the items could not be taken, even after canPay passed.
                List<ItemStack> taken = TreasuryManager.get().takeItems(server, giver, entries);
                if (taken == null) {
                    return "赔偿方国库不足";
                }
                // If delivery fails, the taken stacks go back to the giver through the same
                // delivery call before the error is returned.
                String deliverError = TreasuryManager.get().deliverItems(server, taker, taken);
                if (deliverError != null) {
                    TreasuryManager.get().deliverItems(server, giver, taken);
                    return deliverError;
                }
                // Both treasuries log the transfer under the proposer's short id, not the
                // accepting player.
                TreasuryManager.get().addLog(giver.name, proposerShortId(r), "和谈赔偿支出: " + itemsSpec);
                TreasuryManager.get().addLog(taker.name, proposerShortId(r), "和谈赔偿收入: " + itemsSpec);
            }
            case "land" -> {
                // Stored coordinates are normalised again so a payload with swapped corners still
                // yields a min/max box.
                int x1 = Math.min(r.payload.get("x1").getAsInt(), r.payload.get("x2").getAsInt());
                int x2 = Math.max(r.payload.get("x1").getAsInt(), r.payload.get("x2").getAsInt());
                int z1 = Math.min(r.payload.get("z1").getAsInt(), r.payload.get("z2").getAsInt());
                int z2 = Math.max(r.payload.get("z1").getAsInt(), r.payload.get("z2").getAsInt());
                // 割地时再次校验 (防止发起后领地已被改动)
                String landError = checkLandCession(giver, new int[]{x1, z1, x2, z2});
                if (landError != null) {
                    return "割地条款已失效: " + landError;
                }
                // An inclusive rectangle intersection test against every area of other territories
                // in the giver's dimension, with area[0] as the low corner and area[1] as the high
                // one; x 0..10 and an area at x 10..20 overlap because they share x = 10.
                for (Territory other : TerritoryManager.get().allSorted()) {
                    if (other == giver || other == taker) continue;
                    if (!other.dimension.equals(giver.dimension)) continue;
                    for (BlockPos[] area : other.areas) {
                        if (x1 <= area[1].m_123341_() && x2 >= area[0].m_123341_()
                                && z1 <= area[1].m_123343_() && z2 >= area[0].m_123343_()) {
                            return "割让区域与领地「" + other.name + "」重叠";
                        }
                    }
                }
                // The ceded box spans the giver's full height, from its minimum to its maximum y.
                BlockPos pos1 = new BlockPos(x1, giver.min().m_123342_(), z1);
                BlockPos pos2 = new BlockPos(x2, giver.max().m_123342_(), z2);
                // The taker gains the box first; pruneOverlapping then runs for the taker before
                // the giver's areas are clipped.
                taker.addArea(pos1, pos2);
                RegionManager.get().pruneOverlapping(taker);
                // The giver's areas are replaced wholesale by what clip leaves outside the ceded
                // box.
                List<BlockPos[]> remaining = TerritoryManager.get().clip(giver, pos1, pos2);
                if (remaining.isEmpty()) {
                    return "不能割让全部领地";
                }
                giver.areas.clear();
                giver.areas.addAll(remaining);
                TerritoryManager.get().save();
                // The change is announced to every online player, not just the two territories.
                server.m_6846_().m_240416_(net.minecraft.network.chat.Component.m_237113_(
                                "🏴【领土变更】和谈割地: 领地「" + giver.name + "」将 "
                                        + (x2 - x1 + 1) + "x" + (z2 - z1 + 1) + " 区域割让给「" + taker.name + "」")
                        .m_130940_(net.minecraft.ChatFormatting.GOLD), false);
            }
            default -> {
                // 无条件停战, 无需执行条款
            }
        }
        return null;
    }

    private String proposerShortId(Request r) {
        try {
            // Returns the first eight characters of the proposer's UUID, or "?" when fromPlayer
            // does not parse.
            return UUID.fromString(r.fromPlayer).toString().substring(0, 8);
        } catch (Exception e) {
            return "?";
        }
    }

    // ==================== 通话 ====================

    /**
     * 发起通话请求。
     * type=private: 私信麦, target=本领地在线成员的玩家名, 待对方接受
     * type=diplo  : 外交麦, target=目标领地名, 待对方官员接受
     */
    public String startCall(ServerPlayer player, String type, String targetName) {
        Territory terr = TerritoryManager.get().getTerritoryOf(player.m_20148_());
        if (terr == null) {
            return "你不是任何领地的成员";
        }
        if ("private".equals(type)) {
            // The target is looked up by name among online players only.
            ServerPlayer target = player.f_8924_.m_6846_().m_11255_(targetName);
            if (target == null) {
                return "找不到在线玩家 " + targetName;
            }
            Territory targetTerr = TerritoryManager.get().getTerritoryOf(target.m_20148_());
            // Territories are compared by identity, so both players must resolve to the same
            // territory object.
            if (targetTerr == null || targetTerr != terr) {
                return "私信麦仅限与本领地成员通话";
            }
            if (target.m_20148_().equals(player.m_20148_())) {
                return "不能与自己通话";
            }
            // 去重: 已有待处理的同对私信麦请求
            for (Request r : requests.values()) {
                if ("call_private".equals(r.type) && r.fromPlayer.equals(player.m_20148_().toString())
                        && r.toPlayer.equals(target.m_20148_().toString())) {
                    return "已有待对方处理的私信麦请求";
                }
            }
            if (inCallWith(player.m_20148_(), target.m_20148_())) {
                return "你们已在通话中";
            }
            // Call invitations live five minutes, independent of the peace ttl setting.
            createRequest("call_private", terr.name, terr.name, player.m_20148_(), target.m_20148_(),
                    new JsonObject(), "私信麦通话请求", 5 * 60_000L);
            notify(target, "📞 " + player.m_7755_().getString() + " 向你发起私信麦通话, 可在领地面板-语音页接受/拒绝");
            record("CALL_PRIVATE_REQ", player, terr.name, terr.name, "向 " + targetName + " 发起私信麦");
            return null;
        } else if ("diplo".equals(type)) {
            Territory target = TerritoryManager.get().findByName(targetName);
            if (target == null) {
                return "找不到领地「" + targetName + "」";
            }
            if (target == terr) {
                return "不能与本领地通话";
            }
            if (!canConduct(player.m_20148_(), terr, target.name)) {
                return "你没有外交通话权限 (需外交官授权/外交部部长/领地主)";
            }
            // No recipient player is set, so any official of the target who passes canRespond may
            // answer.
            createRequest("call_diplo", terr.name, target.name, player.m_20148_(), null, new JsonObject(),
                    "外交麦通话请求", 5 * 60_000L);
            notifyOfficials(player.f_8924_, target, "📞 领地「" + terr.name + "」的外交官 " + player.m_7755_().getString() + " 请求外交麦通话 (在领地面板-语音页接受/拒绝)");
            record("CALL_DIPLO_REQ", player, terr.name, target.name, "发起外交麦通话请求");
            return null;
        }
        return "未知通话类型";
    }

    private String acceptCall(ServerPlayer player, Request r, Territory terrMine, String type) {
        if (terrMine == null) {
            return "你不是任何领地的成员";
        }
        UUID from;
        try {
            // A request whose creator id does not parse cannot become a call, since the creator
            // must be a member.
            from = UUID.fromString(r.fromPlayer);
        } catch (Exception e) {
            return "请求数据损坏";
        }
        if ("private".equals(type)) {
            // For private calls the caller must still belong to the accepter's territory when the
            // request is accepted.
            Territory fromTerr = TerritoryManager.get().getTerritoryOf(from);
            if (fromTerr == null || fromTerr != terrMine) {
                return "对方已不在你的领地";
            }
        }
        if (inCallWith(from, player.m_20148_())) {
            return "你们已在通话中";
        }
        Call call = new Call();
        // Call ids draw from the same counter as request ids.
        call.id = "c" + (++idSeq);
        call.type = type;
        call.terrA = r.from;
        call.terrB = terrMine.name;
        // playerName resolves the caller even when offline, falling back to a short id.
        call.nameA = playerName(player.f_8924_, from);
        call.nameB = player.m_7755_().getString();
        call.members.add(from);
        call.members.add(player.m_20148_());
        call.created = System.currentTimeMillis();
        call.label = ("private".equals(type) ? "私信麦: " : "外交麦: ") + call.nameA + " ↔ " + call.nameB;
        // Saved before record, which saves again after appending its history entry.
        calls.put(call.id, call);
        save();
        record("diplo".equals(type) ? "CALL_DIPLO" : "CALL_PRIVATE", player, r.from, terrMine.name, "通话开始: " + call.label);
        ServerPlayer caller = player.f_8924_.m_6846_().m_11259_(from);
        if (caller != null) {
            caller.m_213846_(net.minecraft.network.chat.Component.m_237113_("📞 通话已接通: " + call.label + " (语音页可挂断)")
                    .m_130940_(net.minecraft.ChatFormatting.GREEN));
        }
        player.m_213846_(net.minecraft.network.chat.Component.m_237113_("📞 通话已接通: " + call.label + " (语音页可挂断)")
                .m_130940_(net.minecraft.ChatFormatting.GREEN));
        // Called after the call set changes so the voice integration sees the new membership.
        VoiceIntegration.refresh(player.f_8924_);
        return null;
    }

    /** 挂断通话 */
    public String endCall(ServerPlayer player, String callId) {
        Call call = calls.get(callId);
        if (call == null) {
            return "通话不存在";
        }
        // remove reports whether the player was a member, which doubles as the membership check.
        if (!call.members.remove(player.m_20148_())) {
            return "你不在该通话中";
        }
        record("CALL_END", player, call.terrA, call.terrB, "退出通话: " + call.label);
        // With two members, one leaving drops the call entirely; larger calls continue without the
        // leaver.
        if (call.members.size() < 2) {
            calls.remove(callId);
        }
        save();
        VoiceIntegration.refresh(player.f_8924_);
        return null;
    }

    /**
     * Scans every call, so a player in several calls gets all of them in insertion order.
     */
    public List<Call> callsOf(UUID player) {
        List<Call> result = new ArrayList<>();
        for (Call c : calls.values()) {
            if (c.members.contains(player)) {
                result.add(c);
            }
        }
        return result;
    }

    public Collection<Call> allCalls() {
        return calls.values();
    }

    /**
     * True if any single call holds both players, whatever its type.
     */
    private boolean inCallWith(UUID a, UUID b) {
        for (Call c : calls.values()) {
            if (c.members.contains(a) && c.members.contains(b)) {
                return true;
            }
        }
        return false;
    }

    // ==================== 定时 / 工具 ====================

    public void tick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        boolean dirty = false;
        // 过期请求
        Iterator<Map.Entry<String, Request>> rit = requests.entrySet().iterator();
        while (rit.hasNext()) {
            Request r = rit.next().getValue();
            // The same expiry rule as accept: a request with created 0 and ttl 600000 expires once
            // now exceeds 600000 ms.
            if (now > r.created + r.ttl) {
                rit.remove();
                dirty = true;
            }
        }
        // 离线成员超时踢离 / 空通话清理
        Iterator<Map.Entry<String, Call>> cit = calls.entrySet().iterator();
        while (cit.hasNext()) {
            Call c = cit.next().getValue();
            boolean changed = false;
            // Iterates over a copy so members can be removed from the live set inside the loop.
            for (UUID m : new ArrayList<>(c.members)) {
                if (server.m_6846_().m_11259_(m) == null) {
                    // putIfAbsent stores now on the first offline tick and returns null, giving
                    // offlineFor 0; later ticks get the stored start. A member offline from t=0 is
                    // kept at t=60000 and removed at the first tick after that.
                    Long since = c.offlineAt.putIfAbsent(m, now);
                    long offlineFor = now - (since == null ? now : since);
                    if (offlineFor > 60_000L) {
                        c.members.remove(m);
                        changed = true;
                    }
                } else {
                    // Coming back online clears the timer, so the grace period restarts after the
                    // next disconnect.
                    c.offlineAt.remove(m);
                }
            }
            // Also removes calls that were loaded or left with fewer than two members.
            if (c.members.size() < 2) {
                cit.remove();
                changed = true;
            }
            if (changed) {
                dirty = true;
            }
        }
        // Saves and refreshes once per tick at most, and only when something changed.
        if (dirty) {
            save();
            VoiceIntegration.refresh(server);
        }
    }

    /** 解析物品条款格式 "mod:item:count,..." (仅校验格式), 合法返回条目列表, 否则 null */
    public static List<String> splitSpec(String spec) {
        // Checks format only: "minecraft:diamond:10, ,minecraft:iron_ingot:5" gives two entries,
        // with the blank part skipped.
        List<String> result = new ArrayList<>();
        if (spec == null || spec.isBlank()) {
            return null;
        }
        for (String part : spec.split(",")) {
            part = part.trim();
            if (part.isEmpty()) continue;
            String[] x = part.split(":");
            // Every part needs exactly three colon-separated fields, so "diamond:10" or "a:b:c:5"
            // makes the whole spec invalid.
            if (x.length != 3) {
                return null;
            }
            try {
                // The count only has to parse as an int; no range is checked here.
                Integer.parseInt(x[2]);
            } catch (NumberFormatException e) {
                return null;
            }
            result.add(part);
        }
        // A spec made only of blank parts returns null rather than an empty list.
        return result.isEmpty() ? null : result;
    }

    private static String str(JsonObject o, String key) {
        // Absent keys read as an empty string, which is why loaded objects have "" rather than
        // null.
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    public static String playerName(MinecraftServer server, UUID uuid) {
        // An online name comes first, then the server's cached profile if one is available, and
        // finally the first eight characters of the UUID.
        ServerPlayer player = server.m_6846_().m_11259_(uuid);
        if (player != null) {
            return player.m_7755_().getString();
        }
        if (server.m_129927_() != null) {
            java.util.Optional<com.mojang.authlib.GameProfile> profile = server.m_129927_().m_11002_(uuid);
            if (profile.isPresent()) {
                return profile.get().getName();
            }
        }
        return uuid.toString().substring(0, 8);
    }

    private void notify(ServerPlayer player, String message) {
        player.m_213846_(net.minecraft.network.chat.Component.m_237113_(message).m_130940_(net.minecraft.ChatFormatting.GOLD));
    }

    private void notifyOfficials(MinecraftServer server, Territory terr, String message) {
        // A set so an owner who also holds a position is messaged only once; diplomats are
        // included whether or not they are authorized.
        Set<UUID> targets = new java.util.HashSet<>();
        targets.add(terr.owner);
        for (MemberInfo member : terr.members.values()) {
            if (member.positions.contains(TerritoryPosition.FOREIGN_MINISTER) || member.positions.contains(TerritoryPosition.DIPLOMAT)) {
                targets.add(member.uuid);
            }
        }
        for (UUID uuid : targets) {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) {
                notify(player, message);
            }
        }
    }

    private void broadcastTerritory(MinecraftServer server, Territory terr, String message) {
        // Every member key of the territory is messaged if online; offline members receive
        // nothing.
        for (UUID uuid : terr.members.keySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) {
                notify(player, message);
            }
        }
    }
}
