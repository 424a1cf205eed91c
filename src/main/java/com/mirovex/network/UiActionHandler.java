/*
 * Receives interface actions that the client sends as JSON on a Forge event channel and runs each
 * one on the server thread. Each action is dispatched by its "action" string to a small handler or
 * a manager singleton, and every handler returns null on success or a message to show the player.
 * Failures and thrown exceptions reach the player as red chat text. After most handled actions the
 * player's map snapshot is re-sent. register must run before any payload can arrive.
 */
package com.mirovex.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mirovex.MiroVex;
import com.mirovex.command.TerritoryCommand;
import com.mirovex.data.MemberInfo;
import com.mirovex.data.NametagManager;
import com.mirovex.data.Permission;
import com.mirovex.data.Territory;
import com.mirovex.data.TerritoryManager;
import com.mirovex.data.TerritoryPosition;
import com.mirovex.integrations.MapSnapshotSender;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;

/**
 * 接收客户端界面发来的动作包 (JSON) 并在服务端执行, 失败信息以红字发回玩家。
 */
public final class UiActionHandler {

    /**
     * Channel id that the client must use when sending its packets; payloads on any other id never
     * reach onPayload.
     */
    private static final ResourceLocation CHANNEL = new ResourceLocation("territorymap", "actions");
    /**
     * Reported to the peer and compared by both acceptance predicates in register, so a peer
     * announcing any other version fails the equality check.
     */
    private static final String PROTOCOL_VERSION = "1";

    private UiActionHandler() {}

    /**
     * Builds the channel with PROTOCOL_VERSION as the supplier and as both the client and server
     * acceptance test. onPayload is attached as the single listener, so calling this more than
     * once would try to create the same channel again.
     */
    public static void register() {
        NetworkRegistry.newEventChannel(CHANNEL, () -> PROTOCOL_VERSION,
                        PROTOCOL_VERSION::equals, PROTOCOL_VERSION::equals)
                .addListener(UiActionHandler::onPayload);
    }

    /**
     * Runs on the network thread. It only decodes the payload, then hands the real work to the
     * server thread so that game and territory state are touched from there alone.
     */
    private static void onPayload(NetworkEvent event) {
        NetworkEvent.Context ctx = event.getSource().get();
        try {
            // Payloads travelling in any other direction are ignored, but they are still marked
            // handled below.
            if (ctx.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
                FriendlyByteBuf buf = event.getPayload();
                if (buf != null) {
                    // The 8192 cap is the maximum string length readUtf accepts. A longer string,
                    // malformed JSON or a non-object root such as "[1]" throws, is caught below
                    // and is logged without telling the player.
                    JsonObject json = JsonParser.parseString(buf.readUtf(8192)).getAsJsonObject();
                    // A missing "action" becomes "", which reaches the default branch of execute
                    // and does nothing.
                    String action = json.has("action") ? json.get("action").getAsString() : "";
                    // The sender is looked up inside the task on the server thread. It can be
                    // null, which execute checks first.
                    ctx.enqueueWork(() -> execute(ctx.getSender(), action, json));
                }
            }
        } catch (Exception e) {
            MiroVex.LOGGER.warn("[UiAction] Failed to parse payload", e);
        }
        // Set on every path, including parse failures and wrong directions, so that Forge treats
        // each payload on this channel as consumed.
        ctx.setPacketHandled(true);
    }

    /**
     * Dispatches one action. Handlers report failure by returning a message string. A JSON field
     * missing from d makes d.get return null, and the resulting exception is caught below and
     * turned into the "操作失败" message.
     */
    private static void execute(ServerPlayer player, String action, JsonObject d) {
        if (player == null) return;
        // Stays null on success, so no chat message is sent and only the snapshot refresh at the
        // end runs.
        String err = null;
        try {
            // This is an arrow switch, so cases never fall through. A break inside a block leaves
            // the switch with err already set and continues to the message step.
            switch (action) {
                // All four corners are required here. If any is missing, getAsInt is called on
                // null and the catch below reports the error.
                case "create_territory" -> err = TerritoryCommand.tryCreateFromRect(player,
                        str(d, "name"), d.get("x1").getAsInt(), d.get("z1").getAsInt(),
                        d.get("x2").getAsInt(), d.get("z2").getAsInt());
                case "expand_area" -> err = expandArea(player, d);
                case "claim_territory" -> {
                    // The selection's active flag is saved so that it can be restored after the
                    // rectangle overwrites the selection for the claim.
                    boolean selecting = com.mirovex.data.SelectionManager.isSelecting(player);
                    // The rectangle is written into the player's selection before claimPrize runs.
                    setRectSelection(player, d);
                    err = com.mirovex.data.WarManager.get().claimPrize(player, str(d, "territory"));
                    // 选择模式恢复为玩家原来的状态
                    com.mirovex.data.SelectionManager.get(player).active = selecting;
                }
                case "apply" -> err = TerritoryCommand.tryApply(player, str(d, "territory"));
                case "invite" -> err = invite(player, str(d, "player"));
                case "accept_join" -> err = acceptJoin(player, str(d, "player"), true);
                case "deny_join" -> err = acceptJoin(player, str(d, "player"), false);
                case "kick" -> err = kick(player, str(d, "player"));
                case "setperm" -> err = setPerm(player, str(d, "player"), str(d, "perm"),
                        d.has("value") && d.get("value").getAsBoolean());
                case "rename" -> err = rename(player, str(d, "name"));
                case "delete_territory" -> err = deleteTerritory(player);
                case "expand_territory" -> err = expandTerritory(player);
                case "leave" -> err = leave(player);
                case "whitelist_add" -> err = whitelist(player, str(d, "player"), true);
                case "whitelist_remove" -> err = whitelist(player, str(d, "player"), false);
                case "ally_add" -> err = ally(player, str(d, "territory"), true);
                case "ally_remove" -> err = ally(player, str(d, "territory"), false);
                case "war_declare" -> {
                    // The enemy is looked up by name here, so an unknown name is reported with
                    // that name instead of reaching declareWar as null.
                    Territory enemy = TerritoryManager.get().findByName(str(d, "territory"));
                    err = (enemy == null) ? "找不到领地「" + str(d, "territory") + "」"
                            : com.mirovex.data.WarManager.get().declareWar(player, enemy);
                }
                case "drill_start" -> err = com.mirovex.data.DrillManager.get()
                        .startDrill(player, d.has("minutes") ? d.get("minutes").getAsInt() : 60);
                case "drill_end" -> err = drillEnd(player);
                case "drill_commander" -> err = drillCommander(player, str(d, "player"));
                case "team_create" -> err = com.mirovex.data.DrillManager.get()
                        .teamCreate(player, str(d, "name"));
                case "team_delete" -> err = com.mirovex.data.DrillManager.get()
                        .teamDelete(player, str(d, "name"));
                case "team_join" -> {
                    // An empty "player" field makes the requester the target, so a player can join
                    // a team without naming themselves.
                    ServerPlayer tp = resolveOrSelf(player, str(d, "player"));
                    err = (tp == null) ? "找不到目标玩家"
                            : com.mirovex.data.DrillManager.get().teamJoin(player, str(d, "name"), tp);
                }
                case "team_leave" -> err = com.mirovex.data.DrillManager.get().teamLeave(player);
                case "team_leader" -> {
                    ServerPlayer tp = resolveOrSelf(player, str(d, "player"));
                    err = (tp == null) ? "找不到目标玩家"
                            : com.mirovex.data.DrillManager.get().teamSetLeader(player, str(d, "name"), tp);
                }
                case "drill_order" -> {
                    double ox = d.get("x").getAsDouble();
                    double oz = d.get("z").getAsDouble();
                    err = com.mirovex.data.DrillManager.get().order(player, str(d, "target"),
                            str(d, "type"), ox, player.getY(), oz);
                    // On success every player's map markers change, so all of them are refreshed.
                    // The early return skips the per-player snapshot refresh at the end.
                    if (err == null) { // 下令成功后刷新所有玩家的地图标记
                        com.mirovex.integrations.XaeroMapSender.refreshAll(player.server);
                        return;
                    }
                }
                case "task_create" -> err = taskCreate(player, d);
                case "task_accept" -> err = com.mirovex.data.TaskManager.get()
                        .accept(player, str(d, "id"));
                case "task_submit" -> err = com.mirovex.data.TaskManager.get()
                        .submit(player, str(d, "id"));
                case "task_cancel" -> err = com.mirovex.data.TaskManager.get()
                        .cancel(player, str(d, "id"));
                case "task_complete" -> err = com.mirovex.data.TaskManager.get()
                        .manualComplete(player, str(d, "id"),
                                resolve(player, str(d, "player")));
                case "tp_set" -> err = com.mirovex.data.TeleportManager.get().setWaypointAtPlayer(player, str(d, "name"));
                case "tp_teleport" -> {
                    // 所在领地处于战争/演习中时禁止传送
                    var t = TerritoryManager.get().getTerritoryOf(player.getUUID());
                    // Territory membership is checked first: a member of a territory with a
                    // non-null warState cannot teleport at all.
                    if (t != null && t.warState != null) { err = "战争/演习中无法传送"; break; }
                    // 只能传送到自己在当前维度保存的传送点
                    String dim = player.level().dimension().location().toString();
                    double x = d.get("x").getAsDouble(), y = d.get("y").getAsDouble(), z = d.get("z").getAsDouble();
                    // The coordinates must equal a saved waypoint exactly, compared as doubles. A
                    // waypoint stored at 100.5, 64, -20.5 matches only if the client sends those
                    // same three values back.
                    if (com.mirovex.data.TeleportManager.get().getWaypoints(player.getUUID()).stream()
                            .noneMatch(w -> w.dimension.equals(dim) && w.x == x && w.y == y && w.z == z)) { err = "找不到传送点"; break; }
                    // This point is reached only when a waypoint matched, so the client cannot
                    // pick an arbitrary destination.
                    player.teleportTo(x, y, z);
                    MapSnapshotSender.refresh(player);
                    // The snapshot was already refreshed on the line above, so the refresh at the
                    // end is skipped.
                    return;
                }
                case "tp_delete" -> err = com.mirovex.data.TeleportManager.get().deleteWaypoint(player, str(d, "name"));
                case "tp_toggle" -> err = com.mirovex.data.TeleportManager.get().toggleWaypoint(player, str(d, "name"));
                case "appoint_position" -> err = appointPosition(player, d);
                case "authorize_diplomat" -> err = authorizeDiplomat(player, d);
                case "peace_propose" -> err = peacePropose(player, d);
                case "war_join" -> err = com.mirovex.data.WarManager.get().proposeJoinWar(
                        player, str(d, "war"), str(d, "side"));
                case "war_order" -> {
                    double ox = d.get("x").getAsDouble();
                    double oz = d.get("z").getAsDouble();
                    // Unlike drill_order, y is optional here and falls back to the player's
                    // current height.
                    double oy = d.has("y") ? d.get("y").getAsDouble() : player.getY();
                    err = com.mirovex.data.WarManager.get().warOrder(player, str(d, "target"),
                            str(d, "type"), ox, oy, oz, parseRoute(d));
                    if (err == null) { com.mirovex.integrations.XaeroMapSender.refreshAll(player.server); return; }
                }
                case "level_upgrade" -> err = levelUpgrade(player);
                case "zone_set" -> err = zoneSet(player, d);
                case "zone_delete" -> err = zoneDelete(player, d);
                case "region_name" -> {
                    Territory t = TerritoryManager.get()
                            .getTerritoryOf(player.getUUID());
                    err = (t == null) ? "你不是任何领地的成员"
                            : TerritoryManager.get().setRegionName(player, t, str(d, "name"));
                }
                case "sea_set" -> err = seaSet(player, d);
                case "sea_delete" -> err = seaDelete(player, d);
                case "admin_region_set" -> err = adminRegionSet(player, d);
                case "admin_region_delete" -> err = com.mirovex.data.RegionManager.get()
                        .deleteRegion(player, str(d, "id"));
                case "plot_set" -> err = plotSet(player, d);
                case "plot_delete" -> err = plotDelete(player, d);
                case "plot_transfer" -> err = plotTransfer(player, d);
                case "neg_zone" -> err = com.mirovex.data.WarManager.get().proposeNegotiationZone(
                        player, str(d, "zoneId"));
                // Both count and points default to 1 when they are absent.
                case "neg_items" -> err = com.mirovex.data.WarManager.get().proposeNegotiationItems(
                        player, str(d, "target"), str(d, "item"),
                        d.has("count") ? d.get("count").getAsInt() : 1,
                        d.has("points") ? d.get("points").getAsInt() : 1);
                case "neg_accept" -> err = com.mirovex.data.WarManager.get().acceptNegotiationProposal(player, str(d, "id"));
                case "neg_reject" -> err = com.mirovex.data.WarManager.get().rejectNegotiationProposal(player, str(d, "id"));
                case "neg_counter" -> err = com.mirovex.data.WarManager.get().counterNegotiationProposal(
                        player, str(d, "id"), d.has("points") ? d.get("points").getAsInt() : 1);
                case "admin_upgrade_cost_set" -> err = adminUpgradeCostSet(player, d);
                case "admin_upgrade_cost_clear" -> err = adminUpgradeCostClear(player, d);
                case "treasury_set" -> err = treasurySet(player);
                case "treasury_upgrade" -> err = treasuryUpgrade(player);
                case "treasury_withdraw" -> err = treasuryWithdraw(player, d);
                case "treasury_cat_set" -> err = treasuryCatSet(player, d);
                case "call_start" -> err = com.mirovex.data.DiplomacyManager.get()
                        .startCall(player, str(d, "type"), str(d, "target"));
                case "call_end" -> err = com.mirovex.data.DiplomacyManager.get()
                        .endCall(player, str(d, "id"));
                case "req_accept" -> err = com.mirovex.data.DiplomacyManager.get().accept(player, str(d, "id"));
                case "req_decline" -> err = com.mirovex.data.DiplomacyManager.get().decline(player, str(d, "id"));
                // Unknown actions, including the "" produced by a missing field, return silently
                // with no message and no refresh.
                default -> { return; }
            }
        } catch (Exception e) {
            // Every exception thrown by a handler or by JSON access ends up here and reaches the
            // player as a message.
            err = "操作失败: " + e.getMessage();
        }
        if (err != null) {
            // Shown in red with a stop-sign prefix, matching the wording handlers return.
            player.sendSystemMessage(Component.literal("⛔ " + err).withStyle(ChatFormatting.RED));
        }
        // Runs for every handled action, success or failure, except the three that return early
        // after their own refresh.
        MapSnapshotSender.refresh(player);
    }

    // ========================= 动作实现 =========================

    /** 把前端的矩形写入玩家选区, 高度覆盖整个世界. */
    private static void setRectSelection(ServerPlayer player, JsonObject d) {
        // The corners are normalised so that either pair of opposite corners works. For x1=10,
        // x2=-5 the selection spans x from -5 to 10.
        com.mirovex.data.SelectionManager.Selection sel = com.mirovex.data.SelectionManager.get(player);
        sel.active = true;
        // The selection is stamped with the player's current dimension, so the rectangle always
        // refers to the world the player is standing in.
        sel.dimension = player.level().dimension().location().toString();
        int minX = Math.min(d.get("x1").getAsInt(), d.get("x2").getAsInt());
        int minZ = Math.min(d.get("z1").getAsInt(), d.get("z2").getAsInt());
        int maxX = Math.max(d.get("x1").getAsInt(), d.get("x2").getAsInt());
        int maxZ = Math.max(d.get("z1").getAsInt(), d.get("z2").getAsInt());
        sel.pos1 = new BlockPos(minX, player.level().getMinBuildHeight(), minZ);
        // getMaxBuildHeight is exclusive, so subtracting one makes pos2 the topmost buildable
        // block.
        sel.pos2 = new BlockPos(maxX, player.level().getMaxBuildHeight() - 1, maxZ);
    }

    /**
     * Every check runs before any state changes, so a rejected invite leaves the territory
     * untouched. Only online targets can be invited, because resolve returns online players only.
     */
    private static String invite(ServerPlayer player, String name) {
        ServerPlayer target = resolve(player, name);
        if (target == null) return "找不到在线玩家 " + name;
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        if (!t.hasPermission(player.getUUID(), Permission.INVITE)) return "你没有邀请权限";
        if (t.isMember(target.getUUID())) return "该玩家已是领地成员";
        Territory existing = TerritoryManager.get().getTerritoryOf(target.getUUID());
        // A player who already belongs to another territory cannot be invited. Belonging to this
        // territory was already reported one line earlier.
        if (existing != null && existing != t) return "该玩家已属于领地「" + existing.name + "」";
        // Capacity counts current members only, so outstanding invitations do not reserve slots.
        if (t.memberCount() >= TerritoryManager.get().getEffectiveMaxMembers(t)) return "领地成员已满";
        if (t.invited.contains(target.getUUID())) return "该玩家已在邀请列表中";
        t.invited.add(target.getUUID());
        // The change is persisted immediately after it is made, before the target is notified.
        TerritoryManager.get().save();
        target.sendSystemMessage(Component.literal("你已被邀请加入领地「" + t.name + "」! "
                + "使用 /territory apply " + t.name + " 或在地图界面申请加入").withStyle(ChatFormatting.GOLD));
        return null;
    }

    /**
     * Handles both approval and rejection of a pending join request. The applicant must be online
     * and must appear in joinRequests.
     */
    private static String acceptJoin(ServerPlayer player, String name, boolean accept) {
        ServerPlayer applicant = resolve(player, name);
        if (applicant == null) return "找不到在线玩家 " + name;
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        // The owner may always decide; other members need the INVITE permission.
        if (!t.isOwner(player.getUUID()) && !t.hasPermission(player.getUUID(), Permission.INVITE))
            return "你没有处理申请的权限";
        if (!t.joinRequests.contains(applicant.getUUID())) return "该玩家没有待处理的申请";
        if (accept) {
            Territory cur = TerritoryManager.get().getTerritoryOf(applicant.getUUID());
            // Checked again at approval time, because the applicant may have joined another
            // territory since sending the request.
            if (cur != null && cur != t) return "该玩家已属于领地「" + cur.name + "」";
            if (t.memberCount() >= TerritoryManager.get().getEffectiveMaxMembers(t)) return "成员已满, 无法同意";
            // The request and any invitation are cleared together, so the new member appears in
            // neither list.
            t.joinRequests.remove(applicant.getUUID());
            t.invited.remove(applicant.getUUID());
            t.members.put(applicant.getUUID(), new MemberInfo(applicant.getUUID(), MemberInfo.Role.MEMBER));
            TerritoryManager.get().save();
            applicant.sendSystemMessage(Component.literal("你已被同意加入领地「" + t.name + "」!").withStyle(ChatFormatting.GREEN));
            // Nametags are refreshed on every online player so that the new membership shows at
            // once.
            NametagManager.refreshAll(player.server);
        } else {
            // Rejection removes only the request; an existing invitation for the applicant stays
            // in place.
            t.joinRequests.remove(applicant.getUUID());
            TerritoryManager.get().save();
            applicant.sendSystemMessage(Component.literal("你加入领地「" + t.name + "」的申请被拒绝了").withStyle(ChatFormatting.RED));
        }
        return null;
    }

    /**
     * Removes an online member. Membership, plots, invitation and request are all dropped before
     * saving.
     */
    private static String kick(ServerPlayer player, String name) {
        ServerPlayer target = resolve(player, name);
        if (target == null) return "找不到在线玩家 " + name;
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        if (!t.isOwner(player.getUUID()) && !t.hasPermission(player.getUUID(), Permission.KICK))
            return "你没有踢出成员的权限";
        // Checked before membership, so trying to kick the owner always gets this message.
        if (t.isOwner(target.getUUID())) return "不能踢出领地主";
        if (!t.isMember(target.getUUID())) return "该玩家不是领地成员";
        t.members.remove(target.getUUID());
        // The target's plots are reclaimed after the member entry is gone.
        TerritoryManager.get().reclaimPlotsOf(t, target.getUUID());
        t.invited.remove(target.getUUID());
        t.joinRequests.remove(target.getUUID());
        TerritoryManager.get().save();
        target.sendSystemMessage(Component.literal("你已被踢出领地「" + t.name + "」").withStyle(ChatFormatting.RED));
        NametagManager.refreshAll(player.server);
        return null;
    }

    /**
     * Grants or denies one permission to a member. The target may be offline, because names are
     * also matched against stored member names.
     */
    private static String setPerm(ServerPlayer player, String name, String permId, boolean value) {
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        if (!t.isOwner(player.getUUID()) && !t.hasPermission(player.getUUID(), Permission.MANAGE_PERMS))
            return "你没有权限管理权限";
        UUID targetId = resolveUuidOrOnline(player, name, t);
        if (targetId == null) return "找不到玩家或该玩家不是领地成员: " + name;
        MemberInfo info = t.getMember(targetId);
        // resolveUuidOrOnline can return an online player who is not a member, and this check
        // catches that case.
        if (info == null) return "该玩家不是领地成员";
        if (info.role == MemberInfo.Role.OWNER) return "领地主权限不可修改";
        Permission perm = Permission.fromId(permId);
        // An unknown id produces a message listing every valid permission id, joined by ", ".
        if (perm == null) return "无效权限: " + java.util.Arrays.stream(Permission.values())
                .map(Permission::getId).collect(java.util.stream.Collectors.joining(", "));
        // For each permission, extraPerms and deniedPerms never both hold it: setting one side
        // always removes it from the other.
        if (value) {
            info.extraPerms.add(perm);
            info.deniedPerms.remove(perm);
        } else {
            info.deniedPerms.add(perm);
            info.extraPerms.remove(perm);
        }
        TerritoryManager.get().save();
        NametagManager.refreshAll(player.server);
        return null;
    }

    /**
     * Owner only. The checks run in this order: war state, then post-war negotiation, then name
     * format, then uniqueness.
     */
    private static String rename(ServerPlayer player, String name) {
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        if (!t.isOwner(player.getUUID())) return "只有领地主可以重命名领地";
        if (t.warState != null) return "战争/演习期间无法重命名领地";
        if (com.mirovex.data.WarManager.get().getNegotiationOf(t.name) != null) return "战后谈判期间无法重命名领地";
        // \w matches ASCII letters, digits and underscore, and 一-龥 is the CJK ideograph range. The
        // name must be 2 to 16 such characters, so "ab" passes and "a" fails.
        if (!name.matches("[\\w一-龥]{2,16}")) return "名称仅支持 2-16 位中文/字母/数字/下划线";
        Territory existing = TerritoryManager.get().findByName(name);
        // Finding the territory itself is allowed, so re-entering the current name is not reported
        // as a duplicate.
        if (existing != null && existing != t) return "领地名称已存在";
        TerritoryManager.get().rename(t, name);
        TerritoryManager.get().save();
        NametagManager.refreshAll(player.server);
        return null;
    }

    /**
     * Owner only, and refused while warState is set. On success the territory is removed and the
     * change saved.
     */
    private static String deleteTerritory(ServerPlayer player) {
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        if (!t.isOwner(player.getUUID())) return "只有领地主可以解散领地";
        if (t.warState != null) return "战争/演习期间无法解散领地";
        TerritoryManager.get().remove(t);
        TerritoryManager.get().save();
        NametagManager.refreshAll(player.server);
        return null;
    }

    /**
     * Only the owner check is done here; all other rules and the result message come from
     * TerritoryManager.expandTerritory.
     */
    private static String expandTerritory(ServerPlayer player) {
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        if (!t.isOwner(player.getUUID())) return "只有领地主可以拓建领地";
        return TerritoryManager.get().expandTerritory(player, t);
    }

    /** 圈地: 为领地追加一块矩形区域, 仅领地主可用. */
    private static String expandArea(ServerPlayer player, JsonObject d) {
        // The corners go to addAreaExpansion exactly as sent, without normalising them here.
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        if (!t.isOwner(player.getUUID())) return "只有领地主可以拓建圈地";
        return TerritoryManager.get().addAreaExpansion(player, t,
                d.get("x1").getAsInt(), d.get("z1").getAsInt(),
                d.get("x2").getAsInt(), d.get("z2").getAsInt());
    }

    /** 离开领地: 领地主不能离开; 其名下土地被收回. */
    private static String leave(ServerPlayer player) {
        // Unlike kick, leaving also removes the player from the whitelist, not only from members,
        // invitations and requests.
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        if (t.isOwner(player.getUUID())) return "领地主不能离开领地, 如需解散请使用 /territory delete confirm";
        t.members.remove(player.getUUID());
        TerritoryManager.get().reclaimPlotsOf(t, player.getUUID());
        t.invited.remove(player.getUUID());
        t.joinRequests.remove(player.getUUID());
        t.whitelist.remove(player.getUUID());
        TerritoryManager.get().save();
        NametagManager.refreshAll(player.server);
        return null;
    }

    /**
     * Adds or removes an online player on the territory whitelist, using the same owner-or-INVITE
     * rule as join requests.
     */
    private static String whitelist(ServerPlayer player, String name, boolean add) {
        ServerPlayer target = resolve(player, name);
        if (target == null) return "找不到在线玩家 " + name;
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        if (!t.isOwner(player.getUUID()) && !t.hasPermission(player.getUUID(), Permission.INVITE))
            return "你没有白名单管理权限";
        if (add) {
            if (t.isMember(target.getUUID())) return "该玩家已是领地成员, 无需白名单";
            // This relies on add returning false when the UUID is already held, and turns that
            // into the duplicate message without changing anything.
            if (!t.whitelist.add(target.getUUID())) return "该玩家已在白名单中";
            target.sendSystemMessage(Component.literal("你已被加入领地「" + t.name + "」的白名单, 可自由进出")
                    .withStyle(ChatFormatting.GOLD));
        } else {
            if (!t.whitelist.remove(target.getUUID())) return "该玩家不在白名单中";
        }
        TerritoryManager.get().save();
        NametagManager.refreshAll(player.server);
        return null;
    }

    /**
     * Alliances are kept symmetric: each change is applied to both territories' allied sets under
     * their names.
     */
    private static String ally(ServerPlayer player, String territoryName, boolean add) {
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        if (!t.isOwner(player.getUUID()) && !t.hasPermission(player.getUUID(), Permission.INVITE))
            return "你没有友方领地管理权限";
        Territory other = TerritoryManager.get().findByName(territoryName);
        if (other == null) return "找不到领地「" + territoryName + "」";
        if (other == t) return "不能把自家设为友方";
        if (add) {
            // The duplicate check looks only at this territory's set; the other side is then added
            // or removed to match.
            if (!t.allied.add(other.name)) return "该领地已在友方列表中";
            other.allied.add(t.name);
        } else {
            if (!t.allied.remove(other.name)) return "该领地不在友方列表中";
            other.allied.remove(t.name);
        }
        TerritoryManager.get().save();
        NametagManager.refreshAll(player.server);
        return null;
    }

    /**
     * Ends the drill of the requester's territory. The drill is looked up by territory name.
     */
    private static String drillEnd(ServerPlayer player) {
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        com.mirovex.data.Drill d = com.mirovex.data.DrillManager.get().getDrillOfTerritory(t.name);
        if (d == null) return "领地当前没有进行中的演习";
        // The owner or the drill's recorded commander may end it. Other members, even with
        // permissions, may not.
        if (!t.isOwner(player.getUUID()) && !d.commander.equals(player.getUUID()))
            return "只有领地主或总指挥可以结束演习";
        com.mirovex.data.DrillManager.get().endDrill(player.server, d,
                "由 " + player.getName().getString() + " 手动结束");
        return null;
    }

    /**
     * The new commander must be online. All other rules are left to DrillManager.setCommander.
     */
    private static String drillCommander(ServerPlayer player, String name) {
        ServerPlayer target = resolve(player, name);
        if (target == null) return "找不到在线玩家 " + name;
        return com.mirovex.data.DrillManager.get().setCommander(player, target);
    }

    /** 任命或撤销官员职位; position 为空或 none 时撤销, remove=true 时撤销指定职位. */
    private static String appointPosition(ServerPlayer player, JsonObject d) {
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        // The holder is resolved before the position is parsed, so an unknown player is reported
        // even when the position is also invalid.
        UUID newHolder = resolveUuidOrOnline(player, str(d, "player"), t);
        if (newHolder == null) return "找不到玩家或该玩家不是领地成员: " + str(d, "player");
        String posId = str(d, "position");
        boolean remove = d.has("remove") && d.get("remove").getAsBoolean();
        // When remove is set, an empty position is passed on as null, while a non-empty but
        // unknown id is rejected here.
        if (remove) {
            TerritoryPosition pos = posId.isEmpty() ? null : TerritoryPosition.fromId(posId);
            if (!posId.isEmpty() && pos == null) return "职位无效";
            return com.mirovex.data.DiplomacyManager.get().appoint(player, pos, true, newHolder);
        }
        // Without remove, an empty position or "none" is also sent as a removal with a null
        // position.
        if (posId.isEmpty() || "none".equalsIgnoreCase(posId)) {
            return com.mirovex.data.DiplomacyManager.get().appoint(player, null, true, newHolder);
        }
        TerritoryPosition pos = TerritoryPosition.fromId(posId);
        if (pos == null) return "职位无效 (diplomat/minister/treasurer)";
        return com.mirovex.data.DiplomacyManager.get().appoint(player, pos, false, newHolder);
    }

    private static String authorizeDiplomat(ServerPlayer player, JsonObject d) {
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        UUID grantee = resolveUuidOrOnline(player, str(d, "player"), t);
        if (grantee == null) return "找不到玩家或该玩家不是领地成员";
        return com.mirovex.data.DiplomacyManager.get().authorize(player, grantee, str(d, "target"));
    }

    private static String peacePropose(ServerPlayer player, JsonObject d) {
        int[] zone = null;
        // The peace zone is included only when all four corners are present; otherwise
        // proposePeace receives null.
        if (d.has("x1") && d.has("z1") && d.has("x2") && d.has("z2")) {
            zone = new int[]{d.get("x1").getAsInt(), d.get("z1").getAsInt(),
                             d.get("x2").getAsInt(), d.get("z2").getAsInt()};
        }
        return com.mirovex.data.DiplomacyManager.get().proposePeace(player,
                str(d, "target"), str(d, "terms"), str(d, "items"), zone);
    }

    private static String levelUpgrade(ServerPlayer player) {
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        String err = TerritoryManager.get().upgradeLevel(player, t);
        // Nametags are refreshed only when the upgrade succeeded.
        if (err == null) NametagManager.refreshAll(player.server);
        return err;
    }

    private static String zoneSet(ServerPlayer player, JsonObject d) {
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        String id = str(d, "id");
        String name = str(d, "name").trim();
        // When "level" is absent, the zone level defaults to Territory.ZONE_SMALL.
        int level = d.has("level") ? d.get("level").getAsInt() : Territory.ZONE_SMALL;
        // All four corners are required; a partial rectangle gets the message below instead of an
        // exception.
        if (d.has("x1") && d.has("z1") && d.has("x2") && d.has("z2")) {
            return TerritoryManager.get().setZone(player, t, id, name, level,
                    d.get("x1").getAsInt(), d.get("z1").getAsInt(),
                    d.get("x2").getAsInt(), d.get("z2").getAsInt());
        }
        return "缺少区划范围";
    }

    private static String zoneDelete(ServerPlayer player, JsonObject d) {
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        return TerritoryManager.get().deleteZone(player, t, str(d, "id"));
    }

    /**
     * Same shape as zoneSet but with no level. The name is trimmed before it is passed on.
     */
    private static String seaSet(ServerPlayer player, JsonObject d) {
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        if (d.has("x1") && d.has("z1") && d.has("x2") && d.has("z2")) {
            return TerritoryManager.get().setSeaArea(player, t, str(d, "id"), str(d, "name").trim(),
                    d.get("x1").getAsInt(), d.get("z1").getAsInt(),
                    d.get("x2").getAsInt(), d.get("z2").getAsInt());
        }
        return "缺少海域范围";
    }

    /**
     * Deletion by id; the manager decides whether the id exists and whether the player may delete
     * it.
     */
    private static String seaDelete(ServerPlayer player, JsonObject d) {
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        return TerritoryManager.get().deleteSeaArea(player, t, str(d, "id"));
    }

    private static String adminRegionSet(ServerPlayer player, JsonObject d) {
        // Permission level 2 is the vanilla operator level; players below it are refused before
        // any field is read.
        if (!player.hasPermissions(2)) return "需要服务器管理员权限 (OP)";
        if (!d.has("x1") || !d.has("z1") || !d.has("x2") || !d.has("z2")) return "缺少公共区域范围";
        return com.mirovex.data.RegionManager.get().setRegion(player,
                str(d, "id"), str(d, "name").trim(), str(d, "type"),
                d.get("x1").getAsInt(), d.get("z1").getAsInt(),
                d.get("x2").getAsInt(), d.get("z2").getAsInt());
    }

    /** 解析路径节点列表 [{x,y,z},...], y 缺省为 64, 最多 32 个节点, 缺省为空. */
    private static List<double[]> parseRoute(JsonObject d) {
        // With no usable "route", an empty list is returned, never null.
        List<double[]> route = new ArrayList<>();
        if (!d.has("route") || !d.get("route").isJsonArray()) return route;
        for (var el : d.getAsJsonArray("route")) {
            // Elements that are not objects, or that lack x or z, are skipped instead of failing
            // the whole order.
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            if (!o.has("x") || !o.has("z")) continue;
            // The height is optional per node and defaults to 64.
            double y = o.has("y") ? o.get("y").getAsDouble() : 64;
            route.add(new double[]{o.get("x").getAsDouble(), y, o.get("z").getAsDouble()});
            // The list stops at 32 nodes: with 40 valid nodes, only the first 32 are kept.
            if (route.size() >= 32) break;
        }
        return route;
    }

    /**
     * Assigns a rectangle of land to a member. Both the resolved UUID and the name as typed are
     * passed to setPlot.
     */
    private static String plotSet(ServerPlayer player, JsonObject d) {
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        String owner = str(d, "owner");
        // An empty owner gets this specific prompt before any lookup is done.
        if (owner.isEmpty()) return "请选择土地归属成员";
        UUID ownerUuid = resolveUuidOrOnline(player, owner, t);
        if (ownerUuid == null) return "找不到玩家或该玩家不是领地成员: " + owner;
        if (!d.has("x1") || !d.has("z1") || !d.has("x2") || !d.has("z2")) return "缺少土地范围";
        return TerritoryManager.get().setPlot(player, t, str(d, "id"), ownerUuid, owner,
                str(d, "name").trim(), str(d, "zoneId"),
                d.get("x1").getAsInt(), d.get("z1").getAsInt(),
                d.get("x2").getAsInt(), d.get("z2").getAsInt());
    }

    private static String plotDelete(ServerPlayer player, JsonObject d) {
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        return TerritoryManager.get().deletePlot(player, t, str(d, "id"));
    }

    private static String plotTransfer(ServerPlayer player, JsonObject d) {
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        String owner = str(d, "owner");
        // No explicit empty check is needed, because resolveUuidOrOnline returns null for an empty
        // name.
        UUID ownerUuid = resolveUuidOrOnline(player, owner, t);
        if (ownerUuid == null) return "找不到玩家或该玩家不是领地成员: " + owner;
        return TerritoryManager.get().transferPlot(player, t, str(d, "id"), ownerUuid, owner);
    }

    // ---- 升级材料配置: namespace:item:数量 清单 ----

    private static String adminUpgradeCostSet(ServerPlayer player, JsonObject d) {
        if (!player.hasPermissions(2)) return "需要服务器管理员权限";
        // When "level" is absent, 0 is passed on as the level.
        int level = d.has("level") ? d.get("level").getAsInt() : 0;
        List<String> cost = splitList(str(d, "items"));
        if (cost.isEmpty()) return "请至少添加一种材料 (清除配置请使用清除按钮)";
        for (String s : cost) {
            // Each entry is split on ':'. "minecraft:iron_ingot:16" gives three parts, and the
            // last part is the count.
            String[] p = s.split(":");
            if (p.length < 3) return "材料格式应为 namespace:item:数量";
            try {
                // The count must be a positive integer, so "minecraft:stone:0" is rejected and
                // "minecraft:stone:x" gets the integer message.
                if (Integer.parseInt(p[p.length - 1]) <= 0) return "材料数量必须大于 0";
            } catch (NumberFormatException e) { return "材料数量必须是整数"; }
        }
        // Reached only when every entry passed the checks, so a single bad entry saves nothing.
        com.mirovex.data.Settings.setUpgradeCostForLevel(level, cost);
        return null;
    }

    private static String adminUpgradeCostClear(ServerPlayer player, JsonObject d) {
        if (!player.hasPermissions(2)) return "需要服务器管理员权限";
        int level = d.has("level") ? d.get("level").getAsInt() : 0;
        // A level of 0 or below removes the "upgradeCostItems" override; a positive level stores
        // an empty list for that level only.
        if (level <= 0) {
            TerritoryManager.get().removeOverride("upgradeCostItems");
        } else {
            com.mirovex.data.Settings.setUpgradeCostForLevel(level, List.of());
        }
        return null;
    }

    // ---- 领地国库 ----
    private static String treasurySet(ServerPlayer player) {
        // This and the next three handlers check membership only; all treasury rules live in
        // TreasuryManager.
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        return com.mirovex.data.TreasuryManager.get().setTreasury(player, t);
    }

    private static String treasuryUpgrade(ServerPlayer player) {
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        return com.mirovex.data.TreasuryManager.get().upgrade(player, t);
    }

    private static String treasuryWithdraw(ServerPlayer player, JsonObject d) {
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        // When "count" is absent, the withdrawal amount defaults to 64.
        int count = d.has("count") ? d.get("count").getAsInt() : 64;
        return com.mirovex.data.TreasuryManager.get().withdraw(player, t, str(d, "item"), count);
    }

    private static String treasuryCatSet(ServerPlayer player, JsonObject d) {
        Territory t = TerritoryManager.get().getTerritoryOf(player.getUUID());
        if (t == null) return "你不是任何领地的成员";
        // The block position must be complete; its coordinates are read as integers.
        if (!d.has("x") || !d.has("y") || !d.has("z")) return "参数缺失";
        return com.mirovex.data.TreasuryManager.get().setCategory(player, t,
                d.get("x").getAsInt(), d.get("y").getAsInt(), d.get("z").getAsInt(), str(d, "category"));
    }

    private static String taskCreate(ServerPlayer player, JsonObject d) {
        String scope = str(d, "scope");
        // The scope must be exactly "territory" or "world", and it is compared case-sensitively.
        if (!"territory".equals(scope) && !"world".equals(scope)) return "范围必须是 territory 或 world";
        String title = str(d, "title").trim();
        if (title.isEmpty()) return "请填写任务标题";
        String type = "SUBMIT_ITEM";
        String t = str(d, "type");
        if (!t.isEmpty()) {
            // Any type other than KILL_ENTITY or MANUAL, including an unknown one, becomes
            // SUBMIT_ITEM.
            type = switch (t) { case "KILL_ENTITY" -> "KILL_ENTITY"; case "MANUAL" -> "MANUAL";
                default -> "SUBMIT_ITEM"; };
        }
        String goalItem = str(d, "item");
        // The goal count defaults to 1 when "count" is absent.
        int goalCount = d.has("count") ? d.get("count").getAsInt() : 1;
        List<String> bounty = splitList(str(d, "bounty"));
        List<String> bscore = splitList(str(d, "bountyscore"));
        return com.mirovex.data.TaskManager.get().create(player, scope, title, type,
                goalItem, goalCount, bounty, bscore);
    }

    /**
     * Splits a comma-separated field and trims each part. For a null or empty input it returns an
     * empty list.
     */
    private static List<String> splitList(String s) {
        List<String> list = new ArrayList<>();
        if (s == null || s.isEmpty()) return list;
        for (String part : s.split(",")) if (!part.isEmpty()) list.add(part.trim());
        return list;
    }

    // ========================= 工具 =========================

    private static ServerPlayer resolve(ServerPlayer ctx, String name) {
        // Finds an online player by exact name, or else by matching a member name of the
        // requester's own territory without regard to case.
        if (name == null || name.isEmpty()) return null;
        ServerPlayer online = ctx.server.getPlayerList().getPlayerByName(name);
        if (online != null) return online;
        Territory ownerTerritory = TerritoryManager.get().getTerritoryOf(ctx.getUUID());
        if (ownerTerritory != null) {
            for (UUID id : ownerTerritory.members.keySet()) {
                if (name.equalsIgnoreCase(playerName(ctx, id))) {
                    // getPlayer returns only online players, so this lookup still yields null for
                    // an offline member.
                    return ctx.server.getPlayerList().getPlayer(id);
                }
            }
        }
        return null;
    }

    /**
     * Name lookup used for matching: the online name first, then the server's profile cache.
     */
    private static String playerName(ServerPlayer ctx, UUID id) {
        ServerPlayer online = ctx.server.getPlayerList().getPlayer(id);
        if (online != null) return online.getName().getString();
        var cache = ctx.server.getProfileCache();
        if (cache != null) {
            java.util.Optional<com.mojang.authlib.GameProfile> p = cache.get(id);
            if (p.isPresent()) return p.get().getName();
        }
        // As a last resort, the first 8 characters of the UUID are used, so "123e4567-e89b-..."
        // becomes "123e4567".
        return id.toString().substring(0, 8);
    }

    private static ServerPlayer resolveOrSelf(ServerPlayer ctx, String name) {
        // An empty or null name means the requester themselves.
        return (name == null || name.isEmpty()) ? ctx : resolve(ctx, name);
    }

    /** Resolve a member UUID: online name first, else match territory member names; null if neither. */
    private static UUID resolveUuidOrOnline(ServerPlayer ctx, String name, Territory t) {
        // Unlike resolve, this returns offline members too. An online player is returned whether
        // or not they are a member of t, so callers must check membership.
        if (name == null || name.isEmpty()) return null;
        ServerPlayer online = ctx.server.getPlayerList().getPlayerByName(name);
        if (online != null) return online.getUUID();
        for (Map.Entry<UUID, MemberInfo> e : t.members.entrySet()) {
            if (name.equalsIgnoreCase(playerName(ctx, e.getKey()))) return e.getKey();
        }
        return null;
    }

    private static String str(JsonObject d, String key) {
        // Missing keys read as "", so callers test with isEmpty instead of checking for null.
        return d.has(key) ? d.get(key).getAsString() : "";
    }
}
