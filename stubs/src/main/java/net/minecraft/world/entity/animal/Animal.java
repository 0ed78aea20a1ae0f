// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal, not the real one.
package net.minecraft.world.entity.animal;

import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;
    private UUID loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    public boolean m_5957_() { return inLove <= 0; }
    /**
     * Unlike Minecraft's setInLove, no heart-particle entity event is broadcast here, and the tick
     * below spawns no heart particles either.
     */
    public void m_27595_(Player player) { inLove = 600; if (player != null) loveCause = player.m_20148_(); }
    public boolean m_27593_() { return inLove > 0; }
    /** getLoveCause: the player that fed this animal, if still in the level. */
    public ServerPlayer m_27592_() {
        if (loveCause == null || m_9236_() == null) return null;
        return m_9236_().m_6907_().stream().filter(p -> loveCause.equals(p.m_20148_()) && p instanceof ServerPlayer)
            .map(p -> (ServerPlayer) p).findFirst().orElse(null);
    }

    @Override public void m_8107_() {
        super.m_8107_();
        if (m_146764_() != 0) inLove = 0;
        if (inLove > 0) inLove--;
        if (inLove == 0) loveCause = null;
    }
}
