/*
 * Bootstraps the mod when Forge constructs it. It registers the common config file, the network
 * setup, the built-in integration adapters and a ritual event listener. It then adds client-only
 * registration on the physical client, and Find Me compatibility when that mod is loaded. Other
 * code calls diagnostic to log through the shared logger only when the config switch allows it.
 */
package com.mivinor.findmesalvation;

import com.mivinor.findmesalvation.client.FindMeSalvationClient;
import com.mivinor.findmesalvation.compat.OptionalFindMeCompat;
import com.mivinor.findmesalvation.config.SalvationConfig;
import com.mivinor.findmesalvation.integration.builtin.BuiltInIntegrationAdapters;
import com.mivinor.findmesalvation.network.SalvationNetwork;
import com.mivinor.findmesalvation.server.RitualEvents;
import com.mojang.logging.LogUtils;

import java.io.Serializable;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * Mod entry point.
 *
 * <p>Registers configuration, networking, built-in integrations and server rituals.</p>
 */
@Mod(FindMeSalvationMod.MODID)
public final class FindMeSalvationMod {
    public static final String MODID = "findme_salvation";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Logs diagnostic output only when enabled in the common configuration.
     */
    public static void diagnostic(final String message, final Object... args) {
        // The switch is read on every call rather than cached here. The arguments follow SLF4J
        // placeholder formatting, so diagnostic("count={}", 3) logs count=3.
        if (SalvationConfig.diagnosticLoggingEnabled()) {
            LOGGER.info(message, args);
        }
    }

    /**
     * Initializes the mod.
     */
    public FindMeSalvationMod() {
        FMLJavaModLoadingContext.get().getModEventBus();

        // The common spec is registered under the explicit file name findme_salvation-common.toml
        // rather than a default derived name.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SalvationConfig.SPEC, "findme_salvation-common.toml");
        SalvationNetwork.register();
        BuiltInIntegrationAdapters.registerInstalled();
        // Registering an instance on the Forge game bus means its non-static event handlers
        // receive game events.
        MinecraftForge.EVENT_BUS.register(new RitualEvents());

        // Client registration runs only on the physical client.
        DistExecutor.safeRunWhenOn(Dist.CLIENT,
                () -> (DistExecutor.SafeRunnable & Serializable) FindMeSalvationClient::register);

        // Optional compatibility, registered only when Find Me is loaded.
        if (ModList.get().isLoaded("find_me")) {
            // The ModList.isLoaded guard means OptionalFindMeCompat is only touched when the
            // find_me mod is present.
            OptionalFindMeCompat.register();
        }
    }
}
