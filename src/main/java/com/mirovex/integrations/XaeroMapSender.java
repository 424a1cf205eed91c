/*
 * Pushes territory region highlights, territory waypoints and per-player drill and war markers to
 * Xaero's world map and minimap clients as pipe-separated text commands in custom payload packets.
 * tick counts calls and runs refreshAll on every 100th, which refreshes each online player:
 * MapSnapshotSender first, then highlights, territory waypoints, drill markers and war markers.
 * Highlights are diffed per player against lastHighlights so areas that leave range or change
 * colour get a remove command; waypoints are simply re-sent on each refresh. Errors in one
 * player's refresh are caught inside refresh, so the loop still reaches the others.
 */
package com.mirovex.integrations;

import com.mojang.authlib.GameProfile;
import com.mirovex.data.Drill;
import com.mirovex.data.DrillManager;
import com.mirovex.data.Territory;
import com.mirovex.data.TerritoryManager;
import com.mirovex.data.War;
import com.mirovex.data.WarManager;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;

/**
 * 通过 CustomPayload 向 Xaero 的 Map / MiniMap 推送领地标记、区域高亮和队伍标记.
 * 每 100 tick 刷新所有在线玩家.
 */
public final class XaeroMapSender {

    private XaeroMapSender() {}

    /**
     * Highlights and world map waypoints go to WORLD_MAP, minimap waypoints to MINIMAP, each as
     * one command string.
     */
    private static final ResourceLocation WORLD_MAP = new ResourceLocation("xaeroworldmap", "main");
    private static final ResourceLocation MINIMAP  = new ResourceLocation("xaerominimap", "main");

    /* ===== 颜色常量 (RGB int, 给 Xaero 用) ===== */
    private static final int COLOR_PEACE   = 0x4488FF;  // 蓝
    private static final int COLOR_WAR     = 0xFF4040;  // 红
    private static final int COLOR_POINT_PEACE = 0x00AAFF;  // 领地中心标记: 和平
    private static final int COLOR_POINT_WAR   = 0xFF4040;  // 领地中心标记: 战争
    private static final int COLOR_ATTACK  = 0xFF4444;  // 亮红
    private static final int COLOR_DEFEND  = 0x4488FF;  // 蓝 (与和平同色)
    private static final int COLOR_RALLY   = 0x44FF44;  // 绿

    /** 高亮范围: 服务端只给玩家周围 N 方块内的区域发高亮. */
    private static final int HIGHLIGHT_RANGE = 512;
    /** Waypoint 范围: 服务端只给玩家周围 N 方块内的标记发 waypoint. */
    private static final int WAYPOINT_RANGE = 1024;

    /** 缓存: 每个玩家当前已发送的高亮 (用于撤销) */
    private static final Map<UUID, Set<String>> lastHighlights = new HashMap<>();

    /* ===== 公共 API ===== */

    private static int tickCounter = 0;

    /** 每 5 秒刷新所有在线玩家 */
    public static void tick(MinecraftServer server) {
        tickCounter++;
        if (tickCounter % 100 != 0) return; // 5秒
        refreshAll(server);
    }

    /**
     * The outer catch only sees errors from reading the player list, since refresh catches its own
     * exceptions.
     */
    public static void refreshAll(MinecraftServer server) {
        try {
            for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
                refresh(sp);
            }
        } catch (Exception ignored) {}
    }

    public static void refresh(ServerPlayer sp) {
        try {
            // 先让 MapSnapshotSender 刷新, 再发送高亮和各类标记.
            MapSnapshotSender.refresh(sp);
            // All steps share one try, so an exception in one skips the rest for this player until
            // the next refresh.
            sendTerritoryHighlights(sp);
            sendTerritoryWaypoints(sp);
            sendDrillMarkers(sp);
            sendWarMarkers(sp);
        } catch (Exception ignored) {}
    }

    /* ===== 内部实现 ===== */

    private static void sendTerritoryHighlights(ServerPlayer sp) {
        // dim is the short name written into payloads, while the filter below compares t.dimension
        // with the full id, such as minecraft:the_nether rather than nether.
        String dim = worldName(sp);
        UUID pid = sp.getUUID();
        double px = sp.getX(), pz = sp.getZ();

        Set<String> next = new HashSet<>();
        // 收集周围领地的边界区域
        StringBuilder sb = new StringBuilder();
        sb.append("addregionhighlightmulti");
        int count = 0;
        for (Territory t : TerritoryManager.get().allSorted()) {
            if (!t.dimension.equals(sp.level().dimension().location().toString())) continue;
            if (t.areas.isEmpty()) continue;

            // Colour is part of the key, so when war state flips the old key drops out of next and
            // is removed while the new colour is added.
            int color = "war".equals(t.warState) ? COLOR_WAR : COLOR_PEACE;
            for (BlockPos[] a : t.areas) {
                String key = a[0].getX() + "," + a[0].getZ() + "," + a[1].getX() + "," + a[1].getZ() + "," + color + "," + dim;
                // 只在范围内
                double cx = (a[0].getX() + a[1].getX()) / 2.0;
                double cz = (a[0].getZ() + a[1].getZ()) / 2.0;
                // Range is measured from the area centre, not its nearest edge: corners (0,0) and
                // (2000,0) give centre (1000,0), so a player at (0,0) is 1000 away and gets no
                // highlight while standing on the area.
                if (Math.sqrt((cx-px)*(cx-px) + (cz-pz)*(cz-pz)) > HIGHLIGHT_RANGE) continue;
                next.add(key);
                sb.append("|").append(a[0].getX())
                       .append("|").append(a[0].getZ())
                       .append("|").append(a[1].getX())
                       .append("|").append(a[1].getZ())
                       .append("|").append(color)
                       .append("|").append(dim);
                count++;
            }
        }

        // 计算需要撤销的
        Set<String> prev = lastHighlights.get(pid);
        // With no cached set, as on a player's first refresh, there is nothing to remove.
        if (prev != null) {
            Set<String> removed = new HashSet<>(prev);
            removed.removeAll(next);
            if (!removed.isEmpty()) {
                StringBuilder rm = new StringBuilder();
                rm.append("removeregionhighlightmulti|").append(removed.size());
                for (String k : removed) {
                    // Key parts are x1,z1,x2,z2,color,dim. The four coordinates and the
                    // dimension the highlight was sent in go into the remove command.
                    String[] p = k.split(",");
                    rm.append("|").append(p[0]).append("|").append(p[1])
                       .append("|").append(p[2]).append("|").append(p[3])
                       .append("|").append(p[5]);
                }
                send(sp, WORLD_MAP, rm.toString());
            }
        }
        // The cache is replaced on every call, even with an empty set, so the next call diffs
        // against exactly what this one considered shown.
        lastHighlights.put(pid, next);

        // 发送新的
        if (count > 0) {
            // The count is only known after the loop, so it is inserted right after the command
            // name; two areas give addregionhighlightmulti|2 followed by six fields per area.
            sb.insert("addregionhighlightmulti".length(), "|" + count);
            send(sp, WORLD_MAP, sb.toString());
        }
    }

    private static void sendTerritoryWaypoints(ServerPlayer sp) {
        String dim = worldName(sp);
        double px = sp.getX(), pz = sp.getZ();

        for (Territory t : TerritoryManager.get().allSorted()) {
            if (!t.dimension.equals(sp.level().dimension().location().toString())) continue;
            if (t.areas.isEmpty()) continue;
            BlockPos c = t.center();
            // Waypoints use the territory centre and a range twice the highlight range, so a
            // waypoint can show without its highlight.
            if (Math.sqrt((c.getX()-px)*(c.getX()-px) + (c.getZ()-pz)*(c.getZ()-pz)) > WAYPOINT_RANGE) continue;

            int color = "war".equals(t.warState) ? COLOR_POINT_WAR : COLOR_POINT_PEACE;
            // Both channels get the same fields: name, x, z, colour, owner name, short dimension
            // and a constant 0.
            String owner = ownerName(sp, t);

            // 世界地图 waypoint
            send(sp, WORLD_MAP, "addmapwaypoint|" + t.name + "|" + c.getX() + "|" + c.getZ()
                + "|" + color + "|" + owner + "|" + dim + "|0");
            // 小地图 waypoint
            send(sp, MINIMAP, "addwaypoint|" + t.name + "|" + c.getX() + "|" + c.getZ()
                + "|" + color + "|" + owner + "|" + dim + "|0");
        }
    }

    private static void sendDrillMarkers(ServerPlayer sp) {
        Drill d = DrillManager.get().getDrillOfPlayer(sp.getUUID());
        if (d == null) return;

        // Markers carry only x and z and are tagged with the viewer's current dimension.
        String dim = worldName(sp);
        for (Drill.DrillMarker m : d.markers.values()) {
            // Any type other than attack or defend falls back to the rally label and colour.
            String name = switch (m.type) {
                case "attack" -> "进攻";
                case "defend" -> "防守";
                default -> "集结";
            };
            int waypointColor = switch (m.type) {
                case "attack" -> COLOR_ATTACK;
                case "defend" -> COLOR_DEFEND;
                default -> COLOR_RALLY;
            };
            // The int cast truncates toward zero, so a marker at x = -3.7 is sent as -3.
            send(sp, WORLD_MAP, "addmapwaypoint|" + name + "|" + (int) m.x + "|" + (int) m.z
                + "|" + waypointColor + "|" + d.territory + "|" + dim + "|0");
            send(sp, MINIMAP,  "addwaypoint|" + name + "|" + (int) m.x + "|" + (int) m.z
                + "|" + waypointColor + "|" + d.territory + "|" + dim + "|0");
        }
    }

    private static void sendWarMarkers(ServerPlayer sp) {
        War w = WarManager.get().getWarOfPlayer(sp.getUUID());
        if (w == null) return;
        String dim = worldName(sp);
        // Side is looked up by the UUID string; a player in the war but on no side gets no
        // markers.
        String side = w.sideOf(sp.getUUID().toString());
        if (side == null) return;

        for (War.WarMarker m : w.markers.values()) {
            // Only markers placed for the player's own side are sent.
            if (!side.equals(m.side)) continue;
            String name = switch (m.type) {
                case "attack" -> "\u2694\u8fdb\u653b";
                case "defend" -> "\ud83d\udee1\u9632\u5b88";
                default -> "\ud83d\udccd\u96c6\u7ed3";
            };
            int waypointColor = switch (m.type) {
                case "attack" -> COLOR_ATTACK;
                case "defend" -> COLOR_DEFEND;
                default -> COLOR_RALLY;
            };
            String sideName = War.sideDisplay(side);
            send(sp, WORLD_MAP, "addmapwaypoint|" + name + "|" + (int) m.x + "|" + (int) m.z
                + "|" + waypointColor + "|" + sideName + "|" + dim + "|0");
            send(sp, MINIMAP,  "addwaypoint|" + name + "|" + (int) m.x + "|" + (int) m.z
                + "|" + waypointColor + "|" + sideName + "|" + dim + "|0");
        }
    }

    /* ===== 工具 ===== */

    private static String worldName(ServerPlayer sp) {
        // 原版维度转成简短名: "overworld", "nether", "end"
        String id = sp.level().dimension().location().toString();
        // Vanilla dimensions get short names; any other id is returned unchanged.
        return switch (id) {
            case "minecraft:overworld" -> "overworld";
            case "minecraft:the_nether" -> "nether";
            case "minecraft:the_end" -> "end";
            default -> id;
        };
    }

    private static void send(ServerPlayer sp, ResourceLocation channel, String payload) {
        // Each packet gets a new buffer holding only the payload as a length-prefixed UTF string.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeUtf(payload);
        sp.connection.send(new ClientboundCustomPayloadPacket(channel, buf));
    }

    private static String ownerName(ServerPlayer viewer, Territory t) {
        // Tries the online player, then the server profile cache, then the first eight characters
        // of the owner UUID, e.g. 123e4567 for 123e4567-e89b-12d3-a456-426614174000.
        ServerPlayer owner = viewer.server.getPlayerList().getPlayer(t.owner);
        if (owner != null) return owner.getName().getString();
        GameProfileCache cache = viewer.server.getProfileCache();
        if (cache != null) {
            Optional<GameProfile> gp = cache.get(t.owner);
            if (gp.isPresent()) return gp.get().getName();
        }
        return t.owner.toString().substring(0, 8);
    }
}
