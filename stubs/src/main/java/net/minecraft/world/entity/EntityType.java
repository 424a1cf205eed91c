// Stand-in for Minecraft's EntityType: a kind of entity, known by its id.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;

public class EntityType<T extends Entity> {
    public static final EntityType<Entity> PLAYER = new EntityType<>(new ResourceLocation("minecraft", "player"));
    public static final EntityType<Entity> ITEM = new EntityType<>(new ResourceLocation("minecraft", "item"));

    private final ResourceLocation id;

    public EntityType(ResourceLocation id) { this.id = id; }

    public ResourceLocation getId() { return id; }

    /** "entity.<namespace>.<path>", as Minecraft names an entity type's text. */
    public String m_20675_() { return "entity." + id.getNamespace() + "." + id.getPath(); }
}
