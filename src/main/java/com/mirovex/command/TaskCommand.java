/*
 * Registers the task subcommands and passes each to TaskManager for the player who ran it. A
 * non-null returned String is printed in red as an error. list formats tasks for chat. create
 * turns a free-form argument line into a title plus option flags before calling
 * TaskManager.create. cancel reads the task's payout state before cancelling so that it can say
 * whether the bounty was refunded.
 */
package com.mirovex.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mirovex.config.TerritoryConfig;
import com.mirovex.data.Task;
import com.mirovex.data.TaskManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** 任务指令 */
public final class TaskCommand {

    private TaskCommand() {}

    /**
     * Both the scope and the free-form argument line of create are required; the argument line is
     * a greedy string parsed later by create.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("task")
            .then(Commands.m_82127_("list")
                .executes(ctx -> list(ctx.getSource())))
            .then(Commands.m_82127_("accept")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                    .executes(ctx -> accept(ctx.getSource(),
                        StringArgumentType.getString(ctx, "id")))))
            .then(Commands.m_82127_("submit")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                    .executes(ctx -> submit(ctx.getSource(),
                        StringArgumentType.getString(ctx, "id")))))
            .then(Commands.m_82127_("complete")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> complete(ctx.getSource(),
                            StringArgumentType.getString(ctx, "id"),
                            EntityArgument.m_91474_(ctx, "player"))))))
            .then(Commands.m_82127_("cancel")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                    .executes(ctx -> cancel(ctx.getSource(),
                        StringArgumentType.getString(ctx, "id")))))
            .then(Commands.m_82127_("create")
                .then(Commands.m_82129_("scope", StringArgumentType.word())
                    .then(Commands.m_82129_("args", StringArgumentType.greedyString())
                        .executes(ctx -> create(ctx.getSource(),
                            StringArgumentType.getString(ctx, "scope"),
                            StringArgumentType.getString(ctx, "args"))))));
    }

    private static void msg(CommandSourceStack src, String s, ChatFormatting c) {
        src.m_288197_(() -> Component.m_237113_(s).m_130940_(c), false);
    }

    /**
     * Returns 1 even when the list is empty, so an empty list is not treated as a failure.
     */
    private static int list(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.m_81375_();
        List<Task> list = TaskManager.get().list(p);
        if (list.isEmpty()) { msg(src, "当前没有可查看的任务", ChatFormatting.YELLOW); return 1; }
        msg(src, "===== 任务列表 (" + list.size() + ") =====", ChatFormatting.AQUA);
        for (Task t : list) {
            // Any scope other than "world" is labelled as a territory task.
            String scopeName = "world".equals(t.scope) ? "世界" : "领地";
            String typeDesc;
            switch (t.type) {
                case "KILL_ENTITY" -> typeDesc = "击杀 " + t.entityId + " x" + t.count;
                case "SUBMIT_ITEM" -> typeDesc = "提交物品 " + t.itemId + " x" + t.count;
                // Types other than KILL_ENTITY and SUBMIT_ITEM, including unknown ones, are shown
                // as decided by the lord.
                default -> typeDesc = "领主判定";
            }
            String bounty = bountyStr(t);
            msg(src, "[" + t.id + "] (" + scopeName + ") " + t.title
                    + " | " + typeDesc + " | 悬赏: " + bounty
                    + " | 接取: " + t.claimed.size() + "人", ChatFormatting.WHITE);
        }
        msg(src, "使用 /territory task accept <id> 接取, /territory task submit <id> 提交", ChatFormatting.GRAY);
        return 1;
    }

    /**
     * Each colon in an entry becomes a multiplier marker, so an item bounty "gold:3" prints as
     * "gold x3". Score entries get the points unit added, and trim drops the final space.
     */
    private static String bountyStr(Task t) {
        StringBuilder s = new StringBuilder();
        for (String b : t.bountyItems) s.append(b.replace(":", " x")).append(" ");
        for (String b : t.bountyScore) s.append(b.replace(":", " 分 x")).append("分 ");
        return s.toString().trim();
    }

    private static int accept(CommandSourceStack src, String id) throws CommandSyntaxException {
        ServerPlayer p = src.m_81375_();
        String err = TaskManager.get().accept(p, id);
        if (err != null) { msg(src, "⛔ " + err, ChatFormatting.RED); return 0; }
        msg(src, "✔ 已接取任务 " + id, ChatFormatting.GREEN);
        return 1;
    }

    private static int submit(CommandSourceStack src, String id) throws CommandSyntaxException {
        ServerPlayer p = src.m_81375_();
        // On success prints nothing here; any confirmation must come from TaskManager.submit.
        String err = TaskManager.get().submit(p, id);
        if (err != null) { msg(src, "⛔ " + err, ChatFormatting.RED); return 0; }
        return 1;
    }

    private static int complete(CommandSourceStack src, String id, ServerPlayer target) throws CommandSyntaxException {
        ServerPlayer p = src.m_81375_();
        String err = TaskManager.get().manualComplete(p, id, target);
        if (err != null) { msg(src, "⛔ " + err, ChatFormatting.RED); return 0; }
        // target is a required argument, so its name is always there.
        msg(src, "✔ 已判定 " + target.m_7755_().getString() + " 完成任务 " + id + ", 悬赏已发放", ChatFormatting.GREEN);
        return 1;
    }

    private static int cancel(CommandSourceStack src, String id) throws CommandSyntaxException {
        ServerPlayer p = src.m_81375_();
        Task t = TaskManager.get().get(id);
        // Read before cancelling so the message shows whether rewards had already gone out before
        // cancellation. Paid rewards are not refunded. Otherwise the bounty is returned without
        // the fee.
        boolean paid = t != null && !t.rewarded.isEmpty();
        String err = TaskManager.get().cancel(p, id);
        if (err != null) { msg(src, "⛔ " + err, ChatFormatting.RED); return 0; }
        msg(src, "✔ 任务 " + id + " 已取消, " + (paid ? "悬赏已发放, 不再退回" : "悬赏已退回 (手续费不退)"), ChatFormatting.GREEN);
        return 1;
    }

    private static int create(CommandSourceStack src, String scope, String argLine) throws CommandSyntaxException {
        ServerPlayer p = src.m_81375_();
        // Scope is checked here first, before any argument parsing.
        if (!"territory".equals(scope) && !"world".equals(scope)) {
            msg(src, "⛔ 范围必须是 territory (领地任务) 或 world (世界任务)", ChatFormatting.RED);
            return 0;
        }

        String[] parts = argLine.split("\\s+");
        StringBuilder titleSb = new StringBuilder();
        String type = "SUBMIT_ITEM";
        String item = "";
        int count = 1;
        List<String> items = new ArrayList<>();
        List<String> scores = new ArrayList<>();
        List<String> extras = new ArrayList<>();
        boolean inFlags = false;

        // Tokens before the first "--" token form the title. From then on every token goes to
        // extras, including stray words, so text after a flag never reaches the title.
        for (String part : parts) {
            if (part.startsWith("--")) { inFlags = true; }
            if (inFlags) extras.add(part);
            else titleSb.append(part).append(" ");
        }

        // Walks extras, and each known flag consumes the next token as its value. Unknown tokens
        // are skipped. A flag at the end with no value leaves its default: SUBMIT_ITEM, empty
        // item, count 1.
        int i = 0;
        while (i < extras.size()) {
            switch (extras.get(i)) {
                // The type value is uppercased, so "kill_entity" becomes KILL_ENTITY.
                case "--type" -> { if (i + 1 < extras.size()) type = extras.get(++i).toUpperCase(); }
                case "--item" -> { if (i + 1 < extras.size()) item = extras.get(++i); }
                // The index is advanced before parsing, so a bad count value is still consumed and
                // count stays 1.
                case "--count" -> { try { if (i+1 < extras.size()) count = Integer.parseInt(extras.get(++i)); } catch (NumberFormatException ignored) {} }
                // A comma-separated value adds one bounty entry per piece: "a:1,b:2" adds two.
                case "--bounty" -> { if (i + 1 < extras.size()) { for (String b : extras.get(++i).split(",")) items.add(b); } }
                case "--bountyscore" -> { if (i + 1 < extras.size()) { for (String b : extras.get(++i).split(",")) scores.add(b); } }
            }
            i++;
        }

        String title = titleSb.toString().trim();
        // A command that starts with a flag leaves the title empty and is rejected here.
        if (title.isEmpty()) { msg(src, "⛔ 请填写任务标题", ChatFormatting.RED); return 0; }

        String err = TaskManager.get().create(p, scope, title, type, item, count, items, scores);
        if (err != null) { msg(src, "⛔ " + err, ChatFormatting.RED); return 0; }
        // The fee percentage shown is read from the current config value when the message is
        // built.
        msg(src, "✔ 任务发布成功! 已扣除悬赏金及 " + TerritoryConfig.TASK_FEE_PERCENT.get() + "% 手续费", ChatFormatting.GREEN);
        return 1;
    }
}
