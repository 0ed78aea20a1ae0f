// Stand-in for Minecraft's net.minecraft.world.entity.NeutralMob, not the real one.
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {
    int m_6784_();
    void m_7870_(int ticks);
    UUID m_6120_();
    void m_6925_(UUID target);
    void m_6703_(LivingEntity mob);
    void m_6710_(LivingEntity target);

    /** stopBeingAngry */
    default void m_21662_() { m_6703_(null); m_6925_(null); m_6710_(null); m_7870_(0); }
}
