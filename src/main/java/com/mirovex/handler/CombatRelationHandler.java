/*
 * Decides whether damage between two different players stands, and cancels the hurt event when it
 * should not. onLivingHurt narrows the event to a player hurt by another player and asks canHurt.
 * canHurt reads the war, drill and territory managers in a fixed order and returns on the first
 * rule that applies, so a shared war or drill overrides every territory rule.
 */
package com.mirovex.handler;

import com.mirovex.config.TerritoryConfig;
import com.mirovex.data.Drill;
import com.mirovex.data.DrillManager;
import com.mirovex.data.Territory;
import com.mirovex.data.TerritoryManager;
import com.mirovex.data.War;
import com.mirovex.data.WarManager;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * 决定"谁可以伤害谁".
 *
 * 规则优先级:
 *   1. 处于同一场战争 -> 仅不同阵营可互相伤害
 *   2. 处于同一演练 -> 仅不同队伍可互相伤害
 *   3. 同一领地 -> 不可伤害 (combat.friendlyFireProtection 关闭时可伤害)
 *   4. 任一方处于对方领地的友好名单 -> 不可伤害
 *   5. 其余 -> 可互相伤害
 */
public class CombatRelationHandler {

    /**
     * Example of the ordering: two members of one territory who stand on opposite sides of the
     * same war can hurt each other even with friendly-fire protection on, because the war branch
     * returns first.
     */
    public static boolean canHurt(Player attacker, Player target) {
        Territory at = TerritoryManager.get().getTerritoryOf(attacker.m_20148_());
        Territory tt = TerritoryManager.get().getTerritoryOf(target.m_20148_());

        // 1) 战争敌对
        War tw = WarManager.get().getWarOfPlayer(target.m_20148_());
        // This is an identity comparison, so both players must belong to the very same War object,
        // not just to some war each.
        if (tw != null && tw == WarManager.get().getWarOfPlayer(attacker.m_20148_())) {
            String aSide = tw.sideOf(attacker.m_20148_().toString());
            String tSide = tw.sideOf(target.m_20148_().toString());
            // A player the war contains but sideOf cannot place counts as protected, not hostile.
            // The drill branch below treats a missing team name the same way.
            if (aSide == null || tSide == null) return false;
            return !aSide.equals(tSide);
        }
        // 2) 演练中的不同队伍
        Drill td = DrillManager.get().getDrillOfPlayer(target.m_20148_());
        if (td != null && td == DrillManager.get().getDrillOfPlayer(attacker.m_20148_())) {
            String aTeam = td.teamNameOf(attacker.m_20148_());
            String tTeam = td.teamNameOf(target.m_20148_());
            if (aTeam == null || tTeam == null) return false;
            return !aTeam.equals(tTeam);
        }
        // 3) 同一领地 -> 按 combat.friendlyFireProtection 决定
        if (at != null && tt != null && at == tt) return !TerritoryConfig.FRIENDLY_FIRE_PROTECTION.get();
        // 4) 友好关系
        if (at != null && at.isFriendly(target.m_20148_())) return false;
        if (tt != null && tt.isFriendly(attacker.m_20148_())) return false;
        return true;
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player target)) return;
        if (!(event.getSource().m_7639_() instanceof Player attacker)) return;
        // Damage a player causes to themselves is never filtered here.
        if (target.m_20148_().equals(attacker.m_20148_())) return;
        // The handler only cancels. An allowed hit leaves the event untouched.
        if (!canHurt(attacker, target)) event.setCanceled(true);
    }
}
