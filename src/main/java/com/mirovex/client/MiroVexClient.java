/*
 * Client entry point that starts client networking and hooks the war HUD into each HUD render.
 */
package com.mirovex.client;

import com.mirovex.network.ModNetworkClient;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public class MiroVexClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        ModNetworkClient.init();
        // The tick delta is dropped; WarHud gets only the draw context.
        HudRenderCallback.EVENT.register((drawContext, tickDelta) ->
                WarHud.onRender(drawContext));
    }
}
