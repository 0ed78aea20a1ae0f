/*
 * Runs the client side of a timed ritual judgment. Server state payloads open, refresh or close
 * one shared session, and each client tick fills one of two meters while only the left or only the
 * right mouse button is held. A full meter sends the matching choice to the server once. While the
 * session takes input, mouse buttons 0 and 1 are cancelled and their vanilla mappings cleared, and
 * after a choice the chosen button stays swallowed until released. All state is static and shared
 * by tick, handleMouse, render and the query methods.
 */
package com.mivinor.findmesalvation.client;

import com.mivinor.findmesalvation.common.JudgmentHudStyle;
import com.mivinor.findmesalvation.common.RitualChoice;
import com.mivinor.findmesalvation.network.RitualChoicePayload;
import com.mivinor.findmesalvation.network.RitualStatePayload;
import com.mivinor.findmesalvation.network.SalvationNetwork;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import org.lwjgl.glfw.GLFW;

final class RitualJudgmentHud {
    /**
     * Holding one button alone from zero fills its meter in about 36 ticks. Every drain step
     * elsewhere removes 0.18, so a full meter empties in 6 ticks.
     */
    private static final float CHARGE_PER_TICK = 0.027777778F;

    private static Active active;
    private static boolean leftDown;
    private static boolean rightDown;
    private static float salvationCharge;
    private static float sacrificeCharge;
    private static int animationTicks;
    /**
     * Index of the mouse button swallowed until its release after a choice is sent; -1 means none.
     */
    private static int consumeUntilRelease = -1;

    private RitualJudgmentHud() {
    }

    /**
     * A missing session, a different target or a changed policy revision opens a new session.
     * Otherwise the same session is refreshed: its timer restarts, the submitted flag clears so a
     * new choice can be made, and the charges return to zero.
     */
    static void begin(RitualStatePayload payload) {
        if (active == null || !active.targetUuid.equals(payload.targetUuid())
                || active.policyRevision != payload.policyRevision()) {
            suppressVanillaButton(0);
            suppressVanillaButton(1);
            resetCharge();
            active = new Active(
                    payload.targetUuid(), payload.entityId(), payload.targetName(),
                    payload.centerX(), payload.centerY(), payload.centerZ(),
                    payload.interactionRange(), payload.policyRevision(), payload.durationTicks());
            return;
        }
        // The floor of 1 lets a zero or negative duration still open the session for one tick
        // before tick closes it.
        active.remainingTicks = Math.max(1, payload.durationTicks());
        active.submitted = false;
        active.submittedTicks = 0;
        resetCharge();
    }

    /**
     * Payloads for another target are ignored, and unlike begin the policy revision is not
     * compared.
     */
    static void release(RitualStatePayload payload) {
        if (active == null || !active.targetUuid.equals(payload.targetUuid())) {
            return;
        }
        active = null;
        resetCharge();
    }

    static void resolve(RitualStatePayload payload) {
        if (active == null || !active.targetUuid.equals(payload.targetUuid())) {
            return;
        }
        active = null;
        resetCharge();
    }

    /**
     * The animation counter advances even with no session. A missing player or level drops the
     * session, and the swallowed button is cleared again on every tick.
     */
    static void tick() {
        animationTicks++;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            active = null;
            resetCharge();
            return;
        }
        if (consumeUntilRelease >= 0) {
            suppressVanillaButton(consumeUntilRelease);
        }
        if (active == null) {
            return;
        }
        active.age++;
        // The count drops before the check, so a duration of 3 closes the session on the third
        // tick.
        active.remainingTicks--;
        if (active.remainingTicks <= 0) {
            active = null;
            resetCharge();
            return;
        }
        if (active.submitted) {
            active.submittedTicks++;
        }

        // The session closes if its entity id is gone or now holds a different UUID, or if the
        // player is too far from the ritual center. That distance value is compared with the range
        // squared, so a range of 6 allows up to 36.
        Entity target = minecraft.f_91073_.m_6815_(active.entityId);
        if (target == null || !target.m_20148_().equals(active.targetUuid)
                || minecraft.f_91074_.m_20275_(active.centerX, active.centerY, active.centerZ)
                > active.interactionRange * active.interactionRange) {
            active = null;
            resetCharge();
            return;
        }

        // Drop held buttons while a screen is open so they do not stay latched.
        if (minecraft.f_91080_ != null) {
            leftDown = false;
            rightDown = false;
        }
        // After a choice is sent the charges freeze, so render keeps showing them until the server
        // resolves or the timer ends.
        if (active.submitted) {
            return;
        }

        // One button alone raises its own meter and drains the other. Both buttons or neither
        // drain both. Holding left from zero submits SALVATION on the tick its meter reaches 1.
        if (leftDown && !rightDown) {
            salvationCharge = Math.min(1.0F, salvationCharge + CHARGE_PER_TICK);
            sacrificeCharge = Math.max(0.0F, sacrificeCharge - 0.18F);
            if (salvationCharge >= 1.0F) {
                submit(RitualChoice.SALVATION);
            }
        } else if (rightDown && !leftDown) {
            sacrificeCharge = Math.min(1.0F, sacrificeCharge + CHARGE_PER_TICK);
            salvationCharge = Math.max(0.0F, salvationCharge - 0.18F);
            if (sacrificeCharge >= 1.0F) {
                submit(RitualChoice.SACRIFICE);
            }
        } else {
            salvationCharge = Math.max(0.0F, salvationCharge - 0.18F);
            sacrificeCharge = Math.max(0.0F, sacrificeCharge - 0.18F);
        }
    }

    /**
     * The swallowed button is handled first, even with no session, and freed on release. Otherwise
     * only buttons 0 and 1 are tracked, and only while an unsubmitted session is active and no
     * screen is open. Any action other than release counts as held.
     */
    static void handleMouse(InputEvent.MouseButton.Pre event) {
        if (event.getButton() == consumeUntilRelease) {
            suppressVanillaButton(event.getButton());
            event.setCanceled(true);
            if (event.getAction() == GLFW.GLFW_RELEASE) {
                consumeUntilRelease = -1;
            }
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (active == null || active.submitted || minecraft.f_91080_ != null
                || (event.getButton() != 0 && event.getButton() != 1)) {
            return;
        }
        boolean down = event.getAction() != GLFW.GLFW_RELEASE;
        if (event.getButton() == 0) {
            leftDown = down;
        } else {
            rightDown = down;
        }
        suppressVanillaButton(event.getButton());
        event.setCanceled(true);
    }

    static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        GuiGraphics graphics = event.getGuiGraphics();
        if (active == null || minecraft.f_91080_ != null) {
            return;
        }
        renderChoice(graphics, minecraft.f_91062_);
    }

    /**
     * Returns the larger meter, or 0 for any other target.
     */
    static float chargeFor(UUID targetUuid) {
        if (active == null || !active.targetUuid.equals(targetUuid)) {
            return 0.0F;
        }
        return Math.max(salvationCharge, sacrificeCharge);
    }

    /**
     * Salvation wins unless right alone is held with some sacrifice charge. For example, salvation
     * at 0.3 draining while right is held with sacrifice at 0.05 gives SACRIFICE. Charges at or
     * below 0.001 count as idle.
     */
    static RitualChoice chargingChoiceFor(UUID targetUuid) {
        if (active == null || !active.targetUuid.equals(targetUuid)) {
            return null;
        }
        boolean sacrificeCharging = rightDown && !leftDown && sacrificeCharge > 0.001F;
        if (salvationCharge > 0.001F && !sacrificeCharging) {
            return RitualChoice.SALVATION;
        }
        if (sacrificeCharge > 0.001F) {
            return RitualChoice.SACRIFICE;
        }
        return null;
    }

    static boolean isActive() {
        return active != null;
    }

    /**
     * Unlike resetCharge, this also clears the animation counter and the swallowed button.
     */
    static void resetSession() {
        active = null;
        resetCharge();
        animationTicks = 0;
        consumeUntilRelease = -1;
    }

    /**
     * The submitted flag is set before sending, so a later full meter cannot send a second choice.
     * SALVATION maps to button 0 and SACRIFICE to button 1. The payload carries the policy
     * revision that the session was opened with.
     */
    private static void submit(RitualChoice choice) {
        if (active == null || active.submitted) {
            return;
        }
        active.submitted = true;
        consumeUntilRelease = choice == RitualChoice.SALVATION ? 0 : 1;
        suppressVanillaButton(consumeUntilRelease);
        leftDown = false;
        rightDown = false;
        SalvationNetwork.sendToServer(new RitualChoicePayload(
                active.targetUuid, choice, active.policyRevision));
    }

    private static void renderChoice(GuiGraphics graphics, Font font) {
        int width = graphics.m_280182_();
        int height = graphics.m_280206_();
        RitualJudgmentBackdrop.draw(
                graphics,
                JudgmentHudStyle.BOUNDARY_ALTAR,
                salvationCharge,
                sacrificeCharge,
                animationTicks,
                active.age,
                active.submittedTicks
        );

        // The name may use the screen width minus 64, but never less than 80. On a 200-wide screen
        // that is 136 pixels. A longer name is cut to fit beside the "..." that gets appended.
        int targetMaxWidth = Math.max(80, width - 64);
        String targetName = active.targetName;
        if (font.m_92895_(targetName) > targetMaxWidth) {
            targetName = font.m_92834_(
                    targetName,
                    Math.max(1, targetMaxWidth - font.m_92895_("..."))
            ) + "...";
        }
        Component target = Component.m_237113_(targetName);
        int targetX = (width - font.m_92852_(target)) / 2;
        // A quarter of the height is clamped to 48..70. On a 240-high screen that gives 60, so the
        // title sits at y 60, but never above y 14.
        int radius = Mth.m_14045_(height / 4, 48, 70);
        int targetY = Math.max(14, height / 2 - radius);
        // The title fades in from age 2 and is fully visible at age 9. The labels follow the same
        // curve from age 4 to 11.
        float titleEntry = smooth(Mth.m_14036_((active.age - 2.0F) / 7.0F, 0.0F, 1.0F));
        // A dark copy one pixel down and right is drawn first as a shadow under the main text.
        graphics.m_280614_(
                font,
                target,
                targetX + 1,
                targetY + 1,
                withAlpha(0x000000, titleEntry * 0.68F),
                false
        );
        graphics.m_280614_(
                font,
                target,
                targetX,
                targetY,
                withAlpha(0xE9F2F4, titleEntry * 0.94F),
                false
        );

        int altarRadius = RitualJudgmentBackdrop.choiceRadius(width, height);
        // Labels sit 12 below the altar circle, but no lower than 24 above the bottom edge.
        int labelY = Math.min(
                height - 24,
                RitualJudgmentBackdrop.choiceCenterY(height) + altarRadius + 12
        );
        // Each side passes its own charge first and the opposing charge second.
        int leftX = RitualJudgmentBackdrop.choiceCenterX(width, false, salvationCharge, sacrificeCharge);
        int rightX = RitualJudgmentBackdrop.choiceCenterX(width, true, sacrificeCharge, salvationCharge);
        float textEntry = smooth(Mth.m_14036_((active.age - 4.0F) / 7.0F, 0.0F, 1.0F));
        drawChoiceText(
                graphics,
                font,
                leftX,
                labelY,
                false,
                Component.m_237115_("screen.findme_salvation.salvation"),
                salvationCharge,
                sacrificeCharge,
                textEntry,
                Component.m_237115_("hud.findme_salvation.hold_left"),
                0x16B5DF
        );
        drawChoiceText(
                graphics,
                font,
                rightX,
                labelY,
                true,
                Component.m_237115_("screen.findme_salvation.sacrifice"),
                sacrificeCharge,
                salvationCharge,
                textEntry,
                Component.m_237115_("hud.findme_salvation.hold_right"),
                0xD1274E
        );

        if (active.submitted) {
            Component waiting = Component.m_237115_("screen.findme_salvation.waiting");
            graphics.m_280653_(
                    font,
                    waiting,
                    width / 2,
                    Math.min(height - 12, labelY + 27),
                    0xFFD9F7FF
            );
        }
    }

    /**
     * While charging, the line under the title shows a percentage (charge 0.5 shows 50); otherwise
     * it shows the hold hint at 72% alpha. A full opposing charge dims both lines to 0.32 of their
     * alpha.
     */
    private static void drawChoiceText(
            GuiGraphics graphics,
            Font font,
            int centerX,
            int y,
            boolean right,
            Component title,
            float charge,
            float oppositeCharge,
            float entry,
            Component hint,
            int accent
    ) {
        Component feedback = charge > 0.001F
                ? Component.m_237110_(
                        right ? "hud.findme_salvation.sacrifice_charging"
                                : "hud.findme_salvation.salvation_charging",
                        Math.round(charge * 100.0F)
                )
                : hint;
        float conflictFade = 1.0F - smooth(oppositeCharge) * 0.68F;
        float alpha = entry * conflictFade;
        graphics.m_280653_(font, title, centerX, y, withAlpha(accent, alpha));
        graphics.m_280653_(
                font, feedback, centerX, y + 11,
                withAlpha(charge > 0.001F ? 0xF0F6F7 : 0xC8D1D4, alpha * (charge > 0.001F ? 1.0F : 0.72F))
        );
    }

    private static void resetCharge() {
        leftDown = false;
        rightDown = false;
        salvationCharge = 0.0F;
        sacrificeCharge = 0.0F;
    }

    /**
     * Button 0 and button 1 each pick one option mapping, and other buttons are ignored. The
     * mapping is set not pressed, then its query is called until it returns false.
     */
    private static void suppressVanillaButton(int button) {
        Minecraft minecraft = Minecraft.m_91087_();
        KeyMapping mapping = button == 0 ? minecraft.f_91066_.f_92096_
                : button == 1 ? minecraft.f_91066_.f_92095_
                : null;
        if (mapping == null) {
            return;
        }
        mapping.m_7249_(false);
        while (mapping.m_90859_()) {
        }
    }

    /**
     * Smoothstep of the clamped input: 0.5 gives 0.5 and 0.25 gives 0.15625.
     */
    private static float smooth(float value) {
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    private static int withAlpha(int rgb, float alpha) {
        // The font draws an alpha below 4 as opaque, so the faintest text keeps 4.
        return Mth.m_14045_(Math.round(alpha * 255.0F), 4, 255) << 24 | (rgb & 0x00FFFFFF);
    }

    /**
     * The final fields are fixed when begin opens a session. remainingTicks, submitted, age and
     * submittedTicks change through tick, begin and submit.
     */
    private static final class Active {
        final UUID targetUuid;
        final int entityId;
        final String targetName;
        final double centerX;
        final double centerY;
        final double centerZ;
        final float interactionRange;
        final long policyRevision;
        int remainingTicks;
        boolean submitted;
        int age;
        int submittedTicks;

        private Active(UUID targetUuid, int entityId, String targetName, double centerX, double centerY,
                       double centerZ, float interactionRange, long policyRevision, int remainingTicks) {
            this.targetUuid = targetUuid;
            this.entityId = entityId;
            this.targetName = targetName;
            this.centerX = centerX;
            this.centerY = centerY;
            this.centerZ = centerZ;
            this.interactionRange = interactionRange;
            this.policyRevision = policyRevision;
            this.remainingTicks = Math.max(1, remainingTicks);
        }
    }
}
