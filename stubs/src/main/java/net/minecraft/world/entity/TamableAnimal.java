// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal, not the real one.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private UUID owner;
    private boolean tame, orderedToSit;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    @Override public UUID m_21805_() { return owner; }
    public void m_21816_(UUID owner) { this.owner = owner; }
    public boolean m_21824_() { return tame; }
    public void m_7105_(boolean tame) { this.tame = tame; }
    /** Vanilla tame(): no Forge event here (AnimalTameEvent is fired by the vanilla feeding code). */
    public void m_21828_(Player player) { m_7105_(true); m_21816_(player.m_20148_()); }
    public boolean m_21827_() { return orderedToSit; }
    public void m_21839_(boolean sit) { orderedToSit = sit; }

    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Owner")) { m_21816_(tag.m_128342_("Owner")); m_7105_(true); }
        // Only a present Sitting key changes orderedToSit here; the game reads it unconditionally,
        // so a missing key gives false there.
        if (tag.m_128441_("Sitting")) orderedToSit = tag.m_128471_("Sitting");
    }
}
