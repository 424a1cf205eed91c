// Stand-in for Forge's PlayerInteractEvent: a player clicks a block with a hand.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

/**
 * Carries only position and hand; Forge's event also gives the clicked face, level and held item.
 */
public class PlayerInteractEvent extends PlayerEvent {
    private final BlockPos pos;
    private final InteractionHand hand;

    public PlayerInteractEvent(Player player, BlockPos pos, InteractionHand hand) {
        super(player);
        this.pos = pos;
        this.hand = hand;
    }

    public BlockPos getPos() { return pos; }
    public InteractionHand getHand() { return hand; }

    public static class RightClickBlock extends PlayerInteractEvent {
        public RightClickBlock(Player player, BlockPos pos, InteractionHand hand) { super(player, pos, hand); }
    }

    public static class LeftClickBlock extends PlayerInteractEvent {
        public LeftClickBlock(Player player, BlockPos pos, InteractionHand hand) { super(player, pos, hand); }
    }
}
