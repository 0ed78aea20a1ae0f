/*
 * Decides whether to try held-item handling after a native interaction. This happens only for the
 * main hand, without sneaking, with a non-empty held item, and when the native result was PASS.
 */
package com.mivinor.findmesalvation.server;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;

public final class RideInteractionPolicy {
    private RideInteractionPolicy() {
    }

    public static boolean shouldTryHeldItemFallback(InteractionHand hand, boolean shiftDown,
                                                    boolean heldItemEmpty, InteractionResult nativeResult) {
        return hand == InteractionHand.MAIN_HAND
                && !shiftDown
                && !heldItemEmpty
                && nativeResult == InteractionResult.PASS;
    }
}
