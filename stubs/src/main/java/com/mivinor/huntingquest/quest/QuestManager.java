// Stand-in for the Hunting Quest mod's com.mivinor.huntingquest.quest.QuestManager, not the real one.
package com.mivinor.huntingquest.quest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Records the ritual successes reported to Hunting Quest's quests. */
public final class QuestManager {
    public record RitualSuccess(ServerPlayer player, LivingEntity target, String source) {}

    public static final List<RitualSuccess> RITUAL_SUCCESSES = new CopyOnWriteArrayList<>();

    private QuestManager() {}

    public static void notifyRitualTargetSuccess(ServerPlayer player, LivingEntity target, String source) {
        RITUAL_SUCCESSES.add(new RitualSuccess(player, target, source));
    }
}
