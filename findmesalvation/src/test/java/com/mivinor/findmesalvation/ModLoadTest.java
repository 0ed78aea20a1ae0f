/*
 * Loads the shared host once for the class and then checks, in a single test, what constructing
 * the mod left behind: a common config bound to the mod's spec, the main network channel, a hurt
 * listener, the two key mappings, client event handlers and the mods-list config screen factory.
 */
package com.mivinor.findmesalvation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.findmesalvation.client.ClientEvents;
import com.mivinor.findmesalvation.client.SalvationConfigScreen;
import com.mivinor.findmesalvation.config.SalvationConfig;
import com.mivinor.findmesalvation.server.RitualEvents;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J0: the host constructs the mod on the physical client. */
class ModLoadTest {
    @BeforeAll
    static void load() {
        TestHost.load();
    }

    @Test
    void loadingRegistersConfigPayloadsEventsAndClientParts() {
        assertTrue(ModLoadingContext.get().configs.stream().anyMatch(config ->
                config.type() == ModConfig.Type.COMMON && config.spec() == SalvationConfig.SPEC));
        SimpleChannel channel = NetworkRegistry.CHANNELS.stream()
                .filter(c -> c.name.toString().equals("findme_salvation:main")).findFirst().orElseThrow();
        // Twelve is the exact number of message types on the channel; adding or removing a payload
        // means changing this count.
        assertEquals(12, channel.messageTypes().size());
        assertTrue(MinecraftForge.EVENT_BUS.listeners(LivingHurtEvent.class).stream()
                .anyMatch(RitualEvents.class::isInstance));

        // Names are sorted first, so the order in which the keys were registered does not matter.
        assertEquals(java.util.List.of("key.findme_salvation.dismount", "key.findme_salvation.editor"),
                TestHost.keys.mappings.stream().map(KeyMapping::m_90860_).sorted().toList());
        // The class object itself is the listener, because the client registration passes
        // ClientEvents.class to the bus for its static handlers.
        assertTrue(MinecraftForge.EVENT_BUS.listeners(RenderGuiEvent.Post.class).contains(ClientEvents.class));
        ConfigScreenHandler.ConfigScreenFactory factory =
                ModLoadingContext.get().getExtension(ConfigScreenHandler.ConfigScreenFactory.class);
        assertInstanceOf(SalvationConfigScreen.class, factory.screenFunction().apply(TestHost.minecraft, null));
    }
}
