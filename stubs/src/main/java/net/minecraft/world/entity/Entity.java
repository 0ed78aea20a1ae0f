// Stand-in for Minecraft's net.minecraft.world.entity.Entity, not the real one.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final EntityType<?> type;
    private int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot, xRot, width, height, maxUpStep = 0.6F;
    private AABB bb;
    private boolean onGround, noGravity, invulnerable, shiftKeyDown, inLava;
    private int airSupply = 300;
    private final Map<TagKey<Fluid>, Double> fluidHeights = new HashMap<>();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private CompoundTag persistentData;
    private RemovalReason removalReason;
    private Component customName;
    private Vec3 packetBase = Vec3.f_82478_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    public double f_19854_, f_19855_, f_19856_, f_19790_, f_19791_, f_19792_;
    public float f_19859_, f_19860_, f_19789_;
    public boolean f_19862_, f_19863_, f_19812_;
    public int f_19797_;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.width = type.m_20678_();
        this.height = type.m_20679_();
        m_6034_(0, 0, 0);
    }

    /** Host: sets the level (Level.addFreshEntity uses it). */
    public void setLevel(Level level) { this.level = level; }
    public Level m_9236_() { return level; }
    public EntityType<?> m_6095_() { return type; }
    public int m_19879_() { return id; }
    /** setId: host-facing, gives a client copy the id of the server entity it mirrors. */
    public void m_20234_(int id) { this.id = id; }
    public UUID m_20148_() { return uuid; }
    public void m_20084_(UUID uuid) { this.uuid = uuid; }
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }
    public RandomSource m_217043_() { return f_19796_; }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }
    public boolean isMultipartEntity() { return false; }

    // position / bounds
    public Vec3 m_20182_() { return position; }
    public double m_20185_() { return position.f_82479_; }
    public double m_20186_() { return position.f_82480_; }
    public double m_20189_() { return position.f_82481_; }
    public BlockPos m_20183_() { return BlockPos.m_274561_(m_20185_(), m_20186_(), m_20189_()); }
    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
        float w = width / 2.0F;
        bb = new AABB(x - w, y, z - w, x + w, y + height, z + w);
    }
    public final void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    /** moveTo: position + rotation, old positions reset too. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_146922_(yRot); m_146926_(xRot);
        m_6034_(x, y, z);
        f_19854_ = f_19790_ = x; f_19855_ = f_19791_ = y; f_19856_ = f_19792_ = z;
        f_19859_ = yRot; f_19860_ = xRot;
    }
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }
    public void m_217006_(double x, double y, double z) { packetBase = new Vec3(x, y, z); }
    public AABB m_20191_() { return bb; }
    public AABB m_6921_() { return m_20191_(); }
    public float m_20205_() { return width; }
    public float m_20206_() { return height; }
    protected float dimensionScale() { return 1.0F; }
    public void m_6210_() { setSize(type.m_20678_() * dimensionScale(), type.m_20679_() * dimensionScale()); }
    protected void setSize(float width, float height) { this.width = width; this.height = height; m_146884_(position); }
    public double m_20275_(double x, double y, double z) {
        double dx = m_20185_() - x, dy = m_20186_() - y, dz = m_20189_() - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_20238_(Vec3 v) { return m_20275_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public double m_20280_(Entity e) { return m_20238_(e.m_20182_()); }
    public float m_20270_(Entity e) { return (float) Math.sqrt(m_20280_(e)); }

    // motion / rotation
    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 v) { deltaMovement = v; }
    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }
    /** move: along y, then x, then z, stopped by the level's solid blocks; a blocked component of the velocity is zeroed. */
    public void m_6478_(MoverType type, Vec3 delta) {
        // Each axis is clipped by bisection against the level, always y, then x, then z, with no
        // step-up; the game collides against block shapes, moves along z before x when z is the
        // larger move, and steps up to maxUpStep.
        Vec3 d = new Vec3(0, clip(Vec3.f_82478_, 0, delta.f_82480_, 0), 0);
        d = d.m_82520_(clip(d, delta.f_82479_, 0, 0), 0, 0);
        d = d.m_82520_(0, 0, clip(d, 0, 0, delta.f_82481_));
        boolean bx = d.f_82479_ != delta.f_82479_, by = d.f_82480_ != delta.f_82480_, bz = d.f_82481_ != delta.f_82481_;
        f_19862_ = bx || bz;
        f_19863_ = by;
        if (delta.f_82480_ != 0) onGround = by && delta.f_82480_ < 0;
        if (bx || by || bz) deltaMovement = new Vec3(bx ? 0 : deltaMovement.f_82479_, by ? 0 : deltaMovement.f_82480_, bz ? 0 : deltaMovement.f_82481_);
        m_146884_(position.m_82549_(d));
    }
    /** How far the box (already moved by done) gets along one axis before a block stops it (bisection); a box already inside a block is not held. */
    private double clip(Vec3 done, double x, double y, double z) {
        AABB from = bb.m_82383_(done);
        if (x + y + z == 0 || level == null || level.m_45756_(this, from.m_82386_(x, y, z)) || !level.m_45756_(this, from)) return x + y + z;
        double free = 0, blocked = 1;
        for (int i = 0; i < 20; i++) {
            double mid = (free + blocked) / 2;
            if (level.m_45756_(this, from.m_82386_(x * mid, y * mid, z * mid))) free = mid; else blocked = mid;
        }
        return (x + y + z) * free;
    }
    public float m_146908_() { return yRot; }
    public void m_146922_(float yRot) { this.yRot = yRot; }
    public float m_146909_() { return xRot; }
    public void m_146926_(float xRot) { this.xRot = xRot; }
    public Vec3 m_20154_() {
        double p = Math.toRadians(xRot), yw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yw) * Math.cos(p), -Math.sin(p), Math.cos(yw) * Math.cos(p));
    }

    // flags / environment
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }
    public boolean m_20068_() { return noGravity; }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }
    public boolean m_20147_() { return invulnerable; }
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean m_6144_() { return shiftKeyDown; }
    public void m_20260_(boolean down) { shiftKeyDown = down; }
    public float m_274421_() { return maxUpStep; }
    public void m_274367_(float step) { maxUpStep = step; }
    public void m_20301_(int air) { airSupply = air; }
    public int m_6062_() { return 300; }
    /** Host: how deep the entity stands in the fluid of that tag (0 = not in it). */
    public void setFluidHeight(TagKey<Fluid> fluid, double height) { fluidHeights.put(fluid, height); }
    public double m_204036_(TagKey<Fluid> fluid) { return fluidHeights.getOrDefault(fluid, 0.0D); }
    public boolean m_20072_() { return m_204036_(FluidTags.f_13131_) > 0; }
    /** Host: marks the entity as standing in lava. */
    public boolean m_20077_() { return inLava; }
    public boolean m_6109_() {
        // The first passenger decides here; the game asks the controlling passenger, which the
        // base Entity reports as none.
        return m_146895_() instanceof Player p ? p.m_7578_() : level != null && !level.f_46443_;
    }
    public boolean m_20310_(int permissionLevel) { return false; }
    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public Component m_7770_() { return customName; }
    public Component m_5446_() { return customName != null ? customName : type.m_20676_(); }

    // riding
    public Entity m_20202_() { return vehicle; }
    public List<Entity> m_20197_() { return List.copyOf(passengers); }
    public Entity m_146895_() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean m_20363_(Entity e) { return passengers.contains(e); }
    /**
     * force is ignored and neither canRide nor canAddPassenger is checked, so any entity can mount
     * any other that does not already ride it; the game checks both unless force is set.
     */
    public boolean m_7998_(Entity newVehicle, boolean force) {
        if (newVehicle == vehicle || newVehicle == this) return false;
        for (Entity e = newVehicle; e != null; e = e.vehicle) if (e == this) return false;
        if (vehicle != null) m_8127_();
        vehicle = newVehicle;
        newVehicle.passengers.add(this);
        return true;
    }
    public void m_8127_() {
        if (vehicle == null) return;
        Entity old = vehicle;
        vehicle = null;
        old.passengers.remove(this);
    }
    public void m_20153_() { for (Entity p : m_20197_()) p.m_8127_(); }
    public double m_6048_() { return height * 0.75D; }
    public double m_6049_() { return 0.0D; }
    public void m_7332_(Entity passenger) { m_19956_(passenger, Entity::m_6034_); }
    protected void m_19956_(Entity passenger, MoveFunction move) {
        if (!m_20363_(passenger)) return;
        move.m_20372_(passenger, m_20185_(), m_20186_() + m_6048_() + passenger.m_6049_(), m_20189_());
    }
    /** rideTick: a passenger does not move by itself. */

    // removal
    public boolean m_213877_() { return removalReason != null; }
    public void m_142687_(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        // Every reason dismounts this entity here; the game only takes it off its vehicle for
        // reasons that destroy it, not for unloading or changing dimension.
        m_8127_();
        m_20153_();
        if (level != null) level.removeEntity(this);
    }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    public boolean m_6084_() { return !m_213877_(); }

    // NBT
    public void m_20258_(CompoundTag tag) {
        // Position, motion, rotation and custom name are not read, and a missing key keeps the
        // current value; ForgeData is merged into the existing compound where Forge replaces it.
        if (tag.m_128441_("NoGravity")) noGravity = tag.m_128471_("NoGravity");
        if (tag.m_128441_("Invulnerable")) invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128441_("Air")) airSupply = tag.m_128451_("Air");
        if (tag.m_128441_("OnGround")) onGround = tag.m_128471_("OnGround");
        if (tag.m_128441_("FallDistance")) f_19789_ = tag.m_128457_("FallDistance");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        if (tag.m_128441_("ForgeData")) getPersistentData().m_128391_(tag.m_128469_("ForgeData"));
        m_7378_(tag);
    }
    protected void m_7378_(CompoundTag tag) {}

    // ticking
    /** tick: a passenger is placed by its vehicle (positionRider), others move by their velocity (NoAI mobs stay put). */
    public void m_8119_() {
        // Movement happens in the base tick here, with no gravity; in the game the base tick only
        // runs baseTick, and riders are placed through the level's passenger ticking.
        m_6075_();
        if (vehicle != null) vehicle.m_7332_(this);
        else if (!(this instanceof Mob mob && mob.m_21525_())) m_6478_(MoverType.SELF, deltaMovement);
    }
    public void m_6075_() {
        f_19854_ = f_19790_ = m_20185_(); f_19855_ = f_19791_ = m_20186_(); f_19856_ = f_19792_ = m_20189_();
        f_19859_ = yRot; f_19860_ = xRot;
        if (vehicle != null && vehicle.m_213877_()) m_8127_();
        f_19797_++;
    }

    @FunctionalInterface
    public interface MoveFunction { void m_20372_(Entity entity, double x, double y, double z); }

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);
        private final boolean destroy;
        RemovalReason(boolean destroy) { this.destroy = destroy; }
    }

    @Override public String toString() { return getClass().getSimpleName() + "[" + m_5446_().getString() + ", " + uuid + "]"; }
}
