// Stand-in for the Bosses Unleashed mod's boss creatures (under com.min01.unleashed), not the real ones.
package com.min01.unleashed.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A boss holding its own boss bar. */
public class UnleashedBoss extends Mob {
    public final ServerBossEvent bossEvent =
            new ServerBossEvent(Component.m_237113_("UnleashedBoss"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);

    public UnleashedBoss(EntityType<? extends UnleashedBoss> type, Level level) { super(type, level); }
}
