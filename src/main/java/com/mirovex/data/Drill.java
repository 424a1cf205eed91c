/*
 * Keeps the mutable state of one drill: the owning territory, its commander, the start and end
 * times, named teams and map markers keyed by id. Role and permission checks both go through
 * teamOf, which returns the first team in HashMap iteration order that contains the player.
 */
package com.mirovex.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 一次演习的完整状态.
 */
public class Drill {
    public String territory;      // 演习所属领地名
    public UUID commander;        // 总指挥
    public long startTime;
    public long endTime;          // 结束时刻
    public final Map<String, TeamData> teams = new HashMap<>();

    /**
     * 一支队伍的成员数据.
     */
    public static class TeamData {
        public String name;
        public UUID leader;                     // 队长, 可为 null
        /**
         * teamSetLeader also adds the leader to this set. contains also accepts a leader outside it;
         * size adds the leader on top of this set.
         */
        public final Set<UUID> members = new HashSet<>();  // 队员 (设为队长时也加入)

        /**
         * A leader counts as a member even when missing from the set.
         */
        public boolean contains(UUID id) { return members.contains(id) || (leader != null && leader.equals(id)); }
        /**
         * If the leader is also in members, they are counted twice; a leader plus two others, all
         * in the set, gives 3 + 1 = 4.
         */
        public int size() { return members.size() + (leader != null ? 1 : 0); }
    }

    /** 一个演习地图标记. */
    public static class DrillMarker {
        public String id;
        public String type;
        public double x, y, z;
        public long time;
        public String sender;
    }
    /**
     * A marker added under an existing id replaces the old one.
     */
    public final Map<String, DrillMarker> markers = new HashMap<>();

    public Drill(String territory, UUID commander, long start, long end) {
        this.territory = territory; this.commander = commander; this.startTime = start; this.endTime = end;
    }

    public TeamData teamOf(UUID playerId) {
        // Returns null for a player who is on no team.
        for (TeamData td : teams.values()) if (td.contains(playerId)) return td;
        return null;
    }

    public String teamNameOf(UUID playerId) { TeamData td = teamOf(playerId); return td == null ? null : td.name; }

    /** 角色名称. */
    public String roleOf(UUID playerId) {
        // The commander is checked first, so a commander who also leads a team is reported as
        // commander, and any unknown player falls through to 队员.
        if (commander != null && commander.equals(playerId)) return "总指挥";
        TeamData td = teamOf(playerId);
        if (td != null && td.leader != null && td.leader.equals(playerId)) return "队长";
        return "队员";
    }

    /** 能否以 actor 身份给 target 下达指令. */
    public boolean canCommand(UUID actor, UUID target) {
        if (commander != null && commander.equals(actor)) return true;  // 总指挥可指挥任何人
        TeamData td = teamOf(actor);
        // A leader may also command themself, while a plain member or a player with no team gets
        // false.
        return td != null && td.leader != null && td.leader.equals(actor) && td.contains(target);  // 队长只指挥自己队
    }
}
