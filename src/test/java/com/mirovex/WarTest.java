/*
 * Tests wars between territories from start to finish. It covers declaring a war and the allies it
 * pulls in, deaths and spectators, capitals, settlement with a penalty, claims, commanders and
 * teams, orders, joining a running war, negotiation and the HUD, then the rules that refuse
 * declarations, claims and offers. Everything goes through a Console fed with text lines. Proposal
 * and zone ids come from the server and are read back from a player's sent JSON packets with grab
 * and the PROPOSAL and ZONE patterns. Time limits such as war end, claim and negotiation
 * deadlines, and saved capital progress are handled by closing the Console, editing wars.json with
 * editJson and starting a new Console on the edited file.
 */
package com.mirovex;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.mirovex.Console.assertHas;
import static com.mirovex.Console.assertLacks;
import static com.mirovex.Console.land;
import static com.mirovex.Console.member;
import static com.mirovex.Console.select;
import static com.mirovex.Console.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** J31-J41: wars, their settlement, claims, negotiation and the war HUD, then the rules they rest on. */
class WarTest {
    @TempDir
    Path world;

    /** Alice owns Alpha (x 0..31), Bob owns Beta (x 100..131). */
    private static void alphaBeta(Console c, boolean aliceOp) {
        // land lays Alpha out from x 0 and Beta from x 100. aliceOp joins Alice as an operator,
        // which the admin set commands and force end in later tests need.
        c.run("join Alice" + (aliceOp ? " op" : ""), "join Bob", land("Alice", "Alpha", 0), land("Bob", "Beta", 100));
    }

    /** The first proposal received; the first zone on offer. */
    private static final String PROPOSAL = "\"negotiationIn\":\\[\\{\"id\":\"([\\w-]+)\"", ZONE = "\"negotiationZones\":\\[\\{\"id\":\"(\\w+)\"";

    private static JsonObject firstWar(JsonObject root) {
        // Running wars are saved under activeWars, and each test that calls this has started
        // exactly one, so index 0 is that war.
        return root.getAsJsonArray("activeWars").get(0).getAsJsonObject();
    }

    /** The last match of the regex's group 1. */
    private static String grab(String out, String regex) {
        Matcher m = Pattern.compile(regex).matcher(out);
        // Keeping only the last match means the newest packet wins when a player has received
        // several, and the test fails with the whole output if none matched.
        String last = null;
        while (m.find()) last = m.group(1);
        assertNotNull(last, "no «" + regex + "» in:\n" + out);
        return last;
    }

    @Test
    void j31_declareWarPullsInAlliesAndWritesWarsJson() throws Exception {
        try (Console c = new Console(world)) {
            alphaBeta(c, false);
            c.run("join Carol", land("Carol", "Gamma", 200), "as Carol /territory ally add Beta");
            // Carol made Beta her ally, so Gamma enters on Beta's side, as defender, when Alpha
            // declares through the UI action.
            String out = c.run(ui("Alice", "{'action':'war_declare','territory':'Beta'}"));
            assertHas(out, "[all] ⚔【战争】领地「Alpha」向领地「Beta」宣战!", "[all] 战争将持续至多 120 分钟, 死亡玩家将进入旁观模式!",
                    "[all] 🏰 双方尚未划定首都", "[Carol] 🤝【盟友参战】领地「Gamma」作为「Beta」的盟友加入战争 (防守方)",
                    "[Carol] 你的领地「Gamma」因盟友「Beta」参战而自动加入战争!");
            assertHas(c.run("as Carol /territory info Gamma"), "状态: 战争/演习中");
        }
        String saved = Files.readString(world.resolve("wars.json"));
        // The saved war maps each territory to its side, A for the attacker and B for the
        // defender.
        assertHas(saved, "\"Alpha\": \"A\"", "\"Beta\": \"B\"", "\"Gamma\": \"B\"");
    }

    @Test
    void j32_warInfoAndOpForceEnd() {
        try (Console c = new Console(world)) {
            alphaBeta(c, false);
            // Olga joins Beta, giving Beta two living members against Alpha's one, and as an
            // operator she may end the war by force.
            c.run("join Olga op", "as Bob /territory invite Olga", "as Olga /territory apply Beta",
                    "as Alice /territory war declare Beta");
            // Right after the declaration, 119 of the 120 minutes remain.
            assertHas(c.run("as Bob /territory war info"), "[Bob] ===== 战争信息 =====", "[Bob] Alpha vs Beta (剩余 119 分钟)",
                    "[Bob] 存活: Alpha 1 人 | Beta 2 人");
            String out = c.run("as Olga /territory war forceend", "as Bob /territory war info");
            // A forced end counts as a draw, and Beta is out of the war at once.
            assertHas(out, "[all] 🤝【战争结束】领地「Alpha」与「Beta」平局 (OP 强制结束)", "[Bob] 你的领地当前不在战争中");
        }
    }

    @Test
    void j33_deathDropsRespawnAsSpectatorLogoutAndLogin() {
        try (Console c = new Console(world)) {
            alphaBeta(c, false);
            c.run(member("Bob", "Beta", "Dave"));
            c.run("as Alice /territory war declare Beta", "give Bob minecraft:diamond_sword 1", "give Bob minecraft:diamond 5",
                    "give Bob minecraft:iron_helmet 1", "move Bob 110 70 10");
            String out = c.run("kill Alice Bob");
            assertHas(out, "💀 Alice (领地「Alpha」) 击杀了 Bob (领地「Beta」)", "[Dave] ☠ Bob 阵亡! 防守方剩余存活: 1");
            // Equipment drops on a war death, and the number given in the message must equal the
            // count of drop lines.
            assertEquals(Integer.parseInt(grab(out, "你掉落了 (\\d) 件装备 \\(战争死亡\\)")), Console.count(out, "* dropped "));
            out = c.run("respawn Bob");
            // Bob respawns as a spectator where he died, centred on the block: (110, 70, 10)
            // becomes (110.5, 70.0, 10.5).
            assertHas(out, "* Bob game mode spectator", "* Bob teleported to (110.5, 70.0, 10.5)",
                    "[Bob] 你在战争中阵亡, 已进入旁观模式, 等待战争结束...");
            // the dead stay dead after a restart, and after logging out and in again
            c.restart();
            out = c.run("join Alice", "join Bob", "join Dave", "as Alice /territory war info");
            // The death is kept through the restart: Bob is made a spectator again when he logs
            // in, and Beta counts one living member.
            assertHas(out, "* Bob game mode spectator", "[Bob] 你在战争期间阵亡, 已进入旁观模式", "存活: Alpha 1 人 | Beta 1 人");
            // With Bob dead and Dave logged out, Beta has no living member left online and Alpha
            // wins.
            out = c.run("quit Bob", "join Bob", "quit Bob", "quit Dave");
            assertHas(out, "[Bob] 你在战争期间阵亡, 已进入旁观模式", "[all] 🏆【战争结束】进攻方「Alpha」获胜! (敌方全部成员已被击杀)");
            // the dead who were away when the war ended are restored at their next login
            assertHas(c.run("join Bob"), "* Bob game mode survival", "[Bob] 战争已结束, 你已恢复并回到世界出生点");
        }
    }

    @Test
    void j34_capitalFallsOnTheSharesKeptAcrossARestartAndTheLastStandExposesPositions() throws Exception {
        // The Console is not in a try block because it is closed by hand before wars.json is
        // edited, and a second Console then reads the edited file.
        Console c = new Console(world);
        alphaBeta(c, false);
        // Fred adds Alpha as an ally, so Delta joins on the attacking side, and Bob marks the zone
        // Cap in Beta as a capital.
        c.run("join Fred", land("Fred", "Delta", 300), "as Fred /territory ally add Alpha", select("Bob", 100, 0, 115, 15),
                "as Bob /territory zone set Cap capital");
        // Alice stands in the capital for 600 ticks, 30 seconds at 20 ticks a second, which raises
        // progress to 1.5%. With at most 3 alive on one side the endgame begins and positions are
        // revealed.
        String out = c.run("as Alice /territory war declare Beta", "move Alice 105 64 5", "client Alice", "tick 600", "hud");
        assertHas(out, "🏰 本次战争共有 1 座都城参与判定", "[Bob] ⚠ 战争进入残局! 一方存活人数已不超过 3 人",
                "[Bob] 📡【位置暴露】「进攻方」: Alice (105, 64, 5)", "| 我方推进 1.5% · 敌都「Cap」");
        assertLacks(out, "都城陷落");
        c.close();
        // Alpha's 30 s in the capital still count after a restart
        Console.editJson(world.resolve("wars.json"),
                r -> firstWar(r).getAsJsonArray("capitalStates").get(0).getAsJsonObject().addProperty("progress", 99.99));
        try (Console d = new Console(world)) {
            // Fred, ally of the attacker, stands in Cap for one second, which pushes the saved
            // 99.99% over the line and takes the capital. Negotiation points then go to Alpha (10)
            // and none to Delta.
            out = d.run("join Alice", "join Bob", "join Fred", "move Fred 105 64 5", "tick 20");
            assertHas(out, "[Bob] 🏴【都城陷落】防守方「Beta」的首都「Cap」已被进攻方占领! (剩余都城: 0/1)",
                    "[all] 🏆【战争结束】进攻方「Alpha」「Delta」获胜! (敌方首都被全部占领)", "胜方谈判点: Alpha 10点、Delta 0点");
        }
    }

    @Test
    void j35_settlementPaysThePenaltyRestoresTheDeadAndClearsTheHud() {
        try (Console c = new Console(world)) {
            alphaBeta(c, true);
            c.run(member("Bob", "Beta", "Dave"));
            // The penalty is set to 3 diamonds. Bob's treasury holds 10, and Alice sets up a
            // treasury of her own so that she can receive the penalty.
            c.run("as Alice /territory admin set warPenaltyItems minecraft:diamond:3", "move Bob 115 64 15",
                    "as Bob /territory treasury set", "setblock 115 64 15 minecraft:chest", "put 115 64 15 minecraft:diamond 10",
                    "move Alice 15 64 15", "as Alice /territory treasury set", "setblock 15 64 15 minecraft:chest",
                    "as Alice /territory war declare Beta", "kill Alice Bob", "respawn Bob", "client Alice", "tick 20");
            // Alice's client shows the war HUD while the war runs.
            assertHas(c.run("hud"), "| ⚔ 战争 · Alpha vs Beta");
            String out = c.run("kill Alice Dave", "hud");
            // Dave's death leaves Beta with no one alive. The 3 diamonds move from Bob's treasury
            // to Alice's, the dead are restored at the world spawn, and the HUD is cleared.
            assertHas(out, "[all] 🏆【战争结束】进攻方「Alpha」获胜! (敌方全部成员已被击杀)",
                    "[all] ⚖ 战争惩罚: 败方共赔偿 3 件物品 → 已存入「Alpha」国库",
                    "[all] 📌 获胜方可使用 /territory select 圈选任一败方领地的区域 (≤10x10), 在 10 分钟内用 /territory claim <领地名> 吞并!",
                    "[all] ===== 战争击杀榜 =====\n1. Alice - 2 击杀", "* Bob game mode survival", "* Bob teleported to (0.5, 64.0, 0.5)",
                    "[Bob] 战争已结束, 你已恢复并回到世界出生点", "[Alice] 🗣【谈判阶段】战争结束, 开启 30 分钟谈判!");
            assertLacks(out, "| ⚔");
            // 10 - 3 leaves 7 in Bob's chest.
            assertHas(c.run("as Alice /territory treasury info", "as Bob /territory treasury info"),
                    "[Alice] • minecraft:diamond x3", "[Bob] • minecraft:diamond x7");
            // A loser cannot declare a new war while the negotiation is open.
            assertHas(c.run("as Bob /territory war declare Alpha"), "[Bob] ⛔ 你的领地仍在战后谈判中");
            // a winner with no treasury and its owner away: the loser keeps the penalty
            c.run("join Carol", land("Carol", "Gamma", 200), "move Carol 215 64 15", "as Carol /territory treasury set",
                    "setblock 215 64 15 minecraft:chest", "put 215 64 15 minecraft:diamond 10", "join Fred", land("Fred", "Delta", 300),
                    member("Fred", "Delta", "Gina"), "as Carol /territory war declare Delta", "quit Fred");
            // Gina, Delta's remaining member, ends the war by killing Carol, Gamma's only member.
            out = c.run("kill Gina Carol", "as Carol /territory treasury info");
            assertHas(out, "[all] 🏆【战争结束】防守方「Delta」获胜!", "[all] ⚖ 战争惩罚: 胜方未设立国库且领地主不在线, 无法接收赔偿 (已跳过)",
                    "[Carol] • minecraft:diamond x10");
        }
    }

    @Test
    void j36_commanderAndTeams() {
        try (Console c = new Console(world)) {
            alphaBeta(c, false);
            c.run(member("Bob", "Beta", "Dave"), member("Bob", "Beta", "Erin"), "as Alice /territory war declare Beta");
            // The owner appoints Dave commander. Dave creates red and adds Erin, but he may not
            // join a team himself, and the owner makes Erin leader. The team prefixes show each
            // role.
            String out = c.run("as Bob /territory war commander Dave", "as Dave /territory war team create red",
                    "as Dave /territory war team join red Erin", "as Dave /territory war team join red",
                    "as Bob /territory war team leader red Erin", "as Bob /territory war team list", "team Dave", "team Erin");
            assertHas(out, "[Bob] ✔ ✔ Dave 已被任命为战争总指挥", "[Dave] ✔ ✔ 战争队伍 [red] 已创建",
                    "[Dave] ✔ ✔ Erin 已加入战争队伍 [red]", "[Dave] ⛔ 总指挥不能加入队伍", "[Bob] ✔ ✔ Erin 已成为战争队伍 [red] 队长",
                    "[Bob] ===== 战争编队 (B) =====", "[Bob] • [red] 队长: Erin 队员(1): Erin",
                    "prefix [Beta·总指挥]", "prefix [Beta·队长]");
            // Only a member of one's own territory can become commander.
            assertHas(c.run("as Alice /territory war commander Bob"), "[Alice] ⛔ 总指挥必须是本领地成员");
            // a team leader commands his own team only
            out = c.run("as Erin /territory war team create blue", "as Bob /territory war team create blue",
                    "as Erin /territory war team delete blue", "as Erin /territory war team leader red Dave",
                    "as Erin /territory war order all rally 0 64 0", "as Erin /territory war order blue rally 0 64 0",
                    "join Zed", "as Zed /territory war team delete red");
            // Erin's three commander-or-owner refusals come from the create, the delete and the
            // leader change. Her orders to all and to a team other than her own are refused as
            // well, and Zed, who belongs to no territory, cannot delete a team.
            assertEquals(3, Console.count(out, "[Erin] ⛔ 只有总指挥/领地主可"), out);
            assertHas(out, "[Erin] ⛔ 只有总指挥可以指挥所有队员", "[Erin] ⛔ 你只能指挥本小队的成员", "[Zed] ⛔ 你不是任何领地的成员");
            // a leader must be of the own side, and leaves his old team
            out = c.run("as Bob /territory war team leader blue Alice", "as Bob /territory war team leader blue Erin",
                    "as Bob /territory war team list");
            // Making Erin leader of blue moves her out of red, which is left with no members.
            assertHas(out, "[Bob] ⛔ 目标不是你的阵营成员", "[Bob] • [red] 队员(0):", "[Bob] • [blue] 队长: Erin 队员(1): Erin");
        }
    }

    @Test
    void j37_ordersReachTheirTargetsAndMarkTheMap() {
        try (Console c = new Console(world)) {
            alphaBeta(c, false);
            // Bob appoints himself commander, so he can order the whole side, and Erin leads red.
            c.run(member("Bob", "Beta", "Erin"), "as Alice /territory war declare Beta", "as Bob /territory war commander Bob",
                    "as Bob /territory war team create red", "as Bob /territory war team leader red Erin");
            // An order to all reaches the whole side, here Bob and Erin.
            String out = c.run("as Bob /territory war order all rally 100 64 -20");
            assertHas(out, "[Erin] 📢【战争指挥】总指挥 Bob 对 全体 下达指令: 集结 → (100, 64, -20)", "[Erin] 目标坐标: (100, 64, -20)",
                    "[Bob] ✔ 指令已下达给 全体 (2 人)");
            c.run("sent Erin", "sent Alice");
            // The UI order leaves y out, so 64 is used, and the route points keep only x and z.
            // The map marker's points end with the target, three in all. Erin both gives the order
            // and belongs to red, yet she sees the message only once.
            out = c.run(ui("Erin", "{'action':'war_order','target':'red','type':'attack','x':5,'z':6,"
                    + "'route':[{'x':1,'z':2},{'x':3,'y':70,'z':4}]}"), "sent Erin");
            assertEquals(1, Console.count(out, "[Erin] 📢【战争指挥】队长 Erin 对 队伍[red] 下达指令: 进攻 → (5, 64, 6) · 路线 2 点"), out);
            assertHas(out, "[Erin] 路线: 1)(1,2) 2)(3,4)", "[Erin] ✔ 指令已下达给 队伍[red] (1 人)",
                    "{\"name\":\"⚔进攻\",\"suffix\":\"B\",\"x\":5,\"z\":6", "\"points\":[{\"x\":1,\"z\":2},{\"x\":3,\"z\":4},{\"x\":5,\"z\":6}]",
                    "> xaerominimap:main addwaypoint|⚔进攻|5|6|");
            // the other side sees none of it
            assertLacks(c.run("sent Alice"), "⚔进攻", "\"points\"");
        }
    }

    @Test
    void j38_joinARunningWarAsThirdPartyOrBySideRequest() {
        try (Console c = new Console(world)) {
            alphaBeta(c, false);
            c.run("join Carol", "join Fred", "join Hank", land("Carol", "Gamma", 200), land("Fred", "Delta", 300));
            // Hank makes Gamma his ally, so Eta follows when Gamma steps in as a third party.
            c.run(land("Hank", "Eta", 400), "as Hank /territory ally add Gamma", "as Alice /territory war declare Beta");
            String out = c.run("as Carol /territory war join Alpha|Beta third");
            assertHas(out, "[Bob] ⚔【战争】领地「Gamma」加入战争, 站队: 第三方 (以第三方身份主动介入)", "[Carol] ✔ 已以第三方身份加入战争",
                    "[Hank] 🤝【盟友参战】领地「Eta」作为「Gamma」的盟友加入战争 (第三方「Gamma」)");
            // Joining one of the two sides, unlike joining as a third party, needs that side's
            // owner to approve; the request is filed as r1.
            out = c.run("as Fred /territory war join Alpha|Beta attacker", "as Alice /territory request list");
            assertHas(out, "[Alice] ⚔ 领地「Delta」申请加入你们阵营, 可在领地面板-战争页处理", "[Fred] ✔ 参战申请已发送, 等待该阵营领地主批准",
                    "[Alice] • [r1] (war_join) Delta: 申请加入进攻方「Alpha」");
            // Once the request is accepted, Delta is in the war and cannot join again in another
            // role.
            out = c.run("as Alice /territory request accept r1", "as Fred /territory war join Alpha|Beta third");
            assertHas(out, "[Fred] ⚔【战争】领地「Delta」加入战争, 站队: 进攻方「Alpha」 (获批加入 (批准人: Alice))",
                    "[Fred] ⛔ 你的领地已在战争中");
        }
    }

    @Test
    void j39_claimLandAfterAVictory() {
        try (Console c = new Console(world)) {
            alphaBeta(c, false);
            c.run("as Alice /territory war declare Beta", "kill Alice Bob");
            // a map claim leaves Alice's clicks as they were; the loser keeps its name while negotiating
            String out = c.run(ui("Alice", "{'action':'claim_territory','territory':'Beta','x1':100,'z1':0,'x2':109,'z2':9}"),
                    "use Alice 300 64 300", "as Bob /territory rename Gamma", ui("Bob", "{'action':'rename','name':'Gamma'}"));
            assertLacks(out, "[Alice] 已设置 A 点");
            // The rename is refused both as a command and as a UI action.
            assertEquals(2, Console.count(out, "[Bob] ⛔ 战后谈判期间无法重命名领地"), out);
            // 100..109 is a 10 x 10 area, the largest allowed. The land goes to Alpha, whose range
            // then reaches x 109.
            out = c.run(select("Alice", 100, 0, 109, 9), "as Alice /territory claim Beta");
            assertHas(out, "[all] 🏴【领土变更】领地「Alpha」吞并了「Beta」的 10x10 土地!", "[Alice] ✔ 吞并成功: 领地「Beta」被吞并了 10x10 区域");
            assertHas(c.run("as Alice /territory info Alpha"), "范围: (0, 0, 0) ~ (109, 120, 31)");
        }
    }

    @Test
    void j40_negotiationThroughUiActions() throws Exception {
        Console c = new Console(world);
        alphaBeta(c, false);
        c.run(select("Bob", 120, 20, 127, 27), "as Bob /territory zone set Town small");
        c.run("move Bob 115 64 15", "as Bob /territory treasury set", "setblock 115 64 15 minecraft:chest",
                "put 115 64 15 minecraft:diamond 405", "as Alice /territory war declare Beta", "kill Alice Bob");
        // The zone id comes from the packet Alice receives after her victory.
        String zone = grab(c.run("sent Alice"), ZONE);
        c.run(ui("Alice", "{'action':'neg_zone','zoneId':'" + zone + "'}"));
        // The proposal id is read from Bob's packet, because Bob is the one who must answer it.
        String id = grab(c.run("sent Bob"), PROPOSAL);
        String out = c.run(ui("Bob", "{'action':'neg_accept','id':'" + id + "'}"), "as Alice /territory zone list");
        assertHas(out, "[Bob] ✅ 谈判达成: 「Alpha」支付 3 点 → 「Beta」转让城市", "[Alice] • 「Town」[小型城市] (120,20) → (127,27)");
        // Alice offers 2 points for 5 diamonds, and Bob's counter of 4 points creates a new
        // proposal addressed to Alice.
        c.run(ui("Alice", "{'action':'neg_items','target':'Beta','item':'diamond','count':5,'points':2}"));
        id = grab(c.run("sent Bob"), PROPOSAL);
        out = c.run(ui("Bob", "{'action':'neg_counter','id':'" + id + "','points':4}"));
        assertHas(out, "[Alice] 🔄 领地「Beta」还价: 4 谈判点");
        id = grab(c.run("sent Alice"), PROPOSAL);
        out = c.run(ui("Alice", "{'action':'neg_accept','id':'" + id + "'}"), "inv Alice");
        // The deal closes at the countered price, and the 5 diamonds land in Alice's inventory.
        assertHas(out, "[Bob] ✅ 谈判达成: 「Alpha」支付 4 点 → 「Beta」交付 minecraft:diamond x5", "* Alice: [0] minecraft:diamond x5");
        // what the owner's full inventory cannot hold drops at his feet
        c.run("give Alice minecraft:stone 2304", ui("Alice", "{'action':'neg_items','target':'Beta','item':'diamond','count':400,'points':1}"));
        id = grab(c.run("sent Bob"), PROPOSAL);
        // Alice's 36 slots are full of stone, so the 400 diamonds cannot be stored and drop
        // instead.
        assertHas(c.run(ui("Bob", "{'action':'neg_accept','id':'" + id + "'}")), "* dropped minecraft:diamond");
        c.close();
        Console.editJson(world.resolve("wars.json"), r -> r.getAsJsonArray("negotiations").get(0).getAsJsonObject().addProperty("negotiationDeadline", 0));
        try (Console d = new Console(world)) {
            // The deadline of 0 is already past, so the first tick after the reload ends the
            // negotiation, unused points are lost and new offers are refused.
            assertHas(d.run("join Alice", "tick 20"), "[Alice] 🗣【谈判结束】谈判时间到, 未使用的谈判点已失效。");
            assertHas(d.run(ui("Alice", "{'action':'neg_items','target':'Beta','item':'diamond','count':1,'points':1}")),
                    "[Alice] ⛔ 当前没有进行中的谈判");
        }
    }

    @Test
    void j41_warHudOnTheLocalClient() {
        try (Console c = new Console(world)) {
            alphaBeta(c, false);
            c.run(member("Bob", "Beta", "Dave"), "join Carol", land("Carol", "Gamma", 200));
            c.run(select("Bob", 100, 0, 115, 15), "as Bob /territory zone set Cap capital");
            c.run("as Alice /territory war declare Beta", "kill Alice Dave", "as Carol /territory war join Alpha|Beta third",
                    "client Alice", "tick 20");
            String out = c.run("hud");
            // Alice's kill of Dave leaves Beta with Bob alone, Carol's Gamma appears as a third
            // party, and Beta holds the only capital, so neither side has made progress yet.
            assertHas(out, "| ⚔ 战争 · Alpha vs Beta\n| 我方推进 0.0% · 敌都「Cap」\n| 敌方推进 0.0% · 我方无都城\n"
                            + "| 我方 都城 0/0 · 存活 1\n| 敌方 都城 1/1 · 存活 2\n| 第三方「Gamma」 推进 0.0% · 都城 0/0 · 存活 1\n"
                            + "| ⚔ 战争存活名单\n| 进攻方 (1): Alice\n| 防守方 (1): Bob\n| ===== 击杀榜 =====\n|   Alice : 1\n");
            assertLacks(out, "双方均未划定首都");
            // logging out clears it; the next second's packet brings it back
            assertLacks(c.run("quit Alice", "join Alice", "client Alice", "hud"), "| ⚔");
            assertHas(c.run("tick 20", "hud"), "| ⚔ 战争 · Alpha vs Beta");
        }
    }

    @Test
    void declarePreconditions() {
        try (Console c = new Console(world)) {
            alphaBeta(c, true);
            c.run(member("Bob", "Beta", "Dave"), "join Carol", land("Carol", "Gamma", 200));
            // With a gap of 0, Alpha's 1 online is refused against Beta's 2 (Bob and Dave). With a
            // gap of 3, Bob being offline blocks the war instead.
            String out = c.run("as Alice /territory war declare Alpha", "as Alice /territory admin set warMaxOnlineGap 0",
                    "as Alice /territory war declare Beta", "as Alice /territory admin set warMaxOnlineGap 3", "quit Bob",
                    "as Alice /territory war declare Beta", "join Bob");
            assertHas(out, "[Alice] ⛔ 不能向自己的领地宣战", "[Alice] ⛔ 双方在线人数差距过大 (1 vs 2), 差距不能超过 0 人",
                    "不在线, 无法宣战 (需要双方领地主同时在线)");
            // While Alpha and Beta fight, neither can start or receive another war. After the
            // force end, a war between the two is refused in either direction because of the
            // cooldown.
            out = c.run("as Alice /territory war declare Beta", "as Bob /territory war declare Gamma",
                    "as Carol /territory war declare Alpha", "as Alice /territory war forceend",
                    "as Alice /territory war declare Beta", "as Bob /territory war declare Alpha");
            assertHas(out, "[Bob] ⛔ 你的领地正在战争中", "[Carol] ⛔ 目标领地正在战争中",
                    "[Alice] ⛔ 目标领地仍在冷却期内", "[Bob] ⛔ 目标领地仍在冷却期内");
            // Four upgrades put Alpha four levels above Gamma, one more than the limit of 3.
            c.run("give Alice minecraft:emerald 128", "as Alice /territory upgrade", "as Alice /territory upgrade",
                    "as Alice /territory upgrade", "as Alice /territory upgrade");
            assertHas(c.run("as Alice /territory war declare Gamma"), "[Alice] ⛔ 双方领地等级差为 4 级, 超过宣战上限 3 级");
        }
    }

    @Test
    void timeoutIsADrawUnlessTimeoutWinnerIsSet() throws Exception {
        Console c = new Console(world);
        alphaBeta(c, true);
        c.run(member("Bob", "Beta", "Dave"), "join Carol", land("Carol", "Gamma", 200), member("Carol", "Gamma", "Erin"));
        c.run("as Alice /territory war declare Beta");
        c.close();
        // An endTime of 0 is already past, so the war times out on the first tick after the
        // reload.
        Console.editJson(world.resolve("wars.json"), r -> firstWar(r).addProperty("endTime", 0));
        c = new Console(world);
        String out = c.run("tick 20");
        assertHas(out, "[all] 🤝【战争结束】领地「Alpha」与「Beta」平局 (战争时间到)");
        // warTimeoutWinner set to 1 makes the defender the winner when time runs out.
        c.run("join Alice op", "join Carol", "join Erin", "as Alice /territory admin set warTimeoutWinner 1",
                "as Alice /territory war declare Gamma");
        c.close();
        Console.editJson(world.resolve("wars.json"), r -> firstWar(r).addProperty("endTime", 0));
        c = new Console(world);
        assertHas(c.run("tick 20"), "[all] 🏆【战争结束】防守方「Gamma」获胜! (战争时间到)");
        c.close();
    }

    @Test
    void claimSizeCornerAndWindowChecks() throws Exception {
        Console c = new Console(world);
        alphaBeta(c, false);
        c.run("as Alice /territory war declare Beta", "kill Alice Bob");
        String out = c.run(select("Alice", 100, 0, 110, 9), "as Alice /territory claim Beta");
        out += c.run("use Alice 95 64 0", "hit Alice 104 64 9", "as Alice /territory claim Beta");
        out += c.run("use Alice 100 64 0", "hit Alice 109 64 9", "as Alice /territory claim Gamma");
        // x 100..110 is 11 blocks wide, 95..104 reaches outside Beta, and a claim may name only
        // the defeated territory.
        assertHas(out, "[Alice] ⛔ 吞并区域不能超过 10x10 (当前选区 11x10)", "[Alice] ⛔ 选区必须完全位于「Beta」领地内",
                "[Alice] ⛔ 可吞并的对象是「Beta」, 不是「Gamma」");
        // Only the winning side holds a claim, so Bob's attempt on Alpha finds none.
        assertHas(c.run(select("Bob", 10, 0, 19, 9), "as Bob /territory claim Alpha"), "[Bob] ⛔ 你的领地当前没有可吞并的战争战果");
        c.close();
        Console.editJson(world.resolve("wars.json"), r -> r.getAsJsonObject("pendingClaims").getAsJsonObject("Alpha|Beta").addProperty("claimDeadline", 0));
        try (Console d = new Console(world)) {
            d.run("join Alice");
            // With the saved claimDeadline at 0, even a valid 10 x 10 selection is refused as
            // expired.
            assertHas(d.run(select("Alice", 100, 0, 109, 9), "as Alice /territory claim Beta"), "[Alice] ⛔ 吞并窗口已过期");
        }
    }

    @Test
    void negotiationPointLimits() {
        try (Console c = new Console(world)) {
            alphaBeta(c, false);
            // Mid is a medium zone, which is offered later for 5 points.
            c.run(select("Bob", 120, 0, 131, 11), "as Bob /territory zone set Mid medium");
            // a winner two levels above the loser gets a pool of 10 + 1 - 3 = 8 points
            c.run("give Alice minecraft:emerald 64", "as Alice /territory upgrade", "as Alice /territory upgrade");
            String out = c.run("as Alice /territory war declare Beta", "kill Alice Bob", "sent Alice");
            // Alpha's pool of 8 is the whole pool, shown as the total.
            assertHas(out, "胜方谈判点: Alpha 8点 (总池 8)");
            String zone = grab(out, ZONE);
            out = c.run(ui("Alice", "{'action':'neg_items','target':'Beta','item':'diamond','count':5,'points':9}"),
                    ui("Alice", "{'action':'neg_zone','zoneId':'" + zone + "'}"),
                    ui("Alice", "{'action':'neg_items','target':'Beta','item':'diamond','count':5,'points':4}"),
                    ui("Alice", "{'action':'neg_items','target':'Beta','item':'notanitem','count':5,'points':1}"),
                    ui("Bob", "{'action':'neg_items','target':'Alpha','item':'diamond','count':5,'points':4}"), "sent Bob");
            // The 9-point offer exceeds 8 and is refused. The zone offer reserves 5 points,
            // leaving 3, so the 4-point offer is refused. The unknown item is refused. Bob's offer
            // to Alpha also fails against those 3 points.
            assertHas(out, "[Alice] ⛔ 你的谈判点不足 (需要 9, 当前 8)", "价格 5 谈判点", "[Alice] ⛔ 你的谈判点不足 (需要 4, 当前 3)",
                    "[Alice] ⛔ 物品ID无效, 请先搜索选择物品",
                    "[Bob] ⛔ 对方胜方的谈判点不足 (需要 4, 当前 3)");
            // The grabbed id belongs to the zone offer, the only proposal Bob received.
            String id = grab(out, PROPOSAL);
            out = c.run(ui("Bob", "{'action':'neg_counter','id':'" + id + "','points':9}"),
                    ui("Bob", "{'action':'neg_reject','id':'" + id + "'}"),
                    ui("Alice", "{'action':'neg_items','target':'Beta','item':'diamond','count':5,'points':8}"));
            // Bob's counter of 9 exceeds the winner's 8. Rejecting the zone offer frees its 5
            // points, so Alice's 8-point offer goes out.
            assertHas(out, "[Bob] ⛔ 胜方谈判点不足以支持该还价", "[Alice] ❌ 领地「Beta」拒绝了谈判提案",
                    "[Bob] 🗣 领地「Alpha」向「Beta」提出物资谈判: minecraft:diamond x5 ←→ 8 谈判点");
            // No refusal reached Alice in this batch, so the 8-point offer was made in full.
            assertLacks(out, "[Alice] ⛔");
        }
    }
}
