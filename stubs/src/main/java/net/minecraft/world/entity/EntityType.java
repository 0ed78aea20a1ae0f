// Stand-in for Minecraft's net.minecraft.world.entity.EntityType, not the real one.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> f_20532_ = new EntityType<>(new ResourceLocation("minecraft", "player"), MobCategory.MISC, 0.6F, 1.8F, null);

    private final ResourceLocation id;
    private final MobCategory category;
    private final float width, height;
    private final EntityFactory<T> factory;

    /** Host: defines an entity type and registers it in BuiltInRegistries.f_256780_ under its id (ids are unique). */
    public EntityType(ResourceLocation id, MobCategory category, float width, float height, EntityFactory<T> factory) {
        this.id = id; this.category = category; this.width = width; this.height = height; this.factory = factory;
        // The constructor registers the type itself; in the game, creating an EntityType registers
        // nothing, and registration is a separate call.
        BuiltInRegistries.f_256780_.register(id, this);
    }

    public static ResourceLocation m_20613_(EntityType<?> type) { return type.id; }
    /** Host: the type's id. */
    public ResourceLocation id() { return id; }
    public MobCategory m_20674_() { return category; }
    public float m_20678_() { return width; }
    public float m_20679_() { return height; }
    public String m_20675_() { return "entity." + id.m_135827_() + "." + id.m_135815_().replace('/', '.'); }
    public Component m_20676_() { return Component.m_237115_(m_20675_()); }
    public T m_20615_(Level level) { return factory == null ? null : factory.create(this, level); }

    @Override public String toString() { return "EntityType[" + id + "]"; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }
}
