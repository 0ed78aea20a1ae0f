package com.mivinor.findmesalvation.server;

import com.mivinor.findmesalvation.TestHost;
import com.mivinor.findmesalvation.api.SalvationApi;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;

/** Shared set-up for the feeding, breeding, companion and API job tests. */
public final class JobFixtures {
    /** An Animal that no vanilla code owns natively. */
    public static final EntityType<Beast> BEAST = new EntityType<>(new ResourceLocation("salvation_jobs", "beast"),
            MobCategory.CREATURE, 0.9F, 1.4F, Beast::new);
    /** An AgeableMob that is not an Animal (breeds through Salvation's own pairing). */
    public static final EntityType<Drake> DRAKE = new EntityType<>(new ResourceLocation("salvation_jobs", "drake"),
            MobCategory.CREATURE, 1.0F, 1.0F, Drake::new);
    /** A projectile a companion can shoot. */
    public static final EntityType<Dart> DART = new EntityType<>(new ResourceLocation("salvation_jobs", "dart"),
            MobCategory.MISC, 0.25F, 0.25F, Dart::new);

    private JobFixtures() {
    }

    /** The item with that id, registered on first use. */
    public static Item item(String id) {
        // The key is looked up before registering, so a second call with the same id returns the
        // item already registered instead of adding it again.
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return BuiltInRegistries.f_257033_.m_7804_(key) ? BuiltInRegistries.f_257033_.m_7745_(key)
                : BuiltInRegistries.f_257033_.register(key, new Item(new Item.Properties()));
    }

    /** Reloads the datapack creature policies with exactly these layers (none = built-in defaults). */
    public static void policies(String... layers) {
        try {
            // Each call writes into a fresh temporary directory, so no layer from an earlier call
            // is carried over. With no arguments, the pack holds no policy files.
            Path pack = Files.createTempDirectory("salvation-jobs-pack");
            Path dir = Files.createDirectories(pack.resolve("data/salvation_jobs/findme_salvation/creature_policies"));
            for (int i = 0; i < layers.length; i++) {
                // Files are named layer_0, layer_1 and so on, in argument order.
                Files.writeString(dir.resolve("layer_" + i + ".json"), layers[i]);
            }
            TestHost.reload(pack);
        } catch (IOException e) {
            // The checked exception is rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the global profiles file (null removes it) and reloads it through the op command. */
    public static void globalProfiles(String json) {
        try {
            Path file = GlobalProfileData.path();
            if (json == null) {
                Files.deleteIfExists(file);
            } else {
                Files.createDirectories(file.getParent());
                Files.writeString(file, json);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The reload runs for null too, so removing the file also drops profiles that were loaded
        // earlier.
        TestHost.command("salvation profiles reload", 2);
    }

    /** Removes this file's creatures, restores the default policies and the shared player. */
    public static void reset() {
        // Only creatures of the three types above are removed; every other entity stays in the
        // level.
        for (Entity entity : TestHost.server.m_129783_().getAllEntities()) {
            if (entity.m_6095_() == BEAST || entity.m_6095_() == DRAKE || entity.m_6095_() == DART) {
                entity.m_146870_();
            }
        }
        policies();
        resetPlayer();
    }

    /** Puts the shared player back: no sneaking, empty hand, no messages. */
    public static void resetPlayer() {
        TestHost.player.m_20260_(false);
        TestHost.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        TestHost.player.displayedMessages().clear();
        TestHost.player.m_6034_(0, 0, 0);
    }

    /** Gives the creature to the shared player the way a successful taming does. */
    public static <T extends LivingEntity> T owned(T creature) {
        TamingOwnershipService.tame(TestHost.player, creature, SalvationApi.policy().resolve(creature));
        return creature;
    }

    /** Records every event of that type posted on the Forge bus until closed. */
    public static <T extends Event> Recorder<T> record(Class<T> type) {
        Recorder<T> recorder = new Recorder<>();
        // LOWEST priority with cancelled events received means the recorder sees each event after
        // every other listener, including events that were cancelled.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, type, recorder.listener);
        return recorder;
    }

    public static final class Recorder<T extends Event> implements AutoCloseable {
        public final List<T> events = new ArrayList<>();
        /**
         * The listener is kept in a field so that close unregisters the same object that was
         * added.
         */
        private final java.util.function.Consumer<T> listener = events::add;

        @Override
        public void close() {
            MinecraftForge.EVENT_BUS.unregister(listener);
        }
    }

    public static final class Beast extends Animal {
        Beast(EntityType<Beast> type, Level level) {
            super(type, level);
        }

        @Override
        public AgeableMob m_142606_(ServerLevel level, AgeableMob mate) {
            // The offspring is always a new Beast, whatever the mate is.
            return BEAST.m_20615_(level);
        }
    }

    public static final class Dart extends Projectile {
        Dart(EntityType<Dart> type, Level level) {
            super(type, level);
        }
    }

    public static final class Drake extends AgeableMob {
        Drake(EntityType<Drake> type, Level level) {
            super(type, level);
        }

        @Override
        public AgeableMob m_142606_(ServerLevel level, AgeableMob mate) {
            // The offspring is always a new Drake, whatever the mate is.
            return DRAKE.m_20615_(level);
        }
    }
}
