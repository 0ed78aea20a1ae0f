// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries, not the real one.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/** The game registries; the host registers entity types (and extra items) through MappedRegistry.register. */
public class BuiltInRegistries {
    /** ENTITY_TYPE (defaults to minecraft:pig when that is registered) */
    public static final MappedRegistry<EntityType<?>> f_256780_ = new MappedRegistry<>(Registries.f_256939_, new ResourceLocation("minecraft", "pig"));
    /** ITEM (defaults to minecraft:air) */
    public static final MappedRegistry<Item> f_257033_ = new MappedRegistry<>(Registries.f_256913_, new ResourceLocation("minecraft", "air"));

    static {
        try { Class.forName("net.minecraft.world.item.Items"); } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }
}
