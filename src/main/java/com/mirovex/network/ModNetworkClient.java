/*
 * Sets up the client side of the mod's networking. init registers one handler for each of three
 * server-to-client payload types: war state goes to WarHud, GUI data opens TerritoryListScreen,
 * and map data is passed to TerritoryNetwork. WarHud and TerritoryListScreen receive the payload's
 * JSON after it is parsed into a packet object, while TerritoryNetwork gets the raw string. The
 * static senders wrap their argument in the matching client-to-server payload class and send it.
 */
package com.mirovex.network;

import com.mirovex.api.TerritoryNetwork;
import com.mirovex.client.TerritoryListScreen;
import com.mirovex.client.WarHud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

@Environment(EnvType.CLIENT)
public final class ModNetworkClient {
    /**
     * The class only holds static methods, so it has no instances.
     */
    private ModNetworkClient() {}

    /** Registers the client-side receivers for the S2C payloads. */
    public static void init() {
        // War HUD / mirovex:war S2C
        ClientPlayNetworking.registerGlobalReceiver(
            ModNetwork.WarStatePayload.TYPE,
            (payload, context) -> WarHud.onPacket(ModNetwork.WarStatePacket.fromJson(payload.json()))
        );
        // 领地列表 GUI mirovex:gui
        ClientPlayNetworking.registerGlobalReceiver(
            ModNetwork.GuiDataPayload.TYPE,
            (payload, context) -> TerritoryListScreen.open(ModNetwork.GuiDataPacket.fromJson(payload.json()))
        );
        // 多领地轻量地图 territorymap:main
        ClientPlayNetworking.registerGlobalReceiver(
            ModNetwork.MapPushPayload.TYPE,
            (payload, context) -> TerritoryNetwork.onMapData(payload.json())
        );
    }

    // ============ C2S senders (proxy through ModNetwork payload classes) ============

    public static void sendRequestJoin(String territoryName) {
        // The territory name goes out unchanged. Any validation happens on the receiving side.
        ClientPlayNetworking.send(new ModNetwork.RequestJoinPayload(territoryName));
    }

    public static void sendMapAction(String json) {
        // The JSON string is passed through as-is. Its format is whatever MapActionPayload and the
        // server-side handler expect.
        ClientPlayNetworking.send(new ModNetwork.MapActionPayload(json));
    }
}
