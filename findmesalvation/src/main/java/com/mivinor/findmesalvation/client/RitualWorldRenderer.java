/*
 * Draws the client-side ritual effects into the world once per frame at the after-particles stage.
 * It reads the active effects from ClientRitualState and, while an effect is in its START phase,
 * the charge level and chosen side from RitualJudgmentHud. Each frame runs two passes, first
 * effects outside fluid and then those flagged inFluid. Each pass batches all its effects into
 * four quad buffers drawn in a fixed order: near-black shell spheres with normal alpha blending,
 * then additive textured glow and seal quads on the ground, then additive lines, rings and
 * diamonds. An effect's phase and progress (age plus partial tick over duration) decide which
 * shapes appear, how they scale, fade and change color, and a per-target timing map kept across
 * frames measures render cost early in START.
 */
package com.mivinor.findmesalvation.client;

import com.mivinor.findmesalvation.FindMeSalvationMod;
import com.mivinor.findmesalvation.common.RitualChoice;
import com.mivinor.findmesalvation.common.RitualVisualPhase;
import com.mivinor.findmesalvation.common.SalvationStorageStyle;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Static-only helper; the private constructor prevents instances. Colors here carry RGB only, and
 * every draw helper takes alpha separately and clamps it per vertex, so the same Color constant
 * serves at any opacity.
 */
final class RitualWorldRenderer {
    private static final double TWO_PI = Math.PI * 2.0D;
    /**
     * The pale and contract colors are the bright line colors; they are drawn with additive
     * blending in renderPass, so overlapping strokes in these colors brighten toward white.
     */
    private static final Color CYAN = new Color(0.12F, 0.78F, 1.00F);
    private static final Color PALE_CYAN = new Color(0.70F, 0.96F, 1.00F);
    private static final Color CONTRACT_CYAN = new Color(0.086F, 0.710F, 0.875F);
    private static final Color CONTRACT_WHITE = new Color(0.780F, 0.960F, 1.000F);
    private static final Color CRIMSON = new Color(1.00F, 0.08F, 0.16F);
    private static final Color ABYSS = new Color(0.48F, 0.04F, 0.70F);
    private static final Color RITUAL_WHITE = new Color(0.94F, 0.97F, 1.00F);
    private static final Color SALVATION_BLUE = new Color(0.08F, 0.48F, 1.00F);
    private static final Color SACRIFICE_RED = new Color(1.00F, 0.035F, 0.075F);
    /**
     * The three shell colors are almost black because the shell pass uses the default alpha blend:
     * the sphere dims the scene behind it instead of adding light, which an additive pass could
     * not do with such dark colors.
     */
    private static final Color SHELL_BLACK = new Color(0.002F, 0.003F, 0.006F);
    private static final Color SHELL_BLUE = new Color(0.008F, 0.028F, 0.080F);
    private static final Color SHELL_RED = new Color(0.070F, 0.004F, 0.012F);
    /**
     * Both textures are bound one at a time in renderTexturedEffects, each with its own buffer,
     * because a single batch is drawn with one texture.
     */
    private static final ResourceLocation RITUAL_SEAL_TEXTURE = new ResourceLocation("findme_salvation", "textures/effect/ritual_seal.png");
    private static final ResourceLocation RITUAL_GLOW_TEXTURE = new ResourceLocation("findme_salvation", "textures/effect/ritual_glow.png");

    /**
     * 8 latitude bands by 16 longitude slices gives 128 shell quads per sphere, 512 vertices.
     */
    private static final int SPHERE_LATITUDES = 8;
    private static final int SPHERE_LONGITUDES = 16;
    /**
     * Arrays are one larger in each direction so a cell's far corners at latitude + 1 and
     * longitude + 1 exist for the last band and slice; column 16 lies at an angle of 2π, the same
     * place as column 0, which closes the seam.
     */
    private static final double[][] SPHERE_X = new double[SPHERE_LATITUDES + 1][SPHERE_LONGITUDES + 1];
    private static final double[][] SPHERE_Y = new double[SPHERE_LATITUDES + 1][SPHERE_LONGITUDES + 1];
    private static final double[][] SPHERE_Z = new double[SPHERE_LATITUDES + 1][SPHERE_LONGITUDES + 1];
    // Unit sphere grid, precomputed once for the solid shell quads.
    static {
        for (int latitude = 0; latitude <= SPHERE_LATITUDES; latitude++) {
            // Latitude runs from -π/2 at index 0 to +π/2 at index 8 in steps of π/8 (22.5
            // degrees); at both poles cos(lat) is 0, so every longitude collapses to one point and
            // the polar cells come out as triangles.
            double lat = -Math.PI * 0.5D + Math.PI * latitude / SPHERE_LATITUDES;
            double horizontal = Math.cos(lat);
            for (int longitude = 0; longitude <= SPHERE_LONGITUDES; longitude++) {
                // Longitude steps by 2π/16 (22.5 degrees); X and Z are scaled by the ring's
                // horizontal size while Y depends on latitude alone, so solidSphere can stretch Y
                // separately to make an ellipsoid.
                double lon = TWO_PI * longitude / SPHERE_LONGITUDES;
                SPHERE_X[latitude][longitude] = Math.cos(lon) * horizontal;
                SPHERE_Y[latitude][longitude] = Math.sin(lat);
                SPHERE_Z[latitude][longitude] = Math.sin(lon) * horizontal;
            }
        }
    }

    /**
     * Keyed by effect target UUID; entries appear for START effects aged up to 20 and are dropped
     * in recordStartRenderTiming on the first frame their target no longer has such an effect, so
     * a later START for the same target counts from zero again.
     */
    private static final Map<UUID, StartRenderTiming> START_RENDER_TIMINGS = new HashMap<>();

    private RitualWorldRenderer() {
    }

    /**
     * Requests both effect textures through the client's texture handling ahead of time, the same
     * two that renderTexturedEffects binds every pass.
     */
    static void prewarmTextures() {
        Minecraft.m_91087_().m_91097_().m_118506_(RITUAL_GLOW_TEXTURE);
        Minecraft.m_91087_().m_91097_().m_118506_(RITUAL_SEAL_TEXTURE);
    }

    /**
     * Entry point for the level render event. It leaves render state untouched and records no
     * timing when the stage is not AFTER_PARTICLES or no effect is active.
     */
    static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ClientRitualState.effects().isEmpty()) {
            return;
        }
        // The measured time covers the whole method, including state changes and both passes, and
        // is shared by every tracked START effect rather than split per effect.
        long startedAt = System.nanoTime();

        PoseStack pose = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 cameraPos = camera.m_90583_();
        // The pose is pushed and shifted by the negated camera position so every helper can write
        // vertices in absolute world coordinates; the pop near the end must stay paired with this
        // push or the caller's pose stack is left shifted.
        pose.m_85836_();
        pose.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        // Taken after the translation, so this one matrix carries the camera offset into every
        // vertex written by both passes.
        Matrix4f matrix = pose.m_85850_().m_252922_();

        // Culling is off because shells, ring strips and line quads are seen from both sides, and
        // depth writes are off so translucent layers drawn later are not hidden by earlier ones
        // while still being tested against solid world geometry.
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // Position-color shader for the shell and line buffers; renderTexturedEffects swaps to a
        // textured shader partway through each pass, and renderPass switches back itself.
        com.mojang.blaze3d.systems.RenderSystem.setShader(GameRenderer::m_172811_);
        float partial = event.getPartialTick();
        // Effects outside fluid are drawn first and fluid effects second, each pass running the
        // full dark, textured and bright order for its own subset; both passes enable the depth
        // test.
        renderPass(matrix, cameraPos, partial, false, true);
        renderPass(matrix, cameraPos, partial, true, true);

        // Puts back the usual world-render state (depth test, default blend, depth writes,
        // culling, blending off, white shader color) so later stages are unaffected by the
        // additive setup.
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        pose.m_85849_();
        // Recorded after the pop, so the sample also includes the state restore.
        recordStartRenderTiming(System.nanoTime() - startedAt);
    }

    /**
     * Draws one subset of effects in three layers: dark shells with the default blend, textured
     * ground quads, then bright geometry, the last two with additive blending. Its early return
     * skips a subset with no effects, so no empty buffer is begun or uploaded.
     */
    private static void renderPass(Matrix4f matrix, Vec3 cameraPos, float partial,
                                   boolean fluidEffects, boolean depthTest) {
        boolean present = ClientRitualState.effects().stream().anyMatch(effect -> effect.inFluid == fluidEffects);
        if (!present) {
            return;
        }
        // With depthTest true effects are hidden behind terrain; false would draw them through it.
        if (depthTest) {
            com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        } else {
            com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
        }
        // The default blend is what lets the near-black shell darken the scene; under the additive
        // function set below, a color close to zero would add almost nothing.
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        // All shell quads of the pass share one buffer and one draw, begun here and ended after
        // the loop; the buffer must be ended before the Tesselator's builder is begun again for
        // the next layer.
        BufferBuilder darkBuffer = Tesselator.m_85913_().m_85915_();
        darkBuffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (ClientRitualState.Effect effect : ClientRitualState.effects()) {
            if (effect.inFluid != fluidEffects) {
                continue;
            }
            renderDarkEffect(darkBuffer, matrix, cameraPos, effect, partial);
        }
        BufferUploader.m_231202_(darkBuffer.m_231175_());

        // Additive blending, source scaled by alpha and added to the destination: a fully
        // transparent stroke adds nothing and overlapping strokes sum their light.
        com.mojang.blaze3d.systems.RenderSystem.blendFunc(
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE);
        // The textured layer leaves its own shader bound, so the position-color shader has to be
        // set again before the bright buffer is drawn.
        renderTexturedEffects(matrix, cameraPos, partial, fluidEffects);
        com.mojang.blaze3d.systems.RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (ClientRitualState.Effect effect : ClientRitualState.effects()) {
            if (effect.inFluid != fluidEffects) {
                continue;
            }
            // Bright geometry for every effect of the pass goes into this single buffer, so all
            // lines, rings and diamonds of the pass are drawn in one call.
            renderEffect(buffer, matrix, cameraPos, effect, partial);
        }
        BufferUploader.m_231202_(buffer.m_231175_());
        // Blend function reset so the next pass, or the restore in render, starts from the
        // default.
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
    }

    /**
     * Draws the two textured ground quads, glow first and seal second, each in its own buffer with
     * its own bound texture. Runs under the additive blend that renderPass set, so the seal adds
     * onto the glow beneath it.
     */
    private static void renderTexturedEffects(Matrix4f matrix, Vec3 camera, float partial, boolean fluidEffects) {
        com.mojang.blaze3d.systems.RenderSystem.setShader(GameRenderer::m_172814_);
        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, RITUAL_GLOW_TEXTURE);
        BufferBuilder glowBuffer = Tesselator.m_85913_().m_85915_();
        // This vertex format adds texture coordinates, matching texturedVertex, which writes UVs
        // after color.
        glowBuffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        for (ClientRitualState.Effect effect : ClientRitualState.effects()) {
            if (effect.inFluid != fluidEffects) {
                continue;
            }
            renderRitualGlow(glowBuffer, matrix, effect, partial);
        }
        BufferUploader.m_231202_(glowBuffer.m_231175_());

        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, RITUAL_SEAL_TEXTURE);
        BufferBuilder sealBuffer = Tesselator.m_85913_().m_85915_();
        sealBuffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        for (ClientRitualState.Effect effect : ClientRitualState.effects()) {
            if (effect.inFluid != fluidEffects) {
                continue;
            }
            renderRitualSeal(sealBuffer, matrix, effect, partial);
        }
        BufferUploader.m_231202_(sealBuffer.m_231175_());
    }

    /**
     * Writes one shell, solid or broken into fragments, for an effect into the shared dark buffer.
     * Age includes the partial tick so motion stays smooth between ticks; progress is age over
     * duration clamped to 0..1, e.g. age 30 with partial 0.5 and duration 61 gives 0.5.
     */
    private static void renderDarkEffect(BufferBuilder buffer, Matrix4f matrix, Vec3 camera,
                                         ClientRitualState.Effect effect, float partial) {
        float age = effect.age + partial;
        float progress = Mth.m_14036_(age / effect.duration, 0.0F, 1.0F);
        Vec3 center = effect.center;
        // The shell is 1.45 times the effect radius, the same radius the bright layer uses for its
        // fractures and anchor rings, so cracks line up with the dark surface.
        double radius = shellRadius(effect);
        if (effect.phase == RitualVisualPhase.START) {
            // During START the shell's pulse, proportions and tint follow the smoothed charge for
            // this target; the other phases ignore the charge.
            float charge = smooth(RitualJudgmentHud.chargeFor(effect.targetUuid));
            float entrance = smooth(Mth.m_14036_(age / 10.0F, 0.0F, 1.0F));
            RitualChoice choice = RitualJudgmentHud.chargingChoiceFor(effect.targetUuid);
            // A full SACRIFICE charge pulses faster and deeper than SALVATION: with charge 1,
            // speed 0.345 and depth 0.047 against 0.205 and 0.034; at charge 0 both are 0.085 and
            // 0.012, about a 1.2 percent swell.
            double pulseSpeed = 0.085D + charge * (choice == RitualChoice.SACRIFICE ? 0.26D : 0.12D);
            double pulseDepth = 0.012D + charge * (choice == RitualChoice.SACRIFICE ? 0.035D : 0.022D);
            double pulse = 1.0D + Math.sin(age * pulseSpeed) * pulseDepth;
            // SACRIFICE squeezes the shell at full charge to 0.925 wide and 0.955 tall, while
            // SALVATION stretches it to 1.018 wide and 1.035 tall, the latter slightly taller than
            // wide.
            double horizontalScale = choice == RitualChoice.SACRIFICE
                    ? 1.0D - charge * 0.075D
                    : 1.0D + charge * 0.018D;
            double verticalScale = choice == RitualChoice.SACRIFICE
                    ? 1.0D - charge * 0.045D
                    : 1.0D + charge * 0.035D;
            // With no choice being charged, or any other choice value, the shell stays plain
            // black; otherwise it moves toward dark blue or dark red as charge rises.
            Color shellColor = choice == RitualChoice.SALVATION ? mix(SHELL_BLACK, SHELL_BLUE, charge)
                    : choice == RitualChoice.SACRIFICE ? mix(SHELL_BLACK, SHELL_RED, charge) : SHELL_BLACK;
            // Entrance ramps over the first 10 ticks and drives both size and alpha: at age 5 the
            // ramp is 0.5, smoothstep keeps 0.5, so the shell is at 0.59 of its size and half
            // opaque.
            double entranceScale = Mth.m_14139_(entrance, 0.18D, 1.0D);
            solidSphere(buffer, matrix, center, radius * pulse * horizontalScale * entranceScale,
                    radius * pulse * verticalScale * entranceScale, shellColor, entrance);
            return;
        }
        if (effect.phase == RitualVisualPhase.SALVATION) {
            // Salvation starts its fracture clock partway in, at outcomeColorStart times 0.21, and
            // the shell only begins to break once that clock passes 0.22, fully broken at 0.72.
            float visualProgress = continuedOutcomeProgress(effect, progress, 0.210F);
            float fracture = smooth(Mth.m_14036_((visualProgress - 0.22F) / 0.50F, 0.0F, 1.0F));
            fragmentedSphere(buffer, matrix, center, radius, fracture, false, 0.96F);
            return;
        }
        if (effect.phase == RitualVisualPhase.SACRIFICE) {
            // Sacrifice uses a lead of 0.19 and a shorter window, breaking from 0.20 to 0.54, so
            // its shell bursts sooner and faster than salvation's.
            float visualProgress = continuedOutcomeProgress(effect, progress, 0.190F);
            float explosion = smooth(Mth.m_14036_((visualProgress - 0.20F) / 0.34F, 0.0F, 1.0F));
            fragmentedSphere(buffer, matrix, center, radius, explosion, true, 0.97F);
            return;
        }
        // CANCEL and FAILED fall through to here: the shell keeps its full size and fades from
        // 0.92 opacity to zero over the whole duration, e.g. half opacity of 0.92 at progress 0.5.
        float fade = 1.0F - smooth(progress);
        solidSphere(buffer, matrix, center, radius, radius, SHELL_BLACK, fade * 0.92F);
    }

    /**
     * Adds the bright geometry of one effect to the pass's additive buffer. The common opacity is
     * an opening ramp (START only, over 10 ticks) times an end fade that depends on phase; effects
     * whose opacity is at or below 0.001 write nothing.
     */
    private static void renderEffect(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, ClientRitualState.Effect effect, float partial) {
        float age = effect.age + partial;
        float progress = Mth.m_14036_(age / effect.duration, 0.0F, 1.0F);
        float open = effect.phase == RitualVisualPhase.START ? smooth(Mth.m_14036_(age / 10.0F, 0.0F, 1.0F)) : 1.0F;
        // SALVATION and SACRIFICE fade only in the last 12 percent of the duration, CANCEL and
        // FAILED from 58 percent onward; e.g. SALVATION at progress 0.94 gives (0.06 / 0.12) =
        // 0.5, smoothstep 0.5, so end fade 0.5.
        float endFade = effect.phase == RitualVisualPhase.START ? 1.0F
                : effect.phase == RitualVisualPhase.SALVATION || effect.phase == RitualVisualPhase.SACRIFICE
                ? 1.0F - smooth(Mth.m_14036_((progress - 0.88F) / 0.12F, 0.0F, 1.0F))
                : 1.0F - smooth(Mth.m_14036_((progress - 0.58F) / 0.42F, 0.0F, 1.0F));
        float alpha = open * endFade;
        if (alpha <= 0.001F) {
            return;
        }
        // Charge and choice are read only for START; other phases get 0 and null here.
        float judgmentCharge = effect.phase == RitualVisualPhase.START
                ? smooth(RitualJudgmentHud.chargeFor(effect.targetUuid)) : 0.0F;
        RitualChoice chargingChoice = effect.phase == RitualVisualPhase.START
                ? RitualJudgmentHud.chargingChoiceFor(effect.targetUuid) : null;

        Vec3 center = effect.center;
        double shellRadius = shellRadius(effect);
        Color outcome = effect.phase == RitualVisualPhase.SALVATION ? SALVATION_BLUE
                : effect.phase == RitualVisualPhase.SACRIFICE ? SACRIFICE_RED : RITUAL_WHITE;
        // In START the color follows the charge; in an outcome phase it eases from
        // outcomeColorStart up to 1 over the first 36 percent, e.g. at progress 0.18 the eased
        // value is 0.5, so a start of 0.6 gives 0.8; any other phase stays white.
        float colorProgress = effect.phase == RitualVisualPhase.START ? judgmentCharge
                : effect.phase == RitualVisualPhase.SALVATION || effect.phase == RitualVisualPhase.SACRIFICE
                ? Mth.m_14179_(smooth(Mth.m_14036_(progress / 0.36F, 0.0F, 1.0F)), effect.outcomeColorStart, 1.0F)
                : 0.0F;
        // While charging, the tint follows the side being charged rather than the phase's own
        // outcome color, which for START would be white.
        if (effect.phase == RitualVisualPhase.START && chargingChoice == RitualChoice.SALVATION) {
            outcome = SALVATION_BLUE;
        }
        if (effect.phase == RitualVisualPhase.START && chargingChoice == RitualChoice.SACRIFICE) {
            outcome = SACRIFICE_RED;
        }
        // Keep this color logic in step with ritualPlaneColor, which repeats it for the textured
        // ground quads.
        Color circleColor = mix(RITUAL_WHITE, outcome, colorProgress);

        // Drawn for any phase whose effect is suspended, before the phase branches, so the anchor
        // rings stay visible through the outcome visuals too.
        if (effect.suspended) {
            renderSuspendedAnchor(buffer, matrix, camera, center, shellRadius, age, circleColor, alpha, judgmentCharge);
        }
        if (effect.phase == RitualVisualPhase.SALVATION) {
            // Same continued clock as the dark shell in renderDarkEffect, so the bright cracks and
            // the breaking fragments move in step.
            float outcomeProgress = continuedOutcomeProgress(effect, progress, 0.210F);
            // For these outcome phases the lattice, seals, circles and sigils further down are
            // never drawn: the return ends the method after cracks and the phase's own finale.
            renderShellFracture(buffer, matrix, camera, center, shellRadius, age, outcomeProgress, SALVATION_BLUE, false, alpha);
            salvationConvergence(buffer, matrix, camera, center, shellRadius, shellRadius, age, outcomeProgress, alpha);
            return;
        }
        if (effect.phase == RitualVisualPhase.SACRIFICE) {
            float outcomeProgress = continuedOutcomeProgress(effect, progress, 0.190F);
            renderShellFracture(buffer, matrix, camera, center, shellRadius, age, outcomeProgress, SACRIFICE_RED, true, alpha);
            sacrificeFracture(buffer, matrix, camera, center, shellRadius, shellRadius, age, outcomeProgress, alpha);
            return;
        }
        // START with a choice draws only partial cracks: progress is the charge times 0.21 or
        // 0.19, the same factors the outcome phases use as their lead. At full charge salvation's
        // cracks reach about 56 percent, sacrifice's about 96 percent, and neither reaches its
        // streak stage, which starts at 0.22 or 0.20.
        if (effect.phase == RitualVisualPhase.START) {
            if (chargingChoice == RitualChoice.SALVATION) {
                renderShellFracture(buffer, matrix, camera, center, shellRadius, age, judgmentCharge * 0.21F,
                        SALVATION_BLUE, false, alpha);
            } else if (chargingChoice == RitualChoice.SACRIFICE) {
                renderShellFracture(buffer, matrix, camera, center, shellRadius, age, judgmentCharge * 0.19F,
                        SACRIFICE_RED, true, alpha);
            }
            return;
        }

        // Only CANCEL and FAILED reach this point, since START and both outcome phases return
        // above.
        double horizontalRadius = shellRadius;
        double verticalRadius = shellRadius;
        // CANCEL keeps scale 1; FAILED grows the whole figure up to 1.34 times its size over the
        // duration.
        double phaseScale = phaseScale(effect.phase, progress);
        horizontalRadius *= phaseScale;
        verticalRadius *= phaseScale;
        Color primary = primary(effect.phase);
        Color accent = accent(effect.phase);
        if (chargingChoice == RitualChoice.SALVATION) {
            primary = mix(primary, CONTRACT_CYAN, judgmentCharge);
            accent = mix(accent, CONTRACT_WHITE, judgmentCharge);
        } else if (chargingChoice == RitualChoice.SACRIFICE) {
            primary = mix(primary, CRIMSON, judgmentCharge);
            accent = mix(accent, ABYSS, judgmentCharge);
        }
        float chargedAge = age * (1.0F + judgmentCharge * 1.35F);

        // The last argument turns on gaps in the lattice lines; of the phases that reach here only
        // FAILED gets the broken lattice.
        sphereLattice(buffer, matrix, camera, center, horizontalRadius, verticalRadius, chargedAge, primary, accent, alpha,
                effect.phase == RitualVisualPhase.SACRIFICE || effect.phase == RitualVisualPhase.FAILED);
        orbitalSeals(buffer, matrix, camera, center, horizontalRadius, verticalRadius, chargedAge, primary, accent, alpha);
        // The polar circles sit on the ground plane at circleY, lifted by 0.035 so they stay above
        // the textured seal at 0.026 and glow at 0.018.
        polarMagicCircles(buffer, matrix, camera, center, effect.circleY + 0.035D, horizontalRadius, verticalRadius, chargedAge, primary, accent, alpha);
        orbitingSigils(buffer, matrix, camera, center, horizontalRadius, verticalRadius, chargedAge, accent, alpha);
        if (chargingChoice != null && judgmentCharge > 0.001F) {
            judgmentChargeSigils(buffer, matrix, camera, center, effect.circleY + 0.042D,
                    horizontalRadius, verticalRadius, chargedAge, chargingChoice, judgmentCharge, alpha);
        }

        // FAILED also throws sacrifice-style shards from the scaled figure, timed by raw progress
        // rather than a continued clock.
        if (effect.phase == RitualVisualPhase.FAILED) {
            sacrificeFracture(buffer, matrix, camera, center, horizontalRadius, verticalRadius, age, progress, alpha);
        }
    }

    /**
     * Writes a large breathing glow quad on the ground under an effect into the glow buffer, using
     * the shared plane opacity and color. The half-size is 2.18 times the effect radius, 2.36 at
     * full charge, e.g. radius 3 gives a quad 13.08 blocks across before breathing.
     */
    private static void renderRitualGlow(BufferBuilder buffer, Matrix4f matrix,
                                         ClientRitualState.Effect effect, float partial) {
        float alpha = ritualPlaneAlpha(effect, partial);
        if (alpha <= 0.001F) {
            return;
        }
        float age = effect.age + partial;
        float charge = effect.phase == RitualVisualPhase.START
                ? smooth(RitualJudgmentHud.chargeFor(effect.targetUuid)) : 0.0F;
        Color color = ritualPlaneColor(effect, partial);
        double radius = effect.radius * (2.18D + charge * 0.18D);
        // Breathing scales the quad between 0.905 and 0.975 at charge 0 and swings faster and
        // wider as charge rises, up to 0.885 to 0.995 at charge 1.
        float breathe = 0.94F + (float) Math.sin(age * (0.055F + charge * 0.035F)) * (0.035F + charge * 0.025F);
        // Lifted 0.018 above circleY, just below the seal quad at 0.026, so the two planes do not
        // share a height.
        texturedGroundQuad(buffer, matrix, new Vec3(effect.center.f_82479_,
                effect.circleY + 0.018D, effect.center.f_82481_), radius * breathe, 0.0D, color,
                alpha * (effect.inFluid ? 0.26F : 0.34F));
    }

    /**
     * Writes the slowly rotating seal quad, smaller than the glow (1.70 times the effect radius as
     * half-size) and more opaque, into the seal buffer.
     */
    private static void renderRitualSeal(BufferBuilder buffer, Matrix4f matrix,
                                         ClientRitualState.Effect effect, float partial) {
        float alpha = ritualPlaneAlpha(effect, partial);
        if (alpha <= 0.001F) {
            return;
        }
        float age = effect.age + partial;
        float charge = effect.phase == RitualVisualPhase.START
                ? smooth(RitualJudgmentHud.chargeFor(effect.targetUuid)) : 0.0F;
        Color color = ritualPlaneColor(effect, partial);
        Vec3 center = new Vec3(effect.center.f_82479_, effect.circleY + 0.026D, effect.center.f_82481_);
        double radius = effect.radius * (1.70D + charge * 0.08D);
        // Spin is in radians per tick of age: 0.004 at charge 0, about one turn every 1571 ticks,
        // and 0.010 at full charge, about one turn every 628 ticks.
        double spin = age * (0.004D + charge * 0.006D);
        texturedGroundQuad(buffer, matrix, center, radius, spin, color,
                alpha * (effect.inFluid ? 0.60F : 0.78F));
    }

    /**
     * Opacity shared by both textured quads. It differs from renderEffect's: the START opening
     * lasts 12 ticks instead of 10, and the end fade begins earlier, at 82 percent for the outcome
     * phases and 46 percent for the others, so the ground planes go before the line work does.
     */
    private static float ritualPlaneAlpha(ClientRitualState.Effect effect, float partial) {
        float age = effect.age + partial;
        float progress = Mth.m_14036_(age / effect.duration, 0.0F, 1.0F);
        float open = effect.phase == RitualVisualPhase.START
                ? smooth(Mth.m_14036_(age / 12.0F, 0.0F, 1.0F)) : 1.0F;
        float endFade = effect.phase == RitualVisualPhase.START ? 1.0F
                : effect.phase == RitualVisualPhase.SALVATION || effect.phase == RitualVisualPhase.SACRIFICE
                ? 1.0F - smooth(Mth.m_14036_((progress - 0.82F) / 0.18F, 0.0F, 1.0F))
                : 1.0F - smooth(Mth.m_14036_((progress - 0.46F) / 0.54F, 0.0F, 1.0F));
        return open * endFade;
    }

    /**
     * Same color rule as the circle color in renderEffect: white blended toward blue or red by the
     * charge in START, or by the eased outcome progress in SALVATION and SACRIFICE. Choice is null
     * outside START, so the two overrides below apply only while charging.
     */
    private static Color ritualPlaneColor(ClientRitualState.Effect effect, float partial) {
        float age = effect.age + partial;
        float progress = Mth.m_14036_(age / effect.duration, 0.0F, 1.0F);
        float charge = effect.phase == RitualVisualPhase.START
                ? smooth(RitualJudgmentHud.chargeFor(effect.targetUuid)) : 0.0F;
        RitualChoice choice = effect.phase == RitualVisualPhase.START
                ? RitualJudgmentHud.chargingChoiceFor(effect.targetUuid) : null;
        Color outcome = effect.phase == RitualVisualPhase.SALVATION ? SALVATION_BLUE
                : effect.phase == RitualVisualPhase.SACRIFICE ? SACRIFICE_RED : RITUAL_WHITE;
        if (choice == RitualChoice.SALVATION) {
            outcome = SALVATION_BLUE;
        }
        if (choice == RitualChoice.SACRIFICE) {
            outcome = SACRIFICE_RED;
        }
        float colorProgress = effect.phase == RitualVisualPhase.START ? charge
                : effect.phase == RitualVisualPhase.SALVATION || effect.phase == RitualVisualPhase.SACRIFICE
                ? Mth.m_14179_(smooth(Mth.m_14036_(progress / 0.36F, 0.0F, 1.0F)), effect.outcomeColorStart, 1.0F)
                : 0.0F;
        return mix(RITUAL_WHITE, outcome, colorProgress);
    }

    private static void salvationBaptism(BufferBuilder buffer, Matrix4f matrix, Vec3 camera,
                                         Vec3 center, double groundY, Vec3 ownerCenter,
                                         double radius, double verticalRadius, float age,
                                         float progress, float alpha,
                                         SalvationStorageStyle storageStyle) {
        Vec3 ground = new Vec3(center.f_82479_, groundY, center.f_82481_);
        Vec3 x = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 z = new Vec3(0.0D, 0.0D, 1.0D);
        float baptismFade = 1.0F - smooth(Mth.m_14036_((progress - 0.48F) / 0.22F, 0.0F, 1.0F));
        float baptismAlpha = alpha * baptismFade;

        for (int ring = 0; ring < 3; ring++) {
            double ringRadius = radius * (0.72D + ring * 0.28D);
            drawRing(buffer, matrix, camera, ground.m_82520_(0.0D, ring * 0.006D, 0.0D),
                    x.m_82490_(ringRadius), z.m_82490_(ringRadius), 96,
                    Math.max(0.014D, radius * (0.012D + ring * 0.002D)),
                    ring == 1 ? CONTRACT_WHITE : CONTRACT_CYAN, baptismAlpha * (0.88F - ring * 0.13F));
        }
        drawStar(buffer, matrix, camera, ground.m_82520_(0.0D, 0.016D, 0.0D), radius * 1.02D,
                age * 0.018D, 6, CONTRACT_WHITE, baptismAlpha * 0.82F);

        for (int scan = 0; scan < 3; scan++) {
            float scanProgress = Mth.m_14036_(progress * 2.15F - scan * 0.160F, 0.0F, 1.0F);
            double scanY = groundY + verticalRadius * (-0.92D + smooth(scanProgress) * 1.84D);
            double scanRadius = radius * (1.03D - scan * 0.12D);
            drawDashedRing(buffer, matrix, camera, new Vec3(center.f_82479_, scanY, center.f_82481_),
                    x.m_82490_(scanRadius), z.m_82490_(scanRadius), 72,
                    Math.max(0.012D, radius * 0.010D),
                    scan == 1 ? CONTRACT_WHITE : CONTRACT_CYAN,
                    baptismAlpha * (0.76F - scan * 0.10F), scan + Mth.m_14143_(age * 0.090F));
        }

        for (int strand = 0; strand < 10; strand++) {
            int strandIndex = strand;
            drawParametricArc(buffer, matrix, camera, 42, i -> {
                double t = i / 42.0D;
                double angle = TWO_PI * t * 1.25D + TWO_PI * strandIndex / 10.0D - age * 0.025D;
                double strandRadius = radius * (1.06D - t * 0.62D);
                return new Vec3(center.f_82479_ + Math.cos(angle) * strandRadius,
                        groundY + t * verticalRadius * 1.86D,
                        center.f_82481_ + Math.sin(angle) * strandRadius);
            }, Math.max(0.010D, radius * 0.008D), strand % 3 == 0 ? CONTRACT_WHITE : CONTRACT_CYAN,
                    baptismAlpha * 0.48F, false, 0);
        }

        float breakOut = smooth(Mth.m_14036_((progress - 0.08F) / 0.32F, 0.0F, 1.0F));
        for (int shard = 0; shard < 26; shard++) {
            double angle = TWO_PI * shard / 26.0D + Math.sin(shard * 7.31D) * 0.18D;
            double yFactor = -0.82D + (shard % 9) * 0.205D;
            double shell = Math.sqrt(Math.max(0.12D, 1.0D - yFactor * yFactor));
            Vec3 from = center.m_82520_(Math.cos(angle) * radius * shell,
                    yFactor * verticalRadius,
                    Math.sin(angle) * radius * shell);
            Vec3 to = from.m_82520_(Math.cos(angle) * radius * (0.16D + breakOut * 0.54D),
                    (0.10D + (shard % 4) * 0.07D) * verticalRadius * breakOut,
                    Math.sin(angle) * radius * (0.16D + breakOut * 0.54D));
            line(buffer, matrix, camera, from, to, Math.max(0.012D, radius * 0.010D),
                    shard % 4 == 0 ? CONTRACT_WHITE : CONTRACT_CYAN, baptismAlpha * 0.72F);
        }

        if (ownerCenter != null && ownerCenter.m_82556_() > 1.0E-6D) {
            float transfer = smooth(Mth.m_14036_((progress - 0.28F) / 0.34F, 0.0F, 1.0F));
            float transferAlpha = alpha * (1.0F - smooth(Mth.m_14036_((progress - 0.78F) / 0.18F, 0.0F, 1.0F)));
            soulTransfer(buffer, matrix, camera, center.m_82520_(0.0D, verticalRadius * 0.08D, 0.0D),
                    ownerCenter, radius, age, transfer, CONTRACT_CYAN, CONTRACT_WHITE, transferAlpha, false);
            covenantRecipientSeal(buffer, matrix, camera, ownerCenter, radius, age, progress, alpha);
        }

        float storageProgress = Mth.m_14036_((progress - 0.30F) / 0.70F, 0.0F, 1.0F);
        float storageAlpha = alpha * smooth(Mth.m_14036_((progress - 0.26F) / 0.14F, 0.0F, 1.0F));
        if (storageAlpha > 0.001F) {
            renderStorageStyle(buffer, matrix, camera, center, groundY, radius, verticalRadius,
                    age, storageProgress, storageAlpha, storageStyle);
        }
    }

    private static void abyssalCommunion(BufferBuilder buffer, Matrix4f matrix, Vec3 camera,
                                         Vec3 center, double groundY, Vec3 ownerCenter,
                                         double radius, double verticalRadius, float age,
                                         float progress, float alpha) {
        Vec3 ground = new Vec3(center.f_82479_, groundY, center.f_82481_);
        Vec3 x = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 z = new Vec3(0.0D, 0.0D, 1.0D);
        float close = smooth(Mth.m_14036_(progress / 0.28F, 0.0F, 1.0F));
        float collapse = 1.0F - smooth(Mth.m_14036_((progress - 0.55F) / 0.27F, 0.0F, 1.0F));
        double shellRadius = radius * (0.12D + close * 1.02D) * Math.max(0.08D, collapse);
        double shellVertical = verticalRadius * (0.12D + close * 1.02D) * Math.max(0.08D, collapse);

        drawDashedRing(buffer, matrix, camera, ground, x.m_82490_(radius * 1.42D), z.m_82490_(radius * 1.42D),
                72, Math.max(0.016D, radius * 0.014D), CRIMSON, alpha * 0.86F, Mth.m_14143_(-age * 0.110F));
        drawDashedRing(buffer, matrix, camera, ground.m_82520_(0.0D, 0.008D, 0.0D),
                x.m_82490_(radius * 1.13D), z.m_82490_(radius * 1.13D), 60,
                Math.max(0.013D, radius * 0.011D), ABYSS, alpha * 0.82F, Mth.m_14143_(age * 0.080F));
        drawStar(buffer, matrix, camera, ground.m_82520_(0.0D, 0.016D, 0.0D), radius * 1.08D,
                -age * 0.025D, 5, CRIMSON, alpha * 0.88F);

        Vec3[][] planes = {
                plane(Math.toRadians(18.0D), age * 0.032D),
                plane(Math.toRadians(64.0D), -age * 0.026D + 1.8D),
                plane(Math.toRadians(-52.0D), age * 0.020D + 4.1D)
        };
        for (int plane = 0; plane < planes.length; plane++) {
            drawRing(buffer, matrix, camera, center,
                    planes[plane][0].m_82490_(shellRadius * (1.08D + plane * 0.07D)),
                    planes[plane][1].m_82490_(shellVertical * (1.08D + plane * 0.07D)),
                    96, Math.max(0.016D, radius * 0.014D), plane == 1 ? ABYSS : CRIMSON,
                    alpha * (0.90F - plane * 0.13F));
        }

        for (int thorn = 0; thorn < 18; thorn++) {
            double angle = TWO_PI * thorn / 18.0D + age * 0.018D;
            double yFactor = -0.78D + (thorn % 7) * 0.260D;
            Vec3 radial = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            Vec3 inner = center.m_82549_(radial.m_82490_(shellRadius * 0.92D))
                    .m_82520_(0.0D, yFactor * shellVertical, 0.0D);
            Vec3 outer = inner.m_82549_(radial.m_82490_(radius * (0.24D + (thorn % 3) * 0.08D)))
                    .m_82520_(0.0D, Math.signum(yFactor) * verticalRadius * 0.12D, 0.0D);
            line(buffer, matrix, camera, inner, outer, Math.max(0.014D, radius * 0.012D),
                    thorn % 3 == 0 ? ABYSS : CRIMSON, alpha * 0.78F);
        }
        moteCloud(buffer, matrix, camera, center, Math.max(radius * 0.12D, shellRadius * 0.82D),
                Math.max(verticalRadius * 0.12D, shellVertical * 0.82D), age, ABYSS,
                alpha * 0.92F, true);

        if (ownerCenter != null && ownerCenter.m_82556_() > 1.0E-6D) {
            float transfer = smooth(Mth.m_14036_((progress - 0.36F) / 0.38F, 0.0F, 1.0F));
            float transferAlpha = alpha * smooth(Mth.m_14036_((progress - 0.31F) / 0.12F, 0.0F, 1.0F));
            soulTransfer(buffer, matrix, camera, center, ownerCenter, radius, age, transfer,
                    CRIMSON, ABYSS, transferAlpha, true);
            abyssalRecipientCrown(buffer, matrix, camera, ownerCenter, radius, age, progress, alpha);
        }
    }

    private static void soulTransfer(BufferBuilder buffer, Matrix4f matrix, Vec3 camera,
                                     Vec3 from, Vec3 to, double radius, float age,
                                     float progress, Color primary, Color accent,
                                     float alpha, boolean abyssal) {
        int segments = 30;
        Vec3 previous = from;
        double distance = from.m_82554_(to);
        Vec3 flat = new Vec3(to.f_82479_ - from.f_82479_, 0.0D, to.f_82481_ - from.f_82481_);
        Vec3 side = flat.m_82556_() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D)
                : new Vec3(-flat.f_82481_, 0.0D, flat.f_82479_).m_82541_();
        for (int segment = 1; segment <= segments; segment++) {
            double t = segment / (double) segments;
            Vec3 point = from.m_82490_(1.0D - t).m_82549_(to.m_82490_(t))
                    .m_82520_(0.0D, Math.sin(Math.PI * t) * Math.min(2.2D, distance * 0.24D), 0.0D)
                    .m_82549_(side.m_82490_(Math.sin(t * Math.PI * 2.0D + age * 0.050D) * radius * 0.070D));
            line(buffer, matrix, camera, previous, point, Math.max(0.014D, radius * 0.012D),
                    segment % 4 == 0 ? accent : primary, alpha * (0.48F + progress * 0.42F));
            previous = point;
        }
        double travel = Mth.m_14036_(progress, 0.0F, 1.0F);
        Vec3 soul = from.m_82490_(1.0D - travel).m_82549_(to.m_82490_(travel))
                .m_82520_(0.0D, Math.sin(Math.PI * travel) * Math.min(2.2D, distance * 0.24D), 0.0D)
                .m_82549_(side.m_82490_(Math.sin(travel * Math.PI * 2.0D + age * 0.050D) * radius * 0.070D));
        double coreSize = Math.max(0.11D, radius * (abyssal ? 0.18D : 0.14D)) * (1.0D - travel * 0.34D);
        billboardDiamond(buffer, matrix, camera, soul, coreSize, abyssal ? CRIMSON : CONTRACT_WHITE, alpha);
        Vec3[] soulPlane = billboardPlane(camera, soul);
        drawRing(buffer, matrix, camera, soul, soulPlane[0].m_82490_(coreSize * 1.70D),
                soulPlane[1].m_82490_(coreSize * 2.10D), 48, Math.max(0.012D, coreSize * 0.13D),
                accent, alpha * 0.82F);
    }

    private static void covenantRecipientSeal(BufferBuilder buffer, Matrix4f matrix, Vec3 camera,
                                              Vec3 ownerCenter, double radius, float age,
                                              float progress, float alpha) {
        float reveal = smooth(Mth.m_14036_((progress - 0.48F) / 0.18F, 0.0F, 1.0F));
        float fade = 1.0F - smooth(Mth.m_14036_((progress - 0.84F) / 0.14F, 0.0F, 1.0F));
        float sealAlpha = alpha * reveal * fade;
        if (sealAlpha <= 0.001F) {
            return;
        }
        double sealRadius = Math.max(0.48D, radius * 0.42D) * (0.82D + reveal * 0.18D);
        Vec3 feet = ownerCenter.m_82520_(0.0D, -1.05D, 0.0D);
        Vec3 x = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 z = new Vec3(0.0D, 0.0D, 1.0D);
        drawRing(buffer, matrix, camera, feet, x.m_82490_(sealRadius), z.m_82490_(sealRadius), 72,
                Math.max(0.012D, sealRadius * 0.022D), CONTRACT_CYAN, sealAlpha);
        drawStar(buffer, matrix, camera, feet.m_82520_(0.0D, 0.008D, 0.0D), sealRadius * 0.82D,
                age * 0.022D, 6, CONTRACT_WHITE, sealAlpha * 0.84F);
    }

    private static void abyssalRecipientCrown(BufferBuilder buffer, Matrix4f matrix, Vec3 camera,
                                              Vec3 ownerCenter, double radius, float age,
                                              float progress, float alpha) {
        float reveal = smooth(Mth.m_14036_((progress - 0.58F) / 0.16F, 0.0F, 1.0F));
        float fade = 1.0F - smooth(Mth.m_14036_((progress - 0.91F) / 0.09F, 0.0F, 1.0F));
        float crownAlpha = alpha * reveal * fade;
        if (crownAlpha <= 0.001F) {
            return;
        }
        double crownRadius = Math.max(0.54D, radius * 0.48D) * (0.72D + reveal * 0.28D);
        Vec3 crown = ownerCenter.m_82520_(0.0D, 0.36D, 0.0D);
        Vec3[] crownPlane = billboardPlane(camera, crown);
        Vec3 right = crownPlane[0];
        Vec3 up = crownPlane[1];
        Vec3 x = right.m_82490_(crownRadius);
        Vec3 y = up.m_82490_(crownRadius * 1.24D);
        drawRing(buffer, matrix, camera, crown, x, y, 84,
                Math.max(0.015D, crownRadius * 0.025D), CRIMSON, crownAlpha);
        drawDashedRing(buffer, matrix, camera, crown, x.m_82490_(1.26D), y.m_82490_(1.26D), 60,
                Math.max(0.013D, crownRadius * 0.020D), ABYSS, crownAlpha * 0.86F,
                Mth.m_14143_(-age * 0.080F));
        for (int thorn = 0; thorn < 12; thorn++) {
            double angle = TWO_PI * thorn / 12.0D;
            double spike = 1.34D + (thorn % 3) * 0.08D;
            Vec3 inner = crown.m_82549_(right.m_82490_(Math.cos(angle) * crownRadius))
                    .m_82549_(up.m_82490_(Math.sin(angle) * crownRadius * 1.24D));
            Vec3 outer = crown.m_82549_(right.m_82490_(Math.cos(angle) * crownRadius * spike))
                    .m_82549_(up.m_82490_(Math.sin(angle) * crownRadius * 1.24D * spike));
            line(buffer, matrix, camera, inner, outer, Math.max(0.013D, crownRadius * 0.021D),
                    thorn % 3 == 0 ? CRIMSON : ABYSS, crownAlpha * 0.82F);
        }
    }

    private static void renderStorageStyle(BufferBuilder buffer, Matrix4f matrix, Vec3 camera,
                                           Vec3 center, double groundY, double radius,
                                           double verticalRadius, float age, float progress,
                                           float alpha, SalvationStorageStyle style) {
        switch (style) {
        case COVENANT_SEAL -> covenantSeal(buffer, matrix, camera, center, groundY, radius,
                verticalRadius, age, progress, alpha);
        case ABYSSAL_ECLIPSE -> abyssalEclipse(buffer, matrix, camera, center, groundY, radius,
                verticalRadius, age, progress, alpha);
        case SOUL_ASCENSION -> soulAscension(buffer, matrix, camera, center, groundY, radius,
                verticalRadius, age, progress, alpha);
        default -> {
        }
        }
    }

    private static void covenantSeal(BufferBuilder buffer, Matrix4f matrix, Vec3 camera,
                                     Vec3 center, double groundY, double radius,
                                     double verticalRadius, float age, float progress,
                                     float alpha) {
        float fold = 1.0F - smooth(Mth.m_14036_((progress - 0.52F) / 0.48F, 0.0F, 1.0F));
        double activeRadius = radius * (0.26D + fold * 0.92D);
        Vec3 ground = new Vec3(center.f_82479_, groundY, center.f_82481_);
        Vec3 x = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 z = new Vec3(0.0D, 0.0D, 1.0D);
        drawRing(buffer, matrix, camera, ground, x.m_82490_(activeRadius * 1.26D),
                z.m_82490_(activeRadius * 1.26D), 96,
                Math.max(0.014D, radius * 0.014D), CONTRACT_CYAN, alpha * 0.92F);
        drawDashedRing(buffer, matrix, camera, ground.m_82520_(0.0D, 0.008D, 0.0D),
                x.m_82490_(activeRadius), z.m_82490_(activeRadius), 72,
                Math.max(0.012D, radius * 0.010D), CONTRACT_WHITE, alpha * 0.76F,
                Mth.m_14143_(age * 0.080F));
        drawStar(buffer, matrix, camera, ground.m_82520_(0.0D, 0.014D, 0.0D), activeRadius * 0.94D,
                age * 0.013D, 6, CONTRACT_WHITE, alpha * 0.78F);
        Vec3 crown = center.m_82520_(0.0D, verticalRadius * (0.94D - progress * 0.42D), 0.0D);
        drawRing(buffer, matrix, camera, crown, x.m_82490_(activeRadius * 0.58D),
                z.m_82490_(activeRadius * 0.58D), 72,
                Math.max(0.012D, radius * 0.011D), CONTRACT_WHITE, alpha * 0.72F);
        drawStar(buffer, matrix, camera, crown.m_82520_(0.0D, 0.006D, 0.0D), activeRadius * 0.48D,
                -age * 0.018D, 5, CONTRACT_CYAN, alpha * 0.70F);
        for (int i = 0; i < 14; i++) {
            double angle = TWO_PI * i / 14.0D + age * 0.022D;
            Vec3 outer = ground.m_82520_(Math.cos(angle) * activeRadius * 1.34D, 0.020D,
                    Math.sin(angle) * activeRadius * 1.34D);
            double turn = angle + 0.34D + progress * 0.42D;
            Vec3 inner = center.m_82520_(Math.cos(turn) * activeRadius * 0.18D,
                    Math.sin(angle * 2.0D + age * 0.035D) * verticalRadius * 0.26D,
                    Math.sin(turn) * activeRadius * 0.18D);
            line(buffer, matrix, camera, outer, inner, Math.max(0.013D, radius * 0.011D),
                    (i & 1) == 0 ? CONTRACT_CYAN : CONTRACT_WHITE,
                    alpha * 0.70F);
        }
        moteCloud(buffer, matrix, camera, center, activeRadius * 0.72D,
                verticalRadius * 0.82D, age, CONTRACT_WHITE, alpha * 0.90F, true);
    }

    private static void abyssalEclipse(BufferBuilder buffer, Matrix4f matrix, Vec3 camera,
                                       Vec3 center, double groundY, double radius,
                                       double verticalRadius, float age, float progress,
                                       float alpha) {
        float close = smooth(Mth.m_14036_(progress / 0.42F, 0.0F, 1.0F));
        float collapse = 1.0F - smooth(Mth.m_14036_((progress - 0.72F) / 0.28F, 0.0F, 1.0F));
        double shellRadius = radius * (0.18D + close * 0.96D) * Math.max(0.08D, collapse);
        double shellVertical = verticalRadius * (0.18D + close * 0.96D) * Math.max(0.08D, collapse);
        Color eclipseCyan = mix(CONTRACT_CYAN, CONTRACT_WHITE, 0.34F);
        Vec3 x = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 z = new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 ground = new Vec3(center.f_82479_, groundY, center.f_82481_);
        drawDashedRing(buffer, matrix, camera, ground, x.m_82490_(radius * 1.34D),
                z.m_82490_(radius * 1.34D), 72,
                Math.max(0.015D, radius * 0.014D), eclipseCyan, alpha * 0.74F,
                Mth.m_14143_(-age * 0.100F));
        drawStar(buffer, matrix, camera, ground.m_82520_(0.0D, 0.012D, 0.0D), radius * 1.02D, -age * 0.017D,
                5, ABYSS, alpha * 0.82F);
        Vec3[][] planes = {
                plane(Math.toRadians(18.0D), age * 0.020D),
                plane(Math.toRadians(62.0D), -age * 0.017D + 1.7D),
                plane(Math.toRadians(-48.0D), age * 0.013D + 3.9D)
        };
        for (int i = 0; i < planes.length; i++) {
            drawRing(buffer, matrix, camera, center,
                    planes[i][0].m_82490_(shellRadius * (1.08D + i * 0.06D)),
                    planes[i][1].m_82490_(shellVertical * (1.08D + i * 0.06D)),
                    96, Math.max(0.016D, radius * 0.014D), i == 1 ? ABYSS : eclipseCyan,
                    alpha * (0.86F - i * 0.12F));
        }
        moteCloud(buffer, matrix, camera, center, Math.max(radius * 0.10D, shellRadius * 0.92D),
                Math.max(verticalRadius * 0.10D, shellVertical * 0.92D), age, ABYSS,
                alpha, true);
    }

    private static void soulAscension(BufferBuilder buffer, Matrix4f matrix, Vec3 camera,
                                      Vec3 center, double groundY, double radius,
                                      double verticalRadius, float age, float progress,
                                      float alpha) {
        Vec3 x = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 z = new Vec3(0.0D, 0.0D, 1.0D);
        for (int layer = 0; layer < 6; layer++) {
            float phase = Mth.m_14036_(progress * 1.35F - layer * 0.085F, 0.0F, 1.0F);
            double y = groundY + verticalRadius * (-0.78D + layer * 0.29D + phase * 0.92D);
            double layerRadius = radius * (1.16D - layer * 0.09D) * (1.0D - phase * 0.32D);
            Vec3 layerCenter = new Vec3(center.f_82479_, y, center.f_82481_);
            drawRing(buffer, matrix, camera, layerCenter, x.m_82490_(layerRadius), z.m_82490_(layerRadius), 84,
                    Math.max(0.012D, radius * 0.011D), (layer & 1) == 0 ? PALE_CYAN : CONTRACT_WHITE,
                    alpha * (0.78F - layer * 0.06F));
            drawDashedRing(buffer, matrix, camera, layerCenter.m_82520_(0.0D, 0.006D, 0.0D),
                    x.m_82490_(layerRadius * 0.78D), z.m_82490_(layerRadius * 0.78D), 48,
                    Math.max(0.010D, radius * 0.008D), CONTRACT_CYAN, alpha * 0.60F,
                    layer + Mth.m_14143_(age * 0.070F));
        }
        for (int strand = 0; strand < 2; strand++) {
            int strandIndex = strand;
            drawParametricArc(buffer, matrix, camera, 52, i -> {
                double t = i / 52.0D;
                double angle = t * Math.PI * 4.5D + age * 0.038D + strandIndex * Math.PI;
                double spiralRadius = radius * (0.72D - t * 0.46D);
                return new Vec3(center.f_82479_ + Math.cos(angle) * spiralRadius,
                        groundY + t * verticalRadius * 2.15D,
                        center.f_82481_ + Math.sin(angle) * spiralRadius);
            }, Math.max(0.012D, radius * 0.010D), strand == 0 ? CONTRACT_WHITE : PALE_CYAN, alpha * 0.74F, false, 0);
        }
        Vec3 soul = center.m_82520_(0.0D, verticalRadius * (0.24D + progress * 1.36D), 0.0D);
        billboardDiamond(buffer, matrix, camera, soul, Math.max(0.08D, radius * 0.12D),
                CONTRACT_WHITE, alpha);
        moteCloud(buffer, matrix, camera, soul, radius * 0.54D, verticalRadius * 0.58D, age,
                PALE_CYAN, alpha * 0.92F, false);
    }

    /**
     * Writes one quad per grid cell, 128 in all, going around each cell in a fixed order; with
     * culling disabled the winding does not hide any side. Horizontal and vertical radii are
     * separate, so the charge-driven squash in renderDarkEffect turns the sphere into an
     * ellipsoid.
     */
    private static void solidSphere(BufferBuilder buffer, Matrix4f matrix, Vec3 center,
                                    double radius, double verticalRadius, Color color, float alpha) {
        for (int latitude = 0; latitude < SPHERE_LATITUDES; latitude++) {
            for (int longitude = 0; longitude < SPHERE_LONGITUDES; longitude++) {
                sphereVertex(buffer, matrix, center, radius, verticalRadius,
                        latitude, longitude, color, alpha);
                sphereVertex(buffer, matrix, center, radius, verticalRadius,
                        latitude, longitude + 1, color, alpha);
                sphereVertex(buffer, matrix, center, radius, verticalRadius,
                        latitude + 1, longitude + 1, color, alpha);
                sphereVertex(buffer, matrix, center, radius, verticalRadius,
                        latitude + 1, longitude, color, alpha);
            }
        }
    }

    /**
     * Emits one precomputed grid point scaled by the two radii around center, with the color's RGB
     * and alpha clamped to 0..1.
     */
    private static void sphereVertex(BufferBuilder buffer, Matrix4f matrix, Vec3 center,
                                     double radius, double verticalRadius, int latitude,
                                     int longitude, Color color, float alpha) {
        buffer.m_252986_(matrix, (float) (center.f_82479_ + SPHERE_X[latitude][longitude] * radius),
                        (float) (center.f_82480_ + SPHERE_Y[latitude][longitude] * verticalRadius),
                        (float) (center.f_82481_ + SPHERE_Z[latitude][longitude] * radius))
                .m_85950_(color.r, color.g, color.b, Mth.m_14036_(alpha, 0.0F, 1.0F)).m_5752_();
    }

    /**
     * Adds the frame's elapsed time to every START effect aged 20 or less, keyed by target. A
     * report fires only on a frame where age equals exactly 20, the one value passing both checks,
     * and the reported flag keeps it to one line per entry. Two START effects with the same target
     * share one entry and add two samples per frame.
     */
    private static void recordStartRenderTiming(long elapsedNanos) {
        Set<UUID> active = new HashSet<>();
        for (ClientRitualState.Effect effect : ClientRitualState.effects()) {
            if (effect.phase != RitualVisualPhase.START || effect.age > 20) {
                continue;
            }
            active.add(effect.targetUuid);
            StartRenderTiming timing = START_RENDER_TIMINGS.computeIfAbsent(
                    effect.targetUuid, ignored -> new StartRenderTiming());
            timing.add(elapsedNanos);
            if (effect.age >= 20 && !timing.reported) {
                timing.reported = true;
                FindMeSalvationMod.diagnostic(
                        "[Salvation ritual/render-start] target={} frames={} averageMs={} maxMs={} radius={}",
                        effect.targetUuid, timing.frames, timing.averageMillis(), timing.maxMillis(),
                        effect.radius);
            }
        }
        // Drops entries for targets with no young START effect this frame, which also clears the
        // map once every effect has passed age 20 or left START.
        START_RENDER_TIMINGS.keySet().removeIf(uuid -> !active.contains(uuid));
    }

    /**
     * Running totals for one target: total and worst frame time in nanoseconds, the frame count,
     * and whether its diagnostic line has been written.
     */
    private static final class StartRenderTiming {
        private long totalNanos;
        private long maxNanos;
        private int frames;
        private boolean reported;

        void add(long elapsedNanos) {
            totalNanos += elapsedNanos;
            maxNanos = Math.max(maxNanos, elapsedNanos);
            frames++;
        }

        /**
         * Average in milliseconds to three decimals; the max with 1 avoids dividing by zero
         * frames, e.g. 6,000,000 ns over 4 frames gives "1.500". Locale.ROOT keeps the decimal
         * point a dot whatever the user's locale is.
         */
        String averageMillis() {
            return String.format(Locale.ROOT, "%.3f",
                    totalNanos / Math.max(1.0D, frames) / 1_000_000.0D);
        }

        String maxMillis() {
            return String.format(Locale.ROOT, "%.3f", maxNanos / 1_000_000.0D);
        }
    }

    /**
     * Point on an ellipsoid at arbitrary angles, the same parametrization as the precomputed grid:
     * latitude -π/2 is the bottom pole and +π/2 the top.
     */
    private static Vec3 spherePoint(Vec3 center, double radius, double verticalRadius,
                                    double latitude, double longitude) {
        double horizontal = Math.cos(latitude) * radius;
        return center.m_82520_(Math.cos(longitude) * horizontal,
                Math.sin(latitude) * verticalRadius,
                Math.sin(longitude) * horizontal);
    }

    /**
     * Shell radius for both the dark and bright layers, e.g. an effect radius of 2 gives a shell
     * of 2.9.
     */
    private static double shellRadius(ClientRitualState.Effect effect) {
        return effect.radius * 1.45D;
    }

    /**
     * Splits the shell into the same 8 by 16 cells as solidSphere, but each cell moves as a rigid
     * piece: outward along its center normal, sideways along a noisy tangent and vertically, then
     * fades. Each cell's own noise value sets its delay, distance and darkness, so the pattern is
     * identical every frame.
     */
    private static void fragmentedSphere(BufferBuilder buffer, Matrix4f matrix, Vec3 center,
                                         double radius, float breakProgress,
                                         boolean explosive, float alpha) {
        int latitudes = 8;
        int longitudes = 16;
        for (int latitude = 0; latitude < latitudes; latitude++) {
            double lat0 = -Math.PI * 0.5D + Math.PI * latitude / latitudes;
            double lat1 = -Math.PI * 0.5D + Math.PI * (latitude + 1) / latitudes;
            double midLat = (lat0 + lat1) * 0.5D;
            for (int longitude = 0; longitude < longitudes; longitude++) {
                double lon0 = TWO_PI * longitude / longitudes;
                double lon1 = TWO_PI * (longitude + 1) / longitudes;
                double midLon = (lon0 + lon1) * 0.5D;
                double noise = fragmentNoise(latitude, longitude, 0);
                // Delay is under 0.25 (or 0.16 when explosive) because the noise is below 1; the
                // max with 0.01 keeps the divisor above zero. Example, not explosive, noise 0.4:
                // delay 0.1, and at breakProgress 0.55 the local value is 0.45 / 0.9 = 0.5, still
                // 0.5 after smoothstep.
                float delay = (float) (noise * (explosive ? 0.16D : 0.25D));
                float local = smooth(Mth.m_14036_((breakProgress - delay) / Math.max(0.01F, 1.0F - delay),
                        0.0F, 1.0F));
                Vec3 normal = new Vec3(Math.cos(midLon) * Math.cos(midLat),
                        Math.sin(midLat), Math.sin(midLon) * Math.cos(midLat));
                Vec3 tangent = new Vec3(-Math.sin(midLon),
                        (fragmentNoise(latitude, longitude, 2) - 0.5D) * 0.6D,
                        Math.cos(midLon)).m_82541_();
                // With that example a piece travels radius times 0.5 times (0.34 + 0.192) = 0.266
                // radii outward; explosive pieces fly 1.20 to 3.05 radii at full break.
                double travel = radius * local * (explosive
                        ? 1.20D + noise * 1.85D : 0.34D + noise * 0.48D);
                Vec3 offset = normal.m_82490_(travel)
                        .m_82549_(tangent.m_82490_(radius * local * (explosive ? 0.32D : 0.13D)))
                        .m_82520_(0.0D, radius * local * (explosive
                                ? (fragmentNoise(latitude, longitude, 4) - 0.45D) * 0.72D
                                : 0.16D + noise * 0.22D), 0.0D);
                // Explosive pieces fade once local passes 0.46 and are gone at 1; the gentler
                // break keeps pieces until 0.60 before fading.
                float fragmentFade = 1.0F - smooth(Mth.m_14036_((local - (explosive ? 0.46F : 0.60F))
                        / (explosive ? 0.54F : 0.40F), 0.0F, 1.0F));
                // Near-black with a little noise-driven variation so neighbouring pieces stay
                // distinguishable against each other.
                Color shade = new Color((float) (0.002D + noise * 0.008D),
                        (float) (0.003D + noise * 0.009D),
                        (float) (0.006D + noise * 0.014D));
                vertex(buffer, matrix, spherePoint(center, radius, radius, lat0, lon0).m_82549_(offset),
                        shade, alpha * fragmentFade);
                vertex(buffer, matrix, spherePoint(center, radius, radius, lat0, lon1).m_82549_(offset),
                        shade, alpha * fragmentFade);
                vertex(buffer, matrix, spherePoint(center, radius, radius, lat1, lon1).m_82549_(offset),
                        shade, alpha * fragmentFade);
                vertex(buffer, matrix, spherePoint(center, radius, radius, lat1, lon0).m_82549_(offset),
                        shade, alpha * fragmentFade);
            }
        }
    }

    /**
     * Three dashed rings around a suspended effect: a horizontal one at 0.92 radius above the
     * center and two vertical ones through the center in the X-Y and Z-Y planes. Their size
     * wobbles by up to 1.2 percent at charge 0 and 3 percent at full charge.
     */
    private static void renderSuspendedAnchor(BufferBuilder buffer, Matrix4f matrix, Vec3 camera,
                                              Vec3 center, double radius, float age,
                                              Color color, float alpha, float charge) {
        Vec3 x = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 y = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 z = new Vec3(0.0D, 0.0D, 1.0D);
        double ringRadius = radius * (1.02D + Math.sin(age * 0.080D) * (0.012D + charge * 0.018D));
        Vec3 top = center.m_82520_(0.0D, radius * 0.92D, 0.0D);
        // The dash offset is floor(age * 0.045), so the dash pattern shifts one segment about
        // every 22 ticks; the two vertical rings step in opposite directions.
        drawDashedRing(buffer, matrix, camera, top, x.m_82490_(ringRadius), z.m_82490_(ringRadius), 80,
                Math.max(0.014D, radius * 0.010D), color, alpha * 0.78F, Mth.m_14143_(age * 0.045F));
        drawDashedRing(buffer, matrix, camera, center, x.m_82490_(ringRadius), y.m_82490_(ringRadius), 88,
                Math.max(0.014D, radius * 0.009D), color, alpha * 0.54F, Mth.m_14143_(-age * 0.035F));
        drawDashedRing(buffer, matrix, camera, center, z.m_82490_(ringRadius), y.m_82490_(ringRadius), 88,
                Math.max(0.014D, radius * 0.009D), RITUAL_WHITE, alpha * 0.42F, Mth.m_14143_(age * 0.035F));
    }

    /**
     * Draws cracks across the shell, then outward streaks and, if explosive, a flash ring, all
     * timed by one 0..1 progress. Cracks fill from 0.035 to 0.21 when explosive and from 0.08 to
     * 0.32 otherwise, and fade out again from 0.42 or 0.58.
     */
    private static void renderShellFracture(BufferBuilder buffer, Matrix4f matrix, Vec3 camera,
                                            Vec3 center, double radius, float age,
                                            float progress, Color color, boolean explosive,
                                            float alpha) {
        float crackStart = explosive ? 0.035F : 0.080F;
        float crackEnd = explosive ? 0.210F : 0.320F;
        float crack = smooth(Mth.m_14036_((progress - crackStart) / (crackEnd - crackStart),
                0.0F, 1.0F));
        float crackFade = 1.0F - smooth(Mth.m_14036_((progress - (explosive ? 0.42F : 0.58F))
                / (explosive ? 0.20F : 0.24F), 0.0F, 1.0F));
        // Branch start points come from fragmentNoise and so stay fixed between frames; latitudes
        // are limited to within 0.78 radians of the equator.
        int crackCount = explosive ? 22 : 18;
        for (int branch = 0; branch < crackCount; branch++) {
            double longitude = TWO_PI * fragmentNoise(branch, 2, 8);
            double latitude = -0.78D + fragmentNoise(branch, 5, 11) * 1.56D;
            // Slightly larger radii than the shell (1.004 and 1.006) keep the crack lines just
            // outside the dark surface.
            Vec3 previous = spherePoint(center, radius * 1.004D, radius * 1.004D,
                    latitude, longitude);
            for (int segment = 1; segment <= 4; segment++) {
                // Segments appear one after another: with crack 0.6 the value crack * 4 is 2.4, so
                // segments 1 and 2 are full, segment 3 is 40 percent drawn and segment 4 is
                // negative, which ends the branch. A partly drawn segment always ends the loop
                // this way, so carrying the full next point forward never shows past the revealed
                // tip.
                float segmentReveal = Mth.m_14036_(crack * 4.0F - (segment - 1), 0.0F, 1.0F);
                if (segmentReveal <= 0.001F) {
                    break;
                }
                double direction = fragmentNoise(branch, segment, 14) - 0.5D;
                // Cracks drift back toward the equator.
                latitude += (0.10D + fragmentNoise(branch, segment, 17) * 0.10D)
                        * (latitude > 0.0D ? -1.0D : 1.0D);
                longitude += direction * 0.34D;
                Vec3 next = spherePoint(center, radius * 1.006D, radius * 1.006D,
                        latitude, longitude);
                Vec3 visible = previous.m_82549_(next.m_82546_(previous).m_82490_(segmentReveal));
                line(buffer, matrix, camera, previous, visible,
                        Math.max(0.012D, radius * 0.009D),
                        (branch + segment) % 4 == 0 ? RITUAL_WHITE : color,
                        alpha * crackFade * (0.55F + crack * 0.42F));
                previous = next;
            }
        }

        // Streaks start only after the cracks are mostly formed, at 0.20 when explosive and 0.22
        // otherwise, which is why the charge-driven calls from START, capped at 0.19 and 0.21,
        // never reach this part.
        float breakProgress = smooth(Mth.m_14036_((progress - (explosive ? 0.20F : 0.22F))
                / (explosive ? 0.34F : 0.50F), 0.0F, 1.0F));
        if (breakProgress <= 0.001F) {
            return;
        }
        int streaks = explosive ? 42 : 28;
        for (int shard = 0; shard < streaks; shard++) {
            double longitude = TWO_PI * fragmentNoise(shard, 7, 23);
            // Streak directions avoid the poles by keeping latitude within 0.48π of the equator;
            // stagger delays each streak by up to 0.20 of the break.
            double latitude = -Math.PI * 0.48D + fragmentNoise(shard, 9, 29) * Math.PI * 0.96D;
            Vec3 direction = new Vec3(Math.cos(longitude) * Math.cos(latitude),
                    Math.sin(latitude), Math.sin(longitude) * Math.cos(latitude));
            double stagger = fragmentNoise(shard, 13, 31);
            float local = smooth(Mth.m_14036_((breakProgress - (float) stagger * 0.20F)
                    / 0.80F, 0.0F, 1.0F));
            Vec3 from = center.m_82549_(direction.m_82490_(radius * (0.88D + local * 0.10D)));
            // Explosive streaks reach 0.85 to 2.95 radii out and scatter vertically around a
            // slight downward bias; the gentle ones reach 0.28 to 0.90 radii and drift upward.
            double distance = radius * local * (explosive
                    ? 0.85D + stagger * 2.10D : 0.28D + stagger * 0.62D);
            Vec3 to = from.m_82549_(direction.m_82490_(distance))
                    .m_82520_(0.0D, explosive ? radius * local * (stagger - 0.42D) * 0.35D
                            : radius * local * 0.16D, 0.0D);
            float fade = 1.0F - smooth(Mth.m_14036_((local - 0.62F) / 0.38F, 0.0F, 1.0F));
            line(buffer, matrix, camera, from, to,
                    Math.max(0.012D, radius * (explosive ? 0.011D : 0.009D)),
                    shard % 5 == 0 ? RITUAL_WHITE : color, alpha * fade * 0.86F);
        }
        if (explosive) {
            // The flash ring faces the camera, grows from 0.5 to 2.8 radii as the break advances
            // and fades out once the break passes 0.32.
            Vec3[] plane = billboardPlane(camera, center);
            double flashRadius = radius * (0.50D + breakProgress * 2.30D);
            float flashFade = 1.0F - smooth(Mth.m_14036_((breakProgress - 0.32F) / 0.68F, 0.0F, 1.0F));
            drawRing(buffer, matrix, camera, center, plane[0].m_82490_(flashRadius),
                    plane[1].m_82490_(flashRadius), 112,
                    Math.max(0.025D, radius * 0.030D), SACRIFICE_RED,
                    alpha * flashFade * 0.92F);
        }
    }

    // Deterministic hash noise in [0, 1).
    private static double fragmentNoise(int a, int b, int salt) {
        // The same (a, b, salt) always gives the same value, which keeps fragments, cracks and
        // streaks in place frame to frame; different salts give unrelated values for the same
        // cell. Subtracting the floor keeps only the fractional part.
        double value = Math.sin(a * 12.9898D + b * 78.233D + salt * 37.719D) * 43758.5453D;
        return value - Math.floor(value);
    }

    /**
     * Remaps 0..1 progress onto start..1, where start is the clamped outcomeColorStart times the
     * lead. Example: outcomeColorStart 0.8 and lead 0.21 give start 0.168, so progress 0.5 becomes
     * 0.584.
     */
    private static float continuedOutcomeProgress(ClientRitualState.Effect effect, float progress,
                                                  float chargedLead) {
        float start = Mth.m_14036_(effect.outcomeColorStart, 0.0F, 1.0F) * chargedLead;
        return Mth.m_14179_(progress, start, 1.0F);
    }

    private static void judgmentChargeSigils(BufferBuilder buffer, Matrix4f matrix, Vec3 camera,
                                             Vec3 center, double groundY, double radius,
                                             double verticalRadius, float age, RitualChoice choice,
                                             float charge, float alpha) {
        Vec3 ground = new Vec3(center.f_82479_, groundY, center.f_82481_);
        Vec3 x = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 z = new Vec3(0.0D, 0.0D, 1.0D);
        float glow = alpha * (0.24F + charge * 0.76F);
        if (choice == RitualChoice.SALVATION) {
            for (int i = 0; i < 3; i++) {
                double ringRadius = radius * (0.48D + i * 0.29D + charge * 0.10D);
                drawRing(buffer, matrix, camera, ground.m_82520_(0.0D, i * 0.004D, 0.0D),
                        x.m_82490_(ringRadius), z.m_82490_(ringRadius), 84,
                        Math.max(0.014D, radius * (0.010D + charge * 0.009D)),
                        i == 1 ? CONTRACT_WHITE : CONTRACT_CYAN,
                        glow * (0.72F - i * 0.10F));
            }
            drawStar(buffer, matrix, camera, ground.m_82520_(0.0D, 0.016D, 0.0D),
                    radius * (0.88D + charge * 0.16D), age * (0.012D + charge * 0.022D),
                    6, CONTRACT_WHITE, glow);
            for (int i = 0; i < 12; i++) {
                double angle = TWO_PI * i / 12.0D + age * 0.020D;
                Vec3 outer = ground.m_82520_(Math.cos(angle) * radius * 1.42D, charge * verticalRadius * 0.32D,
                        Math.sin(angle) * radius * 1.42D);
                Vec3 inner = ground.m_82520_(Math.cos(angle) * radius * (1.18D - charge * 0.22D),
                        0.020D, Math.sin(angle) * radius * (1.18D - charge * 0.22D));
                line(buffer, matrix, camera, outer, inner, Math.max(0.014D, radius * 0.012D),
                        CONTRACT_CYAN, glow * 0.78F);
            }
            return;
        }
        for (int i = 0; i < 3; i++) {
            double ringRadius = radius * (0.58D + i * 0.34D + charge * 0.16D);
            drawDashedRing(buffer, matrix, camera, ground.m_82520_(0.0D, i * 0.004D, 0.0D),
                    x.m_82490_(ringRadius), z.m_82490_(ringRadius), 60,
                    Math.max(0.015D, radius * (0.011D + charge * 0.010D)),
                    i == 1 ? ABYSS : CRIMSON,
                    glow * (0.82F - i * 0.12F), i + Mth.m_14107_(age * 0.06D));
        }
        drawStar(buffer, matrix, camera, ground.m_82520_(0.0D, 0.016D, 0.0D),
                radius * (0.84D + charge * 0.24D), -age * (0.015D + charge * 0.030D),
                5, CRIMSON, glow);
        for (int i = 0; i < 14; i++) {
            double angle = TWO_PI * i / 14.0D - age * 0.018D;
            double stagger = (i % 3) * radius * 0.08D;
            Vec3 inner = ground.m_82520_(Math.cos(angle) * radius * 0.34D, 0.018D,
                    Math.sin(angle) * radius * 0.34D);
            Vec3 kink = ground.m_82520_(Math.cos(angle + 0.08D) * (radius * 0.82D + stagger), 0.024D,
                    Math.sin(angle + 0.08D) * (radius * 0.82D + stagger));
            Vec3 outer = ground.m_82520_(Math.cos(angle - 0.05D) * radius * (1.20D + charge * 0.36D),
                    charge * 0.04D,
                    Math.sin(angle - 0.05D) * radius * (1.20D + charge * 0.36D));
            line(buffer, matrix, camera, inner, kink, Math.max(0.014D, radius * 0.011D),
                    ABYSS, glow * 0.88F);
            line(buffer, matrix, camera, kink, outer, Math.max(0.014D, radius * 0.012D),
                    CRIMSON, glow * 0.82F);
        }
    }

    /**
     * Lattice of eight latitude rings at ±10, 28, 48 and 68 degrees, spinning in alternate
     * directions, plus twelve vertical ellipses through both poles. Because each vertical ellipse
     * is a full loop, opposite headings overlap, so the twelve give 24 meridian half-arcs.
     */
    private static void sphereLattice(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 center,
                                      double radius, double verticalRadius, float age,
                                      Color primary, Color accent, float alpha, boolean broken) {
        double spin = age * 0.010D;
        double[] latitudes = {-68.0D, -48.0D, -28.0D, -10.0D, 10.0D, 28.0D, 48.0D, 68.0D};
        for (int ring = 0; ring < latitudes.length; ring++) {
            int ringIndex = ring;
            double latitude = Math.toRadians(latitudes[ring]);
            double ringRadius = radius * Math.cos(latitude);
            double y = verticalRadius * Math.sin(latitude);
            drawParametricArc(buffer, matrix, camera, 72, i -> {
                double angle = TWO_PI * i / 72.0D + spin * (ringIndex % 2 == 0 ? 1.0D : -1.0D);
                return center.m_82520_(Math.cos(angle) * ringRadius, y, Math.sin(angle) * ringRadius);
            }, Math.max(0.010D, radius * 0.009D), ring % 3 == 0 ? accent : primary,
                    alpha * (ring % 3 == 0 ? 0.52F : 0.30F), broken, ring);
        }
        for (int meridian = 0; meridian < 12; meridian++) {
            double heading = TWO_PI * meridian / 12.0D + spin;
            Vec3 horizontal = new Vec3(Math.cos(heading), 0.0D, Math.sin(heading));
            drawParametricArc(buffer, matrix, camera, 64, i -> {
                double angle = TWO_PI * i / 64.0D;
                return center.m_82549_(horizontal.m_82490_(Math.cos(angle) * radius))
                        .m_82520_(0.0D, Math.sin(angle) * verticalRadius, 0.0D);
            }, Math.max(0.009D, radius * 0.008D), meridian % 3 == 0 ? accent : primary,
                    alpha * (meridian % 3 == 0 ? 0.46F : 0.25F), broken, meridian + 17);
        }
    }

    /**
     * Three tilted, rotating orbit rings at 1.17 times the radius, each with a slightly larger
     * dashed companion whose dash phase differs by ring index.
     */
    private static void orbitalSeals(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 center,
                                     double radius, double verticalRadius, float age,
                                     Color primary, Color accent, float alpha) {
        double orbitRadius = radius * 1.17D;
        Vec3[][] planes = {
                plane(Math.toRadians(26.0D), age * 0.018D),
                plane(Math.toRadians(-38.0D), -age * 0.014D + 2.1D),
                plane(Math.toRadians(67.0D), age * 0.011D + 4.0D)
        };
        for (int i = 0; i < planes.length; i++) {
            Vec3 axisA = planes[i][0];
            Vec3 axisB = planes[i][1];
            // The squash goes one third of the way per ring from 0.92 toward the
            // vertical-to-horizontal ratio; with equal radii it is 0.92, about 0.947 and about
            // 0.973. The max with 0.001 keeps a zero radius from dividing by zero.
            double squash = Mth.m_14139_(i / 3.0D, 0.92D, verticalRadius / Math.max(0.001D, radius));
            drawRing(buffer, matrix, camera, center, axisA.m_82490_(orbitRadius),
                    axisB.m_82490_(orbitRadius * squash), 96, Math.max(0.014D, radius * 0.012D),
                    i == 1 ? accent : primary, alpha * (0.62F - i * 0.08F));
            drawDashedRing(buffer, matrix, camera, center, axisA.m_82490_(orbitRadius * 1.035D),
                    axisB.m_82490_(orbitRadius * squash * 1.035D), 48, Math.max(0.010D, radius * 0.008D),
                    accent, alpha * 0.44F, i);
        }
    }

    /**
     * Ground circle of two rings and a slowly turning hexagram at groundY, plus a smaller ring and
     * counter-rotating pentagram floating at 1.10 vertical radii above the center.
     */
    private static void polarMagicCircles(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 center,
                                          double groundY, double radius, double verticalRadius,
                                          float age, Color primary, Color accent, float alpha) {
        Vec3 ground = new Vec3(center.f_82479_, groundY, center.f_82481_);
        Vec3 x = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 z = new Vec3(0.0D, 0.0D, 1.0D);
        drawRing(buffer, matrix, camera, ground, x.m_82490_(radius * 1.35D), z.m_82490_(radius * 1.35D), 96,
                Math.max(0.014D, radius * 0.013D), primary, alpha * 0.66F);
        drawRing(buffer, matrix, camera, ground, x.m_82490_(radius * 1.08D), z.m_82490_(radius * 1.08D), 96,
                Math.max(0.010D, radius * 0.009D), accent, alpha * 0.46F);
        drawStar(buffer, matrix, camera, ground.m_82520_(0.0D, 0.006D, 0.0D), radius * 1.02D,
                age * 0.006D, 6, accent, alpha * 0.60F);

        Vec3 crown = center.m_82520_(0.0D, verticalRadius * 1.10D, 0.0D);
        double crownRadius = radius * 0.60D;
        drawRing(buffer, matrix, camera, crown, x.m_82490_(crownRadius), z.m_82490_(crownRadius), 72,
                Math.max(0.010D, radius * 0.009D), accent, alpha * 0.52F);
        drawStar(buffer, matrix, camera, crown.m_82520_(0.0D, 0.006D, 0.0D), crownRadius * 0.88D,
                -age * 0.010D, 5, primary, alpha * 0.48F);
    }

    /**
     * Eighteen small diamond-outline sigils circle at 1.28 radii, riding a wave with three crests
     * around the ring that moves over time; even-numbered sigils also get a horizontal bar.
     */
    private static void orbitingSigils(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 center,
                                       double radius, double verticalRadius, float age,
                                       Color color, float alpha) {
        for (int i = 0; i < 18; i++) {
            double angle = TWO_PI * i / 18.0D + age * 0.022D;
            double wave = Math.sin(angle * 3.0D - age * 0.035D);
            Vec3 radial = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            Vec3 tangent = new Vec3(-Math.sin(angle), 0.0D, Math.cos(angle));
            Vec3 pos = center.m_82549_(radial.m_82490_(radius * 1.28D)).m_82520_(0.0D, wave * verticalRadius * 0.46D, 0.0D);
            // The max keeps sigils at least 0.075 blocks across for small effects, so their
            // outline width, 14 percent of size, never drops below about 0.01.
            double size = Math.max(0.075D, radius * 0.075D);
            Vec3 up = new Vec3(0.0D, size * (1.25D + (i % 3) * 0.18D), 0.0D);
            Vec3 side = tangent.m_82490_(size);
            line(buffer, matrix, camera, pos.m_82549_(up), pos.m_82549_(side), size * 0.14D, color, alpha * 0.78F);
            line(buffer, matrix, camera, pos.m_82549_(side), pos.m_82546_(up), size * 0.14D, color, alpha * 0.78F);
            line(buffer, matrix, camera, pos.m_82546_(up), pos.m_82546_(side), size * 0.14D, color, alpha * 0.78F);
            line(buffer, matrix, camera, pos.m_82546_(side), pos.m_82549_(up), size * 0.14D, color, alpha * 0.78F);
            if ((i & 1) == 0) {
                line(buffer, matrix, camera, pos.m_82546_(side), pos.m_82549_(side), size * 0.10D, color, alpha * 0.62F);
            }
        }
    }

    /**
     * Twenty-eight spokes run from points on the shell toward the center, in eight height bands
     * between -0.86 and 0.86 of the vertical radius; the inner end moves from 16 to 36 percent of
     * the way out as progress rises, so spokes shorten, while the mote cloud shrinks from 0.92 to
     * 0.37 radii.
     */
    private static void salvationConvergence(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 center,
                                             double radius, double verticalRadius, float age,
                                             float progress, float alpha) {
        for (int i = 0; i < 28; i++) {
            double angle = TWO_PI * i / 28.0D + age * 0.045D;
            double yFactor = -0.86D + (i % 8) * (1.72D / 7.0D);
            double shell = Math.sqrt(Math.max(0.0D, 1.0D - yFactor * yFactor));
            Vec3 outer = center.m_82520_(Math.cos(angle) * radius * shell, yFactor * verticalRadius, Math.sin(angle) * radius * shell);
            Vec3 inner = center.m_82549_(outer.m_82546_(center).m_82490_(0.16D + progress * 0.20D));
            line(buffer, matrix, camera, outer, inner, Math.max(0.012D, radius * 0.010D),
                    i % 3 == 0 ? CONTRACT_WHITE : CONTRACT_CYAN, alpha * 0.62F);
        }
        moteCloud(buffer, matrix, camera, center, radius * (0.92D - progress * 0.55D), verticalRadius,
                age, CONTRACT_WHITE, alpha, true);
    }

    /**
     * Twenty-two shards burst outward from the shell in seven height bands and grow from 0.42 to
     * 1.34 radii plus up to 0.24 more, while a vertical ring and motes rise from 0.30 to 1.85
     * vertical radii above the center.
     */
    private static void sacrificeFracture(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 center,
                                          double radius, double verticalRadius, float age,
                                          float progress, float alpha) {
        for (int i = 0; i < 22; i++) {
            double angle = TWO_PI * i / 22.0D + Math.sin(i * 9.17D) * 0.16D;
            double yFactor = -0.78D + (i % 7) * (1.56D / 6.0D);
            Vec3 radial = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            // The max with 0.15 keeps shards in the outermost bands at least about 0.39 radii from
            // the axis.
            Vec3 shell = center.m_82549_(radial.m_82490_(radius * Math.sqrt(Math.max(0.15D, 1.0D - yFactor * yFactor))))
                    .m_82520_(0.0D, yFactor * verticalRadius, 0.0D);
            double burst = radius * (0.42D + progress * 0.92D + (i % 4) * 0.08D);
            Vec3 shard = shell.m_82549_(radial.m_82490_(burst)).m_82520_(0.0D, (0.18D + (i % 5) * 0.09D) * verticalRadius, 0.0D);
            line(buffer, matrix, camera, shell, shard, Math.max(0.014D, radius * 0.012D),
                    i % 3 == 0 ? ABYSS : CRIMSON, alpha * 0.76F);
        }
        Vec3 soul = center.m_82520_(0.0D, verticalRadius * (0.30D + progress * 1.55D), 0.0D);
        // The ring's axes are fixed world X and Y, so it is a 0.28 by 0.38 ellipse in the X-Y
        // plane and does not turn toward the camera.
        drawRing(buffer, matrix, camera, soul, new Vec3(radius * 0.28D, 0.0D, 0.0D),
                new Vec3(0.0D, radius * 0.38D, 0.0D), 48, Math.max(0.018D, radius * 0.016D), ABYSS, alpha * 0.84F);
        moteCloud(buffer, matrix, camera, soul, radius * (0.42D + progress * 0.28D), verticalRadius * 0.42D,
                age, ABYSS, alpha, false);
    }

    /**
     * Thirty-two camera-facing diamonds spread around center; the index times about 2.4 radians
     * (the golden angle) scatters them evenly around the circle. The inward flag only changes spin
     * direction and speed, -0.050 against 0.038 radians per tick, not the distance from center.
     */
    private static void moteCloud(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 center,
                                  double radius, double verticalRadius, float age,
                                  Color color, float alpha, boolean inward) {
        for (int i = 0; i < 32; i++) {
            double seed = i * 2.399963229728653D;
            double phase = inward ? -age * 0.050D : age * 0.038D;
            double angle = seed + phase;
            // Eleven height bands from -0.9 to 0.9 and seven radial rings from 0.52 to 0.97 of the
            // radius; the index mods 11, 7, 3 and 4 vary band, distance, size and opacity
            // independently.
            double band = -0.9D + (i % 11) * 0.18D;
            double radial = radius * (0.52D + (i % 7) * 0.075D);
            Vec3 pos = center.m_82520_(Math.cos(angle) * radial, band * verticalRadius, Math.sin(angle) * radial);
            billboardDiamond(buffer, matrix, camera, pos, Math.max(0.022D, radius * (0.020D + (i % 3) * 0.006D)),
                    color, alpha * (0.48F + (i % 4) * 0.10F));
        }
    }

    /**
     * Draws a flat star in the horizontal plane through center, its points on a circle of the
     * given radius. Callers in this class pass 5 or 6 points.
     */
    private static void drawStar(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 center,
                                 double radius, double rotation, int points, Color color, float alpha) {
        Vec3[] vertices = new Vec3[points];
        for (int i = 0; i < points; i++) {
            double angle = TWO_PI * i / points + rotation;
            vertices[i] = center.m_82520_(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
        }
        // A six-pointed star is drawn as two overlapping triangles.
        if (points == 6) {
            for (int start = 0; start < 2; start++) {
                for (int edge = 0; edge < 3; edge++) {
                    int from = start + edge * 2;
                    int to = start + ((edge + 1) % 3) * 2;
                    line(buffer, matrix, camera, vertices[from], vertices[to], Math.max(0.010D, radius * 0.012D), color, alpha);
                }
            }
            return;
        }
        // Other counts connect every step-th point: a pentagram goes 0, 2, 4, 1, 3 and back to 0;
        // seven points step by 2 and eight by 3.
        int step = points == 5 ? 2 : (points / 2) - 1;
        int index = 0;
        for (int i = 0; i < points; i++) {
            int next = (index + step) % points;
            line(buffer, matrix, camera, vertices[index], vertices[next], Math.max(0.010D, radius * 0.012D), color, alpha);
            index = next;
        }
    }

    /**
     * Returns two unit axes for a ring: axisA lies flat at the given heading and axisB is the
     * perpendicular heading tilted up by tilt, so tilt 0 gives a horizontal ring and 90 degrees a
     * vertical one. axisB is already unit length; normalizing it changes nothing but rounding.
     */
    private static Vec3[] plane(double tilt, double rotation) {
        Vec3 axisA = new Vec3(Math.cos(rotation), 0.0D, Math.sin(rotation));
        Vec3 horizontalB = new Vec3(-Math.sin(rotation), 0.0D, Math.cos(rotation));
        Vec3 axisB = horizontalB.m_82490_(Math.cos(tilt)).m_82520_(0.0D, Math.sin(tilt), 0.0D).m_82541_();
        return new Vec3[]{axisA, axisB};
    }

    /**
     * Returns unit right and up axes at right angles to the line from center to camera, so a ring
     * drawn with them faces the viewer. Looking straight up or down makes the cross product
     * vanish, and world X is used as right instead.
     */
    private static Vec3[] billboardPlane(Vec3 camera, Vec3 center) {
        Vec3 view = camera.m_82546_(center).m_82541_();
        Vec3 right = view.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.m_82556_() < 1.0E-8D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        right = right.m_82541_();
        Vec3 up = right.m_82537_(view).m_82541_();
        return new Vec3[]{right, up};
    }

    /**
     * Closed ellipse from segments + 1 evaluated points, the last at 2π landing on the first;
     * unequal axis lengths give an ellipse, tilted axes a tilted one.
     */
    private static void drawRing(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 center,
                                 Vec3 axisA, Vec3 axisB, int segments, double width, Color color, float alpha) {
        drawParametricArc(buffer, matrix, camera, segments, i -> {
            double angle = TWO_PI * i / segments;
            return center.m_82549_(axisA.m_82490_(Math.cos(angle))).m_82549_(axisB.m_82490_(Math.sin(angle)));
        }, width, color, alpha, false, 0);
    }

    /**
     * Of every three segment slots the one where (i + offset) mod 3 is 2 is skipped, and each
     * drawn dash covers 72 percent of its slot. floorMod keeps negative offsets valid: an offset
     * of -1 skips slot 0, since floorMod(-1, 3) is 2.
     */
    private static void drawDashedRing(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 center,
                                       Vec3 axisA, Vec3 axisB, int segments, double width,
                                       Color color, float alpha, int offset) {
        for (int i = 0; i < segments; i++) {
            if (Math.floorMod(i + offset, 3) == 2) {
                continue;
            }
            double a0 = TWO_PI * i / segments;
            double a1 = TWO_PI * (i + 0.72D) / segments;
            Vec3 from = center.m_82549_(axisA.m_82490_(Math.cos(a0))).m_82549_(axisB.m_82490_(Math.sin(a0)));
            Vec3 to = center.m_82549_(axisA.m_82490_(Math.cos(a1))).m_82549_(axisB.m_82490_(Math.sin(a1)));
            line(buffer, matrix, camera, from, to, width, color, alpha);
        }
    }

    /**
     * Draws segment i from point i to point i + 1, so the function is evaluated on 0..segments and
     * each interior point twice. When broken, segments are skipped where (i + 5 * seed) mod 13 is
     * 2 or (i + 3 * seed) mod 17 is 7, e.g. seed 0 skips 2, 7, 15, 24.
     */
    private static void drawParametricArc(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, int segments,
                                          PointFunction points, double width, Color color, float alpha,
                                          boolean broken, int breakSeed) {
        for (int i = 0; i < segments; i++) {
            if (broken && (((i + breakSeed * 5) % 13) == 2 || ((i + breakSeed * 3) % 17) == 7)) {
                continue;
            }
            line(buffer, matrix, camera, points.at(i), points.at(i + 1), width, color, alpha);
        }
    }

    /**
     * Turns a segment into one flat quad. width is the offset on each side, so the visible stroke
     * is twice as wide. Zero-length segments emit nothing, so every call writes either none or all
     * four of a quad's vertices.
     */
    private static void line(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 from, Vec3 to,
                             double width, Color color, float alpha) {
        Vec3 direction = to.m_82546_(from);
        if (direction.m_82556_() < 1.0E-8D) {
            return;
        }
        Vec3 midpoint = from.m_82549_(to).m_82490_(0.5D);
        // Widen the segment perpendicular to both its direction and the view ray.
        Vec3 side = direction.m_82537_(camera.m_82546_(midpoint));
        // If the segment points straight along the view ray, the sideways axis falls back to one
        // across world up, and to world X if the segment is also vertical.
        if (side.m_82556_() < 1.0E-8D) {
            side = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        }
        if (side.m_82556_() < 1.0E-8D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        side = side.m_82541_().m_82490_(width);
        vertex(buffer, matrix, from.m_82546_(side), color, alpha);
        vertex(buffer, matrix, to.m_82546_(side), color, alpha);
        vertex(buffer, matrix, to.m_82549_(side), color, alpha);
        vertex(buffer, matrix, from.m_82549_(side), color, alpha);
    }

    /**
     * Camera-facing diamond: four vertices at up, right, down and left of center, each size away,
     * so the diamond is twice size across. The same fallback to world X as billboardPlane covers a
     * view straight up or down.
     */
    private static void billboardDiamond(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 center,
                                         double size, Color color, float alpha) {
        Vec3 view = camera.m_82546_(center).m_82541_();
        Vec3 right = view.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.m_82556_() < 1.0E-8D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        right = right.m_82541_().m_82490_(size);
        Vec3 up = right.m_82537_(view).m_82541_().m_82490_(size);
        vertex(buffer, matrix, center.m_82549_(up), color, alpha);
        vertex(buffer, matrix, center.m_82549_(right), color, alpha);
        vertex(buffer, matrix, center.m_82546_(up), color, alpha);
        vertex(buffer, matrix, center.m_82546_(right), color, alpha);
    }

    /**
     * Flat square in the horizontal plane with half-size radius, rotated by rotation radians about
     * the vertical; UVs span the whole texture, with the (-right, -forward) corner at (0, 1).
     */
    private static void texturedGroundQuad(BufferBuilder buffer, Matrix4f matrix, Vec3 center,
                                           double radius, double rotation, Color color, float alpha) {
        Vec3 right = new Vec3(Math.cos(rotation), 0.0D, Math.sin(rotation)).m_82490_(radius);
        Vec3 forward = new Vec3(-Math.sin(rotation), 0.0D, Math.cos(rotation)).m_82490_(radius);
        texturedVertex(buffer, matrix, center.m_82546_(right).m_82546_(forward), color, alpha, 0.0F, 1.0F);
        texturedVertex(buffer, matrix, center.m_82549_(right).m_82546_(forward), color, alpha, 1.0F, 1.0F);
        texturedVertex(buffer, matrix, center.m_82549_(right).m_82549_(forward), color, alpha, 1.0F, 0.0F);
        texturedVertex(buffer, matrix, center.m_82546_(right).m_82549_(forward), color, alpha, 0.0F, 0.0F);
    }

    /**
     * Alpha is clamped to 0..1 here so products of fade factors from callers never write an
     * out-of-range value.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 pos, Color color, float alpha) {
        buffer.m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_85950_(color.r, color.g, color.b, Mth.m_14036_(alpha, 0.0F, 1.0F)).m_5752_();
    }

    private static void texturedVertex(BufferBuilder buffer, Matrix4f matrix, Vec3 pos,
                                       Color color, float alpha, float u, float v) {
        buffer.m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_85950_(color.r, color.g, color.b, Mth.m_14036_(alpha, 0.0F, 1.0F))
                .m_7421_(u, v).m_5752_();
    }

    /**
     * Size multiplier over the phase's progress: START and CANCEL stay at 1, SALVATION shrinks
     * toward 0.28 and SACRIFICE and FAILED grow toward 1.34; e.g. FAILED at progress 0.5 gives
     * 1.17. The switch has no default, so a new phase constant would need a case here and in the
     * two color switches below.
     */
    private static double phaseScale(RitualVisualPhase phase, float progress) {
        return switch (phase) {
            case START, CANCEL -> 1.0D;
            case SALVATION -> Mth.m_14139_(smooth(progress), 1.0D, 0.28D);
            case SACRIFICE, FAILED -> Mth.m_14139_(smooth(progress), 1.0D, 1.34D);
        };
    }

    /**
     * Main line color per phase, used for the lattice, seals and circles.
     */
    private static Color primary(RitualVisualPhase phase) {
        return switch (phase) {
            case START, CANCEL -> CYAN;
            case SALVATION -> CONTRACT_CYAN;
            case SACRIFICE, FAILED -> CRIMSON;
        };
    }

    /**
     * Highlight color per phase, used for every third lattice line, the dashed orbits and the
     * sigils.
     */
    private static Color accent(RitualVisualPhase phase) {
        return switch (phase) {
            case START, CANCEL -> PALE_CYAN;
            case SALVATION -> CONTRACT_WHITE;
            case SACRIFICE, FAILED -> ABYSS;
        };
    }

    /**
     * Per-channel linear blend: amount 0 gives from, 1 gives to, and nothing here clamps amount,
     * so callers keep it within 0..1.
     */
    private static Color mix(Color from, Color to, float amount) {
        return new Color(Mth.m_14179_(amount, from.r, to.r), Mth.m_14179_(amount, from.g, to.g),
                Mth.m_14179_(amount, from.b, to.b));
    }

    /**
     * Smoothstep 3v² - 2v³: 0 stays 0, 0.5 stays 0.5, 0.25 becomes 0.15625 and 1 stays 1. Outside
     * 0..1 it overshoots, which is why progress values are clamped before they get here.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Maps a segment index to a point; drawParametricArc calls it with indices 0 through segments
     * inclusive.
     */
    @FunctionalInterface
    private interface PointFunction {
        Vec3 at(int index);
    }

    /**
     * Plain RGB in 0..1 with no alpha; opacity is always passed separately to the vertex writers.
     */
    private record Color(float r, float g, float b) {
    }
}
