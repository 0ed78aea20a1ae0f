/*
 * Draws the ritual judgment HUD: a cyan salvation emblem on the left and a red sacrifice emblem on
 * the right, each ringed by a segmented gauge that fills with its charge. drawAt turns tick
 * counters into eased entry, dimming and jitter values and passes them to the two emblem painters.
 * Once a choice is submitted, it fades the losing emblem and radiates a burst from the chosen one.
 * drawResult reuses the same painters for one centred emblem, and every shape ends up as one-pixel
 * fills through line.
 */
package com.mivinor.findmesalvation.client;

import com.mivinor.findmesalvation.common.JudgmentHudStyle;
import com.mivinor.findmesalvation.common.RitualVisualPhase;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

final class RitualJudgmentBackdrop {
    private static final int CYAN = 0x16B5DF;
    private static final int PALE = 0xE0F4F8;
    private static final int RED = 0xD1274E;
    private static final int DEEP_RED = 0x4B0717;
    private static final int INK = 0x070C10;
    private static final int GRAY = 0x718087;

    private RitualJudgmentBackdrop() {
    }

    static void draw(
            GuiGraphics graphics,
            JudgmentHudStyle style,
            float salvationCharge,
            float sacrificeCharge,
            int animationTicks,
            int phaseTicks,
            int submittedTicks
    ) {
        // Covers the whole GUI area, taking its width and height from the graphics object.
        drawAt(graphics, 0, 0, graphics.m_280182_(), graphics.m_280206_(), salvationCharge, sacrificeCharge, animationTicks, phaseTicks, submittedTicks);
    }

    static void drawPreview(GuiGraphics graphics, int x, int y, int width, int height, JudgmentHudStyle style, int animationTicks) {
        // Limits drawing to the preview box, so the jitter and entry offset cannot spill outside
        // it; the limit is lifted after drawing.
        graphics.m_280588_(x, y, x + width, y + height);
        // Fixed demo state: salvation at 0.72, no sacrifice charge, phaseTicks 20 so both entry
        // ramps are complete, and no submission.
        drawAt(graphics, x, y, width, height, 0.72F, 0.0F, animationTicks, 20, 0);
        graphics.m_280618_();
    }

    static void drawResult(GuiGraphics graphics, RitualVisualPhase phase, int age, int duration) {
        // Only the two outcome phases draw anything; every other phase returns at once.
        if (phase != RitualVisualPhase.SALVATION && phase != RitualVisualPhase.SACRIFICE) {
            return;
        }
        float enter = smooth(Mth.m_14036_(age / 7.0F, 0.0F, 1.0F));
        // Fades out over the last 12 ticks of the duration; for example, duration 40 and age 34
        // give (34-40+12)/12 = 0.5, so fade is 0.5, reaching 0 at age == duration.
        float fade = 1.0F - smooth(Mth.m_14036_((age - duration + 12.0F) / 12.0F, 0.0F, 1.0F));
        float release = smooth(Mth.m_14036_((age - 2.0F) / 13.0F, 0.0F, 1.0F));
        float alpha = enter * fade;
        int cx = graphics.m_280182_() / 2;
        int cy = graphics.m_280206_() / 2;
        // Smaller than the choice radius: one ninth of the short side, clamped to 24..38.
        int radius = Mth.m_14045_(Math.min(graphics.m_280182_(), graphics.m_280206_()) / 9, 24, 38);
        float pulse = 0.5F + 0.5F * Mth.m_14031_(age * 0.34F);
        if (phase == RitualVisualPhase.SALVATION) {
            // Charge 1.0 lights all 12 gauge segments; enter drives both the halo growth and the
            // core fade-in.
            drawSalvation(graphics, cx, cy, radius, 1.0F, age, pulse, alpha, enter, enter);
            brokenRelease(graphics, cx, cy, radius, CYAN, release, alpha, false);
        } else {
            drawSacrifice(graphics, cx, cy, radius, 1.0F, age, pulse, alpha, enter, enter);
            brokenRelease(graphics, cx, cy, radius, RED, release, alpha, true);
        }
    }

    private static void drawAt(
            GuiGraphics g,
            int ox,
            int oy,
            int width,
            int height,
            float salvation,
            float sacrifice,
            int ticks,
            int phaseTicks,
            int submittedTicks
    ) {
        // The outer ring is fully in by phaseTicks 6, while the core starts at tick 3 and is
        // complete at tick 10, so the core lags the ring.
        float outerEntry = smooth(Mth.m_14036_(phaseTicks / 6.0F, 0.0F, 1.0F));
        float coreEntry = smooth(Mth.m_14036_((phaseTicks - 3.0F) / 7.0F, 0.0F, 1.0F));
        float submission = smooth(Mth.m_14036_(submittedTicks / 7.0F, 0.0F, 1.0F));
        float pulse = 0.5F + 0.5F * Mth.m_14031_(ticks * 0.15F);
        int radius = choiceRadius(width, height);
        int cy = oy + choiceCenterY(height);
        float salvationFocus = smooth(salvation);
        float sacrificeFocus = smooth(sacrifice);
        // A full opposing charge cuts this emblem to 32% of its entry alpha.
        float salvationAlpha = outerEntry * (1.0F - sacrificeFocus * 0.68F);
        float sacrificeAlpha = outerEntry * (1.0F - salvationFocus * 0.68F);
        if (submittedTicks > 0) {
            // Only the strictly larger charge keeps full alpha; on a tie both emblems dim by up to
            // 86%.
            salvationAlpha *= salvation > sacrifice ? 1.0F : 1.0F - submission * 0.86F;
            sacrificeAlpha *= sacrifice > salvation ? 1.0F : 1.0F - submission * 0.86F;
        }

        int leftX = ox + choiceCenterX(width, false, salvation, sacrifice);
        int rightX = ox + choiceCenterX(width, true, sacrifice, salvation);
        int leftRadius = radius;
        int rightRadius = radius;
        // At outerEntry 0 each emblem sits 18 px further out and slides inward as the entry
        // completes.
        int entryOffset = Math.round((1.0F - outerEntry) * 18.0F);
        leftX -= entryOffset;
        rightX += entryOffset;
        // Each axis uses a different phase, so X and Y (and the two emblems) jitter out of step.
        int leftShakeX = chargeShake(ticks, salvationFocus, 0.0F, 3.5F);
        int leftShakeY = chargeShake(ticks, salvationFocus, 1.7F, 2.5F);
        int rightShakeX = chargeShake(ticks, sacrificeFocus, 3.1F, 3.5F);
        int rightShakeY = chargeShake(ticks, sacrificeFocus, 4.8F, 2.5F);
        leftX += leftShakeX;
        rightX += rightShakeX;
        int leftY = cy + leftShakeY;
        int rightY = cy + rightShakeY;
        drawSalvation(g, leftX, leftY, leftRadius, salvation, ticks, pulse, salvationAlpha, outerEntry, coreEntry);
        drawSacrifice(g, rightX, rightY, rightRadius, sacrifice, ticks, pulse, sacrificeAlpha, outerEntry, coreEntry);

        if (submittedTicks > 0) {
            // A tie counts as salvation, so the cyan burst is drawn on the left emblem.
            boolean sacrificeChosen = sacrifice > salvation;
            int chosenX = sacrificeChosen ? rightX : leftX;
            int chosenY = sacrificeChosen ? rightY : leftY;
            int chosenRadius = sacrificeChosen ? rightRadius : leftRadius;
            brokenRelease(g, chosenX, chosenY, chosenRadius, sacrificeChosen ? RED : CYAN, submission, outerEntry, sacrificeChosen);
        }
    }

    private static void drawSalvation(
            GuiGraphics g,
            int cx,
            int cy,
            int radius,
            float charge,
            int ticks,
            float pulse,
            float alpha,
            float outerEntry,
            float coreEntry
    ) {
        if (alpha <= 0.001F) {
            return;
        }
        // Turns per tick; sacrifice uses a negative rate, so the two emblems counter-rotate.
        float rotation = ticks * 0.0016F;
        int glowRadius = radius + 3 + Math.round(pulse * 2.0F);
        // Starting at rotation - 0.25 turn puts the first gauge segment at the top of the circle,
        // since screen y points down.
        segmentedProgress(g, cx, cy, glowRadius, charge, CYAN, alpha * 0.95F, rotation - 0.25F, false);

        int halo = Math.round(radius * (0.80F + 0.20F * outerEntry));
        // Four 0.18-turn arcs spaced a quarter turn apart form a broken halo that grows from 80%
        // to 100% of the radius.
        for (int segment = 0; segment < 4; segment++) {
            float start = rotation + segment * 0.25F + 0.025F;
            arc(g, cx, cy, halo, halo, argb(PALE, alpha * 0.83F), 48, start, start + 0.18F);
        }

        int inner = Math.round(radius * 0.55F);
        arc(g, cx, cy, inner, inner, argb(CYAN, alpha * 0.54F), 40, -rotation + 0.03F, -rotation + 0.45F);
        arc(g, cx, cy, inner, inner, argb(PALE, alpha * 0.70F), 40, -rotation + 0.53F, -rotation + 0.95F);

        int wingColor = argb(CYAN, alpha * coreEntry);
        int whiteColor = argb(PALE, alpha * coreEntry * 0.92F);
        int wingX = Math.max(9, Math.round(radius * 0.33F));
        int wingY = Math.max(6, Math.round(radius * 0.22F));
        // Each wing stroke is drawn twice, with side -1 and then side 1, mirroring it across the
        // centre.
        for (int side : new int[]{-1, 1}) {
            line(g, cx + side * 3, cy, cx + side * wingX, cy - wingY, wingColor);
            line(g, cx + side * wingX, cy - wingY, cx + side * Math.round(radius * 0.47F), cy - 2, wingColor);
            line(g, cx + side * 4, cy + 3, cx + side * Math.round(radius * 0.40F), cy + wingY, whiteColor);
            line(g, cx + side * Math.round(radius * 0.40F), cy + wingY, cx + side * Math.round(radius * 0.28F), cy + 3, whiteColor);
        }
        diamond(g, cx, cy, Math.max(3, radius / 10), Math.max(8, radius / 3), whiteColor);
        // A dark 3 px bar is filled first, and a 1 px cyan line is drawn inside it, giving the
        // cyan line a dark outline.
        g.m_280509_(cx - 1, cy - Math.max(4, radius / 6), cx + 2, cy + Math.max(4, radius / 6), argb(INK, alpha * coreEntry * 0.88F));
        g.m_280509_(cx, cy - Math.max(3, radius / 8), cx + 1, cy + Math.max(3, radius / 8), argb(CYAN, alpha * coreEntry));
    }

    private static void drawSacrifice(
            GuiGraphics g,
            int cx,
            int cy,
            int radius,
            float charge,
            int ticks,
            float pulse,
            float alpha,
            float outerEntry,
            float coreEntry
    ) {
        if (alpha <= 0.001F) {
            return;
        }
        float rotation = -ticks * 0.0019F;
        int glowRadius = radius + 3 + Math.round(pulse * 2.0F);
        // reverse makes the sacrifice gauge fill counterclockwise while salvation fills clockwise.
        segmentedProgress(g, cx, cy, glowRadius, charge, RED, alpha * 0.95F, rotation - 0.25F, true);

        int ringRadius = Math.round(radius * (0.76F + 0.24F * outerEntry));
        // One continuous full-turn ring, in contrast to the salvation halo's four gaps.
        arc(g, cx, cy, ringRadius, ringRadius, argb(DEEP_RED, alpha * 0.88F), 64, rotation, rotation + 1.0F);

        int coreRadius = Math.max(9, Math.round(radius * 0.42F));
        // The dark disc is drawn before the diamond and strokes, so it serves as their backing.
        disc(g, cx, cy, coreRadius, argb(INK, alpha * coreEntry * 0.92F));
        diamond(g, cx, cy, Math.max(3, radius / 10), Math.max(10, radius / 3), argb(DEEP_RED, alpha * coreEntry));
        line(g, cx, cy - Math.max(9, radius / 3), cx, cy + Math.max(9, radius / 3), argb(RED, alpha * coreEntry));
        line(g, cx + 1, cy - Math.max(6, radius / 4), cx + 1, cy + Math.max(6, radius / 4), argb(PALE, alpha * coreEntry * 0.52F));
        int cut = Math.max(5, radius / 5);
        line(g, cx - cut, cy - cut, cx + cut, cy + cut, argb(RED, alpha * coreEntry * 0.72F));
    }

    // Ring of 12 arc segments; lit segments follow the charge, the rest stay dim gray.
    private static void segmentedProgress(
            GuiGraphics g,
            int cx,
            int cy,
            int radius,
            float charge,
            int accent,
            float alpha,
            float start,
            boolean reverse
    ) {
        // Example: charge 0.54 gives lit 6.48, so segments 0-5 are fully lit, segment 6 is at 0.48
        // strength (alpha factor 0.73), and segments 7-11 are gray.
        float lit = Mth.m_14036_(charge, 0.0F, 1.0F) * 12.0F;
        for (int segment = 0; segment < 12; segment++) {
            float segmentStart = segment / 12.0F;
            float local = Mth.m_14036_(lit - segment, 0.0F, 1.0F);
            int color = local > 0.001F ? argb(accent, alpha * (0.48F + local * 0.52F)) : argb(GRAY, alpha * 0.27F);
            float from = reverse ? start - segmentStart : start + segmentStart;
            // Segments span 0.058 to 0.071 turn out of a 1/12 (about 0.083) spacing, so a gap
            // stays visible even when a segment is fully lit.
            float to = reverse ? from - (0.058F + local * 0.013F) : from + (0.058F + local * 0.013F);
            arc(g, cx, cy, radius, radius, color, 72, from, to);
        }
    }

    private static void brokenRelease(
            GuiGraphics g,
            int cx,
            int cy,
            int radius,
            int accent,
            float progress,
            float alpha,
            boolean inward
    ) {
        if (progress <= 0.001F || alpha <= 0.001F) {
            return;
        }
        // Stays fully opaque until progress 0.54, then eases to zero at progress 1.
        float fade = 1.0F - smooth(Mth.m_14036_((progress - 0.54F) / 0.46F, 0.0F, 1.0F));
        // At radius 40 and progress 1 the broken ring expands to 40 + 25 = 65.
        int releaseRadius = radius + Math.round(progress * radius * 0.62F);
        for (int segment = 0; segment < 8; segment++) {
            float start = segment / 8.0F + 0.018F;
            arc(g, cx, cy, releaseRadius, releaseRadius, argb(accent, alpha * fade * 0.75F), 48, start, start + 0.055F);
            // Inward shifts the spokes by half a segment (1/16 turn), so they fall between the arc
            // pieces.
            double angle = (segment / 8.0 + (inward ? 0.0625 : 0.0)) * Math.PI * 2.0;
            int inner = radius + Math.round(progress * radius * 0.18F);
            // segment % 3 cycles spoke lengths through 0.36, 0.44 and 0.52 of the radius.
            int outer = radius + Math.round(progress * radius * (0.36F + segment % 3 * 0.08F));
            line(g, cx + (int)(Math.cos(angle) * inner), cy + (int)(Math.sin(angle) * inner), cx + (int)(Math.cos(angle) * outer), cy + (int)(Math.sin(angle) * outer), argb(accent, alpha * fade));
        }
    }

    static int choiceCenterX(int width, boolean right, float ownCharge, float otherCharge) {
        // The height argument is Integer.MAX_VALUE, so the radius depends on width alone; the
        // centre X matches drawAt only when width is the short side.
        int radius = choiceRadius(width, Integer.MAX_VALUE);
        // Example: width 427 gives radius 44 and round(85.4) = 85, clamped into 60..141, so base
        // is 85; the right emblem then sits at 342.
        int base = Mth.m_14045_(Math.round(width * 0.20F), radius + 16, Math.max(radius + 16, width / 2 - radius - 28));
        return right ? width - base : base;
    }

    // Pseudo-random jitter from two mixed sine waves, scaled by charge.
    private static int chargeShake(int ticks, float charge, float phase, float maximum) {
        if (charge <= 0.01F) {
            return 0;
        }
        float strength = smooth(charge);
        // The wave weights sum to 1, so the offset never exceeds maximum times the eased charge.
        double wave = Math.sin(ticks * 1.73 + phase) * 0.62 + Math.sin(ticks * 2.91 + phase * 1.37) * 0.38;
        return Math.round((float)wave * maximum * strength);
    }

    static int choiceCenterY(int height) {
        return height / 2;
    }

    static int choiceRadius(int width, int height) {
        int shortSide = Math.min(width, height);
        // Example: a 427x240 area gives 240 / 7 = 34, which is within 24..44.
        return Mth.m_14045_(shortSide / 7, 24, 44);
    }

    private static void disc(GuiGraphics g, int cx, int cy, int radius, int color) {
        for (int y = -radius; y <= radius; y++) {
            // Half-width of the scanline from the circle equation; the fill's right edge is
            // exclusive, hence the +1 on the next line.
            int x = (int)Math.sqrt(Math.max(0, radius * radius - y * y));
            g.m_280509_(cx - x, cy + y, cx + x + 1, cy + y + 1, color);
        }
    }

    // Angles are in turns (1.0 = full circle).
    private static void arc(GuiGraphics g, int cx, int cy, int rx, int ry, int color, int points, float from, float to) {
        int lastX = cx + (int)(Math.cos(from * Math.PI * 2.0) * rx);
        int lastY = cy + (int)(Math.sin(from * Math.PI * 2.0) * ry);
        // Example: 48 points over a 0.18-turn span give round(8.64) = 9 chords; at least 2 chords
        // are always drawn.
        int segments = Math.max(2, Math.round(points * Math.abs(to - from)));
        for (int i = 1; i <= segments; i++) {
            double angle = (from + (to - from) * i / segments) * Math.PI * 2.0;
            // The int cast truncates toward zero, so points can shift by one pixel toward the
            // centre.
            int x = cx + (int)(Math.cos(angle) * rx);
            int y = cy + (int)(Math.sin(angle) * ry);
            line(g, lastX, lastY, x, y, color);
            lastX = x;
            lastY = y;
        }
    }

    private static void diamond(GuiGraphics g, int cx, int cy, int rx, int ry, int color) {
        line(g, cx, cy - ry, cx + rx, cy, color);
        line(g, cx + rx, cy, cx, cy + ry, color);
        line(g, cx, cy + ry, cx - rx, cy, color);
        line(g, cx - rx, cy, cx, cy - ry, color);
    }

    // Pixel-by-pixel line using one-pixel fills.
    private static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        // One pixel per step along the longer axis, with steps + 1 pixels in total, so there are
        // no gaps.
        int steps = Math.max(dx, dy);
        // Zero length would divide by zero in the loop, so a single pixel is plotted instead.
        if (steps == 0) {
            g.m_280509_(x0, y0, x0 + 1, y0 + 1, color);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            int x = Math.round(Mth.m_14179_(i / (float)steps, x0, x1));
            int y = Math.round(Mth.m_14179_(i / (float)steps, y0, y1));
            g.m_280509_(x, y, x + 1, y + 1, color);
        }
    }

    private static float smooth(float value) {
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        // Smoothstep: clamps first, then eases, so 0.25 becomes 0.15625 and 0.5 stays 0.5.
        return value * value * (3.0F - 2.0F * value);
    }

    private static int argb(int rgb, float alpha) {
        // Example: alpha 0.5 becomes round(127.5) = 128, giving 0x80 in the top byte; any incoming
        // alpha bits in rgb are dropped.
        return Mth.m_14045_(Math.round(alpha * 255.0F), 0, 255) << 24 | (rgb & 0x00FFFFFF);
    }
}
