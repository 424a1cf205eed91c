// Stand-in for Minecraft's Player: a living entity with a name and an inventory.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import java.util.UUID;

public class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory();

    public Player(Level level, UUID uuid, String name) {
        super(EntityType.PLAYER, level, uuid);
        this.name = name;
    }

    @Override
    public Component getName() { return Component.literal(name); }

    @Override
    public String m_6302_() { return name; }

    @Override
    protected double eyeHeight() { return 1.62; }

    public Inventory m_150109_() { return inventory; }

    /** Throws the stack into the level in front of the player. */
    public ItemEntity m_7197_(ItemStack stack, boolean dropAround, boolean includeThrower) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + 1.32, getZ(), stack);
        level.m_7967_(item);
        return item;
    }
}
