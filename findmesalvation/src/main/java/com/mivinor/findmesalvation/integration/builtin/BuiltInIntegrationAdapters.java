/*
 * Registers the built-in integration adapters with SalvationApi.integrations(), choosing them by
 * the mod ids that ModList reports as loaded. The boss-bar adapter for the "minecraft" namespace
 * is always registered, and each other adapter only when its mod id is present. With none of the
 * optional mods loaded, one adapter is registered; with all six loaded, seven are registered, in
 * the order of the checks below.
 */
package com.mivinor.findmesalvation.integration.builtin;

import com.mivinor.findmesalvation.api.SalvationApi;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;

import java.util.Set;

import net.minecraftforge.fml.ModList;

public final class BuiltInIntegrationAdapters {
    private BuiltInIntegrationAdapters() {
    }

    public static void registerInstalled() {
        SalvationApi.integrations().register(new NamedBossBarAdapter("findme_salvation:minecraft_bosses", "minecraft"));
        var mods = ModList.get();
        if (mods.isLoaded("cataclysm")) {
            SalvationApi.integrations().register(new NamedBossBarAdapter("findme_salvation:cataclysm", "cataclysm"));
        }
        if (mods.isLoaded("bossesunleashed")) {
            SalvationApi.integrations().register(new NamedBossBarAdapter("findme_salvation:bossesunleashed", "bossesunleashed"));
        }
        if (mods.isLoaded("block_factorys_bosses")) {
            SalvationApi.integrations().register(new NamedBossBarAdapter("findme_salvation:block_factorys_bosses", "block_factorys_bosses"));
        }
        if (mods.isLoaded("iceandfire")) {
            // No dedicated adapter class is used here: NativeRideAdapter is given the base class
            // name and land-and-air movement. No NamedBossBarAdapter is registered for this
            // namespace, so boss bars are not tracked for it.
            SalvationApi.integrations().register(new NativeRideAdapter(
                "findme_salvation:iceandfire",
                "iceandfire",
                "com.iafenvoy.iceandfire.entity.EntityDragonBase",
                Set.of(ResolvedCreaturePolicy.MovementCapability.LAND, ResolvedCreaturePolicy.MovementCapability.AIR)
            ));
        }
        if (mods.isLoaded("bookofdragons")) {
            SalvationApi.integrations().register(new BookOfDragonsAdapter());
        }
        if (mods.isLoaded("monsterexpansion")) {
            SalvationApi.integrations().register(new MonsterExpansionAdapter());
        }
    }
}
