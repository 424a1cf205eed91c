/*
 * Builds one Forge config spec in a static initializer and keeps a typed handle for each setting,
 * covering creation costs, territory limits, intruder alerts, war and drill timing, task fees and
 * protection toggles. Each handle reads the loaded value through get(), so reads only make sense
 * once SPEC has been registered and Forge has loaded the config file. Dotted keys such as
 * "war.durationMinutes" are split by the builder into nested sections, so related settings share
 * one table in the file.
 */
package com.mirovex.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class TerritoryConfig {
    /**
     * Assigned last in the static block, because build() captures only the entries defined before
     * it is called.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * The validator only checks that each element is a String, so the "itemId:count" format is not
     * enforced by the spec itself.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> CREATE_COST;
    /**
     * Defaults to an empty list, so no scoreboard cost applies until an operator adds entries.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> CREATE_COST_SCOREBOARD;
    public static final ForgeConfigSpec.IntValue MAX_TERRITORY_SIZE;
    public static final ForgeConfigSpec.IntValue MAX_MEMBERS;
    public static final ForgeConfigSpec.BooleanValue ALLOW_OVERLAP;
    /**
     * Measured in seconds, like the interval below; with the defaults a stranger is first reported
     * after 10 seconds, with repeats every 5 seconds after that.
     */
    public static final ForgeConfigSpec.IntValue INTRUDER_ALERT_DELAY;
    public static final ForgeConfigSpec.IntValue INTRUDER_ALERT_INTERVAL;
    public static final ForgeConfigSpec.BooleanValue ALERT_CREATIVE;
    public static final ForgeConfigSpec.BooleanValue FRIENDLY_FIRE_PROTECTION;
    /**
     * War length is in minutes while both cooldowns below are in hours, so any code that combines
     * them has to convert units.
     */
    public static final ForgeConfigSpec.IntValue WAR_DURATION_MINUTES;
    /**
     * A lower bound of 0 lets operators switch the cooldown off entirely.
     */
    public static final ForgeConfigSpec.IntValue WAR_COOLDOWN_HOURS;
    public static final ForgeConfigSpec.IntValue DRILL_COOLDOWN_HOURS;
    /**
     * A gap of 0 means a war can only be declared when both sides have exactly the same number of
     * players online.
     */
    public static final ForgeConfigSpec.IntValue WAR_MAX_ONLINE_GAP;
    public static final ForgeConfigSpec.IntValue WAR_LAST_STAND_THRESHOLD;
    public static final ForgeConfigSpec.IntValue WAR_CLAIM_SIZE;
    public static final ForgeConfigSpec.IntValue WAR_CLAIM_WINDOW_MINUTES;
    public static final ForgeConfigSpec.IntValue WAR_RECON_RANGE;
    public static final ForgeConfigSpec.IntValue DRILL_DURATION_MINUTES;
    public static final ForgeConfigSpec.IntValue TASK_FEE_PERCENT;
    public static final ForgeConfigSpec.IntValue MAX_TEAMS;
    public static final ForgeConfigSpec.BooleanValue EXPLOSION_PROTECTION;
    public static final ForgeConfigSpec.BooleanValue BORDER_PARTICLES;
    public static final ForgeConfigSpec.BooleanValue NAMETAG_ENABLED;
    public static final ForgeConfigSpec.BooleanValue PLOT_PROTECTION;

    static {
        // Each comment() call labels only the define that directly follows it in the chain.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // The key "cost.createItems" ends up as createItems inside a [cost] section of the file.
        CREATE_COST = b.comment("创建领地消耗的物品, 格式: 物品ID:数量, 例如 [\"minecraft:emerald:16\", \"minecraft:diamond:4\"]",
                "由服务器OP在此配置 (配置项仅对服务器生效)")
                .defineList("cost.createItems", List.of("minecraft:emerald:16"), o -> o instanceof String);
        CREATE_COST_SCOREBOARD = b.comment("创建领地消耗的计分板分数, 格式: 计分板目标:数量, 例如 [\"territoryCoins:100\"]",
                "需要OP先在服务器创建对应计分板目标 (如 /scoreboard objectives add territoryCoins dummy 领地币)")
                .defineList("cost.createScoreboard", List.of(), o -> o instanceof String);
        // For defineInRange, the numbers after the default are the inclusive minimum and maximum
        // that the spec accepts.
        MAX_TERRITORY_SIZE = b.comment("领地最大边长(方块), 1区块=16方块, 默认800=50区块")
                .defineInRange("territory.maxSize", 800, 16, 2000);
        MAX_MEMBERS = b.comment("领地最大成员数(含领地主)")
                .defineInRange("territory.maxMembers", 50, 2, 200);
        ALLOW_OVERLAP = b.comment("是否允许领地互相重叠")
                .define("territory.allowOverlap", false);
        INTRUDER_ALERT_DELAY = b.comment("非成员进入领地后多少秒开始向领地成员报警")
                .defineInRange("security.intruderAlertDelaySeconds", 10, 1, 300);
        INTRUDER_ALERT_INTERVAL = b.comment("闯入者停留期间, 每隔多少秒重复报警一次")
                .defineInRange("security.intruderAlertIntervalSeconds", 5, 1, 120);
        ALERT_CREATIVE = b.comment("是否对创造/旁观模式的闯入者报警")
                .define("security.alertCreative", false);
        FRIENDLY_FIRE_PROTECTION = b.comment("正常情况下禁止同领地成员互相造成伤害 (战争/演习期间按规则豁免)")
                .define("combat.friendlyFireProtection", true);
        WAR_DURATION_MINUTES = b.comment("战争最长持续时间(分钟)")
                .defineInRange("war.durationMinutes", 120, 10, 1440);
        WAR_COOLDOWN_HOURS = b.comment("战争冷却时间(小时), 冷却期内不能向同一领地再次宣战")
                .defineInRange("war.cooldownHours", 8, 0, 168);
        DRILL_COOLDOWN_HOURS = b.comment("演习冷却时间(小时)")
                .defineInRange("drill.cooldownHours", 8, 0, 168);
        WAR_MAX_ONLINE_GAP = b.comment("宣战时双方在线人数差上限, 超过则无法发起战争")
                .defineInRange("war.maxOnlineGap", 3, 0, 50);
        WAR_LAST_STAND_THRESHOLD = b.comment("战争/演习中一方存活人数<=该值时, 双方存活玩家位置互相暴露")
                .defineInRange("war.lastStandThreshold", 3, 1, 20);
        WAR_CLAIM_SIZE = b.comment("战争获胜方可吞并对方土地的边长(方块)")
                .defineInRange("war.claimSize", 10, 5, 50);
        WAR_CLAIM_WINDOW_MINUTES = b.comment("战争胜利后选择吞并土地的时限(分钟)")
                .defineInRange("war.claimWindowMinutes", 10, 1, 120);
        WAR_RECON_RANGE = b.comment("战争侦查范围(方块): 友方玩家视线内该距离的敌人/敌方国库才会显示在地图上")
                .defineInRange("war.reconRange", 64, 16, 256);
        DRILL_DURATION_MINUTES = b.comment("演习最长持续时间(分钟), 到点自动结束")
                .defineInRange("drill.durationMinutes", 60, 5, 1440);
        // The cap of 90 means a task fee can never take the whole reward.
        TASK_FEE_PERCENT = b.comment("任务发布手续费(悬赏金的百分比)")
                .defineInRange("task.feePercent", 10, 0, 90);
        MAX_TEAMS = b.comment("演习最大队伍数")
                .defineInRange("drill.maxTeams", 20, 2, 50);
        EXPLOSION_PROTECTION = b.comment("领地内方块是否免疫爆炸破坏")
                .define("protection.explosion", true);
        BORDER_PARTICLES = b.comment("是否显示领地/选区边界粒子")
                .define("protection.borderParticles", true);
        NAMETAG_ENABLED = b.comment("是否启用头顶称号显示 (领地/职位/敌我颜色)")
                .define("nametag.enabled", true);
        PLOT_PROTECTION = b.comment("私人土地保护: 非土地所有者 (领地主除外) 不能在其上建造/破坏/使用容器与交互")
                .define("protection.privatePlots", true);
        SPEC = b.build();
    }

    /**
     * The private constructor keeps this a holder of static settings that is never instantiated.
     */
    private TerritoryConfig() {}
}
