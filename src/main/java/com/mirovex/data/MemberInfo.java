/*
 * Holds one territory member's role, positions and per-member permission overrides, and decides
 * whether a given permission applies to them.
 */
package com.mirovex.data;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

public class MemberInfo {

    public enum Role {
        OWNER("领地主"),
        ADMIN("管理员"),
        MEMBER("成员");

        public final String display;

        Role(String display) {
            this.display = display;
        }
    }

    public final UUID uuid;
    public Role role;

    /**
     * Per-member overrides read by has(): a denial beats both an extra grant and the role's
     * defaults, but it never limits an owner.
     */
    public final Set<Permission> extraPerms = EnumSet.noneOf(Permission.class);
    public final Set<Permission> deniedPerms = EnumSet.noneOf(Permission.class);

    public final Set<TerritoryPosition> positions = EnumSet.noneOf(TerritoryPosition.class);

    public MemberInfo(UUID uuid, Role role) {
        this.uuid = uuid;
        this.role = role;
    }

    /**
     * Checks in fixed order: an owner gets everything, then denials, then extra grants, then the
     * LAND_ADMIN position (MANAGE_PLOTS only), then role defaults. So an ADMIN with KICK in
     * deniedPerms gets false, and a MEMBER with DECLARE_WAR in extraPerms gets true. Neither role
     * gets DECLARE_WAR or START_DRILL by default.
     */
    public boolean has(Permission perm) {
        if (role == Role.OWNER) return true;
        if (deniedPerms.contains(perm)) return false;
        if (extraPerms.contains(perm)) return true;

        if (perm == Permission.MANAGE_PLOTS && positions.contains(TerritoryPosition.LAND_ADMIN)) return true;
        return switch (role) {
            case ADMIN -> perm == Permission.INVITE
                    || perm == Permission.KICK
                    || perm == Permission.MANAGE_PERMS
                    || perm == Permission.MANAGE_TASKS
                    || perm == Permission.BUILD
                    || perm == Permission.BREAK
                    || perm == Permission.CHEST
                    || perm == Permission.INTERACT;
            case MEMBER -> perm == Permission.BUILD
                    || perm == Permission.BREAK
                    || perm == Permission.CHEST
                    || perm == Permission.INTERACT;
            default -> false;
        };
    }
}
