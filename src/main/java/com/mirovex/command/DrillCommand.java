/*
 * Registers the drill subcommand tree and turns each subcommand into a call on the player who ran
 * it. Nearly all rules live in DrillManager. Most handlers pass the caller and arguments to it and
 * treat a non-null String as an error to print in red. The end, info and list handlers instead
 * look up the caller's territory and its running drill themselves. Each handler returns 1 on
 * success and 0 on failure.
 */
package com.mirovex.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mirovex.config.TerritoryConfig;
import com.mirovex.data.Drill;
import com.mirovex.data.DrillManager;
import com.mirovex.data.Territory;
import com.mirovex.data.TerritoryManager;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** 演习指令 */
public final class DrillCommand {

    private DrillCommand() {}

    /**
     * Builds the command tree. A bare start uses the configured default duration, while an
     * explicit minutes argument must lie in 5..1440. If team join has no player argument, the
     * caller joins. The order argument is a greedy string, so the target, action and coordinates
     * are all parsed later by hand in order.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("drill")
            // 发起演习
            .then(Commands.m_82127_("start")
                .executes(ctx -> start(ctx.getSource(),
                    TerritoryConfig.DRILL_DURATION_MINUTES.get()))
                .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(5, 1440))
                    .executes(ctx -> start(ctx.getSource(),
                        IntegerArgumentType.getInteger(ctx, "minutes")))))
            // 终止
            .then(Commands.m_82127_("end")
                .executes(ctx -> end(ctx.getSource())))
            // 信息
            .then(Commands.m_82127_("info")
                .executes(ctx -> info(ctx.getSource())))
            // 队伍管理
            .then(Commands.m_82127_("team")
                .then(Commands.m_82127_("create")
                    .then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(ctx -> teamCreate(ctx.getSource(),
                            StringArgumentType.getString(ctx, "name")))))
                .then(Commands.m_82127_("delete")
                    .then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(ctx -> teamDelete(ctx.getSource(),
                            StringArgumentType.getString(ctx, "name")))))
                .then(Commands.m_82127_("join")
                    .then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(ctx -> teamJoin(ctx.getSource(),
                            StringArgumentType.getString(ctx, "name"), null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(ctx -> teamJoin(ctx.getSource(),
                                StringArgumentType.getString(ctx, "name"),
                                EntityArgument.m_91474_(ctx, "player"))))))
                .then(Commands.m_82127_("leave")
                    .executes(ctx -> teamLeave(ctx.getSource())))
                .then(Commands.m_82127_("leader")
                    .then(Commands.m_82129_("name", StringArgumentType.word())
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(ctx -> teamLeader(ctx.getSource(),
                                StringArgumentType.getString(ctx, "name"),
                                EntityArgument.m_91474_(ctx, "player"))))))
                .then(Commands.m_82127_("list")
                    .executes(ctx -> teamList(ctx.getSource()))))
            // 委任总指挥
            .then(Commands.m_82127_("commander")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(ctx -> commander(ctx.getSource(),
                        EntityArgument.m_91474_(ctx, "player")))))
            // 下达指令
            .then(Commands.m_82127_("order")
                .then(Commands.m_82129_("target", StringArgumentType.greedyString())
                    .executes(ctx -> order(ctx.getSource(),
                        StringArgumentType.getString(ctx, "target")))));
    }

    /**
     * Sends a plain coloured line back to the command source; the false flag keeps the feedback
     * from being broadcast to other operators.
     */
    private static void msg(CommandSourceStack src, String s, ChatFormatting c) {
        src.m_288197_(() -> Component.m_237113_(s).m_130940_(c), false);
    }

    /**
     * On success prints nothing here, so any announcement must come from DrillManager.startDrill;
     * only its error string is shown.
     */
    private static int start(CommandSourceStack src, int minutes) throws CommandSyntaxException {
        ServerPlayer p = src.m_81375_();
        String err = DrillManager.get().startDrill(p, minutes);
        if (err != null) { msg(src, "⛔ " + err, ChatFormatting.RED); return 0; }
        return 1;
    }

    /**
     * Ends the caller's own territory's drill, checking membership, a running drill and permission
     * in that order, so each failure gets its own message.
     */
    private static int end(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(p.m_20148_());
        if (t == null) { msg(src, "⛔ 你不是任何领地的成员", ChatFormatting.RED); return 0; }
        Drill d = DrillManager.get().getDrillOfTerritory(t.name);
        if (d == null) { msg(src, "⛔ 领地当前没有进行中的演习", ChatFormatting.RED); return 0; }
        // Either the territory owner or the drill's appointed commander may end it; a null
        // commander simply fails the second test.
        if (!t.isOwner(p.m_20148_()) && !p.m_20148_().equals(d.commander)) {
            msg(src, "⛔ 只有领地主或总指挥可以结束演习", ChatFormatting.RED); return 0;
        }
        // The reason passed on names the player who ended the drill manually.
        DrillManager.get().endDrill(src.m_81377_(), d, "由 " + p.m_7755_().getString() + " 手动结束");
        return 1;
    }

    /**
     * Prints drill status, or when none runs, a yellow notice that may include the cooldown left.
     */
    private static int info(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(p.m_20148_());
        Drill d = t == null ? null : DrillManager.get().getDrillOfTerritory(t.name);
        if (d == null) {
            String cd = "";
            // With no territory cdEnd is 0, so the cooldown test on the next line can never pass
            // and no cooldown text is added.
            long cdEnd = t == null ? 0 : DrillManager.get().cooldownEndsAt(t.name);
            if (System.currentTimeMillis() < cdEnd) {
                // Minutes are floored by integer division: 150000 ms left gives 2, and anything
                // under 60000 ms shows 0.
                cd = " (冷却中, 还需 " + (cdEnd - System.currentTimeMillis()) / 60000L + " 分钟)";
            }
            // The concatenation binds tighter than the ternary, so the cooldown suffix only
            // follows the no-drill message, never the not-a-member one.
            msg(src, t == null ? "你不是任何领地的成员" : "领地没有进行中的演习" + cd, ChatFormatting.YELLOW);
            return 0;
        }
        // Floored the same way, so under a minute left shows 0 and a drill past its end time shows
        // a negative number.
        long remain = (d.endTime - System.currentTimeMillis()) / 60000L;
        msg(src, "===== 演习信息 =====", ChatFormatting.AQUA);
        msg(src, "领地: " + d.territory + " | 剩余: " + remain + " 分钟", ChatFormatting.WHITE);
        // Shows the commander's name if they are online, otherwise the first 8 characters of their
        // UUID, or "not set" when none is appointed.
        msg(src, "总指挥: " + (d.commander != null
            ? (p.f_8924_.m_6846_().m_11259_(d.commander) != null
                ? p.f_8924_.m_6846_().m_11259_(d.commander).m_7755_().getString()
                : d.commander.toString().substring(0, 8))
            : "未设置"), ChatFormatting.WHITE);
        msg(src, "我的职位: " + d.roleOf(p.m_20148_()), ChatFormatting.WHITE);
        // Shown against the configured maximum team count.
        msg(src, "队伍数: " + d.teams.size() + "/" + TerritoryConfig.MAX_TEAMS.get(), ChatFormatting.WHITE);
        return 1;
    }

    private static int teamCreate(CommandSourceStack src, String name) throws CommandSyntaxException {
        ServerPlayer p = src.m_81375_();
        String err = DrillManager.get().teamCreate(p, name);
        if (err != null) { msg(src, "⛔ " + err, ChatFormatting.RED); return 0; }
        msg(src, "✔ 队伍 [" + name + "] 已创建", ChatFormatting.GREEN);
        return 1;
    }

    private static int teamDelete(CommandSourceStack src, String name) throws CommandSyntaxException {
        ServerPlayer p = src.m_81375_();
        String err = DrillManager.get().teamDelete(p, name);
        if (err != null) { msg(src, "⛔ " + err, ChatFormatting.RED); return 0; }
        msg(src, "✔ 队伍 [" + name + "] 已解散", ChatFormatting.GREEN);
        return 1;
    }

    /**
     * The caller is always passed as the acting player, while actual is the one who joins: the
     * named player if given, otherwise the caller.
     */
    private static int teamJoin(CommandSourceStack src, String teamName,
                                 ServerPlayer target) throws CommandSyntaxException {
        ServerPlayer p = src.m_81375_();
        ServerPlayer actual = target != null ? target : p;
        String err = DrillManager.get().teamJoin(p, teamName, actual);
        if (err != null) { msg(src, "⛔ " + err, ChatFormatting.RED); return 0; }
        msg(src, "✔ " + actual.m_7755_().getString() + " 已加入队伍 [" + teamName + "]", ChatFormatting.GREEN);
        return 1;
    }

    private static int teamLeave(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.m_81375_();
        String err = DrillManager.get().teamLeave(p);
        if (err != null) { msg(src, "⛔ " + err, ChatFormatting.RED); return 0; }
        msg(src, "✔ 你已退出队伍", ChatFormatting.GREEN);
        return 1;
    }

    private static int teamLeader(CommandSourceStack src, String teamName,
                                   ServerPlayer target) throws CommandSyntaxException {
        ServerPlayer p = src.m_81375_();
        String err = DrillManager.get().teamSetLeader(p, teamName, target);
        if (err != null) { msg(src, "⛔ " + err, ChatFormatting.RED); return 0; }
        // target comes from a required argument, so it is never null here.
        msg(src, "✔ " + target.m_7755_().getString() + " 已成为队伍 [" + teamName + "] 队长", ChatFormatting.GREEN);
        return 1;
    }

    /**
     * Lists each team with its leader and members. Players not found online by UUID show as "?".
     */
    private static int teamList(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(p.m_20148_());
        Drill d = t == null ? null : DrillManager.get().getDrillOfTerritory(t.name);
        if (d == null) { msg(src, "⛔ 领地没有进行中的演习", ChatFormatting.RED); return 0; }
        msg(src, "===== 演习队伍 =====", ChatFormatting.AQUA);
        for (Drill.TeamData td : d.teams.values()) {
            StringBuilder sb = new StringBuilder("• [" + td.name + "]");
            if (td.leader != null) {
                ServerPlayer leader = src.m_81377_().m_6846_().m_11259_(td.leader);
                sb.append(" 队长: ").append(leader != null ? leader.m_7755_().getString() : "?");
            }
            // The count comes from the member set, so offline members still count even though
            // their names print as "?".
            sb.append(" 队员(").append(td.members.size()).append("):");
            for (UUID uid : td.members) {
                ServerPlayer m = src.m_81377_().m_6846_().m_11259_(uid);
                sb.append(" ").append(m != null ? m.m_7755_().getString() : "?");
            }
            msg(src, sb.toString(), ChatFormatting.WHITE);
        }
        return 1;
    }

    /**
     * DrillManager.setCommander decides who may appoint a commander and who may be appointed.
     */
    private static int commander(CommandSourceStack src, ServerPlayer target) throws CommandSyntaxException {
        ServerPlayer p = src.m_81375_();
        String err = DrillManager.get().setCommander(p, target);
        if (err != null) { msg(src, "⛔ " + err, ChatFormatting.RED); return 0; }
        msg(src, "✔ " + target.m_7755_().getString() + " 已成为总指挥", ChatFormatting.GREEN);
        return 1;
    }

    /**
     * Parses "<target> <action> <x> <y> <z>" from the greedy argument, for example "all attack 10
     * 64 -20" gives target all, action attack and point (10, 64, -20).
     */
    private static int order(CommandSourceStack src, String targetStr) throws CommandSyntaxException {
        ServerPlayer p = src.m_81375_();
        // 格式: /territory drill order <target> <action> <x> <y> <z>
        String[] parts = targetStr.split("\\s+");
        // The input is split on runs of whitespace. Exactly four tokens pass this check but then
        // fail on parts[4], and the catch below turns that into the same usage message. Tokens
        // after the fifth are ignored.
        if (parts.length < 4) {
            msg(src, "用法: /territory drill order <all|队名|玩家> <attack|defend|rally> <x> <y> <z>", ChatFormatting.YELLOW);
            return 0;
        }
        String tgt = parts[0], action = parts[1];
        double x, y, z;
        try {
            x = Double.parseDouble(parts[2]);
            y = Double.parseDouble(parts[3]);
            z = Double.parseDouble(parts[4]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            msg(src, "用法: /territory drill order <all|队名|玩家> <attack|defend|rally> <x> <y> <z>", ChatFormatting.YELLOW);
            return 0;
        }
        // Whether the target and action are valid is left to DrillManager.order; this method only
        // checks that there are enough tokens and that the coordinates are numbers.
        String err = DrillManager.get().order(p, tgt, action, x, y, z);
        if (err != null) { msg(src, "⛔ " + err, ChatFormatting.RED); return 0; }
        return 1;
    }
}
