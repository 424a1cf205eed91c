/*
 * Holds the live state of one war between territories and answers queries about it. Each territory
 * name maps to a side id in participantSides. Player queries go from the player UUID to their
 * territory, found through TerritoryManager, and from there to the side. Alive counts read
 * playerStates, which is keyed by the UUID string. Commanders, teams, capitals and negotiation
 * data are keyed by side id or territory name. Most side lookups first call ensureParticipants, so
 * attacker and defender are always registered as A and B. All state is held in public fields that
 * outside code reads and changes directly.
 */
package com.mirovex.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public class War {

    // 阵营定义：side id
    // 标准形式：A(进攻) vs B(防守)
    // 扩展形式：可存在以 "T:领地名" 表示的第三方阵营
    public static final String SIDE_A = "A"; // 进攻方
    public static final String SIDE_B = "B"; // 防守方
    /**
     * Third-party side ids are the territory name with a "T:" prefix, which sideDisplay and
     * sideColor check for; for example thirdSide("North") gives "T:North".
     */
    public static String thirdSide(String territoryName) { return "T:" + territoryName; }

    public static String sideDisplay(String sideId) {
        if (SIDE_A.equals(sideId)) return "进攻方";
        if (SIDE_B.equals(sideId)) return "防守方";
        // substring(2) removes the "T:" prefix so only the territory name is shown; a null or
        // unknown id falls through to "?".
        if (sideId != null && sideId.startsWith("T:")) return "第三方「" + sideId.substring(2) + "」"
        ;
        return "?";
    }

    public static int sideColor(String sideId) {
        if (SIDE_A.equals(sideId)) return 0xFF3B9BFF; // 蓝
        if (SIDE_B.equals(sideId)) return 0xFFE03B3B; // 红
        if (sideId != null && sideId.startsWith("T:")) {
            int[] palette = {0xFFFF9F43, 0xFFB06CFF, 0xFF3DDC97, 0xFFFF6FB5, 0xFF4ED6E8, 0xFFE8D44E};
            // The colour comes from the territory name's hash, so a given third party always gets
            // the same colour. Masking with 0x7FFFFFFF clears the sign bit so the modulo is never
            // negative: a hash of -7 becomes 2147483641, and 2147483641 % 6 = 1 picks the second
            // entry. ORing with 0xFF000000 forces full alpha.
            return 0xFF000000 | palette[(sideId.substring(2).hashCode() & 0x7FFFFFFF) % palette.length];
        }
        return 0xFFBBBBBB;
        
    }

    /**
     * These are territory names; ensureParticipants registers them in participantSides as sides A
     * and B.
     */
    public String attacker;
    public String defender;

    // ====== 阵营系统 ======
    /** 领地 → 阵营id */
    public final Map<String, String> participantSides = new LinkedHashMap<>();

    /** 玩家 → 是否存活。 */
    public final Map<String, Boolean> playerStates    = new HashMap<>();
    /** 玩家掉线时记录的状态 */
    public final Map<String, Boolean> stateAtLogout   = new HashMap<>();

    // visual feedback
    public final Map<String, Integer> kills = new HashMap<>();
    public final Map<String, BlockPos> deathLocations = new HashMap<>();

    public String claimOpenFor;
    public long   claimDeadline;
    public boolean lastStandActive;
    public int    claimMaxSize;

    // ====== 指挥官 / 队伍系统 ======
    /** 总指挥：sideId → 总指挥UUID */
    public final Map<String, UUID> commanders = new HashMap<>();
    /** 各方队伍：sideId → 队伍名 → 队伍数据 */
    public final Map<String, Map<String, WarTeamData>> sideTeams = new HashMap<>();

    // ====== 领主城堡 & 谈判阶段 ======
    /** 领主城堡状态 */
    public final Map<String, CapitalState> capitalStates = new LinkedHashMap<>();
    /** 谈判阶段状态 */
    public long negotiationDeadline;
    /**
     * A non-null winner side marks that negotiation has started; negotiationActive,
     * isNegotiationParticipant and isWinnerTerritory all test it first.
     */
    public String negotiationWinnerSide;   // sideId
    public String negotiationLoserSide;    // sideId
    public boolean negotiationEnded;
    /** 贡献分：territoryName → 点数 */
    public final Map<String, Integer> negotiationPoints = new LinkedHashMap<>();
    /** 城堡占领贡献：territoryName → 金额 */
    public final Map<String, Double> capitalContrib = new LinkedHashMap<>();
    /** 谈判提议列表 */
    public final List<NegotiationProposal> negotiationProposals = new ArrayList<>();

    // 兼容字段（已废弃）
    @Deprecated public UUID attackerCommander;
    @Deprecated public UUID defenderCommander;
    @Deprecated public final Map<String, WarTeamData> attackerTeams = new HashMap<>();
    @Deprecated public final Map<String, WarTeamData> defenderTeams = new HashMap<>();

    /** 地图标记 */
    public final Map<String, WarMarker> markers = new HashMap<>();

    public static class WarMarker {
        public String id;
        public String type;
        public String side;
        public String sender;
        public long time;
        public double x;
        public double y;
        public double z;
        public String target = "";
        /**
         * route is final, so callers add points to this list rather than replacing it.
         */
        public final List<WarPoint> route = new ArrayList<>();
    }

    public static class WarPoint {
        public double x;
        public double y;
        public double z;

        public WarPoint() {}

        public WarPoint(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /** 领主城堡状态 */
    public static class CapitalState {
        public String zoneId;
        public String zoneName;
        public String territory;   // 所属原领地
        public String side;        // 所属阵营 sideId
        public double progress;
        public boolean occupied;   // 是否已被占领
        public String occupierSide;// 占领方 sideId（可空）
        public CapitalState() {}
        public CapitalState(String zoneId, String zoneName, String territory, String side) {
            this.zoneId = zoneId; this.zoneName = zoneName;
            this.territory = territory; this.side = side;
        }
    }

    /** 谈判提议 */
    public static class NegotiationProposal {
        public String id;
        public String type;
        public String fromTerritory;
        public String toTerritory;
        public String zoneId;
        public String item;
        public int count;
        public int points;
        /**
         * pending() compares against this string, so any other status value counts as resolved.
         */
        public String status = "PENDING";
        public long createdAt;
        public long resolvedAt;
        public String resolvedBy;
        public boolean pending() { return "PENDING".equals(status); }
    }

    /** 队伍数据 */
    public static class WarTeamData {
        public String name;
        public UUID leader;
        public final Set<UUID> members = new HashSet<>();
        /**
         * The leader counts as part of the team even when not in the members set, and size() adds
         * one for a non-null leader on top of members.
         */
        public boolean contains(UUID u) { return members.contains(u) || (leader != null && leader.equals(u)); }
        public int size() { return members.size() + (leader != null ? 1 : 0); }
    }

    public long startTime;
    public long endTime;

    public War(String attacker, String defender, long startTime, long endTime) {
        this.attacker = attacker; this.defender = defender;
        this.startTime = startTime; this.endTime = endTime;
        // Registers the attacker and defender sides immediately, so the queries below work on a
        // new war.
        ensureParticipants();
        
    }

    /** 旧存档兼容：attacker=A方, defender=B方 */
    public void ensureParticipants() {
        // putIfAbsent keeps any side id already stored for the territory, so repeated calls change
        // nothing and loaded assignments are not overwritten.
        if (attacker != null) participantSides.putIfAbsent(attacker, SIDE_A);
        if (defender != null) participantSides.putIfAbsent(defender, SIDE_B);
        
    }

    // ====== 阵营判定 ======
    public boolean isSideOf(String territoryName) {
        ensureParticipants();
        return participantSides.containsKey(territoryName);
    }
    public String sideIdOf(String territoryName) {
        ensureParticipants();
        return participantSides.get(territoryName);
    }
    /** 该阵营的领地名 */
    public List<String> territoriesOnSide(String sideId) {
        ensureParticipants();
        List<String> r = new ArrayList<>();
        // participantSides is a LinkedHashMap, so the result keeps insertion order, with the
        // attacker ahead of the defender.
        for (Map.Entry<String, String> e : participantSides.entrySet()) {
            if (e.getValue().equals(sideId)) r.add(e.getKey());
        }
        return r;
    }
    public List<String> allSides() {
        ensureParticipants();
        List<String> r = new ArrayList<>();
        // Removes duplicates but keeps first-seen order; for example {X:A, Y:B, Z:A} gives [A, B].
        for (String s : participantSides.values()) if (!r.contains(s)) r.add(s);
        return r;
    }
    public String sideOf(String playerUuid) {
        // Returns null when the player has no territory or the string is not a valid UUID.
        Territory t = territoryOf(playerUuid);
        if (t == null) return null;
        return sideIdOf(t.name);
    }

    private static Territory territoryOf(String playerUuid) {
        try {
            // Any exception, including a badly formed UUID string, is caught and turned into null.
            return TerritoryManager.get().getTerritoryOf(UUID.fromString(playerUuid));
        } catch (Exception e) { return null; }
    }

    // ====== 存活统计 ======
    public int aliveCount(String sideId) {
        ensureParticipants();
        // Accepts either a side id or a territory name. If the string is a stored side value, it
        // sums every territory on that side; otherwise it counts the one territory with that name.
        if (participantSides.containsValue(sideId)) {
            // 按该 sideId 的所有领地汇总
            int sum = 0;
            for (String t : territoriesOnSide(sideId)) sum += countTerritoryAlive(t);
            return sum;
        }
        // 兼容：如果传入的是领地名
        return countTerritoryAlive(sideId);
    }
    /** 统计某个领地存活成员的数量。*/
    private int countTerritoryAlive(String name) {
        Territory t = TerritoryManager.get().findByName(name);
        if (t == null) return 0;
        int c = 0;
        for (UUID u : t.members.keySet()) {
            Boolean st = playerStates.get(u.toString());
            // Only an explicit TRUE counts, so members with no entry in playerStates are treated
            // as not alive.
            if (Boolean.TRUE.equals(st)) c++;
            
        }
        return c;
    }

    /** 全场存活总数（所有阵营之和） */
    public int totalAlive() {
        int sum = 0;
        // Each territory has exactly one side, so summing over distinct sides counts every
        // participant territory once.
        for (String sid : allSides()) sum += aliveCount(sid);
        return sum;
    }

    

    public Boolean isAttacker(String playerUuid) {
        String sid = sideOf(playerUuid);
        if (sid == null) return null;
        // Returns null only when the player has no side; a third-party side gives false.
        return SIDE_A.equals(sid);
    }

    /** 该领地的"敌方"领地列表 */
    public List<String> enemiesOf(String name) {
        String sid = sideIdOf(name);
        List<String> r = new ArrayList<>();
        if (sid == null) return r;
        for (Map.Entry<String, String> e : participantSides.entrySet()) {
            // Every territory whose side id differs from this one counts as an enemy, including
            // third parties.
            if (!e.getValue().equals(sid)) r.add(e.getKey());
        }
        return r;
    }

    // ====== 指挥官查询 ======
    public UUID getCommanderOf(String sideId) { return commanders.get(sideId); }
    public void setCommanderOf(String sideId, UUID u) {
        // Passing null clears the side's commander instead of storing a null value.
        if (u == null) commanders.remove(sideId);
        else commanders.put(sideId, u);
    }

    // ====== 队伍查询（所有方） ======
    public Map<String, WarTeamData> teamsOf(String sideId) {
        // computeIfAbsent stores the new empty map, so asking about an unknown side leaves an
        // entry for it in sideTeams.
        return sideTeams.computeIfAbsent(sideId, k -> new HashMap<>());
    }

    /** 查玩家的队伍数据（跨阵营搜索） */
    public WarTeamData teamOf(UUID u) {
        // Returns the first matching team it finds, searching teams on every side. Both maps are
        // HashMaps, so if a player is in several teams, which one is returned is not defined.
        for (Map<String, WarTeamData> teams : sideTeams.values()) {
            for (WarTeamData t : teams.values()) {
                if (t.contains(u)) return t;
            }
        }
        return null;
    }
    public String teamNameOf(UUID u) {
        WarTeamData t = teamOf(u);
        return t == null ? null : t.name;
    }

    /** 获取玩家的角色名称（含本阵营总指挥 / 队长 / 队员判定） */
    public String roleOf(UUID player) {
        String sid = sideOf(player.toString());
        if (sid == null) return null;
        UUID cmd = getCommanderOf(sid);
        // The commander check comes before the team check, so a commander who also leads a team is
        // reported as commander.
        if (cmd != null && cmd.equals(player)) return "总指挥";
        WarTeamData t = teamOf(player);
        if (t != null && t.leader != null && t.leader.equals(player)) return "队长";
        return "队员";
    }

    /** 获取玩家的角色 ID（commander/leader/member） */
    public String roleKeyOf(UUID player) {
        // Uses the same order of checks as roleOf but returns stable keys instead of display
        // names.
        String sid = sideOf(player.toString());
        if (sid == null) return null;
        UUID cmd = getCommanderOf(sid);
        if (cmd != null && cmd.equals(player)) return "commander";
        WarTeamData t = teamOf(player);
        if (t != null && t.leader != null && t.leader.equals(player)) return "leader";
        return "member";
    }

    /** 该方所有城堡 */
    public List<CapitalState> capitalsOfSide(String sideId) {
        List<CapitalState> r = new ArrayList<>();
        for (CapitalState c : capitalStates.values()) {
            if (c.side != null && c.side.equals(sideId)) r.add(c);
        }
        return r;
    }
    /** 该方城堡总数 */
    public int capitalTotal(String sideId) { return capitalsOfSide(sideId).size(); }
    /** 该方还未被占领的城堡数（剩余 = 还在自己手里的） */
    public int capitalRemaining(String sideId) {
        int n = 0;
        for (CapitalState c : capitalStates.values()) {
            // Counts capitals the side still holds. For example, three capitals with one occupied
            // gives capitalTotal 3 and capitalRemaining 2.
            if (c.side != null && c.side.equals(sideId) && !c.occupied) n++;
        }
        return n;
    }
    public boolean hasCapitals(String sideId) { return capitalTotal(sideId) > 0; }

    /** 谈判阶段是否进行中 */
    public boolean negotiationActive() {
        // All three conditions must hold: a winner has been set, negotiation has not ended, and
        // the deadline (wall-clock milliseconds) is still in the future.
        return negotiationWinnerSide != null && !negotiationEnded
                && negotiationDeadline > System.currentTimeMillis();
    }
    public boolean isNegotiationParticipant(String territoryName) {
        // True for any participant territory, on either the winning or losing side, once a winner
        // is set.
        return negotiationWinnerSide != null && participantSides.containsKey(territoryName);
    }
    public boolean isWinnerTerritory(String territoryName) {
        return negotiationWinnerSide != null && negotiationWinnerSide.equals(sideIdOf(territoryName));
    }
    public int pointsOf(String territoryName) { return negotiationPoints.getOrDefault(territoryName, 0); }
    /** 该领地累计占领贡献 */
    public double contributionOf(String territoryName) {
        return capitalContrib.getOrDefault(territoryName, 0.0);
    }
    /** 全方累计占领贡献 */
    public double totalContribution() {
        double s = 0;
        // Negative contributions count as zero here, while contributionOf returns the raw stored
        // value.
        for (double v : capitalContrib.values()) s += Math.max(0, v);
        return s;
    }
    public List<NegotiationProposal> pendingProposalsFor(String territoryName) {
        List<NegotiationProposal> r = new ArrayList<>();
        for (NegotiationProposal p : negotiationProposals) {
            // territoryName must not be null, because equals is called on it.
            if (p.pending() && (territoryName.equals(p.fromTerritory) || territoryName.equals(p.toTerritory))) {
                r.add(p);
            }
        }
        return r;
    }
    public int reservedPoints(String territoryName) {
        int r = 0;
        for (NegotiationProposal p : negotiationProposals) {
            // The do/while(false) body runs once, and continue only jumps to the false condition.
            // Only pending proposals sent by this territory while it is on the winning side are
            // counted, with negative points as zero; pending proposals of 5 and -2 reserve 5.
            if (p.pending() && territoryName.equals(p.fromTerritory) && isWinnerTerritory(p.fromTerritory)) do {
                r += Math.max(0, p.points);
                continue;
            } while (false);
        }
        return r;
    }
    public NegotiationProposal findProposal(String id) {
        for (NegotiationProposal p : negotiationProposals) {
            // Returns the first proposal with a matching id, or null; proposals with a null id
            // never match.
            if (p.id != null && p.id.equals(id)) return p;
        }
        return null;
    }

    // ====== 总指挥权限判定 ======
    /** 操作者是否能指挥目标（同阵营总指挥 / 领地主 / 宣战权限 → 全体；队长 → 同队） */
    public boolean canCommand(UUID by, UUID target) {
        String mySide = sideOf(by.toString());
        if (mySide == null) return false;
        String targetSide = sideOf(target.toString());
        // The two players must both have a side and it must be the same side; cross-side command
        // is always refused.
        if (targetSide == null || !targetSide.equals(mySide)) return false;
        // Side-wide authority is checked first, so commanders, owners and holders of DECLARE_WAR
        // can command every player on their side.
        if (commandsSide(by)) return true;
        
        // 队长只能指挥同队
        var myTeam = teamOf(by);
        if (myTeam != null && myTeam.leader != null && myTeam.leader.equals(by)) {
            // A team leader can command only players in their own team, found through
            // WarTeamData.contains.
            return myTeam.contains(target);
        }
        return false;
    }

    /** 操作者是否有总指挥一级的权限 (本方总指挥 / 领地主 / 宣战权限), 可指挥全阵营; 队长不在此列 */
    public boolean commandsSide(UUID by) {
        String mySide = sideOf(by.toString());
        if (mySide == null) return false;
        // 总指挥指挥全阵营
        UUID cmd = getCommanderOf(mySide);
        if (cmd != null && cmd.equals(by)) return true;
        
        // 领地主 / 宣战权限 视同 总指挥指挥全权
        Territory myTerritory = TerritoryManager.get().getTerritoryOf(by);
        if (myTerritory != null) {
            if (myTerritory.isOwner(by) || myTerritory.hasPermission(by, Permission.DECLARE_WAR)) {
                return true;
            }
        }
        return false;
    }

    /** 列出该方所有领地的成员 */
    public List<UUID> allMembersOf(String sideId) {
        List<UUID> r = new ArrayList<>();
        for (String territoryName : territoriesOnSide(sideId)) {
            Territory t = TerritoryManager.get().findByName(territoryName);
            // Territories that TerritoryManager cannot find by name are skipped instead of
            // failing.
            if (t == null) continue;
            r.addAll(t.members.keySet());
        }
        return r;
    }
}
