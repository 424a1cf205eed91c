/*
 * When explosion protection is enabled, removes every block inside any territory from a detonating
 * explosion's affected list. The rest of the blast goes ahead and those blocks survive.
 */
package com.mirovex.handler;

import com.mirovex.config.TerritoryConfig;
import com.mirovex.data.TerritoryManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** 爆炸保护: 领地内的方块不会被爆炸破坏, 与爆炸来源无关. */
public class ExplosionHandler {

    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!TerritoryConfig.EXPLOSION_PROTECTION.get()) return;
        // The loop walks a copy and removes afterwards, so the live list is never changed while it
        // is being iterated.
        List<BlockPos> list = new ArrayList<>(event.getAffectedBlocks());
        List<BlockPos> remove = new ArrayList<>();
        for (BlockPos pos : list) {
            if (TerritoryManager.get().getTerritoryAt(event.getLevel(), pos) != null) {
                remove.add(pos);
            }
        }
        event.getAffectedBlocks().removeAll(remove);
    }
}
