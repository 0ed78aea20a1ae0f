/*
 * Builds one game shared by every test: the mod constructed in a client-side environment with its
 * key mappings collected, a server with one op player logged in, and a client whose local player
 * shares that player's profile. load returns at once after the first call and must run before the
 * other helpers, which read these static fields; reload, spawn, tick and command then drive
 * datapack reloads, spawning, ticking and commands against that game.
 */
package com.mivinor.findmesalvation;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Test host: loads the mod once the way the example does (physical client with an integrated server,
 * one op player logged in on both sides).
 */
public final class TestHost {
    /**
     * Types under vanilla ids with their own width and height; each factory builds the matching
     * nested class below, so spawn returns that subclass.
     */
    public static final EntityType<Wolf> WOLF = new EntityType<>(new ResourceLocation("minecraft", "wolf"),
            MobCategory.CREATURE, 0.6F, 0.85F, Wolf::new);
    public static final EntityType<Cow> COW = new EntityType<>(new ResourceLocation("minecraft", "cow"),
            MobCategory.CREATURE, 0.9F, 1.4F, Cow::new);
    public static final EntityType<Zombie> ZOMBIE = new EntityType<>(new ResourceLocation("minecraft", "zombie"),
            MobCategory.MONSTER, 0.6F, 1.95F, Zombie::new);
    /**
     * Kept after the mod bus has handled it, so tests can read the key mappings the mod added.
     */
    public static RegisterKeyMappingsEvent keys;
    public static MinecraftServer server;
    public static ServerPlayer player;
    public static Minecraft minecraft;
    public static Commands clientCommands;
    public static Path gameDir;

    private TestHost() {
    }

    /**
     * server is assigned only after the mod is constructed, so a failure before that point leaves
     * a later call free to try again.
     */
    public static synchronized void load() {
        if (server != null) {
            return;
        }
        try {
            gameDir = Files.createTempDirectory("salvation-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Side, game directory and a fresh mod bus are set before the mod constructor runs, so its
        // listeners land on this bus and the client-only registration takes place.
        FMLEnvironment.dist = Dist.CLIENT;
        FMLPaths.gameDir = gameDir;
        FMLJavaModLoadingContext.get().modEventBus = new EventBus();
        new FindMeSalvationMod();
        keys = new RegisterKeyMappingsEvent();
        FMLJavaModLoadingContext.get().getModEventBus().post(keys);

        server = new MinecraftServer();
        // Commands are registered on the server's dispatcher before any player joins, so command
        // can dispatch them later.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Dev");
        player = new ServerPlayer(server, server.m_129783_(), profile);
        player.setPermissionLevel(4);
        server.addPlayer(player, server.m_129783_());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));

        minecraft = new Minecraft(854, 480);
        minecraft.setIntegratedServer(server);
        // The client level is separate from the server overworld, so blocks a test needs on both
        // sides must be placed in each, as the ride fixture does.
        ClientLevel clientLevel = new ClientLevel(Level.f_46428_);
        minecraft.f_91073_ = clientLevel;
        // The local player shares the server player's profile and so its UUID.
        minecraft.f_91074_ = new LocalPlayer(clientLevel, profile, new ClientPacketListener());
        clientLevel.m_7967_(minecraft.f_91074_);
        clientCommands = new Commands();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands.m_82094_()));
    }

    /** Runs a datapack reload over the given pack folder, as the server does on /reload. */
    public static void reload(Path pack) {
        AddReloadListenerEvent reload = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(reload);
        // Handlers add their listeners to the event while it is posted; each is then run over a
        // resource manager rooted at the pack folder.
        for (PreparableReloadListener listener : reload.getListeners()) {
            listener.reload(ResourceManager.of(pack));
        }
    }

    /** Creates an entity of the type at the position and adds it to the overworld. */
    public static <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z) {
        ServerLevel level = server.m_129783_();
        // The entity is created, moved, then added, so it enters the level already at the given
        // position.
        T entity = type.m_20615_(level);
        entity.m_6034_(x, y, z);
        level.m_7967_(entity);
        return entity;
    }

    /** Runs whole game ticks: client tick start, server tick, client tick end. */
    public static void tick(int ticks) {
        // With ticks at zero or below nothing runs. Client START handlers see the state before
        // that tick's server work and END handlers see the state after it.
        for (int i = 0; i < ticks; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            server.tickServer();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    /** Types a server command line as the logged-in player with the given permission level. */
    public static CommandSourceStack command(String line, int permission) {
        // The player is the source entity, while the permission argument sets the level the source
        // reports.
        CommandSourceStack source = new CommandSourceStack(server, server.m_129783_(), player, permission);
        server.m_129892_().m_230957_(source, line);
        return source;
    }

    public static final class Wolf extends TamableAnimal {
        Wolf(EntityType<Wolf> type, Level level) {
            super(type, level);
        }

        @Override
        public AgeableMob m_142606_(ServerLevel level, AgeableMob mate) {
            return WOLF.m_20615_(level);
        }
    }

    public static final class Cow extends Animal {
        Cow(EntityType<Cow> type, Level level) {
            super(type, level);
        }

        @Override
        public AgeableMob m_142606_(ServerLevel level, AgeableMob mate) {
            return COW.m_20615_(level);
        }
    }

    public static final class Zombie extends Mob {
        Zombie(EntityType<Zombie> type, Level level) {
            super(type, level);
        }
    }
}
