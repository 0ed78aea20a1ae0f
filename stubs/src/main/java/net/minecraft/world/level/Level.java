// Stand-in for Minecraft's net.minecraft.world.level.Level, not the real one.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

/** A dimension: its entities (in a list), game time, and blocks the host set (air elsewhere). */
public abstract class Level implements BlockGetter {
    /** OVERWORLD, NETHER, END */
    public static final ResourceKey<Level> f_46428_ = key("overworld"), f_46429_ = key("the_nether"), f_46430_ = key("the_end");
    /** isClientSide */
    public final boolean f_46443_;
    /** random */
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private DamageSources damageSources;
    private long gameTime;
    private int particles, sounds;

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) { this.f_46443_ = isClientSide; this.dimension = dimension; }

    private static ResourceKey<Level> key(String path) { return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", path)); }

    /** dimension */
    public ResourceKey<Level> m_46472_() { return dimension; }
    /** getServer: null here, a ServerLevel has one */
    public net.minecraft.server.MinecraftServer m_7654_() { return null; }
    /** isClientSide() */
    public boolean m_5776_() { return f_46443_; }
    /** getGameTime */
    public long m_46467_() { return gameTime; }
    /** Host-facing: set the game time. */
    public void setGameTime(long t) { gameTime = t; }
    /** registryAccess */
    public RegistryAccess m_9598_() { return RegistryAccess.BUILTIN; }
    /** enabledFeatures */
    public FeatureFlagSet m_246046_() { return FeatureFlagSet.m_246902_(); }
    /** damageSources */
    public DamageSources m_269111_() { if (damageSources == null) damageSources = new DamageSources(m_9598_()); return damageSources; }

    /** addFreshEntity: posts EntityJoinLevelEvent; a canceled join keeps it out. */
    public boolean m_7967_(Entity e) {
        if (e == null || entities.contains(e)) return false;
        e.setLevel(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, this))) return false;
        entities.add(e);
        return true;
    }
    /** Host-facing (Entity removal calls it too): take the entity out and post EntityLeaveLevelEvent. */
    public boolean removeEntity(Entity e) {
        if (!entities.remove(e)) return false;
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
        return true;
    }
    /** Host-facing: the entities in this level, in join order (a copy). */
    public List<Entity> getAllEntities() { return new ArrayList<>(entities); }
    /** Host-facing: tick every entity (Entity.m_8119_), then drop the removed ones. */
    public void tickEntities() {
        for (Entity e : getAllEntities()) if (!e.m_213877_() && entities.contains(e)) e.m_8119_();
        for (Entity e : getAllEntities()) if (e.m_213877_()) removeEntity(e);
    }

    /** getEntity(id) */
    public Entity m_6815_(int id) { for (Entity e : entities) if (e.m_19879_() == id) return e; return null; }
    /** getEntitiesOfClass(type, box, filter): entities whose box intersects */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }
    /** getEntitiesOfClass(type, box) */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); }
    /** players */
    public List<? extends Player> m_6907_() { return players(Player.class); }
    protected <P extends Player> List<P> players(Class<P> type) {
        List<P> out = new ArrayList<>();
        for (Entity e : entities) if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }

    @Override public BlockState m_8055_(BlockPos pos) { return blocks.getOrDefault(pos, BlockState.AIR); }
    @Override public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
    /** setBlockAndUpdate (host-facing): air removes the entry */
    public boolean m_46597_(BlockPos pos, BlockState state) { if (state == BlockState.AIR) blocks.remove(pos); else blocks.put(pos, state); return true; }
    /** noCollision(entity, box): no set block's collision shape overlaps the box */
    public boolean m_45756_(Entity entity, AABB box) {
        for (Map.Entry<BlockPos, BlockState> b : blocks.entrySet()) {
            var shape = b.getValue().m_60812_(this, b.getKey());
            if (shape.m_83281_()) continue;
            BlockPos p = b.getKey();
            if (shape.m_83215_().m_82386_(p.m_123341_(), p.m_123342_(), p.m_123343_()).m_82381_(box)) return false;
        }
        return true;
    }

    /** playSound: counted, not played */
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { sounds++; }
    /** addParticle: counted, not shown */
    public void m_7106_(ParticleOptions p, double x, double y, double z, double vx, double vy, double vz) { particles++; }
    /** broadcastEntityEvent: no clients to tell here */
    public void m_7605_(Entity e, byte event) {}
    protected void countParticles(int n) { particles += n; }
    /** Host-facing: how many particles / sounds were requested. */
}
