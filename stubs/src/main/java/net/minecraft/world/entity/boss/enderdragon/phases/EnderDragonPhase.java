// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase, not the real one.
package net.minecraft.world.entity.boss.enderdragon.phases;

import java.util.function.Function;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPhase<T extends DragonPhaseInstance> {
    public static final EnderDragonPhase<DragonHoverPhase> f_31387_ = new EnderDragonPhase<>(10, "Hover", DragonHoverPhase::new);

    private final int id;
    private final String name;
    private final Function<EnderDragon, T> factory;

    private EnderDragonPhase(int id, String name, Function<EnderDragon, T> factory) { this.id = id; this.name = name; this.factory = factory; }
    public T m_31400_(EnderDragon dragon) { return factory.apply(dragon); }
    @Override public String toString() { return name + " (#" + id + ")"; }
}
