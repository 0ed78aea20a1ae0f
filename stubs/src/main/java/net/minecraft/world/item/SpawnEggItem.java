// Stand-in for Minecraft's net.minecraft.world.item.SpawnEggItem, not the real one.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new HashMap<>();
    private final EntityType<?> type;

    /** Host-facing: an egg for the type (remembered for byId). */
    public SpawnEggItem(EntityType<?> type, Item.Properties properties) { super(properties); this.type = type; BY_ID.put(type, this); }

    /** byId(type): null when the type has no egg */
    public static SpawnEggItem m_43213_(EntityType<?> type) { return BY_ID.get(type); }
    /** getType(tag) */
}
