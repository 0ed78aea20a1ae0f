/*
 * Forge client event handlers that run the mod's client side. At the start of each client tick
 * they sample ride input and pass it to the ride trick, ride controller and barrel-roll states. At
 * the end of the tick they finish those states, tick the ritual and HUD state, and send either the
 * input or a dismount request to the server. Static fields carry the sampled input, the last sent
 * input and a resend counter between the two tick phases, and a level change or logout resets the
 * session. The other handlers forward render, input, FOV and camera events, hide suppressed boss
 * bars and boss music, and roll the pose stack around a rolling mount.
 */
package com.mivinor.findmesalvation.client;

import com.mivinor.findmesalvation.FindMeSalvationMod;
import com.mivinor.findmesalvation.common.GenericRideAuthority;
import com.mivinor.findmesalvation.common.RiderPosePolicy;
import com.mivinor.findmesalvation.network.RideDismountPayload;
import com.mivinor.findmesalvation.network.RideInputPayload;
import com.mivinor.findmesalvation.network.SalvationNetwork;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

public final class ClientEvents {
    /**
     * Defaults to GLFW X. While riding an authorized mount, pressing it makes the end-of-tick
     * handler send a dismount request instead of ride input, and its bound key name fills the
     * onboard hint.
     */
    private static final KeyMapping DISMOUNT_KEY = new KeyMapping(
            "key.findme_salvation.dismount",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_X,
            "key.categories.findme_salvation"
    );
    /**
     * Key code -1 is GLFW's unknown key, so this mapping starts unbound until the user assigns a
     * key.
     */
    private static final KeyMapping EDITOR_KEY = new KeyMapping(
            "key.findme_salvation.editor",
            InputConstants.Type.KEYSYM,
            -1,
            "key.categories.findme_salvation"
    );
    /**
     * Last snapshot treated as sent, or null after a dismount, after leaving an authorized mount
     * or after a session reset; null never equals a snapshot, so the next one is always sent.
     */
    private static RideInputPayload lastRideInput;
    /**
     * Read at tick start and reused at tick end. It starts all-zero so an END phase that runs
     * before any START still has a value.
     */
    private static RideInputPayload currentRideInput = new RideInputPayload(0f, 0f, false, false, false);
    /**
     * Counts consecutive END ticks that skipped an unchanged snapshot. Sent, then 0→1→2→3→4
     * skipped, then sent again, so unchanged input goes out every fifth tick.
     */
    private static int rideInputHeartbeat;
    private static int rideDiagnosticTicks;
    /**
     * Compared by reference, so a different level object counts as a change even if it looks the
     * same.
     */
    private static ClientLevel lastLevel;

    private ClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTickPre(TickEvent.ClientTickEvent event) {
        // Only START runs here and onClientTick handles END, so prepare runs before the rest of
        // the tick and finish runs after it.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Any change, including to or from null, resets the session once. Textures are prewarmed
        // only when the new level is non-null.
        if (mc.f_91073_ != lastLevel) {
            lastLevel = mc.f_91073_;
            ClientSessionState.reset(mc.f_91073_ == null ? "level-cleared" : "level-changed");
            if (mc.f_91073_ != null) {
                RitualWorldRenderer.prewarmTextures();
            }
        }
        // One snapshot per tick, passed to the three states in this fixed order and reused by the
        // END handler.
        currentRideInput = readRideInput(mc);
        ClientRideTrickState.tick(mc, currentRideInput);
        ClientGenericRideController.prepare(mc, currentRideInput);
        ClientBarrelRollState.tick(mc, currentRideInput);
        // The counter grows only while mounted on a LivingEntity, and shouldSampleDiagnostics
        // decides from it which ticks log.
        if (mc.f_91074_ != null && mc.f_91074_.m_20202_() instanceof LivingEntity mount) {
            rideDiagnosticTicks++;
            if (ClientGenericRideController.shouldSampleDiagnostics(rideDiagnosticTicks)) {
                FindMeSalvationMod.diagnostic(
                        "[Salvation ride/client-tick] tick={} vehicle={} input=({},{},jump={},descend={},sprint={}) active={} controlledLocal={} feedback={} pos={} velocity={}",
                        rideDiagnosticTicks,
                        mount.m_20148_(),
                        currentRideInput.strafe(),
                        currentRideInput.forward(),
                        currentRideInput.jump(),
                        currentRideInput.descend(),
                        currentRideInput.sprint(),
                        GenericRideAuthority.isActive(mount),
                        mount.m_6109_(),
                        ClientRideFeedback.controlFor(mount.m_20148_()) != null,
                        mount.m_20182_(),
                        mount.m_20184_()
                );
            }
        } else {
            rideDiagnosticTicks = 0;
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // finish pairs with prepare from the START phase and runs before the trick state's
        // afterPhysics step.
        ClientGenericRideController.finish(mc);
        ClientRideTrickState.afterPhysics(mc);
        ClientRitualState.tick();
        ClientBossSuppressionState.tick();
        RitualJudgmentHud.tick();
        ClientRideFeedback.tick(currentRideInput);

        // Needs a non-null f_91074_, no f_91080_ and no active judgment HUD. Opening the editor
        // returns before the send logic, so lastRideInput and the heartbeat keep their values this
        // tick.
        if (mc.f_91074_ != null
                && mc.f_91080_ == null
                && !RitualJudgmentHud.isActive()
                && EDITOR_KEY.m_90859_()) {
            RitualProfileManagerScreen.open();
            return;
        }

        // Input goes out only while riding a LivingEntity whose UUID ClientRideFeedback has
        // authorized. Otherwise the send state is cleared below.
        if (mc.f_91074_ != null
                && mc.f_91074_.m_20202_() instanceof LivingEntity mount
                && ClientRideFeedback.isAuthorized(mount.m_20148_())) {
            // While f_91080_ is set, the dismount key is not checked and the all-zero snapshot
            // from readRideInput is sent as ordinary input.
            if (mc.f_91080_ != null || !DISMOUNT_KEY.m_90859_()) {
                // Unchanged input is only resent after a few ticks as a heartbeat
                RideInputPayload snapshot = currentRideInput;
                if (snapshot.equals(lastRideInput) && rideInputHeartbeat < 4) {
                    rideInputHeartbeat++;
                } else {
                    // If bind returns null, nothing is sent, but the snapshot still counts as sent
                    // and the heartbeat restarts.
                    RideInputPayload payload = ClientRideFeedback.bind(snapshot);
                    if (payload != null) {
                        SalvationNetwork.sendToServer(payload);
                    }
                    lastRideInput = snapshot;
                    rideInputHeartbeat = 0;
                }
            } else {
                // A null request is dropped. Either way the send state is cleared, so the first
                // input after the key is released is sent at once.
                RideDismountPayload request = ClientRideFeedback.dismountRequest();
                if (request != null) {
                    SalvationNetwork.sendToServer(request);
                }
                lastRideInput = null;
                rideInputHeartbeat = 0;
            }
            return;
        }
        // Clearing here makes the first tick on an authorized mount send immediately.
        lastRideInput = null;
        rideInputHeartbeat = 0;
    }

    /**
     * Each axis is one key's state minus its opposite key's, for example 1 − 0 = 1, while both or
     * neither down gives 1 − 1 = 0. With f_91074_ null or f_91080_ set, every field is zero or
     * false.
     */
    private static RideInputPayload readRideInput(Minecraft mc) {
        boolean available = mc.f_91074_ != null && mc.f_91080_ == null;
        float forward = available
                ? (mc.f_91066_.f_92085_.m_90857_() ? 1f : 0f) - (mc.f_91066_.f_92087_.m_90857_() ? 1f : 0f)
                : 0f;
        float strafe = available
                ? (mc.f_91066_.f_92086_.m_90857_() ? 1f : 0f) - (mc.f_91066_.f_92088_.m_90857_() ? 1f : 0f)
                : 0f;
        // The constructor takes strafe before forward.
        return new RideInputPayload(
                strafe,
                forward,
                available && mc.f_91066_.f_92089_.m_90857_(),
                available && mc.f_91066_.f_92090_.m_90857_(),
                available && mc.f_91066_.f_92091_.m_90857_()
        );
    }

    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(DISMOUNT_KEY);
        event.register(EDITOR_KEY);
    }

    public static void showDismountHint() {
        Minecraft mc = Minecraft.m_91087_();
        // The argument is DISMOUNT_KEY's current binding name, so the hint follows whatever key
        // the user has bound.
        Component hint = Component.m_237110_("mount.onboard", new Object[]{DISMOUNT_KEY.m_90863_()});
        // The same hint component goes both to f_91065_ and to m_240477_().
        mc.f_91065_.m_93063_(hint, false);
        mc.m_240477_().m_168785_(hint);
    }

    @SubscribeEvent
    public static void onClientLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // With lastLevel null, the next start tick that sees a level resets and prewarms again,
        // even if the same level object returns.
        lastLevel = null;
        ClientSessionState.reset("logging-out");
    }

    /**
     * Returns all ride send and diagnostic state to its starting values, so the next authorized
     * tick sends at once and diagnostics count from zero.
     */
    static void resetRideSession() {
        lastRideInput = null;
        currentRideInput = new RideInputPayload(0f, 0f, false, false, false);
        rideInputHeartbeat = 0;
        rideDiagnosticTicks = 0;
    }

    @SubscribeEvent
    public static void registerClientCommands(RegisterClientCommandsEvent event) {
        // Registers the client-only command "salvation editor", which opens the profile manager
        // and returns 1.
        event.getDispatcher().register(Commands.m_82127_("salvation")
                .then(Commands.m_82127_("editor").executes(context -> {
                    RitualProfileManagerScreen.open();
                    return 1;
                })));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        RitualWorldRenderer.render(event);
    }

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        RitualJudgmentHud.handleMouse(event);
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        RitualJudgmentHud.render(event);
        ClientRideTrickState.render(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        // Runs at HIGHEST priority, so the cancel happens before lower-priority listeners see the
        // event.
        if (ClientBossSuppressionState.shouldSuppress(event.getBossEvent().m_18860_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        // Only RECORDS and MUSIC sounds reach the reflective lookup. A sound already cleared to
        // null by an earlier listener also returns here.
        if (sound == null || !isBossMusicSource(sound.m_8070_())) {
            return;
        }
        Entity source = reflectedEntity(sound);
        if (source != null && ClientBossSuppressionState.isSuppressedEntity(source)) {
            // A null sound in PlaySoundEvent means nothing plays.
            event.setSound(null);
            FindMeSalvationMod.diagnostic(
                    "[Salvation boss/client-music-hide] sound={} source={} entity={}",
                    sound.m_7904_(),
                    sound.m_8070_(),
                    source.m_20148_()
            );
        }
    }

    private static boolean isBossMusicSource(SoundSource source) {
        return source == SoundSource.RECORDS || source == SoundSource.MUSIC;
    }

    // Finds the entity a sound is bound to by scanning its fields and no-arg getters
    private static Entity reflectedEntity(Object sound) {
        // Walks from the runtime class up to but not including Object. In each class, fields are
        // tried before methods, and the first Entity found is returned, so a subclass field wins
        // over any superclass getter.
        for (Class<?> current = sound.getClass();
             current != null && current != Object.class;
             current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                try {
                    // A field that can't be opened or read is skipped, because every reflective or
                    // runtime failure is swallowed.
                    field.setAccessible(true);
                    Object value = field.get(sound);
                    if (value instanceof Entity entity) {
                        return entity;
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
            for (Method method : current.getDeclaredMethods()) {
                // Only no-argument methods declared to return Entity or a subtype are invoked. A
                // null result moves on to the next method.
                if (method.getParameterCount() != 0
                        || !Entity.class.isAssignableFrom(method.getReturnType())) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    Object value = method.invoke(sound);
                    if (value instanceof Entity entity) {
                        return entity;
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void onComputeFov(ComputeFovModifierEvent event) {
        ClientRideFeedback.applyFov(event);
    }

    @SubscribeEvent
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        ClientBarrelRollState.applyCamera(event);
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        Entity vehicle = event.getEntity().m_20202_();
        PlayerModel<?> model = event.getRenderer().m_7200_();
        // The flag is recomputed from its current value, from whether the vehicle has active
        // generic ride authority (a null vehicle counts as inactive) and from the seat pose mode.
        // The vehicle is passed even when it is null.
        model.f_102817_ = RiderPosePolicy.renderCrouching(model.f_102817_,
                vehicle != null && GenericRideAuthority.isActive(vehicle), GenericRideAuthority.seatPoseMode(vehicle));
    }

    // Banks the rolling mount and its rider about the mount's forward axis through its middle; Post pops it again.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity mount = ClientBarrelRollState.rollingMountFor(event.getEntity());
        if (mount == null) {
            return;
        }
        // The pose stack sits at the rendered entity, so the pivot is the mount's position
        // relative to it plus half of m_20206_(). For the mount itself this is (0, 0.9, 0) when
        // m_20206_() is 1.8.
        Vec3 pivot = mount.m_20182_().m_82546_(event.getEntity().m_20182_()).m_82520_(0.0D, mount.m_20206_() * 0.5D, 0.0D);
        double yaw = Math.toRadians(mount.m_146908_());
        PoseStack pose = event.getPoseStack();
        // This push must be undone by the pop in onRenderLivingPost. Both check rollingMountFor,
        // so they stay paired only while it gives the same answer in Pre and Post.
        pose.m_85836_();
        pose.m_85837_(pivot.f_82479_, pivot.f_82480_, pivot.f_82481_);
        // The axis (−sin yaw, 0, cos yaw) is horizontal and of unit length: yaw 0 gives (0, 0, 1)
        // and yaw 90 gives (−1, 0, 0).
        pose.m_252781_(new Quaternionf().rotateAxis(-ClientBarrelRollState.rollRadiansFor(event.getEntity(), event.getPartialTick()),
                (float) -Math.sin(yaw), 0.0F, (float) Math.cos(yaw)));
        // Translating to the pivot, rotating and translating back makes the rotation turn about
        // the pivot instead of the entity's origin.
        pose.m_85837_(-pivot.f_82479_, -pivot.f_82480_, -pivot.f_82481_);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        if (ClientBarrelRollState.rollingMountFor(event.getEntity()) != null) {
            event.getPoseStack().m_85849_();
        }
    }
}
