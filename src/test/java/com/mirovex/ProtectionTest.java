/*
 * Drives a Console against a fresh temporary world and checks protection behaviour through its
 * text output. Each test opens a Console, feeds it scripted commands through run, then matches
 * player messages with assertHas and assertLacks, or compares the host notes picked out by notes.
 * Tests that change settings write the TOML file before the Console is constructed. Covered here:
 * block, chest and combat denials and the order of those checks; explosion filtering; intruder
 * alert timing; border and selection particles; and limits on zones, plots, seas and admin
 * regions, including how admin regions are saved and reloaded.
 */
package com.mirovex;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static com.mirovex.Console.assertHas;
import static com.mirovex.Console.assertLacks;
import static com.mirovex.Console.land;
import static com.mirovex.Console.member;
import static com.mirovex.Console.select;
import static com.mirovex.Console.territory;
import static com.mirovex.Console.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** J21-J30: block, PvP and explosion protection, intruder alerts, border particles, zones, plots, names, seas, regions. */
class ProtectionTest {
    /**
     * JUnit gives each test its own empty directory, so territories, configs and
     * named_regions.json never carry over between tests.
     */
    @TempDir
    Path world;

    /** The host notes (`* ...`) only, joined by |. */
    private static String notes(String out) {
        // Keeps only lines starting with "* ", in output order, so assertEquals can check exactly
        // which host actions were cancelled and which went through.
        return out.lines().filter(l -> l.startsWith("* ")).collect(Collectors.joining("|"));
    }

    /**
     * The directory may not exist yet in a fresh world, so it is created before the file is
     * written; callers invoke this before opening the Console.
     */
    private void toml(String text) throws IOException {
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/mirovex-server.toml"), text);
    }

    @Test
    void j21_strangerIsStoppedAndWhitelistedOpensChests() {
        // Try-with-resources closes the Console even when an assertion fails, and that close is
        // what unreadableRegionsAreNotOverwritten relies on before it reads the file.
        try (Console c = new Console(world)) {
            c.run("join Alice", territory("Alice", "Alpha", 0, 0, 31, 31), "join Bob", "setblock 3 64 3 minecraft:dirt",
                    "setblock 4 64 4 minecraft:chest", "put 4 64 4 minecraft:diamond 3");
            String out = c.run("break Bob 3 64 3", "place Bob 5 64 5", "use Bob 3 64 3", "use Bob 4 64 4");
            assertHas(out, "[Bob] ⛔ 你没有「Alpha」领地的破坏权限", "[Bob] ⛔ 你没有「Alpha」领地的建造权限",
                    "[Bob] ⛔ 你没有「Alpha」领地的交互权限", "[Bob] ⛔ 你没有「Alpha」领地的容器使用权限");
            // One "cancelled" note per attempt, in order, shows that each of the four denials also
            // stopped the host action, not just sent a message.
            assertEquals("* break cancelled|* place cancelled|* use cancelled|* use cancelled", notes(out));
            // Whitelisting alone is enough to open the chest. The break at (40, 64, 40) lies
            // outside Alpha's 0..31 square, so it goes through and reports air.
            out = c.run("as Alice /territory whitelist add Bob", "use Bob 4 64 4", "break Bob 40 64 40");
            assertHas(out, "* Bob use minecraft:chest at (4, 64, 4), opened: [0] minecraft:diamond x3",
                    "* Bob break minecraft:air at (40, 64, 40)");
        }
    }

    @Test
    void treasuryBeforePlotBeforePermission() {
        try (Console c = new Console(world)) {
            // Bob's plot "home" covers 12..31. The treasury is set where Alice stands, at (20, 64,
            // 20), so both the chest at (20, 20) and the place at (21, 21) fall in both the
            // treasury and Bob's plot.
            c.run("join Alice", land("Alice", "Alpha", 0), member("Alice", "Alpha", "Bob"),
                    member("Alice", "Alpha", "Eve"), select("Alice", 12, 12, 31, 31), "as Alice /territory plot set Bob home",
                    "as Alice /territory select", "move Alice 20 64 20", "as Alice /territory treasury set", "as Alice /territory setperm Bob break false",
                    "setblock 20 64 20 minecraft:chest", "setblock 30 64 30 minecraft:dirt", "setblock 8 64 8 minecraft:dirt");
            String out = c.run("break Bob 20 64 20", "use Bob 20 64 20", "place Bob 21 64 21", "use Alice 20 64 20",
                    "break Eve 30 64 30", "use Eve 30 64 30", "break Bob 30 64 30", "break Bob 8 64 8", "break Eve 8 64 8");
            // Bob is refused at (20, 20) with the treasury message, although it is his own plot,
            // so the treasury check runs before the plot check.
            assertHas(out, "[Bob] ⛔ 国库区域的方块仅财政官与领地主可破坏", "[Bob] ⛔ 国库区域的容器仅财政官与领地主可操作",
                    "[Bob] ⛔ 国库区域的方块仅财政官与领地主可放置", "[Eve] ⛔ 这里是 Bob 的私人土地「home」, 仅土地所有者可破坏",
                    "[Eve] ⛔ 这里是 Bob 的私人土地「home」, 仅土地所有者可交互", "[Bob] ⛔ 你没有「Alpha」领地的破坏权限");
            // At (30, 30), inside his plot, Bob breaks dirt even with break=false, while Eve is
            // refused. At (8, 8), outside the plot, the permission applies again: Bob is refused
            // and Eve succeeds.
            assertEquals("* break cancelled|* use cancelled|* place cancelled|* Alice use minecraft:chest at (20, 64, 20), opened: "
                    + "(empty)|* break cancelled|* use cancelled|* Bob break minecraft:dirt at (30, 64, 30)|* break cancelled"
                    + "|* Eve break minecraft:dirt at (8, 64, 8)", notes(out));
        }
    }

    @Test
    void friendlyVisitorsMayPlaceButNotBreakMembersFollowTheirPermissions() {
        try (Console c = new Console(world)) {
            c.run("join Alice", territory("Alice", "Alpha", 0, 0, 31, 31), "join Dave", territory("Dave", "Beta", 100, 100, 115, 115),
                    "as Alice /territory ally add Beta", "join Carol", "as Alice /territory whitelist add Carol",
                    member("Alice", "Alpha", "Bob"), "as Alice /territory setperm Bob build false",
                    "as Alice /territory setperm Bob break false", "as Alice /territory setperm Bob chest false",
                    "setblock 3 64 3 minecraft:dirt", "setblock 9 64 9 minecraft:chest");
            // Carol is whitelisted, Dave owns the allied Beta, and Bob is a member with build,
            // break and chest turned off. Dave's use targets dirt rather than a container, so it
            // passes.
            String out = c.run("place Carol 5 64 5", "place Dave 6 64 6", "place Bob 7 64 7", "use Dave 3 64 3",
                    "use Bob 9 64 9", "break Carol 3 64 3", "break Dave 3 64 3", "break Bob 3 64 3");
            // Placed blocks are reported as minecraft:stone, the block this Console puts down for
            // a place command.
            assertHas(out, "* Carol place minecraft:stone at (5, 64, 5)", "* Dave place minecraft:stone at (6, 64, 6)",
                    "[Bob] ⛔ 你没有「Alpha」领地的建造权限", "* Dave use minecraft:dirt at (3, 64, 3)",
                    "[Bob] ⛔ 你没有「Alpha」领地的容器使用权限",
                    "[Carol] ⛔ 你没有「Alpha」领地的破坏权限", "[Dave] ⛔ 你没有「Alpha」领地的破坏权限", "[Bob] ⛔ 你没有「Alpha」领地的破坏权限");
            assertLacks(out, "* Bob place", "* Bob use", "* Carol break", "* Dave break", "* Bob break");
        }
    }

    @Test
    void j22_membersAndWhitelistedCannotHurtEachOther() {
        try (Console c = new Console(world)) {
            c.run("join Alice", territory("Alice", "Alpha", 0, 0, 31, 31), member("Alice", "Alpha", "Bob"), "join Carol", "join Eve",
                    "as Alice /territory whitelist add Eve");
            // Bob is a member and Eve is whitelisted. Carol is neither and is the only victim
            // besides Bob who can be hit: Carol's hit on Bob and Eve's hit on Carol land, while
            // every hit between the member side and the whitelisted side is cancelled.
            String out = c.run("hurt Alice Bob", "hurt Carol Bob", "hurt Eve Bob", "hurt Bob Eve", "hurt Eve Carol");
            assertEquals("* hurt cancelled|* Bob health 16.0|* hurt cancelled|* hurt cancelled|* Carol health 16.0", notes(out));
        }
    }

    @Test
    void pvpRulesInOrderWithFriendlyFireOff() throws IOException {
        // Turning friendly fire protection off means Alice's hit on her member Bob lands before
        // the war. The whitelist still stops her hit on Dave.
        toml("[combat]\nfriendlyFireProtection = false\n");
        try (Console c = new Console(world)) {
            c.run("join Alice", territory("Alice", "Alpha", 0, 0, 31, 31), member("Alice", "Alpha", "Bob"), "join Dave", territory("Dave", "Beta", 100, 100, 115, 115),
                    "as Dave /territory whitelist add Alice", "join Eve", "as Alice /territory whitelist add Eve");
            // 4 before the war: Alice is on Beta's whitelist; 3 is off by the toml
            assertEquals("* hurt cancelled|* Bob health 16.0", notes(c.run("hurt Alice Dave", "hurt Alice Bob")));
            // The broadcast goes to every player, which is why it is matched under the [all]
            // prefix.
            assertHas(c.run("as Alice /territory war declare Beta"), "[all] ⚔【战争】领地「Alpha」向领地「Beta」宣战!");
            // 1 beats 4 and 3; Eve is in no war, so 4 still guards Bob
            assertEquals("* Dave health 16.0|* hurt cancelled|* hurt cancelled",
                    notes(c.run("hurt Alice Dave", "hurt Alice Bob", "hurt Eve Bob")));
            // Gamma sits far from Alpha and Beta and takes no part in the war, so only the drill
            // decides the next three hits. Frank joins team red.
            c.run("join Frank", territory("Frank", "Gamma", 200, 200, 215, 215), member("Frank", "Gamma", "Gina"), "as Frank /territory drill start",
                    "as Frank /territory drill team create red", "as Frank /territory drill team create blue",
                    "as Frank /territory drill team join red");
            // 2: a player with no team, another team, the same team
            String out = c.run("hurt Frank Gina", "as Frank /territory drill team join blue Gina", "hurt Frank Gina",
                    "as Frank /territory drill team join red Gina", "hurt Gina Frank");
            // With Gina on no team the hit is cancelled, on blue it lands, and on red, the same
            // team as Frank, it is cancelled again.
            assertEquals("* hurt cancelled|* Gina health 16.0|* hurt cancelled", notes(out));
        }
    }

    @Test
    void j23_explosionSparesBlocksInsideTheTerritory() {
        try (Console c = new Console(world)) {
            // Alpha ends at x=15, so the stone at x=15 is inside the territory and the dirt at 16
            // and 17 is outside it.
            c.run("join Alice", territory("Alice", "Alpha", 0, 0, 15, 15), "setblock 15 64 5 minecraft:stone", "setblock 16 64 5 minecraft:dirt",
                    "setblock 17 64 5 minecraft:dirt");
            // A blast of power 1 at x=16 reaches both dirt blocks, and the inside stone is left
            // out of the destroyed list. The trailing newline pins the list to exactly those two
            // entries.
            assertHas(c.run("explode 16 64 5 1"), "* destroyed: minecraft:dirt (16, 64, 5), minecraft:dirt (17, 64, 5)\n");
            // A power 0 blast centred on the inside stone destroys nothing, so a block inside the
            // territory is spared even when it is the blast's own position.
            assertHas(c.run("explode 15 64 5 0"), "* destroyed: nothing");
        }
    }

    @Test
    void tomlTurnsOffPlotsExplosionsAndParticles() throws IOException {
        // All three protection switches are off. Eve can break inside Bob's plot p1 (0..7), the
        // stone inside Alpha is destroyed, and no border particles are sent.
        toml("[protection]\nexplosion = false\nprivatePlots = false\nborderParticles = false\n");
        try (Console c = new Console(world)) {
            c.run("join Alice", territory("Alice", "Alpha", 0, 0, 15, 15), member("Alice", "Alpha", "Bob"), member("Alice", "Alpha", "Eve"),
                    select("Alice", 0, 0, 7, 7), "as Alice /territory plot set Bob p1", "as Alice /territory select",
                    "setblock 3 64 3 minecraft:dirt", "setblock 15 64 5 minecraft:stone", "move Alice 5 64 5", "sent Alice");
            assertHas(c.run("break Eve 3 64 3", "explode 15 64 5 0"), "* Eve break minecraft:dirt at (3, 64, 3)",
                    "* destroyed: minecraft:stone (15, 64, 5)");
            assertLacks(c.run("tick 10", "sent Alice"), "particle");
        }
    }

    @Test
    void j24_intruderIsReportedAfterTheDelayThenEveryInterval() {
        try (Console c = new Console(world)) {
            c.run("join Alice", territory("Alice", "Alpha", 10, 10, 41, 41), "join Carol");
            // The warning appears on the first tick after the move, and it goes only to the
            // intruder.
            assertHas(c.run("move Carol 20 64 20", "tick 1"), "[Carol] 你已进入领地「Alpha」, 请尽快离开, 否则领地成员将获知你的位置!");
            // The first alert comes on the 200th tick after the warning tick, so 199 more ticks
            // stay quiet. Later alerts come every 100 ticks.
            assertLacks(c.run("tick 199"), "闯入者");
            assertHas(c.run("tick 1"), "[Alice] ⚠ 闯入者: Carol 坐标 (20.0, 64.0, 20.0) 领地「Alpha」请注意!",
                    "[Carol] 你已长时间停留在领地「Alpha」内, 领地成员已获知你的位置!");
            assertLacks(c.run("tick 99"), "闯入者");
            assertHas(c.run("tick 1"), "[Alice] ⚠ 闯入者: Carol");
            // leaving resets the timer; creative players are skipped
            assertHas(c.run("move Carol 0 64 0", "tick 1", "move Carol 20 64 20", "tick 1"), "[Carol] 你已进入领地「Alpha」");
            assertLacks(c.run("tick 199"), "闯入者");
            assertLacks(c.run("mode Carol creative", "tick 300"), "闯入者");
        }
    }

    @Test
    void intruderConfigAndFriendlyPlayers() throws IOException {
        // Twenty ticks make one second here: the 1-second delay shows up as an alert on tick 20,
        // and the 3-second interval as the next alert 60 ticks later. alertCreative makes creative
        // Carol count as an intruder.
        toml("[security]\nintruderAlertDelaySeconds = 1\nintruderAlertIntervalSeconds = 3\nalertCreative = true\n");
        try (Console c = new Console(world)) {
            c.run("join Alice", territory("Alice", "Alpha", 10, 10, 41, 41), "join Dave", territory("Dave", "Beta", 100, 100, 115, 115),
                    "as Alice /territory ally add Beta", "join Eve", "as Alice /territory whitelist add Eve", "join Carol",
                    "mode Carol creative");
            String out = c.run("move Carol 20 64 20", "move Dave 21 64 21", "move Eve 22 64 22", "tick 1");
            assertHas(out, "[Carol] 你已进入领地「Alpha」");
            // Dave, owner of the ally Beta, and the whitelisted Eve get no warning, and later no
            // alert names them.
            assertLacks(out, "[Dave] 你已进入", "[Eve] 你已进入");
            // the first alert after the delay, not after a whole interval
            assertLacks(c.run("tick 19"), "闯入者");
            assertHas(c.run("tick 1"), "[Alice] ⚠ 闯入者: Carol");
            assertLacks(c.run("tick 59"), "闯入者");
            out = c.run("tick 1");
            assertHas(out, "[Alice] ⚠ 闯入者: Carol");
            assertLacks(out, "闯入者: Dave", "闯入者: Eve");
        }
    }

    @Test
    void j25_borderAndSelectionParticlesGoToTheirOwnPlayers() {
        try (Console c = new Console(world)) {
            c.run("join Alice", territory("Alice", "Alpha", 0, 0, 15, 15), "move Alice 5 64 5", "join Carol", "move Carol 5 64 5", "join Eve",
                    "as Alice /territory whitelist add Eve", "move Eve 6 64 6", "join Bob", select("Bob", 40, 40, 43, 43),
                    "tick 10");
            // Border particles are drawn at block centres (+0.5) and at y 64.5, one above the
            // players' y=64. The assertions below check the four corners of the 0..15 square.
            String blue = "> particle dust 0.00 0.67 1.00 1.0 ";
            for (String p : new String[]{"Alice", "Eve"}) {
                assertHas(c.run("sent " + p), blue + "0.5 64.5 0.5", blue + "0.5 64.5 15.5", blue + "15.5 64.5 0.5",
                        blue + "15.5 64.5 15.5");
            }
            // Carol stands inside Alpha too, but as a stranger she receives no border particles.
            assertLacks(c.run("sent Carol"), "particle");
            String bob = c.run("sent Bob");
            // Bob's own selection is drawn in green at its corners 40 and 43, and he gets none of
            // Alpha's blue border.
            assertHas(bob, "> particle dust 0.00 1.00 0.00 1.0 40.5 64.5 40.5", "> particle dust 0.00 1.00 0.00 1.0 43.5 64.5 43.5");
            assertLacks(bob, blue);
        }
    }

    @Test
    void j26_capitalZoneIsSetListedAndDeleted() {
        try (Console c = new Console(world)) {
            String out = c.run("join Alice", territory("Alice", "Alpha", 0, 0, 63, 63), select("Alice", 0, 0, 31, 31),
                    "as Alice /territory zone set Cap capital", "as Alice /territory zone list", "as Alice /territory zone delete Cap",
                    "as Alice /territory zone list");
            // A 32x32 selection is 2x2 blocks of 16, so 4 chunks. The list marks the capital with
            // ★, and "(未划定区划)" is shown once the last zone is removed.
            assertHas(out, "✔ 已划定区划「Cap」(首都) 范围 32x32, 4 区块", "• ★ 「Cap」[首都] (0,0) → (31,31)", "✔ 已删除区划「Cap」",
                    "(未划定区划)");
        }
    }

    @Test
    void zoneLimits() {
        try (Console c = new Console(world)) {
            // "use" sets the first corner of a selection and "hit" sets the second. Starting from
            // 0,0: 127,111 gives 128x112 = 8x7 = 56 chunks, over the medium limit of 50; 111,111
            // gives 7x7 = 49; 79,63 gives 5x4 = 20, over the small limit of 18; 256 lies outside
            // Alpha's 0..255.
            String out = c.run("join Alice", territory("Alice", "Alpha", 0, 0, 255, 255), member("Alice", "Alpha", "Bob"),
                    select("Alice", 0, 0, 255, 255), "as Alice /territory zone set Big capital", "as Alice /territory zone set Cap2 1",
                    "hit Alice 127 64 111", "as Alice /territory zone set Mid medium", "hit Alice 111 64 111",
                    "as Alice /territory zone set Mid medium", "hit Alice 79 64 63", "as Alice /territory zone set Sm small",
                    "hit Alice 256 64 10", "as Alice /territory zone set Out small", "as Bob /territory select",
                    "use Bob 0 64 0", "hit Bob 15 64 15", "as Bob /territory zone set Bz small");
            assertHas(out, "✔ 已划定区划「Big」(首都) 范围 256x256, 256 区块", "⛔ 领地「Alpha」已有首都「Big」, 请先删除或改为其他级别",
                    "⛔ 中型城市最多 50 区块 (当前 56 区块)", "✔ 已划定区划「Mid」(中型城市) 范围 112x112, 49 区块",
                    "⛔ 小型城市最多 18 区块 (当前 20 区块)", "⛔ 区划范围必须完整位于领地「Alpha」内",
                    "[Bob] ⛔ 只有领地主或拥有权限管理权限的成员可以划定区划");
            List<String> zones = new ArrayList<>();
            // Big and Mid already make two zones, so z0..z125 fill the cap of 128 and z126 is
            // refused. All of them cover 0..15, so zones may overlap each other.
            for (int i = 0; i < 127; i++) {
                zones.add(ui("Alice", "{'action':'zone_set','name':'z" + i + "','x1':0,'z1':0,'x2':15,'z2':15}"));
            }
            out = c.run(zones.toArray(new String[0]));
            assertHas(out, "✔ 已划定区划「z125」", "⛔ 区划数量已达上限 (128)");
            assertLacks(out, "「z126」");
            // A zone can still be deleted, but once a drill is running, creating a zone is
            // refused.
            assertHas(c.run("as Alice /territory zone delete z0", "as Alice /territory drill start", "as Alice /territory zone set Late small"),
                    "✔ 已删除区划「z0」", "⛔ 战争/演习期间无法调整区划");
        }
    }

    @Test
    void j27_plotIsAssignedTransferredListedAndDeleted() {
        try (Console c = new Console(world)) {
            String out = c.run("join Alice", territory("Alice", "Alpha", 0, 0, 63, 63), member("Alice", "Alpha", "Bob"), member("Alice", "Alpha", "Eve"),
                    select("Alice", 0, 0, 31, 31), "as Alice /territory zone set Cap capital", "hit Alice 15 64 15",
                    "as Alice /territory plot set Bob p1", "as Alice /territory plot transfer p1 Eve", "as Alice /territory plot list",
                    "as Alice /territory plot delete p1");
            // Hitting 15,15 shrinks the selection to 0..15, which is 16x16 and one chunk, and the
            // plot is tagged with the city Cap that contains it.
            assertHas(out, "✔ 已分配私人土地「p1」给 Bob (城市「Cap」, 16x16 / 1 区块)", "✔ 私人土地「p1」已由 Bob 转让给 Eve",
                    "• 「p1」→ Eve · Cap · (0,0) → (15,15) · 1 区块", "✔ 已收回私人土地「p1」(Eve)");
        }
    }

    @Test
    void plotLimitsOverlapAndKick() {
        try (Console c = new Console(world)) {
            // The corners 20,20 give 0..20, which overlaps p1. Then 30..109 is 80x80, counted as
            // 5x5 = 25 chunks, over the 16-chunk limit. Carol is not a member, and Eve may assign
            // a plot only after manage_plots is granted.
            String out = c.run("join Alice", territory("Alice", "Alpha", 0, 0, 127, 127), member("Alice", "Alpha", "Bob"), member("Alice", "Alpha", "Eve"),
                    "join Carol", select("Alice", 0, 0, 15, 15), "as Alice /territory plot set Bob p1", "hit Alice 20 64 20",
                    "as Alice /territory plot set Bob p2", "use Alice 30 64 30", "hit Alice 109 64 109", "as Alice /territory plot set Bob p3",
                    "as Alice /territory plot set Carol p4", "as Eve /territory select", "use Eve 100 64 100", "hit Eve 110 64 110",
                    "as Eve /territory plot set Eve p5", "as Alice /territory setperm Eve manage_plots true",
                    "as Eve /territory plot set Eve p5");
            assertHas(out, "⛔ 与「p1」(Bob) 的范围重叠", "⛔ 单块私人土地最多 16 区块 (当前 25 区块)",
                    "⛔ 该玩家不是领地成员, 无法分配私人土地", "[Eve] ⛔ 只有领地主、土地管理员或拥有土地管理权限的成员可以分配私人土地",
                    "[Eve] ✔ 已分配私人土地「p5」给 Eve");
            List<String> plots = new ArrayList<>();
            // Each q plot is a single block in a 16-wide grid starting at 32,32, clear of p1 and
            // p5. Those two plus q0..q253 reach the cap of 256, so q254 is refused.
            for (int i = 0; i < 255; i++) {
                plots.add(ui("Alice", "{'action':'plot_set','owner':'Bob','name':'q" + i + "','x1':" + (32 + i % 16)
                        + ",'z1':" + (32 + i / 16) + ",'x2':" + (32 + i % 16) + ",'z2':" + (32 + i / 16) + "}"));
            }
            out = c.run(plots.toArray(new String[0]));
            assertHas(out, "✔ 已分配私人土地「q253」", "⛔ 私人土地数量已达上限 (256)");
            assertLacks(out, "「q254」");
            // Kicking Bob drops every plot he owns, p1 and the q plots alike, while Eve's p5
            // stays.
            out = c.run("as Alice /territory kick Bob", "as Alice /territory plot list");
            assertHas(out, "「p5」→ Eve");
            assertLacks(out, "「p1」", "「q0」");
        }
    }

    @Test
    void j28_regionDisplayName() {
        try (Console c = new Console(world)) {
            // The sent output read after naming carries the JSON field displayName. "N" is too
            // short for the 2-20 rule, and Bob is refused because only the owner may name the
            // region.
            String out = c.run("join Alice", territory("Alice", "Alpha", 0, 0, 63, 63), member("Alice", "Alpha", "Bob"), "sent Alice",
                    "as Alice /territory region name North", "sent Alice", "as Alice /territory region info",
                    "as Alice /territory region name N", "as Bob /territory region name South", "as Alice /territory region clear");
            assertHas(out, "✔ 领地「Alpha」的区域名称已设为「North」", "\"displayName\":\"North\"", "===== 领地「Alpha」区域信息 =====",
                    "区域名称: North", "[Alice] ⛔ 区域名称仅支持 2-20 位中文/字母/数字/下划线", "[Bob] ⛔ 只有领地主可以设置领地区域名称",
                    "✔ 已恢复领地默认名称「Alpha」");
        }
    }

    @Test
    void j29_seaAreaIsSetListedAndDeleted() {
        try (Console c = new Console(world)) {
            String out = c.run("join Alice", territory("Alice", "Alpha", 0, 0, 63, 63), select("Alice", 0, 0, 20, 20), "as Alice /territory sea set Bay",
                    "as Alice /territory sea list", "as Alice /territory sea delete Bay", "as Alice /territory sea list");
            // 0..20 is 21 blocks on each side, with its centre at (10, 10).
            assertHas(out, "✔ 已划定海域「Bay」范围 21x21, 中心 (10, 10)", "≈ 「Bay」 中心 (10, 10) · (0,0) → (20,20)", "✔ 已删除海域「Bay」");
        }
    }

    @Test
    void seaLimitsAndOverlap() {
        try (Console c = new Console(world)) {
            // The corners 5,5 give 0..5, inside Bay. The second "Bay" at 30..31 fails only on its
            // name. 30..64 crosses Alpha's edge at 63. Bob is refused because only the owner may
            // set seas.
            String out = c.run("join Alice", territory("Alice", "Alpha", 0, 0, 63, 63), member("Alice", "Alpha", "Bob"), select("Alice", 0, 0, 20, 20),
                    "as Alice /territory sea set Bay", "hit Alice 5 64 5", "as Alice /territory sea set Cove",
                    "use Alice 30 64 30", "hit Alice 31 64 31", "as Alice /territory sea set Bay", "hit Alice 64 64 64",
                    "as Alice /territory sea set Far", "as Bob /territory select", "use Bob 40 64 40", "hit Bob 41 64 41",
                    "as Bob /territory sea set Mine");
            assertHas(out, "⛔ 海域范围与「Bay」重叠", "⛔ 海域名称「Bay」已存在", "⛔ 海域范围必须完整位于领地「Alpha」内",
                    "[Bob] ⛔ 只有领地主可以划定海域");
            List<String> seas = new ArrayList<>();
            // The single-block seas fill 30..37 in both axes, inside Alpha and away from Bay. Bay
            // plus s0..s62 make 64, so s63 is refused.
            for (int i = 0; i < 64; i++) {
                seas.add(ui("Alice", "{'action':'sea_set','name':'s" + i + "','x1':" + (30 + i % 8) + ",'z1':" + (30 + i / 8)
                        + ",'x2':" + (30 + i % 8) + ",'z2':" + (30 + i / 8) + "}"));
            }
            out = c.run(seas.toArray(new String[0]));
            assertHas(out, "✔ 已划定海域「s62」", "⛔ 海域数量已达上限 (64)");
            assertLacks(out, "「s63」");
        }
    }

    @Test
    void j30_adminPublicRegions() throws IOException {
        try (Console c = new Console(world)) {
            // Spawn2 reuses Spawn's area. "use Root 50 50 50" moves the first corner to 50,50, so
            // the selection 50..120 overlaps Alpha's 0..63. 200..210 is free and becomes the
            // high-seas region Hi.
            String out = c.run("join Alice", territory("Alice", "Alpha", 0, 0, 63, 63), "join Root op", select("Root", 100, 100, 120, 120),
                    "as Root /territory admin region set Spawn public", "as Root /territory admin region set Spawn2 sea",
                    "use Root 50 50 50", "as Root /territory admin region set Edge public", "use Root 200 64 200",
                    "hit Root 210 64 210", "as Root /territory admin region set Hi high_seas", "as Alice /territory admin region list",
                    "as Root /territory admin region list", "as Root /territory admin region delete Hi");
            assertHas(out, "✔ 已划定公共区域「Spawn」 范围 21x21, 中心 (110, 110)", "⛔ 该范围与已命名区域「Spawn」重叠",
                    "⛔ 该范围与领地「Alpha」重叠, 公共区域只能设在未划定为领地的区域", "[Alice] ⛔ 需要服务器管理员权限 (OP)",
                    "• 「Spawn」[公共区域] 中心 (110, 110) · (100,100) → (120,120) · id=", "• 「Hi」[公海]", "✔ 已删除公海「Hi」");
            // Regions are written to named_regions.json in the world directory, and restart shows
            // that Spawn is read back from it.
            assertHas(Files.readString(world.resolve("named_regions.json")), "\"name\": \"Spawn\"");
            c.restart();
            assertHas(c.run("join Root op", "as Root /territory admin region list"), "• 「Spawn」[公共区域]");
            // Beta's 110..125 square overlaps Spawn's 100..120, yet the territory is created, and
            // afterwards the list shows neither Spawn nor the already deleted Hi.
            out = c.run("join Bea", territory("Bea", "Beta", 110, 110, 125, 125), "as Root /territory admin region list");
            assertHas(out, "✔ 领地「Beta」创建成功!");
            assertLacks(out, "「Spawn」", "「Hi」");
        }
    }

    @Test
    void unreadableRegionsAreNotOverwritten() throws IOException {
        // The JSON array is cut off, so it cannot be parsed when the Console starts.
        String saved = "[{\"id\": \"a1b2c3d4\", \"name\": \"Spawn\"";
        Files.writeString(world.resolve("named_regions.json"), saved);
        try (Console c = new Console(world)) {
            assertHas(c.run("join Root op", select("Root", 100, 100, 120, 120), "as Root /territory admin region set Hub public"),
                    "✔ 已划定公共区域「Hub」");
        }
        // Adding Hub succeeds in the running Console, but the unparseable file stays byte for byte
        // as it was after the Console closes.
        assertEquals(saved, Files.readString(world.resolve("named_regions.json")));
    }
}
