// Stand-in for Minecraft's Entity: a thing in a level, with a position and an id.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import java.util.UUID;

public class Entity {
    private final EntityType<?> type;
    private final UUID uuid;
    private final RandomSource random = new RandomSource();
    protected Level level;
    private double x, y, z;
    public int tickCount;

    public Entity(EntityType<?> type, Level level, UUID uuid) {
        this.type = type;
        this.level = level;
        this.uuid = uuid;
    }

    public EntityType<?> m_6095_() { return type; }

    public UUID getUUID() { return uuid; }
    public UUID m_20148_() { return uuid; }

    /**
     * The name here is always the type's path as literal text, such as "item". Minecraft gives a
     * custom name if one is set, and otherwise the translatable type name.
     */
    public Component getName() { return Component.literal(type.getId().getPath()); }
    public Component m_7755_() { return getName(); }

    public String m_6302_() { return uuid.toString(); }

    /** Only players read their messages. */
    public void sendSystemMessage(Component message) {}
    public void m_213846_(Component message) { sendSystemMessage(message); }

    public Level level() { return level; }
    public Level m_9236_() { return level; }

    public boolean hasPermissions(int level) { return false; }
    public boolean m_20310_(int level) { return hasPermissions(level); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public int m_146903_() { return (int) Math.floor(x); }
    public int m_146907_() { return (int) Math.floor(z); }
    public BlockPos m_20183_() { return new BlockPos(m_146903_(), (int) Math.floor(y), m_146907_()); }

    /**
     * This is zero for every non-player here, so m_146892_ gives the feet position. In Minecraft,
     * eye height comes from the entity's dimensions.
     */
    protected double eyeHeight() { return 0; }
    public Vec3 m_146892_() { return new Vec3(x, y + eyeHeight(), z); }

    public double m_20275_(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20280_(Entity other) { return m_20275_(other.x, other.y, other.z); }

    public RandomSource m_217043_() { return random; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setLevel(Level level) { this.level = level; }

    /** Moves the entity within its level. */
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }
    public void m_6021_(double x, double y, double z) { teleportTo(x, y, z); }
}
