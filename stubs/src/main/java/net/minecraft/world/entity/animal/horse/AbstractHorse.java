// Stand-in for Minecraft's net.minecraft.world.entity.animal.horse.AbstractHorse, not the real one.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal implements OwnableEntity {
    private UUID owner;
    private boolean tamed;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) { super(type, level); }

    @Override public UUID m_21805_() { return owner; }
    public void m_30586_(UUID owner) { this.owner = owner; }
    public boolean m_30614_() { return tamed; }
    public void m_30651_(boolean tamed) { this.tamed = tamed; }
    /**
     * Minecraft's tameWithName also fires the tame-animal advancement and broadcasts hearts; this
     * stub only sets the owner and tamed.
     */
    public boolean m_30637_(Player player) { m_30586_(player.m_20148_()); m_30651_(true); return true; }

    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Tame")) tamed = tag.m_128471_("Tame");
        if (tag.m_128403_("Owner")) owner = tag.m_128342_("Owner");
    }
}
