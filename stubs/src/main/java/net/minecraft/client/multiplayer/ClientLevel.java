// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel, not the real one.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

// The client's copy of a dimension (isClientSide = true); the host adds the entities the client sees.
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) { super(true, dimension); }

    // entitiesForRendering
    public Iterable<Entity> m_104735_() { return getAllEntities(); }
}
