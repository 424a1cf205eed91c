/*
 * Covers what the server sends to clients and its other integrations: the territory list screen,
 * UI action handling, the territorymap:main JSON snapshot, world-map and minimap channels, voice
 * rooms and nametag teams. Snapshot checks usually advance 100 ticks, list the player's sent
 * packets and parse the last snapshot line with Gson through snap. Screen checks mark a player as
 * having the client, open the GUI and type click, scroll and screen lines. Territories come from
 * Console.land, so each one is a 32 by 32 square starting at the given x.
 */
package com.mirovex;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.mirovex.Console.assertHas;
import static com.mirovex.Console.assertLacks;
import static com.mirovex.Console.land;
import static com.mirovex.Console.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J11, J56-J60: list screen, UI action channel, map snapshot, Xaero, voice rooms and nametags. */
class IntegrationTest {
    /**
     * A new empty world folder is injected for each test.
     */
    @TempDir
    Path world;


    /** Alice owns Alpha (0..31) with Dave as member; Bob owns Beta (100..131). */
    private static String[] alphaAndBeta(boolean aliceOp) {
        // Alice joins as OP only when a test needs admin commands. Dave is invited and applies,
        // which makes Alpha 2 members strong, while Beta keeps only its owner.
        return Console.lines(aliceOp ? "join Alice op" : "join Alice", "join Bob", "join Dave", land("Alice", "Alpha", 0),
                land("Bob", "Beta", 100), "as Alice /territory invite Dave", "as Dave /territory apply Alpha");
    }

    /** The last territorymap:main snapshot in the output. */
    private static JsonObject snap(String out) {
        // One output can hold several snapshots, so the loop keeps overwriting last and ends with
        // the most recent one.
        String last = null;
        for (String l : out.split("\n")) if (l.startsWith("> territorymap:main ")) last = l;
        // If the output has no snapshot at all, the test fails and prints the whole output.
        assertTrue(last != null, "no snapshot in:\n" + out);
        // The channel prefix is cut off so that only the JSON text is parsed.
        return JsonParser.parseString(last.substring("> territorymap:main ".length())).getAsJsonObject();
    }

    @Test
    void j11_listScreenScrollsAndAClickApplies() {
        try (Console c = new Console(world)) {
            // Twelve players, PA to PL, each found a territory 100 blocks further along x; for
            // example, (k − 'A') * 100 puts LandD at x 300.
            for (char k = 'A'; k <= 'L'; k++) c.run("join P" + k, land("P" + k, "Land" + k, (k - 'A') * 100));
            String out = c.run("join Zed", "client Zed", "as Zed /territory gui", "screen");
            // The screen shows 11 rows and a scroll marker, so row 12 stays out of view.
            assertHas(out, "| ===== 领地列表 (12) =====", "| 1. LandA [和平]  PA  中心: (15, 60, 15)  成员: 1/50",
                    "| 11. LandK [和平]", "| ▲▼");
            assertLacks(out, "| 12. LandL");
            // A scroll of −3 moves the window three rows down, showing rows 4 to 12.
            out = c.run("scroll -3", "screen");
            assertHas(out, "| 4. LandD [和平]", "| 12. LandL [和平]");
            assertLacks(out, "| 3. LandC");
            // Click 1 hits the first visible row, now LandD. Zed's application reaches LandD's
            // owner, and the screen closes.
            out = c.run("click 1", "screen");
            assertHas(out, "[Zed] ✔ 已向领地「LandD」提交加入申请, 请等待领地主处理",
                    "[PD] 📣 玩家 Zed 申请加入你的领地, 使用 /territory accept Zed 同意", "* no screen open");
        }
    }

    @Test
    void guiRowsThatCanOrCannotBeAppliedTo() {
        try (Console c = new Console(world)) {
            c.run(alphaAndBeta(true));
            // Dave's own territory is a grey row: the click sends nothing and the screen stays
            c.run("client Dave", "as Dave /territory gui");
            // Alpha already has both of its members, so the first row is Dave's own territory.
            String out = c.run("click 1", "screen");
            assertHas(out, "| 1. Alpha [和平]  Alice  中心: (15, 60, 15)  成员: 2/50");
            assertLacks(out, "[Dave]", "[Alice]", "* no screen open");
            // Beta is white, and the server refuses in red
            out = c.run("click 2", "screen");
            assertHas(out, "[Dave] ⛔ 你已属于领地「Alpha」, 请先退出", "* no screen open");
            assertLacks(out, "[Bob]");
            // a full territory is grey for everyone
            c.run("join Carol", "client Carol", "as Alice /territory admin setmaxmembers 2", "as Carol /territory gui");
            // The cap is lowered to 2 while Alpha already has 2 members, so the row is shown as
            // full.
            out = c.run("click 1", "screen");
            assertHas(out, "| 1. Alpha [和平]  Alice  中心: (15, 60, 15)  成员: 2/2");
            assertLacks(out, "[Carol]", "[Alice]", "* no screen open");
        }
    }

    @Test
    void j56_uiActionsAreHandledOnTheServerAndAnswerWithASnapshot() {
        try (Console c = new Console(world)) {
            c.run("join Alice", "sent Alice");
            // Creation through the UI action uses corner coordinates and the emeralds given just
            // before.
            String out = c.run("give Alice minecraft:emerald 16",
                    ui("Alice", "{'action':'create_territory','name':'Alpha','x1':0,'z1':0,'x2':15,'z2':15}"), "sent Alice");
            assertHas(out, "[Alice] ✔ 领地「Alpha」创建成功! 中心坐标: (7, 127, 7), 尺寸: 16x16");
            // The snapshot that answers the action already names Alpha as Alice's territory.
            assertEquals("Alpha", snap(out).getAsJsonObject("status").get("territory").getAsString());
            // an unknown action is ignored and a malformed payload only logged: no answer, no snapshot
            assertEquals("", c.run(ui("Alice", "{'action':'no_such_action'}"), ui("Alice", "{'action':"), "sent Alice"));
        }
    }

    @Test
    void uiActionErrorsComeBackInRed() {
        try (Console c = new Console(world)) {
            c.run(alphaAndBeta(false), "join Carol", "sent Alice", "sent Dave", "sent Carol");
            // A name that is too short and a creation without corners both fail, and each is
            // answered in red with one snapshot, two in all.
            String out = c.run(ui("Alice", "{'action':'rename','name':'x'}"),
                    ui("Alice", "{'action':'create_territory','name':'Gamma'}"), "sent Alice");
            assertHas(out, "[Alice] ⛔ 名称仅支持 2-16 位中文/字母/数字/下划线",
                    "[Alice] ⛔ 操作失败: ");
            assertEquals(2, Console.count(out, "> territorymap:main "));
            // Each player gets a refusal and a snapshot of their own: Dave may not rename because
            // he is not the owner, and Carol may not leave because she belongs to no territory.
            out = c.run(ui("Dave", "{'action':'rename','name':'Gamma'}"), ui("Carol", "{'action':'leave'}"),
                    "sent Dave", "sent Carol");
            assertHas(out, "[Dave] ⛔ 只有领地主可以重命名领地", "[Carol] ⛔ 你不是任何领地的成员");
            assertEquals(2, Console.count(out, "> territorymap:main "));
        }
    }

    @Test
    void j57_snapshotCarriesTheMapLayersAndPanels() {
        try (Console c = new Console(world)) {
            c.run(alphaAndBeta(false));
            // After a home teleport is set and 100 ticks pass, Alice's snapshot must contain every
            // layer and panel key listed below.
            JsonObject s = snap(c.run("as Alice /territory tp set home", "tick 100", "sent Alice"));
            for (String key : ("world regions zones plots namedRegions seaAreas enemies treasuries waypoints warRoutes "
                    + "teleports status members requests whitelist allied territories teams tasks players allies diploMembers "
                    + "diploLogs reqIn reqOut peaceTargets treasuryItems treasuryChests treasuryCategories treasuryLogs "
                    + "warParts joinableWars voiceRooms myCalls").split(" ")) {
                assertTrue(s.has(key), key);
            }
            assertEquals("overworld", s.get("world").getAsString());
            JsonArray regions = s.getAsJsonArray("regions");
            // Both territories appear as regions, Alpha first with x from 0 to 31 and no war.
            assertEquals(2, regions.size());
            JsonObject alpha = regions.get(0).getAsJsonObject();
            assertEquals("Alpha Alice 0 31 false", alpha.get("name").getAsString() + " " + alpha.get("owner").getAsString()
                    + " " + alpha.get("x1").getAsInt() + " " + alpha.get("x2").getAsInt() + " " + alpha.get("war").getAsBoolean());
            assertEquals("owner", s.getAsJsonObject("status").get("role").getAsString());
            assertEquals(2, s.getAsJsonArray("members").size());
            // Alice, Bob and Dave are online, so the player list has three entries.
            assertEquals(3, s.getAsJsonArray("players").size());
            assertEquals("home", s.getAsJsonArray("teleports").get(0).getAsJsonObject().get("name").getAsString());
            assertEquals(0, s.getAsJsonArray("warParts").size());
            // The snapshot after the declaration is discarded; the checks use the one sent 100
            // ticks later.
            c.run("as Alice /territory war declare Beta", "sent Alice");
            s = snap(c.run("tick 100", "sent Alice"));
            // Beta's region is now flagged at war, Bob is listed as an enemy on side B, and both
            // sides appear as war parts.
            assertTrue(s.getAsJsonArray("regions").get(1).getAsJsonObject().get("war").getAsBoolean());
            assertEquals("B", s.getAsJsonArray("enemies").get(0).getAsJsonObject().get("side").getAsString());
            assertEquals(2, s.getAsJsonArray("warParts").size());
        }
    }

    @Test
    void reconHidesEnemiesOutOfSightOrRange() {
        try (Console c = new Console(world)) {
            // Bob stands 20 blocks from the origin inside Alpha, in clear view of Alice.
            c.run(alphaAndBeta(false), "as Alice /territory war declare Beta", "move Bob 20 64 0", "sent Alice");
            JsonArray enemies = snap(c.run("tick 100", "sent Alice")).getAsJsonArray("enemies");
            assertEquals(1, enemies.size());
            assertEquals("Bob 20.0", enemies.get(0).getAsJsonObject().get("name").getAsString() + " "
                    + enemies.get(0).getAsJsonObject().get("x").getAsDouble());
            // a block between the eyes stops the line of sight
            assertEquals(0, snap(c.run("setblock 10 65 0 minecraft:stone", "tick 100", "sent Alice"))
                    .getAsJsonArray("enemies").size());
            // clear sight again, but beyond warReconRange (64)
            assertEquals(0, snap(c.run("setblock 10 65 0 minecraft:air", "move Bob 70 64 0", "tick 100", "sent Alice"))
                    .getAsJsonArray("enemies").size());
        }
    }

    @Test
    void j58_xaeroHighlightsAndWaypoints() {
        try (Console c = new Console(world)) {
            c.run("join Alice", land("Alice", "Alpha", 0), "sent Alice");
            String out = c.run("tick 100", "sent Alice");
            // The region highlight covers 0..31 on both axes, and both waypoint channels place
            // Alpha at its centre (15, 15).
            assertHas(out, "> xaeroworldmap:main addregionhighlightmulti|1|0|0|31|31|4491519|overworld",
                    "> xaeroworldmap:main addmapwaypoint|Alpha|15|15|43775|Alice|overworld|0",
                    "> xaerominimap:main addwaypoint|Alpha|15|15|43775|Alice|overworld|0");
            // At x 700 the highlight is removed while the waypoints are still sent.
            out = c.run("move Alice 700 64 0", "tick 100", "sent Alice");
            assertHas(out, "> xaeroworldmap:main removeregionhighlightmulti|1|0|0|31|31|overworld", "addwaypoint|Alpha|");
            assertLacks(out, "addregionhighlightmulti");
            // At x 1200 neither map channel sends anything.
            assertLacks(c.run("move Alice 1200 64 0", "tick 100", "sent Alice"), "xaero");
            // An attack order from a drill adds a waypoint at the target (50, 50) on both
            // channels, tagged with the territory name.
            out = c.run("move Alice 0 64 0", "as Alice /territory drill start",
                    "as Alice /territory drill order all attack 50 64 50", "sent Alice");
            assertHas(out, "> xaeroworldmap:main addmapwaypoint|进攻|50|50|16729156|Alpha|overworld|0",
                    "> xaerominimap:main addwaypoint|进攻|50|50|16729156|Alpha|overworld|0");
        }
    }

    @Test
    void j59_voiceRoomsAndTheReminder() {
        try (Console c = new Console(world)) {
            c.run(alphaAndBeta(false));
            // Only Alice and Dave have the voice client. Alpha's faction room lists both as
            // listeners and speakers, and Beta gets no faction room.
            String out = c.run("join Carol", "voice Alice", "voice Dave", "tick 40");
            assertHas(out, "* voice room global 「全体麦」",
                    "* voice room faction:Alpha 「阵营麦-Alpha」 listeners [Alice, Dave] speakers [Alice, Dave]");
            assertLacks(out, "faction:Beta");
            // Alice's private call is request r1, and Dave's acceptance opens room c2.
            out = c.run(ui("Alice", "{'action':'call_start','type':'private','target':'Dave'}"),
                    ui("Dave", "{'action':'req_accept','id':'r1'}"), "sent Dave");
            assertHas(out, "[Dave] 📞 Alice 向你发起私信麦通话", "[Dave] 📞 通话已接通: 私信麦: Alice ↔ Dave",
                    "* voice room call:c2 「私信麦: Alice ↔ Dave」 listeners [Alice, Dave] speakers [Alice, Dave]");
            // The room also appears in the voice room list of Dave's snapshot and as his own call
            // c2.
            JsonObject s = snap(out);
            assertTrue(s.getAsJsonArray("voiceRooms").toString().contains("私信麦: Alice ↔ Dave"), s.toString());
            assertEquals("c2", s.getAsJsonArray("myCalls").get(0).getAsJsonObject().get("id").getAsString());
            // Bob and Carol have no voice client: reminded once after 20 s online
            out = c.run("tick 400");
            String reminder = "【语音】本服务器已启用语音前置, 但你的客户端未安装「领地语音前置」, 无法使用语音（未添加语音前置）";
            assertHas(out, "[Carol] " + reminder, "[Bob] " + reminder);
            assertLacks(out, "[Alice] 【语音】", "[Dave] 【语音】");
            // A further 400 ticks bring no second reminder.
            assertLacks(c.run("tick 400"), "【语音】");
        }
    }

    @Test
    void voiceRoomsDuringAWarAndInPeace() {
        try (Console c = new Console(world)) {
            // Bob also has the voice client here, so Beta has a faction room. Alice joins as OP so
            // she can force the war to end later.
            c.run(alphaAndBeta(true), "voice Alice", "voice Dave", "voice Bob", "tick 40", "as Alice /territory war declare Beta");
            // at war only the commander and team leaders speak in the faction room; teams get their own room
            String out = c.run("tick 40");
            assertHas(out, "* voice room faction:Alpha 「阵营麦-Alpha」 listeners [Alice, Dave] speakers []",
                    "* voice room faction:Beta 「阵营麦-Beta」 listeners [Bob] speakers []");
            // Alice becomes war commander and may speak in the faction room. Dave joins war team
            // red and gets a room of his own, keyed by the war and side A.
            out = c.run("as Alice /territory war commander Alice", "as Alice /territory war team create red",
                    "as Alice /territory war team join red Dave", "tick 40");
            assertHas(out, "* voice room faction:Alpha 「阵营麦-Alpha」 listeners [Alice, Dave] speakers [Alice]",
                    "* voice room team:war:Alpha|Beta:A:red 「队伍麦-red」 listeners [Dave] speakers [Dave]");
            // Forcing the war to end restores every faction speaker and removes all war team
            // rooms.
            out = c.run("as Alice /territory war forceend");
            assertHas(out, "(OP 强制结束)",
                    "* voice room faction:Alpha 「阵营麦-Alpha」 listeners [Alice, Dave] speakers [Alice, Dave]",
                    "* voice room faction:Beta 「阵营麦-Beta」 listeners [Bob] speakers [Bob]");
            assertLacks(out, "team:war:");
        }
    }

    @Test
    void j60_nametagTeamsFollowTerritoryAndRole() {
        try (Console c = new Console(world)) {
            // A player without a territory is put in the default unaffiliated team.
            assertHas(c.run("join Alice", "team Alice"), "* team Alice: tm_nw_000000 prefix [在野] colour yellow");
            c.run(land("Alice", "Alpha", 0));
            // Founding Alpha moves Alice into an owner team whose name carries the same suffix as
            // Dave's member team below.
            assertHas(c.run("team Alice"), "* team Alice: tm_fo_C6C141 prefix [Alpha·领地主] colour aqua");
            String out = c.run("join Dave", "as Alice /territory invite Dave", "as Dave /territory apply Alpha", "team Dave");
            assertHas(out, "* team Dave: tm_fm_C6C141 prefix [Alpha·队员] colour blue");
            // During a drill Alice's prefix shows the commander role, and ending the drill
            // restores the owner prefix.
            assertHas(c.run("as Alice /territory drill start", "team Alice"),
                    "* team Alice: tm_fc_C6C141 prefix [Alpha·总指挥] colour aqua");
            assertHas(c.run("as Alice /territory drill end", "team Alice"), "* team Alice: tm_fo_C6C141 prefix [Alpha·领地主]");
            c.run("join Bob", land("Bob", "Beta", 100), "as Alice /territory war declare Beta");
            // At war, Alpha's commander and member teams switch to red colours.
            out = c.run("as Alice /territory war commander Alice", "team Alice", "team Dave", "team Bob");
            assertHas(out, "* team Alice: tm_ec_C6C141 prefix [Alpha·总指挥] colour dark_red",
                    "* team Dave: tm_em_C6C141 prefix [Alpha·队员] colour red", "* team Bob: tm_fm_1F8A10 prefix [Beta·队员] colour blue");
            // Quitting and joining again gives Dave the same war team as before.
            assertHas(c.run("quit Dave", "join Dave", "team Dave"), "* team Dave: tm_em_C6C141 prefix [Alpha·队员] colour red");
        }
    }
}
