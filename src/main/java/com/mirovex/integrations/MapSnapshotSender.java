/*
 * Builds one JSON snapshot of map and panel state for a single player and sends it to that player
 * as a custom payload on CHANNEL. refresh is the only entry point: it collects map layers
 * (territory rectangles, zones, plots, named regions, sea areas, sighted enemies, treasuries,
 * waypoints, war routes, teleports) and then the panel data, each from a private builder that
 * reads TerritoryManager, WarManager, DrillManager, DiplomacyManager, TreasuryManager and Settings
 * afresh. Most map layers keep only entries in the player's current dimension and apply distance
 * or count limits. The builders share no state, so their order only fixes the key order of the
 * JSON.
 */
package com.mirovex.integrations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mirovex.MiroVex;
import com.mirovex.config.TerritoryConfig;
import com.mirovex.data.DiplomacyManager;
import com.mirovex.data.Drill;
import com.mirovex.data.DrillManager;
import com.mirovex.data.MemberInfo;
import com.mirovex.data.NamedRegion;
import com.mirovex.data.Permission;
import com.mirovex.data.RegionManager;
import com.mirovex.data.Settings;
import com.mirovex.data.Task;
import com.mirovex.data.TaskManager;
import com.mirovex.data.TeleportManager;
import com.mirovex.data.Territory;
import com.mirovex.data.TerritoryManager;
import com.mirovex.data.TerritoryPosition;
import com.mirovex.data.TreasuryManager;
import com.mirovex.data.War;
import com.mirovex.data.WarManager;

import io.netty.buffer.Unpooled;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static-only holder; the private constructor blocks instances, and every builder takes the target
 * player, so separate refreshes share nothing.
 */
public final class MapSnapshotSender {
    private MapSnapshotSender() {}

    /**
     * Resource location the payload packet is tagged with; whatever reads the snapshot must listen
     * on the same namespace and path.
     */
    private static final ResourceLocation CHANNEL = new ResourceLocation("territorymap", "main");
    /**
     * RGB colours packed as ints. COLOR_WAR and COLOR_POINT_WAR hold the same value, while the
     * peace colours differ between rectangles and waypoint points.
     */
    private static final int COLOR_PEACE = 0x4488FF;
    private static final int COLOR_WAR = 0xFF4040;
    private static final int COLOR_POINT_PEACE = 0x00AAFF;
    private static final int COLOR_POINT_WAR = 0xFF4040;

    /**
     * Block distances measured on the horizontal plane only. REGION_RANGE filters territory
     * rectangles and the zone, plot and sea layers of unrelated territories; WAYPOINT_RANGE
     * filters territory centre waypoints.
     */
    private static final int REGION_RANGE = 512;
    private static final int WAYPOINT_RANGE = 1024;

    /**
     * Any exception thrown while building or sending is caught and logged, so a failed refresh
     * sends nothing and the player keeps whatever snapshot arrived last.
     */
    public static void refresh(ServerPlayer player) {
        try {
            String world = worldName(player);
            // px and pz are the reference point for every distance check in the two territory
            // loops below.
            double px = player.m_20185_();
            double pz = player.m_20189_();

            JsonObject root = new JsonObject();
            root.addProperty("world", world);

            // The player's war and side id are looked up once; mySide stays null for a player
            // outside any war, which keeps every territory non-hostile below.
            War myWar = WarManager.get().getWarOfPlayer(player.m_20148_());
            String mySide = myWar == null ? null : myWar.sideOf(player.m_20148_().toString());
            JsonArray regions = new JsonArray();
            for (Territory t : TerritoryManager.get().allSorted()) {
                // Territories in other dimensions are skipped by comparing their stored dimension
                // string with the id of the player's current level.
                if (!t.dimension.equals(player.m_9236_().m_46472_().m_135782_().toString())) continue;
                if (t.areas.isEmpty()) continue;

                // The war flag and the colour are decided separately: war becomes true for any
                // territory in state "war" or on any side of the player's war, but only a side
                // different from the player's turns the colour red.
                boolean war = "war".equals(t.warState);
                boolean hostile = false;
                if (myWar != null && myWar.isSideOf(t.name)) {
                    war = true; // 战争参与方的领地一律标记为战争状态
                    String territorySide = myWar.sideIdOf(t.name);
                    // Example: player on side "A", territory on side "B" gives hostile true and
                    // COLOR_WAR; a territory on side "A" keeps COLOR_PEACE while still carrying
                    // war=true. If either side id is null, hostile stays false.
                    hostile = mySide != null && territorySide != null && !territorySide.equals(mySide); // 与玩家敌对阵营的领地显示为战争色
                }
                int color = hostile ? COLOR_WAR : COLOR_PEACE;
                // Resolved once per territory, because the name lookup may go to the profile
                // cache, and reused for each of its areas.
                String owner = ownerName(player, t);

                // Each area is two corner positions, and each one within range becomes its own
                // entry, so a territory with three nearby areas yields three rectangles that share
                // name, owner and colour.
                for (BlockPos[] area : t.areas) {
                    // Centre of the two corners as a double: corners (0,0) and (100,200) give
                    // (50,100); with the reference point at (50,700) the distance is 600, which is
                    // over 512, so the area is left out.
                    double cx = (area[0].m_123341_() + area[1].m_123341_()) / 2.0;
                    double cz = (area[0].m_123343_() + area[1].m_123343_()) / 2.0;
                    double dist = Math.sqrt((cx - px) * (cx - px) + (cz - pz) * (cz - pz));
                    if (dist > REGION_RANGE) continue;

                    JsonObject o = new JsonObject();
                    o.addProperty("name", t.name);
                    o.addProperty("displayName", t.displayName());
                    o.addProperty("regionName", t.regionName == null ? "" : t.regionName);
                    o.addProperty("owner", owner);
                    o.addProperty("x1", area[0].m_123341_());
                    o.addProperty("z1", area[0].m_123343_());
                    o.addProperty("x2", area[1].m_123341_());
                    o.addProperty("z2", area[1].m_123343_());
                    o.addProperty("color", color);
                    o.addProperty("war", war);
                    o.addProperty("type", "territory");
                    // Unlike cx above, this centre uses int division, which truncates toward zero:
                    // corners 0 and 101 give 50 here against 50.5 for cx, and -101 and 0 give -50.
                    o.addProperty("centerX", (area[0].m_123341_() + area[1].m_123341_()) / 2);
                    o.addProperty("centerZ", (area[0].m_123343_() + area[1].m_123343_()) / 2);
                    regions.add(o);
                }
            }
            root.add("regions", regions);

            root.add("zones", allZones(player));
            root.add("plots", allPlots(player));
            root.add("namedRegions", allNamedRegions(player));
            root.add("seaAreas", allSeaAreas(player));
            root.add("enemies", visibleEnemies(player));
            root.add("treasuries", allTreasuries(player));

            JsonArray waypoints = new JsonArray();

            // Second pass over the territories, this time one waypoint per territory at t.center()
            // within WAYPOINT_RANGE, rather than one entry per area.
            for (Territory t : TerritoryManager.get().allSorted()) {
                if (!t.dimension.equals(player.m_9236_().m_46472_().m_135782_().toString())) continue;
                if (t.areas.isEmpty()) continue;
                BlockPos c = t.center();
                double dist = Math.sqrt((c.m_123341_() - px) * (c.m_123341_() - px) + (c.m_123343_() - pz) * (c.m_123343_() - pz));
                if (dist > WAYPOINT_RANGE) continue;

                // Waypoint colour depends only on the stored warState, not on the player's war
                // membership used for the rectangles, so a territory can be red on the map but
                // blue as a point, or the other way round.
                boolean war = "war".equals(t.warState);
                JsonObject o = new JsonObject();
                o.addProperty("name", t.displayName());
                o.addProperty("suffix", ownerName(player, t));
                o.addProperty("x", c.m_123341_());
                o.addProperty("z", c.m_123343_());
                o.addProperty("color", war ? COLOR_POINT_WAR : COLOR_POINT_PEACE);
                o.addProperty("type", "territory");
                waypoints.add(o);
            }

            Drill drill = DrillManager.get().getDrillOfPlayer(player.m_20148_());
            if (drill != null) {
                // Drill markers are added with no distance or dimension filter. The type picks
                // both label and colour, and any type other than "attack" or "defend" falls to the
                // rally label and green.
                for (Drill.DrillMarker m : drill.markers.values()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("name", switch (m.type) {
                        case "attack" -> "进攻";
                        case "defend" -> "防守";
                        default -> "集结";
                    });
                    o.addProperty("suffix", drill.territory);
                    // Casting to int truncates toward zero, so a marker at x = -3.7 is sent as -3,
                    // not -4.
                    o.addProperty("x", (int) m.x);
                    o.addProperty("z", (int) m.z);
                    o.addProperty("color", switch (m.type) {
                        case "attack" -> 0xFF4444;
                        case "defend" -> 0x4488FF;
                        default -> 0x44FF44;
                    });
                    o.addProperty("type", m.type);
                    waypoints.add(o);
                }
            }

            JsonArray warRoutes = new JsonArray();
            // Same lookup as myWar above, repeated for the marker section.
            War markerWar = WarManager.get().getWarOfPlayer(player.m_20148_());
            if (markerWar != null) {
                String markerSide = markerWar.sideOf(player.m_20148_().toString());
                // A player with no side id in the war gets neither war markers nor routes.
                if (markerSide != null) {
                    for (War.WarMarker m : markerWar.markers.values()) {
                        // Only markers whose side equals the player's side are sent, so markers
                        // from other sides are never included.
                        if (!markerSide.equals(m.side)) continue;
                        JsonObject o = new JsonObject();
                        o.addProperty("name", switch (m.type) {
                            case "attack" -> "⚔进攻";
                            case "defend" -> "🛡防守";
                            default -> "📍集结";
                        });
                        o.addProperty("suffix", markerSide);
                        o.addProperty("x", (int) m.x);
                        o.addProperty("z", (int) m.z);
                        o.addProperty("color", switch (m.type) {
                            case "attack" -> 0xFF4444;
                            case "defend" -> 0x4488FF;
                            default -> 0x44FF44;
                        });
                        o.addProperty("type", m.type);
                        waypoints.add(o);

                        // A route entry appears only when the marker has intermediate points; a
                        // marker without them is still sent as a waypoint.
                        if (!m.route.isEmpty()) {
                            JsonObject route = new JsonObject();
                            route.addProperty("id", m.id);
                            route.addProperty("type", m.type);
                            route.addProperty("sender", m.sender == null ? "" : m.sender);
                            route.addProperty("target", m.target == null ? "" : m.target);
                            route.addProperty("color", switch (m.type) {
                                case "attack" -> 0xFF4444;
                                case "defend" -> 0x4488FF;
                                default -> 0x44FF44;
                            });
                            JsonArray pts = new JsonArray();
                            for (War.WarPoint p : m.route) {
                                JsonObject pt = new JsonObject();
                                pt.addProperty("x", (int) p.x);
                                pt.addProperty("z", (int) p.z);
                                pts.add(pt);
                            }
                            // The marker's own position is appended after the route points as the
                            // final point, so a route with two stored points produces three; route
                            // colour follows the same type switch as the marker.
                            JsonObject end = new JsonObject();
                            end.addProperty("x", (int) m.x);
                            end.addProperty("z", (int) m.z);
                            pts.add(end);
                            route.add("points", pts);
                            warRoutes.add(route);
                        }
                    }
                }
            }
            root.add("waypoints", waypoints);
            root.add("warRoutes", warRoutes);

            JsonArray tps = new JsonArray();
            // Teleport waypoints belong to the player, so they carry no dimension filter, and the
            // visible flag is passed through for the receiver to use.
            for (TeleportManager.TpWaypoint w : TeleportManager.get().getWaypoints(player.m_20148_())) {
                JsonObject o = new JsonObject();
                o.addProperty("name", w.name);
                o.addProperty("x", w.x);
                o.addProperty("y", w.y);
                o.addProperty("z", w.z);
                o.addProperty("visible", w.visible);
                tps.add(o);
            }
            root.add("teleports", tps);

            // ── 面板数据 ──
            root.add("status", buildStatus(player));
            // The panel builders below each resolve the player's territory on their own; with no
            // territory most of them return an empty array instead of omitting the key.
            root.add("members", myMembers(player));
            root.add("requests", myNameList(player, "requests"));
            root.add("whitelist", myNameList(player, "whitelist"));
            root.add("allied", myStringList(player, "allied"));
            root.add("territories", allTerritories(player));
            root.add("teams", allTeams(player));
            root.add("tasks", allTasks(player));
            root.add("players", onlinePlayers(player));
            root.add("allies", allAllies(player));
            root.add("diploMembers", diploMembers(player));
            root.add("diploLogs", diploLogs(player));
            root.add("reqIn", reqList(player, true));
            root.add("reqOut", reqList(player, false));
            root.add("peaceTargets", peaceTargets(player));
            root.add("treasuryItems", treasuryItems(player));
            root.add("treasuryChests", treasuryChests(player));
            root.add("treasuryCategories", treasuryCategories(player));
            root.add("treasuryLogs", treasuryLogs(player));
            root.add("warParts", warParts(player));
            root.add("joinableWars", joinableWars(player));
            root.add("voiceRooms", voiceRooms(player));
            root.add("myCalls", myCalls(player));

            // The finished tree is turned into one compact JSON string and written into a new
            // unpooled buffer with the limit 262143, so the whole snapshot travels as a single
            // packet.
            String json = root.toString();
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.m_130072_(json, 262143);
            // The packet is dispatched through player.f_8906_; nothing is queued or retried if
            // this step throws.
            player.f_8906_.m_9829_(new ClientboundCustomPayloadPacket(CHANNEL, buf));
        } catch (Exception e) {
            MiroVex.LOGGER.error("[Map] snapshot failed", e);
        }
    }

    // ── 面板：状态/数据构建 ──

    private static JsonObject buildStatus(ServerPlayer player) {
        // Returns a flat object of flags and numbers for the player's own territory and current
        // activities. Many keys are written in both branches of each null check, so for most keys
        // the receiver need not test for presence.
        JsonObject o = new JsonObject();
        o.addProperty("myName", player.m_7755_().getString());
        Territory t = TerritoryManager.get().getTerritoryOf(player.m_20148_());
        o.addProperty("territory", t != null ? t.name : "");
        // Role is "none" without a territory, "owner" for the owner, "admin" for a member whose
        // MemberInfo role is ADMIN, and otherwise "member", including when getMember returns null.
        String role = "none";
        if (t != null) {
            if (t.isOwner(player.m_20148_())) role = "owner";
            else {
                var m = t.getMember(player.m_20148_());
                role = m != null && m.role == MemberInfo.Role.ADMIN ? "admin" : "member";
            }
        }
        o.addProperty("role", role);
        // isServerOp and canManageRegions further down both come from the same m_20310_(2) call,
        // so they always carry the same value.
        o.addProperty("isServerOp", player.m_20310_(2));
        o.addProperty("canInvite", t != null && t.hasPermission(player.m_20148_(), Permission.INVITE));
        o.addProperty("canKick", t != null && t.hasPermission(player.m_20148_(), Permission.KICK));
        o.addProperty("canManagePerms", t != null && t.hasPermission(player.m_20148_(), Permission.MANAGE_PERMS));
        o.addProperty("canDeclareWar", t != null && t.hasPermission(player.m_20148_(), Permission.DECLARE_WAR));
        o.addProperty("canStartDrill", t != null && t.hasPermission(player.m_20148_(), Permission.START_DRILL));
        o.addProperty("canManageTasks", t != null && t.hasPermission(player.m_20148_(), Permission.MANAGE_TASKS));
        o.addProperty("isOwner", t != null && t.isOwner(player.m_20148_()));
        o.addProperty("maxSize", TerritoryManager.get().getMaxSize());
        // With a territory the limit is the effective one for it; without one the base limit is
        // sent, so the field is never absent.
        o.addProperty("maxMembers", t != null ? TerritoryManager.get().getEffectiveMaxMembers(t) : TerritoryManager.get().getMaxMembers());
        // 建立领地花费（文字）
        o.addProperty("createCost", createCostText());
        // 扩张等级与有效面积上限
        if (t != null) {
            o.addProperty("expansionLevel", t.expansionLevel);
            o.addProperty("effectiveMaxSize", TerritoryManager.get().getEffectiveMaxSize(t));
        } else {
            o.addProperty("expansionLevel", 0);
            // Without a territory the effective size falls back to the base maximum and the level
            // to 0.
            o.addProperty("effectiveMaxSize", TerritoryManager.get().getMaxSize());
        }
        // The expansion cost is a fixed text and is not read from Settings.
        o.addProperty("expandCost", "16 绿宝石 → +3 区块");
        // 演练
        Drill drill = t == null ? null : DrillManager.get().getDrillOfTerritory(t.name);
        if (drill != null) {
            o.addProperty("drillActive", true);
            o.addProperty("drillRole", drill.roleOf(player.m_20148_()));
            o.addProperty("isCommander", drill.commander != null && drill.commander.equals(player.m_20148_()));
            String myTeam = drill.teamNameOf(player.m_20148_());
            o.addProperty("myTeam", myTeam != null ? myTeam : "");
            o.addProperty("drillEndsAt", drill.endTime);
            // The player's own UUID is passed as both arguments of canCommand.
            o.addProperty("canDrillCommand", drill.canCommand(player.m_20148_(), player.m_20148_()));
        } else {
            // The inactive branch writes only drillActive and canDrillCommand, so drillRole,
            // isCommander, myTeam and drillEndsAt are present only while drillActive is true.
            o.addProperty("drillActive", false);
            o.addProperty("canDrillCommand", false);
        }
        // 战争
        War war = t == null ? null : WarManager.get().getWarOf(t.name);
        if (war != null) {
            o.addProperty("warActive", true);
            o.addProperty("warAttacker", war.attacker);
            o.addProperty("warDefender", war.defender);
            o.addProperty("warEndsAt", war.endTime);
            o.addProperty("warAliveAttacker", war.aliveCount(war.attacker));
            o.addProperty("warAliveDefender", war.aliveCount(war.defender));
            String myRole = war.roleOf(player.m_20148_());
            o.addProperty("warRole", myRole == null ? "" : myRole);
            String sideId = war.sideOf(player.m_20148_().toString());
            // The commander lookup needs the player's side id; with no side, isWarCommander is
            // false.
            UUID myCommander = sideId != null ? war.getCommanderOf(sideId) : null;
            o.addProperty("isWarCommander", myCommander != null && myCommander.equals(player.m_20148_()));
            String myTeam = war.teamNameOf(player.m_20148_());
            o.addProperty("warTeam", myTeam != null ? myTeam : "");
            o.addProperty("canWarCommand", war.canCommand(player.m_20148_(), player.m_20148_()));
            int myCapTotal = sideId == null ? 0 : war.capitalTotal(sideId);
            int myCapLeft = sideId == null ? 0 : war.capitalRemaining(sideId);
            int enemyCapTotal = 0;
            int enemyCapLeft = 0;
            double pushMine = 0;   // 我方推进到的最深进度
            double pushEnemy = 0;  // 敌方推进到的最深进度
            // Every side other than the player's adds to the enemy capital counts; if sideId is
            // null, every side is counted as enemy and the player's own counts stay 0.
            for (String s : war.allSides()) {
                if (sideId == null || !s.equals(sideId)) {
                    enemyCapTotal += war.capitalTotal(s);
                    enemyCapLeft += war.capitalRemaining(s);
                }
            }
            // Each capital belonging to the player's side feeds pushEnemy, and every other
            // capital, including one whose side is null, feeds pushMine; each keeps the maximum.
            // Example: mine at 0.3 and another side at 0.7 give pushEnemy 0.3 and pushMine 0.7.
            for (var cs : war.capitalStates.values()) {
                if (sideId != null && cs.side != null && cs.side.equals(sideId)) {
                    pushEnemy = Math.max(pushEnemy, cs.progress); // 我方城被敌推进
                } else {
                    pushMine = Math.max(pushMine, cs.progress);   // 敌方城被我推进
                }
            }
            o.addProperty("warMyCapitalTotal", myCapTotal);
            o.addProperty("warMyCapitalLeft", myCapLeft);
            o.addProperty("warEnemyCapitalTotal", enemyCapTotal);
            o.addProperty("warEnemyCapitalLeft", enemyCapLeft);
            o.addProperty("warMyPush", pushMine);
            o.addProperty("warEnemyPush", pushEnemy);
        } else {
            // warAttacker, warDefender, warEndsAt, the alive counts and the role and team keys are
            // written only while warActive is true, so they must be read only then.
            o.addProperty("warActive", false);
            o.addProperty("canWarCommand", false);
            o.addProperty("warMyCapitalTotal", 0);
            o.addProperty("warMyCapitalLeft", 0);
            o.addProperty("warEnemyCapitalTotal", 0);
            o.addProperty("warEnemyCapitalLeft", 0);
            o.addProperty("warMyPush", 0);
            o.addProperty("warEnemyPush", 0);
        }
        // 外交权限
        boolean isOwner = t != null && t.isOwner(player.m_20148_());
        boolean diplomat = t != null && t.hasPosition(player.m_20148_(), TerritoryPosition.DIPLOMAT);
        boolean foreign = t != null && t.hasPosition(player.m_20148_(), TerritoryPosition.FOREIGN_MINISTER);
        boolean treasurer = t != null && t.hasPosition(player.m_20148_(), TerritoryPosition.TREASURER);
        String authTarget = t == null ? null : t.authorizedDiplomats.get(player.m_20148_());
        o.addProperty("isDiplomat", diplomat);
        o.addProperty("isForeignMinister", foreign);
        o.addProperty("isTreasurer", treasurer);
        // An authorization entry alone is not enough: isAuthorizedDiplomat also needs the DIPLOMAT
        // position, and canDiplo applies the same pair of conditions.
        o.addProperty("isAuthorizedDiplomat", diplomat && authTarget != null);
        o.addProperty("authTarget", authTarget == null ? "" : authTarget);
        o.addProperty("canAppoint", isOwner);
        o.addProperty("canAuthorize", isOwner || foreign);
        boolean canDiplo = t != null && (isOwner || foreign || (diplomat && authTarget != null));
        // Private calls need only membership of a territory, while diplomatic calls need owner,
        // foreign minister, or an authorized diplomat.
        o.addProperty("canCallPrivate", t != null);
        o.addProperty("canCallDiplo", canDiplo);
        // 求和：存在可外交的交战敌方
        boolean canPropose = false;
        // Becomes true at the first enemy name that resolves to an existing territory and for
        // which DiplomacyManager allows this player to conduct diplomacy; peaceTargets applies the
        // same test, so this flag is true exactly when that array is non-empty.
        if (t != null && war != null) {
            for (String e : war.enemiesOf(t.name)) {
                Territory enemy = TerritoryManager.get().findByName(e);
                if (enemy != null && DiplomacyManager.get().canConduct(player.m_20148_(), t, e)) { canPropose = true; break; }
            }
        }
        o.addProperty("canPeacePropose", canPropose);
        // 领地升级
        o.addProperty("level", t != null ? t.level : 0);
        o.addProperty("upgradeMaxLevel", Settings.upgradeMaxLevel());
        o.addProperty("nextUpgradeLevel", t != null ? t.level + 1 : 0);
        // Only the owner may upgrade, and only below Settings.upgradeMaxLevel(); nextUpgradeLevel
        // is sent as level + 1 even at the maximum.
        o.addProperty("canUpgrade", t != null && t.isOwner(player.m_20148_())
                && t.level < Settings.upgradeMaxLevel());
        o.addProperty("upgradeBaseCost", String.join(",", Settings.upgradeCostItems()));
        // 各等级的升级花费
        o.add("upgradeLevelCosts", Settings.upgradeCostByLevelObject());
        o.add("upgradeMaterials", upgradeMaterials(player, t));
        o.addProperty("upgradeCost", nextUpgradeCostText(t));
        o.addProperty("upgradeReward", "面积 +" + Settings.upgradeRewardChunks()
                + " 区块, 成员 +" + Settings.upgradeRewardMembers());
        // 城市
        JsonArray myZones = new JsonArray();
        // The player's own cities are sent without any distance limit or cap, unlike the map zone
        // layer built by allZones.
        if (t != null) for (Territory.Zone z : t.zones) {
            JsonObject zo = new JsonObject();
            zo.addProperty("id", z.id); zo.addProperty("name", z.name);
            zo.addProperty("level", z.level);
            zo.addProperty("x1", z.x1); zo.addProperty("z1", z.z1);
            zo.addProperty("x2", z.x2); zo.addProperty("z2", z.z2);
            myZones.add(zo);
        }
        o.add("myZones", myZones);
        o.addProperty("myRegionName", t == null ? "" : t.displayName());
        if (t != null) {
            BlockPos c = t.center();
            o.addProperty("myCenterX", c.m_123341_());
            o.addProperty("myCenterZ", c.m_123343_());
        } else {
            o.addProperty("myCenterX", 0);
            o.addProperty("myCenterZ", 0);
        }
        o.addProperty("canManageRegions", player.m_20310_(2));
        o.addProperty("canManageSea", t != null && t.isOwner(player.m_20148_()));
        JsonArray mySea = new JsonArray();
        if (t != null) for (Territory.SeaArea sa : t.seaAreas) {
            JsonObject so = new JsonObject();
            so.addProperty("id", sa.id); so.addProperty("name", sa.name);
            so.addProperty("x1", sa.x1); so.addProperty("z1", sa.z1);
            so.addProperty("x2", sa.x2); so.addProperty("z2", sa.z2);
            so.addProperty("centerX", sa.centerX());
            so.addProperty("centerZ", sa.centerZ());
            mySea.add(so);
        }
        o.add("mySeaAreas", mySea);
        o.add("myPlots", myPlots(t));
        o.addProperty("isLandAdmin", t != null && t.hasPosition(player.m_20148_(), TerritoryPosition.LAND_ADMIN));
        o.addProperty("canManagePlots", TerritoryManager.canManagePlots(player, t));
        o.addProperty("plotMaxChunks", Settings.plotMaxChunks());
        // 金库
        Territory.Treasury tres = t != null ? t.treasury : null;
        o.addProperty("treasurySet", tres != null);
        // The treasury centre is sent as a single "x,y,z" string, or empty when none is set.
        o.addProperty("treasuryCenter", tres != null ? tres.cx + "," + tres.cy + "," + tres.cz : "");
        o.addProperty("treasurySize", tres != null ? tres.size : 0);
        o.addProperty("treasuryLevel", tres != null ? tres.level : 0);
        o.addProperty("treasuryUpgradeCost", String.join(", ", Settings.treasuryUpgradeCostItems()));
        o.addProperty("canUseTreasury", t != null && (isOwner || treasurer));
        // Zone management is allowed to the owner or to a holder of MANAGE_PERMS.
        o.addProperty("canManageZones", t != null && (isOwner || t.hasPermission(player.m_20148_(), Permission.MANAGE_PERMS)));
        // 我的领地所在的战争阵营
        String mySideId = t != null && war != null ? war.sideIdOf(t.name) : null;
        o.addProperty("myWarSide", mySideId == null ? "" : mySideId);
        boolean canJoinWar = false;
        if (t != null) {
            // Joining needs no current war for the territory, no warState of any kind (a drill
            // also blocks it), and at least one active war; joinableWars checks the same three
            // conditions, so the flag is true exactly when that list has entries.
            canJoinWar = WarManager.get().getWarOf(t.name) == null
                    && t.warState == null
                    && !WarManager.get().allActiveWars().isEmpty();
        }
        o.addProperty("canJoinWar", canJoinWar);
        o.addProperty("warLevelGap", Settings.warLevelGap());
        o.addProperty("voiceServer", VoiceIntegration.present());
        // 战后谈判
        War negWar = t == null ? null : WarManager.get().getNegotiationOf(t.name);
        // Negotiation details are sent only while the negotiation war reports itself active;
        // otherwise neutral defaults are written so every key is always present.
        boolean negActive = negWar != null && negWar.negotiationActive();
        o.addProperty("negotiationActive", negActive);
        if (negActive) {
            boolean winnerSide = negWar.isWinnerTerritory(t.name);
            o.addProperty("negotiationWinner", winnerSide);
            o.addProperty("negotiationPoints", negWar.pointsOf(t.name));
            o.addProperty("negotiationDeadline", negWar.negotiationDeadline);
            o.addProperty("negotiationWinnerSide", negWar.negotiationWinnerSide == null ? "" : negWar.negotiationWinnerSide);
            o.addProperty("negotiationContribution", negWar.contributionOf(t.name));
            // 目标列表（对面那一边）
            JsonArray nt = new JsonArray();
            JsonArray nzs = new JsonArray();
            // Targets are the other participant territories on the opposite result: if this
            // territory won, only losers are listed, and the reverse. Names that no longer resolve
            // are skipped.
            for (String side : negWar.participantSides.keySet()) {
                Territory other = TerritoryManager.get().findByName(side);
                if (other == null || side.equals(t.name)) continue;
                boolean otherWinner = negWar.isWinnerTerritory(side);
                if (otherWinner == winnerSide) continue; // 只允许对面那边互换
                JsonObject no = new JsonObject();
                no.addProperty("name", side);
                no.addProperty("winner", otherWinner);
                nt.add(no);
                // Zones that may be claimed are listed only for a winning territory, one entry per
                // zone of each losing target, with chunks counted by zoneChunks.
                if (winnerSide) for (Territory.Zone z : other.zones) {
                    JsonObject zo = new JsonObject();
                    zo.addProperty("id", z.id); zo.addProperty("name", z.name);
                    zo.addProperty("territory", other.name);
                    zo.addProperty("level", z.level);
                    zo.addProperty("chunks", zoneChunks(z));
                    int cost = Settings.negotiationZoneCost(z.level);
                    zo.addProperty("cost", cost);
                    // A zone is offered as enabled only when its level has a positive negotiation
                    // cost; a cost of 0 or less still lists it but disabled.
                    zo.addProperty("enabled", cost > 0);
                    nzs.add(zo);
                }
            }
            o.add("negotiationTargets", nt);
            o.add("negotiationZones", nzs);
            // 本领地收到/发出的待处理提议
            JsonArray inP = new JsonArray();
            JsonArray outP = new JsonArray();
            // Only pending proposals that involve this territory are kept; a proposal addressed to
            // it goes to negotiationIn and any other involving it, sent by it, goes to
            // negotiationOut.
            for (War.NegotiationProposal p : negWar.negotiationProposals) {
                if (!p.pending()) continue;
                if (!t.name.equals(p.fromTerritory) && !t.name.equals(p.toTerritory)) continue;
                JsonObject po = proposalJson(negWar, p);
                if (t.name.equals(p.toTerritory)) inP.add(po); else outP.add(po);
            }
            o.add("negotiationIn", inP);
            o.add("negotiationOut", outP);
        } else {
            o.addProperty("negotiationWinner", false);
            o.addProperty("negotiationPoints", 0);
            o.addProperty("negotiationDeadline", 0);
            o.addProperty("negotiationWinnerSide", "");
            o.addProperty("negotiationContribution", 0);
            o.add("negotiationTargets", new JsonArray());
            o.add("negotiationZones", new JsonArray());
            o.add("negotiationIn", new JsonArray());
            o.add("negotiationOut", new JsonArray());
        }
        // 占领认领
        String pendingClaim = t == null ? null : WarManager.get().getPendingClaimFor(t.name);
        o.addProperty("claimOpenFor", pendingClaim != null ? pendingClaim : "");
        o.addProperty("claimDeadline", t == null ? 0 : WarManager.get().getClaimDeadline(t.name));
        return o;
    }

    /**
     * Turns the configured item and scoreboard costs into a readable line, returning the free
     * label when both lists are empty. An entry is reformatted only when splitting on ':' gives
     * exactly two parts: "emerald:16" becomes "16 个 emerald" and "kills:10" becomes "10 分
     * [kills]", while "minecraft:diamond:5" has three parts and is shown as written.
     */
    private static String createCostText() {
        java.util.List<String> items = new java.util.ArrayList<>(TerritoryConfig.CREATE_COST.get());
        java.util.List<String> scores = new java.util.ArrayList<>(TerritoryConfig.CREATE_COST_SCOREBOARD.get());
        if (items.isEmpty() && scores.isEmpty()) return "免费";
        StringBuilder sb = new StringBuilder();
        for (String s : items) {
            // A separator is added before every entry except the first, across both lists, so item
            // and score entries form one comma list.
            if (sb.length() > 0) sb.append(", ");
            String[] p = s.split(":");
            sb.append(p.length == 2 ? p[1] + " 个 " + p[0] : s);
        }
        for (String s : scores) {
            if (sb.length() > 0) sb.append(", ");
            String[] p = s.split(":");
            sb.append(p.length == 2 ? p[1] + " 分 [" + p[0] + "]" : s);
        }
        return sb.toString();
    }

    /**
     * One entry per member of the player's territory; the role is the enum name lower-cased, for
     * example ADMIN becomes "admin", and online is set when the player list finds that UUID.
     */
    private static JsonArray myMembers(ServerPlayer sp) {
        JsonArray arr = new JsonArray();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) return arr;
        for (MemberInfo m : t.members.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", playerName(sp.f_8924_, m.uuid));
            o.addProperty("role", m.role.name().toLowerCase());
            o.addProperty("online", sp.f_8924_.m_6846_().m_11259_(m.uuid) != null);
            arr.add(o);
        }
        return arr;
    }

    /**
     * which picks the set to list; any value other than "requests" or "whitelist" returns an empty
     * array.
     */
    private static JsonArray myNameList(ServerPlayer sp, String which) {
        JsonArray arr = new JsonArray();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) return arr;
        switch (which) {
            case "requests" -> { for (UUID p : t.joinRequests) arr.add(playerName(sp.f_8924_, p)); }
            case "whitelist" -> { for (UUID p : t.whitelist) arr.add(playerName(sp.f_8924_, p)); }
        }
        return arr;
    }

    private static JsonArray myStringList(ServerPlayer sp, String which) {
        JsonArray arr = new JsonArray();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) return arr;
        // Only "allied" is recognised; the allied entries are already territory names and are
        // copied as they are.
        if ("allied".equals(which)) for (String a : t.allied) arr.add(a);
        return arr;
    }

    private static JsonArray allTerritories(ServerPlayer sp) {
        JsonArray arr = new JsonArray();
        TerritoryManager.get().getMaxMembers();
        // Lists every territory in every dimension with no range or count limit, in the order
        // allSorted gives.
        for (Territory t : TerritoryManager.get().allSorted()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", t.name);
            o.addProperty("displayName", t.displayName());
            o.addProperty("owner", ownerName(sp, t));
            o.addProperty("centerX", t.center().m_123341_());
            o.addProperty("centerZ", t.center().m_123343_());
            o.addProperty("members", t.memberCount());
            o.addProperty("maxMembers", TerritoryManager.get().getEffectiveMaxMembers(t));
            // state is "peace" for a null warState, "war" for "war", and "drill" for any other
            // non-null value.
            o.addProperty("state", t.warState != null ? (t.warState.equals("war") ? "war" : "drill") : "peace");
            o.addProperty("dimension", t.dimension);
            o.addProperty("level", t.level);
            arr.add(o);
        }
        return arr;
    }

    /**
     * Drill teams of the player's territory come first, then the war teams of the player's own
     * side; each entry is tagged with its scope so the two kinds can be told apart.
     */
    private static JsonArray allTeams(ServerPlayer sp) {
        JsonArray arr = new JsonArray();
        Territory mine = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        Drill d = mine == null ? null : DrillManager.get().getDrillOfTerritory(mine.name);
        if (d != null) for (Drill.TeamData td : d.teams.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", td.name);
            o.addProperty("leader", td.leader != null ? playerName(sp.f_8924_, td.leader) : "");
            o.addProperty("scope", "drill");
            JsonArray ms = new JsonArray();
            for (UUID u : td.members) ms.add(playerName(sp.f_8924_, u));
            o.add("members", ms);
            arr.add(o);
        }
        // The war is found through the territory's name; a player whose UUID has no side in it
        // gets no war teams.
        War war = mine == null ? null : WarManager.get().getWarOf(mine.name);
        if (war != null) {
            String sideId = war.sideOf(sp.m_20148_().toString());
            if (sideId != null) for (War.WarTeamData td : war.teamsOf(sideId).values()) {
                JsonObject o = new JsonObject();
                o.addProperty("name", td.name);
                o.addProperty("leader", td.leader != null ? playerName(sp.f_8924_, td.leader) : "");
                o.addProperty("scope", "war");
                JsonArray ms = new JsonArray();
                for (UUID u : td.members) ms.add(playerName(sp.f_8924_, u));
                o.add("members", ms);
                arr.add(o);
            }
        }
        return arr;
    }

    private static JsonArray allTasks(ServerPlayer sp) {
        JsonArray arr = new JsonArray();
        java.util.List<Task> tasks = TaskManager.get().list(sp);
        int i = 0;
        for (Task t : tasks) {
            // Only the first 50 tasks in the order TaskManager returns are sent; i is incremented
            // before the comparison, so the 51st iteration breaks.
            if (i++ >= 50) break;
            JsonObject o = new JsonObject();
            o.addProperty("id", t.id);
            o.addProperty("scope", t.scope);
            o.addProperty("territory", t.territory != null ? t.territory : "");
            o.addProperty("title", t.title);
            o.addProperty("type", t.type);
            // Kill tasks report the entity id in the item field; every other type reports the item
            // id.
            o.addProperty("item", t.type.equals("KILL_ENTITY") ? t.entityId : t.itemId);
            o.addProperty("count", t.count);
            o.addProperty("bounty", bountyStr(t));
            o.addProperty("claimed", t.claimed.size());
            o.addProperty("acceptedByMe", t.claimed.contains(sp.m_20148_().toString()));
            o.addProperty("publisher", playerName(sp.f_8924_, t.publisher));
            o.addProperty("manualDone", t.manualDone);
            arr.add(o);
        }
        return arr;
    }

    /**
     * Each ':' in a bounty entry is replaced, so "diamond:3" becomes "diamond x3" and score
     * "kills:10" becomes "kills 分 x10分"; the trailing space is trimmed.
     */
    private static String bountyStr(Task t) {
        StringBuilder sb = new StringBuilder();
        for (String b : t.bountyItems) sb.append(b.replace(":", " x")).append(" ");
        for (String b : t.bountyScore) sb.append(b.replace(":", " 分 x")).append("分 ");
        return sb.toString().trim();
    }

    /**
     * Names of everyone in the server player list, including the requesting player, with no
     * dimension filter.
     */
    private static JsonArray onlinePlayers(ServerPlayer sp) {
        JsonArray arr = new JsonArray();
        for (ServerPlayer p : sp.f_8924_.m_6846_().m_11314_())
            arr.add(p.m_7755_().getString());
        return arr;
    }

    /**
     * Lists other online players in the same dimension who relate to the player, with their
     * position and a role for the map.
     */
    private static JsonArray allAllies(ServerPlayer sp) {
        JsonArray arr = new JsonArray();
        Territory mine = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        Drill drill = DrillManager.get().getDrillOfPlayer(sp.m_20148_());
        War war = WarManager.get().getWarOfPlayer(sp.m_20148_());
        String myDim = sp.m_9236_().m_46472_().m_135782_().toString();
        for (ServerPlayer p : sp.f_8924_.m_6846_().m_11314_()) {
            if (p.m_20148_().equals(sp.m_20148_())) continue;
            if (!p.m_9236_().m_46472_().m_135782_().toString().equals(myDim)) continue;
            String relation = null;
            // Territory membership, then whitelist, then alliance are tried in that order, and
            // only one of these can apply.
            if (mine != null) {
                if (mine.isMember(p.m_20148_())) relation = "territory";
                else if (mine.isWhitelisted(p.m_20148_())) relation = "whitelist";
                else {
                    Territory other = TerritoryManager.get().getTerritoryOf(p.m_20148_());
                    if (other != null && mine.isAllied(other)) relation = "ally";
                }
            }
            // The drill and war checks run afterwards and overwrite any territory relation with
            // "teammate", so a war teammate who is also a territory member is shown as a teammate.
            if (drill != null) {
                if (drill.commander != null && drill.commander.equals(p.m_20148_())) relation = "teammate";
                Drill.TeamData td = drill.teamOf(sp.m_20148_());
                // Drill teammates are found from the requesting player's team, so members of other
                // teams in the same drill are not marked.
                if (td != null && td.contains(p.m_20148_())) relation = "teammate";
            }
            if (war != null) {
                String mySide = war.sideOf(sp.m_20148_().toString());
                String otherSide = war.sideOf(p.m_20148_().toString());
                // A shared side counts only when the requesting player has a side; two players
                // without one are not matched.
                if (mySide != null && mySide.equals(otherSide)) relation = "teammate";
            }
            if (relation == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("name", p.m_7755_().getString());
            o.addProperty("x", p.m_20185_());
            o.addProperty("z", p.m_20189_());
            o.addProperty("relation", relation);
            String role = "member";
            String kind = "territory";
            // War takes precedence over a drill when choosing role and kind; in a drill the
            // commander comes before a team leader, and everyone else keeps "member".
            if (war != null) {
                String r = war.roleKeyOf(p.m_20148_());
                if (r != null) role = r;
                kind = "war";
            } else if (drill != null) {
                if (drill.commander != null && drill.commander.equals(p.m_20148_())) role = "commander";
                else if (drill.teamOf(p.m_20148_()) != null && drill.teamOf(p.m_20148_()).leader != null
                        && drill.teamOf(p.m_20148_()).leader.equals(p.m_20148_())) role = "leader";
                kind = "drill";
            }
            o.addProperty("role", role);
            o.addProperty("kind", kind);
            arr.add(o);
        }
        return arr;
    }

    /**
     * Enemies appear only when the requesting player is in a war, has a side, and is marked TRUE
     * in playerStates; any other state returns an empty array.
     */
    private static JsonArray visibleEnemies(ServerPlayer sp) {
        JsonArray arr = new JsonArray();
        War war = WarManager.get().getWarOfPlayer(sp.m_20148_());
        if (war == null) return arr;
        String mySide = war.sideOf(sp.m_20148_().toString());
        if (mySide == null) return arr;
        if (!Boolean.TRUE.equals(war.playerStates.get(sp.m_20148_().toString()))) return arr;
        String myDim = sp.m_9236_().m_46472_().m_135782_().toString();
        for (ServerPlayer p : sp.f_8924_.m_6846_().m_11314_()) {
            if (p.m_20148_().equals(sp.m_20148_())) continue;
            if (!p.m_9236_().m_46472_().m_135782_().toString().equals(myDim)) continue;
            // Targets must also be TRUE in playerStates, be on a side different from the player's,
            // and share the dimension.
            if (!Boolean.TRUE.equals(war.playerStates.get(p.m_20148_().toString()))) continue;
            String otherSide = war.sideOf(p.m_20148_().toString());
            if (otherSide == null || otherSide.equals(mySide)) continue;
            // A target is shown when any eligible member of the player's side can see it, not only
            // the requesting player.
            if (!seenBySide(sp.f_8924_, war, mySide, p)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("name", p.m_7755_().getString());
            o.addProperty("x", p.m_20185_());
            o.addProperty("z", p.m_20189_());
            o.addProperty("side", otherSide);
            o.addProperty("sideLabel", War.sideDisplay(otherSide));
            String role = war.roleKeyOf(p.m_20148_());
            o.addProperty("role", role == null ? "member" : role);
            arr.add(o);
        }
        return arr;
    }

    /**
     * Returns true at the first viewer on the given side, marked TRUE in playerStates, in the same
     * level, within range, and with a clear line of sight to the target.
     */
    private static boolean seenBySide(MinecraftServer server, War war, String side, ServerPlayer target) {
        // The recon range is raised to at least 1 and squared once, so distances are compared
        // without a square root: a range of 64 gives 4096.
        int range = Math.max(1, Settings.warReconRange());
        double rangeSquared = (double) range * range;
        for (ServerPlayer viewer : server.m_6846_().m_11314_()) {
            if (viewer.m_20148_().equals(target.m_20148_())) continue;
            if (!Boolean.TRUE.equals(war.playerStates.get(viewer.m_20148_().toString()))) continue;
            String s = war.sideOf(viewer.m_20148_().toString());
            if (s == null || !s.equals(side)) continue;
            // Levels are compared by identity, so the viewer and the target must be in the very
            // same level object.
            if (viewer.m_9236_() != target.m_9236_()) continue;
            if (viewer.m_20280_(target) > rangeSquared) continue;
            if (hasLineOfSight(viewer, target)) return true;
        }
        return false;
    }

    /**
     * Casts a ray from one eye position to the other against block collision shapes while ignoring
     * fluids; a MISS result means no block lies in between, so water never blocks sight.
     */
    private static boolean hasLineOfSight(ServerPlayer viewer, ServerPlayer target) {
        Vec3 from = viewer.m_146892_();
        Vec3 to = target.m_146892_();
        HitResult hit = viewer.m_9236_().m_45547_(new ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                viewer));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Zones of the player's own or allied territories are sent whatever the distance; other
     * territories need their centre within REGION_RANGE.
     */
    private static JsonArray allZones(ServerPlayer sp) {
        JsonArray arr = new JsonArray();
        Territory my = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        String dim = sp.m_9236_().m_46472_().m_135782_().toString();
        int limit = 0;
        for (Territory t : TerritoryManager.get().allSorted()) {
            if (!t.dimension.equals(dim)) continue;
            if (t.zones.isEmpty() || t.areas.isEmpty()) continue;
            boolean related = my == t || (my != null && my.isAllied(t));
            if (!related) {
                BlockPos c = t.center();
                double dist = Math.sqrt((c.m_123341_() - sp.m_20185_()) * (c.m_123341_() - sp.m_20185_())
                        + (c.m_123343_() - sp.m_20189_()) * (c.m_123343_() - sp.m_20189_()));
                if (dist > REGION_RANGE) continue;
            }
            for (Territory.Zone z : t.zones) {
                // The cap of 200 covers the whole layer. The break leaves only the inner loop, but
                // limit keeps growing, so once the cap is reached each later territory breaks on
                // its first zone: the next one raises limit to 201 and stops.
                if (limit++ >= 200) break;
                JsonObject o = new JsonObject();
                o.addProperty("id", z.id);
                o.addProperty("name", z.name);
                o.addProperty("territory", t.name);
                o.addProperty("level", z.level);
                o.addProperty("x1", z.x1);
                o.addProperty("z1", z.z1);
                o.addProperty("x2", z.x2);
                o.addProperty("z2", z.z2);
                o.addProperty("color", zoneColor(z.level));
                arr.add(o);
            }
        }
        return arr;
    }

    private static JsonArray allNamedRegions(ServerPlayer sp) {
        JsonArray arr = new JsonArray();
        String dim = sp.m_9236_().m_46472_().m_135782_().toString();
        int limit = 0;
        // Named regions are filtered by dimension only, with no distance limit; limit is counted
        // only after the dimension test, so regions in other dimensions do not use up the 512
        // slots.
        for (NamedRegion r : RegionManager.get().all()) {
            if (!r.dimension.equals(dim)) continue;
            if (limit++ >= 512) break;
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id);
            o.addProperty("name", r.name);
            o.addProperty("type", r.type);
            o.addProperty("typeName", NamedRegion.typeName(r.type));
            o.addProperty("x1", r.x1);
            o.addProperty("z1", r.z1);
            o.addProperty("x2", r.x2);
            o.addProperty("z2", r.z2);
            o.addProperty("centerX", r.centerX());
            o.addProperty("centerZ", r.centerZ());
            o.addProperty("color", NamedRegion.typeColor(r.type));
            arr.add(o);
        }
        return arr;
    }

    /**
     * Same rules as allZones with a cap of 512, except that a territory with sea areas but no land
     * areas is still included.
     */
    private static JsonArray allSeaAreas(ServerPlayer sp) {
        JsonArray arr = new JsonArray();
        Territory my = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        String dim = sp.m_9236_().m_46472_().m_135782_().toString();
        int limit = 0;
        for (Territory t : TerritoryManager.get().allSorted()) {
            if (!t.dimension.equals(dim)) continue;
            if (t.seaAreas.isEmpty()) continue;
            boolean related = my == t || (my != null && my.isAllied(t));
            if (!related) {
                BlockPos c = t.center();
                double dist = Math.sqrt((c.m_123341_() - sp.m_20185_()) * (c.m_123341_() - sp.m_20185_())
                        + (c.m_123343_() - sp.m_20189_()) * (c.m_123343_() - sp.m_20189_()));
                if (dist > REGION_RANGE) continue;
            }
            for (Territory.SeaArea a : t.seaAreas) {
                if (limit++ >= 512) break;
                JsonObject o = new JsonObject();
                o.addProperty("id", a.id);
                o.addProperty("name", a.name);
                o.addProperty("territory", t.name);
                o.addProperty("x1", a.x1);
                o.addProperty("z1", a.z1);
                o.addProperty("x2", a.x2);
                o.addProperty("z2", a.z2);
                o.addProperty("centerX", a.centerX());
                o.addProperty("centerZ", a.centerZ());
                // Every sea area gets the same fixed colour, whichever territory owns it.
                o.addProperty("color", 0x2FA8C8);
                arr.add(o);
            }
        }
        return arr;
    }

    /**
     * Capital and medium zones have their own colours; any other level, including unknown values,
     * gets the default green.
     */
    private static int zoneColor(int level) {
        return switch (level) {
            case Territory.ZONE_CAPITAL -> 0xFFD24A;
            case Territory.ZONE_MEDIUM -> 0xFF9A4A;
            default -> 0x7FD08A;
        };
    }

    /**
     * Ten colours assigned to plot owners by hash, so the same owner gets the same colour in every
     * plot and every refresh.
     */
    private static final int[] PLOT_COLORS = {
            0x5EC8F0, 0x7ED957, 0xFFB84D, 0xE06CFF, 0x4DD0C4,
            0xFF6F91, 0xB6E36B, 0x9C8CFF, 0xF08A5D, 0x6FD3FF
    };

    private static int plotColor(UUID owner) {
        if (owner == null) return 0xCCCCCC;
        // floorMod keeps the index in 0..9 even for negative hashes: a hash of -3 maps to 7, where
        // the plain % operator would give -3 and throw.
        return PLOT_COLORS[Math.floorMod(owner.hashCode(), PLOT_COLORS.length)];
    }

    /**
     * Same related/distance rule as allZones with a cap of 400; plots need both plots and land
     * areas on their territory.
     */
    private static JsonArray allPlots(ServerPlayer sp) {
        JsonArray arr = new JsonArray();
        Territory my = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        String dim = sp.m_9236_().m_46472_().m_135782_().toString();
        int limit = 0;
        for (Territory t : TerritoryManager.get().allSorted()) {
            if (!t.dimension.equals(dim)) continue;
            if (t.plots.isEmpty() || t.areas.isEmpty()) continue;
            boolean related = my == t || (my != null && my.isAllied(t));
            if (!related) {
                BlockPos c = t.center();
                double dist = Math.sqrt((c.m_123341_() - sp.m_20185_()) * (c.m_123341_() - sp.m_20185_())
                        + (c.m_123343_() - sp.m_20189_()) * (c.m_123343_() - sp.m_20189_()));
                if (dist > REGION_RANGE) continue;
            }
            for (Territory.Plot p : t.plots) {
                if (limit++ >= 400) break;
                // The city name is empty when the plot's zone cannot be resolved, and both owner
                // fields fall back to empty strings for unowned plots.
                Territory.Zone z = t.zoneOf(p);
                JsonObject o = new JsonObject();
                o.addProperty("id", p.id);
                o.addProperty("name", p.name);
                o.addProperty("owner", p.ownerName == null ? "" : p.ownerName);
                o.addProperty("ownerUuid", p.owner == null ? "" : p.owner.toString());
                o.addProperty("territory", t.name);
                o.addProperty("zoneId", p.zoneId == null ? "" : p.zoneId);
                o.addProperty("city", z == null ? "" : z.name);
                o.addProperty("x1", p.x1);
                o.addProperty("z1", p.z1);
                o.addProperty("x2", p.x2);
                o.addProperty("z2", p.z2);
                o.addProperty("chunks", p.chunks());
                o.addProperty("color", plotColor(p.owner));
                arr.add(o);
            }
        }
        return arr;
    }

    /**
     * The player's own plots with no dimension filter or count cap, a shorter form of the allPlots
     * entries without territory and owner UUID.
     */
    private static JsonArray myPlots(Territory t) {
        JsonArray arr = new JsonArray();
        if (t == null) return arr;
        for (Territory.Plot p : t.plots) {
            Territory.Zone z = t.zoneOf(p);
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id);
            o.addProperty("name", p.name);
            o.addProperty("owner", p.ownerName == null ? "" : p.ownerName);
            o.addProperty("zoneId", p.zoneId == null ? "" : p.zoneId);
            o.addProperty("city", z == null ? "" : z.name);
            o.addProperty("x1", p.x1);
            o.addProperty("z1", p.z1);
            o.addProperty("x2", p.x2);
            o.addProperty("z2", p.z2);
            o.addProperty("chunks", p.chunks());
            o.addProperty("color", plotColor(p.owner));
            arr.add(o);
        }
        return arr;
    }

    // 当前维度内的友方金库，以及被我方看到的敌方金库
    private static JsonArray allTreasuries(ServerPlayer sp) {
        JsonArray arr = new JsonArray();
        Territory my = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        War war = WarManager.get().getWarOfPlayer(sp.m_20148_());
        String mySide = war == null ? null : war.sideOf(sp.m_20148_().toString());
        String dim = sp.m_9236_().m_46472_().m_135782_().toString();
        for (Territory t : TerritoryManager.get().allSorted()) {
            if (t.treasury == null) continue;
            // Both the territory and its treasury must be in the player's dimension; a null
            // treasury dimension counts as matching.
            if (!t.dimension.equals(dim)
                    || (t.treasury.dimension != null && !t.treasury.dimension.equals(dim))) continue;
            // Friendly means the own territory, an allied one, or a territory on the player's side
            // of the current war.
            boolean ally = my == t || (my != null && my.isAllied(t));
            if (!ally && war != null && mySide != null && war.isSideOf(t.name)) {
                String otherSide = war.sideIdOf(t.name);
                if (otherSide != null && otherSide.equals(mySide)) ally = true;
            }
            // A territory on another side of the war is an enemy; because alliance is checked
            // separately, an allied territory on an enemy side gets both flags and still needs to
            // be sighted.
            boolean enemy = war != null && mySide != null && war.isSideOf(t.name)
                    && !mySide.equals(war.sideIdOf(t.name));
            if (!ally && !enemy) continue;
            // Enemy treasuries are included only when some member of the player's side can see
            // them; friendly ones are always included.
            if (enemy && !seenTreasury(sp.f_8924_, war, mySide, t)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("territory", t.name);
            o.addProperty("x", t.treasury.cx);
            o.addProperty("y", t.treasury.cy);
            o.addProperty("z", t.treasury.cz);
            o.addProperty("friendly", ally);
            o.addProperty("enemy", enemy);
            arr.add(o);
        }
        return arr;
    }

    /**
     * Like seenBySide, but the target is the centre of the treasury block and the viewer's
     * dimension is compared by id string instead of by level identity.
     */
    private static boolean seenTreasury(MinecraftServer server, War war, String side, Territory target) {
        int range = Math.max(1, Settings.warReconRange());
        double rangeSquared = (double) range * range;
        Vec3 pos = new Vec3(
                target.treasury.cx + 0.5, target.treasury.cy + 0.5, target.treasury.cz + 0.5);
        for (ServerPlayer viewer : server.m_6846_().m_11314_()) {
            if (!Boolean.TRUE.equals(war.playerStates.get(viewer.m_20148_().toString()))) continue;
            String s = war.sideOf(viewer.m_20148_().toString());
            if (s == null || !s.equals(side)) continue;
            String dim = target.treasury.dimension != null ? target.treasury.dimension : target.dimension;
            if (!viewer.m_9236_().m_46472_().m_135782_().toString().equals(dim)) continue;
            if (viewer.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_) > rangeSquared) continue;
            Vec3 eye = viewer.m_146892_();
            HitResult hit = viewer.m_9236_().m_45547_(new ClipContext(
                    eye, pos,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    viewer));
            if (hit.m_6662_() == HitResult.Type.MISS) return true;
        }
        return false;
    }

    @SuppressWarnings("unused")
    private static String upgradeCostText(Territory t) {
        if (t == null) return "";
        if (t.level >= Settings.upgradeMaxLevel()) return "已满级 (" + t.level + ")";
        var costs = TerritoryManager.scaleCost(Settings.upgradeCostItems(), t.level);
        StringBuilder sb = new StringBuilder();
        for (String c : costs) {
            if (sb.length() > 0) sb.append(", ");
            String[] p = c.split(":");
            sb.append(p.length == 3 ? p[1] + " x" + p[2] : c);
        }
        return sb.toString();
    }

    /**
     * Returns "MAX (n)" at or above the maximum level; otherwise it formats the cost list for
     * level + 1 as stored, without reformatting the entries.
     */
    private static String nextUpgradeCostText(Territory t) {
        if (t == null) return "";
        if (t.level >= Settings.upgradeMaxLevel()) return "MAX (" + t.level + ")";
        return costText(Settings.upgradeCostForLevel(t.level + 1));
    }

    /**
     * Joins entries with ", " and returns "FREE" for an empty list.
     */
    private static String costText(java.util.List<String> costs) {
        StringBuilder sb = new StringBuilder();
        for (String c : costs) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(c);
        }
        return sb.length() == 0 ? "FREE" : sb.toString();
    }

    /**
     * For each cost entry of the next level, reports the amount needed, the amount in the player's
     * inventory and the amount in the territory treasury. Entries without a usable id or with a
     * count of 0 or less are skipped.
     */
    private static JsonArray upgradeMaterials(ServerPlayer player, Territory t) {
        JsonArray arr = new JsonArray();
        if (t == null) return arr;
        for (String entry : Settings.upgradeCostForLevel(t.level + 1)) {
            String item = costItemId(entry);
            int need = costItemCount(entry);
            if (item == null || need <= 0) continue;
            // An id that fails to parse gives null here and the entry is dropped; an id that
            // parses but names no registered item keeps the entry with an inventory count of 0.
            ResourceLocation rl = ResourceLocation.m_135820_(item);
            if (rl == null) continue;
            Item target = ForgeRegistries.ITEMS.getValue(rl);
            int inv = 0;
            if (target != null) {
                // Counts every slot of the player's inventory and adds up the stack sizes of the
                // matching item, so split stacks are summed.
                for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                    ItemStack st = player.m_150109_().m_8020_(i);
                    if (st.m_41720_() == target) inv += st.m_41613_();
                }
            }
            // The treasury count is asked for only when a treasury is set; otherwise 0 is
            // reported.
            int treasury = t.treasury == null ? 0 : TreasuryManager.get().countItem(player.f_8924_, t, item);
            JsonObject o = new JsonObject();
            o.addProperty("item", item);
            o.addProperty("need", need);
            o.addProperty("inv", inv);
            o.addProperty("treasury", treasury);
            arr.add(o);
        }
        return arr;
    }

    /**
     * Splits at the last colon so a namespaced id keeps its own colon: "minecraft:diamond:5" gives
     * "minecraft:diamond". No colon, or one at position 0, gives null.
     */
    private static String costItemId(String entry) {
        if (entry == null) return null;
        int colon = entry.lastIndexOf(':');
        return colon <= 0 ? null : entry.substring(0, colon);
    }

    /**
     * Parses the text after the last colon, trimmed, so "minecraft:diamond: 5" gives 5; no colon
     * or non-numeric text gives 0, which upgradeMaterials treats as skip.
     */
    private static int costItemCount(String entry) {
        if (entry == null) return 0;
        int colon = entry.lastIndexOf(':');
        if (colon <= 0) return 0;
        try {
            return Integer.parseInt(entry.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Int division per axis plus one: x 0..47 gives 47/16 + 1 = 3 and z 0..15 gives 1, so 3
     * chunks. The result is correct only when x2 >= x1 and z2 >= z1.
     */
    private static int zoneChunks(Territory.Zone z) {
        return ((z.x2 - z.x1) / 16 + 1) * ((z.z2 - z.z1) / 16 + 1);
    }

    private static JsonObject proposalJson(War war, War.NegotiationProposal p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("type", p.type);
        o.addProperty("from", p.fromTerritory);
        o.addProperty("to", p.toTerritory);
        o.addProperty("zoneId", p.zoneId == null ? "" : p.zoneId);
        o.addProperty("item", p.item == null ? "" : p.item);
        o.addProperty("count", p.count);
        o.addProperty("points", p.points);
        o.addProperty("createdAt", p.createdAt);
        String zoneName = "";
        // The zone is looked up in the receiving territory first and then in the sender, so its
        // name resolves whichever side owns it; otherwise zoneName stays empty.
        if (p.zoneId != null) {
            Territory to = TerritoryManager.get().findByName(p.toTerritory);
            Territory.Zone z = to == null ? null : to.findZoneById(p.zoneId);
            if (z == null) {
                Territory from = TerritoryManager.get().findByName(p.fromTerritory);
                z = from == null ? null : from.findZoneById(p.zoneId);
            }
            if (z != null) zoneName = z.name;
        }
        o.addProperty("zoneName", zoneName);
        return o;
    }

    // 本领地有职位或外交授权的成员
    private static JsonArray diploMembers(ServerPlayer sp) {
        JsonArray arr = new JsonArray();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) return arr;
        for (MemberInfo m : t.members.values()) {
            if (m.positions.isEmpty() && !t.authorizedDiplomats.containsKey(m.uuid)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("name", playerName(sp.f_8924_, m.uuid));
            StringBuilder pos = new StringBuilder();
            for (TerritoryPosition p : m.positions) {
                if (pos.length() > 0) pos.append(",");
                pos.append(p.id);
            }
            o.addProperty("positions", pos.toString());
            String at = t.authorizedDiplomats.get(m.uuid);
            o.addProperty("authorized", at != null);
            o.addProperty("authTarget", at == null ? "" : at);
            arr.add(o);
        }
        return arr;
    }

    // 外交日志（最近 15 条）
    private static JsonArray diploLogs(ServerPlayer sp) {
        // Passes the territory name and 15 to recordsFor; each line is the record text prefixed
        // with its type in brackets.
        JsonArray arr = new JsonArray();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) return arr;
        for (DiplomacyManager.Record r : DiplomacyManager.get().recordsFor(t.name, 15)) {
            JsonObject o = new JsonObject();
            o.addProperty("time", r.time);
            o.addProperty("text", "[" + r.type + "] " + r.text);
            arr.add(o);
        }
        return arr;
    }

    // 收件(incoming=true)/发件箱
    private static JsonArray reqList(ServerPlayer sp, boolean incoming) {
        // t may be null here and is passed on as it is to both DiplomacyManager lookups; every
        // returned request is labelled with the same fixed pending status.
        JsonArray arr = new JsonArray();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        for (DiplomacyManager.Request r : incoming
                ? DiplomacyManager.get().incomingFor(t, sp.m_20148_())
                : DiplomacyManager.get().outgoingFor(t, sp.m_20148_())) {
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id);
            o.addProperty("type", r.type);
            o.addProperty("from", r.from);
            o.addProperty("to", r.to);
            o.addProperty("detail", r.detail);
            o.addProperty("status", "待处理");
            arr.add(o);
        }
        return arr;
    }

    // 可提议结束战争的对象（与我方交战的敌方领地）
    private static JsonArray peaceTargets(ServerPlayer sp) {
        // Uses the same enemy and canConduct test as canPeacePropose in buildStatus.
        JsonArray arr = new JsonArray();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) return arr;
        War war = WarManager.get().getWarOf(t.name);
        if (war == null) return arr;
        for (String e : war.enemiesOf(t.name)) {
            Territory enemy = TerritoryManager.get().findByName(e);
            if (enemy != null && DiplomacyManager.get().canConduct(sp.m_20148_(), t, e)) arr.add(e);
        }
        return arr;
    }

    // 金库物品聚合
    private static JsonArray treasuryItems(ServerPlayer sp) {
        // Only the first 60 aggregated items of the view are sent.
        JsonArray arr = new JsonArray();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null || t.treasury == null) return arr;
        var view = TreasuryManager.get().buildView(sp.f_8924_, t);
        int n = 0;
        for (var it : view.items) {
            if (n++ >= 60) break;
            JsonObject o = new JsonObject();
            o.addProperty("item", it.item);
            o.addProperty("count", it.count);
            o.addProperty("category", it.category);
            arr.add(o);
        }
        return arr;
    }

    private static JsonArray treasuryChests(ServerPlayer sp) {
        JsonArray arr = new JsonArray();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null || t.treasury == null) return arr;
        // The view is built again here instead of being shared with treasuryItems, so two views
        // are built per refresh; only the first 80 chests are sent.
        var view = TreasuryManager.get().buildView(sp.f_8924_, t);
        int n = 0;
        for (var c : view.chests) {
            if (n++ >= 80) break;
            JsonObject o = new JsonObject();
            o.addProperty("x", c.x);
            o.addProperty("y", c.y);
            o.addProperty("z", c.z);
            o.addProperty("count", c.count);
            o.addProperty("category", c.category);
            arr.add(o);
        }
        return arr;
    }

    private static JsonArray treasuryCategories(ServerPlayer sp) {
        JsonArray arr = new JsonArray();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null || t.treasury == null) return arr;
        // The LinkedHashSet removes duplicate category names and keeps the order in which they are
        // first met in cats.values().
        for (String c : new java.util.LinkedHashSet<>(t.treasury.cats.values())) arr.add(c);
        return arr;
    }

    // 金库操作日志（最近 15 条）
    private static JsonArray treasuryLogs(ServerPlayer sp) {
        // Each log line is the player followed by the logged text; 15 is passed as the count to
        // logsFor.
        JsonArray arr = new JsonArray();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) return arr;
        for (TreasuryManager.LogEntry le : TreasuryManager.get().logsFor(t.name, 15)) {
            JsonObject o = new JsonObject();
            o.addProperty("time", le.time);
            o.addProperty("text", le.player + " " + le.text);
            arr.add(o);
        }
        return arr;
    }

    // 战争多阵营面板
    private static JsonArray warParts(ServerPlayer sp) {
        // One entry per participant territory in the player's war. push is the deepest progress
        // made against the capitals of any other side, or 0 when the territory has no side id.
        JsonArray arr = new JsonArray();
        War war = WarManager.get().getWarOfPlayer(sp.m_20148_());
        if (war == null) return arr;
        for (String t : war.participantSides.keySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", t);
            String sideId = war.sideIdOf(t);
            o.addProperty("side", sideId == null ? "" : sideId);
            o.addProperty("sideLabel", War.sideDisplay(sideId));
            // The alive count is looked up by territory name, not by side id.
            o.addProperty("alive", war.aliveCount(t));
            int capLeft = sideId == null ? 0 : war.capitalRemaining(sideId);
            int capTotal = sideId == null ? 0 : war.capitalTotal(sideId);
            double enemyDeepest = 0;
            if (sideId != null) {
                for (var cs : war.capitalStates.values()) {
                    if (cs.side != null && !cs.side.equals(sideId)) {
                        enemyDeepest = Math.max(enemyDeepest, cs.progress);
                    }
                }
            }
            o.addProperty("capitalLeft", capLeft);
            o.addProperty("capitalTotal", capTotal);
            o.addProperty("push", enemyDeepest);
            o.addProperty("color", War.sideColor(sideId));
            arr.add(o);
        }
        return arr;
    }

    private static JsonArray joinableWars(ServerPlayer sp) {
        JsonArray arr = new JsonArray();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        // Returns nothing when the player cannot join a war, using the same three conditions as
        // canJoinWar; otherwise each active war is keyed "attacker|defender".
        if (t == null || WarManager.get().getWarOf(t.name) != null || t.warState != null) return arr;
        for (War w : WarManager.get().allActiveWars()) {
            JsonObject o = new JsonObject();
            o.addProperty("key", w.attacker + "|" + w.defender);
            o.addProperty("label", w.attacker + " vs " + w.defender);
            arr.add(o);
        }
        return arr;
    }

    private static JsonArray voiceRooms(ServerPlayer sp) {
        JsonArray arr = new JsonArray();
        for (VoiceIntegration.RoomInfo r : VoiceIntegration.describeRoomsFor(sp.m_20148_())) {
            JsonObject o = new JsonObject();
            // The room label is used both as key and as label.
            o.addProperty("key", r.label);
            o.addProperty("label", r.label);
            o.addProperty("canSpeak", r.canSpeak);
            arr.add(o);
        }
        return arr;
    }

    private static JsonArray myCalls(ServerPlayer sp) {
        JsonArray arr = new JsonArray();
        for (DiplomacyManager.Call c : DiplomacyManager.get().callsOf(sp.m_20148_())) {
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("type", c.type);
            o.addProperty("label", c.label);
            arr.add(o);
        }
        return arr;
    }

    private static String ownerName(ServerPlayer sp, Territory t) {
        return playerName(sp.f_8924_, t.owner);
    }

    /**
     * Tries the online player first, then the profile cache when the server has one, and at last
     * falls back to the first 8 characters of the UUID string, for example "123e4567" from
     * "123e4567-e89b-…".
     */
    private static String playerName(MinecraftServer server, UUID uuid) {
        ServerPlayer sp = server.m_6846_().m_11259_(uuid);
        if (sp != null) return sp.m_7755_().getString();
        if (server.m_129927_() != null) {
            Optional<GameProfile> gp = server.m_129927_().m_11002_(uuid);
            if (gp.isPresent()) return gp.get().getName();
        }
        return uuid.toString().substring(0, 8);
    }

    /**
     * The three built-in dimensions are shortened to "overworld", "nether" and "end"; any other
     * dimension id is sent in full.
     */
    private static String worldName(ServerPlayer sp) {
        String dim = sp.m_9236_().m_46472_().m_135782_().toString();
        return switch (dim) {
            case "minecraft:overworld" -> "overworld";
            case "minecraft:the_nether" -> "nether";
            case "minecraft:the_end" -> "end";
            default -> dim;
        };
    }
}
