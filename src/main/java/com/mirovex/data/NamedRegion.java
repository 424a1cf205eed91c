/*
 * Describes a named rectangle of block columns in one dimension, tagged with one of four type
 * strings, and answers containment and overlap tests on it. The constructor stores the type
 * normalized. The static helpers map any raw type to its display name and map colour.
 */
package com.mirovex.data;

import net.minecraft.core.BlockPos;

public class NamedRegion {
    public static final String TYPE_PUBLIC = "public";
    public static final String TYPE_HIGH_SEAS = "high_seas";
    public static final String TYPE_SEA = "sea";
    public static final String TYPE_LAND = "land";

    public String id;
    public String name;
    /**
     * The no-argument constructor leaves this as public. isHighSeas normalizes again, so a raw
     * value assigned straight to the field still matches.
     */
    public String type = TYPE_PUBLIC;
    public String dimension;
    public int x1, z1, x2, z2;
    public long createdAt;
    public String createdBy = "";
    public String createdByName = "";

    public NamedRegion() {}

    public NamedRegion(String id, String name, String type, String dimension, int x1, int z1, int x2, int z2) {
        this.id = id;
        this.name = name;
        this.type = normalizeType(type);
        this.dimension = dimension;
        setRect(x1, z1, x2, z2);
        this.createdAt = System.currentTimeMillis();
    }

    /**
     * Sorts the corners so that x1<=x2 and z1<=z2, which contains, overlaps and the size methods
     * rely on. For example, (5,0,-3,2) becomes x -3..5 and z 0..2.
     */
    public void setRect(int x1, int z1, int x2, int z2) {
        this.x1 = Math.min(x1, x2);
        this.z1 = Math.min(z1, z2);
        this.x2 = Math.max(x1, x2);
        this.z2 = Math.max(z1, z2);
    }

    /**
     * Both edges are inclusive.
     */
    public boolean contains(int x, int z) {
        return x >= x1 && x <= x2 && z >= z1 && z <= z2;
    }

    /**
     * Inclusive test in which touching edges count as overlap. The other rectangle's corners are
     * not sorted, so it expects ox1<=ox2 and oz1<=oz2.
     */
    public boolean overlaps(int ox1, int oz1, int ox2, int oz2) {
        return !(ox1 > x2 || ox2 < x1 || oz1 > z2 || oz2 < z1);
    }

    /**
     * Inclusive count, so x from -3 to 5 is 9 blocks.
     */
    public int sizeX() { return x2 - x1 + 1; }
    public int sizeZ() { return z2 - z1 + 1; }
    /**
     * Integer division truncates toward zero, so x -3..5 gives 1 and x -5..0 gives -2.
     */
    public int centerX() { return (x1 + x2) / 2; }
    public int centerZ() { return (z1 + z2) / 2; }
    /**
     * The returned position always uses height 64.
     */
    public BlockPos center() { return new BlockPos(centerX(), 64, centerZ()); }

    /**
     * Trims and lower-cases the input, then maps English and Chinese aliases to the four
     * constants. Null or anything unrecognized becomes public.
     */
    public static String normalizeType(String raw) {
        if (raw == null) return TYPE_PUBLIC;
        switch (raw.trim().toLowerCase()) {
            case "high_seas", "highseas", "high-seas", "公海", "公海区域" -> { return TYPE_HIGH_SEAS; }
            case "sea", "ocean", "海域", "海洋" -> { return TYPE_SEA; }
            case "land", "陆地" -> { return TYPE_LAND; }
            default -> { return TYPE_PUBLIC; }
        }
    }

    public static String typeName(String type) {
        return switch (normalizeType(type)) {
            case TYPE_HIGH_SEAS -> "公海";
            case TYPE_SEA -> "海域";
            case TYPE_LAND -> "陆地";
            default -> "公共区域";
        };
    }

    /**
     * Returns a 0xRRGGBB colour for each normalized type.
     */
    public static int typeColor(String type) {
        return switch (normalizeType(type)) {
            case TYPE_HIGH_SEAS -> 0x2F6FD0;
            case TYPE_SEA -> 0x2FA8C8;
            case TYPE_LAND -> 0x8C8C5A;
            default -> 0x9AA0A6;
        };
    }

    public boolean isHighSeas() {
        return TYPE_HIGH_SEAS.equals(normalizeType(type));
    }
}
