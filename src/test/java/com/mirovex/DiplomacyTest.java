/*
 * Tests diplomacy through scripted console sessions: appointing officials and authorizing
 * diplomats, peace proposals during a war, the shared request inbox and voice calls. Every test
 * builds the same two territories with alphaAndBeta, whose extra lines run after the setup, so one
 * run both prepares the world and acts in it. Later lines address requests and calls by the ids
 * the asserted output shows, such as r1 or c2, so the order of actions inside a run decides which
 * id each one gets. Two tests reopen the world to show that officials, authorizations and pending
 * requests are read back from diplomacy.json.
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

/** J42-J45: officials and authorization, peace talks, the request inbox, calls. */
class DiplomacyTest {
    /**
     * A new empty world folder is injected for each test.
     */
    @TempDir
    Path world;

    /** Alice owns Alpha (0..63) with members Carol and Dave, Bob owns Beta (200..263); both full height. */
    private static String[] alphaAndBeta(String... more) {
        // Alice joins as OP, so later lines may use admin commands. Each owner receives 16
        // emeralds before the create_territory UI action, which takes both corners directly with
        // no selection step. member() then invites Carol and Dave and has each apply, and the
        // extra lines in more run last.
        return Console.lines("join Alice op", "join Bob", "give Alice minecraft:emerald 16", "give Bob minecraft:emerald 16",
                ui("Alice", "{'action':'create_territory','name':'Alpha','x1':0,'z1':0,'x2':63,'z2':63}"),
                ui("Bob", "{'action':'create_territory','name':'Beta','x1':200,'z1':200,'x2':263,'z2':263}"),
                member("Alice", "Alpha", "Carol"), member("Alice", "Alpha", "Dave"), more);
    }

    @Test
    void j42_ownerAppointsAndMinisterAuthorizes() throws Exception {
        try (Console c = new Console(world)) {
            // Carol is appointed by command and Dave by UI action. Dave then uses his minister
            // rank to authorize Carol for Beta, a step only the minister or the owner may take.
            String out = c.run(alphaAndBeta("as Alice /territory diplomat appoint Carol diplomat",
                    ui("Alice", "{'action':'appoint_position','player':'Dave','position':'minister'}"),
                    "as Dave /territory diplomat authorize Carol Beta", "as Alice /territory diplomat list"));
            assertHas(out, "✔ 已任命 Carol 为「外交官」", "[Carol] 📜 你在领地「Alpha」的职位发生变动: 已被任命为 「外交官」",
                    "[Dave] 📜 你在领地「Alpha」的职位发生变动: 已被任命为 「外交部部长」", "[Dave] ✔ 已授权 Carol → Beta",
                    "===== 外交团队: Alpha =====", "• Carol: 外交官  (已授权: Beta)", "• Dave: 外交部部长");
            // The restart drops the players, and the diplomat list read afterwards must come from
            // the saved file.
            c.restart();
            assertHas(c.run("join Alice", "as Alice /territory diplomat list"), "• Carol: 外交官  (已授权: Beta)");
            // The target "*" replaces the single authorized territory with any territory.
            assertHas(c.run(ui("Alice", "{'action':'authorize_diplomat','player':'Carol','target':'*'}"),
                    "as Alice /territory diplomat list"), "• Carol: 外交官  (已授权: 任意领地)");
        }
        // After the session closes, the file holds an APPOINT log entry and the authorization
        // text.
        assertHas(Files.readString(world.resolve("diplomacy.json")), "\"type\": \"APPOINT\"", "授权 Carol 对「Beta」进行外交");
    }

    @Test
    void j43_peaceNoneItemsAndLandEndTheWar() {
        try (Console c = new Console(world)) {
            // A war cooldown of 0 lets Alpha declare war on Beta again later in this test, after
            // peace ends the first war. Each owner sets a treasury while standing in their own
            // land, Alpha's chest gets 10 diamonds and Beta's chest stays empty.
            c.run(alphaAndBeta("as Alice /territory admin set warCooldownHours 0",
                    "as Alice /territory diplomat appoint Carol diplomat", "as Alice /territory diplomat authorize Carol Beta",
                    "move Alice 31 64 31", "as Alice /territory treasury set", "setblock 30 64 30 minecraft:chest",
                    "put 30 64 30 minecraft:diamond 10", "move Bob 231 64 231", "as Bob /territory treasury set",
                    "setblock 230 64 230 minecraft:chest", "as Alice /territory war declare Beta"));
            // Carol, now authorized for Beta, offers an unconditional ceasefire as r1, and Bob
            // lists and declines it, which notifies Carol.
            String out = c.run("as Carol /territory peace propose Beta none", "as Bob /territory peace list",
                    "as Bob /territory peace decline Alpha");
            assertHas(out, "[Carol] ✔ 和谈提议已发送给「Beta」, 等待对方回应", "[Bob] 🕊 领地「Alpha」发起和谈: 无条件停战 (",
                    "[Bob] • [r1] Alpha → Beta: 无条件停战", "[Carol] 📨 你的请求被 Bob 拒绝了 (无条件停战)");
            // The second offer pays 8 diamonds, and accepting it moves them from Alpha's treasury
            // chest into Beta's. Opening both chests shows 8 at Beta and 10 − 8 = 2 left at Alpha,
            // and Bob is no longer at war.
            out = c.run("as Carol /territory peace propose Beta items minecraft:diamond:8",
                    "as Bob /territory peace accept Alpha", "use Bob 230 64 230", "use Alice 30 64 30", "as Bob /territory war info");
            assertHas(out, "[all] 🤝【战争结束】领地「Alpha」与「Beta」平局 (和谈成功)",
                    "[Bob] 🕊【和谈成功】你方与「Alpha」达成和谈: 赔偿物品: minecraft:diamond:8, 战争结束!",
                    "[Carol] 📨 你的和谈提议已被「Beta」接受, 战争结束!", "(230, 64, 230), opened: [0] minecraft:diamond x8",
                    "(30, 64, 30), opened: [0] minecraft:diamond x2", "[Bob] 你的领地当前不在战争中");
            // Carol selects the 16 by 16 corner from 48 to 63 on both axes and offers it as land
            // terms through the UI.
            out = c.run("as Alice /territory war declare Beta", "as Carol /territory select", "use Carol 48 64 48",
                    "hit Carol 63 64 63", ui("Carol", "{'action':'peace_propose','target':'Beta','terms':'land'}"),
                    "as Bob /territory peace accept Alpha", "as Bob /territory info");
            // After Bob accepts, Beta's range reaches from the ceded corner to its own far corner,
            // (48, -64, 48) to (263, 319, 263).
            assertHas(out, "[all] 🏴【领土变更】和谈割地: 领地「Alpha」将 16x16 区域割让给「Beta」", "(和谈成功)",
                    "范围: (48, -64, 48) ~ (263, 319, 263)");
            // The ceded block at (50, 64, 50) is now Beta's, so Bob's break there is not
            // cancelled.
            assertLacks(c.run("break Bob 50 64 50"), "cancelled");
        }
    }

    @Test
    void j44_requestInboxAcceptsDeclinesAndDropsExpired() throws Exception {
        try (Console c = new Console(world)) {
            // The setup queues three requests in order: the peace offer to Beta, a diplomatic call
            // to Beta and a private call to Carol.
            c.run(alphaAndBeta("as Alice /territory war declare Beta", "as Alice /territory peace propose Beta none",
                    ui("Alice", "{'action':'call_start','type':'diplo','target':'Beta'}"),
                    ui("Alice", "{'action':'call_start','type':'private','target':'Carol'}")));
            // Each player sees only the requests addressed to them, so Carol does not see r1.
            // Dave, a plain member, sees none and is refused when he tries to accept r1.
            String out = c.run("as Bob /territory request list", "as Carol /territory request list",
                    "as Dave /territory request list", "as Dave /territory request accept r1");
            assertHas(out, "[Bob] ===== 待处理请求 =====", "[Bob] • [r1] (peace) Alpha: 无条件停战",
                    "[Bob] • [r2] (call_diplo) Alpha: 外交麦通话请求", "[Carol] • [r3] (call_private) Alpha: 私信麦通话请求",
                    "[Dave] (暂无)", "[Dave] ⛔ 你没有处理该请求的权限");
            assertLacks(out, "[Carol] • [r1]");
            c.restart();
            // After the restart Bob declines r2 by UI action, which notifies Alice, and accepts r1
            // twice. The second accept fails because the first one used up the request.
            out = c.run("join Alice", "join Bob", "join Carol", ui("Bob", "{'action':'req_decline','id':'r2'}"),
                    "as Bob /territory request accept r1", "as Bob /territory request accept r1");
            assertHas(out, "[Alice] 📨 你的请求被 Bob 拒绝了 (外交麦通话请求)", "[Bob] ✔ 已接受请求", "(和谈成功)",
                    "[Bob] ⛔ 请求不存在或已过期");
        }
        // With r1 and r2 already handled, element 0 of the saved requests is r3. Setting its
        // created time to 0 makes it older than any expiry window.
        Console.editJson(world.resolve("diplomacy.json"),
                r -> r.getAsJsonArray("requests").get(0).getAsJsonObject().addProperty("created", 0));
        try (Console c = new Console(world)) {
            // Accepting the stale request reports it as expired.
            assertHas(c.run("join Carol", "as Carol /territory request accept r3"), "[Carol] ⛔ 请求已过期");
            // The expired request no longer appears in the list.
            assertHas(c.run("as Carol /territory request list"), "[Carol] (暂无)");
        }
    }

    @Test
    void j45_privateAndDiplomaticCallsOpenVoiceRooms() {
        try (Console c = new Console(world)) {
            // Alice and Carol are marked as having the voice client.
            c.run(alphaAndBeta("voice Alice", "voice Carol"));
            // Alice's private call becomes request r1. Carol's acceptance opens room c2 with both
            // players listening, and the room then appears in Carol's myCalls.
            String out = c.run(ui("Alice", "{'action':'call_start','type':'private','target':'Carol'}"),
                    ui("Carol", "{'action':'req_accept','id':'r1'}"), "sent Carol");
            assertHas(out, "[Carol] 📞 Alice 向你发起私信麦通话, 可在领地面板-语音页接受/拒绝",
                    "[Alice] 📞 通话已接通: 私信麦: Alice ↔ Carol (语音页可挂断)",
                    "* voice room call:c2 「私信麦: Alice ↔ Carol」 listeners [Alice, Carol]",
                    "\"myCalls\":[{\"id\":\"c2\",\"type\":\"private\",\"label\":\"私信麦: Alice ↔ Carol\"}]");
            // Carol, a plain member, may not start a diplomatic call, and her refused attempt
            // leaves no request behind. The owner's call is therefore r3, after r1 and c2, and
            // Bob's acceptance connects it.
            out = c.run(ui("Carol", "{'action':'call_start','type':'diplo','target':'Beta'}"),
                    ui("Alice", "{'action':'call_start','type':'diplo','target':'Beta'}"),
                    ui("Bob", "{'action':'req_accept','id':'r3'}"));
            assertHas(out, "[Carol] ⛔ 你没有外交通话权限", "[Bob] 📞 领地「Alpha」的外交官 Alice 请求外交麦通话",
                    "[Bob] 📞 通话已接通: 外交麦: Alice ↔ Bob");
            // Ending c2 puts Carol back in the global room and empties her myCalls.
            out = c.run("sent Carol", ui("Carol", "{'action':'call_end','id':'c2'}"), "sent Carol");
            assertHas(out, "* voice room global", "\"myCalls\":[]");
            assertLacks(out, "voice room call:c2");
        }
    }

    @Test
    void whoMayAppointAndAuthorize() {
        try (Console c = new Console(world)) {
            // Dave leaves and founds Gamma, which gives a third territory that is not at war. The
            // lines then try each refusal in turn: a non-owner appointing, the owner appointing an
            // outsider or herself, an unknown position name, authorizing a non-diplomat, a
            // diplomat authorizing himself and an unknown target. Gamma is accepted, but that
            // authorization does not cover Beta, so Carol can neither propose peace nor call Beta.
            String out = c.run(alphaAndBeta("give Dave minecraft:emerald 16", "as Dave /territory leave",
                    ui("Dave", "{'action':'create_territory','name':'Gamma','x1':400,'z1':400,'x2':415,'z2':415}"),
                    "as Carol /territory diplomat appoint Carol minister", "as Alice /territory diplomat appoint Bob diplomat",
                    "as Alice /territory diplomat appoint Alice minister", "as Alice /territory diplomat appoint Carol boss",
                    "as Alice /territory diplomat authorize Carol Beta", "as Alice /territory diplomat appoint Carol diplomat",
                    "as Carol /territory diplomat authorize Carol Beta", "as Alice /territory diplomat authorize Carol Nowhere",
                    "as Alice /territory diplomat authorize Carol Gamma", "as Alice /territory war declare Beta",
                    "as Carol /territory peace propose Beta none", ui("Carol", "{'action':'call_start','type':'diplo','target':'Beta'}")));
            assertHas(out, "[Carol] ⛔ 只有领地主可以册封或撤销职位", "[Alice] ⛔ 该玩家不是领地成员", "⛔ 无法修改领地主自己的职位",
                    "⛔ 职位无效: diplomat(外交官)", "⛔ 该玩家还不是外交官, 请先由领地主册封",
                    "[Carol] ⛔ 只有外交部部长或领地主可以调遣/授权外交官", "⛔ 目标领地不存在", "✔ 已授权 Carol → Gamma",
                    "[Carol] ⛔ 你没有发起和谈的权限 (需外交官授权/外交部部长/领地主)", "[Carol] ⛔ 你没有外交通话权限");
            // revoking the position drops the authorization with it
            out = c.run("as Alice /territory diplomat authorize Carol *", "as Alice /territory diplomat revoke Carol",
                    "as Alice /territory diplomat appoint Carol diplomat", "as Carol /territory peace propose Beta none",
                    "as Alice /territory diplomat list");
            // Revoking and then reappointing Carol leaves her a diplomat with no authorization, so
            // her earlier "*" grant no longer lets her propose peace.
            assertHas(out, "[Carol] 📜 你在领地「Alpha」的职位发生变动: 已撤销", "[Carol] ⛔ 你没有发起和谈的权限", "• Carol: 外交官 ");
            assertLacks(out, "已授权: 任意领地)");
        }
    }

    @Test
    void peaceTermsThatCannotBePaidOrLieOutsideTheTerritory() {
        try (Console c = new Console(world)) {
            // In order: an offer before any war, an offer to her own territory, an item id without
            // a namespace, and an offer while no treasury exists. After the treasury is set up
            // with 3 diamonds the offer goes out, but withdrawing one leaves 2, so Bob's
            // acceptance fails on the shortfall and the war goes on.
            String out = c.run(alphaAndBeta("as Alice /territory peace propose Beta none", "as Alice /territory war declare Beta",
                    "as Alice /territory peace propose Alpha none", "as Alice /territory peace propose Beta items diamond:3",
                    "as Alice /territory peace propose Beta items minecraft:diamond:3", "move Alice 31 64 31",
                    "as Alice /territory treasury set", "setblock 30 64 30 minecraft:chest", "put 30 64 30 minecraft:diamond 3",
                    "as Alice /territory peace propose Beta items minecraft:diamond:3",
                    "as Alice /territory treasury withdraw minecraft:diamond 1", "as Bob /territory request accept r1",
                    "as Alice /territory war info"));
            assertHas(out, "⛔ 你的领地当前不在战争中", "⛔ 只能向交战中的敌方领地发起和谈", "⛔ 物品格式错误, 应为 minecraft:diamond:10,...",
                    "⛔ 国库缺少 3 个 minecraft:diamond (当前 0 个)", "[Bob] 🕊 领地「Alpha」发起和谈: 赔偿物品: minecraft:diamond:3",
                    "[Bob] ⛔ 赔偿方国库不足: 国库缺少 3 个 minecraft:diamond (当前 2 个)", "===== 战争信息 =====");
            // A failed acceptance leaves r1 pending in Bob's inbox.
            assertHas(c.run("as Bob /territory request list"), "• [r1] (peace)");
            // The land offers run with no selection, then with (60,0)-(70,10), which pokes out
            // past Alpha's x of 63, and then with (60,0)-(0,64). That second selection spans 61 by
            // 65 blocks and trips the four-chunk limit of 64 blocks a side. The full 0..63 square
            // stays within that limit but covers the whole territory. The UI action finally passes
            // its own corners, 64 by 16, which go through without any selection.
            out = c.run("as Alice /territory peace propose Beta land", "as Alice /territory select", "use Alice 60 64 0",
                    "hit Alice 70 64 10", "as Alice /territory peace propose Beta land", "hit Alice 0 64 64",
                    "as Alice /territory peace propose Beta land", "use Alice 0 64 0", "hit Alice 63 64 63",
                    "as Alice /territory peace propose Beta land",
                    ui("Alice", "{'action':'peace_propose','target':'Beta','terms':'land','x1':0,'z1':0,'x2':63,'z2':15}"));
            assertHas(out, "⛔ 请先使用 /territory select 或在地图上圈选要割让的区域", "⛔ 割让区域必须完全位于我方领地内",
                    "⛔ 割让区域不能超过 4 区块边长", "⛔ 不能割让全部领地", "[Bob] 🕊 领地「Alpha」发起和谈: 割让土地 (0,0)→(63,15)");
        }
    }
}
