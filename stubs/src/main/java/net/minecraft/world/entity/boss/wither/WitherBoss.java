// Stand-in for Minecraft's net.minecraft.world.entity.boss.wither.WitherBoss, not the real one.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class WitherBoss extends Mob {
    /**
     * Not synced; Minecraft stores head targets as entity data.
     */
    private final int[] headTargets = new int[3];
    /** bossEvent: found by the mod through reflection on ServerBossEvent fields. */
    private final ServerBossEvent f_31430_ = new ServerBossEvent(Component.m_237115_("entity.minecraft.wither"),
            BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);

    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) { super(type, level); }

    /** Entity id the given head (0..2) targets, 0 = none. */
    public int m_31512_(int head) { return headTargets[head]; }
    public void m_31454_(int head, int entityId) { headTargets[head] = entityId; }
}
