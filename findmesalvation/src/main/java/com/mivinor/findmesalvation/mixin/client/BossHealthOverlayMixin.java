/*
 * Hides boss bars during each BossHealthOverlay render by taking them out of the overlay's
 * UUID-to-event map for the length of the call. The HEAD injection removes every entry that
 * ClientBossSuppressionState.shouldSuppress flags and parks it in a side map. Render then draws
 * what is left, and the RETURN injection puts the parked entries back. The side map is the only
 * state the two injections share.
 */
package com.mivinor.findmesalvation.mixin.client;

import com.mivinor.findmesalvation.client.ClientBossSuppressionState;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BossHealthOverlay.class)
public abstract class BossHealthOverlayMixin {
    @Shadow @Final private Map<UUID, LerpingBossEvent> f_93699_;
    /**
     * Holds the entries removed at HEAD until RETURN of the same render. Null means nothing was
     * removed, so the restore step does nothing.
     */
    @Unique
    private Map<UUID, LerpingBossEvent> findmeSalvation$hiddenBossBars;

    @Inject(method = "render", at = @At("HEAD"))
    private void findmeSalvation$hideRedeemedBossBars(GuiGraphics graphics, CallbackInfo callback) {
        if (f_93699_.isEmpty()) {
            return;
        }
        Map<UUID, LerpingBossEvent> hidden = new LinkedHashMap<>();
        // removeIf runs on the live entry set, so matching bars leave the overlay's own map, not a
        // copy.
        f_93699_.entrySet().removeIf(entry -> {
            boolean suppress = ClientBossSuppressionState.shouldSuppress(entry.getKey());
            if (suppress) {
                hidden.put(entry.getKey(), entry.getValue());
            }
            return suppress;
        });
        findmeSalvation$hiddenBossBars = hidden.isEmpty() ? null : hidden;
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void findmeSalvation$restoreRedeemedBossBars(GuiGraphics graphics, CallbackInfo callback) {
        if (findmeSalvation$hiddenBossBars == null) {
            return;
        }
        f_93699_.putAll(findmeSalvation$hiddenBossBars);
        findmeSalvation$hiddenBossBars = null;
    }
}
