/*
 * When a server player causes a living entity's death, turns the entity's translation key into an
 * id string and reports the kill to TaskManager.
 */
package com.mirovex.handler;

import com.mirovex.data.TaskManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class TaskHandler {
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer p)) return;
        LivingEntity target = event.getEntity();
        if (target == null) return;
        // 由翻译键 "entity.<ns>.<name>" 得到 "<ns>:<name>"
        String id = target.m_6095_().m_20675_().replace("entity.", "").replace(".", ":");
        TaskManager.get().onEntityKilled(p, id);
    }
}
