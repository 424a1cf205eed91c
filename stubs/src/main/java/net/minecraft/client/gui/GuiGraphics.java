// Stand-in for Minecraft's GuiGraphics: instead of pixels it keeps the strings drawn, where, and whether a scissor box hides them.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    /** clipped: drawn inside a scissor box; visible: not cut away by it. */
    public record Text(int x, int y, String text, int color, boolean clipped, boolean visible) {}

    private final List<Text> texts = new ArrayList<>();
    /** x1, y1, x2, y2 of the scissor box in GUI coordinates, or null when drawing is not clipped. */
    private int[] scissor;

    public int m_280488_(Font font, String text, int x, int y, int color) {
        int[] s = scissor;
        boolean visible = s == null || (y >= s[1] && y < s[3]);
        texts.add(new Text(x, y, text, color, s != null, visible));
        return x + font.m_92895_(text);
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {}

    /** enableScissor(x1, y1, x2, y2) */
    public void m_280588_(int x1, int y1, int x2, int y2) { scissor = new int[]{x1, y1, x2, y2}; }

    /** disableScissor() */
    public void m_280618_() { scissor = null; }

    public List<Text> texts() { return texts; }
}
