/*
 * Defines the five payloads the mod sends between client and server, each a record with a Type id,
 * a StreamCodec and a static handler, and binds them in register. Three carry JSON from server to
 * client: a map snapshot re-posted as MapDataSyncEvent, a war state handed to WarHud, and GUI data
 * that opens the territory list screen. Two go from client to server: a UI action JSON and a
 * territory name for a join request, both processed for the sending ServerPlayer. Every handler
 * defers its work through enqueueWork, so it runs on the game thread rather than the network
 * thread.
 */
package com.mirovex.network;

import com.mirovex.api.MapDataSyncEvent;
import com.mirovex.client.TerritoryListScreen;
import com.mirovex.client.WarHud;
import com.mirovex.command.TerritoryCommand;

import io.netty.buffer.ByteBuf;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * All typed CustomPacketPayload records for the mod.
 */
public final class TerritoryPayloads {
    /**
     * Holds only static members and nested records, so it is never instantiated.
     */
    private TerritoryPayloads() {}

    // ── Codec helpers (size-capped JSON via FriendlyByteBuf) ────────────────

    private static void writeJson(ByteBuf buf, String json) {
        // Wraps the raw ByteBuf to write a length-prefixed UTF-8 string capped at 262144
        // characters; a longer string fails at encode time instead of being sent.
        new FriendlyByteBuf(buf).writeUtf(json, 262144);
    }

    private static String readJson(ByteBuf buf) {
        // Must use the same 262144 cap as writeJson; if a peer sends a longer string the read
        // fails, so oversized JSON is never decoded.
        return new FriendlyByteBuf(buf).readUtf(262144);
    }

    // ── Payload records ──────────────────────────────────────────────────────

    /** S→C: push territory JSON snapshot (also fires MapDataSyncEvent). */
    public record MapPushPayload(String json) implements CustomPacketPayload {
        /**
         * Uses the "territorymap" namespace, unlike the "mirovex" namespace of the war, GUI
         * and join payloads, so both sides must register this exact id.
         */
        public static final Type<MapPushPayload> TYPE =
            new Type<>(new ResourceLocation("territorymap", "main"));

        /**
         * Encodes only the json field via writeJson and rebuilds the record from readJson, so the
         * wire form is one capped string; the other JSON payloads use the same layout.
         */
        public static final StreamCodec<ByteBuf, MapPushPayload> STREAM_CODEC =
            StreamCodec.of(
                (buf, p) -> writeJson(buf, p.json()),
                buf -> new MapPushPayload(readJson(buf))
            );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void handle(MapPushPayload p, IPayloadContext ctx) {
            // Posts on the NeoForge event bus from the client's game thread, so subscribers may
            // touch client state; the string is passed on unparsed.
            ctx.enqueueWork(() ->
                NeoForge.EVENT_BUS
                    .post(new MapDataSyncEvent(p.json()))
            );
        }
    }

    /** C→S: forward a UI action JSON to the server. */
    public record TerritoryActionPayload(String json) implements CustomPacketPayload {
        public static final Type<TerritoryActionPayload> TYPE =
            new Type<>(new ResourceLocation("territorymap", "actions"));

        public static final StreamCodec<ByteBuf, TerritoryActionPayload> STREAM_CODEC =
            StreamCodec.of(
                (buf, p) -> writeJson(buf, p.json()),
                buf -> new TerritoryActionPayload(readJson(buf))
            );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void handle(TerritoryActionPayload p, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                // Skips the action unless the context player is a ServerPlayer, so UiActionHandler
                // only receives a server-side player.
                if (ctx.player() instanceof ServerPlayer player)
                    UiActionHandler.handleJson(player, p.json());
            });
        }
    }

    /** S→C: war state broadcast. Raw JSON, parsed client-side. */
    public record WarStatePayload(String json) implements CustomPacketPayload {
        public static final Type<WarStatePayload> TYPE =
            new Type<>(new ResourceLocation("mirovex", "war"));

        public static final StreamCodec<ByteBuf, WarStatePayload> STREAM_CODEC =
            StreamCodec.of(
                (buf, p) -> writeJson(buf, p.json()),
                buf -> new WarStatePayload(readJson(buf))
            );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void handle(WarStatePayload p, IPayloadContext ctx) {
            // The JSON is parsed by ModNetwork.WarStatePacket.fromJson inside the queued task, and
            // the result goes to WarHud on the game thread.
            ctx.enqueueWork(() ->
                WarHud.onPacket(
                    ModNetwork.WarStatePacket.fromJson(p.json()))
            );
        }
    }

    /** S→C: GUI data JSON, opens the territory list screen. */
    public record GuiDataPayload(String json) implements CustomPacketPayload {
        public static final Type<GuiDataPayload> TYPE =
            new Type<>(new ResourceLocation("mirovex", "gui"));

        public static final StreamCodec<ByteBuf, GuiDataPayload> STREAM_CODEC =
            StreamCodec.of(
                (buf, p) -> writeJson(buf, p.json()),
                buf -> new GuiDataPayload(readJson(buf))
            );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        /**
         * Parsing and opening the screen both happen in the queued task, because opening a screen
         * has to run on the client's game thread.
         */
        public static void handle(GuiDataPayload p, IPayloadContext ctx) {
            ctx.enqueueWork(() ->
                TerritoryListScreen.open(
                    ModNetwork.GuiDataPacket.fromJson(p.json()))
            );
        }
    }

    /** C→S: request to apply to a territory by name. */
    public record RequestJoinPayload(String territoryName) implements CustomPacketPayload {
        public static final Type<RequestJoinPayload> TYPE =
            new Type<>(new ResourceLocation("mirovex", "join"));

        /**
         * Uses a tighter 512-character cap than the JSON payloads because it carries only one
         * name; the same cap bounds both encode and decode.
         */
        public static final StreamCodec<ByteBuf, RequestJoinPayload> STREAM_CODEC =
            StreamCodec.of(
                (buf, p) -> new FriendlyByteBuf(buf).writeUtf(p.territoryName(), 512),
                buf -> new RequestJoinPayload(new FriendlyByteBuf(buf).readUtf(512))
            );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void handle(RequestJoinPayload p, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                if (!(ctx.player() instanceof ServerPlayer player)) return;
                // tryApply returns null on success and otherwise an error message, which is echoed
                // to the requesting player as red chat with a ⛔ prefix; on success nothing is sent
                // from here.
                String err = TerritoryCommand.tryApply(player, p.territoryName());
                if (err != null)
                    player.sendSystemMessage(
                        Component.literal("⛔ " + err)
                            .withStyle(ChatFormatting.RED));
            });
        }
    }

    // ── Registration ────────────────────────────────────────────────────────

    public static void register(RegisterPayloadHandlersEvent event) {
        // Registers under protocol version "1" and marks the payloads optional, so a peer without
        // these channels can still connect.
        PayloadRegistrar reg = event.registrar("1").optional();

        // A playToClient entry is handled only on the client and a playToServer entry only on the
        // server, so each TYPE, codec and handler triple must stay in the direction its handler
        // expects.
        reg.playToClient(MapPushPayload.TYPE,       MapPushPayload.STREAM_CODEC,       MapPushPayload::handle);
        reg.playToServer(TerritoryActionPayload.TYPE, TerritoryActionPayload.STREAM_CODEC, TerritoryActionPayload::handle);
        reg.playToClient(WarStatePayload.TYPE,      WarStatePayload.STREAM_CODEC,      WarStatePayload::handle);
        reg.playToClient(GuiDataPayload.TYPE,       GuiDataPayload.STREAM_CODEC,       GuiDataPayload::handle);
        reg.playToServer(RequestJoinPayload.TYPE,   RequestJoinPayload.STREAM_CODEC,   RequestJoinPayload::handle);
    }
}
