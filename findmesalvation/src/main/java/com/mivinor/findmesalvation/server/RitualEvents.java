/*
 * Forge event handlers that pass server game events on to the mod's static services, which hold
 * the per-player and per-entity state. Damage is handled in two passes: a highest-priority pass
 * can cancel ride-hazard damage, and a lowest-priority pass runs tamed-combat handling before
 * ritual handling, which runs only if the event is still uncanceled. Each server tick starts with
 * ride preparation and ends with combat, then rituals, then ride finishing. Logout, dimension
 * change, leaving a level and server stop each clear the matching state from the services
 * involved.
 */
package com.mivinor.findmesalvation.server;

import com.mivinor.findmesalvation.FindMeSalvationMod;
import com.mivinor.findmesalvation.api.ride.RideStopReason;
import com.mivinor.findmesalvation.network.SalvationNetwork;
import com.mivinor.findmesalvation.policy.DatapackPolicyReloadListener;
import com.mivinor.findmesalvation.policy.SalvationPolicyRuntime;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.AnimalTameEvent;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * The handlers are instance methods, so an instance has to be registered on the Forge event bus
 * before any of them fire; they keep no state of their own.
 */
public final class RitualEvents {
  @SubscribeEvent
  public void onAddReloadListeners(AddReloadListenerEvent event) {
    // A new listener is added every time Forge collects reload listeners, so datapack policies are
    // read again on each reload.
    event.addListener(new DatapackPolicyReloadListener());
  }

  /**
   * Highest priority lets tamed-combat rules see the attack before lower-priority handlers can
   * cancel or change it.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public void onAttack(LivingAttackEvent event) {
    TamedCombatService.handleIncomingAttack(event);
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public void onRideDamage(LivingHurtEvent event) {
    // A hazard is anything in the damage-type tag or either of the two listed damage types; the
    // flag only decides whether a diagnostic is logged.
    boolean rideHazard = event.getSource().m_269533_(DamageTypeTags.f_268549_)
            || event.getSource().m_276093_(DamageTypes.f_268722_)
            || event.getSource().m_276093_(DamageTypes.f_268752_);
    // Prevention is asked for every hurt event, not only for hazards, so cancellation does not
    // depend on the tag check above.
    boolean prevented = RitualRideService.preventsRideDamage(event.getEntity(), event.getSource());
    if (rideHazard) {
      FindMeSalvationMod.diagnostic("[Salvation ride/damage] victim={} uuid={} source={} amount={} vehicle={} prevented={}",
              EntityType.m_20613_(event.getEntity().m_6095_()), event.getEntity().m_20148_(),
              event.getSource().m_19385_(), event.getAmount(),
              event.getEntity().m_20202_() == null ? "none" : event.getEntity().m_20202_().m_20148_(), prevented);
    }
    // Cancelling at highest priority means onDamage below never sees this hit, because it does not
    // ask to receive canceled events.
    if (prevented) {
      event.setCanceled(true);
    }
  }

  /**
   * Lowest priority lets every other handler adjust or cancel the event first.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public void onDamage(LivingHurtEvent event) {
    TamedCombatService.handleIncomingDamage(event);
    // Combat handling may cancel the event, and ritual handling is skipped for a canceled hit, so
    // it only ever sees damage that is still going ahead.
    if (!event.isCanceled()) {
      RitualService.handleIncomingDamage(event);
    }
  }

  /**
   * Lowest priority means any target change made by other handlers is already in place when combat
   * rules inspect it.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public void onTargetChange(LivingChangeTargetEvent event) {
    TamedCombatService.handleTargetChange(event);
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
    // Both interaction variants go to the same handler at highest priority, so taming is tried
    // before other interaction handlers act.
    TamingInteractionService.interact(event);
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
    TamingInteractionService.interact(event);
  }

  @SubscribeEvent
  public void onAnimalTame(AnimalTameEvent event) {
    TamingInteractionService.onAnimalTame(event);
  }

  @SubscribeEvent
  public void onBabySpawn(BabyEntitySpawnEvent event) {
    BreedingService.onBabySpawn(event);
  }

  @SubscribeEvent
  public void onRegisterCommands(RegisterCommandsEvent event) {
    // The /salvation root is gated by the source's m_6761_(2) check, and both subcommands inherit
    // that requirement.
    event.getDispatcher().register(Commands.m_82127_("salvation")
            .requires(source -> source.m_6761_(2))
            .then(Commands.m_82127_("profiles")
                    .then(Commands.m_82127_("reload").executes(context -> {
                      int count = SalvationPolicyRuntime.reloadGlobalProfiles();
                      context.getSource().m_288197_(() ->
                              Component.m_237113_("Reloaded " + count
                                      + " global Salvation profiles from " + GlobalProfileData.path()), true);
                      // Returning the reload count makes it the command's result, so it is the
                      // value that command blocks and execute-store read.
                      return count;
                    })))
            .then(Commands.m_82127_("policies")
                    .then(Commands.m_82127_("status").executes(context -> {
                      long revision = SalvationPolicyRuntime.policyService().revision();
                      int layers = SalvationPolicyRuntime.layerCount();
                      context.getSource().m_288197_(() -> Component.m_237113_(
                              "Salvation creature policies: revision=" + revision
                                      + ", layers=" + layers), false);
                      // Only the layer count becomes the command's result; the revision appears
                      // only in the message.
                      return layers;
                    }))));
  }

  @SubscribeEvent
  public void onServerTick(TickEvent.ServerTickEvent event) {
    // START prepares ride state before the world ticks; END finishes rides last, after combat and
    // rituals have run for the same tick.
    if (event.phase == TickEvent.Phase.START) {
      RitualRideService.prepareTick(event.getServer());
    } else {
      TamedCombatService.tick(event.getServer());
      RitualService.tick(event.getServer());
      RitualRideService.finishTick(event.getServer());
    }
  }

  @SubscribeEvent
  public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    // Every service that tracks players drops the state keyed by the leaving player's UUID.
    RitualService.cancelForPlayer(event.getEntity().m_20148_());
    RitualRideService.removePlayer(event.getEntity().m_20148_());
    TamingInteractionService.clearPlayer(event.getEntity().m_20148_());
    TamedCombatService.clearPlayer(event.getEntity().m_20148_());
    BreedingService.clearPlayer(event.getEntity().m_20148_());
  }

  @SubscribeEvent
  public void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
    // Only rituals and rides end on a dimension change, and the ride is stopped with
    // DIMENSION_CHANGE as its reason; taming, combat and breeding state for the player is kept.
    RitualService.cancelForPlayer(event.getEntity().m_20148_());
    RitualRideService.removePlayer(event.getEntity().m_20148_(), RideStopReason.DIMENSION_CHANGE);
  }

  @SubscribeEvent
  public void onStartTracking(PlayerEvent.StartTracking event) {
    // A player who starts tracking a Salvation-tamed living entity is sent the boss-suppression
    // packet for it; any other pairing sends nothing.
    if (event.getEntity() instanceof ServerPlayer player
            && event.getTarget() instanceof LivingEntity living
            && TamingOwnershipService.isSalvationTamed(living)) {
      SalvationNetwork.sendBossSuppression(player, living);
    }
  }

  @SubscribeEvent
  public void onEntityLeave(EntityLeaveLevelEvent event) {
    // Nothing is cleared when the level's m_5776_() is true.
    if (event.getLevel().m_5776_()) {
      return;
    }
    // Each service drops whatever it holds under the departing entity's UUID.
    RitualService.cancelForEntity(event.getEntity().m_20148_());
    RitualRideService.removeEntity(event.getEntity().m_20148_());
    TamingInteractionService.clearEntity(event.getEntity().m_20148_());
    TamedCombatService.removeEntity(event.getEntity().m_20148_());
    BreedingService.removeEntity(event.getEntity().m_20148_());
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public void onEntityJoin(EntityJoinLevelEvent event) {
    if (event.getLevel().m_5776_()) {
      return;
    }
    // Interrupted-freeze recovery runs for each living entity before the projectile check.
    if (event.getEntity() instanceof LivingEntity living) {
      RitualService.recoverInterruptedFreeze(living);
    }
    // Canceling the join keeps the entity out of the level, and returning here means a blocked
    // projectile is never registered with combat tracking.
    if (TamedCombatService.shouldBlockProjectile(event.getEntity())) {
      event.setCanceled(true);
      return;
    }
    TamedCombatService.registerEntity(event.getEntity());
  }

  @SubscribeEvent
  public void onServerStopping(ServerStoppingEvent event) {
    // The services are called statically, so their state is reset here, together with the policy
    // runtime, before another server session can start.
    RitualService.clearAll();
    RitualRideService.clearAll();
    TamingInteractionService.clearAll();
    TamedCombatService.clearAll();
    BreedingService.clearAll();
    SalvationPolicyRuntime.clear();
    FindMeSalvationMod.diagnostic("[Salvation server/session-reset] reason=server-stopping");
  }
}
