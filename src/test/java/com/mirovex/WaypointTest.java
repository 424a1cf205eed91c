/*
 * Drives a Console session rooted in a temporary world folder and checks its printed output for
 * the waypoint feature, through both typed /territory tp commands and JSON UI actions. The tests
 * cover setting, listing, hiding, deleting and limiting waypoints, and UI teleports. They also
 * check that waypoints persist across a restart and that an unreadable teleports.json is left
 * untouched on disk. Each test opens its own Console in try-with-resources, so every run starts
 * from an empty or pre-seeded world.
 */
package com.mirovex;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.mirovex.Console.assertHas;
import static com.mirovex.Console.assertLacks;
import static com.mirovex.Console.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** J54-J55: personal waypoints and UI teleport, and the waypoint limit. */
class WaypointTest {
    @TempDir
    Path world;

    @Test
    void j54_waypointsSetListToggleDeleteAndSurviveRestart() {
        try (Console c = new Console(world)) {
            // home is set at (10, 70, -5) and then listed from (0, 64, 0). Its distance is
            // sqrt(100 + 36 + 25) ≈ 12.7, which the list shows as 13m, while mine, set where Alice
            // stands, shows 0m.
            String out = c.run("join Alice", "move Alice 10 70 -5", "as Alice /territory tp set home", "move Alice 0 64 0",
                    ui("Alice", "{'action':'tp_set','name':'mine'}"), ui("Alice", "{'action':'tp_toggle','name':'mine'}"),
                    "as Alice /territory tp toggle home", "as Alice /territory tp list");
            assertHas(out, "✔ 传送点「home」已设置 (10, 70, -5)", "✔ 传送点「home」已设为隐藏", "===== 你的传送点 =====",
                    "• home (10, 70, -5) [overworld] 13m 🔒", "• mine (0, 64, 0) [overworld] 0m 🔒");
            // Both waypoints must be reloaded after the restart, or the delete of home would
            // report it missing.
            c.restart();
            out = c.run("join Alice", "as Alice /territory tp delete home", ui("Alice", "{'action':'tp_delete','name':'mine'}"),
                    ui("Alice", "{'action':'tp_toggle','name':'mine'}"), "as Alice /territory tp list");
            assertHas(out, "✔ 传送点「home」已删除", "[Alice] ⛔ 找不到传送点: mine", "你还没有设置任何传送点");
        }
    }

    @Test
    void unreadableWaypointsAreNotOverwritten() throws Exception {
        // The key is not a UUID, so the stored waypoints cannot be read.
        String saved = "{\"not-a-uuid\": []}";
        Files.writeString(world.resolve("teleports.json"), saved);
        try (Console c = new Console(world)) {
            assertHas(c.run("join Alice", "as Alice /territory tp set home"), "✔ 传送点「home」已设置");
        }
        // A successful set must still leave the unreadable file byte-for-byte as it was.
        assertEquals(saved, Files.readString(world.resolve("teleports.json")));
    }

    @Test
    void j55_uiTeleportToASavedWaypointIsRefusedDuringADrill() {
        try (Console c = new Console(world)) {
            c.run("join Alice op", Console.territory("Alice", "Alpha", 0, 0, 15, 15), "join Bob", "move Bob 50 70 50",
                    "as Bob /territory tp set far", "move Alice 100 70 -100", "as Alice /territory tp set camp", "move Alice 0 64 0");
            // Coordinates rather than a name pick the target, and they match Alice's own waypoint
            // camp.
            String tp = ui("Alice", "{'action':'tp_teleport','x':100,'y':70,'z':-100}");
            assertHas(c.run(tp, "sent Alice"), "* Alice teleported to (100.0, 70.0, -100.0)", "> territorymap:main ");
            // Bob's waypoint far and a spot with no waypoint are both refused as not found, so
            // only the caller's own waypoints count.
            String out = c.run(ui("Alice", "{'action':'tp_teleport','x':50,'y':70,'z':50}"), ui("Alice", "{'action':'tp_teleport','x':7,'y':70,'z':7}"));
            assertEquals(2, Console.count(out, "[Alice] ⛔ 找不到传送点"), out);
            assertLacks(out, "teleported");
            // The same request that succeeded above is refused once a drill is running.
            out = c.run("as Alice /territory drill start", tp);
            assertHas(out, "[Alice] ⛔ 战争/演习中无法传送");
            assertLacks(out, "teleported");
        }
    }

    @Test
    void atMostTwentyWaypoints() {
        try (Console c = new Console(world)) {
            c.run("join Alice");
            for (int i = 1; i <= 20; i++) c.run("as Alice /territory tp set w" + i);
            // w1 already exists, yet re-setting it is refused at the limit, just like the new w21
            // and w22, which gives three refusal lines in a row.
            String out = c.run("as Alice /territory tp set w21", "as Alice /territory tp set w1",
                    ui("Alice", "{'action':'tp_set','name':'w22'}"), "as Alice /territory tp list");
            assertHas(out, "[Alice] ⛔ 传送点已达上限 (20个)\n[Alice] ⛔ 传送点已达上限 (20个)\n[Alice] ⛔ 传送点已达上限 (20个)",
                    "• w20 (0, 64, 0)");
            assertLacks(out, "w21 (", "w22 (");
        }
    }
}
