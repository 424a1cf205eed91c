/*
 * Holds one territory: its cuboid areas, member, invite and alliance sets, an optional treasury
 * cube, and nested zoning data. That zoning data is made of rectangular zones, owned plots and sea
 * areas, all in x/z block coordinates. Rectangles normalise their corners in setRect, and every
 * containment and overlap test is inclusive on both edges. Lookups scan lists in order and return
 * the first match. The exception is zoneAt, which prefers the smallest zone. Permission checks go
 * through the MemberInfo stored per member.
 */
package com.mirovex.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * name is the internal key that other territories keep in allied; a rename updates their lists.
 */
public class Territory {
    public String name;       // 内部键
    public String regionName = ""; // 展示用领地名, 空则回退 name
    public UUID owner;
    public String dimension;
    /**
     * Each entry is a {lower corner, upper corner} pair. contains, containsRect and intersects
     * read element 0 as the minimum on each axis, so callers must pass ordered corners.
     */
    public final List<BlockPos[]> areas = new ArrayList<>();
    public long createdAt;
    public int expansionLevel;
    public int level = 1;
    public final Map<UUID, String> authorizedDiplomats = new HashMap<>();
    public Treasury treasury;

    // 区划方案
    public final List<Zone> zones = new ArrayList<>();
    public final List<Plot> plots = new ArrayList<>();
    public final List<SeaArea> seaAreas = new ArrayList<>();

    // 分区等级常量（数字越小越高级，1=首都）
    public static final int ZONE_CAPITAL = 1;
    /**
     * Lower numbers mean higher rank: 1 is the capital, 3 a small city.
     */
    public static final int ZONE_MEDIUM = 2;
    public static final int ZONE_SMALL = 3;

    /** 动态：战争状态 */
    public transient String warState;

    /**
     * 分区 (首都 / 中型城市 / 小型城市), 矩形区域。
     */
    public static class Zone {
        public String id;            // 内部键
        public String name;          // 展示名
        public int level;            // 1=首都 2=中型城市 3=小型城市
        public int x1, z1, x2, z2;   // 包围盒(规范化)

        public Zone() {}
        public Zone(String id, String name, int level, int xa, int za, int xb, int zb) {
            this.id = id; this.name = name; this.level = level; setRect(xa, za, xb, zb);
        }
        public void setRect(int xa, int za, int xb, int zb) {
            // Normalises the corners: setRect(10,5,2,8) gives x1=2, z1=5, x2=10, z2=8.
            x1 = Math.min(xa, xb); z1 = Math.min(za, zb); x2 = Math.max(xa, xb); z2 = Math.max(za, zb);
        }
        /**
         * Inclusive on all four edges.
         */
        public boolean contains(int x, int z) { return x >= x1 && x <= x2 && z >= z1 && z <= z2; }
        public boolean containsRect(int xa, int za, int xb, int zb) {
            // Unlike setRect, this does not normalise, so the caller must pass xa<=xb and za<=zb.
            return xa >= x1 && xb <= x2 && za >= z1 && zb <= z2;
        }
        /**
         * Block counts are inclusive: x1=2 and x2=10 give 9.
         */
        public int sizeX() { return x2 - x1 + 1; }
        public int sizeZ() { return z2 - z1 + 1; }
        public static String levelName(int l) {
            // Any level other than 1 or 2, including 0 or negatives, is named a small city.
            switch (l) {
                case ZONE_CAPITAL: return "首都";
                case ZONE_MEDIUM: return "中型城市";
                default: return "小型城市";
            }
        }
    }

    /**
     * 地块: 矩形区域, 每块地块有一个归属玩家。坐标均为方块坐标(x/z)。
     */
    public static class Plot {
        public String id;            // 内部键
        public String name;          // 地块名
        public UUID owner;           // 当前归属
        public String ownerName = ""; // 归属者展示名快照
        public String zoneId = "";   // 所在分区
        public int x1, z1, x2, z2;   // 包围盒(规范化)
        public long createdAt;
        public UUID grantedBy;       // 由谁指定
        public String grantedByName = "";

        public Plot() {}
        public Plot(String id, String name, UUID owner, String ownerName, String zoneId,
                    int xa, int za, int xb, int zb) {
            this.id = id; this.name = name; this.owner = owner;
            // A null owner name or zone id is stored as "" so later string use does not need null
            // checks.
            this.ownerName = ownerName == null ? "" : ownerName;
            this.zoneId = zoneId == null ? "" : zoneId;
            this.createdAt = System.currentTimeMillis(); setRect(xa, za, xb, zb);
        }
        public void setRect(int xa, int za, int xb, int zb) {
            x1 = Math.min(xa, xb); z1 = Math.min(za, zb); x2 = Math.max(xa, xb); z2 = Math.max(za, zb);
        }
        public boolean contains(int x, int z) { return x >= x1 && x <= x2 && z >= z1 && z <= z2; }
        public boolean overlaps(int xa, int za, int xb, int zb) {
            // Rectangles that only share an edge count as overlapping. The arguments must already
            // be ordered.
            return xa <= x2 && xb >= x1 && za <= z2 && zb >= z1;
        }
        public int sizeX() { return x2 - x1 + 1; }
        public int sizeZ() { return z2 - z1 + 1; }
        /** 占用区块数估算(按16×16区块) */
        public int chunks() {
            // Counts 16-block steps from x1, not real chunk borders. x1=0 and x2=31 give 2 per
            // axis, but x1=15 and x2=16 give 1 even though they span two chunks.
            return ((x2 - x1) / 16 + 1) * ((z2 - z1) / 16 + 1);
        }
    }

    // 海域分区: 领地内的海域自定义矩形区域, 坐标均为(x/z)。
    public static class SeaArea {
        public String id;        // 内部键
        public String name;
        public int x1, z1, x2, z2;  // 包围盒(规范化)
        public long createdAt;

        public SeaArea() {}
        public SeaArea(String id, String name, int xa, int za, int xb, int zb) {
            this.id = id; this.name = name;
            this.createdAt = System.currentTimeMillis(); setRect(xa, za, xb, zb);
        }
        public void setRect(int xa, int za, int xb, int zb) {
            x1 = Math.min(xa, xb); z1 = Math.min(za, zb); x2 = Math.max(xa, xb); z2 = Math.max(za, zb);
        }
        public boolean contains(int x, int z) { return x >= x1 && x <= x2 && z >= z1 && z <= z2; }
        public boolean overlaps(int xa, int za, int xb, int zb) {
            return xa <= x2 && xb >= x1 && za <= z2 && zb >= z1;
        }
        public int sizeX() { return x2 - x1 + 1; }
        public int sizeZ() { return z2 - z1 + 1; }
        /**
         * Integer division truncates toward zero: x1=-5 and x2=0 give -2.
         */
        public int centerX() { return (x1 + x2) / 2; }
        public int centerZ() { return (z1 + z2) / 2; }
    }

    public SeaArea findSeaAreaById(String id) {
        if (id == null) return null;
        // Ids match exactly, while the ByName lookups ignore case. Either way the first match in
        // list order is returned.
        for (SeaArea s : seaAreas) if (id.equals(s.id)) return s;
        return null;
    }
    public SeaArea findSeaAreaByName(String name) {
        if (name == null) return null;
        for (SeaArea s : seaAreas) if (name.equalsIgnoreCase(s.name)) return s;
        return null;
    }
    public SeaArea seaAreaAt(int x, int z) {
        // If sea areas overlap, the one earlier in the list wins.
        for (SeaArea s : seaAreas) if (s.contains(x, z)) return s;
        return null;
    }
    /** 与指定矩形重叠的其它海域(排除自身) */
    public SeaArea overlappingSeaArea(int xa, int za, int xb, int zb, SeaArea exclude) {
        for (SeaArea s : seaAreas) {
            // The exclusion compares by identity, so an edit can test its own new rectangle
            // without hitting itself. Passing null checks all sea areas.
            if (s == exclude) continue;
            if (s.overlaps(xa, za, xb, zb)) return s;
        }
        return null;
    }

    public Plot findPlotById(String id) {
        if (id == null) return null;
        for (Plot p : plots) if (id.equals(p.id)) return p;
        return null;
    }
    public Plot findPlotByName(String name) {
        if (name == null) return null;
        for (Plot p : plots) if (name.equalsIgnoreCase(p.name)) return p;
        return null;
    }
    public Plot plotAt(int x, int z) {
        for (Plot p : plots) if (p.contains(x, z)) return p;
        return null;
    }
    public List<Plot> plotsOf(UUID owner) {
        List<Plot> out = new ArrayList<>();
        // Plots with a null owner never match, even when owner is null.
        for (Plot p : plots) if (p.owner != null && p.owner.equals(owner)) out.add(p);
        return out;
    }
    /** 与指定矩形重叠的其它地块(排除自身) */
    public Plot overlappingPlot(int xa, int za, int xb, int zb, Plot exclude) {
        for (Plot p : plots) {
            if (p == exclude) continue;
            if (p.overlaps(xa, za, xb, zb)) return p;
        }
        return null;
    }

    /** 包含该点的分区中面积最小者 */
    public Zone zoneAt(int x, int z) {
        Zone best = null;
        // Uses a strict < test, so among zones of equal area the first in the list wins.
        long bestArea = Long.MAX_VALUE;
        for (Zone zn : zones) {
            if (!zn.contains(x, z)) continue;
            // Computed in long so that large zones cannot overflow int when multiplied.
            long area = (long) zn.sizeX() * zn.sizeZ();
            if (area < bestArea) { best = zn; bestArea = area; }
        }
        return best;
    }
    /** 地块所属分区 */
    public Zone zoneOf(Plot p) {
        return p == null ? null : findZoneById(p.zoneId);
    }
    public Zone findZoneById(String id) {
        if (id == null) return null;
        for (Zone z : zones) if (id.equals(z.id)) return z;
        return null;
    }
    public Zone findZoneByName(String name) {
        if (name == null) return null;
        for (Zone z : zones) if (name.equalsIgnoreCase(z.name)) return z;
        return null;
    }
    public Zone getCapital() {
        // Returns only the first zone of level 1 if several exist.
        for (Zone z : zones) if (z.level == ZONE_CAPITAL) return z;
        return null;
    }

    public static class Treasury {
        public String dimension;
        public int cx, cy, cz;   // 中心座标
        public int size;          // 立方体边长
        public int level = 1;     // 当前等级
        public final Map<String, String> cats = new HashMap<>();
        /**
         * Centres the cube on cx/cy/cz. With size 5 and cx 10, x runs from 8 to 12; with an even
         * size 4, it runs from 8 to 11, one block further below the centre than above.
         */
        public BlockPos min() { return new BlockPos(cx - size / 2, cy - size / 2, cz - size / 2); }
        public BlockPos max() { BlockPos mn = min(); return new BlockPos(mn.m_123341_()+size-1, mn.m_123342_()+size-1, mn.m_123343_()+size-1); }
        public boolean contains(BlockPos p) {
            BlockPos mn = min(), mx = max();
            return p.m_123341_() >= mn.m_123341_() && p.m_123341_() <= mx.m_123341_()
                && p.m_123342_() >= mn.m_123342_() && p.m_123342_() <= mx.m_123342_()
                && p.m_123343_() >= mn.m_123343_() && p.m_123343_() <= mx.m_123343_();
        }
    }

    public Territory(String name, UUID owner, String dimension, BlockPos min, BlockPos max) {
        this.name = name; this.owner = owner; this.dimension = dimension;
        this.createdAt = System.currentTimeMillis();
        areas.add(new BlockPos[]{ min, max });
    }

    // 无初始区域
    public Territory(String name, UUID owner, String dimension) {
        this.name = name; this.owner = owner; this.dimension = dimension;
        this.createdAt = System.currentTimeMillis();
    }

    public void addArea(BlockPos min, BlockPos max) {
        areas.add(new BlockPos[]{ min, max });
    }

    // ===== 边界 =====
    public BlockPos min() {
        int mx = Integer.MAX_VALUE, my = Integer.MAX_VALUE, mz = Integer.MAX_VALUE;
        // Bounding-box minimum over all areas' lower corners. With no areas, each axis stays
        // Integer.MAX_VALUE, and max() likewise returns Integer.MIN_VALUE.
        for (BlockPos[] a : areas) { mx = Math.min(mx, a[0].m_123341_()); my = Math.min(my, a[0].m_123342_()); mz = Math.min(mz, a[0].m_123343_()); }
        return new BlockPos(mx, my, mz);
    }

    public BlockPos max() {
        int Mx = Integer.MIN_VALUE, My = Integer.MIN_VALUE, Mz = Integer.MIN_VALUE;
        for (BlockPos[] a : areas) { Mx = Math.max(Mx, a[1].m_123341_()); My = Math.max(My, a[1].m_123342_()); Mz = Math.max(Mz, a[1].m_123343_()); }
        return new BlockPos(Mx, My, Mz);
    }

    /**
     * Centre of the bounding box, truncated toward zero on each axis.
     */
    public BlockPos center() { BlockPos mn = min(), mx = max(); return new BlockPos((mn.m_123341_()+mx.m_123341_())/2, (mn.m_123342_()+mx.m_123342_())/2, (mn.m_123343_()+mx.m_123343_())/2); }

    /** 展示用领地名: 有 regionName 用之, 否则回退内部键 */
    public String displayName() { return (regionName != null && !regionName.isBlank()) ? regionName : name; }

    /**
     * Measures the bounding box, which includes gaps between separate areas.
     */
    public int sizeX() { return max().m_123341_() - min().m_123341_() + 1; }
    public int sizeZ() { return max().m_123343_() - min().m_123343_() + 1; }

    public boolean contains(BlockPos p) {
        for (BlockPos[] a : areas) {
            // A point counts if it lies inside any one area, inclusive on all six faces.
            if (p.m_123341_() >= a[0].m_123341_() && p.m_123341_() <= a[1].m_123341_() &&
                p.m_123342_() >= a[0].m_123342_() && p.m_123342_() <= a[1].m_123342_() &&
                p.m_123343_() >= a[0].m_123343_() && p.m_123343_() <= a[1].m_123343_()) return true;
        }
        return false;
    }

    // ===== 成员 =====
    public final Map<UUID, MemberInfo> members = new HashMap<>();
    public final List<UUID> joinRequests = new ArrayList<>();
    public final Set<UUID> invited = new HashSet<>();
    public final Set<UUID> whitelist = new HashSet<>();
    /**
     * Stores other territories' name keys, not their display names, which is why isAllied checks
     * t.name.
     */
    public final Set<String> allied = new HashSet<>();

    public boolean isMember(UUID u) { return members.containsKey(u); }
    public MemberInfo getMember(UUID u) { return members.get(u); }
    public boolean isOwner(UUID u) { return owner.equals(u); }
    public int memberCount() { return members.size(); }
    public boolean isWhitelisted(UUID u) { return whitelist.contains(u); }
    public boolean isAllied(Territory t) { return t != null && allied.contains(t.name); }
    /**
     * Only members and whitelisted players count. Invited players and those with a pending join
     * request do not.
     */
    public boolean isFriendly(UUID u) {
        if (isMember(u)) return true;
        if (whitelist.contains(u)) return true;
        return false;
    }

    // ===== 区块 =====
    public boolean containsRect(int minX, int minZ, int maxX, int maxZ) {
        for (BlockPos[] a : areas) {
            int ax1 = a[0].m_123341_(), az1 = a[0].m_123343_(), ax2 = a[1].m_123341_(), az2 = a[1].m_123343_();
            // The rectangle must fit inside a single area. One that straddles two adjacent areas
            // returns false, even though every block is covered.
            if (minX >= ax1 && maxX <= ax2 && minZ >= az1 && maxZ <= az2) return true;
        }
        return false;
    }

    public boolean intersects(int minX, int minZ, int maxX, int maxZ) {
        for (BlockPos[] a : areas) {
            int ax1 = a[0].m_123341_(), az1 = a[0].m_123343_(), ax2 = a[1].m_123341_(), az2 = a[1].m_123343_();
            // True if the rectangle touches any area, with shared edges counting.
            if (minX <= ax2 && maxX >= ax1 && minZ <= az2 && maxZ >= az1) return true;
        }
        return false;
    }

    // ===== 权限 =====
    public boolean hasPermission(UUID player, Permission perm) {
        MemberInfo mi = members.get(player);
        // Non-members always fail; for members, the answer comes from MemberInfo.has.
        return mi != null && mi.has(perm);
    }

    public boolean hasPosition(UUID player, TerritoryPosition pos) {
        MemberInfo mi = members.get(player);
        // Checked only against a member's positions set, so a non-member never holds a position.
        return mi != null && mi.positions.contains(pos);
    }
}
