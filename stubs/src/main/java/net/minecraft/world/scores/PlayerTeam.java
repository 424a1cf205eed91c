// Stand-in for Minecraft's PlayerTeam: a scoreboard team with a colour and a name-tag prefix.
package net.minecraft.world.scores;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerTeam {
    private final String name;
    final Set<String> players = new LinkedHashSet<>();
    private ChatFormatting color = ChatFormatting.RESET;
    private Component prefix = Component.literal("");

    public PlayerTeam(String name) { this.name = name; }

    public String m_5758_() { return name; }
    public Collection<String> m_6809_() { return players; }
    /**
     * Changes tell no scoreboard here; Minecraft's setters notify the team's scoreboard so clients
     * update.
     */
    public void m_83351_(ChatFormatting color) { this.color = color; }
    public void m_83360_(Component prefix) { this.prefix = prefix; }

    public ChatFormatting getColor() { return color; }
    public Component getPlayerPrefix() { return prefix; }
}
