/*
 * Tests internal drills: starting and ending them, teams, the commander role, orders and the
 * limits around all of these. The alpha helper creates the territory and admits each member by
 * apply and accept. Each test then drives drill commands and UI actions and asserts on messages,
 * the saved drills.json and map waypoint packets. One test rewrites the saved end time between two
 * sessions so the drill expires on the first tick of the second.
 */
package com.mirovex;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.mirovex.Console.assertHas;
import static com.mirovex.Console.ui;

/** J46-J48: drills (start, end, info, teams, commander, orders) and their rules. */
class DrillTest {
    /**
     * A new empty world folder is injected for each test.
     */
    @TempDir
    Path world;

    /** Alice owns Alpha; each other player joins it. */
    private static void alpha(Console c, String... members) {
        // Alice joins as OP and pays for Alpha over 0..15 on both axes.
        c.run("join Alice op", Console.territory("Alice", "Alpha", 0, 0, 15, 15));
        // Each member gets a separate run: join, apply to Alpha, then Alice accepts.
        for (String m : members) c.run("join " + m, "as " + m + " /territory apply Alpha", "as Alice /territory accept " + m);
    }

    @Test
    void j46_drillStartsShowsInfoAndEndsByTimeAfterRestart() throws Exception {
        try (Console c = new Console(world)) {
            alpha(c);
            // Right after a 60-minute start, the info reports 59 minutes left because a moment has
            // already passed, and no teams yet out of 20.
            String out = c.run("as Alice /territory drill start 60", "as Alice /territory drill info");
            assertHas(out, "[all] 🎯【演习】领地「Alpha」开始内部演习! 总指挥: Alice, 时长 60 分钟", "[Alice] ===== 演习信息 =====",
                    "领地: Alpha | 剩余: 59 分钟", "我的职位: 总指挥", "队伍数: 0/20");
        }
        // The active drill's saved end time is replaced by a tiny value, so the drill is overdue
        // when the world loads again.
        Console.editJson(world.resolve("drills.json"),
                r -> r.getAsJsonArray("activeDrills").get(0).getAsJsonObject().addProperty("endTime", 1000L));
        try (Console c = new Console(world)) {
            // A single tick ends the drill by time and starts the 8-hour cooldown. The info then
            // reports 479 of the 480 minutes remaining.
            String out = c.run("join Alice", "tick", "as Alice /territory drill info");
            assertHas(out, "[all] 🏁【演习结束】领地「Alpha」演习结束 (演习时间到), 进入 8 小时冷却",
                    "[Alice] 领地没有进行中的演习 (冷却中, 还需 479 分钟)");
        }
    }

    @Test
    void j47_teamsAndCommanderThenCommanderEndsTheDrill() {
        try (Console c = new Console(world)) {
            alpha(c, "Bob", "Carol");
            // The drill starts through the UI for 30 minutes, and red and blue are created by
            // command and by UI. Setting Bob as blue's leader also makes him a blue member.
            String out = c.run(ui("Alice", "{'action':'drill_start','minutes':30}"), "as Alice /territory drill team create red",
                    ui("Alice", "{'action':'team_create','name':'blue'}"), "as Alice /territory drill team join red Carol",
                    ui("Alice", "{'action':'team_leader','name':'blue','player':'Bob'}"),
                    "as Alice /territory drill team list", "as Alice /territory drill commander Carol");
            assertHas(out, "开始内部演习! 总指挥: Alice, 时长 30 分钟", "✔ 队伍 [red] 已创建", "✔ Carol 已加入队伍 [red]",
                    "===== 演习队伍 =====", "• [red] 队员(1): Carol", "• [blue] 队长: Bob 队员(1): Bob", "✔ Carol 已成为总指挥");
            // Bob sees Carol as commander and himself as a team leader.
            assertHas(c.run("as Bob /territory drill info"), "总指挥: Carol", "我的职位: 队长", "队伍数: 2/20");
            // A team leader may not end the drill.
            assertHas(c.run("as Bob /territory drill end"), "⛔ 只有领地主或总指挥可以结束演习");
            // Carol, as commander, may end it.
            assertHas(c.run("as Carol /territory drill end"), "演习结束 (由 Carol 手动结束)");
        }
    }

    @Test
    void j48_ordersReachTheTeamAndLeaveAMarker() throws Exception {
        try (Console c = new Console(world)) {
            alpha(c, "Bob");
            // the commanding owner may join a team too: still counted once
            c.run("as Alice /territory drill start", "as Alice /territory drill team create red",
                    "as Alice /territory drill team leader red Bob", "as Alice /territory drill team join red", "sent Bob");
            // An order to everyone reaches two people. Alice counts once even though she is both
            // commander and a member of red, and a map waypoint packet marks the target.
            String out = c.run("as Alice /territory drill order all attack 10 64 -20", "sent Bob");
            assertHas(out, "[Bob] 📢【指挥】总指挥 Alice 对 全体 下达指令: 进攻 → (10, 64, -20)", "[Bob] 目标坐标: (10, 64, -20)",
                    "[Alice] ✔ 指令已下达给 全体 (2 人)", "addmapwaypoint|进攻|10|-20|");
            // The UI order gives only x and z, so the y of 70 is taken from where Alice stands.
            out = c.run("move Alice 0 70 0", ui("Alice", "{'action':'drill_order','target':'red','type':'rally','x':5,'z':6}"));
            assertHas(out, "[Bob] 📢【指挥】总指挥 Alice 对 队伍[red] 下达指令: 集结 → (5, 70, 6)", "✔ 指令已下达给 队伍[red] (2 人)");
            // Each order is saved as a marker named by its type and a running number, which gives
            // attack_0 and then rally_1.
            assertHas(Files.readString(world.resolve("drills.json")), "\"attack_0\"", "\"rally_1\"");
            // An unknown order type, a missing coordinate and an order to everyone from a
            // non-commander are each refused.
            out = c.run("as Alice /territory drill order red jump 1 2 3", "as Alice /territory drill order red attack 1 2",
                    "as Bob /territory drill order all attack 1 2 3");
            assertHas(out, "⛔ 指令类型必须是 attack(进攻) / defend(防守) / rally(集结)",
                    "用法: /territory drill order", "[Bob] ⛔ 只有总指挥可以指挥所有队伍");
        }
    }

    @Test
    void newLeaderLeavesTheOldTeam() {
        try (Console c = new Console(world)) {
            alpha(c, "Bob");
            // Bob is made leader of red, then of blue. He ends up only in blue, and red is left
            // with no members.
            String out = c.run("as Alice /territory drill start", "as Alice /territory drill team create red",
                    "as Alice /territory drill team create blue", "as Alice /territory drill team leader red Bob",
                    "as Alice /territory drill team leader blue Bob", "as Alice /territory drill team list");
            assertHas(out, "• [red] 队员(0):", "• [blue] 队长: Bob 队员(1): Bob");
        }
    }

    @Test
    void drillCooldownWarAndTeamLimits() throws Exception {
        Files.createDirectories(world.resolve("serverconfig"));
        // The TOML caps a drill at 2 teams.
        Files.writeString(world.resolve("serverconfig/mirovex-server.toml"), "[drill]\nmaxTeams = 2\n");
        try (Console c = new Console(world)) {
            alpha(c, "Bob");
            // A plain member may not start a drill.
            assertHas(c.run("as Bob /territory drill start"), "⛔ 你没有发起演习的权限");
            // A second start is refused while one runs, and a third team goes over the cap of 2.
            // Once Bob is commander he may neither join nor lead a team, but he may still place
            // Alice in team a.
            String out = c.run("as Alice /territory drill start", "as Alice /territory drill start",
                    "as Alice /territory drill team create a", "as Alice /territory drill team create b",
                    "as Alice /territory drill team create c", "as Alice /territory drill commander Bob",
                    "as Alice /territory drill team join a Bob", "as Alice /territory drill team leader a Bob",
                    "as Bob /territory drill team join a Alice");
            assertHas(out, "⛔ 领地已有进行中的演习", "⛔ 队伍数量已达上限 2", "⛔ 总指挥不能加入队伍", "⛔ 总指挥不能兼任队长",
                    "✔ Alice 已加入队伍 [a]");
            // Ending the drill starts the 8-hour cooldown, so a restart is refused with 479
            // minutes left. Team creation then fails because no drill is running.
            out = c.run("as Alice /territory drill end", "as Alice /territory drill start",
                    "as Alice /territory drill team create a");
            assertHas(out, "进入 8 小时冷却", "⛔ 演习冷却中, 还需 479 分钟", "⛔ 当前没有进行中的演习");
            // Dan, an OP, founds Delta away from Alpha and declares war on it. While that war
            // lasts, Delta may not run a drill.
            c.run("join Dan op", "move Dan 100 64 100", Console.territory("Dan", "Delta", 100, 100, 115, 115));
            assertHas(c.run("as Dan /territory war declare Alpha", "as Dan /territory drill start"), "⛔ 领地正在战争中, 无法演习");
        }
    }
}
