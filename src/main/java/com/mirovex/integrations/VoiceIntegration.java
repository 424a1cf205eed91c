/*
 * Builds voice rooms for the TerritoryVoice API from territory, war, drill and diplomacy-call
 * state, and submits them only when they change. tick advances a shared counter; every 40th call
 * runs refresh, and every 100th warns, once, each online player who has lived 400 ticks without a
 * connected voice client. refresh rebuilds the whole room map, caches it in lastRooms for
 * describeRoomsFor, and calls VoiceApi.setRooms only when the hashOf signature differs from
 * lastHash. Every VoiceApi use sits behind present() and a catch-all, so failures are swallowed or
 * logged at debug level.
 */
package com.mirovex.integrations;

import com.mirovex.MiroVex;
import com.mirovex.data.DrillManager;
import com.mirovex.data.Territory;
import com.mirovex.data.TerritoryManager;
import com.mirovex.data.WarManager;
import com.territoryvoice.api.VoiceApi;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 跟 TerritoryVoice Mod 的集成点. 只有在 present() 检查通过后才调用 VoiceApi,
 * 没装 voice mod 也不会报错.
 *
 * 触发机制:
 *   1. 每 40 tick refresh() 一次: 基于当前领地/战争/演习成员 + 在线语音客户端重算房间.
 *   2. 所有房间 (global/faction/team/call) 有变化时通过 VoiceApi.setRooms() 一次性提交.
 */
public final class VoiceIntegration {
    private VoiceIntegration() {}

    /** 是否安装 TerritoryVoice (按 mod id 检查). */
    public static boolean present() {
        // Catching Throwable makes any failure of the mod list lookup, including a missing class,
        // read as not installed.
        try { return net.minecraftforge.fml.ModList.get().isLoaded("territoryvoice"); }
        catch (Throwable ignored) { return false; }
    }

    /** 节流刷新房间, 并提醒未装语音前置的玩家. */
    private static int tickCounter = 0;
    /**
     * tickCounter is static and advances only while the mod is present; at 20 ticks per second the
     * 40 and 100 steps fire about every 2 and 5 seconds.
     */
    public static void tick(net.minecraft.server.MinecraftServer server) {
        if (!present()) return;
        tickCounter++;
        // 每 40 tick (~2s) 刷一次.
        if (tickCounter % 40 == 0) refresh(server);

        // 每 100 tick 检查: 在线满 20 秒仍未连接语音的玩家提醒一次.
        if (tickCounter % 100 == 0) {
            try {
                Set<UUID> voice = VoiceApi.getConnectedClients();
                for (net.minecraft.server.level.ServerPlayer sp : server.getPlayerList().getPlayers()) {
                    // Clearing the flag here means a player who later drops off voice is warned
                    // again at the next check.
                    if (voice.contains(sp.getUUID())) {
                        // 已开 → 自动清除前次提醒
                        warnedNoMod.remove(sp.getUUID());
                        continue;
                    }
                    // 没开, 在线满 20 秒且还没警告过
                    if (sp.tickCount >= 400 && !warnedNoMod.contains(sp.getUUID())) {
                        warnedNoMod.add(sp.getUUID());
                        sp.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                            "【语音】本服务器已启用语音前置, 但你的客户端未安装「领地语音前置」"
                            + ", 无法使用语音（未添加语音前置）"));
                    }
                }
            } catch (Throwable ignored) {}
        }
    }
    /**
     * Entries leave this set only when the player is seen with voice connected, so someone warned
     * once is not warned again, even after relogging, unless they connected voice in between.
     */
    private static final Set<UUID> warnedNoMod = new java.util.HashSet<>();

    /** 重新计算所有房间, 有变化时提交. */
    public static void refresh(net.minecraft.server.MinecraftServer server) {
        if (!present() || server == null) return;
        try {
            Set<UUID> connected = VoiceApi.getConnectedClients();
            // Insertion order feeds hashOf, so the signature follows the build order global,
            // faction, war team, drill team, call; the same rooms built in another order count as
            // a change.
            Map<String, VoiceApi.Room> rooms = new java.util.LinkedHashMap<>();

            // 1) 全体房: 所有已连接语音的客户端.
            if (!connected.isEmpty()) {
                rooms.put("global",
                    new VoiceApi.Room(connected, connected, 10, "全体麦"));
            }

            // 2) 阵营房: 每个领地的在线语音成员. 领地战争/演习期间 speakers = 只指挥 + 队长.
            for (Territory t : TerritoryManager.get().allSorted()) {
                Set<UUID> listeners = new java.util.LinkedHashSet<>();
                // Only members with a connected voice client count, so a territory with none of
                // them gets no faction room.
                for (UUID u : t.members.keySet()) if (connected.contains(u)) listeners.add(u);
                if (listeners.isEmpty()) continue;

                Set<UUID> speakers = new java.util.LinkedHashSet<>(listeners);
                // 战争/演习: 普通成员不发声
                com.mirovex.data.War w = WarManager.get().getWarOf(t.name);
                com.mirovex.data.Drill d = DrillManager.get().getDrillOfTerritory(t.name);
                // A war is checked before a drill, so it wins if both exist. Speakers shrink to
                // the commander plus team leaders, each only if also a listener; with all of them
                // offline the room stays but nobody can speak.
                if (w != null) {
                    speakers.clear();
                    String side = w.sideIdOf(t.name);
                    UUID cmdr = w.getCommanderOf(side);
                    if (cmdr != null && listeners.contains(cmdr)) speakers.add(cmdr);
                    Map<String, com.mirovex.data.War.WarTeamData> mp = w.sideTeams.get(side);
                    if (mp != null) for (com.mirovex.data.War.WarTeamData tm : mp.values())
                        if (tm.leader != null && listeners.contains(tm.leader)) speakers.add(tm.leader);
                } else if (d != null) {
                    speakers.clear();
                    if (d.commander != null && listeners.contains(d.commander)) speakers.add(d.commander);
                    for (com.mirovex.data.Drill.TeamData tm : d.teams.values())
                        if (tm.leader != null && listeners.contains(tm.leader)) speakers.add(tm.leader);
                }
                rooms.put("faction:" + t.name, new VoiceApi.Room(
                    listeners, speakers, 0, "阵营麦-" + t.name));
            }

            // 3) 战争小队房: 一个 side 一个队伍一个房间, 听+说都是队员 + 队长.
            for (com.mirovex.data.War w : WarManager.get().allActiveWars()) {
                // Room ids join war, side and team, so team Alpha on side s in the war between A
                // and B gets team:war:A|B:s:Alpha.
                String key = w.attacker + "|" + w.defender;
                for (Map.Entry<String, Map<String, com.mirovex.data.War.WarTeamData>> sidEntry : w.sideTeams.entrySet()) {
                    for (com.mirovex.data.War.WarTeamData tm : sidEntry.getValue().values()) {
                        Set<UUID> listeners = new java.util.LinkedHashSet<>();
                        // The leader goes in first; the set drops a leader also listed as a
                        // member, so nobody appears twice.
                        if (tm.leader != null && connected.contains(tm.leader)) listeners.add(tm.leader);
                        for (UUID u : tm.members) if (connected.contains(u)) listeners.add(u);
                        if (listeners.isEmpty()) continue;
                        rooms.put("team:war:" + key + ":" + sidEntry.getKey() + ":" + tm.name,
                            new VoiceApi.Room(listeners, listeners, 0, "队伍麦-" + tm.name));
                    }
                }
            }

            // 4) 演习小队房: 每个演习里的每个 team 都有自己的队麦.
            for (com.mirovex.data.Drill d : DrillManager.get().allDrills()) {
                for (com.mirovex.data.Drill.TeamData tm : d.teams.values()) {
                    Set<UUID> listeners = new java.util.LinkedHashSet<>();
                    if (tm.leader != null && connected.contains(tm.leader)) listeners.add(tm.leader);
                    for (UUID u : tm.members) if (connected.contains(u)) listeners.add(u);
                    if (listeners.isEmpty()) continue;
                    rooms.put("team:drill:" + d.territory + ":" + tm.name,
                        new VoiceApi.Room(listeners, listeners, 0, "队伍麦-" + tm.name));
                }
            }

            // 5) 外交通话房: 至少两名在线语音成员.
            for (com.mirovex.data.DiplomacyManager.Call c : com.mirovex.data.DiplomacyManager.get().allCalls()) {
                Set<UUID> listeners = new java.util.LinkedHashSet<>();
                for (UUID u : c.members) if (connected.contains(u)) listeners.add(u);
                if (listeners.size() < 2) continue;
                rooms.put("call:" + c.id, new VoiceApi.Room(listeners, listeners, 0, c.label));
            }

            // The cache is set before the change check and before setRooms, so describeRoomsFor
            // reports the rooms just computed even when submission is skipped or throws.
            lastRooms = rooms;
            String hash = hashOf(rooms);
            // setRooms is called only when the signature differs from the last submitted one; a
            // failed call is tried again on the next refresh.
            if (!hash.equals(lastHash)) {
                VoiceApi.setRooms(rooms);
                lastHash = hash;
            }
        } catch (Throwable t) {
            // Any failure, including one from VoiceApi, only logs at debug level and drops this
            // refresh.
            MiroVex.LOGGER.debug("[Voice] refresh failed: {}", t.toString());
        }
    }
    private static String lastHash = "";
    /** 缓存当前最终房间结构, 供 describeRoomsFor 查询. */
    private static Map<String, VoiceApi.Room> lastRooms = Map.of();

    /** 按房间 id + 排序后的听众/说话人生成签名, 用于判断房间是否变化. */
    private static String hashOf(Map<String, VoiceApi.Room> rooms) {
        // Ids are sorted so set order does not matter, while room order follows the map. A global
        // room heard and spoken by ids b and a yields global#[a, b]#[a, b]; with one semicolon per
        // room.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, VoiceApi.Room> e : rooms.entrySet()) {
            sb.append(e.getKey()).append('#');
            java.util.List<String> ls = new java.util.ArrayList<>();
            for (UUID u : e.getValue().listeners) ls.add(u.toString());
            java.util.Collections.sort(ls);
            sb.append(ls).append('#');
            java.util.List<String> ss = new java.util.ArrayList<>();
            for (UUID u : e.getValue().speakers) ss.add(u.toString());
            java.util.Collections.sort(ss);
            sb.append(ss).append(';');
        }
        return sb.toString();
    }

    /**
     * 给定玩家, 返回当前所属的房间信息 (label + 是否说话人).
     * 用最近一次 refresh 缓存的结构, 不重新计算.
     */
    public static java.util.List<RoomInfo> describeRoomsFor(UUID u) {
        // Reads only the lastRooms cache, so the answer is as old as the last refresh; it is empty
        // when the mod is absent, no refresh has built rooms, or the player is in no room.
        java.util.List<RoomInfo> out = new java.util.ArrayList<>();
        if (!present()) return out;
        try {
            for (Map.Entry<String, VoiceApi.Room> e : lastRooms.entrySet()) {
                VoiceApi.Room r = e.getValue();
                if (!r.listeners.contains(u)) continue;
                RoomInfo info = new RoomInfo();
                info.label = r.label;
                info.canSpeak = r.speakers.contains(u);
                out.add(info);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** 房间的轻量视图: 名称和是否能说话. */
    public static class RoomInfo {
        public String label;
        public boolean canSpeak;
    }
}
