/*
 * Runs a single-player client with its integrated server by hand, then reports what the mod
 * registered. It sets the client dist and game directory, builds the mod, and posts the
 * registration events in order: key mappings on the mod bus, then server commands, reload
 * listeners and client commands on the Forge bus. Before the client commands it logs one operator
 * player in and sets up the client. It then runs 20 client/server tick rounds and prints the
 * configs, network channels, commands, key mappings, config screen factory and policy revision.
 * Finally it runs "/salvation policies status" as that player and stops the server.
 */
package com.mivinor.findmesalvation.example;

import com.mivinor.findmesalvation.FindMeSalvationMod;
import com.mivinor.findmesalvation.api.SalvationApi;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkRegistry;

/**
 * The start: does the host's part (Minecraft + Forge, here the stand-ins in stubs/) for a single-player
 * client with its integrated server, then prints what the mod registered.
 */
public final class ExampleHost {
    public static void main(String[] args) throws Exception {
        // The dist and game directory are set before the mod is built; the first argument, when
        // given, names the game directory, otherwise "run" under the working directory is used.
        FMLEnvironment.dist = Dist.CLIENT;
        FMLPaths.gameDir = Path.of(args.length > 0 ? args[0] : "run");
        // A fresh mod event bus is installed before the mod is constructed, and the key-mapping
        // event below is posted on this same bus.
        FMLJavaModLoadingContext.get().modEventBus = new EventBus();
        new FindMeSalvationMod();
        // The event is kept in a variable so its collected mappings can be printed after the
        // ticks.
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        FMLJavaModLoadingContext.get().getModEventBus().post(keys);

        MinecraftServer server = new MinecraftServer();
        // Server commands go into the server's own dispatcher, the same one later used to run the
        // /salvation line.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        AddReloadListenerEvent reload = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(reload);
        // The pack root is the parent of the /data resource on the classpath; Path.of needs that
        // URI to be on an open file system, as when resources sit in a plain directory.
        Path pack = Path.of(ExampleHost.class.getResource("/data").toURI()).getParent();
        // Each listener gathered by the reload event receives the pack once, before any player
        // joins.
        for (PreparableReloadListener listener : reload.getListeners()) {
            listener.reload(ResourceManager.of(pack));
        }

        ServerLevel overworld = server.m_129783_();
        // nameUUIDFromBytes derives a name-based UUID, so the "Dev" profile gets the same id on
        // every run.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes()), "Dev");
        ServerPlayer serverPlayer = new ServerPlayer(server, overworld, profile);
        // Level 4 is the top of the 0..4 range, so every permission-gated command passes for this
        // player.
        serverPlayer.setPermissionLevel(4);
        server.addPlayer(serverPlayer, overworld);
        // The login event is posted only after addPlayer, so the player is already on the server
        // when handlers receive it.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));

        // The constructor makes this the instance m_91087_() returns, and 854 by 480 is the gui
        // size at which screens are initialised.
        Minecraft minecraft = new Minecraft(854, 480);
        minecraft.setIntegratedServer(server);
        ClientLevel clientLevel = new ClientLevel(Level.f_46428_);
        minecraft.f_91073_ = clientLevel;
        minecraft.f_91074_ = new LocalPlayer(clientLevel, profile, new ClientPacketListener());
        // The local player is added to the client level before client commands are registered and
        // before any client tick runs.
        clientLevel.m_7967_(minecraft.f_91074_);
        Commands clientCommands = new Commands();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands.m_82094_()));

        // Each round posts the client START phase, ticks the server once, then posts END, so
        // client handlers see both sides of every server tick.
        for (int tick = 0; tick < 20; tick++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            server.tickServer();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }

        ModLoadingContext.get().configs.forEach(config ->
                System.out.println("config: " + config.type() + " " + config.fileName()));
        NetworkRegistry.CHANNELS.forEach(channel -> System.out.println("channel " + channel.name + ": "
                + channel.messageTypes().size() + " payloads " + channel.messageTypes().stream().map(Class::getSimpleName).toList()));
        server.m_129892_().m_82094_().getRoot().getChildren().forEach(node -> System.out.println("command: /" + node.getName()));
        clientCommands.m_82094_().getRoot().getChildren().forEach(node -> System.out.println("client command: /" + node.getName()));
        keys.mappings.forEach(key -> System.out.println("key mapping: " + key.m_90860_() + " (" + key.m_90863_().getString() + ")"));
        System.out.println("config screen factory: " + (ModLoadingContext.get().getExtension(
                net.minecraftforge.client.ConfigScreenHandler.ConfigScreenFactory.class) != null));
        System.out.println("policy revision: " + SalvationApi.policy().revision());
        // The source carries the logged-in player at permission 4, so the command runs with the
        // same rights that player has.
        CommandSourceStack source = new CommandSourceStack(server, overworld, serverPlayer, 4);
        // An unknown or incomplete command does not throw here: the message lands in
        // source.failures, which is printed with "!" below.
        server.m_129892_().m_230957_(source, "/salvation policies status");
        source.successes.forEach(line -> System.out.println("> " + line.getString()));
        source.failures.forEach(line -> System.out.println("! " + line.getString()));

        // Stopping handlers are notified before stop() is called, while the server still holds its
        // level and player.
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.stop();
        System.out.println("server stopped after " + server.m_129921_() + " ticks");
    }
}
