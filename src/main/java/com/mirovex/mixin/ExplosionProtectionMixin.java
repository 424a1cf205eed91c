/*
 * Keeps explosions from destroying blocks inside territories when the EXPLOSION_PROTECTION setting
 * is on. Before method_8350 runs, it removes from the explosion's affected-block list every
 * position for which TerritoryManager finds a territory in the explosion's world.
 */
package com.mirovex.mixin;

import com.mirovex.config.TerritoryConfig;
import com.mirovex.data.TerritoryManager;

import java.util.List;

import net.minecraft.class_1927;
import net.minecraft.class_1937;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1927.class)
public class ExplosionProtectionMixin {
    @Shadow @Final private class_1937 field_9187;

    /**
     * Before the explosion's affected blocks are destroyed, drop every position
     * that lies inside a territory.
     */
    @Inject(method = "method_8350(Z)V", at = @At("HEAD"))
    private void mirovex$protectTerritories(boolean spawnParticles, CallbackInfo ci) {
        // The setting is read on every explosion, so changing it takes effect on the next blast.
        if (!TerritoryConfig.EXPLOSION_PROTECTION.get()) return;
        if (field_9187 == null || field_9187.method_8608()) return;
        class_1927 self = (class_1927) (Object) this;
        // The filtering below edits this returned list in place with removeIf.
        List<class_2338> toBlow = self.method_8346();
        if (toBlow == null || toBlow.isEmpty()) return;
        // A position is dropped when any territory is found there (a non-null result). For
        // example, five queued positions with two inside a claim leave three to be destroyed.
        toBlow.removeIf(pos -> TerritoryManager.get().getTerritoryAt(field_9187, pos) != null);
    }
}
