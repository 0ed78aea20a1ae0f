/*
 * Defines the mod's one Forge SimpleChannel, registers each payload with its direction, and routes
 * incoming packets: server-bound ones run on the server thread against the sending player, and
 * client-bound ones go to ClientNetworkPayloadHandler on the client only. Profile requests and
 * updates are answered here with ProfileSyncPayload snapshots built from SalvationSavedData.
 * Updates are staged in global and per-world maps inside SalvationPolicyRuntime.mutateAtRevision,
 * then committed and answered with a fresh snapshot carrying the outcome.
 */
package com.mivinor.findmesalvation.network;

import com.mivinor.findmesalvation.client.ClientNetworkPayloadHandler;
import com.mivinor.findmesalvation.common.ProfileFieldPatch;
import com.mivinor.findmesalvation.common.ProfileScope;
import com.mivinor.findmesalvation.common.RitualProfile;
import com.mivinor.findmesalvation.integration.SalvationIntegrationHooks;
import com.mivinor.findmesalvation.policy.SalvationPolicyRuntime;
import com.mivinor.findmesalvation.server.GlobalProfileData;
import com.mivinor.findmesalvation.server.ProfileOverride;
import com.mivinor.findmesalvation.server.RitualRideService;
import com.mivinor.findmesalvation.server.RitualService;
import com.mivinor.findmesalvation.server.SalvationSavedData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class SalvationNetwork {
  /**
   * Both sides accept only a peer whose channel version equals this string, so it must change
   * whenever the set, order or layout of payloads changes.
   */
  private static final String PROTOCOL = "30";
  private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("findme_salvation", "main"),
          () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

  private SalvationNetwork() {
  }

  /**
   * Message ids follow registration order, 0 through 11, so client and server must register in the
   * same sequence, and inserting a payload shifts every later id; the first six are server-bound
   * and the last six client-bound.
   */
  public static void register() {
    var id = 0;
    CHANNEL.registerMessage(id++, RitualChoicePayload.class, RitualChoicePayload::encode, RitualChoicePayload::decode,
            (packet, context) -> handleServer(context, player -> RitualService.resolveChoice(player, packet.targetUuid(),
                    packet.choice(), packet.policyRevision())), Optional.of(NetworkDirection.PLAY_TO_SERVER));
    CHANNEL.registerMessage(id++, RideInputPayload.class, RideInputPayload::encode, RideInputPayload::decode,
            (packet, context) -> handleServer(context, player -> RitualRideService.acceptInput(player, packet)),
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
    CHANNEL.registerMessage(id++, RideDismountPayload.class, RideDismountPayload::encode, RideDismountPayload::decode,
            (packet, context) -> handleServer(context, player -> RitualRideService.dismount(player, packet)),
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
    CHANNEL.registerMessage(id++, RideDashRequestPayload.class, RideDashRequestPayload::encode, RideDashRequestPayload::decode,
            (packet, context) -> handleServer(context, player -> RitualRideService.requestDash(player, packet)),
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
    CHANNEL.registerMessage(id++, ProfileRequestPayload.class, ProfileRequestPayload::encode, ProfileRequestPayload::decode,
            (packet, context) -> handleServer(context, player -> sendProfiles(player, packet.entityTypes())),
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
    CHANNEL.registerMessage(id++, ProfileUpdatePayload.class, ProfileUpdatePayload::encode, ProfileUpdatePayload::decode,
            (packet, context) -> handleServer(context, player -> updateProfiles(player, packet)),
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
    CHANNEL.registerMessage(id++, RitualStatePayload.class, RitualStatePayload::encode, RitualStatePayload::decode,
            (packet, context) -> handleClient(context, packet), Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    CHANNEL.registerMessage(id++, ProfileSyncPayload.class, ProfileSyncPayload::encode, ProfileSyncPayload::decode,
            (packet, context) -> handleClient(context, packet), Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    CHANNEL.registerMessage(id++, RideFeedbackPayload.class, RideFeedbackPayload::encode, RideFeedbackPayload::decode,
            (packet, context) -> handleClient(context, packet), Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    CHANNEL.registerMessage(id++, RideDashAckPayload.class, RideDashAckPayload::encode, RideDashAckPayload::decode,
            (packet, context) -> handleClient(context, packet), Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    CHANNEL.registerMessage(id++, RideTrickAckPayload.class, RideTrickAckPayload::encode, RideTrickAckPayload::decode,
            (packet, context) -> handleClient(context, packet), Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    CHANNEL.registerMessage(id, BossSuppressionPayload.class, BossSuppressionPayload::encode, BossSuppressionPayload::decode,
            (packet, context) -> handleClient(context, packet), Optional.of(NetworkDirection.PLAY_TO_CLIENT));
  }

  /**
   * A server-bound packet with no sending player is dropped but still marked handled; otherwise
   * the work is queued onto the server's main thread so it can touch world state.
   */
  private static void handleServer(Supplier<NetworkEvent.Context> supplier, Consumer<ServerPlayer> work) {
    var context = supplier.get();
    var sender = context.getSender();
    if (sender != null) {
      context.enqueueWork(() -> work.accept(sender));
    }
    context.setPacketHandled(true);
  }

  /**
   * DistExecutor keeps ClientNetworkPayloadHandler from being referenced on a dedicated server; on
   * the client the payload is handed over on the main thread.
   */
  private static void handleClient(Supplier<NetworkEvent.Context> supplier, Object payload) {
    var context = supplier.get();
    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> context.enqueueWork(() -> ClientNetworkPayloadHandler.handle(payload)));
    context.setPacketHandled(true);
  }

  private static void sendProfiles(ServerPlayer player, List<String> requested) {
    sendProfiles(player, requested, ProfileUpdatePayload.NO_REQUEST, ProfileSyncPayload.Result.SNAPSHOT);
  }

  /**
   * Duplicates are removed before the MAX_TYPES cap, so a request of ["a:b", "a:b", "c:d"] yields
   * at most two entries, each keyed by the parsed id's toString. The revision is read once, so
   * every entry in one reply shares it.
   */
  private static void sendProfiles(ServerPlayer player, List<String> requested, UUID requestId, ProfileSyncPayload.Result result) {
    var data = SalvationSavedData.get(player.m_20194_());
    var entries = new ArrayList<ProfileSyncPayload.Entry>();
    var revision = SalvationPolicyRuntime.policyService().revision();
    for (var type : requested.stream().distinct().limit(ProfileSyncPayload.MAX_TYPES).toList()) {
      // Types for which m_135820_ returns null are dropped without an entry or an error.
      var id = ResourceLocation.m_135820_(type);
      if (id != null) {
        entries.add(new ProfileSyncPayload.Entry(id.toString(), data.profile(id.toString()),
                data.hasProfile(id.toString()), data.hasGlobalProfile(id.toString()), revision));
      }
    }
    // The boolean sent with the entries is the same m_20310_(2) test that updateProfiles requires
    // before changing anything.
    sendToPlayer(player, new ProfileSyncPayload(entries, player.m_20310_(2), requestId, result));
  }

  /**
   * Every outcome, denial included, is answered with a fresh snapshot of the requested types
   * echoing the client's request id, so the client receives current data even after a conflict or
   * failure.
   */
  private static void updateProfiles(ServerPlayer player, ProfileUpdatePayload packet) {
    if (!player.m_20310_(2)) {
      sendProfiles(player, packet.entityTypes(), packet.requestId(), ProfileSyncPayload.Result.DENIED);
      return;
    }
    var data = SalvationSavedData.get(player.m_20194_());
    // The mutations run only through mutateAtRevision with the revision the client based its edit
    // on; its ACCEPTED, CONFLICT or FAILED is mapped one to one onto the reply result by an
    // exhaustive switch.
    var mutationResult = SalvationPolicyRuntime.mutateAtRevision(packet.expectedPolicyRevision(),
            () -> applyProfileMutations(data, packet.mutations()));
    ProfileSyncPayload.Result result = switch (mutationResult) {
      case ACCEPTED -> ProfileSyncPayload.Result.ACCEPTED;
      case CONFLICT -> ProfileSyncPayload.Result.CONFLICT;
      case FAILED -> ProfileSyncPayload.Result.FAILED;
    };
    sendProfiles(player, packet.entityTypes(), packet.requestId(), result);
  }

  // Stages all mutations first; world changes are written only if the global write succeeds.
  private static boolean applyProfileMutations(SalvationSavedData data, List<ProfileUpdatePayload.Mutation> mutations) {
    // For each scope an id sits in at most one of puts or resets, because every branch that adds
    // to one removes from the other; later mutations in the list see earlier ones through the
    // pending helpers.
    var globalPuts = new HashMap<String, ProfileOverride>();
    Set<String> globalResets = new HashSet<>();
    var worldPuts = new HashMap<String, ProfileOverride>();
    Set<String> worldResets = new HashSet<>();
    for (var mutation : mutations) {
      var parsed = ResourceLocation.m_135820_(mutation.entityType());
      // Unparseable entity types are skipped rather than rejected, so the rest of the batch still
      // applies.
      if (parsed == null) {
        continue;
      }
      var id = parsed.toString();
      if (mutation.operation() == ProfileUpdatePayload.Operation.PROMOTE_WORLD_TO_GLOBAL) {
        // Promotion needs a world override, staged or stored; without one this mutation does
        // nothing.
        var world = pendingWorldOverride(data, id, worldPuts, worldResets);
        if (world == null) {
          continue;
        }
        var global = pendingGlobalOverride(id, globalPuts, globalResets);
        var base = global == null
                ? RitualProfile.defaults()
                : global.applyTo(RitualProfile.defaults());
        // Masks are unioned, so a global mask of 0b011 and a world mask of 0b110 give 0b111, and
        // world.applyTo runs last, on top of the global result.
        var fields = (global == null ? 0L : global.fields()) | world.fields();
        globalPuts.put(id, new ProfileOverride(world.applyTo(base), fields));
        globalResets.remove(id);
        worldPuts.remove(id);
        worldResets.add(id);
      } else if (mutation.operation() == ProfileUpdatePayload.Operation.RESET) {
        // Reset drops any staged put for that scope and records the id for removal.
        if (mutation.scope() == ProfileScope.GLOBAL) {
          globalPuts.remove(id);
          globalResets.add(id);
        } else {
          worldPuts.remove(id);
          worldResets.add(id);
        }
      } else if (mutation.fields() != 0L) {
        // Reaching this point means a patch with a non-zero mask; a zero mask matches no branch
        // and the mutation is ignored.
        var existing = mutation.scope() == ProfileScope.GLOBAL
                ? pendingGlobalOverride(id, globalPuts, globalResets)
                : pendingWorldOverride(data, id, worldPuts, worldResets);
        // Global patches start from defaults plus the pending global override; world patches start
        // from the full pending effective profile, so the merge sees what this world would
        // currently use.
        var base = mutation.scope() == ProfileScope.GLOBAL
                ? existing == null ? RitualProfile.defaults() : existing.applyTo(RitualProfile.defaults())
                : pendingEffectiveProfile(data, id, globalPuts, globalResets, worldPuts, worldResets);
        var merged = ProfileFieldPatch.apply(base, mutation.profile(), mutation.fields());
        // The stored mask keeps earlier fields: an existing mask of 0b001 patched with 0b100
        // stores 0b101.
        var replacement = new ProfileOverride(merged, (existing == null ? 0L : existing.fields()) | mutation.fields());
        if (mutation.scope() == ProfileScope.GLOBAL) {
          globalPuts.put(id, replacement);
          globalResets.remove(id);
        } else {
          worldPuts.put(id, replacement);
          worldResets.remove(id);
        }
      }
    }
    // Global data is written first; if that write reports failure, the world data is left
    // untouched and false is returned.
    if (!GlobalProfileData.applyProfiles(globalPuts, globalResets)) {
      return false;
    }
    data.applyProfiles(worldPuts, worldResets);
    return true;
  }

  /**
   * A staged put wins, a staged reset hides the stored override by returning null, and only
   * otherwise is the stored global override read; null means no override.
   */
  private static ProfileOverride pendingGlobalOverride(String id, Map<String, ProfileOverride> puts, Set<String> resets) {
    if (puts.containsKey(id)) {
      return puts.get(id);
    }
    return resets.contains(id) ? null : GlobalProfileData.override(id);
  }

  private static ProfileOverride pendingWorldOverride(SalvationSavedData data, String id, Map<String, ProfileOverride> puts, Set<String> resets) {
    if (puts.containsKey(id)) {
      return puts.get(id);
    }
    return resets.contains(id) ? null : data.worldOverride(id);
  }

  /**
   * Layers defaults, then the pending global override, then the pending world override, each
   * applied over the previous result.
   */
  private static RitualProfile pendingEffectiveProfile(SalvationSavedData data, String id, Map<String, ProfileOverride> globalPuts,
                                                       Set<String> globalResets, Map<String, ProfileOverride> worldPuts,
                                                       Set<String> worldResets) {
    var global = pendingGlobalOverride(id, globalPuts, globalResets);
    var effective = global == null ? RitualProfile.defaults() : global.applyTo(RitualProfile.defaults());
    var world = pendingWorldOverride(data, id, worldPuts, worldResets);
    return world == null ? effective : world.applyTo(effective);
  }

  public static void sendToServer(Object payload) {
    CHANNEL.sendToServer(payload);
  }

  public static void sendToPlayer(ServerPlayer player, Object payload) {
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), payload);
  }

  public static void sendNear(ServerLevel level, Vec3 center, double radius, RitualStatePayload payload) {
    // Reaches players within the given radius of center in this level's dimension.
    CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(center.f_82479_, center.f_82480_,
                    center.f_82481_, radius, level.m_46472_())),
            payload);
  }

  public static void sendBossSuppression(LivingEntity entity) {
    sendBossSuppression(entity, List.of());
  }

  public static void sendBossSuppression(LivingEntity entity, Collection<UUID> bossBarUuids) {
    // Only an entity on a server level triggers a send; the payload is built once and sent to each
    // player that m_6907_ yields.
    if (entity.m_9236_() instanceof ServerLevel level) {
      var payload = bossSuppressionPayload(entity, bossBarUuids);
      level.m_6907_().forEach(player -> sendToPlayer(player, payload));
    }
  }

  public static void sendBossSuppression(ServerPlayer player, LivingEntity entity) {
    // Skips null arguments and players whose level is not the same instance as the entity's; the
    // bar ids come from SalvationIntegrationHooks.
    if (player == null || entity == null || player.m_9236_() != entity.m_9236_()) {
      return;
    }
    sendToPlayer(player, bossSuppressionPayload(entity, SalvationIntegrationHooks.bossBarUuids(entity)));
  }

  private static BossSuppressionPayload bossSuppressionPayload(LivingEntity entity, Collection<UUID> bossBarUuids) {
    // A null id collection becomes an empty list, and a larger one is cut to its first 32 elements
    // in iteration order.
    return new BossSuppressionPayload(entity.m_20148_(), entity.m_19879_(), entity.m_5446_().getString(),
            bossBarUuids == null ? List.of() : bossBarUuids.stream().limit(32).toList());
  }
}
