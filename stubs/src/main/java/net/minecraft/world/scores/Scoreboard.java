// Stand-in for Minecraft's Scoreboard: objectives with their scores, and teams with their members.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, Objective> objectives = new HashMap<>();
    private final Map<String, Map<Objective, Score>> scores = new HashMap<>();
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamOfPlayer = new HashMap<>();

    /**
     * A taken name gives back the existing objective here, where Minecraft throws
     * IllegalArgumentException.
     */
    public Objective addObjective(String name) {
        return objectives.computeIfAbsent(name, Objective::new);
    }

    public Objective m_83477_(String name) { return objectives.get(name); }

    public Score m_83471_(String holder, Objective objective) {
        return scores.computeIfAbsent(holder, h -> new HashMap<>()).computeIfAbsent(objective, o -> new Score());
    }

    public PlayerTeam m_83489_(String name) { return teams.get(name); }

    public PlayerTeam m_83492_(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    public void m_83475_(PlayerTeam team) {
        teams.remove(team.m_5758_());
        for (String holder : team.players) teamOfPlayer.remove(holder);
        team.players.clear();
    }

    public PlayerTeam m_83500_(String holder) { return teamOfPlayer.get(holder); }

    /** A player is on one team at most: joining another leaves the first. */
    public boolean m_6546_(String holder, PlayerTeam team) {
        PlayerTeam old = teamOfPlayer.get(holder);
        if (old != null) m_6519_(holder, old);
        teamOfPlayer.put(holder, team);
        team.players.add(holder);
        return true;
    }

    public void m_6519_(String holder, PlayerTeam team) {
        if (teamOfPlayer.get(holder) != team)
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.m_5758_() + "'.");
        teamOfPlayer.remove(holder);
        team.players.remove(holder);
    }
}
