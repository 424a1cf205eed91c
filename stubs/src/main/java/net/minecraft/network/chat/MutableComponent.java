// Stand-in for Minecraft's MutableComponent: literal text with a colour and appended siblings.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private ChatFormatting color;

    MutableComponent(String text) { this.text = text; }

    public MutableComponent withStyle(ChatFormatting format) {
        // Any format, even BOLD, replaces the colour here; Minecraft merges formats into the
        // component's style.
        this.color = format;
        return this;
    }

    public MutableComponent m_130940_(ChatFormatting format) { return withStyle(format); }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public ChatFormatting getColor() { return color; }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }
}
