/*
 * Client-side war HUD fed by server snapshots. onPacket stores the latest WarStatePacket in a
 * volatile field, or clears it when the packet is null or names no attacker; clear() and logging
 * out also reset it. Each frame, onRender reads that field once and, if it is set, draws a centred
 * top panel with the two capital progress bars and the side totals, then one row for each
 * additional side. Below that it draws a left-hand list of living names for each camp and up to
 * five kill-board lines. drawNames, drawBar and fmt are the shared layout helpers.
 */
package com.mirovex.client;

import com.mirovex.MiroVex;
import com.mirovex.data.War;
import com.mirovex.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 战中 HUD：屏幕顶部显示双方推进条、都城与存活数，其余各方每方一行；左侧显示存活名单与击杀榜。
 *
 * <p>状态由 {@link ModNetwork.WarStatePacket} 推送；进攻方为空的包即关闭显示。</p>
 */
@Mod.EventBusSubscriber(modid = MiroVex.MODID, value = Dist.CLIENT)
public class WarHud {

    /** 当前战争快照；null = 无战。网络线程写，渲染线程读。 */
    private static volatile ModNetwork.WarStatePacket current = null;

    public static void onPacket(ModNetwork.WarStatePacket pkt) {
        // 进攻方为空的包视为无战
        if (pkt == null || pkt.attacker.isEmpty()) current = null;
        else current = pkt;
    }

    public static void clear() { current = null; }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) { current = null; }

    private static final int COLOR_FRIENDLY = 0xFF3B9BFF;
    private static final int COLOR_ENEMY = 0xFFE03B3B;
    private static final int COLOR_FRIENDLY_TEXT = 0xFF9FD8FF;
    private static final int COLOR_ENEMY_TEXT = 0xFFFF9A9A;

    @SubscribeEvent
    public static void onRender(RenderGuiEvent.Post e) {
        // Copying the field once into a local means the whole frame draws from one snapshot, even
        // if a packet replaces current partway through rendering.
        ModNetwork.WarStatePacket s = current;
        if (s == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        GuiGraphics g = e.getGuiGraphics();
        Font f = mc.f_91062_;
        int sw = mc.m_91268_().m_85445_();
        // 我方 sideId（空则视为 'A'）
        String mySide = s.mySide.isEmpty() ? "A" : s.mySide;

        // 我方/敌方聚合（敌方=其余所有方）
        ModNetwork.SideHud me = null;
        // Every side other than the viewer's is summed as enemy: with sides A (3 alive), B (2) and
        // C (4) and the viewer on A, enemyAlive is 6.
        int enemyAlive = 0, enemyCapRem = 0, enemyCapTot = 0;
        for (ModNetwork.SideHud sh : s.sides) {
            if (sh.sideId.equals(mySide)) me = sh;
            else { enemyAlive += sh.alive; enemyCapRem += sh.capitalRemaining; enemyCapTot += sh.capitalTotal; }
        }
        // 战方：A 与 B 互为敌；否则 null
        String atkSide = "A".equals(mySide) ? "B" : ("B".equals(mySide) ? "A" : null);
        // 顶部摘要：我方对敌都城、敌方对我都城的最大推进进度
        double topAtkMy = 0, topDefMy = 0;
        String cityThere = "", cityHere = ""; boolean thereCap = false, hereCap = false;
        for (ModNetwork.CapitalHud c : s.capitals) {
            if (c.sideId.equals(mySide)) {
                // Using >= lets a capital at 0% still set the name. On equal progress, the later
                // capital in the list wins.
                if (c.progress >= topDefMy) { topDefMy = c.progress; cityHere = c.zoneName; hereCap = c.occupied; }
            } else if (atkSide == null || c.sideId.equals(atkSide)) {
                if (c.progress >= topAtkMy) { topAtkMy = c.progress; cityThere = c.zoneName; thereCap = c.occupied; }
            }
        }
        // A zero-filled placeholder keeps the resource line drawable when the snapshot has no
        // entry for the viewer's side.
        if (me == null) me = new ModNetwork.SideHud(mySide, "我方", 0, 0, 0);

        // Panel width is the screen width minus 70, kept within 140 to 236: a 400-wide screen
        // gives 236 and a 180-wide one gives 140. x then centres the panel.
        int w = Math.min(236, Math.max(140, sw - 70));
        int x = (sw - w) / 2;
        int y = 4;

        // 背板 + 上下边线
        g.m_280509_(x - 9, y, x + w + 9, y + 70, 0xC8000000);
        g.m_280509_(x - 9, y, x + w + 9, y + 1, 0xFF3A3A3A);
        g.m_280509_(x - 9, y + 69, x + w + 9, y + 70, 0xFF3A3A3A);

        // ── 标题行：⚔ 战争 · 进攻者 vs 防守者 ──
        String title = "⚔ 战争 · " + s.attacker + " vs " + s.defender;
        g.m_280488_(f, title, x + (w - f.m_92895_(title)) / 2, y + 4, 0xFFFFD24A);

        // ── 推进条：我方对敌都城 / 敌方对我都城 ──
        g.m_280488_(f, "我方推进 " + fmt(topAtkMy) + "%"
                + (cityThere.isEmpty() ? " · 无敌方都城"
                    : " · 敌都「" + cityThere + "」" + (thereCap ? "(已占领)" : "")), x, y + 16, COLOR_FRIENDLY_TEXT);
        drawBar(g, x, y + 26, w, 7, topAtkMy, COLOR_FRIENDLY);

        g.m_280488_(f, "敌方推进 " + fmt(topDefMy) + "%"
                + (cityHere.isEmpty() ? " · 我方无都城" : " · 我都「" + cityHere + "」" + (hereCap ? "(已沦陷)" : "")), x, y + 36, COLOR_ENEMY_TEXT);
        drawBar(g, x, y + 46, w, 7, topDefMy, COLOR_ENEMY);

        // ── 资源行：我方都城 / 敌方 都城+存活 ──
        String meLine = "我方 都城 " + me.capitalRemaining + "/" + me.capitalTotal + " · 存活 " + me.alive;
        String emLine = "敌方 都城 " + enemyCapRem + "/" + enemyCapTot + " · 存活 " + enemyAlive;
        g.m_280488_(f, meLine, x, y + 58, COLOR_FRIENDLY_TEXT);
        int er = x + w - f.m_92895_(emLine);
        g.m_280488_(f, emLine, er, y + 58, COLOR_ENEMY_TEXT);

        // The hint sits at y + 72, just under the 70-pixel panel, which is why the side rows below
        // move down 10 pixels when it is shown.
        if (s.capitals.isEmpty()) {
            String hint = "双方均未划定首都 — 仅以全歼判定胜负";
            g.m_280488_(f, hint, x + (w - f.m_92895_(hint)) / 2, y + 72, 0xFFFFAA00);
        }

        // ── 多方推进表：除我方与战方外的其余各方，每方一行 ──
        List<ModNetwork.SideHud> others = new ArrayList<>();
        // Only the viewer's own side is skipped, plus the opposing camp for A or B viewers, so a
        // viewer on C sees A and B listed here as well.
        for (ModNetwork.SideHud sh : s.sides) {
            if (sh.sideId.equals(mySide)) continue;
            if (atkSide != null && sh.sideId.equals(atkSide)) continue;
            others.add(sh);
        }
        // Below the hint line when there is one.
        int multiLineY = y + 74 + (s.capitals.isEmpty() ? 10 : 0);
        int multiH = 0;
        if (!others.isEmpty()) {
            multiH = others.size() * 20 + 4;
            g.m_280509_(x - 9, multiLineY, x + w + 9, multiLineY + multiH, 0xB0000000);
            int row = multiLineY + 3;
            for (ModNetwork.SideHud sh : others) {
                double prog = 0;
                // A side's progress is its best progress against any capital it does not own, so
                // the row shows 0% when there are no such capitals.
                for (ModNetwork.CapitalHud c : s.capitals) {
                    if (!c.sideId.equals(sh.sideId)) {
                        prog = Math.max(prog, c.progress);
                    }
                }
                int col = War.sideColor(sh.sideId);
                String line = sh.label + " 推进 " + fmt(prog) + "%"
                        + " · 都城 " + sh.capitalRemaining + "/" + sh.capitalTotal
                        + " · 存活 " + sh.alive;
                g.m_280488_(f, line, x, row, col);
                drawBar(g, x, row + 10, w, 5, prog, col);
                row += 20;
            }
        }

        // ── 存活名单（进攻方 / 防守方）──
        int listY = multiLineY + 10 + others.size() * 20;
        // The name list starts below the top panel and the hint, moving down 20 px for each
        // extra-side row drawn above.
        g.m_280488_(f, "⚔ 战争存活名单", 4, listY, 0xFFFFD24A);
        listY += 11;
        // The colours follow the viewer: the attacker list is friendly only for A and the defender
        // list only for B. A viewer on any other side sees both lists in the enemy colour.
        listY = drawNames(g, f, "进攻方", s.attackerAlive, "A".equals(mySide) ? COLOR_FRIENDLY_TEXT : COLOR_ENEMY_TEXT, listY);
        listY = drawNames(g, f, "防守方", s.defenderAlive, "B".equals(mySide) ? COLOR_FRIENDLY_TEXT : COLOR_ENEMY_TEXT, listY);

        // ── 击杀榜（前 5 条）──
        if (!s.killBoard.isEmpty()) {
            listY += 2;
            g.m_280488_(f, "===== 击杀榜 =====", 4, listY, 0xFFD08AFF);
            listY += 10;
            int shown = 0;
            for (String k : s.killBoard) {
                // The post-increment lets entries 0 to 4 through and breaks on the sixth.
                if (shown++ >= 5) break;
                g.m_280488_(f, "  " + k, 4, listY, 0xFFE0C0FF);
                listY += 9;
            }
        }
    }

    /** 将一方存活名单画成单行「标签 (人数): 名单」，超宽时截断并加省略号。返回画完后的新 y。 */
    private static int drawNames(GuiGraphics g, Font f, String label, List<String> alive, int color, int y) {
        final int lineH = 10;
        int maxW = 240;
        if (alive.isEmpty()) {
            g.m_280488_(f, label + " (0): -", 4, y, 0xFF777777); return y + lineH;
        }
        String prefix = label + " (" + alive.size() + "): ";
        String joined = prefix + String.join("、", alive);
        // 整行超宽：逐个追加名字，放不下（含省略号）即停
        if (f.m_92895_(joined) > maxW) {
            StringBuilder cur = new StringBuilder();
            boolean truncated = false;
            for (String piece : alive) {
                // Greedy fill: names are added in list order, and the loop stops at the first one
                // that would push prefix, names and ellipsis past maxW, even if a later, shorter
                // name would fit. If the first name alone fails, only the prefix and the ellipsis
                // are drawn.
                String cand = cur.length() == 0 ? piece : (cur + "、" + piece);
                if (f.m_92895_(prefix + cand + "…") > maxW) {
                    truncated = true;
                    break;
                }
                cur.setLength(0);
                cur.append(cand);
            }
            joined = prefix + cur + (truncated ? "…" : "");
        }
        g.m_280488_(f, joined, 4, y, color);
        return y + lineH;
    }

    /** 简单进度条。 */
    private static void drawBar(GuiGraphics g, int x, int y, int w, int h, double pct, int color) {
        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF000000);
        g.m_280509_(x, y, x + w, y + h, 0xFF3A3A3A);
        // pct is clamped to 0..100 before scaling, so out-of-range progress never draws past the
        // track. With w = 236 and 37.5%, the product is 88.5, which Math.round makes 89.
        int fill = (int) Math.round(w * Math.max(0, Math.min(100, pct)) / 100.0);
        if (fill > 0) {
            g.m_280509_(x, y, x + fill, y + h, color);
            g.m_280509_(x, y, x + fill, y + 1, 0x66FFFFFF);   // 顶部高光
        }
    }

    /**
     * Values from 99.95 up would print as 100.0 with one decimal, so they are shown as a plain
     * 100; 99.94 still prints as 99.9.
     */
    private static String fmt(double v) { return v >= 99.95 ? "100" : String.format(Locale.ROOT, "%.1f", v); }
}
