/*
 * A collaborative task record with a scope, a type, and per-player progress sets and counters.
 * canClaim asks TerritoryManager and WarManager whether a player may take the task, and isComplete
 * judges a player's progress by type.
 */
package com.mirovex.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 领地任务: 领地(territory) 范围或其他范围的协作目标.
 * 可判定完成的类型: KILL_ENTITY(击杀实体计数), MANUAL(手动标记完成).
 */
public class Task {
    public String id;
    public String scope;
    public String territory;
    public String title;
    public String type;
    // KILL_ENTITY
    public String itemId;
    public int count;
    public String entityId; // 击杀目标实体注册名 (如 minecraft:zombie)
    // BOUNTY
    public final List<String> bountyItems = new ArrayList<>();
    public final List<String> bountyScore = new ArrayList<>();
    // 发布来源
    public UUID publisher;
    public String publisherTerritory;
    public long createdAt;

    // 进度
    public final Map<String, Integer> kills = new HashMap<>();
    public final Set<String> claimed = new HashSet<>();

    public boolean manualDone;

    // 已发放奖励的玩家
    public final Set<String> rewarded = new HashSet<>();


    public Task(String id, String scope, String territory, String title, String type) {
        this.id = id;
        this.scope = scope;
        this.territory = territory;
        this.title = title;
        this.type = type;
        // Creation time is taken in epoch milliseconds when the object is built.
        this.createdAt = System.currentTimeMillis();
    }

    /** 是否可领取 */
    public boolean canClaim(UUID player) {
        // Territory-scoped tasks are open only to members of the territory named in this task.
        if ("territory".equals(scope)) {
            Territory t = TerritoryManager.get().findByName(territory);
            return t != null && t.isMember(player);
        }
        // 非领地任务: 敌对领地不可领取
        Territory pt = TerritoryManager.get().getTerritoryOf(player);
        // Other tasks are refused only when the player's territory and the publishing territory
        // are both known, differ, and are hostile; otherwise they are allowed.
        if (pt != null && publisherTerritory != null && !pt.name.equals(publisherTerritory)
                && WarManager.get().isHostile(pt.name, publisherTerritory)) {
            return false;
        }
        return true;
    }

    public boolean isComplete(UUID player) {
        // KILL_ENTITY compares the player's kill count, found by UUID string (0 if absent), with
        // count. MANUAL uses one flag shared by every player, and any other type returns false.
        return switch (type) {
            case "KILL_ENTITY" -> kills.getOrDefault(player.toString(), 0) >= count;
            case "MANUAL" -> manualDone;
            default -> false;
        };
    }
}
