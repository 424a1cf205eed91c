/*
 * Client screen that lists the territories received in a GuiDataPacket and lets the player ask to
 * join one. m_7856_ works out the scroll limit, and the wheel handler keeps scrollOffset within
 * it. The click handler and the draw method both map rows to entries using the same 28-pixel
 * header and 18-pixel row height. A left click on a row whose canApply flag is set sends a
 * RequestJoinPacket to the server and closes the screen.
 */
package com.mirovex.client;

import com.mirovex.network.ModNetwork;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.PacketDistributor;

/**
 * 领地列表界面。列出所有领地，点击可申请加入。
 * 纯文字（领地名 / 状态 / 领主 / 中心坐标 / 成员数），白色=可申请，灰色=不可申请。
 */
public class TerritoryListScreen extends Screen {

    private final List<ModNetwork.GuiEntry> entries;
    /**
     * Pixels the list is scrolled up, kept between 0 and maxScroll by the wheel handler.
     */
    private int scrollOffset;
    private int maxScroll;

    private static final int LINE_HEIGHT = 18;
    private static final int HEADER_HEIGHT = 28;

    protected TerritoryListScreen(List<ModNetwork.GuiEntry> entries) {
        super(Component.m_237113_("领地列表"));
        this.entries = entries;
    }

    public static void open(ModNetwork.GuiDataPacket pkt) {
        Minecraft.m_91087_().m_91152_(new TerritoryListScreen(pkt.entries));
    }

    @Override
    protected void m_7856_() {
        // The scroll limit is the list's total height minus the space left after the header and a
        // 40-pixel margin. With 10 entries and f_96544_ = 200 that is 180 - 132 = 48, and it is 0
        // whenever every row fits.
        maxScroll = Math.max(0, entries.size() * LINE_HEIGHT - (f_96544_ - HEADER_HEIGHT - 40));
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (button == 0) {
            int listLeft = f_96543_ / 2 - 150;
            int listRight = f_96543_ / 2 + 150;
            int top = HEADER_HEIGHT;
            int bottom = f_96544_ - 20;
            if (mx >= listLeft && mx <= listRight && my >= top && my <= bottom) {
                // Adding scrollOffset back makes the row index refer to the whole list: with my =
                // 64 and no scrolling, (64 - 28) / 18 gives row 2, the third entry.
                int line = (int) ((my - top + scrollOffset) / LINE_HEIGHT);
                if (line >= 0 && line < entries.size()) {
                    ModNetwork.GuiEntry e = entries.get(line);
                    if (e.canApply) {
                        ModNetwork.CHANNEL.send(PacketDistributor.SERVER.noArg(),
                                new ModNetwork.RequestJoinPacket(e.name));
                        // Passing null to the same call that open() uses to show this screen
                        // leaves no screen open once the request is sent.
                        f_96541_.m_91152_(null);
                    }
                }
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Each wheel notch moves the list 20 pixels. Subtracting delta means a positive delta
        // scrolls back toward the top, and the result is clamped to [0, maxScroll].
        scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - delta * 20));
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        int cx = f_96543_ / 2;

        // ── 标题 ──
        g.m_280488_(f_96547_, "===== 领地列表 (" + entries.size() + ") =====",
                cx - 150, 8, 0x55FFFF);
        g.m_280488_(f_96547_, "点击领地可申请加入 · 滚轮滚动", cx - 150, 18, 0xAAAAAA);

        // ── 列表区（裁剪） ──
        int top = HEADER_HEIGHT;
        int bottom = f_96544_ - 20;
        // Clips row drawing to the list area (10 px wider than the 300 px rows), so scrolled-off
        // rows don't overlap the header or footer. GuiGraphics turns these GUI coordinates into
        // window pixels.
        g.m_280588_(cx - 155, top, cx + 155, bottom);

        int y = top - scrollOffset;
        for (int i = 0; i < entries.size(); i++) {
            ModNetwork.GuiEntry e = entries.get(i);
            boolean hover = mx >= cx - 150 && mx <= cx + 150 && my >= y && my <= y + LINE_HEIGHT;
            // 高亮
            if (hover && e.canApply) {
                g.m_280509_(cx - 150, y, cx + 150, y + LINE_HEIGHT, 0x3300AAFF);
            }
            String line = (i + 1) + ". " + e.name + " [" + e.state + "]  "
                    + e.ownerName + "  中心: " + e.center + "  成员: "
                    + e.memberCount + "/" + e.maxMembers;
            int color = e.canApply ? 0xFFFFFF : 0x888888;
            g.m_280488_(f_96547_, line, cx - 148, y + 5, color);

            y += LINE_HEIGHT;
        }

        g.m_280618_();

        // ── 滚动指示 ──
        if (maxScroll > 0) {
            g.m_280488_(f_96547_, "▲▼", cx + 158, top + 10, 0xAAAAAA);
        }

        // ── 底部提示 ──
        g.m_280488_(f_96547_, "ESC 关闭", cx - 150, f_96544_ - 14, 0x888888);
    }

    @Override
    public boolean m_7043_() { return false; }
}
