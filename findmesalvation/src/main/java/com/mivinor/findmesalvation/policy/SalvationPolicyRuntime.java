/*
 * Holds the process-wide policy state and resolves the effective policy for a living entity.
 * Changes to datapack layers, global profiles, integrations or caller-supplied mutations are
 * serialized on one lock, and each advances the repository revision that consumers read through
 * the shared service. resolve starts from defaults stamped with the current revision, then applies
 * datapack layers, the global override, the world override, each integration adapter and finally a
 * Forge event, so later steps override earlier ones.
 */
package com.mivinor.findmesalvation.policy;

import com.mivinor.findmesalvation.FindMeSalvationMod;
import com.mivinor.findmesalvation.api.CreaturePolicyService;
import com.mivinor.findmesalvation.api.event.ResolveCreaturePolicyEvent;
import com.mivinor.findmesalvation.api.integration.IntegrationRegistry;
import com.mivinor.findmesalvation.api.integration.SalvationIntegrationAdapter;
import com.mivinor.findmesalvation.api.policy.CreaturePolicyPatch;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;
import com.mivinor.findmesalvation.integration.SalvationIntegrationRegistry;
import com.mivinor.findmesalvation.server.GlobalProfileData;
import com.mivinor.findmesalvation.server.ProfileOverride;
import com.mivinor.findmesalvation.server.SalvationSavedData;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;

public final class SalvationPolicyRuntime {
    private static final LayeredPolicyRepository REPOSITORY = new LayeredPolicyRepository();
    private static final Object MUTATION_LOCK = new Object();
    /**
     * The registry receives invalidate as a callback, so the revision bump it triggers takes the
     * same lock as every other mutation.
     */
    private static final SalvationIntegrationRegistry INTEGRATIONS = new SalvationIntegrationRegistry(
            SalvationPolicyRuntime::invalidate);
    /**
     * Reads go straight to the repository without taking MUTATION_LOCK.
     */
    private static final CreaturePolicyService SERVICE = new CreaturePolicyService() {
        @Override
        public ResolvedCreaturePolicy resolve(LivingEntity entity) {
            return SalvationPolicyRuntime.resolve(entity);
        }

        @Override
        public long revision() {
            return REPOSITORY.revision();
        }
    };

    private SalvationPolicyRuntime() {
    }

    public static CreaturePolicyService policyService() {
        return SERVICE;
    }

    public static IntegrationRegistry integrations() {
        return INTEGRATIONS;
    }

    public static long replaceDatapackLayers(
            Collection<LayeredPolicyRepository.Layer> layers) {
        synchronized (MUTATION_LOCK) {
            return REPOSITORY.replaceLayers(layers);
        }
    }

    /**
     * An empty list drops every datapack layer.
     */
    public static void clear() {
        replaceDatapackLayers(List.of());
    }

    public static int layerCount() {
        return REPOSITORY.layerCount();
    }

    /** Advances the repository revision. */
    public static long invalidate() {
        synchronized (MUTATION_LOCK) {
            return REPOSITORY.invalidate();
        }
    }

    /** Runs the mutation only if the revision still matches, then advances the revision on success. */
    public static MutationResult mutateAtRevision(long expectedRevision, BooleanSupplier mutation) {
        synchronized (MUTATION_LOCK) {
            // Example: a caller that read revision 7 gets CONFLICT once anything has advanced it
            // to 8, and the mutation never runs. A mutation returning false leaves the revision at
            // 7.
            if (REPOSITORY.revision() != expectedRevision) {
                return MutationResult.CONFLICT;
            }
            if (!mutation.getAsBoolean()) {
                return MutationResult.FAILED;
            }
            REPOSITORY.invalidate();
            return MutationResult.ACCEPTED;
        }
    }

    public static int reloadGlobalProfiles() {
        // Reload and invalidate share one hold of the lock, so no other mutation can run between
        // loading the profiles and bumping the revision.
        synchronized (MUTATION_LOCK) {
            int count = GlobalProfileData.reload();
            REPOSITORY.invalidate();
            return count;
        }
    }

    public enum MutationResult { ACCEPTED, CONFLICT, FAILED }

    private static ResolvedCreaturePolicy resolve(LivingEntity entity) {
        Objects.requireNonNull(entity, "entity");
        // This string keys every lookup below. The tags become an unmodifiable set of tag id
        // strings, which is empty when the registry lookup yields nothing.
        String entityType = EntityType.m_20613_(entity.m_6095_()).toString();
        var tags = BuiltInRegistries.f_256780_.m_7854_(entity.m_6095_())
                .flatMap(BuiltInRegistries.f_256780_::m_203636_).stream()
                .flatMap(Holder::m_203616_).map(tag -> tag.f_203868_().toString())
                .collect(Collectors.toUnmodifiableSet());
        // Later patches pass resolved.revision() back in, so the revision read here stays on the
        // result.
        ResolvedCreaturePolicy base = ResolvedCreaturePolicy.defaults(entityType, REPOSITORY.revision());
        ResolvedCreaturePolicy resolved = REPOSITORY.resolveFrom(base, entityType, tags);
        ProfileOverride global = GlobalProfileData.override(entityType);
        if (global != null) {
            resolved = LegacyProfilePolicyMapper.patch(global.profile(), global.fields())
                    .apply(resolved, entityType, resolved.revision());
        }
        // When m_20194_() returns null, the world override step is skipped.
        if (entity.m_20194_() != null) {
            ProfileOverride world = SalvationSavedData.get(entity.m_20194_()).worldOverride(entityType);
            if (world != null) {
                resolved = LegacyProfilePolicyMapper.patch(world.profile(), world.fields())
                        .apply(resolved, entityType, resolved.revision());
            }
        }
        // Adapters run in the order adapters() returns, each seeing the policy left by the
        // previous one. A null patch changes nothing, and an adapter that throws a
        // RuntimeException is logged and skipped while earlier patches stay applied.
        for (SalvationIntegrationAdapter adapter : INTEGRATIONS.adapters()) {
            try {
                if (!adapter.supports(entity)) {
                    continue;
                }
                CreaturePolicyPatch patch = adapter.policyPatch(entity, resolved);
                if (patch != null) {
                    resolved = patch.apply(resolved, entityType, resolved.revision());
                }
            } catch (RuntimeException exception) {
                FindMeSalvationMod.LOGGER.error(
                        "Salvation integration adapter {} failed for {}", adapter.id(), entityType, exception);
            }
        }
        // Whatever policy the event holds after posting is returned, so listeners act last.
        ResolveCreaturePolicyEvent event = new ResolveCreaturePolicyEvent(entity, resolved);
        MinecraftForge.EVENT_BUS.post(event);
        return event.resolved();
    }
}
