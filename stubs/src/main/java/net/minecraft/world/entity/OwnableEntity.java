// Stand-in for Minecraft's net.minecraft.world.entity.OwnableEntity, not the real one.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID m_21805_();
}
