/*
 * Keeps one drill per territory name in memory, plus a cooldown timestamp per territory, and
 * mirrors both to drills.json. load must run first because it sets saveFile, and every method that
 * changes state then rewrites the whole file through save. Command methods find the acting
 * player's territory and its drill, check roles, and return null on success or a message string on
 * failure. tick ends drills whose end time has passed, which starts their cooldown and clears the
 * territory's warState. Orders store a marker on the drill and message each receiver who is
 * online.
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
import com.mirovex.integrations.XaeroMapSender;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class DrillManager {
    /**
     * Single shared instance reached through get(); the private constructor below keeps it the
     * only one.
     */
    private static final DrillManager INSTANCE = new DrillManager();
    public static DrillManager get() { return INSTANCE; }

    /**
     * Keyed by territory name, so a territory has at most one active drill; values are the live
     * Drill objects that the team and order methods change in place.
     */
    private final Map<String, Drill> activeDrills = new HashMap<>();
    /**
     * Territory name to the epoch millisecond from which a new drill may start. Entries are only
     * overwritten by endDrill, never removed; load clears them all before rereading.
     */
    private final Map<String, Long> cooldowns = new HashMap<>();
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private Path saveFile;

    private DrillManager() {}

    public void load(MinecraftServer server) {
        // The path is rebuilt on every load, so state always belongs to the server passed in most
        // recently.
        saveFile = server.m_129843_(LevelResource.f_78182_).resolve("drills.json");
        // Clearing first keeps a previous server's drills and cooldowns from leaking into this
        // one.
        activeDrills.clear();
        cooldowns.clear();
        // With no file the manager starts empty, but saveFile stays set, so the first save creates
        // the file.
        if (!Files.exists(saveFile)) return;
        try (Reader r = Files.newBufferedReader(saveFile)) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            if (root.has("cooldowns")) {
                for (var e : root.getAsJsonObject("cooldowns").entrySet())
                    cooldowns.put(e.getKey(), e.getValue().getAsLong());
            }
            if (root.has("activeDrills")) {
                // A drill that fails to deserialize comes back as null and is skipped, so one bad
                // entry does not stop the rest from loading.
                for (JsonElement je : root.getAsJsonArray("activeDrills")) {
                    Drill d = deserialize(je.getAsJsonObject());
                    if (d != null) {
                        activeDrills.put(d.territory, d);
                        Territory t = TerritoryManager.get().findByName(d.territory);
                        // warState is not stored in drills.json, so it is restored here on each
                        // territory that still has a running drill.
                        if (t != null) t.warState = "drill";
                    }
                }
            }
            MiroVex.LOGGER.info("[Drill] Loaded {} active drills, {} cooldowns",
                    activeDrills.size(), cooldowns.size());
        } catch (Exception e) {
            // Errors outside deserialize, such as a malformed cooldown value, land here and abort
            // the rest of the load.
            MiroVex.LOGGER.error("[Drill] Failed to load drills", e);
            // 读取失败时不再写回, 以免覆盖原文件
            saveFile = null;
        }
    }

    public void save() {
        // A null saveFile means load has not run or has failed, and writing is then skipped
        // entirely.
        if (saveFile == null) return;
        try {
            Files.createDirectories(saveFile.getParent());
            JsonObject root = new JsonObject();
            JsonObject cd = new JsonObject();
            for (var e : cooldowns.entrySet()) cd.addProperty(e.getKey(), e.getValue());
            root.add("cooldowns", cd);
            JsonArray arr = new JsonArray();
            // The drill's own territory field is written, not the map key, and load rebuilds the
            // key from that field.
            for (Drill d : activeDrills.values()) arr.add(serialize(d));
            root.add("activeDrills", arr);
            // newBufferedWriter truncates the existing file, so each save replaces the whole file
            // with the current state.
            try (Writer w = Files.newBufferedWriter(saveFile)) { gson.toJson(root, w); }
        } catch (IOException e) {
            MiroVex.LOGGER.error("[Drill] Failed to save drills", e);
        }
    }

    // ---- Queries ----

    public Drill getDrillOfTerritory(String territory) {
        return territory == null ? null : activeDrills.get(territory);
    }

    public Drill getDrillOfPlayer(UUID player) {
        Territory t = TerritoryManager.get().getTerritoryOf(player);
        if (t == null) return null;
        // Unlike getDrillOfTerritory, this resolves the territory from the player's membership
        // first.
        return activeDrills.get(t.name);
    }

    public boolean isDrilling(String territory) {
        return activeDrills.containsKey(territory);
    }

    public Collection<Drill> allDrills() {
        // Returns the map's live values view, so it reflects later starts and ends; callers that
        // may end drills while iterating need a copy, as tick makes.
        return activeDrills.values();
    }

    public long cooldownEndsAt(String territory) {
        // 0 means no cooldown recorded, which is always in the past, so the start check passes.
        return cooldowns.getOrDefault(territory, 0L);
    }

    // ---- Start / End ----

    public String startDrill(ServerPlayer starter, int durationMinutes) {
        Territory t = TerritoryManager.get().getTerritoryOf(starter.m_20148_());
        if (t == null) return "你不是任何领地的成员";
        // The owner is let through without holding START_DRILL.
        if (!t.isOwner(starter.m_20148_()) && !t.hasPermission(starter.m_20148_(), Permission.START_DRILL))
            return "你没有发起演习的权限";
        if (WarManager.get().isInWar(t.name)) return "领地正在战争中, 无法演习";
        if (isDrilling(t.name)) return "领地已有进行中的演习";
        long nextAllowed = cooldownEndsAt(t.name);
        // Remaining minutes are rounded down by integer division: 150000 ms left is shown as 2
        // minutes, and under 60000 ms shows as 0.
        if (System.currentTimeMillis() < nextAllowed)
            return "演习冷却中, 还需 " + ((nextAllowed - System.currentTimeMillis()) / 60000) + " 分钟";
        long now = System.currentTimeMillis();
        // The starter becomes the first commander. The long literal makes the product a long; 30
        // minutes gives an end time of now + 1,800,000 ms.
        Drill d = new Drill(t.name, starter.m_20148_(), now, now + durationMinutes * 60_000L);
        activeDrills.put(t.name, d);
        t.warState = "drill";
        // The file is written before the refresh calls and the broadcast, once the map and
        // warState already hold the new drill.
        save();
        NametagManager.refreshAll(starter.f_8924_);
        XaeroMapSender.refreshAll(starter.f_8924_);
        starter.f_8924_.m_6846_().m_240416_(
                Component.m_237113_(
                        "🎯【演习】领地「" + t.name + "」开始内部演习! 总指挥: "
                        + starter.m_7755_().getString() + ", 时长 " + durationMinutes + " 分钟")
                .m_130940_(ChatFormatting.GOLD), false);
        return null;
    }

    public void endDrill(MinecraftServer server, Drill d, String reason) {
        // The drill is removed by its territory name, so passing a copy removes the same entry.
        activeDrills.remove(d.territory);
        Territory t = TerritoryManager.get().findByName(d.territory);
        // warState is cleared to null whatever value it held before.
        if (t != null) t.warState = null;
        long now = System.currentTimeMillis();
        // The cooldown runs from the moment the drill ends, not from its start; a setting of 24
        // hours puts the next allowed start at now + 86,400,000 ms.
        long cd = TerritoryConfig.DRILL_COOLDOWN_HOURS.get() * 3600_000L;
        cooldowns.put(d.territory, now + cd);
        save();
        NametagManager.refreshAll(server);
        XaeroMapSender.refreshAll(server);
        server.m_6846_().m_240416_(
                Component.m_237113_(
                        "🏁【演习结束】领地「" + d.territory + "」演习结束 (" + reason + "), "
                        + "进入 " + TerritoryConfig.DRILL_COOLDOWN_HOURS.get() + " 小时冷却")
                .m_130940_(ChatFormatting.GRAY), false);
    }

    // ---- Team management ----

    public String teamCreate(ServerPlayer op, String teamName) {
        // Team changes only ever touch the drill of the operator's own territory.
        Drill d = requireDrill(op);
        if (d == null) return "当前没有进行中的演习";
        if (!isOwnerOrCommander(op, d)) return "只有领地主或总指挥可以管理队伍";
        // The cap is checked before the name, so when the cap is reached even a duplicate name
        // gets the limit message.
        if (d.teams.size() >= TerritoryConfig.MAX_TEAMS.get()) return "队伍数量已达上限 " + TerritoryConfig.MAX_TEAMS.get();
        // Team names are exact, case-sensitive map keys.
        if (d.teams.containsKey(teamName)) return "队伍名已存在";
        Drill.TeamData td = new Drill.TeamData();
        td.name = teamName;
        d.teams.put(teamName, td);
        save();
        NametagManager.refreshAll(op.f_8924_);
        return null;
    }

    public String teamDelete(ServerPlayer op, String teamName) {
        Drill d = requireDrill(op);
        if (d == null) return "当前没有进行中的演习";
        if (!isOwnerOrCommander(op, d)) return "只有领地主或总指挥可以管理队伍";
        Drill.TeamData td = d.teams.remove(teamName);
        if (td == null) return "队伍不存在";
        save();
        NametagManager.refreshAll(op.f_8924_);
        return null;
    }

    public String teamJoin(ServerPlayer op, String teamName, ServerPlayer target) {
        Drill d = requireDrill(op);
        if (d == null) return "当前没有进行中的演习";
        // A team leader may only change the team named in the call, because isTeamLeader looks up
        // that team.
        if (!isOwnerOrCommander(op, d) && !isTeamLeader(op, d, teamName))
            return "只有领地主/总指挥/队长可以调整队员";
        Drill.TeamData td = d.teams.get(teamName);
        if (td == null) return "队伍不存在";
        Territory t = TerritoryManager.get().findByName(d.territory);
        // The commander may join a team only while also being the territory owner; the same rule
        // allows an owner who commands.
        if (target.m_20148_().equals(d.commander) && (t == null || !t.isOwner(target.m_20148_())))
            return "总指挥不能加入队伍";
        // 移除旧队伍
        for (Drill.TeamData other : d.teams.values()) {
            // The loop also covers td itself, so a target who leads td loses that role and is then
            // added back as a plain member. Either way the target ends up in td and in no other
            // team.
            other.members.remove(target.m_20148_());
            if (other.leader != null && other.leader.equals(target.m_20148_())) other.leader = null;
        }
        td.members.add(target.m_20148_());
        save();
        NametagManager.refreshAll(op.f_8924_);
        return null;
    }

    public String teamLeave(ServerPlayer p) {
        Drill d = requireDrill(p);
        if (d == null) return "当前没有进行中的演习";
        // Leaving always succeeds once a drill exists, even when the player was in no team.
        for (Drill.TeamData td : d.teams.values()) {
            td.members.remove(p.m_20148_());
            if (td.leader != null && td.leader.equals(p.m_20148_())) td.leader = null;
        }
        save();
        NametagManager.refreshAll(p.f_8924_);
        return null;
    }

    public String teamSetLeader(ServerPlayer op, String teamName, ServerPlayer target) {
        Drill d = requireDrill(op);
        if (d == null) return "当前没有进行中的演习";
        if (!isOwnerOrCommander(op, d)) return "只有领地主或总指挥可以设置队长";
        Drill.TeamData td = d.teams.get(teamName);
        if (td == null) return "队伍不存在";
        // Unlike teamJoin, there is no owner exception here: an owner who is also commander still
        // cannot lead a team.
        if (target.m_20148_().equals(d.commander)) return "总指挥不能兼任队长";
        // 移除旧队伍
        for (Drill.TeamData other : d.teams.values()) {
            // The target team is skipped so that an existing membership in it is kept, while
            // membership and leadership anywhere else are dropped.
            if (other == td) continue;
            other.members.remove(target.m_20148_());
            if (other.leader != null && other.leader.equals(target.m_20148_())) other.leader = null;
        }
        if (!td.contains(target.m_20148_())) td.members.add(target.m_20148_()); // auto join
        // Any previous leader of td is replaced but stays on as a member.
        td.leader = target.m_20148_();
        save();
        NametagManager.refreshAll(op.f_8924_);
        return null;
    }

    public String setCommander(ServerPlayer op, ServerPlayer target) {
        Territory t = TerritoryManager.get().getTerritoryOf(op.m_20148_());
        if (t == null) return "你不是任何领地的成员";
        Drill d = activeDrills.get(t.name);
        // The drill check comes before the owner check, so a non-owner gets the no-drill message
        // while no drill is running.
        if (d == null) return "当前没有进行中的演习, 请在演习开始后设置总指挥";
        if (!t.isOwner(op.m_20148_())) return "只有领地主可以任命总指挥";
        Territory tt = TerritoryManager.get().getTerritoryOf(target.m_20148_());
        // The target must belong to the same territory, found by name, as the operator.
        if (tt == null || !tt.name.equals(t.name)) return "总指挥必须是本领地成员";
        // The old commander gets no team or role change here.
        d.commander = target.m_20148_();
        save();
        NametagManager.refreshAll(op.f_8924_);
        return null;
    }

    // ---- Order broadcast ----

    public String order(ServerPlayer sender, String target, String type,
                       double x, double y, double z) {
        Drill d = requireDrill(sender);
        if (d == null) return "当前没有进行中的演习";
        if (!"attack".equals(type) && !"defend".equals(type) && !"rally".equals(type))
            return "指令类型必须是 attack(进攻) / defend(防守) / rally(集结)";

        // Only the three types accepted above can reach this mapping, so the final branch always
        // means rally.
        String typeStr = "attack".equals(type) ? "进攻" : "defend".equals(type) ? "防守" : "集结";

        // 确定受众
        List<UUID> receivers = new ArrayList<>();
        String targetLabel;
        // "all" is matched without case; team names below are matched exactly.
        if ("all".equalsIgnoreCase(target)) {
            if (!isCommander(sender, d)) return "只有总指挥可以指挥所有队伍";
            for (UUID u : allDrillMembers(d)) receivers.add(u);
            targetLabel = "全体";
        } else {
            // 队伍
            Drill.TeamData td = d.teams.get(target);
            if (td != null) {
                // With no leader, the team's command check is made against the commander.
                if (!d.canCommand(sender.m_20148_(), td.leader != null ? td.leader : d.commander)
                        && !isCommander(sender, d))
                    return "你只能指挥本小队的成员";
                for (UUID u : td.members) receivers.add(u);
                // 队长通常已在队员列表中, 不重复计入
                if (td.leader != null && !td.members.contains(td.leader)) receivers.add(td.leader);
                targetLabel = "队伍[" + td.name + "]";
            } else {
                // 玩家名
                ServerPlayer tp = sender.f_8924_.m_6846_().m_11255_(target);
                if (tp == null) return "找不到目标玩家 " + target;
                if (!d.canCommand(sender.m_20148_(), tp.m_20148_()))
                    return "你只能指挥本小队的成员";
                receivers.add(tp.m_20148_());
                targetLabel = "玩家[" + tp.m_7755_().getString() + "]";
            }
        }

        // An empty target, such as a team with no members or leader, returns before any marker is
        // stored or any message is sent.
        if (receivers.isEmpty()) return "目标为空";

        // 保存标记
        String markerId = type + "_" + d.markers.size();
        Drill.DrillMarker m = new Drill.DrillMarker();
        m.id = markerId; m.type = type; m.x = x; m.y = y; m.z = z;
        m.time = System.currentTimeMillis();
        m.sender = sender.m_7755_().getString();
        d.markers.put(markerId, m);
        save();
        XaeroMapSender.refreshAll(sender.f_8924_);

        // 私信
        String senderRole = d.roleOf(sender.m_20148_());
        // The int cast truncates toward zero, so x = -3.7 is shown as -3.
        String coordStr = "(" + (int) x + ", " + (int) y + ", " + (int) z + ")";
        MutableComponent msg = Component
                .m_237113_("📢【指挥】" + senderRole + " " + sender.m_7755_().getString()
                        + " 对 " + targetLabel + " 下达指令: " + typeStr + " → " + coordStr)
                .m_130940_(ChatFormatting.GOLD);
        for (UUID u : receivers) {
            // Receivers who are offline are skipped quietly, but still count in the total reported
            // to the sender.
            ServerPlayer rp = sender.f_8924_.m_6846_().m_11259_(u);
            if (rp != null) {
                rp.m_213846_(msg);
                rp.m_213846_(Component
                        .m_237113_("目标坐标: " + coordStr)
                        .m_130940_(ChatFormatting.YELLOW));
            }
        }
        sender.m_213846_(Component
                .m_237113_("✔ 指令已下达给 " + targetLabel + " (" + receivers.size() + " 人)")
                .m_130940_(ChatFormatting.GREEN));
        return null;
    }

    // ---- Tick ----

    public void tick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        // A copy is iterated because endDrill removes entries from activeDrills, which would break
        // iteration over the live values.
        for (Drill d : new ArrayList<>(activeDrills.values())) {
            // A drill ends on the first tick at or after its end time, so it can end up to one
            // tick late.
            if (now >= d.endTime) {
                endDrill(server, d, "演习时间到");
            }
        }
    }

    // ---- Helpers ----

    private Drill requireDrill(ServerPlayer p) {
        // Returns null both when the player has no territory and when that territory has no drill,
        // and callers show one message for both cases.
        Territory t = TerritoryManager.get().getTerritoryOf(p.m_20148_());
        if (t == null) return null;
        return activeDrills.get(t.name);
    }

    private boolean isOwnerOrCommander(ServerPlayer p, Drill d) {
        Territory t = TerritoryManager.get().getTerritoryOf(p.m_20148_());
        // The owner check uses the player's current territory, not the drill's territory.
        if (t != null && t.isOwner(p.m_20148_())) return true;
        return d.commander != null && d.commander.equals(p.m_20148_());
    }

    private boolean isCommander(ServerPlayer p, Drill d) {
        return d.commander != null && d.commander.equals(p.m_20148_());
    }

    private boolean isTeamLeader(ServerPlayer p, Drill d, String teamName) {
        Drill.TeamData td = d.teams.get(teamName);
        return td != null && td.leader != null && td.leader.equals(p.m_20148_());
    }

    private List<UUID> allDrillMembers(Drill d) {
        List<UUID> list = new ArrayList<>();
        // The commander comes first, then each team's leader and its members, each player once
        // (an owner who commands may also be in a team).
        if (d.commander != null) list.add(d.commander);
        for (Drill.TeamData td : d.teams.values()) {
            if (td.leader != null && !list.contains(td.leader)) list.add(td.leader);
            for (UUID u : td.members) if (!list.contains(u)) list.add(u);
        }
        return list;
    }

    // ---- Serialization ----

    private JsonObject serialize(Drill d) {
        JsonObject o = new JsonObject();
        o.addProperty("territory", d.territory);
        // A missing commander is written as an empty string, which deserialize turns back into
        // null.
        o.addProperty("commander", d.commander != null ? d.commander.toString() : "");
        o.addProperty("startTime", d.startTime);
        o.addProperty("endTime", d.endTime);
        JsonArray teams = new JsonArray();
        for (Drill.TeamData td : d.teams.values()) {
            JsonObject t = new JsonObject();
            t.addProperty("name", td.name);
            // Empty string again stands for no leader.
            t.addProperty("leader", td.leader != null ? td.leader.toString() : "");
            JsonArray ma = new JsonArray();
            for (UUID u : td.members) ma.add(u.toString());
            t.add("members", ma);
            teams.add(t);
        }
        o.add("teams", teams);
        JsonArray marks = new JsonArray();
        for (Drill.DrillMarker m : d.markers.values()) {
            JsonObject mo = new JsonObject();
            mo.addProperty("id", m.id);
            mo.addProperty("type", m.type);
            mo.addProperty("x", m.x); mo.addProperty("y", m.y); mo.addProperty("z", m.z);
            mo.addProperty("time", m.time);
            mo.addProperty("sender", m.sender);
            marks.add(mo);
        }
        o.add("markers", marks);
        return o;
    }

    private Drill deserialize(JsonObject o) {
        try {
            String commanderStr = o.has("commander") ? o.get("commander").getAsString() : "";
            // A missing territory, startTime or endTime throws here and is caught below, so the
            // whole drill is dropped.
            Drill d = new Drill(o.get("territory").getAsString(),
                    commanderStr.isEmpty() ? null : UUID.fromString(commanderStr),
                    o.get("startTime").getAsLong(), o.get("endTime").getAsLong());
            if (o.has("teams")) {
                for (JsonElement je : o.getAsJsonArray("teams")) {
                    JsonObject t = je.getAsJsonObject();
                    Drill.TeamData td = new Drill.TeamData();
                    td.name = t.get("name").getAsString();
                    String leaderStr = t.has("leader") ? t.get("leader").getAsString() : "";
                    if (!leaderStr.isEmpty()) td.leader = UUID.fromString(leaderStr);
                    if (t.has("members"))
                        for (JsonElement me : t.getAsJsonArray("members"))
                            td.members.add(UUID.fromString(me.getAsString()));
                    // Teams are keyed by their stored name, so a later entry with the same name
                    // replaces an earlier one.
                    d.teams.put(td.name, td);
                }
            }
            if (o.has("markers")) {
                for (JsonElement me : o.getAsJsonArray("markers")) {
                    JsonObject mo = me.getAsJsonObject();
                    Drill.DrillMarker m = new Drill.DrillMarker();
                    m.id = mo.get("id").getAsString();
                    m.type = mo.get("type").getAsString();
                    m.x = mo.get("x").getAsDouble();
                    m.y = mo.get("y").getAsDouble();
                    m.z = mo.get("z").getAsDouble();
                    m.time = mo.get("time").getAsLong();
                    // sender is optional and defaults to an empty string; the other marker fields
                    // are required.
                    m.sender = mo.has("sender") ? mo.get("sender").getAsString() : "";
                    d.markers.put(m.id, m);
                }
            }
            return d;
        } catch (Exception e) {
            MiroVex.LOGGER.error("[Drill] Failed to deserialize drill", e);
            return null;
        }
    }
}
