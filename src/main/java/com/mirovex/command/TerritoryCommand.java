/*
 * Builds the whole /territory command tree for Brigadier and implements the handlers its nodes
 * call here, replying to the sender with coloured chat lines. Most handlers follow one path. They
 * resolve the calling player, find the territory that player belongs to through TerritoryManager,
 * and check ownership or a Permission. Then they change the shared Territory object, call save(),
 * and refresh nametags or map markers. Handlers for wars, diplomacy, treasury, waypoints and
 * public regions instead hand the work to their manager, which returns an error string or null.
 * Zone, plot, sea and admin region commands read the same SelectionManager selection that select
 * toggles and creation consumes.
 */
package com.mirovex.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mirovex.config.TerritoryConfig;
import com.mirovex.data.DiplomacyManager;
import com.mirovex.data.MemberInfo;
import com.mirovex.data.NamedRegion;
import com.mirovex.data.NametagManager;
import com.mirovex.data.Permission;
import com.mirovex.data.RegionManager;
import com.mirovex.data.SelectionManager;
import com.mirovex.data.Settings;
import com.mirovex.data.TeleportManager;
import com.mirovex.data.Territory;
import com.mirovex.data.TerritoryManager;
import com.mirovex.data.TerritoryPosition;
import com.mirovex.data.TreasuryManager;
import com.mirovex.data.War;
import com.mirovex.data.WarManager;
import com.mirovex.integrations.XaeroMapSender;
import com.mirovex.network.ModNetwork;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * A static-only holder. The private constructor keeps it from being instantiated, and the state it
 * reads and writes lives in managers and config outside this class. Handlers return 1 on success
 * and 0 on any rejection, which is the integer Brigadier reports as the command result.
 */
public final class TerritoryCommand {

    private TerritoryCommand() {
    }

    /* ================= 注册 ================= */

    private static final int PAGE_SIZE = 10;

    /**
     * Registers one root node, territory, with every subcommand beneath it. Each branch ends in an
     * executes lambda that reads typed arguments from the context by the name given when the
     * argument node was declared. Renaming one side without the other makes that lookup throw when
     * the command runs. An optional trailing argument is modelled as two executes on consecutive
     * nodes: list runs with page 1, and list <page> runs with the given page. The drill and task
     * branches come from DrillCommand and TaskCommand and are attached last.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // The parser enforces argument bounds before any handler runs: page at least 1, setmaxsize
        // 1 to 125 chunks, setmaxmembers 2 to 200, upgradecost level 0 to 100, and withdraw count
        // 1 to 256 * 9 = 2304, with 64 used when the count is left out. Among the nodes built
        // here, only forceend carries a requires guard. Most admin handlers check inside their
        // bodies instead. Greedy strings take the rest of the line, spaces included: war order,
        // admin set value, upgradecost items, peace items, and the region and sea names. Revoke,
        // unauthorize and region clear pass empty strings.
        d.register(Commands.m_82127_("territory")
                // 选区 / 创建 / 列表 / 信息 / 申请
                .then(Commands.m_82127_("select").executes(c -> select(c.getSource())))
                .then(Commands.m_82127_("cost").executes(c -> cost(c.getSource())))
                .then(Commands.m_82127_("gui").executes(c -> gui(c.getSource())))
                .then(Commands.m_82127_("create")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(c -> create(c.getSource(),
                                        StringArgumentType.getString(c, "name")))))
                .then(Commands.m_82127_("list")
                        .executes(c -> list(c.getSource(), 1))
                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                                .executes(c -> list(c.getSource(), IntegerArgumentType.getInteger(c, "page")))))
                .then(Commands.m_82127_("info")
                        .executes(c -> info(c.getSource(), null))
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(c -> info(c.getSource(), StringArgumentType.getString(c, "name")))))
                .then(Commands.m_82127_("apply")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(c -> apply(c.getSource(), StringArgumentType.getString(c, "name")))))
                // 成员管理
                .then(Commands.m_82127_("invite")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> invite(c.getSource(), EntityArgument.m_91474_(c, "player")))))
                .then(Commands.m_82127_("accept")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> accept(c.getSource(), EntityArgument.m_91474_(c, "player"), true))))
                .then(Commands.m_82127_("deny")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> accept(c.getSource(), EntityArgument.m_91474_(c, "player"), false))))
                .then(Commands.m_82127_("kick")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> kick(c.getSource(), EntityArgument.m_91474_(c, "player")))))
                .then(Commands.m_82127_("setperm")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("perm", StringArgumentType.word())
                                        .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                                .executes(c -> setPerm(c.getSource(),
                                                        EntityArgument.m_91474_(c, "player"),
                                                        StringArgumentType.getString(c, "perm"),
                                                        BoolArgumentType.getBool(c, "value")))))))
                .then(Commands.m_82127_("members")
                        .executes(c -> members(c.getSource(), null))
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(c -> members(c.getSource(), StringArgumentType.getString(c, "name")))))
                .then(Commands.m_82127_("requests")
                        .executes(c -> requests(c.getSource())))
                .then(Commands.m_82127_("leave").executes(c -> leave(c.getSource())))
                .then(Commands.m_82127_("rename")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(c -> rename(c.getSource(), StringArgumentType.getString(c, "name")))))
                .then(Commands.m_82127_("delete").executes(c -> delete(c.getSource(), false))
                        .then(Commands.m_82127_("confirm").executes(c -> delete(c.getSource(), true))))
                // 白名单 / 友方 / 传送点 / 战争
                .then(Commands.m_82127_("whitelist")
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(c -> whitelistAdd(c.getSource(), EntityArgument.m_91474_(c, "player")))))
                        .then(Commands.m_82127_("remove")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(c -> whitelistRemove(c.getSource(), EntityArgument.m_91474_(c, "player")))))
                        .then(Commands.m_82127_("list").executes(c -> whitelistList(c.getSource()))))
                .then(Commands.m_82127_("ally")
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(c -> allyAdd(c.getSource(), StringArgumentType.getString(c, "name")))))
                        .then(Commands.m_82127_("remove")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(c -> allyRemove(c.getSource(), StringArgumentType.getString(c, "name")))))
                        .then(Commands.m_82127_("list").executes(c -> allyList(c.getSource()))))
                .then(Commands.m_82127_("tp")
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(c -> tpSet(c.getSource(), StringArgumentType.getString(c, "name")))))
                        .then(Commands.m_82127_("list").executes(c -> tpList(c.getSource())))
                        .then(Commands.m_82127_("delete")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(c -> tpDelete(c.getSource(), StringArgumentType.getString(c, "name")))))
                        .then(Commands.m_82127_("toggle")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(c -> tpToggle(c.getSource(), StringArgumentType.getString(c, "name"))))))
                .then(Commands.m_82127_("war")
                        .then(Commands.m_82127_("declare")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(c -> warDeclare(c.getSource(), StringArgumentType.getString(c, "name")))))
                        .then(Commands.m_82127_("info").executes(c -> warInfo(c.getSource())))
                        .then(Commands.m_82127_("forceend").requires(s -> s.m_6761_(2))
                                .executes(c -> warForceEnd(c.getSource())))
                        .then(Commands.m_82127_("commander")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(c -> warCommander(c.getSource(), EntityArgument.m_91474_(c, "player")))))
                        .then(Commands.m_82127_("team")
                                .then(Commands.m_82127_("create")
                                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                                .executes(c -> warTeamCreate(c.getSource(),
                                                        StringArgumentType.getString(c, "name")))))
                                .then(Commands.m_82127_("delete")
                                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                                .executes(c -> warTeamDelete(c.getSource(),
                                                        StringArgumentType.getString(c, "name")))))
                                .then(Commands.m_82127_("join")
                                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                                .executes(c -> warTeamJoin(c.getSource(),
                                                        StringArgumentType.getString(c, "name"), null))
                                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                        .executes(c -> warTeamJoin(c.getSource(),
                                                                StringArgumentType.getString(c, "name"),
                                                                EntityArgument.m_91474_(c, "player"))))))
                                .then(Commands.m_82127_("leave")
                                        .executes(c -> warTeamLeave(c.getSource())))
                                .then(Commands.m_82127_("leader")
                                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                        .executes(c -> warTeamLeader(c.getSource(),
                                                                StringArgumentType.getString(c, "name"),
                                                                EntityArgument.m_91474_(c, "player"))))))
                                .then(Commands.m_82127_("list")
                                        .executes(c -> warTeamList(c.getSource()))))
                        .then(Commands.m_82127_("join")
                                .then(Commands.m_82129_("war", StringArgumentType.word())
                                        .then(Commands.m_82127_("attacker")
                                                .executes(c -> warJoin(c.getSource(),
                                                        StringArgumentType.getString(c, "war"), "attacker")))
                                        .then(Commands.m_82127_("defender")
                                                .executes(c -> warJoin(c.getSource(),
                                                        StringArgumentType.getString(c, "war"), "defender")))
                                        .then(Commands.m_82127_("third")
                                                .executes(c -> warJoin(c.getSource(),
                                                        StringArgumentType.getString(c, "war"), "third")))))
                        .then(Commands.m_82127_("order")
                                .then(Commands.m_82129_("args2", StringArgumentType.greedyString())
                                        .executes(c -> warOrder(c.getSource(),
                                                StringArgumentType.getString(c, "args2"))))))
                .then(Commands.m_82127_("claim")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(c -> claim(c.getSource(), StringArgumentType.getString(c, "name")))))
                // 管理员设置
                .then(Commands.m_82127_("admin")
                        .then(Commands.m_82127_("setmaxsize")
                                .then(Commands.m_82129_("chunks", IntegerArgumentType.integer(1, 125))
                                        .executes(c -> adminSetMaxSize(c.getSource(), IntegerArgumentType.getInteger(c, "chunks")))))
                        .then(Commands.m_82127_("setmaxmembers")
                                .then(Commands.m_82129_("members", IntegerArgumentType.integer(2, 200))
                                        .executes(c -> adminSetMaxMembers(c.getSource(), IntegerArgumentType.getInteger(c, "members")))))
                        .then(Commands.m_82127_("settings")
                                .executes(c -> adminSettings(c.getSource())))
                        .then(Commands.m_82127_("keys")
                                .executes(c -> adminKeys(c.getSource())))
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("key", StringArgumentType.word())
                                        .then(Commands.m_82129_("value", StringArgumentType.greedyString())
                                                .executes(c -> adminSet(c.getSource(),
                                                        StringArgumentType.getString(c, "key"),
                                                        StringArgumentType.getString(c, "value"))))))
                        .then(Commands.m_82127_("upgradecost")
                                .then(Commands.m_82129_("level", IntegerArgumentType.integer(0, 100))
                                        .then(Commands.m_82129_("items", StringArgumentType.greedyString())
                                                .executes(c -> adminUpgradeCost(c.getSource(),
                                                        IntegerArgumentType.getInteger(c, "level"),
                                                        StringArgumentType.getString(c, "items"))))))
                        .then(Commands.m_82127_("region")
                                .then(Commands.m_82127_("set")
                                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                                .then(Commands.m_82129_("type", StringArgumentType.word())
                                                        .executes(c -> adminRegionSet(c.getSource(),
                                                                StringArgumentType.getString(c, "name"),
                                                                StringArgumentType.getString(c, "type"))))))
                                .then(Commands.m_82127_("delete")
                                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                                .executes(c -> adminRegionDelete(c.getSource(),
                                                        StringArgumentType.getString(c, "name")))))
                                .then(Commands.m_82127_("list")
                                        .executes(c -> adminRegionList(c.getSource())))))
                // 外交(分级职位/空间授权)、和谈、经济(国库)、区划/私人土地、区域命名、等级升级、待处理请求
                .then(Commands.m_82127_("diplomat")
                        .then(Commands.m_82127_("appoint")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("position", StringArgumentType.word())
                                                .executes(c -> diplAppoint(c.getSource(),
                                                        EntityArgument.m_91474_(c, "player"),
                                                        StringArgumentType.getString(c, "position"), false)))))
                        .then(Commands.m_82127_("revoke")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(c -> diplAppoint(c.getSource(),
                                                EntityArgument.m_91474_(c, "player"), "", true))))
                        .then(Commands.m_82127_("authorize")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("target", StringArgumentType.word())
                                                .executes(c -> diplAuthorize(c.getSource(),
                                                        EntityArgument.m_91474_(c, "player"),
                                                        StringArgumentType.getString(c, "target"), false)))))
                        .then(Commands.m_82127_("unauthorize")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(c -> diplAuthorize(c.getSource(),
                                                EntityArgument.m_91474_(c, "player"), "", true))))
                        .then(Commands.m_82127_("list")
                                .executes(c -> diplList(c.getSource()))))
                .then(Commands.m_82127_("peace")
                        .then(Commands.m_82127_("propose")
                                .then(Commands.m_82129_("target", StringArgumentType.word())
                                        .then(Commands.m_82127_("none")
                                                .executes(c -> peacePropose(c.getSource(),
                                                        StringArgumentType.getString(c, "target"), "none", "")))
                                        .then(Commands.m_82127_("land")
                                                .executes(c -> peacePropose(c.getSource(),
                                                        StringArgumentType.getString(c, "target"), "land", "")))
                                        .then(Commands.m_82127_("items")
                                                .then(Commands.m_82129_("items", StringArgumentType.greedyString())
                                                        .executes(c -> peacePropose(c.getSource(),
                                                                StringArgumentType.getString(c, "target"), "items",
                                                                StringArgumentType.getString(c, "items")))))))
                        .then(Commands.m_82127_("list")
                                .executes(c -> peaceList(c.getSource())))
                        .then(Commands.m_82127_("accept")
                                .then(Commands.m_82129_("from", StringArgumentType.word())
                                        .executes(c -> peaceRespond(c.getSource(),
                                                StringArgumentType.getString(c, "from"), true))))
                        .then(Commands.m_82127_("decline")
                                .then(Commands.m_82129_("from", StringArgumentType.word())
                                        .executes(c -> peaceRespond(c.getSource(),
                                                StringArgumentType.getString(c, "from"), false)))))
                .then(Commands.m_82127_("treasury")
                        .then(Commands.m_82127_("set")
                                .executes(c -> treasurySet(c.getSource())))
                        .then(Commands.m_82127_("info")
                                .executes(c -> treasuryInfo(c.getSource())))
                        .then(Commands.m_82127_("upgrade")
                                .executes(c -> treasuryUpgrade(c.getSource())))
                        .then(Commands.m_82127_("withdraw")
                                .then(Commands.m_82129_("item", StringArgumentType.word())
                                        .executes(c -> treasuryWithdraw(c.getSource(),
                                                StringArgumentType.getString(c, "item"), 64))
                                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 256 * 9))
                                                .executes(c -> treasuryWithdraw(c.getSource(),
                                                        StringArgumentType.getString(c, "item"),
                                                        IntegerArgumentType.getInteger(c, "count"))))))
                        .then(Commands.m_82127_("logs")
                                .executes(c -> treasuryLogs(c.getSource()))))
                .then(Commands.m_82127_("zone")
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .then(Commands.m_82129_("level", StringArgumentType.word())
                                                .executes(c -> zoneSet(c.getSource(),
                                                        StringArgumentType.getString(c, "name"),
                                                        StringArgumentType.getString(c, "level"))))))
                        .then(Commands.m_82127_("delete")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(c -> zoneDelete(c.getSource(),
                                                StringArgumentType.getString(c, "name")))))
                        .then(Commands.m_82127_("list")
                                .executes(c -> zoneList(c.getSource())))
                )
                .then(Commands.m_82127_("plot")
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                                .executes(c -> plotSet(c.getSource(),
                                                        EntityArgument.m_91474_(c, "player"),
                                                        StringArgumentType.getString(c, "name"))))))
                        .then(Commands.m_82127_("delete")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(c -> plotDelete(c.getSource(),
                                                StringArgumentType.getString(c, "name")))))
                        .then(Commands.m_82127_("transfer")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(c -> plotTransfer(c.getSource(),
                                                        StringArgumentType.getString(c, "name"),
                                                        EntityArgument.m_91474_(c, "player"))))))
                        .then(Commands.m_82127_("list")
                                .executes(c -> plotList(c.getSource())))
                )
                .then(Commands.m_82127_("region")
                        .then(Commands.m_82127_("name")
                                .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                        .executes(c -> regionNameSet(c.getSource(),
                                                StringArgumentType.getString(c, "name")))))
                        .then(Commands.m_82127_("clear")
                                .executes(c -> regionNameSet(c.getSource(), "")))
                        .then(Commands.m_82127_("info")
                                .executes(c -> regionInfo(c.getSource())))
                )
                .then(Commands.m_82127_("sea")
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                        .executes(c -> seaSet(c.getSource(),
                                                StringArgumentType.getString(c, "name")))))
                        .then(Commands.m_82127_("delete")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(c -> seaDelete(c.getSource(),
                                                StringArgumentType.getString(c, "name")))))
                        .then(Commands.m_82127_("list")
                                .executes(c -> seaList(c.getSource())))
                )
                .then(Commands.m_82127_("upgrade")
                        .executes(c -> upgradeLevel(c.getSource())))
                .then(Commands.m_82127_("request")
                        .then(Commands.m_82127_("list").executes(c -> reqList(c.getSource())))
                        .then(Commands.m_82127_("accept")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(c -> reqResolve(c.getSource(),
                                                StringArgumentType.getString(c, "id"), true))))
                        .then(Commands.m_82127_("decline")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(c -> reqResolve(c.getSource(),
                                                StringArgumentType.getString(c, "id"), false)))))
                .then(DrillCommand.build())
                .then(TaskCommand.build())
        );
    }

    /* ================= 通用工具 ================= */

    private static void send(CommandSourceStack src, Component msg) {
        // Every chat reply to the command sender in this class goes through this one call, so err
        // and ok differ only in prefix and colour. The component is captured in a supplier
        // together with the false flag.
        src.m_288197_(() -> msg, false);
    }

    private static void err(CommandSourceStack src, String msg) {
        // Produces a red line with a stop-sign prefix. It only reports. The caller still returns 0
        // itself so that Brigadier sees the command as failed.
        send(src, Component.m_237113_("⛔ " + msg).m_130940_(ChatFormatting.RED));
    }

    private static void ok(CommandSourceStack src, String msg) {
        // Produces a green line with a tick prefix for a successful action. The caller still
        // returns 1 itself.
        send(src, Component.m_237113_("✔ " + msg).m_130940_(ChatFormatting.GREEN));
    }

    /**
     * Resolves a printable name in three steps. First it uses the name of the online player with
     * that UUID. Next it uses the GameProfile returned for the UUID by the lookup object from
     * server.m_129927_(). Last it falls back to the first 8 characters of the UUID text, which are
     * the hex digits before the first dash. A player known to neither source still gets a short,
     * stable label.
     */
    private static String playerName(MinecraftServer server, UUID uuid) {
        ServerPlayer sp = server.m_6846_().m_11259_(uuid);
        if (sp != null) return sp.m_7755_().getString();
        // The lookup object can be null, so it is checked before use. When it is null, or holds no
        // profile for the UUID, the method falls through to the UUID prefix.
        if (server.m_129927_() != null) {
            Optional<GameProfile> gp = server.m_129927_().m_11002_(uuid);
            if (gp.isPresent()) return gp.get().getName();
        }
        return uuid.toString().substring(0, 8);
    }

    private static boolean validName(String name) {
        // Accepts 2 to 16 characters, each either a word character [a-zA-Z0-9_] or a CJK ideograph
        // in the range U+4E00 to U+9FA5. For example, ab and 北方_1 pass, a single letter fails on
        // length, and north-land fails on the dash. Creation and rename both apply this rule.
        return name.matches("[\\w\\u4e00-\\u9fa5]{2,16}");
    }

    private static String posStr(BlockPos p) {
        // Formats a block position as (x, y, z) from its integer coordinates. It is used for
        // centre and range text in the creation, gui, list and info replies.
        return "(" + p.m_123341_() + ", " + p.m_123342_() + ", " + p.m_123343_() + ")";
    }

    /* ================= 管理员 ================= */

    private static int adminSetMaxSize(CommandSourceStack src, int chunks) {
        // The argument node is open to every sender, so the check happens here. Without level 2
        // the sender gets an OP-required error and the command returns 0.
        if (!src.m_6761_(2)) {
            err(src, "需要 OP 权限");
            return 0;
        }
        TerritoryManager.get().setMaxSizeChunks(chunks);
        // The reply converts chunks to blocks as chunks * 16, so 8 chunks is reported as 128x128
        // blocks. The argument node has already limited chunks to 1 through 125.
        ok(src, "领地最大边长已设为 " + chunks + " 区块 (" + (chunks * 16) + "x" + (chunks * 16) + " 方块)");
        return 1;
    }

    private static int adminSetMaxMembers(CommandSourceStack src, int members) {
        if (!src.m_6761_(2)) {
            err(src, "需要 OP 权限");
            return 0;
        }
        // The argument node has already limited the value to 2 through 200, so no range check is
        // repeated here.
        TerritoryManager.get().setMaxMembers(members);
        ok(src, "领地最大成员数已设为 " + members + " 人");
        return 1;
    }

    private static int adminSettings(CommandSourceStack src) {
        if (!src.m_6761_(2)) {
            err(src, "需要 OP 权限");
            return 0;
        }
        // getMaxSize is in blocks, so the chunk count shown is maxSize / 16 with integer division.
        // For example, 160 shows as 10 chunks x 10 chunks (160x160 blocks), and a value of 100
        // would show 6 chunks.
        int maxSize = TerritoryManager.get().getMaxSize();
        send(src, Component.m_237113_("当前设置: 领地最大 " + (maxSize / 16) + " 区块 x " + (maxSize / 16)
                + " 区块 (" + maxSize + "x" + maxSize + " 方块), 最多 "
                + TerritoryManager.get().getMaxMembers() + " 人").m_130940_(ChatFormatting.AQUA));
        send(src, Component.m_237113_("已覆盖设置:").m_130940_(ChatFormatting.GRAY));
        // Prints each override entry as key = value in the map's iteration order. When there are
        // none, a single line says the config file defaults apply.
        if (TerritoryManager.get().overrides().isEmpty()) {
            send(src, Component.m_237113_("• (无, 均使用配置文件默认)").m_130940_(ChatFormatting.GRAY));
        } else {
            for (Map.Entry<String, ?> en : TerritoryManager.get().overrides().entrySet()) {
                send(src, Component.m_237113_("• " + en.getKey() + " = " + en.getValue()).m_130940_(ChatFormatting.GRAY));
            }
        }
        send(src, Component.m_237113_("修改: /territory admin set <key> <value> | setmaxsize | setmaxmembers | keys").m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    private static int adminKeys(CommandSourceStack src) {
        if (!src.m_6761_(2)) {
            err(src, "需要 OP 权限");
            return 0;
        }
        send(src, Component.m_237113_("可用设置项:").m_130940_(ChatFormatting.AQUA));
        // Settings.KEYS is the same collection adminSet validates against, so this line lists
        // exactly the key names that admin set accepts, joined with commas.
        send(src, Component.m_237113_(String.join(", ", Settings.KEYS)).m_130940_(ChatFormatting.WHITE));
        // These example lines are fixed text. They are not checked against KEYS, so they must be
        // edited by hand if the key names change.
        send(src, Component.m_237113_("例: /territory admin set warCooldownHours 6 | warPenaltyItems minecraft:diamond:10,minecraft:emerald:32 | createChunks 10 | warPenaltyChunks 2").m_130940_(ChatFormatting.GRAY));
        send(src, Component.m_237113_("v1.8.1: /territory admin set warLevelGap 3 | upgradeRewardMembers 1 | upgradeRewardChunks 3 | negotiationCapitalCost 8 | negotiationMediumCost 5 | negotiationSmallCost 3").m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    private static int adminSet(CommandSourceStack src, String key, String value) {
        if (!src.m_6761_(2)) {
            err(src, "需要 OP 权限");
            return 0;
        }
        // Unknown keys are rejected before the value is parsed, so a mistyped key never reaches
        // the override map and nothing is stored.
        if (!Settings.KEYS.contains(key)) {
            err(src, "未知设置项, 可用 /territory admin keys 查看");
            return 0;
        }
        // The raw text goes through Settings.parseValue before it is stored. The confirmation
        // echoes the raw text as typed, not the parsed value.
        TerritoryManager.get().setOverride(key, Settings.parseValue(value));
        ok(src, "设置 " + key + " = " + value);
        return 1;
    }

    private static int adminUpgradeCost(CommandSourceStack src, int level, String items) {
        if (!src.m_6761_(2)) {
            err(src, "需要 OP 权限");
            return 0;
        }
        List<String> list = new ArrayList<>();
        // Splits on commas, skips entries that are empty or contain only spaces, and trims the
        // rest. For example, minecraft:iron_ingot:32, ,minecraft:gold_ingot:8 yields two entries,
        // because the middle piece is blank.
        for (String s : items.split(",")) if (!s.isBlank()) list.add(s.trim());
        // An input of only commas or spaces leaves the list empty and is refused, so this command
        // cannot set a level to an empty cost.
        if (list.isEmpty()) {
            err(src, "材料不能为空");
            return 0;
        }
        Settings.setUpgradeCostForLevel(level, list);
        // Level 0, the lowest value the argument allows, is reported as the base per-level cost.
        // Any other level is reported as the cost to reach that level.
        ok(src, "已设置" + (level <= 0 ? "基础每级" : "升级至 " + level + " 级") + "材料: " + String.join(", ", list));
        return 1;
    }

    /* ================= 选区 / 创建 ================= */

    private static int select(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        SelectionManager.Selection s = SelectionManager.get(sp);
        SelectionManager.toggle(sp);
        // The selection object is fetched before toggle and its active flag is read after, so the
        // reply describes the state toggle leaves on that object. If active is true after the
        // call, selection mode has just been turned on and the click instructions are shown.
        if (s.active) {
            ok(src, "选择模式已开启: 右键点击方块设置 A 点, 左键点击设置 B 点, 然后使用 /territory create <名称>");
        } else {
            ok(src, "选择模式已关闭");
        }
        return 1;
    }

    private static int cost(CommandSourceStack src) {
        // Both config lists are copied into local lists first. If both are empty, creation is
        // reported as free. Otherwise item costs and scoreboard costs are joined, with a semicolon
        // between the two groups only when both are present.
        List<String> itemCost = new ArrayList<>(TerritoryConfig.CREATE_COST.get());
        List<String> scoreCost = new ArrayList<>(TerritoryConfig.CREATE_COST_SCOREBOARD.get());
        if (itemCost.isEmpty() && scoreCost.isEmpty()) {
            ok(src, "创建领地免费");
        } else {
            StringBuilder msg = new StringBuilder("创建领地需要: ");
            if (!itemCost.isEmpty()) {
                // Every colon becomes " x ", so an entry a:b:3 is shown as a x b x 3.
                msg.append(itemCost.stream().map(s -> s.replace(":", " x ")).collect(Collectors.joining(", ")));
            }
            if (!scoreCost.isEmpty()) {
                if (!itemCost.isEmpty()) msg.append("; ");
                msg.append("计分板: ").append(scoreCost.stream().map(s -> s.replace(":", " x ")).collect(Collectors.joining(", ")));
            }
            send(src, Component.m_237113_(msg.toString()).m_130940_(ChatFormatting.AQUA));
        }
        // The size and member limits are printed whether or not creation costs anything, using the
        // same block-to-chunk conversion as adminSettings.
        int maxSize = TerritoryManager.get().getMaxSize();
        send(src, Component.m_237113_("领地最大 " + (maxSize / 16) + " 区块 x " + (maxSize / 16)
                + " 区块 (" + maxSize + "x" + maxSize + " 方块), 最多 "
                + TerritoryManager.get().getMaxMembers() + " 名成员").m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    private static int create(CommandSourceStack src, String name) throws CommandSyntaxException {
        // tryCreate sends its own success message to the player. This wrapper only turns a
        // returned error string into a red line and a 0 result.
        String err = tryCreate(src.m_81375_(), name);
        if (err != null) {
            err(src, err);
            return 0;
        }
        return 1;
    }

    /** 核心创建逻辑, 失败返回错误信息, 成功返回 null */
    public static String tryCreate(ServerPlayer sp, String name) {
        // Checks run in a fixed order: name format, current membership, then selection state. A
        // player who already belongs to a territory is therefore refused before their selection is
        // inspected.
        if (!validName(name)) return "名称仅支持 2-16 位中文/字母/数字/下划线";
        if (TerritoryManager.get().getTerritoryOf(sp.m_20148_()) != null) {
            return "你已属于其他领地, 请先使用 /territory leave 退出";
        }
        SelectionManager.Selection sel = SelectionManager.get(sp);
        // All three conditions must hold: selection mode is on, and both corners have been set.
        if (!sel.active || sel.pos1 == null || sel.pos2 == null) {
            return "请先选择区域 (地图圈地 或 /territory select)";
        }
        // The player's current dimension must equal the one recorded with the selection. Running
        // the command while standing in another dimension fails here, even if both corners were
        // set.
        String dim = sp.m_9236_().m_46472_().m_135782_().toString();
        if (!dim.equals(sel.dimension)) return "两个选择点必须在同一维度!";

        BlockPos p1 = sel.pos1, p2 = sel.pos2;
        // Corners are reduced to min and max per axis, so the box is the same whichever corner was
        // clicked first. Widths below are inclusive: max - min + 1.
        int minX = Math.min(p1.m_123341_(), p2.m_123341_()), maxX = Math.max(p1.m_123341_(), p2.m_123341_());
        int minY = Math.min(p1.m_123342_(), p2.m_123342_()), maxY = Math.max(p1.m_123342_(), p2.m_123342_());
        int minZ = Math.min(p1.m_123343_(), p2.m_123343_()), maxZ = Math.max(p1.m_123343_(), p2.m_123343_());

        // The size cap is the smaller of the manager limit and createChunks * 16 when createChunks
        // is positive. With a limit of 128 and createChunks 10, the second value is 160, so the
        // cap stays 128. A selection from x=10 to x=200 is then 191 wide and is refused. A
        // createChunks of 0 or less leaves the manager limit unchanged.
        int max = TerritoryManager.get().getMaxSize();
        int createChunks = Settings.createChunks();
        if (createChunks > 0) max = Math.min(max, createChunks * 16);
        if (maxX - minX + 1 > max || maxZ - minZ + 1 > max) {
            return "领地边长不能超过 " + (max / 16) + " 区块 (" + max + " 方块), 当前选区: "
                    + (maxX - minX + 1) + "x" + (maxZ - minZ + 1);
        }
        // Name uniqueness is checked only after the size check passes. It goes through findByName,
        // the same lookup apply and info use.
        if (TerritoryManager.get().findByName(name) != null) return "领地名称已存在";
        // Overlap is tested only when the config forbids it. The test uses the full box, including
        // its Y range, against the player's current level.
        if (!TerritoryConfig.ALLOW_OVERLAP.get()
                && TerritoryManager.get().overlaps(sp.m_9236_(), new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ))) {
            return "该区域与已有领地重叠";
        }
        BlockPos mn = new BlockPos(minX, minY, minZ), mx = new BlockPos(maxX, maxY, maxZ);
        // Payment and creation both happen inside chargeAndCreate. Any error it returns is passed
        // up unchanged and nothing after this line runs, so the selection is kept for another
        // attempt.
        String createErr = TerritoryManager.get().chargeAndCreate(sp, name, dim, mn, mx);
        if (createErr != null) return createErr;
        // The centre uses integer division on each axis, which truncates toward zero. For example,
        // minX -5 and maxX 4 give -1 / 2 = 0.
        sp.m_213846_(Component.m_237113_("✔ 领地「" + name + "」创建成功! 中心坐标: "
                + posStr(new BlockPos((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2))
                + ", 尺寸: " + (maxX - minX + 1) + "x" + (maxZ - minZ + 1)).m_130940_(ChatFormatting.GREEN));
        // The selection is cleared only after creation succeeds. Nametags are then refreshed
        // through the server so the new territory shows up.
        SelectionManager.clear(sp);
        NametagManager.refreshAll(sp.f_8924_);
        return null;
    }

    /** 以精确矩形创建领地 (覆盖玩家当前选区) */
    public static String tryCreateFromRect(ServerPlayer sp, String name, int x1, int z1, int x2, int z2) {
        SelectionManager.Selection sel = SelectionManager.get(sp);
        // The previous active flag is saved so it can be restored if creation fails. The corners
        // and dimension are overwritten in either case.
        boolean selecting = sel.active;
        sel.active = true;
        // The dimension is taken from where the player stands now, the same expression tryCreate
        // compares against, so its dimension check sees matching values.
        sel.dimension = sp.m_9236_().m_46472_().m_135782_().toString();
        // X and Z become the min and max of the given corners, so x1=50 and x2=10 give X from 10
        // to 50. Y runs from the level's m_141937_() value up to one below m_151558_(), so the box
        // covers that whole height range.
        sel.pos1 = new BlockPos(Math.min(x1, x2), sp.m_9236_().m_141937_(), Math.min(z1, z2));
        sel.pos2 = new BlockPos(Math.max(x1, x2), sp.m_9236_().m_151558_() - 1, Math.max(z1, z2));
        // Reusing tryCreate means this path goes through the same name, membership, size, overlap
        // and payment checks as the command. A failure leaves selection mode as the player had it.
        String err = tryCreate(sp, name);
        // On success nothing is restored here, because tryCreate has already called
        // SelectionManager.clear.
        if (err != null) sel.active = selecting;
        return err;
    }

    /* ================= GUI / 列表 / 信息 ================= */

    private static int gui(CommandSourceStack src) throws CommandSyntaxException {
        // Builds one entry per territory in allSorted order and sends them in a single packet to
        // the calling player only. The entries are a snapshot taken when the command runs.
        ServerPlayer sp = src.m_81375_();
        List<ModNetwork.GuiEntry> entries = new ArrayList<>();
        for (Territory t : TerritoryManager.get().allSorted()) {
            ModNetwork.GuiEntry e = new ModNetwork.GuiEntry();
            e.name = t.name;
            e.ownerName = playerName(src.m_81377_(), t.owner);
            e.center = posStr(t.center());
            e.memberCount = t.memberCount();
            e.maxMembers = TerritoryManager.get().getEffectiveMaxMembers(t);
            // Any non-null warState is shown as at war. The war state object itself is not put
            // into the entry.
            e.state = t.warState != null ? "战争中" : "和平";
            // canApply is false for the caller's own territory and for full ones. It compares
            // memberCount with the effective limit, so 5 of 5 gives false. It does not look at
            // whether the caller belongs to another territory; tryApply checks that when they
            // actually apply.
            e.canApply = !t.isMember(sp.m_20148_()) && t.memberCount() < TerritoryManager.get().getEffectiveMaxMembers(t);
            entries.add(e);
        }
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new ModNetwork.GuiDataPacket(entries));
        return 1;
    }

    private static int list(CommandSourceStack src, int page) {
        List<Territory> all = TerritoryManager.get().allSorted();
        if (all.isEmpty()) {
            send(src, Component.m_237113_("服务器上还没有任何领地, 快用 /territory select 圈一块地吧!").m_130940_(ChatFormatting.YELLOW));
            return 1;
        }
        // The page count uses ceiling division: 23 territories give (23 + 9) / 10 = 3 pages. The
        // empty case has already returned, so total is at least 1.
        int total = (all.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        // Pages past the end are clamped to the last one, so list 5 with 3 pages shows page 3. The
        // argument node already forbids values below 1.
        page = Math.min(page, total);
        send(src, Component.m_237113_("===== 领地列表 (" + page + "/" + total + "), 共 " + all.size() + " 个 =====").m_130940_(ChatFormatting.AQUA));
        // Page 3 of 23 gives from = 20 and to = min(30, 23) = 23. Indices 20 to 22 are printed and
        // numbered 21 to 23 by i + 1, so the numbering continues across pages.
        int from = (page - 1) * PAGE_SIZE, to = Math.min(page * PAGE_SIZE, all.size());
        for (int i = from; i < to; i++) {
            Territory t = all.get(i);
            BlockPos c = t.center();
            MutableComponent line = Component.m_237113_((i + 1) + ". " + t.name
                    + " (领地主: " + playerName(src.m_81377_(), t.owner) + ") 中心: " + posStr(c)
                    + " 成员: " + t.memberCount() + "/" + TerritoryManager.get().getEffectiveMaxMembers(t))
                    .m_130940_(ChatFormatting.WHITE);
            // The war or peace tag is appended as a separate child component so it can be coloured
            // red or green independently of the white main line.
            line.m_7220_(Component.m_237113_(t.warState != null ? " [战争]" : " [和平]")
                    .m_130940_(t.warState != null ? ChatFormatting.RED : ChatFormatting.GREEN));
            send(src, line);
        }
        return 1;
    }

    private static int info(CommandSourceStack src, String name) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        // With a name, the territory is looked up by name. Without one, the territory at the
        // player's current block position is used, which may belong to anyone, not only the
        // caller.
        Territory t = name != null ? TerritoryManager.get().findByName(name)
                : TerritoryManager.get().getTerritoryAt(sp.m_9236_(), sp.m_20183_());
        if (t == null) {
            err(src, name != null ? "找不到领地「" + name + "」" : "你当前不在任何领地内");
            return 0;
        }
        send(src, Component.m_237113_("===== 领地信息: " + t.name + " =====").m_130940_(ChatFormatting.AQUA));
        send(src, Component.m_237113_("领地主: " + playerName(src.m_81377_(), t.owner)).m_130940_(ChatFormatting.WHITE));
        send(src, Component.m_237113_("维度: " + t.dimension).m_130940_(ChatFormatting.WHITE));
        send(src, Component.m_237113_("范围: " + posStr(t.min()) + " ~ " + posStr(t.max())
                + " (尺寸 " + t.sizeX() + "x" + t.sizeZ() + ")").m_130940_(ChatFormatting.WHITE));
        send(src, Component.m_237113_("中心坐标: " + posStr(t.center())).m_130940_(ChatFormatting.WHITE));
        // The counts are the sizes of the territory's collections at this moment: members against
        // the effective limit, pending join requests, whitelist entries and allied names.
        send(src, Component.m_237113_("成员: " + t.memberCount() + "/" + TerritoryManager.get().getEffectiveMaxMembers(t)
                + ", 待处理申请: " + t.joinRequests.size()
                + ", 白名单: " + t.whitelist.size() + ", 友方领地: " + t.allied.size()).m_130940_(ChatFormatting.WHITE));
        // The status treats war and drill alike: any non-null warState is shown in red as war or
        // drill.
        send(src, Component.m_237113_("状态: " + (t.warState != null ? "战争/演习中" : "和平")).m_130940_(t.warState != null ? ChatFormatting.RED : ChatFormatting.GREEN));
        return 1;
    }

    /* ================= 申请 / 成员管理 ================= */

    private static int apply(CommandSourceStack src, String name) throws CommandSyntaxException {
        // Same wrapper shape as create. tryApply sends its own messages to the player and the
        // owner, so only a returned error is printed here.
        String err = tryApply(src.m_81375_(), name);
        if (err != null) {
            err(src, err);
            return 0;
        }
        return 1;
    }

    /** 加入/申请逻辑, 失败返回错误信息, 成功返回 null */
    public static String tryApply(ServerPlayer sp, String name) {
        // Refusals are checked before anything changes. An invitation is consumed only after the
        // membership, other-territory, capacity and duplicate-request checks have all passed.
        Territory t = TerritoryManager.get().findByName(name);
        if (t == null) return "找不到领地「" + name + "」";
        if (t.isMember(sp.m_20148_())) return "你已经是该领地成员";
        Territory cur = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (cur != null && cur != t) return "你已属于领地「" + cur.name + "」, 请先退出";
        // Capacity is checked for invited players too, so an invitation cannot push a territory
        // past its effective limit. With 10 of 10 members, an invited player is refused and the
        // invitation stays.
        if (t.memberCount() >= TerritoryManager.get().getEffectiveMaxMembers(t)) {
            return "该领地成员已满 (" + TerritoryManager.get().getEffectiveMaxMembers(t) + " 人)";
        }
        // A pending request is checked before the invitation, so a player who has both applied and
        // been invited gets this error instead of joining.
        if (t.joinRequests.contains(sp.m_20148_())) return "你已提交过申请, 请等待领地主处理";
        // An invitation turns the application into an immediate join with the MEMBER role. The
        // invitation is removed, the member is added and the change is saved before any message is
        // sent.
        if (t.invited.contains(sp.m_20148_())) {
            t.invited.remove(sp.m_20148_());
            t.members.put(sp.m_20148_(), new MemberInfo(sp.m_20148_(), MemberInfo.Role.MEMBER));
            TerritoryManager.get().save();
            sp.m_213846_(Component.m_237113_("✔ 你已被邀请, 现已加入领地「" + t.name + "」!").m_130940_(ChatFormatting.GREEN));
            notifyOwner(sp.f_8924_, t, "玩家 " + sp.m_7755_().getString() + " 通过邀请加入了你的领地");
            NametagManager.refreshAll(sp.f_8924_);
            return null;
        }
        // Without an invitation, the UUID is queued in joinRequests and saved. Accept or deny
        // removes it later. Nametags are not refreshed because membership has not changed.
        t.joinRequests.add(sp.m_20148_());
        TerritoryManager.get().save();
        sp.m_213846_(Component.m_237113_("✔ 已向领地「" + t.name + "」提交加入申请, 请等待领地主处理").m_130940_(ChatFormatting.GREEN));
        notifyOwner(sp.f_8924_, t, "玩家 " + sp.m_7755_().getString() + " 申请加入你的领地, 使用 /territory accept " + sp.m_7755_().getString() + " 同意, /territory deny 拒绝");
        return null;
    }

    private static int invite(CommandSourceStack src, ServerPlayer target) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) {
            err(src, "你不是任何领地的成员");
            return 0;
        }
        // Only the INVITE permission is tested here. There is no separate owner test as in accept,
        // so whether the owner may invite depends on what hasPermission returns.
        if (!t.hasPermission(sp.m_20148_(), Permission.INVITE)) {
            err(src, "你没有邀请权限");
            return 0;
        }
        // The target must not already be a member or belong to another territory, the territory
        // must have room, and the target must not already be invited. Any failure returns 0 with
        // nothing saved.
        if (t.isMember(target.m_20148_())) {
            err(src, "该玩家已是领地成员");
            return 0;
        }
        Territory cur = TerritoryManager.get().getTerritoryOf(target.m_20148_());
        if (cur != null && cur != t) {
            err(src, "该玩家已属于领地「" + cur.name + "」");
            return 0;
        }
        if (t.memberCount() >= TerritoryManager.get().getEffectiveMaxMembers(t)) {
            err(src, "领地成员已满");
            return 0;
        }
        if (t.invited.contains(target.m_20148_())) {
            err(src, "该玩家已在邀请列表中");
            return 0;
        }
        // The invitation is only a set entry. It becomes membership when the target runs apply,
        // which rechecks capacity at that point.
        t.invited.add(target.m_20148_());
        TerritoryManager.get().save();
        ok(src, "已邀请 " + target.m_7755_().getString() + " 加入领地");
        target.m_213846_(Component.m_237113_("你已被邀请加入领地「" + t.name + "」! 使用 /territory apply " + t.name + " 加入")
                .m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    private static int accept(CommandSourceStack src, ServerPlayer target, boolean yes) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) {
            err(src, "你不是任何领地的成员");
            return 0;
        }
        // This method handles both accept and deny, selected by yes. The caller passes if they are
        // the owner or hold INVITE. The target must have a pending request in this territory.
        if (!t.isOwner(sp.m_20148_()) && !t.hasPermission(sp.m_20148_(), Permission.INVITE)) {
            err(src, "你没有处理申请的权限");
            return 0;
        }
        if (!t.joinRequests.contains(target.m_20148_())) {
            err(src, "该玩家没有待处理的申请");
            return 0;
        }
        if (yes) {
            // Membership elsewhere and capacity are rechecked at acceptance because either may
            // have changed since the request was filed. On either failure the request stays
            // pending.
            Territory cur = TerritoryManager.get().getTerritoryOf(target.m_20148_());
            if (cur != null && cur != t) {
                err(src, "该玩家已属于领地「" + cur.name + "」");
                return 0;
            }
            if (t.memberCount() >= TerritoryManager.get().getEffectiveMaxMembers(t)) {
                err(src, "成员已满, 无法同意");
                return 0;
            }
            // The request and any invitation are both cleared before the member entry is added, so
            // the player is left in neither list.
            t.joinRequests.remove(target.m_20148_());
            t.invited.remove(target.m_20148_());
            t.members.put(target.m_20148_(), new MemberInfo(target.m_20148_(), MemberInfo.Role.MEMBER));
            TerritoryManager.get().save();
            ok(src, "已同意 " + target.m_7755_().getString() + " 加入领地");
            target.m_213846_(Component.m_237113_("你已被同意加入领地「" + t.name + "」!").m_130940_(ChatFormatting.GREEN));
            NametagManager.refreshAll(sp.f_8924_);
        } else {
            // Denial removes only the request. An invitation, if there is one, stays in place and
            // can still be used through apply.
            t.joinRequests.remove(target.m_20148_());
            TerritoryManager.get().save();
            ok(src, "已拒绝 " + target.m_7755_().getString() + " 的申请");
            target.m_213846_(Component.m_237113_("你加入领地「" + t.name + "」的申请被拒绝了").m_130940_(ChatFormatting.RED));
        }
        return 1;
    }

    private static int kick(CommandSourceStack src, ServerPlayer target) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) {
            err(src, "你不是任何领地的成员");
            return 0;
        }
        // Allowed for the owner or a holder of KICK. The owner can never be kicked, and the target
        // must currently be a member.
        if (!t.isOwner(sp.m_20148_()) && !t.hasPermission(sp.m_20148_(), Permission.KICK)) {
            err(src, "你没有踢出成员的权限");
            return 0;
        }
        if (t.isOwner(target.m_20148_())) {
            err(src, "不能踢出领地主");
            return 0;
        }
        if (!t.isMember(target.m_20148_())) {
            err(src, "该玩家不是领地成员");
            return 0;
        }
        // The member entry is dropped first. reclaimPlotsOf then takes back plots held by that
        // UUID, and the invitation and request entries are cleared, all before a single save.
        t.members.remove(target.m_20148_());
        TerritoryManager.get().reclaimPlotsOf(t, target.m_20148_()); // 收回其名下土地
        t.invited.remove(target.m_20148_());
        t.joinRequests.remove(target.m_20148_());
        TerritoryManager.get().save();
        ok(src, "已将 " + target.m_7755_().getString() + " 踢出领地");
        target.m_213846_(Component.m_237113_("你已被踢出领地「" + t.name + "」").m_130940_(ChatFormatting.RED));
        NametagManager.refreshAll(sp.f_8924_);
        return 1;
    }

    private static int setPerm(CommandSourceStack src, ServerPlayer target, String perm, boolean value) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) {
            err(src, "你不是任何领地的成员");
            return 0;
        }
        if (!t.isOwner(sp.m_20148_()) && !t.hasPermission(sp.m_20148_(), Permission.MANAGE_PERMS)) {
            err(src, "你没有权限管理权限");
            return 0;
        }
        MemberInfo mi = t.getMember(target.m_20148_());
        if (mi == null) {
            err(src, "该玩家不是领地成员");
            return 0;
        }
        if (mi.role == MemberInfo.Role.OWNER) {
            err(src, "领地主权限不可修改");
            return 0;
        }
        // Permission ids are resolved through Permission.fromId. For an unknown id, the error
        // lists every valid id joined with commas.
        Permission p = Permission.fromId(perm);
        if (p == null) {
            err(src, "无效权限: " + Arrays.stream(Permission.values()).map(Permission::getId).collect(Collectors.joining(", ")));
            return 0;
        }
        // The two per-member sets are kept disjoint. Granting adds to extraPerms and removes from
        // deniedPerms, and revoking does the reverse. Setting the same value twice leaves the same
        // state.
        if (value) {
            mi.extraPerms.add(p);
            mi.deniedPerms.remove(p);
        } else {
            mi.deniedPerms.add(p);
            mi.extraPerms.remove(p);
        }
        TerritoryManager.get().save();
        ok(src, "已设置 " + target.m_7755_().getString() + " 的权限 [" + p.getId() + "] = " + value);
        return 1;
    }

    private static int members(CommandSourceStack src, String name) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        // With a name, any territory can be shown. Without one, the caller's own territory is
        // used. No permission is needed to view either.
        Territory t = name != null ? TerritoryManager.get().findByName(name) : TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) {
            err(src, name != null ? "找不到领地「" + name + "」" : "你不是任何领地的成员");
            return 0;
        }
        send(src, Component.m_237113_("===== 领地成员: " + t.name + " (" + t.memberCount() + "/" + TerritoryManager.get().getEffectiveMaxMembers(t) + ") =====").m_130940_(ChatFormatting.AQUA));
        // Prints one line per member in the iteration order of the members map. Extra permissions
        // are appended in green and denied ones in red, each only when the set is not empty.
        for (MemberInfo mi : t.members.values()) {
            MutableComponent line = Component.m_237113_("• " + playerName(src.m_81377_(), mi.uuid) + " - " + mi.role.display)
                    .m_130940_(ChatFormatting.WHITE);
            if (!mi.extraPerms.isEmpty()) {
                line.m_7220_(Component.m_237113_(" [额外: " + mi.extraPerms.stream().map(Permission::getDisplay).collect(Collectors.joining(",")) + "]").m_130940_(ChatFormatting.GREEN));
            }
            if (!mi.deniedPerms.isEmpty()) {
                line.m_7220_(Component.m_237113_(" [禁止: " + mi.deniedPerms.stream().map(Permission::getDisplay).collect(Collectors.joining(",")) + "]").m_130940_(ChatFormatting.RED));
            }
            send(src, line);
        }
        return 1;
    }

    private static int requests(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        // Any member of the territory can view the pending join requests. Permissions are checked
        // only when accepting or denying.
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) {
            err(src, "你不是任何领地的成员");
            return 0;
        }
        if (t.joinRequests.isEmpty()) {
            send(src, Component.m_237113_("暂无待处理的加入申请").m_130940_(ChatFormatting.YELLOW));
            return 1;
        }
        send(src, Component.m_237113_("===== 待处理申请 =====").m_130940_(ChatFormatting.AQUA));
        for (UUID uuid : t.joinRequests) {
            send(src, Component.m_237113_("• " + playerName(src.m_81377_(), uuid)).m_130940_(ChatFormatting.WHITE));
        }
        send(src, Component.m_237113_("使用 /territory accept <玩家> 或 /territory deny <玩家> 处理").m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    private static int leave(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) {
            err(src, "你不是任何领地的成员");
            return 0;
        }
        // The owner is refused, so a territory does not lose its owner through this path.
        // Dissolving goes through delete confirm.
        if (t.isOwner(sp.m_20148_())) {
            err(src, "领地主不能离开领地, 如需解散请使用 /territory delete confirm");
            return 0;
        }
        // Besides the member entry and reclaimed plots, leaving also clears the player's
        // invitation, join request and whitelist entry before the single save.
        t.members.remove(sp.m_20148_());
        TerritoryManager.get().reclaimPlotsOf(t, sp.m_20148_()); // 收回其名下土地
        t.invited.remove(sp.m_20148_());
        t.joinRequests.remove(sp.m_20148_());
        t.whitelist.remove(sp.m_20148_());
        TerritoryManager.get().save();
        ok(src, "你已离开领地「" + t.name + "」");
        NametagManager.refreshAll(sp.f_8924_);
        return 1;
    }

    /* ================= 重命名 / 删除 ================= */

    private static int rename(CommandSourceStack src, String name) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) {
            err(src, "你不是任何领地的成员");
            return 0;
        }
        if (!t.isOwner(sp.m_20148_())) {
            err(src, "只有领地主可以重命名领地");
            return 0;
        }
        // 战争与演习以领地名为键, 期间不能改名
        if (t.warState != null) {
            err(src, "战争/演习期间无法重命名领地");
            return 0;
        }
        // 战后谈判与吞并窗口同样以领地名为键
        if (WarManager.get().getNegotiationOf(t.name) != null) {
            err(src, "战后谈判期间无法重命名领地");
            return 0;
        }
        // The name format is checked only after the ownership, war and negotiation checks have
        // passed.
        if (!validName(name)) {
            err(src, "名称仅支持 2-16 位中文/字母/数字/下划线");
            return 0;
        }
        // exist != t lets a rename to the territory's current name go through, provided findByName
        // returns t itself for that name.
        Territory exist = TerritoryManager.get().findByName(name);
        if (exist != null && exist != t) {
            err(src, "领地名称已存在");
            return 0;
        }
        // The rename goes through the manager's rename rather than assigning t.name directly, with
        // save as a separate call afterwards.
        TerritoryManager.get().rename(t, name);
        TerritoryManager.get().save();
        ok(src, "领地已重命名为「" + name + "」");
        NametagManager.refreshAll(sp.f_8924_);
        return 1;
    }

    private static int delete(CommandSourceStack src, boolean confirmed) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) {
            err(src, "你不是任何领地的成员");
            return 0;
        }
        if (!t.isOwner(sp.m_20148_())) {
            err(src, "只有领地主可以解散领地");
            return 0;
        }
        if (t.warState != null) {
            err(src, "战争/演习期间无法解散领地");
            return 0;
        }
        // Without confirm, a warning is printed and 0 is returned, so nothing is removed until the
        // confirm form runs. The owner and war checks apply to both forms.
        if (!confirmed) {
            send(src, Component.m_237113_("⚠ 此操作将解散领地「" + t.name + "」, 所有成员将被移除且无法恢复!")
                    .m_130940_(ChatFormatting.RED));
            send(src, Component.m_237113_("如确认请使用: /territory delete confirm").m_130940_(ChatFormatting.YELLOW));
            return 0;
        }
        // t still holds its name after remove, so the confirmation message can read it.
        TerritoryManager.get().remove(t);
        TerritoryManager.get().save();
        ok(src, "领地「" + t.name + "」已解散");
        NametagManager.refreshAll(sp.f_8924_);
        return 1;
    }

    /* ================= 白名单 / 友方 / 战争 ================= */

    private static int whitelistAdd(CommandSourceStack src, ServerPlayer target) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) {
            err(src, "你不是任何领地的成员");
            return 0;
        }
        // Whitelist management reuses the INVITE permission: the owner or an INVITE holder may
        // change it.
        if (!t.isOwner(sp.m_20148_()) && !t.hasPermission(sp.m_20148_(), Permission.INVITE)) {
            err(src, "你没有白名单管理权限");
            return 0;
        }
        // Members are refused because a member needs no whitelist entry.
        if (t.isMember(target.m_20148_())) {
            err(src, "该玩家已是领地成员, 无需白名单");
            return 0;
        }
        // The boolean returned by add doubles as the duplicate check. False means the UUID was
        // already present, and nothing is saved.
        if (!t.whitelist.add(target.m_20148_())) {
            err(src, "该玩家已在白名单中");
            return 0;
        }
        TerritoryManager.get().save();
        ok(src, "已将 " + target.m_7755_().getString() + " 加入白名单 (可自由进出领地)");
        target.m_213846_(Component.m_237113_("你已被加入领地「" + t.name + "」的白名单, 可自由进出").m_130940_(ChatFormatting.GOLD));
        NametagManager.refreshAll(sp.f_8924_);
        return 1;
    }

    private static int whitelistRemove(CommandSourceStack src, ServerPlayer target) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) {
            err(src, "你不是任何领地的成员");
            return 0;
        }
        if (!t.isOwner(sp.m_20148_()) && !t.hasPermission(sp.m_20148_(), Permission.INVITE)) {
            err(src, "你没有白名单管理权限");
            return 0;
        }
        // The boolean returned by remove is the existence check. A player who is not on the list
        // gets an error, and nothing is saved.
        if (!t.whitelist.remove(target.m_20148_())) {
            err(src, "该玩家不在白名单中");
            return 0;
        }
        TerritoryManager.get().save();
        ok(src, "已将 " + target.m_7755_().getString() + " 移出白名单");
        NametagManager.refreshAll(sp.f_8924_);
        return 1;
    }

    private static int whitelistList(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        // Any member of the territory can view the whitelist. Each UUID is resolved through
        // playerName, so offline entries still show a name or a UUID prefix.
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) {
            err(src, "你不是任何领地的成员");
            return 0;
        }
        if (t.whitelist.isEmpty()) {
            send(src, Component.m_237113_("白名单为空").m_130940_(ChatFormatting.YELLOW));
            return 1;
        }
        send(src, Component.m_237113_("===== 白名单 =====").m_130940_(ChatFormatting.AQUA));
        for (UUID uuid : t.whitelist) {
            send(src, Component.m_237113_("• " + playerName(src.m_81377_(), uuid)).m_130940_(ChatFormatting.WHITE));
        }
        return 1;
    }

    private static int allyAdd(CommandSourceStack src, String name) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) {
            err(src, "你不是任何领地的成员");
            return 0;
        }
        // Ally management also reuses INVITE: the owner or an INVITE holder may add or remove
        // allies.
        if (!t.isOwner(sp.m_20148_()) && !t.hasPermission(sp.m_20148_(), Permission.INVITE)) {
            err(src, "你没有友方领地管理权限");
            return 0;
        }
        // The target must exist and must be a different territory from the caller's own.
        Territory target = TerritoryManager.get().findByName(name);
        if (target == null) {
            err(src, "找不到领地「" + name + "」");
            return 0;
        }
        if (target == t) {
            err(src, "不能把自家设为友方");
            return 0;
        }
        // The target's own name is stored, and only this territory's list gains it. The target's
        // own allied list is not touched, so being an ally here is one-way.
        if (!t.allied.add(target.name)) {
            err(src, "该领地已在友方列表中");
            return 0;
        }
        TerritoryManager.get().save();
        // The reply echoes the name as typed, while the stored entry is target.name taken from the
        // lookup.
        ok(src, "已将领地「" + name + "」设为友方 (其成员可自由进出我方领地)");
        NametagManager.refreshAll(sp.f_8924_);
        return 1;
    }

    private static int allyRemove(CommandSourceStack src, String name) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) {
            err(src, "你不是任何领地的成员");
            return 0;
        }
        if (!t.isOwner(sp.m_20148_()) && !t.hasPermission(sp.m_20148_(), Permission.INVITE)) {
            err(src, "你没有友方领地管理权限");
            return 0;
        }
        Territory target = TerritoryManager.get().findByName(name);
        // The entry is removed by the stored name when the territory still resolves, and by the
        // typed name when it does not. A stored name whose territory no longer resolves can
        // therefore still be removed by typing it.
        if (!t.allied.remove(target != null ? target.name : name)) {
            err(src, "该领地不在友方列表中");
            return 0;
        }
        // Removal also clears the reverse entry on the other territory if that territory exists,
        // even though adding set only one side.
        if (target != null) target.allied.remove(t.name);
        TerritoryManager.get().save();
        ok(src, "已将领地「" + name + "」移出友方列表");
        NametagManager.refreshAll(sp.f_8924_);
        return 1;
    }

    private static int allyList(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) {
            err(src, "你不是任何领地的成员");
            return 0;
        }
        if (t.allied.isEmpty()) {
            send(src, Component.m_237113_("友方领地列表为空").m_130940_(ChatFormatting.YELLOW));
            return 1;
        }
        send(src, Component.m_237113_("===== 友方领地 =====").m_130940_(ChatFormatting.AQUA));
        // Stored names are printed as plain strings. No territory lookup is made for them.
        for (String a : t.allied) {
            send(src, Component.m_237113_("• " + a).m_130940_(ChatFormatting.WHITE));
        }
        return 1;
    }

    private static int warDeclare(CommandSourceStack src, String name) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory target = TerritoryManager.get().findByName(name);
        if (target == null) {
            err(src, "找不到领地「" + name + "」");
            return 0;
        }
        // Only the target's existence is checked here. Every other rule, including who may
        // declare, is applied by declareWar. This handler sends no success line of its own.
        String err = WarManager.get().declareWar(sp, target);
        if (err != null) {
            err(src, err);
            return 0;
        }
        return 1;
    }

    private static int warInfo(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) {
            err(src, "你不是任何领地的成员");
            return 0;
        }
        // Wars are looked up by territory name, the same key rename refuses to change during a
        // war.
        War w = WarManager.get().getWarOf(t.name);
        if (w == null) {
            send(src, Component.m_237113_("你的领地当前不在战争中").m_130940_(ChatFormatting.GREEN));
            return 1;
        }
        // Remaining minutes use integer division of the millisecond difference. 150000 ms left
        // shows 2. An end time less than a minute in the past shows 0, and one further in the past
        // shows a negative number.
        long remain = (w.endTime - System.currentTimeMillis()) / 60000;
        send(src, Component.m_237113_("===== 战争信息 =====").m_130940_(ChatFormatting.AQUA));
        send(src, Component.m_237113_(w.attacker + " vs " + w.defender + " (剩余 " + remain + " 分钟)").m_130940_(ChatFormatting.RED));
        // aliveCount is read for each side using the same name strings that head the previous
        // line.
        send(src, Component.m_237113_("存活: " + w.attacker + " " + w.aliveCount(w.attacker) + " 人 | " + w.defender + " " + w.aliveCount(w.defender) + " 人").m_130940_(ChatFormatting.WHITE));
        return 1;
    }

    private static int warForceEnd(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        // This handler is reached only through the forceend node's level-2 guard. The war is found
        // through the caller's own territory, so the operator must belong to a territory that is
        // at war. endWar receives null and a fixed reason text.
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) {
            err(src, "你不是任何领地的成员");
            return 0;
        }
        War w = WarManager.get().getWarOf(t.name);
        if (w == null) {
            err(src, "你的领地当前不在战争中");
            return 0;
        }
        WarManager.get().endWar(src.m_81377_(), w, null, "OP 强制结束");
        return 1;
    }

    private static int warJoin(CommandSourceStack src, String war, String side) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        // side is attacker, defender or third, fixed by the node that invoked this. On success,
        // the reply says a third-party join took effect, while the other two are requests awaiting
        // that side's owner.
        String err = WarManager.get().proposeJoinWar(sp, war, side);
        if (err != null) {
            err(src, err);
            return 0;
        }
        ok(src, "third".equals(side) ? "已以第三方身份加入战争" : "参战申请已发送, 等待该阵营领地主批准");
        return 1;
    }

    private static int claim(CommandSourceStack src, String name) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        // Delegates to claimPrize with the typed name. No success line is sent here.
        String err = WarManager.get().claimPrize(sp, name);
        if (err != null) {
            err(src, err);
            return 0;
        }
        return 1;
    }

    /* ================= 战争指挥 / 编队 ================= */

    private static int warCommander(CommandSourceStack src, ServerPlayer target) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        // The war manager receives both the caller and the target and decides whether the
        // appointment is allowed. This handler only reports the result.
        String err = WarManager.get().warSetCommander(sp, target);
        if (err != null) {
            err(src, err);
            return 0;
        }
        ok(src, "✔ " + target.m_7755_().getString() + " 已被任命为战争总指挥");
        return 1;
    }

    private static int warTeamCreate(CommandSourceStack src, String name) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        // Team creation, deletion, joining, leaving and leader changes all follow the same
        // pattern. The manager validates and mutates, and this class prints the error or a fixed
        // success line.
        String err = WarManager.get().warTeamCreate(sp, name);
        if (err != null) {
            err(src, err);
            return 0;
        }
        ok(src, "✔ 战争队伍 [" + name + "] 已创建");
        return 1;
    }

    private static int warTeamDelete(CommandSourceStack src, String name) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        String err = WarManager.get().warTeamDelete(sp, name);
        if (err != null) {
            err(src, err);
            return 0;
        }
        ok(src, "✔ 战争队伍 [" + name + "] 已解散");
        return 1;
    }

    private static int warTeamJoin(CommandSourceStack src, String name, ServerPlayer target) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        // 未指定玩家时由自己加入
        ServerPlayer who = target != null ? target : sp;
        // The caller is passed separately from who, so the manager can tell a self-join apart from
        // adding another player.
        String err = WarManager.get().warTeamJoin(sp, name, who);
        if (err != null) {
            err(src, err);
            return 0;
        }
        ok(src, "✔ " + who.m_7755_().getString() + " 已加入战争队伍 [" + name + "]");
        return 1;
    }

    private static int warTeamLeave(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        String err = WarManager.get().warTeamLeave(sp);
        if (err != null) {
            err(src, err);
            return 0;
        }
        ok(src, "✔ 你已退出战争队伍");
        return 1;
    }

    private static int warTeamLeader(CommandSourceStack src, String name, ServerPlayer target) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        String err = WarManager.get().warTeamSetLeader(sp, name, target);
        if (err != null) {
            err(src, err);
            return 0;
        }
        ok(src, "✔ " + target.m_7755_().getString() + " 已成为战争队伍 [" + name + "] 队长");
        return 1;
    }

    private static int warTeamList(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) {
            err(src, "你不是任何领地的成员");
            return 0;
        }
        War w = WarManager.get().getWarOf(t.name);
        if (w == null) {
            err(src, "当前没有进行中的战争");
            return 0;
        }
        // sideOf takes the UUID as a string. A null result means the caller is on neither side of
        // the war found for their territory.
        String side = w.sideOf(sp.m_20148_().toString());
        if (side == null) {
            err(src, "无法确定你的阵营");
            return 0;
        }
        // Only the teams of the caller's own side are listed.
        Map<?, War.WarTeamData> teams = w.teamsOf(side);
        if (teams.isEmpty()) {
            send(src, Component.m_237113_("你的阵营暂无编队").m_130940_(ChatFormatting.YELLOW));
            return 0;
        }
        send(src, Component.m_237113_("===== 战争编队 (" + side + ") =====").m_130940_(ChatFormatting.AQUA));
        for (War.WarTeamData team : teams.values()) {
            StringBuilder sb = new StringBuilder("• [" + team.name + "]");
            if (team.leader != null) {
                // Leaders and members are looked up among online players only. Offline ones are
                // printed as ?.
                ServerPlayer leader = src.m_81377_().m_6846_().m_11259_(team.leader);
                sb.append(" 队长: ").append(leader != null ? leader.m_7755_().getString() : "?");
            }
            sb.append(" 队员(").append(team.members.size()).append("):");
            for (UUID uuid : team.members) {
                ServerPlayer member = src.m_81377_().m_6846_().m_11259_(uuid);
                sb.append(" ").append(member != null ? member.m_7755_().getString() : "?");
            }
            send(src, Component.m_237113_(sb.toString()).m_130940_(ChatFormatting.WHITE));
        }
        return 1;
    }

    private static int warOrder(CommandSourceStack src, String args) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        // The greedy argument is split on runs of whitespace, so extra spaces between words do not
        // change the parts.
        String[] parts = args.split("\\s+");
        // Five words are needed. Inputs with fewer than four words are refused here. Exactly four
        // words pass this check, but reading parts[4] throws, and the catch turns that into the
        // same usage message.
        if (parts.length < 4) {
            err(src, "用法: /territory war order <all|队名|玩家> <attack|defend|rally> <x> <y> <z>");
            return 0;
        }
        String target = parts[0];
        String order = parts[1];
        double x;
        double y;
        double z;
        try {
            // Coordinates are parsed as doubles, so 10.5 is accepted. Any text Double.parseDouble
            // rejects gives the usage message, and words after the fifth are ignored.
            x = Double.parseDouble(parts[2]);
            y = Double.parseDouble(parts[3]);
            z = Double.parseDouble(parts[4]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            err(src, "用法: /territory war order <all|队名|玩家> <attack|defend|rally> <x> <y> <z>");
            return 0;
        }
        // The target and order words are passed to WarManager without being checked here, and the
        // manager decides whether they are valid.
        String err = WarManager.get().warOrder(sp, target, order, x, y, z);
        if (err != null) {
            err(src, err);
            return 0;
        }
        return 1;
    }

    private static void notifyOwner(MinecraftServer server, Territory t, String msg) {
        // Sends the message to the owner if online, and to every online member whose role is
        // ADMIN. Offline recipients do not receive it, and nothing is queued for them.
        ServerPlayer owner = server.m_6846_().m_11259_(t.owner);
        if (owner != null) owner.m_213846_(Component.m_237113_("📣 " + msg).m_130940_(ChatFormatting.GOLD));
        for (MemberInfo mi : t.members.values()) {
            if (mi.role == MemberInfo.Role.ADMIN) {
                ServerPlayer sp = server.m_6846_().m_11259_(mi.uuid);
                if (sp != null) sp.m_213846_(Component.m_237113_("📣 " + msg).m_130940_(ChatFormatting.GOLD));
            }
        }
    }

    /* ================= 传送点 ================= */

    private static int tpSet(CommandSourceStack src, String name) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        String err = TeleportManager.get().setWaypointAtPlayer(sp, name);
        if (err != null) {
            err(src, err);
            return 0;
        }
        // The reply shows the player's position cast to int, which truncates toward zero, so x =
        // -3.7 shows as -3.
        ok(src, "传送点「" + name + "」已设置 (" + (int) sp.m_20185_() + ", " + (int) sp.m_20186_() + ", " + (int) sp.m_20189_() + ")");
        return 1;
    }

    private static int tpList(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        List<TeleportManager.TpWaypoint> wps = TeleportManager.get().getWaypoints(sp.m_20148_());
        if (wps.isEmpty()) {
            send(src, Component.m_237113_("你还没有设置任何传送点, 使用 /territory tp set <名称> 创建一个").m_130940_(ChatFormatting.YELLOW));
            return 1;
        }
        send(src, Component.m_237113_("===== 你的传送点 =====").m_130940_(ChatFormatting.AQUA));
        for (TeleportManager.TpWaypoint wp : wps) {
            // The minecraft: prefix is removed for display only. The stored dimension string is
            // unchanged.
            String dim = wp.dimension.replace("minecraft:", "");
            // The distance is a straight line over all three axes from the player's current
            // position, computed without comparing dimensions. A waypoint at (0, 64, 0) with the
            // player at (3, 64, 4) shows 5m.
            double dist = Math.sqrt(Math.pow(wp.x - sp.m_20185_(), 2) + Math.pow(wp.y - sp.m_20186_(), 2) + Math.pow(wp.z - sp.m_20189_(), 2));
            send(src, Component.m_237113_("• " + wp.name + " (" + (int) wp.x + ", " + (int) wp.y + ", " + (int) wp.z + ") ["
                    + dim + "] " + String.format("%.0f", dist) + "m " + (wp.visible ? "👁" : "🔒")).m_130940_(ChatFormatting.WHITE));
        }
        return 1;
    }

    private static int tpDelete(CommandSourceStack src, String name) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        String err = TeleportManager.get().deleteWaypoint(sp, name);
        if (err != null) {
            err(src, err);
            return 0;
        }
        ok(src, "传送点「" + name + "」已删除");
        return 1;
    }

    private static int tpToggle(CommandSourceStack src, String name) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        String err = TeleportManager.get().toggleWaypoint(sp, name);
        if (err != null) {
            err(src, err);
            return 0;
        }
        // The waypoint is read back after toggling to report its new state. If it cannot be found,
        // the reply says hidden.
        TeleportManager.TpWaypoint wp = TeleportManager.get().getWaypoint(sp.m_20148_(), name);
        ok(src, "传送点「" + name + "」已设为" + (wp != null && wp.visible ? "可见" : "隐藏"));
        return 1;
    }


    /* ================= 外交授权 ================= */

    private static int diplAppoint(CommandSourceStack src, ServerPlayer target, String posId, boolean revoke) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        // Revoke calls arrive with an empty id, so pos is null. Appointing needs fromId to
        // recognise the id. pos.display in the reply is read only when not revoking, and in that
        // case pos is non-null.
        TerritoryPosition pos = posId.isEmpty() ? null : TerritoryPosition.fromId(posId);
        if (!revoke) {
            if (pos == null) { err(src, "职位无效: diplomat(外交官) / minister(外交部部长) / treasurer(财政官) / land_admin(土地管理员)"); return 0; }
        }
        // The manager receives the revoke flag, a position that may be null and the target's UUID,
        // and decides who may appoint.
        String err = DiplomacyManager.get().appoint(sp, pos, revoke, target.m_20148_());
        if (err != null) { err(src, err); return 0; }
        ok(src, revoke ? "已撤销 " + target.m_7755_().getString() + " 的职位" : "已任命 " + target.m_7755_().getString() + " 为「" + pos.display + "」");
        return 1;
    }

    private static int diplAuthorize(CommandSourceStack src, ServerPlayer target, String authTarget, boolean revoke) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        // Unauthorize sends an empty target to the manager. In the reply, * is shown as any
        // territory.
        String err = DiplomacyManager.get().authorize(sp, target.m_20148_(), revoke ? "" : authTarget);
        if (err != null) { err(src, err); return 0; }
        ok(src, revoke ? "已收回 " + target.m_7755_().getString() + " 的外交授权" : "已授权 " + target.m_7755_().getString() + " → " + ("*".equals(authTarget) ? "任意领地" : authTarget));
        return 1;
    }

    private static int diplList(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) { err(src, "你不是任何领地的成员"); return 0; }
        send(src, Component.m_237113_("===== 外交团队: " + t.name + " =====").m_130940_(ChatFormatting.AQUA));
        boolean any = false;
        for (MemberInfo mi : t.members.values()) {
            // Only members holding at least one position are listed. The authorised target from
            // authorizedDiplomats is added when present, and any records whether any line was
            // printed.
            if (mi.positions.isEmpty()) continue;
            StringBuilder sb = new StringBuilder("• " + playerName(src.m_81377_(), mi.uuid) + ": ");
            for (TerritoryPosition p : mi.positions) sb.append(p.display).append(" ");
            String auth = t.authorizedDiplomats.get(mi.uuid);
            if (auth != null) sb.append(" (已授权: ").append("*".equals(auth) ? "任意领地" : auth).append(")");
            send(src, Component.m_237113_(sb.toString()).m_130940_(ChatFormatting.WHITE));
            any = true;
        }
        if (!any) send(src, Component.m_237113_("(暂无外交职位成员)").m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    /* ================= 和谈 ================= */

    private static int peacePropose(CommandSourceStack src, String target, String clauseType, String clauseValue) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        // The clause type is none, land or items, fixed by the node. Only items carries text. The
        // final argument to proposePeace is null.
        String err = DiplomacyManager.get().proposePeace(sp, target, clauseType, clauseValue, null);
        if (err != null) { err(src, err); return 0; }
        ok(src, "和谈提议已发送给「" + target + "」, 等待对方回应");
        return 1;
    }

    private static int peaceList(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) { err(src, "你不是任何领地的成员"); return 0; }
        send(src, Component.m_237113_("===== 待处理和谈 =====").m_130940_(ChatFormatting.AQUA));
        boolean any = false;
        // Filters the manager's full request list by the peace type and by the from and to names,
        // so the list shows offers the territory sent as well as ones it received.
        for (DiplomacyManager.Request r : DiplomacyManager.get().allRequests()) {
            if (!"peace".equals(r.type)) continue;
            if (r.to.equals(t.name) || r.from.equals(t.name)) {
                send(src, Component.m_237113_("• [" + r.id + "] " + r.from + " → " + r.to + ": " + r.detail).m_130940_(ChatFormatting.WHITE));
                any = true;
            }
        }
        if (!any) send(src, Component.m_237113_("(暂无和谈)").m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    private static int peaceRespond(CommandSourceStack src, String from, boolean accept) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) { err(src, "你不是任何领地的成员"); return 0; }
        // 找到对应的 peace 请求
        for (DiplomacyManager.Request r : new ArrayList<>(DiplomacyManager.get().allRequests())) {
            if ("peace".equals(r.type) && r.to.equals(t.name) && r.from.equals(from)) {
                String err = accept ? DiplomacyManager.get().accept(sp, r.id) : DiplomacyManager.get().decline(sp, r.id);
                if (err != null) { err(src, err); return 0; }
                ok(src, accept ? "已接受和谈" : "已拒绝和谈");
                return 1;
            }
        }
        err(src, "找不到来自「" + from + "」的待处理和谈"); return 0;
    }

    /* ================= 领地国库 ================= */

    private static int treasurySet(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) { err(src, "你不是任何领地的成员"); return 0; }
        // setTreasury receives the player and their territory and decides eligibility and
        // placement. No success line is sent here.
        String err = TreasuryManager.get().setTreasury(sp, t);
        if (err != null) { err(src, err); return 0; }
        return 1;
    }

    private static int treasuryInfo(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) { err(src, "你不是任何领地的成员"); return 0; }
        // A territory without a treasury still gets a successful result, with a line explaining
        // how to set one up.
        if (t.treasury == null) {
            send(src, Component.m_237113_("国库未设立 (财政官/领地主可用 /territory treasury set 以自身为中心设立)").m_130940_(ChatFormatting.YELLOW));
            return 1;
        }
        send(src, Component.m_237113_("===== 国库: " + t.name + " =====").m_130940_(ChatFormatting.AQUA));
        // size is used for all three edges of the displayed cube around the centre.
        send(src, Component.m_237113_("中心: (" + t.treasury.cx + "," + t.treasury.cy + "," + t.treasury.cz + ") 范围: " + t.treasury.size + "×" + t.treasury.size + "×" + t.treasury.size + " 等级: " + t.treasury.level).m_130940_(ChatFormatting.WHITE));
        TreasuryManager.View view = TreasuryManager.get().buildView(src.m_81377_(), t);
        send(src, Component.m_237113_("容器数: " + view.chests.size() + ", 物品种类: " + view.items.size()).m_130940_(ChatFormatting.WHITE));
        int shown = 0;
        for (TreasuryManager.ItemAgg a : view.items) {
            // At most 15 aggregates are printed. shown++ compares before incrementing, so entries
            // with shown 0 to 14 print and the sixteenth breaks out of the loop.
            if (shown++ >= 15) break;
            send(src, Component.m_237113_("• " + a.item + " x" + a.count + " [" + a.category + "]").m_130940_(ChatFormatting.GRAY));
        }
        // The upgrade cost comes from Settings and is shown whether or not an upgrade is possible.
        send(src, Component.m_237113_("升级消耗: " + String.join(", ", Settings.treasuryUpgradeCostItems())).m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    private static int treasuryUpgrade(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) { err(src, "你不是任何领地的成员"); return 0; }
        String err = TreasuryManager.get().upgrade(sp, t);
        if (err != null) { err(src, err); return 0; }
        return 1;
    }

    private static int treasuryWithdraw(CommandSourceStack src, String item, int count) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) { err(src, "你不是任何领地的成员"); return 0; }
        // count is already limited to 1 through 2304 by the argument, or is 64 when left out.
        // Permission and stock checks happen in withdraw.
        String err = TreasuryManager.get().withdraw(sp, t, item, count);
        if (err != null) { err(src, err); return 0; }
        return 1;
    }

    private static int treasuryLogs(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) { err(src, "你不是任何领地的成员"); return 0; }
        send(src, Component.m_237113_("===== 国库记录 (最近15条) =====").m_130940_(ChatFormatting.AQUA));
        // The manager is asked for up to 15 entries for this territory's name. Each entry's
        // millisecond timestamp is formatted as month-day hour:minute in the JVM's default time
        // zone.
        for (TreasuryManager.LogEntry le : TreasuryManager.get().logsFor(t.name, 15)) {
            String tm = new SimpleDateFormat("MM-dd HH:mm").format(new Date(le.time));
            send(src, Component.m_237113_("• [" + tm + "] " + le.player + " " + le.text).m_130940_(ChatFormatting.WHITE));
        }
        return 1;
    }


    /* ================= 城市区划 ================= */

    private static int zoneSet(CommandSourceStack src, String name, String levelStr) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) { err(src, "你不是任何领地的成员"); return 0; }
        // The level is parsed first. -1 means the word was not recognised, and the valid words are
        // listed in the error.
        int level = parseZoneLevel(levelStr);
        if (level < 0) { err(src, "级别无效: 可用 capital/首都、medium/中型、small/小型"); return 0; }
        SelectionManager.Selection sel = SelectionManager.get(sp);
        // The zone uses the shared selection, which must be active, have both corners set and be
        // in the territory's dimension.
        if (!sel.active || sel.pos1 == null || sel.pos2 == null) { err(src, "请先 /territory select 圈选区划范围"); return 0; }
        if (!sel.dimension.equals(t.dimension)) { err(src, "区划必须与领地在同一维度"); return 0; }
        // Only X and Z are passed, reduced to min and max, so the corners' heights play no part.
        // This handler does not check that the rectangle lies inside the territory.
        int x1 = Math.min(sel.pos1.m_123341_(), sel.pos2.m_123341_()), x2 = Math.max(sel.pos1.m_123341_(), sel.pos2.m_123341_());
        int z1 = Math.min(sel.pos1.m_123343_(), sel.pos2.m_123343_()), z2 = Math.max(sel.pos1.m_123343_(), sel.pos2.m_123343_());
        String err = TerritoryManager.get().setZone(sp, t, "", name, level, x1, z1, x2, z2);
        if (err != null) { err(src, err); return 0; }
        return 1;
    }

    private static int parseZoneLevel(String s) {
        if (s == null) return -1;
        // Maps English, Chinese or numeric words to the three zone constants. toLowerCase affects
        // only the English forms, so CAPITAL also works. null or any other word gives -1, which
        // zoneSet treats as invalid.
        return switch (s.toLowerCase()) {
            case "capital", "首都", "1" -> Territory.ZONE_CAPITAL;
            case "medium", "中型", "中型城市", "2" -> Territory.ZONE_MEDIUM;
            case "small", "小型", "小型城市", "3" -> Territory.ZONE_SMALL;
            default -> -1;
        };
    }

    private static int zoneDelete(CommandSourceStack src, String name) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) { err(src, "你不是任何领地的成员"); return 0; }
        // The zone is found by name within the caller's territory and deleted by its id. This
        // handler does no permission check of its own.
        Territory.Zone z = t.findZoneByName(name);
        if (z == null) { err(src, "区划「" + name + "」不存在"); return 0; }
        String err = TerritoryManager.get().deleteZone(sp, t, z.id);
        if (err != null) { err(src, err); return 0; }
        return 1;
    }

    private static int zoneList(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) { err(src, "你不是任何领地的成员"); return 0; }
        send(src, Component.m_237113_("===== 领地「" + t.name + "」区划 =====").m_130940_(ChatFormatting.AQUA));
        if (t.zones.isEmpty()) {
            send(src, Component.m_237113_("(未划定区划) 用 /territory select 圈选后执行 /territory zone set <名称> <级别>").m_130940_(ChatFormatting.GRAY));
            return 1;
        }
        for (Territory.Zone z : t.zones) {
            // Capital zones get a star and gold colour, and the others are white. levelName
            // supplies the level label.
            send(src, Component.m_237113_("• " + (z.level == Territory.ZONE_CAPITAL ? "★ " : "") + "「" + z.name + "」[" + Territory.Zone.levelName(z.level) + "] (" + z.x1 + "," + z.z1 + ") → (" + z.x2 + "," + z.z2 + ")").m_130940_(z.level == Territory.ZONE_CAPITAL ? ChatFormatting.GOLD : ChatFormatting.WHITE));
        }
        return 1;
    }

    /* ================= 私人土地 ================= */

    private static int plotSet(CommandSourceStack src, ServerPlayer target, String name) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) { err(src, "你不是任何领地的成员"); return 0; }
        SelectionManager.Selection sel = SelectionManager.get(sp);
        // Plots use the same selection rules as zones: active, both corners set, and in the
        // territory's dimension.
        if (!sel.active || sel.pos1 == null || sel.pos2 == null) { err(src, "请先 /territory select 圈选私人土地范围"); return 0; }
        if (!sel.dimension.equals(t.dimension)) { err(src, "私人土地必须与领地在同一维度"); return 0; }
        int x1 = Math.min(sel.pos1.m_123341_(), sel.pos2.m_123341_()), x2 = Math.max(sel.pos1.m_123341_(), sel.pos2.m_123341_());
        int z1 = Math.min(sel.pos1.m_123343_(), sel.pos2.m_123343_()), z2 = Math.max(sel.pos1.m_123343_(), sel.pos2.m_123343_());
        // The target's UUID and current name are both passed, the name being taken as it is at
        // this moment. X and Z are reduced to min and max first.
        String err = TerritoryManager.get().setPlot(sp, t, "", target.m_20148_(), target.m_7755_().getString(), name, "", x1, z1, x2, z2);
        if (err != null) { err(src, err); return 0; }
        return 1;
    }

    private static int plotDelete(CommandSourceStack src, String name) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) { err(src, "你不是任何领地的成员"); return 0; }
        // The plot is found by name within the caller's territory and removed by id. Permission
        // decisions are left to deletePlot.
        Territory.Plot p = t.findPlotByName(name);
        if (p == null) { err(src, "私人土地「" + name + "」不存在"); return 0; }
        String err = TerritoryManager.get().deletePlot(sp, t, p.id);
        if (err != null) { err(src, err); return 0; }
        return 1;
    }

    private static int plotTransfer(CommandSourceStack src, String name, ServerPlayer newOwner) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) { err(src, "你不是任何领地的成员"); return 0; }
        Territory.Plot p = t.findPlotByName(name);
        if (p == null) { err(src, "私人土地「" + name + "」不存在"); return 0; }
        // The new owner's UUID and current name go to transferPlot, together with the plot id
        // found by name.
        String err = TerritoryManager.get().transferPlot(sp, t, p.id, newOwner.m_20148_(), newOwner.m_7755_().getString());
        if (err != null) { err(src, err); return 0; }
        return 1;
    }

    private static int plotList(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) { err(src, "你不是任何领地的成员"); return 0; }
        send(src, Component.m_237113_("===== 领地「" + t.name + "」私人土地 =====").m_130940_(ChatFormatting.AQUA));
        if (t.plots.isEmpty()) {
            send(src, Component.m_237113_("(暂无私人土地) 用 /territory select 圈选后执行 /territory plot set <成员> <名称>").m_130940_(ChatFormatting.GRAY));
            return 1;
        }
        for (Territory.Plot p : t.plots) {
            // zoneOf finds the zone the plot falls in. A null result prints the unzoned label, and
            // chunks() supplies the plot's size in chunks.
            Territory.Zone z = t.zoneOf(p);
            send(src, Component.m_237113_("• 「" + p.name + "」→ " + p.ownerName + " · " + (z != null ? z.name : "未划区") + " · (" + p.x1 + "," + p.z1 + ") → (" + p.x2 + "," + p.z2 + ") · " + p.chunks() + " 区块").m_130940_(ChatFormatting.WHITE));
        }
        return 1;
    }


    private static int regionNameSet(CommandSourceStack src, String name) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) { err(src, "你不是任何领地的成员"); return 0; }
        // Region clear also reaches this method, with an empty name. XaeroMapSender.refreshAll
        // runs only after a successful change.
        String err = TerritoryManager.get().setRegionName(sp, t, name);
        if (err != null) { err(src, err); return 0; }
        XaeroMapSender.refreshAll(sp.f_8924_);
        return 1;
    }

    private static int regionInfo(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) { err(src, "你不是任何领地的成员"); return 0; }
        BlockPos c = t.center();
        send(src, Component.m_237113_("===== 领地「" + t.name + "」区域信息 =====").m_130940_(ChatFormatting.AQUA));
        // The default suffix appears when regionName is null or empty, and the text before it
        // comes from displayName.
        send(src, Component.m_237113_("区域名称: " + t.displayName() + (t.regionName == null || t.regionName.isEmpty() ? " (默认)" : "")).m_130940_(ChatFormatting.WHITE));
        send(src, Component.m_237113_("区域类型: 领地 · 中心 (" + c.m_123341_() + ", " + c.m_123343_() + ")").m_130940_(ChatFormatting.WHITE));
        send(src, Component.m_237113_("海域数量: " + t.seaAreas.size() + " · 城市区划: " + t.zones.size()).m_130940_(ChatFormatting.GRAY));
        return 1;
    }


    /* ================= 海域 ================= */

    private static int seaSet(CommandSourceStack src, String name) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) { err(src, "你不是任何领地的成员"); return 0; }
        SelectionManager.Selection sel = SelectionManager.get(sp);
        // Sea areas follow the same selection rules as zones and plots, and the name may contain
        // spaces because it comes from a greedy argument.
        if (!sel.active || sel.pos1 == null || sel.pos2 == null) {
            err(src, "请先 /territory select 圈选海域范围");
            return 0;
        }
        if (!sel.dimension.equals(t.dimension)) { err(src, "海域必须与领地在同一维度"); return 0; }
        int x1 = Math.min(sel.pos1.m_123341_(), sel.pos2.m_123341_()), x2 = Math.max(sel.pos1.m_123341_(), sel.pos2.m_123341_());
        int z1 = Math.min(sel.pos1.m_123343_(), sel.pos2.m_123343_()), z2 = Math.max(sel.pos1.m_123343_(), sel.pos2.m_123343_());
        String err = TerritoryManager.get().setSeaArea(sp, t, "", name, x1, z1, x2, z2);
        if (err != null) { err(src, err); return 0; }
        // Map markers are refreshed only after setSeaArea returns no error, the same as in
        // seaDelete.
        XaeroMapSender.refreshAll(sp.f_8924_);
        return 1;
    }

    private static int seaDelete(CommandSourceStack src, String name) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) { err(src, "你不是任何领地的成员"); return 0; }
        Territory.SeaArea s = t.findSeaAreaByName(name);
        if (s == null) { err(src, "海域「" + name + "」不存在"); return 0; }
        String err = TerritoryManager.get().deleteSeaArea(sp, t, s.id);
        if (err != null) { err(src, err); return 0; }
        XaeroMapSender.refreshAll(sp.f_8924_);
        return 1;
    }

    private static int seaList(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) { err(src, "你不是任何领地的成员"); return 0; }
        send(src, Component.m_237113_("===== 领地「" + t.name + "」海域 =====").m_130940_(ChatFormatting.AQUA));
        if (t.seaAreas.isEmpty()) {
            send(src, Component.m_237113_("(未划定海域) 用 /territory select 圈选后执行 /territory sea set <名称>").m_130940_(ChatFormatting.GRAY));
            return 1;
        }
        for (Territory.SeaArea s : t.seaAreas) {
            // Prints each sea area with its centre and corner coordinates as stored.
            send(src, Component.m_237113_("≈ 「" + s.name + "」 中心 (" + s.centerX() + ", " + s.centerZ() + ") · (" + s.x1 + "," + s.z1 + ") → (" + s.x2 + "," + s.z2 + ")").m_130940_(ChatFormatting.AQUA));
        }
        return 1;
    }


    /* ================= 管理员公共区域 ================= */

    private static int adminRegionSet(CommandSourceStack src, String name, String typeId) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        // The check is made on the player with argument 2, not on the source. No dimension is
        // passed to setRegion, and only the player and coordinates are.
        if (!sp.m_20310_(2)) { err(src, "需要服务器管理员权限 (OP)"); return 0; }
        SelectionManager.Selection sel = SelectionManager.get(sp);
        if (!sel.active || sel.pos1 == null || sel.pos2 == null) {
            err(src, "请先 /territory select 圈选公共区域范围");
            return 0;
        }
        // X and Z are reduced to min and max. Selection heights are not used.
        int x1 = Math.min(sel.pos1.m_123341_(), sel.pos2.m_123341_()), x2 = Math.max(sel.pos1.m_123341_(), sel.pos2.m_123341_());
        int z1 = Math.min(sel.pos1.m_123343_(), sel.pos2.m_123343_()), z2 = Math.max(sel.pos1.m_123343_(), sel.pos2.m_123343_());
        String err = RegionManager.get().setRegion(sp, "", name, typeId, x1, z1, x2, z2);
        if (err != null) { err(src, err); return 0; }
        XaeroMapSender.refreshAll(sp.f_8924_);
        return 1;
    }

    private static int adminRegionDelete(CommandSourceStack src, String name) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        // The typed name and the player are passed to deleteRegion. Map markers are refreshed only
        // on success.
        String err = RegionManager.get().deleteRegion(sp, name);
        if (err != null) { err(src, err); return 0; }
        XaeroMapSender.refreshAll(sp.f_8924_);
        return 1;
    }

    private static int adminRegionList(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        if (!sp.m_20310_(2)) { err(src, "需要服务器管理员权限 (OP)"); return 0; }
        // Only regions in the caller's current dimension are listed. n counts the matches, and a
        // hint naming the accepted type words is printed when none match.
        String dim = sp.m_9236_().m_46472_().m_135782_().toString();
        send(src, Component.m_237113_("===== 公共区域 (当前维度) =====").m_130940_(ChatFormatting.AQUA));
        int n = 0;
        for (NamedRegion r : RegionManager.get().all()) {
            if (!r.dimension.equals(dim)) continue;
            n++;
            send(src, Component.m_237113_("• 「" + r.name + "」[" + NamedRegion.typeName(r.type) + "] 中心 (" + r.centerX() + ", " + r.centerZ() + ") · (" + r.x1 + "," + r.z1 + ") → (" + r.x2 + "," + r.z2 + ") · id=" + r.id).m_130940_(ChatFormatting.WHITE));
        }
        if (n == 0) send(src, Component.m_237113_("(暂无命名公共区域) 用 /territory select 圈选后执行 /territory admin region set <名称> <public|high_seas|sea|land>").m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    /* ================= 领地等级升级 ================= */

    private static int upgradeLevel(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        if (t == null) { err(src, "你不是任何领地的成员"); return 0; }
        String err = TerritoryManager.get().upgradeLevel(sp, t);
        if (err != null) { err(src, err); return 0; }
        // Level changes are made and validated inside upgradeLevel. Nametags are refreshed only
        // after it reports success.
        NametagManager.refreshAll(sp.f_8924_); // 等级变化, 刷新名牌
        return 1;
    }

    /* ================= 待处理请求 ================= */

    private static int reqList(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        // t may be null for a player without a territory and is passed to canRespond as is.
        // canRespond decides for each request whether this player may answer it.
        Territory t = TerritoryManager.get().getTerritoryOf(sp.m_20148_());
        send(src, Component.m_237113_("===== 待处理请求 =====").m_130940_(ChatFormatting.AQUA));
        boolean any = false;
        for (DiplomacyManager.Request r : DiplomacyManager.get().allRequests()) {
            if (DiplomacyManager.get().canRespond(r, t, sp.m_20148_())) {
                send(src, Component.m_237113_("• [" + r.id + "] (" + r.type + ") " + r.from + ": " + r.detail).m_130940_(ChatFormatting.WHITE));
                any = true;
            }
        }
        if (!any) send(src, Component.m_237113_("(暂无)").m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    private static int reqResolve(CommandSourceStack src, String id, boolean accept) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        // The id is the one shown in brackets by request list. accept and decline receive the
        // player and the id and return an error string or null.
        String err = accept ? DiplomacyManager.get().accept(sp, id) : DiplomacyManager.get().decline(sp, id);
        if (err != null) { err(src, err); return 0; }
        ok(src, accept ? "已接受请求" : "已拒绝请求");
        return 1;
    }
}
