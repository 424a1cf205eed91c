/*
 * Drives the task commands of a game server through a text Console and checks the chat, inventory
 * and save-file lines it prints. Each test starts a Console on a fresh world folder and builds
 * Alpha with the alpha helper. It then sends player commands and UI actions in a fixed order,
 * because later steps rely on state that earlier ones created: task ids T1, T2 and so on, balances
 * and acceptances. Ids follow creation order, so reordering the create lines changes which task
 * each accept, submit or cancel refers to. Some tests restart the Console to show that tasks are
 * reloaded from tasks.json.
 */
package com.mirovex;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.mirovex.Console.assertHas;
import static com.mirovex.Console.assertLacks;
import static com.mirovex.Console.ui;

/** J49-J51: tasks (publish, list, accept, cancel, kill tracking, item submit, manual completion) and their rules. */
class TaskTest {
    /**
     * JUnit gives each test its own empty directory, which the Console uses as its world and save
     * folder, so saved tasks never carry over from one test to the next.
     */
    @TempDir
    Path world;

    /** Alice owns Alpha with 20 diamonds; Bob joins it, Carol stays outside. */
    private static void alpha(Console c) {
        c.run("join Alice op", "join Bob", "join Carol", Console.territory("Alice", "Alpha", 0, 0, 15, 15));
        // Applying and being accepted makes Bob a member of Alpha, which territory-scope tasks
        // below require of anyone who accepts them.
        c.run("as Bob /territory apply Alpha", "as Alice /territory accept Bob", "give Alice minecraft:diamond 20");
    }

    @Test
    void j49_publishPaysBountyAndFeeAndIsSaved() throws Exception {
        try (Console c = new Console(world)) {
            alpha(c);
            // The 10% fee is charged on top of the bounty and rounded up, so a bounty of 5
            // diamonds costs 5 + 1 and Alice's 20 diamonds become 14.
            String out = c.run("as Alice /territory task create world Kill zombies --type KILL_ENTITY --item minecraft:zombie"
                    + " --count 10 --bounty minecraft:diamond:5", "inv Alice");
            assertHas(out, "[all] 📋【新任务】世界任务 [T1] Kill zombies (发布者: Alice)",
                    "[Alice] ✔ 任务发布成功! 已扣除悬赏金及 10% 手续费", "minecraft:diamond x14");
            // The scoreboard bounty of coins:10 needs Alice to hold at least 11 coins once its own
            // rounded-up fee is added.
            c.run("score Alice coins 20");
            assertHas(c.run(ui("Alice", "{'action':'task_create','scope':'territory','title':'Guard','type':'MANUAL',"
                    + "'bountyscore':'coins:10'}")), "[all] 📋【新任务】领地任务 [T2] Guard (发布者: Alice)");
            // Both tasks must come back from disk, so Bob reads the list on the restarted Console.
            c.restart();
            out = c.run("join Bob", "as Bob /territory task list");
            assertHas(out, "===== 任务列表 (2) =====", "[T1] (世界) Kill zombies | 击杀 minecraft:zombie x10 | 悬赏: minecraft xdiamond x5 | 接取: 0人",
                    "[T2] (领地) Guard | 领主判定 | 悬赏: coins 分 x10分");
        }
        // The next id is saved with the tasks, so after T1 and T2 a new task becomes T3 and never
        // reuses an id.
        assertHas(Files.readString(world.resolve("tasks.json")), "\"nextId\": 3");
    }

    @Test
    void j50_listAcceptAndCancelWithRefund() {
        try (Console c = new Console(world)) {
            alpha(c);
            // Alice pays 5 + 1 and keeps 14 diamonds; the cancel below returns only the 5.
            c.run("as Alice /territory task create territory Bring iron --item minecraft:iron_ingot --count 3 --bounty minecraft:diamond:5");
            // The second accept, sent as a UI action, meets the same duplicate check as the
            // command, and the list still counts a single taker.
            assertHas(c.run("as Bob /territory task accept T1", ui("Bob", "{'action':'task_accept','id':'T1'}"),
                    "as Bob /territory task list"), "✔ 已接取任务 T1", "⛔ 你已接取该任务", "===== 任务列表 (1) =====", "接取: 1人");
            // 14 + 5 refunded gives 19, and the cancelled task drops out of Bob's list.
            assertHas(c.run("as Alice /territory task cancel T1", "inv Alice", "as Bob /territory task list"),
                    "✔ 任务 T1 已取消, 悬赏已退回 (手续费不退)", "minecraft:diamond x19", "[Bob] 当前没有可查看的任务");
            // Once manual completion has paid the bounty out, a cancel refunds nothing: 19 - 5 - 1
            // leaves 13.
            c.run("as Alice /territory task create territory Wall --type MANUAL --bounty minecraft:diamond:5",
                    "as Bob /territory task accept T2", "as Alice /territory task complete T2 Bob");
            assertHas(c.run("as Alice /territory task cancel T2", "inv Alice"),
                    "✔ 任务 T2 已取消, 悬赏已发放, 不再退回", "minecraft:diamond x13");
        }
    }

    @Test
    void j51_killTrackingItemSubmitAndManualCompletion() {
        try (Console c = new Console(world)) {
            alpha(c);
            // Three bounties of 2 each cost 2 + 1, so Alice spends 9. Carol, who is outside Alpha,
            // can take only the world task T1.
            c.run("as Alice /territory task create world Kill zombies --type KILL_ENTITY --item minecraft:zombie --count 2 --bounty minecraft:diamond:2",
                    "as Alice /territory task create territory Bring iron --item minecraft:iron_ingot --count 3 --bounty minecraft:diamond:2",
                    "as Alice /territory task create territory Wall --type MANUAL --bounty minecraft:diamond:2",
                    "as Carol /territory task accept T1", "as Bob /territory task accept T2", "as Bob /territory task accept T3");
            // Only kills of the named entity count: the skeleton leaves progress at 1/2, the
            // second zombie reaches the goal, and only then does submit pay out.
            String out = c.run("killmob Carol minecraft:zombie", "killmob Carol minecraft:skeleton", "as Carol /territory task submit T1",
                    "killmob Carol minecraft:zombie", "as Carol /territory task submit T1", "inv Carol");
            assertHas(out, "[Carol] ⛔ 击杀进度不足: 1/2 (minecraft:zombie)",
                    "[Carol] ✅ 任务 [T1] Kill zombies 击杀目标已达成! 使用 /territory task submit T1 领取悬赏",
                    "[Carol] 🏆 任务 [T1] Kill zombies 完成! 悬赏已发放", "minecraft:diamond x2");
            // Item submission checks the full count before it takes anything, so 2 of 3 iron is
            // refused. A MANUAL task cannot be submitted and waits for the owner's complete. The
            // later accept of T1 by Bob and of T3 by Alice show that each bounty is paid only
            // once.
            out = c.run("give Bob minecraft:iron_ingot 2", "as Bob /territory task submit T2", "give Bob minecraft:iron_ingot 1",
                    ui("Bob", "{'action':'task_submit','id':'T2'}"), "as Bob /territory task submit T3",
                    "as Alice /territory task complete T3 Bob", "as Bob /territory task accept T1", "killmob Bob minecraft:zombie",
                    "killmob Bob minecraft:zombie", "as Bob /territory task submit T1", "as Alice /territory task accept T3",
                    "as Alice /territory task complete T3 Alice", "inv Bob");
            assertHas(out, "⛔ 背包中缺少 3 个 minecraft:iron_ingot (当前 2)", "[Bob] 🏆 任务 [T2] Bring iron 完成! 悬赏已发放",
                    "⛔ 该任务由领地主判定, 请联系任务发布者发放奖励", "[Bob] 🏆 任务 [T3] Wall 完成! 悬赏已发放",
                    "[Alice] ✔ 已判定 Bob 完成任务 T3, 悬赏已发放", "[Bob] ⛔ 该任务悬赏已被领取", "[Alice] ⛔ 该任务悬赏已被领取",
                    "minecraft:diamond x4");
            // Submitting T2 removed the three iron ingots, so Bob's inventory lists none.
            assertLacks(out, "iron_ingot x");
        }
    }

    @Test
    void bountyMustBePayableFeeIsKeptAndScopeHolds() {
        try (Console c = new Console(world)) {
            alpha(c);
            c.run("score Alice coins 10");
            // Each bounty entry carries its own rounded-up 10% fee, and equal entries are not
            // merged. 19 diamonds need 21, two entries of 10 need 11 + 11 = 22, and coins 5,5 need
            // 6 + 6 = 12. All of these exceed Alice's 20 diamonds or 10 coins.
            String out = c.run("as Alice /territory task create world A --bounty minecraft:diamond:19",
                    "as Alice /territory task create world A --bountyscore coins:10",
                    "as Alice /territory task create world A --bounty minecraft:diamond:10,minecraft:diamond:10",
                    "as Alice /territory task create world A --bountyscore coins:5,coins:5",
                    "as Alice /territory task create world A --bountyscore gold:1", "as Alice /territory task create world A",
                    "as Carol /territory task create world A --bounty minecraft:diamond:1",
                    "as Alice /territory task create galaxy A --bounty minecraft:diamond:1", "inv Alice");
            // None of the refused creates takes anything, so Alice still holds all 20 diamonds.
            assertHas(out, "⛔ 缺少 21 个 minecraft:diamond (悬赏+手续费)", "⛔ 缺少 11 分 [coins] (悬赏+手续费)",
                    "⛔ 缺少 22 个 minecraft:diamond (悬赏+手续费)", "⛔ 缺少 12 分 [coins] (悬赏+手续费)",
                    "⛔ 计分板目标 [gold] 不存在", "⛔ 请设置悬赏 (物品或计分板)", "[Carol] ⛔ 只有领地主可以发布任务",
                    "⛔ 范围必须是 territory (领地任务) 或 world (世界任务)", "minecraft:diamond x20");
            // A territory-scope task is hidden from outsiders and cannot be taken by them, and
            // only its publisher may cancel it.
            out = c.run("as Alice /territory task create territory Own --type MANUAL --bounty minecraft:diamond:10",
                    "as Carol /territory task list", "as Carol /territory task accept T1", "as Bob /territory task cancel T1");
            assertHas(out, "[Carol] 当前没有可查看的任务", "[Carol] ⛔ 你没有权限接取该任务 (仅限领地成员)",
                    "[Bob] ⛔ 只有发布者可以取消任务");
            // Dan's Delta lies away from Alpha so that it can be created; his war on Alpha then
            // makes the two territories hostile.
            c.run("join Dan op", "move Dan 100 64 100", Console.territory("Dan", "Delta", 100, 100, 115, 115));
            // A world task is open to an outsider such as Carol but not to a territory at war with
            // the publisher, and only the publishing territory may judge it.
            out = c.run("as Alice /territory task create world Open --type MANUAL --bounty minecraft:diamond:1",
                    "as Dan /territory war declare Alpha", "as Dan /territory task accept T2", "as Carol /territory task accept T2",
                    "as Dan /territory task complete T2 Carol");
            assertHas(out, "[Dan] ⛔ 你没有权限接取该任务 (敌对领地不可接取)", "[Carol] ✔ 已接取任务 T2", "[Dan] ⛔ 只能判定本领地发布的任务");
        }
    }
}
