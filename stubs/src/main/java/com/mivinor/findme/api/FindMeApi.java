// Stand-in for the Find Me mod's com.mivinor.findme.api.FindMeApi, not the real one.
package com.mivinor.findme.api;

import com.mivinor.findme.common.CompanionKind;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Find Me's companion registry: owners, movement control with a tactical target, and storage. */
public final class FindMeApi {
    /** Another mod's answer to "who owns this creature?". */
    public interface OwnershipProvider { Optional<UUID> ownerOf(LivingEntity entity); }

    /** Find Me steering a creature: held at a fixed post or not, and the target it was sent at (may be null). */
    public record Control(boolean fixedPost, UUID target) {}

    public static final List<OwnershipProvider> PROVIDERS = new CopyOnWriteArrayList<>();
    /** Creatures registered with Find Me itself → owner. */
    public static final Map<UUID, UUID> OWNERS = new HashMap<>();
    public static final Map<UUID, Control> CONTROLLED = new HashMap<>();
    /** Creatures taken into storage → the kind they were stored as. */
    public static final Map<UUID, CompanionKind> STORED = new HashMap<>();
    /** Whether storage has room; a full storage refuses hand-offs. */
    public static boolean storageOpen = true;

    private FindMeApi() {}

    public static void registerOwnershipProvider(OwnershipProvider provider) { PROVIDERS.add(provider); }

    public static Optional<UUID> registeredOwnerUuid(MinecraftServer server, LivingEntity entity) {
        UUID owner = OWNERS.get(entity.m_20148_());
        if (owner != null) return Optional.of(owner);
        for (OwnershipProvider provider : PROVIDERS) {
            Optional<UUID> answer = provider.ownerOf(entity);
            if (answer.isPresent()) return answer;
        }
        return Optional.empty();
    }

    public static boolean isMovementControlled(LivingEntity entity) { return CONTROLLED.containsKey(entity.m_20148_()); }

    public static boolean isFixedPost(LivingEntity entity) {
        Control control = CONTROLLED.get(entity.m_20148_());
        return control != null && control.fixedPost();
    }

    public static Optional<UUID> tacticalTargetUuid(LivingEntity entity) {
        Control control = CONTROLLED.get(entity.m_20148_());
        return control == null ? Optional.empty() : Optional.ofNullable(control.target());
    }

    /** Registers the creature to the player and takes it out of the world into storage. */
    public static boolean bindAndStore(ServerPlayer player, LivingEntity entity, CompanionKind kind) {
        if (!storageOpen) return false;
        OWNERS.put(entity.m_20148_(), player.m_20148_());
        STORED.put(entity.m_20148_(), kind);
        entity.m_146870_();
        return true;
    }
}
