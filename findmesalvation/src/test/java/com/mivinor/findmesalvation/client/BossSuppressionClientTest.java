package com.mivinor.findmesalvation.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.findmesalvation.TestHost;
import com.mivinor.findmesalvation.network.SalvationNetwork;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J11 client half: a BossSuppressionPayload hides that boss bar and silences music bound to that boss. */
class BossSuppressionClientTest {
    @BeforeAll
    static void load() {
        TestHost.load();
    }

    @Test
    void suppressedBarIsCancelledAndBossMusicSilenced() {
        Mob boss = TestHost.spawn(TestHost.ZOMBIE, 30, 64, 30);
        // The client copy keeps the server boss's UUID and network id; silencing matches on both.
        Mob seen = clientCopy(boss, boss.m_19879_());
        UUID bar = UUID.randomUUID();
        assertFalse(barHidden(bar));

        // Only music bound to the suppressed boss is silenced (play returns null). Hostile-source
        // sounds and music bound to another entity still play.
        SalvationNetwork.sendBossSuppression(boss, List.of(bar));
        assertTrue(barHidden(bar));
        assertFalse(barHidden(UUID.randomUUID()));
        assertNull(play(new FieldBoundSound(seen, SoundSource.MUSIC)));
        assertNotNull(play(new FieldBoundSound(seen, SoundSource.HOSTILE)));
        assertNotNull(play(new FieldBoundSound(clientCopy(TestHost.spawn(TestHost.ZOMBIE, 31, 64, 30), -1), SoundSource.MUSIC)));
    }

    @Test
    void laterPayloadKeepsBarsAndOnlyTheSameEntityIdIsSilenced() {
        Mob boss = TestHost.spawn(TestHost.ZOMBIE, 32, 64, 30);
        UUID bar = UUID.randomUUID();
        SalvationNetwork.sendBossSuppression(boss, List.of(bar));
        SalvationNetwork.sendBossSuppression(boss); // a re-send without bar ids keeps the known bars
        assertTrue(barHidden(bar));
        Mob seen = clientCopy(boss, boss.m_19879_());
        // The sound reaches its entity only through a getter and still gets silenced.
        assertNull(play(new GetterBoundSound(() -> seen)));
        // A stale client entity with the same UUID but another network id is not the suppressed one.
        assertNotNull(play(new FieldBoundSound(clientCopy(boss, boss.m_19879_() + 100_000), SoundSource.MUSIC)));
    }

    /** The entity the client sees for a server entity: same UUID, the given network id. */
    private static Mob clientCopy(Mob server, int id) {
        Mob copy = (Mob) server.m_6095_().m_20615_(TestHost.minecraft.f_91073_);
        copy.m_20084_(server.m_20148_());
        copy.m_20234_(id);
        return copy;
    }

    private static boolean barHidden(UUID bar) {
        // post returns true when a listener cancels the event, which here means the bar is hidden.
        return MinecraftForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.BossEventProgress(new LerpingBossEvent(bar,
                Component.m_237113_("Boss"), 1.0F, BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS)));
    }

    /**
     * A listener silences a sound by leaving null in the event.
     */
    private static SoundInstance play(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(sound);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getSound();
    }

    /** Like a boss-music mod's entity-bound sound: the entity sits in a field. */
    private record FieldBoundSound(Entity entity, SoundSource source) implements SoundInstance {
        @Override public ResourceLocation m_7904_() { return new ResourceLocation("boss_mod", "theme"); }
        @Override public SoundSource m_8070_() { return source; }
    }

    /** An entity-bound sound that reaches its entity only through a getter. */
    private record GetterBoundSound(Supplier<Entity> lookup) implements SoundInstance {
        Entity boss() { return lookup.get(); }
        @Override public ResourceLocation m_7904_() { return new ResourceLocation("boss_mod", "theme"); }
        @Override public SoundSource m_8070_() { return SoundSource.RECORDS; }
    }
}
