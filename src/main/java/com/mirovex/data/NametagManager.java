/*
 * Puts every online player into a scoreboard team whose name encodes war side, role and territory,
 * and gives that team a coloured tag showing the player's standing. tick drives it: every 100
 * ticks, when the config flag is on, refreshAll runs computeRelation and apply for each player.
 * Every 6000 ticks, empty managed teams are removed. Team names used here are remembered in
 * managedTeams, so cleanup only touches teams this class has created or reused.
 */
package com.mirovex.data;

import com.mirovex.config.TerritoryConfig;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

public final class NametagManager {
    private NametagManager() {}

    /**
     * Counts calls to tick; both the 100 and 6000 modulo checks read it.
     */
    private static int tickCounter = 0;

    /**
     * Names of teams this class has created or reused. Both the writer and cleanup guard it with
     * its own lock.
     */
    private static final Set<String> managedTeams = new HashSet<>();

    /**
     * Shared team for players with no territory; cleanup skips it even when it is empty.
     */
    private static final String NEUTRAL_TEAM = "tm_nw_000000";

    public static void tick(MinecraftServer server) {
        tickCounter++;
        // The counter advances before the config check, so toggling the flag does not shift the
        // schedule. Cleanup runs only on a refresh tick with the flag on, because 6000 is a
        // multiple of 100.
        if (tickCounter % 100 != 0) return;
        if (!TerritoryConfig.NAMETAG_ENABLED.get()) return;

        refreshAll(server);

        if (tickCounter % 6000 == 0) {
            cleanupTeams(server);
        }
    }

    public static void refreshAll(MinecraftServer server) {
        // Any exception ends the whole pass silently, so the players after the failing one wait
        // for the next refresh.
        try {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                apply(player);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Moves the player only when the computed team name differs from the current one, so an
     * unchanged standing causes no leave and rejoin. The tag is set on the team on every call, so
     * players sharing a team name share one tag, and the last one applied sets it.
     */
    public static void apply(ServerPlayer player) {
        Scoreboard board = player.f_8924_.m_129896_();

        Relation rel = computeRelation(player);

        PlayerTeam current = board.m_83500_(player.m_6302_());
        if (current != null && !current.m_5758_().equals(rel.teamName)) {
            board.m_6519_(player.m_6302_(), current);
        }

        PlayerTeam target = getOrCreateManaged(board, rel.teamName, rel.color);
        target.m_83360_(Component.m_237113_(rel.tag).m_130940_(rel.color));

        if (current == null || !current.m_5758_().equals(rel.teamName)) {
            board.m_6546_(player.m_6302_(), target);
        }
    }

    /**
     * Records the name before the lookup, so a team that already existed under that name also
     * becomes subject to cleanup. The colour is reapplied on every call.
     */
    private static PlayerTeam getOrCreateManaged(Scoreboard board, String name, ChatFormatting color) {
        synchronized (managedTeams) {
            managedTeams.add(name);
        }
        PlayerTeam team = board.m_83489_(name);
        if (team == null) {
            team = board.m_83492_(name);
        }
        team.m_83351_(color);
        return team;
    }

    /**
     * Removes each managed team that no longer exists or has no members, and forgets its name. A
     * failed removal is ignored, but the name is still dropped.
     */
    private static void cleanupTeams(MinecraftServer server) {
        Scoreboard board = server.m_129896_();
        synchronized (managedTeams) {
            var it = managedTeams.iterator();
            while (it.hasNext()) {
                String name = it.next();
                if (NEUTRAL_TEAM.equals(name)) continue;
                PlayerTeam team = board.m_83489_(name);
                if (team == null || team.m_6809_().isEmpty()) {
                    if (team != null) {
                        try { board.m_83475_(team); } catch (Exception ignored) {}
                    }
                    it.remove();
                }
            }
        }
    }

    /**
     * Result of computeRelation: the team name to join, its tag text and its colour.
     */
    private static class Relation {
        String teamName;
        String tag;
        ChatFormatting color;
    }

    /**
     * Chooses by priority: an active war first, then a drill of the player's territory, then plain
     * membership, and otherwise neutral. War attackers get prefix e and red shades. Every other
     * case uses prefix f with defender colours.
     */
    private static Relation computeRelation(ServerPlayer player) {
        Relation rel = new Relation();
        final UUID uuid = player.m_20148_();

        Territory playerTerritory = TerritoryManager.get().getTerritoryOf(uuid);
        Drill drill = (playerTerritory == null) ? null : DrillManager.get().getDrillOfTerritory(playerTerritory.name);
        var war = WarManager.get().getWarOfPlayer(uuid);

        String role = roleOf(player);
        String roleCode = roleCode(role);

        if (war != null) {
            // The side is looked up by the UUID's string form, and anything other than A counts as
            // the defending side.
            boolean attacker = "A".equals(war.sideOf(uuid.toString()));
            String sidePrefix = attacker ? "e" : "f";
            rel.color = colorForRole(role, attacker);
            rel.tag = tagFor(player, playerTerritory, role);
            rel.teamName = buildTeamName(sidePrefix, roleCode, playerTerritory != null ? playerTerritory.name : "war");
            return rel;
        }

        if (drill != null) {
            String sidePrefix = "f";
            rel.color = colorForRole(role, false);
            rel.tag = tagFor(player, playerTerritory, role);
            rel.teamName = buildTeamName(sidePrefix, roleCode, playerTerritory != null ? playerTerritory.name : "drill");
            return rel;
        }

        if (playerTerritory != null) {
            String sidePrefix = "f";
            rel.color = colorForRole(role, false);
            rel.tag = tagFor(player, playerTerritory, role);
            rel.teamName = buildTeamName(sidePrefix, roleCode, playerTerritory.name);
            return rel;
        }

        rel.color = ChatFormatting.YELLOW;
        rel.tag = "[在野]";
        rel.teamName = NEUTRAL_TEAM;
        return rel;
    }

    /**
     * Folds the territory name's hash into six uppercase hex digits. A name hashing to 65 gives
     * 000041, so an owner on the non-attacking side becomes tm_fo_000041.
     */
    private static String buildTeamName(String sidePrefix, String roleCode, String territoryName) {
        int hash = territoryName.hashCode();
        String hex = String.format("%06X", Math.abs(hash) % 0xFFFFFF);
        return "tm_" + sidePrefix + roleCode + "_" + hex;
    }

    /**
     * Only these six role strings get their own code. Any other role, such as a guest or a
     * slash-joined list of positions, falls into a, alongside admins.
     */
    private static String roleCode(String role) {
        return switch (role) {
            case "领地主" -> "o";
            case "管理员" -> "a";
            case "总指挥" -> "c";
            case "队长" -> "d";
            case "队员" -> "m";
            case "在野" -> "w";
            default -> "a";
        };
    }

    /**
     * Resolves in order: no territory gives 在野, then a drill role, then a war role, then
     * membership. A non-member inside a territory is a guest. Otherwise the result is owner, the
     * positions' display names joined by slashes in enum order, or admin versus plain member.
     */
    private static String roleOf(ServerPlayer player) {
        Territory t = TerritoryManager.get().getTerritoryOf(player.m_20148_());
        if (t == null) return "在野";
        Drill drill = DrillManager.get().getDrillOfTerritory(t.name);
        if (drill != null && drill.roleOf(player.m_20148_()) != null) return drill.roleOf(player.m_20148_());
        var war = WarManager.get().getWarOfPlayer(player.m_20148_());
        if (war != null) {
            String wr = war.roleOf(player.m_20148_());
            if (wr != null) return wr;
        }
        MemberInfo m = t.getMember(player.m_20148_());
        if (m == null) return "客人";
        if (m.role == MemberInfo.Role.OWNER) return "领地主";
        if (!m.positions.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (com.mirovex.data.TerritoryPosition p : m.positions) {
                if (sb.length() > 0) sb.append("/");
                sb.append(p.display);
            }
            return sb.toString();
        }
        return m.role == MemberInfo.Role.ADMIN ? "管理员" : "队员";
    }

    /**
     * Without a territory the tag is the neutral one, even during a war.
     */
    private static String tagFor(ServerPlayer player, Territory territory, String role) {
        if (territory == null) return "[在野]";
        return "[" + territory.name + "·" + role + "]";
    }

    /**
     * Attackers get dark red for owner or commander and red for everyone else. Others get aqua for
     * owner or commander and blue for every other role.
     */
    private static ChatFormatting colorForRole(String role, boolean attacker) {
        if (attacker) {
            return (("总指挥".equals(role)) || ("领地主".equals(role))) ? ChatFormatting.DARK_RED : ChatFormatting.RED;
        }
        return switch (role) {
            case "领地主", "总指挥" -> ChatFormatting.AQUA;
            case "管理员", "队长" -> ChatFormatting.BLUE;
            case "队员" -> ChatFormatting.BLUE;
            default -> ChatFormatting.BLUE;
        };
    }
}
