/*
 * Checks server start-up end to end. Each test opens a Console session on a JUnit temporary world
 * folder, types console lines and asserts on the printed output, and some then inspect the files
 * left in that folder. Persistence tests restart the session or open a second one on the same
 * folder, so anything seen afterwards must have been read back from disk. Configuration tests
 * write the server TOML before the session opens, so the session reads it when it starts.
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
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J01-J06: start, tick scheduler, persistence, server config, admin overrides, upgrade costs. */
class BootstrapTest {
    /**
     * JUnit injects a new empty folder for each test method, so saved JSON files never carry over
     * from one test into another.
     */
    @TempDir
    Path world;

    @Test
    void j01_modRegistersCommandsChannelsAndHandlers() {
        try (Console c = new Console(world)) {
            // A single run reaches every entry point: join and team for nametags, an OP-only war
            // subcommand typed by a non-OP, selection clicks, block break and explosion
            // protection, PvP, entering a territory, ticks, tasks, a UI action, war and the HUD.
            // Console.run also fails the test if any line prints "* error:".
            String out = c.run("join Alice", "join Bob", "join Carol", "team Bob", "as Alice /territory war forceend",
                    territory("Alice", "Alpha", 0, 0, 15, 15), territory("Bob", "Beta", 100, 0, 115, 15), "break Bob 3 64 3",
                    "setblock 3 64 3 minecraft:dirt", "explode 3 64 3 0", "as Alice /territory whitelist add Bob",
                    "hurt Alice Bob", "move Carol 5 64 5", "tick 10", "sent Alice", "give Alice minecraft:diamond 2",
                    "as Alice /territory task create world K --type KILL_ENTITY --item minecraft:zombie --bounty minecraft:diamond:1",
                    "as Carol /territory task accept T1", "killmob Carol minecraft:zombie", ui("Alice", "{'action':'rename','name':'x'}"),
                    "as Alice /territory war declare Beta", "client Alice", "tick 20", "hud", "kill Alice Bob");
            // a line answered by each handler, the command tree (an OP node hidden) and each channel
            assertHas(out, "* team Bob: tm_nw_000000", "[Alice] Unknown or incomplete command", "[Alice] 已设置 A 点",
                    "[Bob] ⛔ 你没有「Alpha」领地的破坏权限", "* destroyed: nothing", "* hurt cancelled", "[Carol] 你已进入领地「Alpha」",
                    "> particle dust", "[Carol] ✅ 任务 [T1] K 击杀目标已达成", "[Alice] ⛔ 名称仅支持", "| ⚔ 战争 · Alpha vs Beta",
                    "击杀了 Bob");
        }
    }

    @Test
    void j02_mapSnapshotGoesOutEveryHundredTicks() {
        try (Console c = new Console(world)) {
            // Both players' sessions start together, so ticks are counted from the start of this
            // session.
            c.run("join Alice", "sent Alice");
            // After 99 ticks no map snapshot has gone out.
            assertLacks(c.run("tick 99", "sent Alice"), "territorymap:main");
            // One more tick produces the snapshot, which fixes the period at exactly 100 ticks.
            assertHas(c.run("tick 1", "sent Alice"), "> territorymap:main {\"world\":\"overworld\"");
        }
    }

    @Test
    void j03_territoryWaypointAndWarSurviveRestart() {
        try (Console c = new Console(world)) {
            c.run("join Alice", "join Bob");
            assertHas(c.run(territory("Alice", "Alpha", 0, 0, 15, 15)), "✔ 领地「Alpha」创建成功!");
            c.run(territory("Bob", "Beta", 100, 0, 115, 15));
            assertHas(c.run("as Alice /territory tp set home"), "✔ 传送点「home」已设置");
            // The restart below must keep this war running, together with the territory and the
            // waypoint created above.
            c.run("as Alice /territory war declare Beta");
            // stopping logs everyone out: that ends no war
            assertLacks(c.restart(), "战争结束");
            // The restart drops every player, so both must join again before the info, waypoint
            // list and war info can be read back from the saved files.
            String out = c.run("join Alice", "join Bob", "as Alice /territory info Alpha", "as Alice /territory tp list",
                    "as Alice /territory war info");
            assertHas(out, "===== 领地信息: Alpha =====", "• home (0, 64, 0)", "Alpha vs Beta (剩余 ", "存活: Alpha 1 人 | Beta 1 人");
        }
        // The close at the end of the try block saved the territory and its teleport points to
        // these files in the world folder.
        assertTrue(Files.exists(world.resolve("territories.json")));
        assertTrue(Files.exists(world.resolve("teleports.json")));
    }

    @Test
    void unreadableSaveFilesAreKeptAtStop() throws Exception {
        // Each listed save file gets the same truncated JSON text, which cannot be parsed.
        String[] files = {"wars.json", "drills.json", "diplomacy.json", "treasury_logs.json", "server_settings.json"};
        for (String f : files) Files.writeString(world.resolve(f), "{\"cut");
        try (Console c = new Console(world)) {
            // An admin setting is changed so the session has something to save when it stops.
            assertHas(c.run("join Root op", "as Root /territory admin setmaxmembers 5"), "领地最大成员数已设为 5 人");
        }
        // Every unreadable file must still hold exactly the text written before the session, and
        // the file name is the failure message.
        for (String f : files) assertEquals("{\"cut", Files.readString(world.resolve(f)), f);
    }

    @Test
    void j04_serverConfigIsReadFromTheToml() throws Exception {
        Files.createDirectories(world.resolve("serverconfig"));
        // maxMembers is set to 7 and createItems to an empty list, and the cost screen must then
        // report creation as free with a cap of 7 members.
        Files.writeString(world.resolve("serverconfig/mirovex-server.toml"),
                "[territory]\nmaxMembers = 7\n[cost]\ncreateItems = []\n");
        try (Console c = new Console(world)) {
            String out = c.run("join Alice", "as Alice /territory cost");
            assertHas(out, "✔ 创建领地免费", "最多 7 名成员");
        }
    }

    @Test
    void j05_adminOverridesPersistWhileTheTomlStillCounts() throws Exception {
        Path toml = world.resolve("serverconfig/mirovex-server.toml");
        Files.createDirectories(toml.getParent());
        Files.writeString(toml, "[territory]\nmaxMembers = 7\n");
        try (Console c = new Console(world)) {
            // A non-OP player is refused before the setting changes.
            assertHas(c.run("join Bob", "as Bob /territory admin set warCooldownHours 6"), "[Bob] ⛔ 需要 OP 权限");
            // Alice is OP, so her change is accepted, an unknown key is refused, and the settings
            // still show the member cap of 7 from the TOML.
            String out = c.run("join Alice op", "as Alice /territory cost",
                    "as Alice /territory admin set warCooldownHours 6", "as Alice /territory admin set noSuchKey 1",
                    "as Alice /territory admin settings");
            assertHas(out, "✔ 设置 warCooldownHours = 6", "⛔ 未知设置项", "最多 7 人", "• warCooldownHours = 6");
        }
        // Between sessions the TOML cap moves to 9, while the warCooldownHours override lives only
        // in the saved settings.
        Files.writeString(toml, "[territory]\nmaxMembers = 9\n");
        try (Console c = new Console(world)) {
            String out = c.run("join Alice op", "as Alice /territory admin settings");
            // The new session shows both values, so the TOML and the saved overrides are combined,
            // not one replacing the other.
            assertHas(out, "最多 9 人", "• warCooldownHours = 6");
            // An admin setmaxmembers of 12 then takes precedence over the TOML's 9 within the same
            // session.
            assertHas(c.run("as Alice /territory admin setmaxmembers 12", "as Alice /territory admin settings"), "最多 12 人");
        }
    }

    @Test
    void j06_upgradeCostPerLevel() {
        try (Console c = new Console(world)) {
            // Level 3 is set by command and level 4 by UI action, and the snapshot then lists both
            // as string keys under upgradeLevelCosts.
            String out = c.run("join Alice op", "as Alice /territory admin upgradecost 3 minecraft:diamond:10",
                    "sent Alice", ui("Alice", "{'action':'admin_upgrade_cost_set','level':4,'items':'minecraft:gold_ingot:2'}"),
                    "sent Alice");
            assertHas(out, "✔ 已设置升级至 3 级材料: minecraft:diamond:10",
                    "\"upgradeLevelCosts\":{\"3\":[\"minecraft:diamond:10\"],\"4\":[\"minecraft:gold_ingot:2\"]}");
            // Clearing level 3 removes only that key and leaves the level 4 entry unchanged.
            out = c.run(ui("Alice", "{'action':'admin_upgrade_cost_clear','level':3}"), "sent Alice");
            assertHas(out, "\"upgradeLevelCosts\":{\"4\":[\"minecraft:gold_ingot:2\"]}");
        }
    }
}
