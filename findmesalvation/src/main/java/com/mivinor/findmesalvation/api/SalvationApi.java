/*
 * Static facade that other mods call to reach this mod's services. The policy service and the
 * integration registry are fetched from SalvationPolicyRuntime on each call. The taming, breeding,
 * ritual, companion and riding endpoints are server-side instances created once when the class
 * initializes, and callers receive them typed only as their service interfaces. The private
 * constructor keeps the class from being instantiated.
 */
package com.mivinor.findmesalvation.api;

import com.mivinor.findmesalvation.api.integration.IntegrationRegistry;
import com.mivinor.findmesalvation.api.service.SalvationBreedingService;
import com.mivinor.findmesalvation.api.service.SalvationCompanionService;
import com.mivinor.findmesalvation.api.service.SalvationRideService;
import com.mivinor.findmesalvation.api.service.SalvationRitualService;
import com.mivinor.findmesalvation.api.service.SalvationTamingService;
import com.mivinor.findmesalvation.policy.SalvationPolicyRuntime;
import com.mivinor.findmesalvation.server.ServerBreedingApi;
import com.mivinor.findmesalvation.server.ServerCompanionApi;
import com.mivinor.findmesalvation.server.ServerRideApi;
import com.mivinor.findmesalvation.server.ServerRitualApi;
import com.mivinor.findmesalvation.server.ServerTamingApi;

/**
 * Entry point for other mods working with creature policy, rituals and related services.
 */
public final class SalvationApi {
    /**
     * Created once during class initialization, and every call to the matching accessor returns
     * this same instance. The same holds for the four endpoint fields below.
     */
    private static final SalvationTamingService TAMING = new ServerTamingApi();
    private static final SalvationBreedingService BREEDING = new ServerBreedingApi();
    private static final SalvationRitualService RITUALS = new ServerRitualApi();
    private static final SalvationCompanionService COMPANIONS = new ServerCompanionApi();
    private static final SalvationRideService RIDING = new ServerRideApi();

    /**
     * No instances are needed because every member is static.
     */
    private SalvationApi() {}

    /**
     * @return live policy service
     */
    public static CreaturePolicyService policy() {
        // The service is not cached here. Each call asks SalvationPolicyRuntime, so the result is
        // whatever service the runtime holds at that moment.
        return SalvationPolicyRuntime.policyService();
    }

    /**
     * @return registry for optional integrations
     */
    public static IntegrationRegistry integrations() {
        // Delegated on every call, like policy(), so callers see the runtime's current registry.
        return SalvationPolicyRuntime.integrations();
    }

    /**
     * Server endpoint for taming.
     */
    public static SalvationTamingService taming() {
        // Returns the shared TAMING instance, which is the same object for every caller.
        return TAMING;
    }

    /**
     * Server endpoint for breeding.
     */
    public static SalvationBreedingService breeding() {
        return BREEDING;
    }

    /**
     * Server endpoint for rituals.
     */
    public static SalvationRitualService rituals() {
        return RITUALS;
    }

    /**
     * Server endpoint for companions.
     */
    public static SalvationCompanionService companions() {
        return COMPANIONS;
    }

    /**
     * Server endpoint for riding.
     */
    public static SalvationRideService riding() {
        return RIDING;
    }
}
