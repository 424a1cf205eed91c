/*
 * Fixed set of territory offices. Each has a lowercase id used for lookup and a Chinese display
 * name; fromId maps typed text back to an office.
 */
package com.mirovex.data;

/**
 * 领地职位
 * 4种角色: 外交官/外交部部长/财政官/土地管理员
 */
public enum TerritoryPosition {
    DIPLOMAT("diplomat", "外交官"),
    FOREIGN_MINISTER("minister", "外交部部长"),
    TREASURER("treasurer", "财政官"),
    LAND_ADMIN("land_admin", "土地管理员");

    public final String id;
    public final String display;

    TerritoryPosition(String id, String display) {
        this.id = id;
        this.display = display;
    }

    public static TerritoryPosition fromId(String id) {
        if (id == null) return null;
        String trimmed = id.trim();
        // Trims and ignores case, so " Minister " matches FOREIGN_MINISTER. Unknown or null input
        // returns null.
        for (TerritoryPosition p : values()) if (p.id.equalsIgnoreCase(trimmed)) return p;
        return null;
    }
}
