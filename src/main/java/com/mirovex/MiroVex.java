/*
 * Forge mod entry point: the constructor registers the server config spec, sets up networking and
 * UI action handling, subscribes the listed handler classes to the Forge event bus, and adds two
 * listeners. One listener hands the command dispatcher to TerritoryCommand when commands are
 * registered. The other advances the war, drill, diplomacy, voice, nametag and map subsystems once
 * per server tick.
 */
package com.mirovex;

import com.mojang.logging.LogUtils;
import com.mirovex.command.TerritoryCommand;
import com.mirovex.config.TerritoryConfig;
import com.mirovex.data.DiplomacyManager;
import com.mirovex.data.DrillManager;
import com.mirovex.data.NametagManager;
import com.mirovex.data.WarManager;
import com.mirovex.handler.CombatRelationHandler;
import com.mirovex.handler.ExplosionHandler;
import com.mirovex.handler.IntruderHandler;
import com.mirovex.handler.ParticleHandler;
import com.mirovex.handler.ProtectionHandler;
import com.mirovex.handler.SelectionHandler;
import com.mirovex.handler.TaskHandler;
import com.mirovex.handler.TerritoryEvents;
import com.mirovex.handler.WarHandler;
import com.mirovex.integrations.VoiceIntegration;
import com.mirovex.integrations.XaeroMapSender;
import com.mirovex.network.ModNetwork;
import com.mirovex.network.UiActionHandler;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(MiroVex.MODID)
public class MiroVex {

    public static final String MODID = "mirovex";
    public static final Logger LOGGER = LogUtils.getLogger();

    public MiroVex() {
        // 配置
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, TerritoryConfig.SPEC);

        // 注册：网络、GUI 动作、事件监听
        ModNetwork.init();
        UiActionHandler.register();

        // Registering a Class rather than an instance makes Forge bind only that class's static
        // @SubscribeEvent methods.
        MinecraftForge.EVENT_BUS.register(IntruderHandler.class);
        // 选区先于保护: 选区模式下的点击在他人领地内也能选点 (如战后吞并)
        MinecraftForge.EVENT_BUS.register(SelectionHandler.class);
        MinecraftForge.EVENT_BUS.register(ProtectionHandler.class);
        MinecraftForge.EVENT_BUS.register(CombatRelationHandler.class);
        MinecraftForge.EVENT_BUS.register(TerritoryEvents.class);
        MinecraftForge.EVENT_BUS.register(WarHandler.class);
        MinecraftForge.EVENT_BUS.register(TaskHandler.class);
        MinecraftForge.EVENT_BUS.register(ParticleHandler.class);
        MinecraftForge.EVENT_BUS.register(ExplosionHandler.class);

        // addListener infers the event type from each method reference's parameter, so these two
        // methods need no @SubscribeEvent annotation.
        MinecraftForge.EVENT_BUS.addListener(MiroVex::registerCommands);
        MinecraftForge.EVENT_BUS.addListener(MiroVex::onServerTick);
    }

    private static void registerCommands(RegisterCommandsEvent e) {
        TerritoryCommand.register(e.getDispatcher());
    }

    /** 服务器心跳：战争 / 钻头 / 外交 / 语音 / 名片 / 地图 定时推进。 */
    private static void onServerTick(TickEvent.ServerTickEvent e) {
        // ServerTickEvent fires at both the START and END of every tick, so returning on START
        // makes each subsystem advance exactly once per tick.
        if (e.phase != TickEvent.Phase.END) return;
        net.minecraft.server.MinecraftServer server = e.getServer();
        // These six calls run in this fixed order within one tick, so anything the war manager
        // changes is already visible to the calls after it.
        WarManager.get().tick(server);
        DrillManager.get().tick(server);
        DiplomacyManager.get().tick(server);
        VoiceIntegration.tick(server);
        NametagManager.tick(server);
        XaeroMapSender.tick(server);
    }
}
