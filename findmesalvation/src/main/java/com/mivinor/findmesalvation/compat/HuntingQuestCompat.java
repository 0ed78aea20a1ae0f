/*
 * Forwards ritual successes to Hunting Quest's quest manager when that mod is present. The target
 * static method is resolved once, when the class initializes, and then cached. If the mod is
 * absent or the lookup fails, the handle stays null and every notification becomes a no-op.
 */
package com.mivinor.findmesalvation.compat;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.ModList;

/** Reports ritual successes to Hunting Quest without a hard dependency. */
public final class HuntingQuestCompat {
    /**
     * Resolved once during class initialization and never retried.
     */
    private static final Method NOTIFY_RITUAL_TARGET_SUCCESS = findNotifyMethod();

    private HuntingQuestCompat() {}

    public static void notifyRitualTargetSuccess(ServerPlayer player, LivingEntity target, String source) {
        if (player == null || target == null || NOTIFY_RITUAL_TARGET_SUCCESS == null) {
            return;
        }
        try {
            // The quest method is static, hence the null receiver.
            NOTIFY_RITUAL_TARGET_SUCCESS.invoke(null, player, target, source);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Reporting failures must not affect the ritual.
        }
    }

    private static Method findNotifyMethod() {
        // The mod-list check means Class.forName is never attempted when Hunting Quest is not
        // loaded.
        if (!ModList.get().isLoaded("hunting_quest")) {
            return null;
        }
        try {
            Class<?> questManager = Class.forName("com.mivinor.huntingquest.quest.QuestManager");
            return questManager.getMethod(
                    "notifyRitualTargetSuccess", ServerPlayer.class, LivingEntity.class, String.class);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }
}
