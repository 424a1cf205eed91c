// Stand-in for Mojang's RenderSystem: only the scissor box, which GuiGraphics reads to tell what is visible.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    /** x, y, width, height of the scissor box, or null when drawing is not clipped. */
    private static int[] scissor;

    public static void enableScissor(int x, int y, int width, int height) { scissor = new int[]{x, y, width, height}; }

    public static void disableScissor() { scissor = null; }

    public static int[] getScissor() { return scissor; }

    private RenderSystem() {}
}
