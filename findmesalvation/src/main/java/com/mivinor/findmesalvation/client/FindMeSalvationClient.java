package com.mivinor.findmesalvation.client;

import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Client-only registration, run by the mod entry point on the physical client.
 */
public final class FindMeSalvationClient {
    private FindMeSalvationClient() {
    }

    /**
     * Wires key mappings, client event handlers and the mods-list config screen.
     */
    public static void register() {
        // Key mappings go on the mod event bus, while the static handlers in ClientEvents go on
        // the game event bus.
        FMLJavaModLoadingContext.get().getModEventBus().addListener(ClientEvents::registerKeys);
        MinecraftForge.EVENT_BUS.register(ClientEvents.class);
        // The factory builds the config screen from the mods list, with the current screen as its
        // parent.
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) -> new SalvationConfigScreen(parent)));
    }
}
