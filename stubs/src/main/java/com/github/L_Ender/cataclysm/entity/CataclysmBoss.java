// Stand-in for the Cataclysm mod's boss creatures (under com.github.L_Ender.cataclysm), not the real ones.
package com.github.L_Ender.cataclysm.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A boss holding its own boss bar. */
public class CataclysmBoss extends Mob {
    public final ServerBossEvent bossEvent =
            new ServerBossEvent(Component.m_237113_("CataclysmBoss"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);

    public CataclysmBoss(EntityType<? extends CataclysmBoss> type, Level level) { super(type, level); }
}
