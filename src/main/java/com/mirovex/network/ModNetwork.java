/*
 * Defines the mod's network channel and its three message types, and builds the war HUD snapshot
 * sent to players. On the server, buildPacket gathers a War's sides, capital zones, alive member
 * names and kill ranking into a WarStatePacket, which is sent to one player and handed to
 * WarHud.onPacket on the client. GuiDataPacket carries territory list rows that open
 * TerritoryListScreen. RequestJoinPacket goes from client to server and runs
 * TerritoryCommand.tryApply for the sender. init must register all three messages before any
 * packet is sent.
 */
package com.mirovex.network;

import com.mirovex.client.TerritoryListScreen;
import com.mirovex.client.WarHud;
import com.mirovex.command.TerritoryCommand;
import com.mirovex.data.Territory;
import com.mirovex.data.TerritoryManager;
import com.mirovex.data.War;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public class ModNetwork {

    /**
     * Both the client and the server check the other side's version with equals, so any change to
     * a packet's field layout needs a new value here, or peers built from different layouts would
     * misread each other's bytes.
     */
    private static final String PROTOCOL_VERSION = "2";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("mirovex", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    /**
     * The discriminators 0, 1 and 2 identify each message on the wire, so both sides must register
     * the same classes under the same numbers.
     */
    public static void init() {
        CHANNEL.registerMessage(0, WarStatePacket.class,
                WarStatePacket::encode,
                WarStatePacket::decode,
                WarStatePacket::handle);

        CHANNEL.registerMessage(1, GuiDataPacket.class,
                GuiDataPacket::encode,
                GuiDataPacket::decode,
                GuiDataPacket::handle);

        CHANNEL.registerMessage(2, RequestJoinPacket.class,
                RequestJoinPacket::encode,
                RequestJoinPacket::decode,
                RequestJoinPacket::handle);
    }

    // ====== WarState ======
    public static void sendWarState(ServerPlayer player, War war) {
        // Sends only to this one player, because mySide and the alive lists are computed from this
        // player's point of view.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                buildPacket(player.f_8924_, war, player));
    }

    public static void sendWarClear(ServerPlayer player) {
        // Sends a snapshot with every string empty and every list empty, which reaches
        // WarHud.onPacket the same way a live update does.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new WarStatePacket("","",
                        List.of(), List.of(), List.of(),
                        "", List.of(), List.of()));
    }

    public static WarStatePacket buildPacket(net.minecraft.server.MinecraftServer srv, War war, ServerPlayer self) {
        // A null self or a player who is not on any side gets an empty mySide. The constructor
        // also maps null to empty, so the packet never carries null here.
        String mySide = self == null ? "" : war.sideOf(self.m_20148_().toString());
        if (mySide == null) mySide = "";

        List<SideHud> sides = new ArrayList<>();
        for (String sid : war.allSides()) {
            // The label is picked from the side id. For example, "A" uses war.attacker, "B" uses
            // war.defender, and "T:Foo" uses the text after the two-character prefix, which is
            // "Foo". Any other id falls back to War.sideDisplay.
            String label;
            if ("A".equals(sid)) label = "进攻方「" + war.attacker + "」";
            else if ("B".equals(sid)) label = "防守方「" + war.defender + "」";
            else if (sid.startsWith("T:")) label = "第三方「" + sid.substring(2) + "」";
            else label = War.sideDisplay(sid);
            sides.add(new SideHud(sid, label, war.aliveCount(sid),
                    war.capitalRemaining(sid), war.capitalTotal(sid)));
        }
        List<CapitalHud> caps = new ArrayList<>();
        // One CapitalHud is sent per capital state, and progress is narrowed from its stored type
        // to float for the wire.
        for (War.CapitalState cs : war.capitalStates.values()) {
            caps.add(new CapitalHud(cs.zoneId, cs.zoneName, cs.territory,
                    cs.side, (float) cs.progress, cs.occupied));
        }
        return new WarStatePacket(
                war.attacker, war.defender,
                aliveNames(srv, war, "A"),
                aliveNames(srv, war, "B"),
                killBoard(srv, war),
                mySide, sides, caps);
    }

    /**
     * Collects the display names of members of every territory on the given side. A member is
     * listed only if their playerStates entry is exactly Boolean.TRUE and they are online. A
     * missing entry or a null entry counts as not alive, and territories that findByName cannot
     * resolve are skipped.
     */
    private static List<String> aliveNames(net.minecraft.server.MinecraftServer srv, War war, String side) {
        List<String> alive = new ArrayList<>();
        for (String tName : war.territoriesOnSide(side)) {
            Territory t = TerritoryManager.get().findByName(tName);
            if (t == null) continue;
            for (UUID uuid : t.members.keySet()) {
                if (Boolean.TRUE.equals(war.playerStates.get(uuid.toString()))) {
                    ServerPlayer sp = srv.m_6846_().m_11259_(uuid);
                    if (sp != null) alive.add(sp.m_7755_().getString());
                }
            }
        }
        return alive;
    }

    private static List<String> killBoard(net.minecraft.server.MinecraftServer srv, War war) {
        // Copies the entries before sorting so that war.kills itself keeps its own order.
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(war.kills.entrySet());
        // Sorts by kill count, highest first. For example, {x=3, y=5} produces the lines for y and
        // then x.
        ranked.sort((a, b) -> b.getValue().compareTo(a.getValue()));
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Integer> e : ranked) {
            // The kill map keys must be UUID strings, because UUID.fromString throws on any other
            // format and that would stop the whole packet build.
            ServerPlayer sp = srv.m_6846_().m_11259_(UUID.fromString(e.getKey()));
            // A player who is offline is shown by the first 8 characters of their UUID string
            // instead of a name.
            String name = sp != null ? sp.m_7755_().getString() : e.getKey().substring(0, 8);
            lines.add(name + " : " + e.getValue());
        }
        return lines;
    }

    // ====== Packets ======

    public static class SideHud {
        /**
         * Holds one side's row for the HUD: its id, a display label, the count of alive members
         * and how many of its capitals remain out of the total.
         */
        public final String sideId;
        public final String label;
        public final int alive;
        public final int capitalRemaining;
        public final int capitalTotal;
        public SideHud(String sid, String label, int alive, int rem, int tot) {
            this.sideId = sid; this.label = label; this.alive = alive;
            this.capitalRemaining = rem; this.capitalTotal = tot;
        }
    }

    /**
     * Holds one capital zone's capture state. progress and occupied are copied straight from
     * War.CapitalState.
     */
    public static class CapitalHud {
        public final String zoneId;
        public final String zoneName;
        public final String territory;
        public final String sideId;
        public final float progress;
        public final boolean occupied;
        public CapitalHud(String zid, String zname, String ter, String sid, float progress, boolean occ) {
            this.zoneId = zid; this.zoneName = zname; this.territory = ter;
            this.sideId = sid; this.progress = progress; this.occupied = occ;
        }
    }

    public static class WarStatePacket {
        public final String attacker, defender, mySide;
        public final List<String> attackerAlive, defenderAlive, killBoard;
        public final List<SideHud> sides;
        public final List<CapitalHud> capitals;

        public WarStatePacket(String attacker, String defender, List<String> attackerAlive,
                              List<String> defenderAlive, List<String> killBoard,
                              String mySide, List<SideHud> sides, List<CapitalHud> capitals) {
            this.attacker = attacker; this.defender = defender;
            this.attackerAlive = attackerAlive; this.defenderAlive = defenderAlive;
            this.killBoard = killBoard;
            // Only mySide is replaced when null. Every other field is written by encode without a
            // check, so callers must pass non-null strings and lists.
            this.mySide = mySide == null ? "" : mySide;
            this.sides = sides; this.capitals = capitals;
        }

        /**
         * The write order here is the wire format. decode must read the same fields in exactly
         * this order, and adding or reordering a field means changing both methods and
         * PROTOCOL_VERSION.
         */
        public static void encode(WarStatePacket p, FriendlyByteBuf buf) {
            buf.m_130070_(p.attacker); buf.m_130070_(p.defender);
            buf.m_236828_(p.attackerAlive, FriendlyByteBuf::m_130070_);
            buf.m_236828_(p.defenderAlive, FriendlyByteBuf::m_130070_);
            buf.m_236828_(p.killBoard, FriendlyByteBuf::m_130070_);
            buf.m_130070_(p.mySide);
            // Each nested list is written as a count followed by its elements, so decode knows how
            // many entries to read back.
            buf.m_130130_(p.sides.size());
            for (SideHud s : p.sides) {
                buf.m_130070_(s.sideId); buf.m_130070_(s.label);
                buf.m_130130_(s.alive);
                buf.m_130130_(s.capitalRemaining); buf.m_130130_(s.capitalTotal);
            }
            buf.m_130130_(p.capitals.size());
            for (CapitalHud c : p.capitals) {
                buf.m_130070_(c.zoneId); buf.m_130070_(c.zoneName); buf.m_130070_(c.territory);
                buf.m_130070_(c.sideId); buf.writeFloat(c.progress); buf.writeBoolean(c.occupied);
            }
        }

        public static WarStatePacket decode(FriendlyByteBuf buf) {
            String att = buf.m_130277_(); String def = buf.m_130277_();
            List<String> aa = buf.m_236845_(FriendlyByteBuf::m_130277_);
            List<String> da = buf.m_236845_(FriendlyByteBuf::m_130277_);
            List<String> kb = buf.m_236845_(FriendlyByteBuf::m_130277_);
            String my = buf.m_130277_();
            // The counts read here bound the loops that rebuild the side and capital lists. Each
            // constructor argument is read in the order the parameters appear, which matches the
            // order encode writes them.
            int n = buf.m_130242_();
            List<SideHud> sides = new ArrayList<>();
            for (int i = 0; i < n; i++) sides.add(new SideHud(
                    buf.m_130277_(), buf.m_130277_(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_()));
            int nc = buf.m_130242_();
            List<CapitalHud> caps = new ArrayList<>();
            for (int i = 0; i < nc; i++) caps.add(new CapitalHud(
                    buf.m_130277_(), buf.m_130277_(), buf.m_130277_(),
                    buf.m_130277_(), buf.readFloat(), buf.readBoolean()));
            return new WarStatePacket(att, def, aa, da, kb, my, sides, caps);
        }

        public static void handle(WarStatePacket p, java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> ctx) {
            // enqueueWork defers the HUD update to the main thread instead of running it on the
            // network thread. setPacketHandled then marks the message as consumed.
            ctx.get().enqueueWork(() -> WarHud.onPacket(p));
            ctx.get().setPacketHandled(true);
        }
    }

    public static class GuiDataPacket {
        public final List<GuiEntry> entries;
        public GuiDataPacket(List<GuiEntry> entries) { this.entries = entries; }

        public static void encode(GuiDataPacket p, FriendlyByteBuf buf) {
            // Each row is written field by field, and decode reads the fields in the same order. A
            // changed GuiEntry field therefore needs edits in both methods.
            buf.m_130130_(p.entries.size());
            for (GuiEntry e : p.entries) {
                buf.m_130070_(e.name); buf.m_130070_(e.ownerName);
                buf.m_130070_(e.center); buf.m_130130_(e.memberCount);
                buf.m_130130_(e.maxMembers); buf.m_130070_(e.state);
                buf.writeBoolean(e.canApply);
            }
        }
        public static GuiDataPacket decode(FriendlyByteBuf buf) {
            int n = buf.m_130242_(); List<GuiEntry> list = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                GuiEntry e = new GuiEntry();
                e.name = buf.m_130277_(); e.ownerName = buf.m_130277_();
                e.center = buf.m_130277_(); e.memberCount = buf.m_130242_();
                e.maxMembers = buf.m_130242_(); e.state = buf.m_130277_();
                e.canApply = buf.readBoolean();
                list.add(e);
            }
            return new GuiDataPacket(list);
        }
        public static void handle(GuiDataPacket p, java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> ctx) {
            // Opening the screen is deferred to the main thread for the same reason as the HUD
            // update.
            ctx.get().enqueueWork(() -> TerritoryListScreen.open(p));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Has mutable fields so that decode can fill a fresh instance one field at a time.
     */
    public static class GuiEntry {
        public String name, ownerName, center, state;
        public int memberCount, maxMembers;
        public boolean canApply;
    }

    public static class RequestJoinPacket {
        public final String territoryName;
        public RequestJoinPacket(String name) { this.territoryName = name; }
        public static void encode(RequestJoinPacket p, FriendlyByteBuf buf) { buf.m_130070_(p.territoryName); }
        public static RequestJoinPacket decode(FriendlyByteBuf buf) { return new RequestJoinPacket(buf.m_130277_()); }
        public static void handle(RequestJoinPacket p, java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                // getSender is read inside the queued task, and a null sender ends the task
                // without doing anything.
                ServerPlayer sp = ctx.get().getSender();
                if (sp == null) return;
                // tryApply returns null on success or an error text otherwise. Only an error
                // produces a reply, which is sent to the requesting player as red chat text.
                String err = TerritoryCommand.tryApply(sp, p.territoryName);
                if (err != null) {
                    sp.m_213846_(net.minecraft.network.chat.Component.m_237113_("⛔ " + err)
                            .m_130940_(net.minecraft.ChatFormatting.RED));
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }
}
