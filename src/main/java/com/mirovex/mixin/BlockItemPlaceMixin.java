/*
 * Blocks a block item's placement when ProtectionHandler rejects it, by injecting at the start of
 * the placement method. Contexts with no player, and worlds reporting true from method_8608, go
 * through unchecked. A rejection makes the original method return field_5814 without running.
 */
package com.mirovex.mixin;

import com.mirovex.handler.ProtectionHandler;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1747.class)
public class BlockItemPlaceMixin {
    /** Intercept the block item's use-on-block so placements inside territories are cancelled
     *  before the block actually lands. */
    @Inject(method = "method_7712(Lnet/minecraft/class_1750;)Lnet/minecraft/class_1269;",
            at = @At("HEAD"), cancellable = true)
    private void mirovex$checkPlace(class_1750 context, CallbackInfoReturnable<class_1269> cir) {
        class_1657 player = context.method_8036();
        // Without a player there is nobody to check permissions for, so the placement goes ahead.
        if (player == null) return;
        if (player.method_37908().method_8608()) return;
        class_2338 pos = context.method_8037();
        if (!ProtectionHandler.checkPlace(player, context.method_8045(), pos)) {
            // On a cancellable callback, setting a return value cancels the original method, so
            // the rest of the placement code never runs.
            cir.setReturnValue(class_1269.field_5814);
        }
    }
}
