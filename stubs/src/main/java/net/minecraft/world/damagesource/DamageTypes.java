// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes, not the real one.
package net.minecraft.world.damagesource;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DamageTypes {
    /**
     * Only the nine types declared below exist in this stub, and each gets only a message id; the
     * game defines many more damage types with further settings.
     */
    private static final Map<ResourceKey<DamageType>, DamageType> ALL = new LinkedHashMap<>();
    public static final ResourceKey<DamageType> f_268722_ = key("drown", "drown");
    public static final ResourceKey<DamageType> f_268752_ = key("fly_into_wall", "flyIntoWall");
    public static final ResourceKey<DamageType> f_268671_ = key("fall", "fall");
    public static final ResourceKey<DamageType> f_268612_ = key("in_wall", "inWall");
    public static final ResourceKey<DamageType> f_268433_ = key("generic", "generic");
    public static final ResourceKey<DamageType> f_268724_ = key("out_of_world", "outOfWorld");
    public static final ResourceKey<DamageType> f_286979_ = key("generic_kill", "genericKill");
    public static final ResourceKey<DamageType> f_268464_ = key("player_attack", "player");
    public static final ResourceKey<DamageType> f_268566_ = key("mob_attack", "mob");

    private static ResourceKey<DamageType> key(String path, String msgId) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", path));
        ALL.put(key, new DamageType(msgId));
        return key;
    }

    /** Host/registry: hands every damage type defined here to the registry being filled. */
    public static void bootstrap(BiConsumer<ResourceKey<DamageType>, DamageType> register) { ALL.forEach(register); }
}
