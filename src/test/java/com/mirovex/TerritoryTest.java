/*
 * Exercises the territory commands: selection, create, list, rename, delete, expansion, upgrade,
 * membership, permissions, whitelist and allies. It sends lines to a Console and checks both what
 * it prints and what territories.json holds afterwards. Many tests start from alphaWithBob, which
 * leaves Alice owning Alpha with Bob as a member and Carol outside; the caller must close the
 * Console it returns, here through try-with-resources. Steps within a test build on each other,
 * and many checks show that a refused step left the state as it was for the next step. Several
 * tests restart or reopen the Console to show that saved state is reloaded.
 */
package com.mirovex;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.mirovex.Console.assertHas;
import static com.mirovex.Console.assertLacks;
import static com.mirovex.Console.ui;
import static com.mirovex.Console.territory;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** J07-J10, J12-J20: territory life cycle and membership, and the error paths they rest on. */
class TerritoryTest {
    @TempDir
    Path world;

    /** Alice owns Alpha (0..31, one block high at y 64); Bob joins it by invitation; Carol stays outside. */
    private static Console alphaWithBob(Path world) {
        // The Console stays open and is handed to the caller, which owns it and must close it.
        Console c = new Console(world);
        c.run("join Alice", "join Bob", "join Carol", territory("Alice", "Alpha", 0, 0, 31, 31));
        // An invitation followed by apply makes Bob a member at once, with no pending request for
        // Alice to accept.
        c.run("as Alice /territory invite Bob", "as Bob /territory apply Alpha");
        return c;
    }


    /**
     * Reads the save file again on every call, so an assertion sees the latest write, including
     * after the Console has been closed.
     */
    private String json() throws Exception {
        return Files.readString(world.resolve("territories.json"));
    }

    @Test
    void j07_selectionByClicksTogglesAndClearsOnLogout() {
        try (Console c = new Console(world)) {
            // While selection mode is on, a use (right click) sets point A and a hit (left click)
            // sets point B, and the click itself is cancelled. The corners are inclusive, so 3..7
            // gives 5 x 5 blocks.
            String out = c.run("join Alice", "as Alice /territory select", "use Alice 3 64 3", "hit Alice 7 64 7");
            assertHas(out, "✔ 选择模式已开启: 右键点击方块设置 A 点, 左键点击设置 B 点, 然后使用 /territory create <名称>",
                    "已设置 A 点: (3, 64, 3)", "* use cancelled", "已设置 B 点: (7, 64, 7)", "当前选区: 5 x 5 方块",
                    "* hit cancelled");
            // The second select switches the mode off, so the use goes through as an ordinary
            // click and create finds no selection.
            out = c.run("as Alice /territory select", "use Alice 3 64 3", "give Alice minecraft:emerald 16",
                    "as Alice /territory create Alpha");
            assertHas(out, "✔ 选择模式已关闭", "* Alice use minecraft:air at (3, 64, 3)", "⛔ 请先选择区域");
            // Quitting clears both the mode and point A. After Alice rejoins, the hit is an
            // ordinary click and create still finds no selection.
            out = c.run("as Alice /territory select", "use Alice 3 64 3", "quit Alice", "join Alice",
                    "hit Alice 7 64 7", "as Alice /territory create Alpha");
            assertHas(out, "* Alice hit minecraft:air at (7, 64, 7)", "⛔ 请先选择区域");
        }
    }

    @Test
    void j08_costShowsItemsAndLimits() {
        try (Console c = new Console(world)) {
            // Any player may ask for the cost, even before a territory exists; the line gives the
            // item price, the size limit in chunks and blocks (50 x 16 = 800) and the member
            // limit.
            assertHas(c.run("join Alice", "as Alice /territory cost"), "创建领地需要: minecraft x emerald x 16",
                    "领地最大 50 区块 x 50 区块 (800x800 方块), 最多 50 名成员");
        }
    }

    @Test
    void j09_createPaysEmeraldsAndIsSaved() throws Exception {
        try (Console c = new Console(world)) {
            c.run("join Alice", "give Alice minecraft:emerald 20");
            // The centre is the integer midpoint (0 + 31) / 2 = 15, and the size counts both
            // corners, giving 32 x 32.
            String out = c.run(territory("Alice", "Alpha", 0, 0, 31, 31));
            assertHas(out, "✔ 领地「Alpha」创建成功! 中心坐标: (15, 64, 15), 尺寸: 32x32");
            // The hit at (40, 64, 40) lies outside Alpha and passes uncancelled, and the team
            // prefix shows Alice's owner role.
            assertHas(c.run("inv Alice", "team Alice", "hit Alice 40 64 40"), "minecraft:emerald x20",
                    "prefix [Alpha·领地主]", "* Alice hit minecraft:air");
        }
        assertHas(json(), "\"name\": \"Alpha\"", "\"role\": \"OWNER\"");
    }

    @Test
    void unreadableTerritoriesAreNotOverwritten() throws Exception {
        // one entry without an owner, then a cut-off file
        for (String saved : new String[]{"[{\"name\": \"Beta\"}]", "[{\"name\": \"Beta\""}) {
            // Creating Alpha still succeeds, yet afterwards the file equals exactly the text
            // written here, so a save file that failed to load is never overwritten.
            Files.writeString(world.resolve("territories.json"), saved);
            try (Console c = new Console(world)) {
                assertHas(c.run("join Alice", territory("Alice", "Alpha", 0, 0, 31, 31)), "✔ 领地「Alpha」创建成功!");
            }
            assertEquals(saved, json());
        }
    }

    @Test
    void j10_listInfoAndMembers() {
        try (Console c = alphaWithBob(world)) {
            // Carol, an outsider, may list territories and view Alpha's members by name, and the
            // setperm shows up as a forbidden flag on Bob's line.
            String out = c.run("as Carol /territory list", "as Bob /territory info", "as Carol /territory members Alpha",
                    "as Alice /territory setperm Bob build false", "as Bob /territory members");
            assertHas(out, "===== 领地列表 (1/1), 共 1 个 =====",
                    "1. Alpha (领地主: Alice) 中心: (15, 64, 15) 成员: 2/50 [和平]", "[Bob] ===== 领地信息: Alpha =====",
                    "范围: (0, 64, 0) ~ (31, 64, 31) (尺寸 32x32)", "成员: 2/50, 待处理申请: 0", "状态: 和平",
                    "[Carol] ===== 领地成员: Alpha (2/50) =====", "• Alice - 领地主", "[Bob] • Bob - 成员 [禁止: 建造]");
        }
    }

    @Test
    void j12_renameMovesEveryLookup() throws Exception {
        try (Console c = new Console(world)) {
            c.run("join Alice", "join Bob", territory("Alice", "Alpha", 0, 0, 31, 31), "give Alice minecraft:diamond 2",
                    "as Alice /territory task create territory Guard --type MANUAL --bounty minecraft:diamond:1");
            // The rename has to reach every place that uses the name: info, the territory's task
            // list and the team prefix. Afterwards the old name must no longer resolve.
            String out = c.run("as Alice /territory rename Beta", "as Alice /territory info Beta", "as Alice /territory task list",
                    "as Alice /territory info Alpha", "team Alice");
            assertHas(out, "✔ 领地已重命名为「Beta」", "===== 领地信息: Beta =====", "[T1] (领地) Guard", "⛔ 找不到领地「Alpha」",
                    "prefix [Beta·领地主]");
            // An application looks the name up as it is now, so Gamma is found and the earlier
            // name Beta is not.
            out = c.run(ui("Alice", "{'action':'rename','name':'Gamma'}"), "as Bob /territory apply Gamma",
                    "as Bob /territory apply Beta");
            assertHas(out, "[Bob] ✔ 已向领地「Gamma」提交加入申请", "[Bob] ⛔ 找不到领地「Beta」");
            // a drill (as a war) is keyed by the name: no rename meanwhile
            out = c.run("as Alice /territory drill start", "as Alice /territory rename Delta",
                    ui("Alice", "{'action':'rename','name':'Delta'}"), "as Alice /territory drill end");
            // The command and the UI rename are both refused while the drill runs, which gives
            // exactly two refusals.
            assertEquals(2, Console.count(out, "[Alice] ⛔ 战争/演习期间无法重命名领地"), out);
            c.restart();
            assertHas(c.run("join Alice", "as Alice /territory info Gamma"), "===== 领地信息: Gamma =====");
            // The UI delete action removes the territory straight away, with no separate confirm
            // line as the command needs.
            out = c.run(ui("Alice", "{'action':'delete_territory'}"), "as Alice /territory list",
                    "as Alice /territory info Gamma");
            assertHas(out, "服务器上还没有任何领地", "⛔ 找不到领地「Gamma」");
        }
        // After the delete, the save file no longer mentions the last name.
        assertLacks(json(), "Gamma");
    }

    @Test
    void j13_deleteAsksForConfirmation() throws Exception {
        try (Console c = alphaWithBob(world)) {
            // Bob, only a member, is refused. During the drill even a confirmed delete is refused,
            // and a bare delete only warns, so Alpha is still listed.
            String out = c.run("as Bob /territory delete confirm", "as Alice /territory drill start",
                    "as Alice /territory delete confirm", "as Alice /territory drill end", "as Alice /territory delete",
                    "as Alice /territory list");
            assertHas(out, "[Bob] ⛔ ", "⛔ 战争/演习期间无法解散领地", "⚠ 此操作将解散领地「Alpha」, 所有成员将被移除且无法恢复!",
                    "如确认请使用: /territory delete confirm", "1. Alpha");
            // Only delete confirm removes the territory, both from the list and from name lookups.
            out = c.run("as Alice /territory delete confirm", "as Alice /territory list", "as Bob /territory info Alpha");
            assertHas(out, "✔ 领地「Alpha」已解散", "服务器上还没有任何领地", "⛔ 找不到领地「Alpha」");
        }
        assertLacks(json(), "Alpha");
    }

    @Test
    void j14_paidExpansionSurvivesRestartAndAddsArea() {
        try (Console c = new Console(world)) {
            c.run("join Alice", territory("Alice", "Alpha", 0, 0, 31, 31));
            // The first expand fails for want of 16 emeralds. The second uses all 16 and raises
            // the side limit from 50 to 53 chunks.
            String out = c.run(ui("Alice", "{'action':'expand_territory'}"), "give Alice minecraft:emerald 16",
                    ui("Alice", "{'action':'expand_territory'}"), "inv Alice");
            assertHas(out, "⛔ 缺少 16 个绿宝石 (当前 0)", "✔ 领地已拓建! 当前最大边长: 53 区块 (+3)", "* Alice: (empty)");
            c.restart();
            c.run("join Alice");
            // 849 blocks pass the expanded 848 (53 chunks) only by one
            out = c.run(ui("Alice", "{'action':'expand_area','x1':32,'z1':0,'x2':880,'z2':15}"),
                    ui("Alice", "{'action':'expand_area','x1':32,'z1':0,'x2':879,'z2':15}"),
                    "as Alice /territory info Alpha");
            // Only the 848-block area is accepted, which shows that the raised limit survived the
            // restart. Alpha's range then runs from x 0 to 879 over the full height, -64 to 319.
            assertHas(out, "⛔ 新区域不能超过 53 区块 (当前 849x16)", "✔ 拓建成功! 新增 848x16 区域, 领地「Alpha」入2 区块",
                    "范围: (0, -64, 0) ~ (879, 319, 31)");
        }
    }

    @Test
    void j15_upgradePaysFromInventoryThenTreasury() {
        try (Console c = new Console(world)) {
            // A UI create with map corners takes the place of select plus create. The upgrade that
            // follows needs 32 emeralds and is refused with 5 in the inventory and no treasury.
            String out = c.run("join Alice", "give Alice minecraft:emerald 16",
                    ui("Alice", "{'action':'create_territory','name':'Alpha','x1':0,'z1':0,'x2':31,'z2':31}"),
                    "give Alice minecraft:emerald 5", "as Alice /territory upgrade");
            assertHas(out, "✔ 领地「Alpha」创建成功!", "⛔ 材料不足: minecraft:emerald 需要 32 个 (背包 5 / 国库 0)");
            // The upgrade draws on the inventory first and the treasury for the rest. Alice's 5
            // plus 27 from the chest leave her empty and the chest with 3, and the treasury log
            // records the 27. The next upgrade again needs 32 and finds only 0 + 3.
            out = c.run("move Alice 16 64 16", "as Alice /territory treasury set", "setblock 14 64 14 minecraft:chest",
                    "put 14 64 14 minecraft:emerald 30", "as Alice /territory upgrade", "inv Alice",
                    "as Alice /territory treasury info", "as Alice /territory treasury logs",
                    ui("Alice", "{'action':'level_upgrade'}"));
            assertHas(out, "✔ 国库已设立", "✔ 领地「Alpha」已升级至 2 级! 面积上限 53 区块, 成员上限 51 人",
                    "* Alice: (empty)", "• minecraft:emerald x3", "Alice 领地升级支出: minecraft:emerald:27",
                    "⛔ 材料不足: minecraft:emerald 需要 32 个 (背包 0 / 国库 3)");
            c.restart();
            // The member limit of 51 from level 2 is read back after the restart.
            assertHas(c.run("join Alice", "as Alice /territory info"), "成员: 1/51");
        }
    }

    @Test
    void j16_inviteApplyAcceptAndDeny() throws Exception {
        try (Console c = new Console(world)) {
            c.run("join Alice", "join Bob", "join Carol", "join Dave", territory("Alice", "Alpha", 0, 0, 31, 31));
            // The invitation turns Bob's apply into an immediate join, and both players are told.
            String out = c.run("as Alice /territory invite Bob", "as Bob /territory apply Alpha");
            assertHas(out, "[Alice] ✔ 已邀请 Bob 加入领地", "[Bob] 你已被邀请加入领地「Alpha」! 使用 /territory apply Alpha 加入",
                    "[Bob] ✔ 你已被邀请, 现已加入领地「Alpha」!", "[Alice] 📣 玩家 Bob 通过邀请加入了你的领地");
            // Without an invitation, an apply by command or by UI files a request that Alice sees
            // under requests.
            out = c.run("as Carol /territory apply Alpha", ui("Dave", "{'action':'apply','territory':'Alpha'}"),
                    "as Alice /territory requests");
            assertHas(out, "[Carol] ✔ 已向领地「Alpha」提交加入申请, 请等待领地主处理",
                    "[Alice] 📣 玩家 Carol 申请加入你的领地, 使用 /territory accept Carol 同意, /territory deny 拒绝",
                    "===== 待处理申请 =====", "• Carol", "• Dave");
            // Bob, only a member, cannot accept. Accepting Carol and denying Dave each clear their
            // request, which leaves none pending and three members.
            out = c.run("as Bob /territory accept Carol", "as Alice /territory accept Carol",
                    ui("Alice", "{'action':'deny_join','player':'Dave'}"), "as Alice /territory requests",
                    "as Alice /territory members");
            assertHas(out, "[Bob] ⛔ ", "✔ 已同意 Carol 加入领地", "[Carol] 你已被同意加入领地「Alpha」!",
                    "[Dave] 你加入领地「Alpha」的申请被拒绝了", "暂无待处理的加入申请", "(3/50)", "• Carol - 成员");
        }
        // Handled requests are removed from the save file as well.
        assertHas(json(), "\"joinRequests\": []");
    }

    @Test
    void refusedApprovalKeepsTheRequest() {
        try (Console c = alphaWithBob(world)) {
            // Erin applies to both Alpha and Beta. Once Dave takes her into Beta, Alice's two
            // attempts to accept her must fail.
            c.run("join Root op", "join Dave", "join Erin", territory("Dave", "Beta", 100, 0, 131, 31),
                    "as Erin /territory apply Alpha", "as Erin /territory apply Beta", "as Carol /territory apply Alpha");
            // setmaxmembers 2 equals Alpha's current count of Alice and Bob, so accepting Carol is
            // refused by command and by UI alike. Each refusal keeps the request, so Carol and
            // Erin both stay listed.
            String out = c.run("as Dave /territory accept Erin", "as Alice /territory accept Erin",
                    ui("Alice", "{'action':'accept_join','player':'Erin'}"), "as Root /territory admin setmaxmembers 2",
                    "as Alice /territory accept Carol", ui("Alice", "{'action':'accept_join','player':'Carol'}"),
                    "as Alice /territory requests");
            assertEquals(2, Console.count(out, "[Alice] ⛔ 该玩家已属于领地「Beta」"), out);
            assertHas(out, "[Alice] ⛔ 成员已满, 无法同意\n[Alice] ⛔ 成员已满, 无法同意", "• Carol", "• Erin");
            // With the limit raised to 3, Carol's kept request goes through.
            assertHas(c.run("as Root /territory admin setmaxmembers 3", "as Alice /territory accept Carol"), "✔ 已同意 Carol 加入领地");
        }
    }

    @Test
    void j17_kickAndLeave() {
        try (Console c = alphaWithBob(world)) {
            c.run("as Alice /territory invite Carol", "as Carol /territory apply Alpha");
            // The owner kicks Bob and Carol leaves through the UI, which leaves only Alice (1/50).
            String out = c.run("as Alice /territory kick Bob", ui("Carol", "{'action':'leave'}"),
                    "as Alice /territory members");
            assertHas(out, "✔ 已将 Bob 踢出领地", "[Bob] 你已被踢出领地「Alpha」", "(1/50)");
            // Bob may apply again after the kick. Once accepted he leaves by command, and Alpha is
            // back to one member with no pending request.
            out = c.run("as Bob /territory apply Alpha", "as Alice /territory accept Bob", "as Bob /territory leave",
                    "as Bob /territory info Alpha");
            assertHas(out, "[Bob] ✔ 你已离开领地「Alpha」", "成员: 1/50, 待处理申请: 0");
        }
    }

    @Test
    void j18_memberPermissions() {
        try (Console c = alphaWithBob(world)) {
            c.run("as Alice /territory invite Carol", "as Carol /territory apply Alpha");
            // Turning break off cancels Bob's break, and granting kick lets a plain member kick
            // Carol. Setting break back to true through the UI lets Bob break again.
            String out = c.run("as Alice /territory setperm Bob break false", "break Bob 5 64 5",
                    "as Alice /territory members", "as Alice /territory setperm Bob kick true", "as Bob /territory kick Carol",
                    ui("Alice", "{'action':'setperm','player':'Bob','perm':'break','value':true}"),
                    "break Bob 6 64 6");
            assertHas(out, "✔ 已设置 Bob 的权限 [break] = false", "* break cancelled", "• Bob - 成员 [禁止: 破坏]",
                    "✔ 已设置 Bob 的权限 [kick] = true", "[Bob] ✔ 已将 Carol 踢出领地", "* Bob break minecraft:air at (6, 64, 6)");
            // Permissions explicitly set to true are listed as extras, here break and kick
            // together.
            assertHas(c.run("as Alice /territory members"), "• Bob - 成员 [额外: 破坏,踢出]");
        }
    }

    @Test
    void j19_whitelist() throws Exception {
        try (Console c = alphaWithBob(world)) {
            // Carol, an outsider, cannot place until she is whitelisted. The whitelist allows her
            // to place but her break is still cancelled, and a member such as Bob may view the
            // list.
            String out = c.run("place Carol 5 64 5", "as Alice /territory whitelist add Carol", "as Bob /territory whitelist list",
                    "place Carol 5 64 5", "break Carol 5 64 5");
            assertHas(out, "* place cancelled", "✔ 已将 Carol 加入白名单 (可自由进出领地)",
                    "[Carol] 你已被加入领地「Alpha」的白名单, 可自由进出", "===== 白名单 =====", "• Carol",
                    "* Carol place minecraft:stone at (5, 64, 5)", "* break cancelled");
            // The whitelist is saved as a JSON array of strings.
            assertHas(json(), "\"whitelist\": [\n      \"");
            out = c.run(ui("Alice", "{'action':'whitelist_remove','player':'Carol'}"), "as Alice /territory whitelist list");
            assertHas(out, "白名单为空");
        }
    }

    @Test
    void j20_alliedTerritories() throws Exception {
        try (Console c = alphaWithBob(world)) {
            // Beta is Carol's own territory, so making Beta an ally lets Carol build inside Alpha.
            c.run(territory("Carol", "Beta", 100, 0, 131, 31));
            String out = c.run("as Alice /territory ally add Beta", "as Alice /territory ally list", "place Carol 5 64 5");
            assertHas(out, "✔ 已将领地「Beta」设为友方 (其成员可自由进出我方领地)", "===== 友方领地 =====", "• Beta",
                    "* Carol place minecraft:stone at (5, 64, 5)");
            assertHas(json(), "\"allied\": [\n      \"Beta\"");
            // Removing the ally through the UI takes that right away again, and the list is empty.
            out = c.run(ui("Alice", "{'action':'ally_remove','territory':'Beta'}"), "place Carol 6 64 6",
                    "as Alice /territory ally list");
            assertHas(out, "* place cancelled", "友方领地列表为空");
            // the name as typed finds the territory; a rename of the ally keeps the entry
            out = c.run("as Alice /territory ally add beta", "as Carol /territory rename Gamma", "place Carol 7 64 7",
                    "as Alice /territory ally list", "as Alice /territory ally remove gamma");
            // The lowercase beta matched Beta. After Beta became Gamma the ally entry follows the
            // new name, and the remove message repeats the name as typed.
            assertHas(out, "* Carol place minecraft:stone at (7, 64, 7)", "• Gamma", "✔ 已将领地「gamma」移出友方列表");
        }
    }

    @Test
    void createRefusesNoSelectionNoEmeraldsTakenNameAndOverlap() {
        try (Console c = new Console(world)) {
            c.run("join Alice", "join Bob", territory("Alice", "Alpha", 0, 0, 31, 31));
            // Each create fails for one reason at a time, in this order: no selection, then no
            // emeralds for the 40..60 square, then a name equal to Alpha apart from case. Last,
            // after B moves to 20, the selection 20..40 overlaps Alpha's 0..31. None of the
            // refusals takes Bob's 16 emeralds.
            String out = c.run("as Bob /territory create Bravo", "as Bob /territory select", "use Bob 40 64 40",
                    "hit Bob 60 64 60", "as Bob /territory create Bravo", "give Bob minecraft:emerald 16",
                    "as Bob /territory create alpha", "hit Bob 20 64 20", "as Bob /territory create Bravo", "inv Bob");
            assertHas(out, "[Bob] ⛔ 请先选择区域 (地图圈地 或 /territory select)",
                    "[Bob] ⛔ 缺少 16 个 minecraft:emerald (当前拥有 0 个)", "[Bob] ⛔ 领地名称已存在",
                    "[Bob] ⛔ 该区域与已有领地重叠", "minecraft:emerald x16");
            // a failed create from the map leaves Carol's clicks as they were
            out = c.run("join Carol", ui("Carol", "{'action':'create_territory','name':'Alpha','x1':40,'z1':40,'x2':50,'z2':50}"),
                    "use Carol 80 64 80");
            assertHas(out, "[Carol] ⛔ 领地名称已存在");
            // Carol's use at (80, 64, 80) sets no point, so the refused map create did not switch
            // selection mode on for her.
            assertLacks(out, "[Carol] 已设置 A 点");
        }
    }

    @Test
    void onlyOwnerOrGrantedMayRenameKickOrSetPermsAndOwnerCannotLeave() {
        try (Console c = alphaWithBob(world)) {
            c.run("as Alice /territory invite Carol", "as Carol /territory apply Alpha");
            // Bob holds no granted rights, so rename, kick and setperm are all refused, and the
            // owner is refused when she tries to leave.
            String out = c.run("as Bob /territory rename Beta", "as Bob /territory kick Carol",
                    "as Bob /territory setperm Carol build false", "as Alice /territory leave", "as Alice /territory members");
            assertHas(out, "[Bob] ⛔ 只有领地主可以重命名领地", "[Bob] ⛔ 你没有踢出成员的权限", "[Bob] ⛔ 你没有权限管理权限",
                    "[Alice] ⛔ 领地主不能离开领地, 如需解散请使用 /territory delete confirm", "(3/50)");
            // The refused setperm left no forbidden flag in the members list.
            assertLacks(out, "禁止");
        }
    }
}
