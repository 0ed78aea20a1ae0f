// Stand-in for the Monster Expansion mod's net.saksolm.monsterexpansion.entity.custom.AbstractLargeMonster, not the real one.
package net.saksolm.monsterexpansion.entity.custom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A large monster choosing whom to fight by threat; when tamed it has a behaviour and a stance. */
public class AbstractLargeMonster extends Mob {
    public enum TamedBehavior { PASSIVE, NEUTRAL, AGGRESSIVE }
    public enum TamedStance { FOLLOWING, SITTING }

    private final Map<UUID, Float> threatMap = new HashMap<>();
    private final Map<UUID, Float> temporaryThreats = new HashMap<>();
    /** Entities that gain no threat (e.g. its owner's allies). */
    public final Set<UUID> threatExclusions = new HashSet<>();
    public TamedBehavior tamedBehavior;
    public TamedStance tamedStance;

    public AbstractLargeMonster(EntityType<? extends AbstractLargeMonster> type, Level level) { super(type, level); }

    public Map<UUID, Float> getThreatMap() { return threatMap; }
    public Map<UUID, Float> getTemporaryThreats() { return temporaryThreats; }
    public void removeThreatExclusion(UUID entity) { threatExclusions.remove(entity); }
    public void addThreat(UUID entity, float amount) {
        if (!threatExclusions.contains(entity)) threatMap.merge(entity, amount, Float::sum);
    }
    public void setTamedBehavior(TamedBehavior behavior) { tamedBehavior = behavior; }
    public void setTamedStance(TamedStance stance) { tamedStance = stance; }
}
