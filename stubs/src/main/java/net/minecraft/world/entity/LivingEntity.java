// Stand-in for Minecraft's LivingEntity: an entity with health.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

import java.util.UUID;

public class LivingEntity extends Entity {
    private float health = 20;

    public LivingEntity(EntityType<?> type, Level level, UUID uuid) { super(type, level, uuid); }

    public float getHealth() { return health; }
    /**
     * Only the floor of zero is enforced here, while Minecraft also caps health at the maximum.
     */
    public void setHealth(float health) { this.health = Math.max(0, health); }
}
