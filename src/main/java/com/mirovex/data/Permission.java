/*
 * Lists the permissions a territory member can hold, each with a lower-case id used for lookup and
 * a Chinese display label.
 */
package com.mirovex.data;

public enum Permission {
    BUILD("build", "建造"),
    BREAK("break", "破坏"),
    CHEST("chest", "容器"),
    INTERACT("interact", "交互"),

    INVITE("invite", "邀请"),
    KICK("kick", "踢出"),
    MANAGE_PERMS("manage_perms", "权限管理"),

    DECLARE_WAR("declare_war", "宣战"),
    START_DRILL("start_drill", "发起演习"),
    MANAGE_TASKS("manage_tasks", "任务管理"),

    MANAGE_PLOTS("manage_plots", "土地管理");

    private final String id;
    private final String display;

    Permission(String id, String display) {
        this.id = id;
        this.display = display;
    }

    public String getId() {
        return id;
    }

    public String getDisplay() {
        return display;
    }

    /**
     * Does a linear, case-insensitive match on id, so both BUILD and build resolve. Returns null
     * when nothing matches, including for a null argument.
     */
    public static Permission fromId(String id) {
        for (Permission p : values()) {
            if (p.id.equalsIgnoreCase(id)) return p;
        }
        return null;
    }
}
