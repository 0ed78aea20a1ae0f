// Stand-in for the Block Factory's Bosses mod's boss creatures (under net.unusual.block_factorys_bosses), not the real ones.
package net.unusual.block_factorys_bosses.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A boss holding its own boss bar. */
public class FactoryBoss extends Mob {
    public final ServerBossEvent bossEvent =
            new ServerBossEvent(Component.m_237113_("FactoryBoss"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);

    public FactoryBoss(EntityType<? extends FactoryBoss> type, Level level) { super(type, level); }
}
