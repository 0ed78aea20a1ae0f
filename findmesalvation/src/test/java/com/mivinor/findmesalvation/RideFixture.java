package com.mivinor.findmesalvation;

import com.mivinor.findmesalvation.api.event.RideStartEvent;
import com.mivinor.findmesalvation.api.event.RideStopEvent;
import com.mivinor.findmesalvation.config.SalvationConfig;
import com.mivinor.findmesalvation.server.TamingOwnershipService;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import org.lwjgl.glfw.GLFW;

/** Shared by the ride tests: a creature whose datapack policy rides GENERIC on land, air and water, a stone floor, keys. */
public final class RideFixture {
    /**
     * Both types share the same entity class and size; only their datapack policies differ.
     */
    public static final EntityType<Beast> BEAST = new EntityType<>(new ResourceLocation("findme_ridetest", "beast"),
            MobCategory.CREATURE, 1.2F, 1.4F, Beast::new);
    /** Same body, but its policy does not ride GENERIC. */
    public static final EntityType<Beast> PLAIN = new EntityType<>(new ResourceLocation("findme_ridetest", "plain"),
            MobCategory.CREATURE, 1.2F, 1.4F, Beast::new);
    /**
     * X and Z are the centre of block 500, and Y stands on the stone layer placed at y 63.
     */
    public static final double X = 500.5, Y = 64.0, Z = 500.5;
    public static final InputConstants.Key W = key(GLFW.GLFW_KEY_W), A = key(GLFW.GLFW_KEY_A), SPACE = key(GLFW.GLFW_KEY_SPACE),
            SHIFT = key(GLFW.GLFW_KEY_LEFT_SHIFT), CTRL = key(GLFW.GLFW_KEY_LEFT_CONTROL), X_KEY = key(GLFW.GLFW_KEY_X);
    /**
     * setUp runs before each test, so the floor is placed only once per JVM and stays in both
     * levels afterwards.
     */
    private static boolean floor;

    private RideFixture() {
    }

    /** Loads the mod, the ride policy and the floor (in the server and the client level); no screen open, keys up, both players level and facing +Z. */
    public static void setUp() {
        TestHost.load();
        // The beast's policy rides GENERIC on land, air and liquid, while the plain type keeps
        // NATIVE riding.
        TestHost.reload(pack("""
                {"schema_version": 1, "selector": {"entities": ["findme_ridetest:beast"]},
                 "riding": {"mode": "GENERIC", "movement": ["LAND", "AIR", "LIQUID"]}}""", """
                {"schema_version": 1, "selector": {"entities": ["findme_ridetest:plain"]}, "riding": {"mode": "NATIVE"}}"""));
        if (!floor) {
            // This builds a 33 by 33 floor centred on block 500, 500.
            for (int x = -16; x <= 16; x++) {
                for (int z = -16; z <= 16; z++) {
                    BlockPos pos = new BlockPos(500 + x, 63, 500 + z);
                    TestHost.server.m_129783_().m_46597_(pos, BlockState.STONE);
                    TestHost.minecraft.f_91073_.m_46597_(pos, BlockState.STONE); // the client's copy of the world
                }
            }
            floor = true;
        }
        SalvationConfig.setSpeedFovEnabled(true);
        SalvationConfig.setSprintEnabled(true);
        SalvationConfig.setHiddenTechniqueBoostsEnabled(true);
        TestHost.minecraft.m_91152_(null);
        KeyMapping.releaseAll();
        TestHost.minecraft.f_91074_.m_7678_(X, Y, Z, 0.0F, 0.0F);
        TestHost.player.m_7678_(X, Y, Z, 0.0F, 0.0F);
        // The hand is emptied because the mod's ride and follow branches act only on empty-hand
        // clicks.
        TestHost.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        TestHost.player.m_20260_(false);
        TestHost.tick(1); // the client has seen its level before anyone mounts
    }

    /** Gets the player off, lets the client notice, and loads an empty pack. */
    public static void tearDown() {
        KeyMapping.releaseAll();
        TestHost.player.m_8127_();
        TestHost.tick(1);
        // An empty pack resets the policies, so later tests do not inherit the ride policy.
        TestHost.reload(pack());
    }

    /** A beast on the floor owned by that player (or of that type at that height). */
    public static Beast ownedBeast(UUID owner) {
        return owned(BEAST, owner, Y);
    }

    public static Beast owned(EntityType<Beast> type, UUID owner, double y) {
        Beast beast = TestHost.spawn(type, X, y, Z);
        // Ownership is set only through the persistent-data owner key; no taming runs.
        beast.getPersistentData().m_128362_(TamingOwnershipService.OWNER_KEY, owner);
        return beast;
    }

    /** Right-clicks the beast with an empty hand, as the host does. */
    public static void interact(Beast beast) {
        TestHost.player.f_8906_.handleRightClick(beast);
    }

    public static void hold(InputConstants.Key key, boolean down) {
        KeyMapping.set(key, down);
    }

    /** Records the ride events posted while the action runs. */
    public static List<Event> rideEvents(Runnable action) {
        List<Event> events = new ArrayList<>();
        Consumer<RideStartEvent> start = events::add;
        Consumer<RideStopEvent> stop = events::add;
        // Passing false means cancelled ride events are not recorded.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, RideStartEvent.class, start);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, RideStopEvent.class, stop);
        // The finally block unregisters the listeners even when the action throws, so later tests
        // are not affected.
        try {
            action.run();
        } finally {
            MinecraftForge.EVENT_BUS.unregister(start);
            MinecraftForge.EVENT_BUS.unregister(stop);
        }
        return events;
    }

    /**
     * Each call writes to a new temp directory, with files named ride0.json, ride1.json and so on.
     * Calling it with no policies gives an empty pack.
     */
    public static Path pack(String... policies) {
        try {
            Path root = Files.createTempDirectory("ride-pack");
            Path dir = Files.createDirectories(root.resolve("data/findme_ridetest/findme_salvation/creature_policies"));
            for (int i = 0; i < policies.length; i++) {
                Files.writeString(dir.resolve("ride" + i + ".json"), policies[i]);
            }
            return root;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static InputConstants.Key key(int glfwKey) {
        return InputConstants.Type.KEYSYM.m_84895_(glfwKey);
    }

    public static final class Beast extends Mob {
        Beast(EntityType<Beast> type, Level level) {
            super(type, level);
        }
    }
}
