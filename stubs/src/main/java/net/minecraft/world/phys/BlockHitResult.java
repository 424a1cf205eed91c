// Stand-in for Minecraft's BlockHitResult: a ray trace that hit a block, or missed.
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
    private final boolean miss;

    public BlockHitResult(boolean miss) { this.miss = miss; }

    @Override
    public Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }
}
