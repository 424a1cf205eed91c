// Stand-in for the dedicated server's Main: the console that does the host's part. It starts the server on a world
// folder, loads the mod as Forge would, and turns typed lines into joins, commands, clicks, hits, ticks and UI packets,
// printing what the mod sends back (README.md, "Start").
package net.minecraft.server;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.territoryvoice.api.VoiceApi;
import io.netty.buffer.Unpooled;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.event.EventNetworkChannel;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Main {
    private final MinecraftServer server;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Minecraft client = Minecraft.m_91087_();
    /** Players who left, with their position, inventory and game mode, as the server keeps them until they return. */
    private final Map<String, ServerPlayer> left = new HashMap<>();

    /**
     * The first argument is the world folder itself (default run/world); Minecraft's dedicated
     * server instead takes options such as --world and reads server.properties and eula.txt.
     */
    public static void main(String[] args) throws Exception {
        // the server console shows the mods' log at info, whatever level Maven's -q set for its own slf4j-simple
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Main console = new Main(Path.of(args.length > 0 ? args[0] : "run/world"), out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Each input line is a console instruction, not a server command as at Minecraft's
        // console; end of input stops the server as `stop` does.
        for (String line; (line = in.readLine()) != null; ) {
            if (!console.handle(line)) return;
        }
        console.handle("stop");
    }

    /** Starts the server on the world folder: levels and players, the mods, their server config, commands. */
    public Main(Path world, PrintStream out) throws Exception {
        server = new MinecraftServer(world, out);
        client.connect(server, null);
        VoiceApi.onRoomsChanged(this::printRooms);
        loadMods(world);
        // Only these two lifecycle events are posted; Forge also posts ServerAboutToStartEvent and
        // ServerStartingEvent, and posts RegisterCommandsEvent again on each /reload.
        post(new RegisterCommandsEvent(dispatcher));
        post(new ServerStartedEvent(server));
    }

    /**
     * As Forge 1.20.1 does: each META-INF/mods.toml names its mods; the class annotated @Mod with that id is constructed
     * through its no-argument constructor, the classes annotated @Mod.EventBusSubscriber join the game bus, and the SERVER config
     * registered meanwhile is read from <world>/serverconfig/<modid>-server.toml. Mods are read from class folders.
     */
    private void loadMods(Path world) throws Exception {
        ClassLoader loader = Main.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            Config toml;
            try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                toml = new TomlParser().parse(r);
            }
            List<Class<?>> classes = classesUnder(Path.of(url.toURI()).getParent().getParent(), loader);
            List<Config> mods = toml.get("mods");
            for (Config mod : mods) {
                String id = mod.get("modId");
                int configs = ModLoadingContext.get().getServerConfigs().size();
                for (Class<?> c : classes) {
                    Mod m = c.getAnnotation(Mod.class);
                    if (m != null && m.value().equals(id)) c.getConstructor().newInstance();
                }
                for (Class<?> c : classes) {
                    Mod.EventBusSubscriber s = c.getAnnotation(Mod.EventBusSubscriber.class);
                    // The annotation's bus and Dist settings are ignored, so every subscriber
                    // joins the game bus; Forge registers bus = MOD classes on the mod's own bus
                    // and skips classes meant for the other side.
                    if (s != null && s.modid().equals(id)) MinecraftForge.EVENT_BUS.register(c);
                }
                ModList.get().add(id);
                Path file = world.resolve("serverconfig").resolve(id + "-server.toml");
                List<IConfigSpec<?>> specs = ModLoadingContext.get().getServerConfigs();
                for (IConfigSpec<?> spec : specs.subList(configs, specs.size())) {
                    // A missing file leaves the spec unloaded; Forge instead writes the file with
                    // its defaults and loads those.
                    if (Files.exists(file)) {
                        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                            spec.acceptConfig(new TomlParser().parse(r));
                        }
                    }
                }
            }
        }
    }

    private static List<Class<?>> classesUnder(Path root, ClassLoader loader) throws Exception {
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(p).toString().replace('/', '.').replace('\\', '.');
                try {
                    classes.add(Class.forName(name.substring(0, name.length() - 6), false, loader));
                } catch (LinkageError | ClassNotFoundException ignored) {
                    // a class that can't be linked here is not one the loader would hand to Forge
                }
            }
        }
        return classes;
    }

    private void post(Event event) {
        MinecraftForge.EVENT_BUS.post(event);
    }

    private void print(String line) {
        server.print(line);
    }

    /** One typed line; false after `stop`. */
    public boolean handle(String line) {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty() || a[0].startsWith("#")) return true;
        try {
            switch (a[0]) {
                case "stop" -> {
                    server.stopRunning();
                    post(new ServerStoppingEvent(server));
                    for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) quit(p);
                    return false;
                }
                case "join" -> join(a[1], a.length > 2 && a[2].equals("op"));
                case "quit" -> quit(player(a[1]));
                case "as" -> command(player(a[1]), line.trim().substring(line.trim().indexOf('/') + 1));
                case "move" -> move(player(a[1]), a);
                case "mode" -> player(a[1]).f_8941_.m_143473_(GameType.valueOf(a[2].toUpperCase(Locale.ROOT)));
                case "give" -> give(player(a[1]), a[2], Integer.parseInt(a[3]));
                case "inv" -> print("* " + a[1] + ": " + player(a[1]).m_150109_().describe());
                case "setblock" -> level(a, 5).setBlock(pos(a, 1), id(a[4]));
                case "put" -> put(level(a, 6), pos(a, 1), a[4], Integer.parseInt(a[5]));
                case "break", "place", "use", "hit" -> block(a[0], player(a[1]), pos(a, 2), a.length > 5 ? id(a[5]) : "minecraft:stone");
                case "hurt" -> hurt(player(a[1]), player(a[2]), a.length > 3 ? Float.parseFloat(a[3]) : 4);
                case "kill" -> die(player(a[2]), player(a[1]));
                case "killmob" -> killMob(player(a[1]), a[2]);
                case "respawn" -> respawn(player(a[1]));
                case "explode" -> explode(level(a, 5), pos(a, 1), Double.parseDouble(a[4]));
                case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "ui" -> ui(player(a[1]), line.substring(line.indexOf('{')));
                case "client" -> {
                    client.connect(server, player(a[1]));
                    print("* client: " + a[1]);
                }
                case "hud" -> hud();
                case "screen" -> screen();
                case "click" -> click(Integer.parseInt(a[1]));
                case "scroll" -> scroll(Double.parseDouble(a[1]));
                case "sent" -> {
                    for (String s : player(a[1]).f_8906_.drain()) print("> " + s);
                }
                case "voice" -> {
                    VoiceApi.connect(player(a[1]).getUUID());
                    print("* " + a[1] + " voice connected");
                }
                case "score" -> {
                    Objective o = server.m_129896_().addObjective(a[2]);
                    server.m_129896_().m_83471_(a[1], o).m_83402_(Integer.parseInt(a[3]));
                }
                case "team" -> team(a[1]);
                default -> print("* unknown line: " + line);
            }
        } catch (ConsoleError e) {
            print("* " + e.getMessage());
        } catch (RuntimeException e) {
            print("* error: " + e);
            e.printStackTrace();
        }
        return true;
    }

    /** A line that can't be carried out, told back on the console. */
    private static final class ConsoleError extends RuntimeException {
        ConsoleError(String message) { super(message); }
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new ConsoleError("no player " + name + " online");
        return p;
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static String id(String id) {
        return new ResourceLocation(id).toString();
    }

    /** The level named at a[i], or the overworld. */
    private ServerLevel level(String[] a, int i) {
        if (a.length <= i) return server.m_129783_();
        ServerLevel level = server.getLevel(a[i]);
        if (level == null) throw new ConsoleError("no level " + a[i]);
        return level;
    }

    private void join(String name, boolean op) {
        if (server.getPlayerList().getPlayerByName(name) != null) throw new ConsoleError(name + " is already online");
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // Returning players are kept only in memory and lost when the console stops; Minecraft
        // reads them back from the world's playerdata files. A new player starts at (0, 64, 0)
        // rather than at the world spawn.
        ServerPlayer p = left.remove(name);
        if (p == null) {
            p = new ServerPlayer(server, server.m_129783_(), uuid, name, op ? 4 : 0);
            p.setPos(0, 64, 0);
        }
        p.tickCount = 0;
        server.getProfileCache().add(new GameProfile(uuid, name));
        server.getPlayerList().add(p);
        post(new PlayerEvent.PlayerLoggedInEvent(p));
    }

    private void quit(ServerPlayer p) {
        post(new PlayerEvent.PlayerLoggedOutEvent(p));
        server.getPlayerList().remove(p);
        left.put(p.m_6302_(), p);
        VoiceApi.disconnect(p.getUUID());
        if (client.isPlayedBy(p)) {
            post(new ClientPlayerNetworkEvent.LoggingOut());
            client.connect(server, null);
        }
    }

    /** As the server runs a typed command: a parse error goes back to the player in red. */
    private void command(ServerPlayer p, String command) {
        try {
            // No Forge CommandEvent is posted first, and a syntax error sends only the message;
            // Minecraft also shows the command text up to the error position.
            dispatcher.execute(command, new CommandSourceStack(server, p));
        } catch (CommandSyntaxException e) {
            p.sendSystemMessage(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED));
        } catch (RuntimeException e) {
            p.sendSystemMessage(Component.literal("An unexpected error occurred trying to execute that command").withStyle(ChatFormatting.RED));
            e.printStackTrace();
        }
    }

    private void move(ServerPlayer p, String[] a) {
        if (a.length > 5) p.setLevel(level(a, 5));
        p.setPos(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
    }

    private static ItemStack stack(String itemId, int count) {
        Item item = Items.byId(new ResourceLocation(itemId));
        if (item == Items.f_41852_) throw new ConsoleError("unknown item " + itemId);
        return new ItemStack(item, count);
    }

    private void give(ServerPlayer p, String itemId, int count) {
        ItemStack rest = stack(itemId, count);
        if (!p.m_150109_().m_36054_(rest)) print("* inventory full, " + rest.m_41613_() + " left over");
    }

    private void put(Level level, BlockPos pos, String itemId, int count) {
        if (!(level.m_7702_(pos) instanceof BaseContainerBlockEntity box)) throw new ConsoleError("no container at " + pos);
        ItemStack rest = stack(itemId, count);
        if (!box.items.add(rest, box.m_6643_())) print("* container full, " + rest.m_41613_() + " left over");
    }

    /** break, place, use or hit: the event first, and the block changes only when it was not cancelled. */
    private void block(String kind, ServerPlayer p, BlockPos pos, String placed) {
        Level level = p.level();
        Event e = switch (kind) {
            case "break" -> new BlockEvent.BreakEvent(level, pos, p);
            case "place" -> new BlockEvent.EntityPlaceEvent(level, pos, p);
            case "use" -> new PlayerInteractEvent.RightClickBlock(p, pos, InteractionHand.MAIN_HAND);
            default -> new PlayerInteractEvent.LeftClickBlock(p, pos, InteractionHand.MAIN_HAND);
        };
        if (MinecraftForge.EVENT_BUS.post(e)) {
            print("* " + kind + " cancelled");
            return;
        }
        // Breaking drops no items and placing takes none from the hand, unlike survival play in
        // Minecraft.
        String was = level.getBlock(pos);
        switch (kind) {
            case "break" -> level.setBlock(pos, Level.AIR);
            case "place" -> level.setBlock(pos, placed);
            default -> { }
        }
        String what = kind.equals("place") ? placed : was;
        String opened = kind.equals("use") && level.m_7702_(pos) instanceof BaseContainerBlockEntity box
                ? ", opened: " + box.items.describe() : "";
        print("* " + p.m_6302_() + " " + kind + " " + what + " at " + pos + opened);
    }

    private void hurt(ServerPlayer attacker, ServerPlayer victim, float amount) {
        // Only LivingHurtEvent is posted, without Forge's LivingAttackEvent and LivingDamageEvent,
        // and health drops by the typed amount, so a handler's setAmount changes nothing;
        // Minecraft applies the event's amount after armour.
        if (MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(victim, new DamageSource(attacker), amount))) {
            print("* hurt cancelled");
            return;
        }
        victim.setHealth(victim.getHealth() - amount);
        print("* " + victim.m_6302_() + " health " + victim.getHealth());
        if (victim.getHealth() <= 0) die(victim, attacker);
    }

    /** The victim dies (its inventory is kept, as with keepInventory) and waits for `respawn`. */
    private void die(LivingEntity victim, Entity killer) {
        // Health is zero before the event and a cancelled LivingDeathEvent is ignored; in Forge
        // cancelling it keeps the entity alive.
        victim.setHealth(0);
        post(new LivingDeathEvent(victim, new DamageSource(killer)));
        print("* " + (victim instanceof ServerPlayer p ? p.m_6302_() : victim.m_6095_().getId().toString()) + " died");
    }

    private void killMob(ServerPlayer killer, String entityId) {
        EntityType<LivingEntity> type = new EntityType<>(new ResourceLocation(entityId));
        LivingEntity mob = new LivingEntity(type, killer.level(), UUID.randomUUID());
        mob.setPos(killer.getX(), killer.getY(), killer.getZ());
        die(mob, killer);
    }

    /** Back at the world spawn with full health. */
    private void respawn(ServerPlayer p) {
        // The same player object comes back at the world spawn, beds ignored; Minecraft builds a
        // new ServerPlayer on respawn.
        p.setHealth(20);
        p.setLevel(server.m_129783_());
        BlockPos spawn = server.m_129783_().m_220360_();
        p.setPos(spawn.getX(), spawn.getY(), spawn.getZ());
        post(new PlayerEvent.PlayerRespawnEvent(p));
    }

    /** Every block within r goes, unless a handler takes it off the list. */
    private void explode(Level level, BlockPos center, double r) {
        // Blocks are chosen by distance alone, with no ExplosionEvent.Start and no drops;
        // Minecraft casts rays weighed by blast resistance, and its Detonate event also lists the
        // entities hit.
        List<BlockPos> affected = new ArrayList<>();
        int n = (int) Math.ceil(r);
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(center.getX() - n, center.getY() - n, center.getZ() - n),
                new BlockPos(center.getX() + n, center.getY() + n, center.getZ() + n))) {
            double dx = pos.getX() - center.getX(), dy = pos.getY() - center.getY(), dz = pos.getZ() - center.getZ();
            if (dx * dx + dy * dy + dz * dz <= r * r && !level.getBlock(pos).equals(Level.AIR)) affected.add(pos);
        }
        post(new ExplosionEvent.Detonate(level, affected));
        List<String> destroyed = new ArrayList<>();
        for (BlockPos pos : affected) {
            destroyed.add(level.getBlock(pos) + " " + pos);
            level.setBlock(pos, Level.AIR);
        }
        print("* destroyed: " + (destroyed.isEmpty() ? "nothing" : String.join(", ", destroyed)));
    }

    private void tick(int n) {
        for (int i = 0; i < n; i++) {
            // No LevelTickEvent is posted around each level's tick, as Forge does.
            post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            for (ServerLevel level : server.getAllLevels()) level.tick();
            for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) {
                p.tickCount++;
                post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
                post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
            }
            post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        }
    }

    /** The player's client sends a UI action: one UTF string on territorymap:actions. */
    private void ui(ServerPlayer p, String json) {
        EventNetworkChannel channel = NetworkRegistry.findEventChannel(new ResourceLocation("territorymap", "actions"));
        if (channel == null) throw new ConsoleError("no channel territorymap:actions");
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeUtf(json);
        channel.post(new NetworkEvent(buf, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, p)));
    }

    private void hud() {
        if (client.f_91074_ == null) throw new ConsoleError("no client");
        GuiGraphics g = new GuiGraphics();
        post(new RenderGuiEvent.Post(g));
        for (GuiGraphics.Text t : g.texts()) print("| " + t.text());
    }

    private Screen openScreen() {
        Screen s = client.getScreen();
        if (s == null) throw new ConsoleError("no screen open");
        return s;
    }

    private List<GuiGraphics.Text> render(Screen s) {
        GuiGraphics g = new GuiGraphics();
        s.m_88315_(g, -1, -1, 0);
        return g.texts().stream().filter(GuiGraphics.Text::visible).collect(Collectors.toList());
    }

    private void screen() {
        for (GuiGraphics.Text t : render(openScreen())) print("| " + t.text());
    }

    /** Clicks the screen's row N: the Nth visible string drawn inside its scissor box. */
    private void click(int n) {
        Screen s = openScreen();
        List<GuiGraphics.Text> rows = render(s).stream().filter(GuiGraphics.Text::clipped).collect(Collectors.toList());
        if (n < 1 || n > rows.size()) throw new ConsoleError("no row " + n);
        GuiGraphics.Text row = rows.get(n - 1);
        s.m_6375_(row.x() + 1, row.y() + 1, 0);
    }

    private void scroll(double delta) {
        Screen s = openScreen();
        s.m_6050_(s.f_96543_ / 2.0, s.f_96544_ / 2.0, delta);
    }

    private void team(String name) {
        PlayerTeam t = server.m_129896_().m_83500_(name);
        if (t == null) print("* " + name + " has no team");
        else print("* team " + name + ": " + t.m_5758_() + " prefix " + t.getPlayerPrefix().getString()
                + " colour " + t.getColor().name().toLowerCase(Locale.ROOT));
    }

    private void printRooms(Map<String, VoiceApi.Room> rooms) {
        for (Map.Entry<String, VoiceApi.Room> e : rooms.entrySet()) {
            print("* voice room " + e.getKey() + " 「" + e.getValue().label + "」 listeners " + names(e.getValue().listeners)
                    + " speakers " + names(e.getValue().speakers));
        }
    }

    private String names(Iterable<UUID> ids) {
        List<String> names = new ArrayList<>();
        for (UUID id : ids) names.add(server.getProfileCache().get(id).map(GameProfile::getName).orElse(id.toString()));
        return "[" + String.join(", ", names) + "]";
    }
}
