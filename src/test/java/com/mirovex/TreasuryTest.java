/*
 * Tests the territory treasury: setting it up and upgrading it, the contents summary, withdrawal,
 * logs and container categories, through Console commands and UI actions. The treasury is a cube
 * centred where the player stands when it is set; containers inside it are counted and containers
 * outside are not. Each test runs the lines from alpha first, so it begins with Alice owning Alpha
 * (0..63) and standing at its centre, Dave appointed treasurer and Carol a plain member. The
 * test's own steps are appended after these.
 */
package com.mirovex;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.mirovex.Console.assertHas;
import static com.mirovex.Console.assertLacks;
import static com.mirovex.Console.member;
import static com.mirovex.Console.ui;

/** J52-J53: set up and upgrade the treasury; contents, withdraw, logs and categories. */
class TreasuryTest {
    @TempDir
    Path world;

    /** Alice owns Alpha (0..63, full height) with member Dave (treasurer) and Carol; Alice stands at its centre. */
    private static String[] alpha(String... more) {
        // Joins the set-up lines and the test's own lines into a single list, set-up first, so one
        // run call performs them all in that order.
        return Console.lines("join Alice", "give Alice minecraft:emerald 16",
                ui("Alice", "{'action':'create_territory','name':'Alpha','x1':0,'z1':0,'x2':63,'z2':63}"),
                member("Alice", "Alpha", "Carol"), member("Alice", "Alpha", "Dave"), "as Alice /territory diplomat appoint Dave treasurer", "move Alice 31 64 31", more);
    }

    @Test
    void j52_setAndUpgradePaidFromTheContainers() throws Exception {
        try (Console c = new Console(world)) {
            // Carol holds no treasurer role and is refused. The level 2 upgrade takes 16 diamonds
            // from the chest, leaving 4 of the 20, and widens the cube from 8 to 12.
            String out = c.run(alpha("as Carol /territory treasury set", "as Alice /territory treasury set",
                    "setblock 30 64 30 minecraft:chest", "put 30 64 30 minecraft:diamond 20",
                    ui("Alice", "{'action':'treasury_upgrade'}"), "use Alice 30 64 30"));
            assertHas(out, "[Carol] ⛔ 仅财政官与领地主可设立国库",
                    "[Alice] ✔ 国库已设立: 中心(31,64,31), 范围 8×8×8 (可放置箱子/木桶/潜影盒, 自动识别)",
                    "[Alice] ✔ 国库已升级至 2 级! 范围为 12×12×12", "opened: [0] minecraft:diamond x4");
            c.restart();
            // The centre, size, level and both log entries survive the restart.
            out = c.run("join Alice", "as Alice /territory treasury info", "as Alice /territory treasury logs");
            assertHas(out, "中心: (31,64,31) 范围: 12×12×12 等级: 2", "Alice 国库升级至 2 级 (范围 12)",
                    "Alice 设立/调整国库: 中心(31,64,31) 尺寸8");
        }
        // Treasury logs are written to a separate file that names the territory.
        assertHas(Files.readString(world.resolve("treasury_logs.json")), "\"Alpha\"", "国库升级至 2 级");
    }

    @Test
    void j53_infoWithdrawLogsAndCategories() {
        try (Console c = new Console(world)) {
            // Around the centre (31, 64, 31), the chest, barrel and shulker box lie inside the
            // 8-block cube and the chest at (40, 64, 40) lies outside, so its gold is not counted.
            // Diamonds from two containers add up to one entry of 12. A category is set per
            // container, so the barrel's iron is listed under it.
            String out = c.run(alpha("as Alice /territory treasury set", "setblock 30 64 30 minecraft:chest",
                    "setblock 32 65 32 minecraft:barrel", "setblock 29 63 33 minecraft:shulker_box",
                    "setblock 40 64 40 minecraft:chest", "put 30 64 30 minecraft:diamond 10", "put 32 65 32 minecraft:iron_ingot 5",
                    "put 29 63 33 minecraft:diamond 2", "put 40 64 40 minecraft:gold_ingot 9",
                    ui("Alice", "{'action':'treasury_cat_set','x':32,'y':65,'z':32,'category':'军需'}"),
                    "as Alice /territory treasury info"));
            assertHas(out, "===== 国库: Alpha =====", "容器数: 3, 物品种类: 2", "• minecraft:diamond x12 [未分类]",
                    "• minecraft:iron_ingot x5 [军需]");
            assertLacks(out, "gold_ingot");
            // The treasurer may withdraw a set amount, and a UI withdraw with no count takes all 5
            // iron. The packet sent to Alice then lists what remains, 12 - 11 = 1 diamond, along
            // with the known categories.
            out = c.run("as Dave /territory treasury withdraw minecraft:diamond 11", "inv Dave",
                    ui("Alice", "{'action':'treasury_withdraw','item':'minecraft:iron_ingot'}"), "inv Alice",
                    "as Alice /territory treasury logs", "sent Alice");
            assertHas(out, "[Dave] ✔ 已从国库取出 minecraft:diamond x11", "* Dave: [0] minecraft:diamond x11",
                    "[Alice] ✔ 已从国库取出 minecraft:iron_ingot x5", "* Alice: [0] minecraft:iron_ingot x5",
                    "===== 国库记录 (最近15条) =====", "] Dave 取用: minecraft:diamond x11", "] Alice 设置容器分类 (32,65,32) → 军需",
                    "\"treasuryItems\":[{\"item\":\"minecraft:diamond\",\"count\":1,\"category\":\"未分类\"}]",
                    "\"treasuryCategories\":[\"军需\"]");
        }
    }

    @Test
    void treasurySizeLimit() {
        try (Console c = new Console(world)) {
            // The refusals come in order. At (2, 64, 2) the cube would reach past Alpha's edge.
            // There is no treasury to upgrade yet. The Nether is the wrong dimension. At (5, 64,
            // 5) the cube fits, but the larger upgraded cube would not.
            String out = c.run(alpha("move Alice 2 64 2", "as Alice /territory treasury set", "as Alice /territory treasury upgrade",
                    "move Alice 31 64 31 minecraft:the_nether", "as Alice /territory treasury set",
                    "move Alice 5 64 5 minecraft:overworld", "as Alice /territory treasury set",
                    "setblock 5 64 5 minecraft:chest", "put 5 64 5 minecraft:diamond 64", "as Alice /territory treasury upgrade",
                    "as Alice /territory treasury info"));
            assertHas(out, "⛔ 国库范围必须完全位于领地内 (以你为中心的 8×8×8 区域)", "⛔ 请先设立国库", "⛔ 必须在领地所在维度设立国库",
                    "⛔ 升级后范围将超出领地, 请先拓建/升级领地", "中心: (5,64,5) 范围: 8×8×8 等级: 1", "• minecraft:diamond x64");
            // Setting again at (31, 64, 31) moves the treasury, and the chest at (5, 64, 5) falls
            // outside it, so the first upgrade finds 0 diamonds. With 64 diamonds in range, the
            // upgrades go on until the top level 5 refuses the next one.
            out = c.run("move Alice 31 64 31", "as Alice /territory treasury set", "as Alice /territory treasury upgrade",
                    "setblock 31 64 31 minecraft:chest", "put 31 64 31 minecraft:diamond 64", "as Alice /territory treasury upgrade",
                    "as Alice /territory treasury upgrade", "as Alice /territory treasury upgrade",
                    "as Alice /territory treasury upgrade", "as Alice /territory treasury upgrade");
            assertHas(out, "⛔ 升级需从国库扣除: 国库缺少 16 个 minecraft:diamond (当前 0 个)",
                    "⛔ 国库已达到最高等级 5 级");
        }
    }

    @Test
    void withdrawOfWhatIsNotThere() {
        try (Console c = new Console(world)) {
            // 2304 stone is 36 slots × 64, which fills Alice's inventory. Asking for 2304 diamonds
            // yields the 400 present, and these drop at her feet as stacks of 64 plus 16 (400 = 6
            // × 64 + 16).
            String out = c.run(alpha("as Alice /territory treasury withdraw minecraft:diamond",
                    "as Alice /territory treasury set", "setblock 30 64 30 minecraft:shulker_box",
                    "put 30 64 30 minecraft:diamond 400", "as Alice /territory treasury withdraw minecraft:gold_ingot",
                    "as Carol /territory treasury withdraw minecraft:diamond", "give Alice minecraft:stone 2304",
                    "as Alice /territory treasury withdraw minecraft:diamond 2304",
                    "as Alice /territory treasury withdraw minecraft:diamond"));
            assertHas(out, "[Alice] ⛔ 国库未设立", "[Alice] ⛔ 国库中没有该物品", "[Carol] ⛔ 仅财政官与领地主可取用国库物品",
                    "* dropped minecraft:diamond x64 at (31, 65, 31)", "* dropped minecraft:diamond x16 at (31, 65, 31)",
                    "[Alice] ✔ 已从国库取出 minecraft:diamond x400");
            // Only the output after the withdrawal is searched, so the refusal shows that the
            // treasury no longer holds diamonds.
            assertHas(out.substring(out.indexOf("x400")), "[Alice] ⛔ 国库中没有该物品");
        }
    }
}
