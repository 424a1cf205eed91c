// Stand-in for Minecraft's Level: one dimension's blocks, block entities and game time.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.phys.BlockHitResult;

import java.util.HashMap;
import java.util.Map;

public abstract class Level {
    public static final String AIR = "minecraft:air";

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, String> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension) { this.dimension = dimension; }

    public ResourceKey<Level> dimension() { return dimension; }
    public ResourceKey<Level> m_46472_() { return dimension; }

    /**
     * These are fixed overworld limits for every dimension, whereas in Minecraft they come from
     * the dimension type.
     */
    public int getMaxBuildHeight() { return 320; }
    public int getMinBuildHeight() { return -64; }
    public int m_151558_() { return getMaxBuildHeight(); }
    public int m_141937_() { return getMinBuildHeight(); }

    public long m_46467_() { return gameTime; }

    /** Every chunk is kept loaded. */
    public boolean m_46749_(BlockPos pos) { return true; }

    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    public String getBlock(BlockPos pos) { return blocks.getOrDefault(pos, AIR); }

    /** Sets a block by id; a chest, barrel or shulker box gets its container, and air removes the block. */
    public void setBlock(BlockPos pos, String id) {
        blockEntities.remove(pos);
        if (id.equals(AIR)) {
            blocks.remove(pos);
            return;
        }
        blocks.put(pos, id);
        switch (id) {
            case "minecraft:chest" -> blockEntities.put(pos, new ChestBlockEntity(pos));
            case "minecraft:barrel" -> blockEntities.put(pos, new BarrelBlockEntity(pos));
            case "minecraft:shulker_box" -> blockEntities.put(pos, new ShulkerBoxBlockEntity(pos));
            default -> { }
        }
    }

    /** Walks the ray in tenth-block steps: any block on the way stops it. */
    public BlockHitResult m_45547_(ClipContext ctx) {
        double dx = ctx.to.f_82479_ - ctx.from.f_82479_;
        double dy = ctx.to.f_82480_ - ctx.from.f_82480_;
        double dz = ctx.to.f_82481_ - ctx.from.f_82481_;
        // Minecraft walks each crossed cell and tests its collision shape under the ClipContext
        // modes. Sampling every tenth of a block can step past a cell the ray only clips at a
        // corner, and any stored block counts as a full cube.
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) * 10);
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            BlockPos pos = new BlockPos((int) Math.floor(ctx.from.f_82479_ + dx * t),
                    (int) Math.floor(ctx.from.f_82480_ + dy * t), (int) Math.floor(ctx.from.f_82481_ + dz * t));
            if (blocks.containsKey(pos)) return new BlockHitResult(false);
        }
        return new BlockHitResult(true);
    }

    public abstract boolean m_7967_(Entity entity);
}
