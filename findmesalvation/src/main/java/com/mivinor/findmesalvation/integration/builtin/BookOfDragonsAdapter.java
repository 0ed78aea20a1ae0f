/*
 * Marks creatures in the "bookofdragons" namespace that descend from DRAGON_BASE as natively
 * rideable companions. supports checks both the namespace and the superclass name. policyPatch
 * turns AUTO_NATIVE_FIRST riding into NATIVE riding with land and air movement, and it also fills
 * a companion section. Taming is handed to BookOfDragonsCompat, and no state is kept between
 * calls.
 */
package com.mivinor.findmesalvation.integration.builtin;

import com.mivinor.findmesalvation.api.integration.SalvationIntegrationAdapter;
import com.mivinor.findmesalvation.api.policy.CreaturePolicyPatch;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;
import com.mivinor.findmesalvation.compat.BookOfDragonsCompat;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;

final class BookOfDragonsAdapter implements SalvationIntegrationAdapter {
    /**
     * Held as a name rather than a Class so the check never has to load this type;
     * NativeRideAdapter.inheritsFrom compares it with each superclass name.
     */
    private static final String DRAGON_BASE = "net.magister.bookofdragons.entity.base.dragon.DragonBase";

    @Override
    public String id() {
        return "findme_salvation:bookofdragons";
    }

    @Override
    public boolean supports(LivingEntity entity) {
        // The && short-circuits, so the superclass walk runs only for entities whose namespace
        // string equals "bookofdragons".
        return "bookofdragons".equals(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).m_135827_()) &&
            NativeRideAdapter.inheritsFrom(entity.getClass(), DRAGON_BASE);
    }

    @Override
    public CreaturePolicyPatch policyPatch(LivingEntity entity, ResolvedCreaturePolicy current) {
        // Any other ride mode is left alone and gets an empty patch.
        if (current.riding().mode() != ResolvedCreaturePolicy.RideMode.AUTO_NATIVE_FIRST) {
            return CreaturePolicyPatch.empty();
        }
        return new CreaturePolicyPatch(
            null, null, null, null,
            new CreaturePolicyPatch.RidingPatch(
                ResolvedCreaturePolicy.RideMode.NATIVE,
                ResolvedCreaturePolicy.PassengerSemantics.RIDEABLE,
                Set.of(ResolvedCreaturePolicy.MovementCapability.LAND, ResolvedCreaturePolicy.MovementCapability.AIR),
                null
            ),
            new CreaturePolicyPatch.CompanionPatch(true, false, true, true, false, true, true),
            null,
            null
        );
    }

    @Override
    public boolean completeSalvationTaming(LivingEntity entity, UUID ownerUuid) {
        return BookOfDragonsCompat.completeSalvationTaming(entity, ownerUuid);
    }

    @Override
    public boolean hasNativeFollow(LivingEntity entity) {
        // Returns true for every entity, with no check of its class.
        return true;
    }
}
