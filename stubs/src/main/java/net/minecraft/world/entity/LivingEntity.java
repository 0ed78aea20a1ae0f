// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity, not the real one.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    /**
     * A missing attribute reads as its default value, with no modifiers; the game throws when an
     * entity lacks the attribute.
     */
    private final Map<Attribute, Double> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health;
    private boolean dead;
    private ItemStack mainHand = ItemStack.f_41583_, offHand = ItemStack.f_41583_;
    private LivingEntity lastHurtByMob, lastHurtMob;
    private Player lastHurtByPlayer;
    private int lastHurtByMobTimestamp;
    private double lerpX, lerpY, lerpZ;
    private float lerpYRot, lerpXRot;
    private int lerpSteps;
    public float f_20883_, f_20885_;
    public int f_20919_;
    public boolean f_20911_;
    public InteractionHand f_20912_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = m_21233_();
    }

    // attributes / health
    public double m_21133_(Attribute attribute) { return attributes.getOrDefault(attribute, attribute.m_22082_()); }
    /** Host: sets an attribute's base value (e.g. Attributes.f_22276_ max health, f_22279_ movement speed). */
    public void setAttributeValue(Attribute attribute, double value) { attributes.put(attribute, value); }
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    public float m_21223_() { return health; }
    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(health, m_21233_())); }
    public boolean m_21224_() { return health <= 0.0F; }
    @Override public boolean m_6084_() { return !m_213877_() && health > 0.0F; }

    // damage
    public boolean m_6673_(DamageSource source) {
        return m_213877_() || m_20147_() && !source.m_276093_(DamageTypes.f_268724_) && !source.m_276093_(DamageTypes.f_286979_);
    }
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_() == null || m_9236_().f_46443_ || m_21224_() || m_6673_(source)) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (source.m_7639_() instanceof LivingEntity attacker) {
            m_6703_(attacker);
            attacker.lastHurtMob = this;
            if (attacker instanceof Player player) m_21335_(player);
        }
        // No armor, absorption or hurt cooldown applies, so every accepted hit deals the full
        // event amount; the game ignores repeated hits during invulnerableTime.
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        float dealt = MinecraftForge.EVENT_BUS.post(hurt) ? 0.0F : hurt.getAmount();
        if (dealt > 0.0F) {
            m_21153_(health - dealt);
            if (m_21224_()) m_6667_(source);
        }
        return true; // like vanilla: true once the attack got through, even if LivingHurtEvent zeroed it
    }
    public void m_6667_(DamageSource source) {
        if (dead || m_213877_()) return;
        // Only the dead flag is set; the game's die also fires LivingDeathEvent and drops loot.
        dead = true;
    }
    public LivingEntity m_21188_() { return lastHurtByMob; }
    public void m_6703_(LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = f_19797_; }
    public LivingEntity m_21214_() { return lastHurtMob; }
    public void m_21335_(Player player) { lastHurtByPlayer = player; }

    public void m_21008_(InteractionHand hand, ItemStack stack) { if (hand == InteractionHand.MAIN_HAND) mainHand = stack; else offHand = stack; }
    public ItemStack m_21205_() { return mainHand; }
    public ItemStack m_21206_() { return offHand; }
    public void m_21011_(InteractionHand hand, boolean updateSelf) { f_20911_ = true; f_20912_ = hand; }

    // effects
    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        // The new instance replaces the old one unless the old amplifier is higher; the game
        // merges them through update.
        MobEffectInstance old = effects.get(effect.m_19544_());
        if (old != null && old.m_19564_() > effect.m_19564_()) return false;
        effects.put(effect.m_19544_(), effect);
        return true;
    }

    // client interpolation
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        lerpX = x; lerpY = y; lerpZ = z; lerpYRot = yRot; lerpXRot = xRot; lerpSteps = steps;
    }

    @Override protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) m_21153_(tag.m_128457_("Health"));
    }

    @Override public void m_8119_() {
        super.m_8119_();
        m_8107_();
    }
    /** aiStep: interpolation, drag, effects, hurt-by memory, death. */
    public void m_8107_() {
        if (lerpSteps > 0) {
            double f = 1.0D / lerpSteps;
            m_6034_(m_20185_() + (lerpX - m_20185_()) * f, m_20186_() + (lerpY - m_20186_()) * f, m_20189_() + (lerpZ - m_20189_()) * f);
            m_146922_(m_146908_() + (lerpYRot - m_146908_()) * (float) f);
            m_146926_(m_146909_() + (lerpXRot - m_146909_()) * (float) f);
            lerpSteps--;
        }
        Vec3 v = m_20184_().m_82490_(0.91D);
        m_20256_(v.m_82556_() < 1.0E-6D ? Vec3.f_82478_ : v);
        effects.values().removeIf(e -> !e.m_19552_(this, () -> {}));
        if (lastHurtByMob != null && (!lastHurtByMob.m_6084_() || f_19797_ - lastHurtByMobTimestamp > 100)) lastHurtByMob = null;
        if (m_21224_()) m_6153_();
    }
    protected void m_6153_() {
        if (++f_20919_ >= 20 && !(this instanceof Player)) m_142687_(RemovalReason.KILLED);
    }
}
