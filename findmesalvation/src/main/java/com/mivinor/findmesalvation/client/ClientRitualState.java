/*
 * Tracks ritual visual effects on the client, at most one per target UUID, fed by server state
 * payloads. `handle` finds the target's effect, drops phase changes the current phase cannot
 * transition to, then starts, refreshes or ends the effect and forwards the payload to
 * RitualJudgmentHud. `tick` ages every effect and removes it once its duration runs out, and
 * clears the list when no client world is loaded. Other classes in the package read the list
 * through `effects`.
 */
package com.mivinor.findmesalvation.client;

import com.mivinor.findmesalvation.common.RitualVisualPhase;
import com.mivinor.findmesalvation.network.RitualStatePayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public final class ClientRitualState {
    /**
     * Kept in insertion order, so index 0 is the earliest-added effect.
     */
    private static final List<Effect> EFFECTS = new ArrayList<>();

    private ClientRitualState() {
    }

    public static void handle(RitualStatePayload payload) {
        Effect effect = EFFECTS.stream()
                .filter(value -> value.targetUuid.equals(payload.targetUuid()))
                .findFirst()
                .orElse(null);
        if (effect != null
                && payload.phase() != RitualVisualPhase.START
                && !effect.phase.canTransitionTo(payload.phase())) {
            // START always passes; other phases must be a valid transition from the current one.
            return;
        }
        if (payload.phase() == RitualVisualPhase.START) {
            if (effect == null) {
                effect = new Effect(payload);
                EFFECTS.add(effect);
            } else {
                effect.updateStart(payload);
            }
            // Only the chooser's client opens the judgment input; everyone else releases it.
            if (payload.chooser()) {
                RitualJudgmentHud.begin(payload);
            } else {
                RitualJudgmentHud.release(payload);
            }
        } else {
            // A terminal phase for an unknown target creates its effect directly. A repeat of the
            // same phase leaves the effect untouched but is still passed to the HUD.
            if (effect == null) {
                effect = new Effect(payload);
                EFFECTS.add(effect);
            } else if (effect.phase != payload.phase()) {
                effect.updateTerminal(payload);
            }
            RitualJudgmentHud.resolve(payload);
        }
        // Caps the list at 12 by dropping the earliest-added effects, whatever their remaining
        // time.
        while (EFFECTS.size() > 12) {
            EFFECTS.remove(0);
        }
    }

    /**
     * An effect created with age 0 and duration 40 is removed on the 40th call.
     */
    public static void tick() {
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            EFFECTS.clear();
            return;
        }
        Iterator<Effect> iterator = EFFECTS.iterator();
        while (iterator.hasNext()) {
            Effect effect = iterator.next();
            effect.age++;
            if (effect.age >= effect.duration) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns the live list itself, so callers see and share its changes.
     */
    static List<Effect> effects() {
        return EFFECTS;
    }

    static void resetSession() {
        EFFECTS.clear();
    }

    static final class Effect {
        final UUID targetUuid;
        Vec3 center = Vec3.f_82478_;
        float radius;
        double circleY;
        int duration;
        int age;
        RitualVisualPhase phase;
        float outcomeColorStart;
        boolean inFluid;
        boolean suspended;

        Effect(RitualStatePayload payload) {
            this.targetUuid = payload.targetUuid();
            if (payload.phase() == RitualVisualPhase.START) {
                updateStart(payload);
            } else {
                updateTerminal(payload);
            }
        }

        /**
         * Restarting means the previous phase was terminal; then the server's age and duration are
         * taken as given. Otherwise the age never moves back and the duration never shrinks.
         * Example: at local age 30 and duration 100, a payload with elapsed 20 and duration 60
         * gives age 30 and end max(31, 80)=80, so the duration stays 100.
         */
        void updateStart(RitualStatePayload payload) {
            boolean restarting = phase != null && phase != RitualVisualPhase.START;
            int serverAge = Math.max(0, payload.elapsedTicks());
            int synchronizedAge = restarting ? serverAge : Math.max(age, serverAge);
            int synchronizedEnd = Math.max(
                    synchronizedAge + 1,
                    serverAge + Math.max(1, payload.durationTicks()));
            applyPresentation(payload);
            outcomeColorStart = 0.0F;
            phase = RitualVisualPhase.START;
            age = synchronizedAge;
            duration = restarting ? synchronizedEnd : Math.max(duration, synchronizedEnd);
        }

        /**
         * Moving from START to SALVATION or SACRIFICE captures the HUD charge as the outcome
         * colour start. Age and duration then follow the server, with at least one tick left.
         */
        void updateTerminal(RitualStatePayload payload) {
            if (phase == RitualVisualPhase.START
                    && (payload.phase() == RitualVisualPhase.SALVATION
                    || payload.phase() == RitualVisualPhase.SACRIFICE)) {
                outcomeColorStart = RitualJudgmentHud.chargeFor(targetUuid);
            }
            applyPresentation(payload);
            phase = payload.phase();
            age = Math.max(0, payload.elapsedTicks());
            duration = age + Math.max(1, payload.durationTicks());
        }

        private void applyPresentation(RitualStatePayload payload) {
            center = new Vec3(payload.centerX(), payload.centerY(), payload.centerZ());
            circleY = payload.circleY();
            radius = payload.radius();
            inFluid = payload.inFluid();
            suspended = payload.suspended();
        }
    }
}
