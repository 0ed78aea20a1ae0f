/*
 * Keeps process-wide registries of which entity UUIDs are marked active, with separate client and
 * server halves. Client entries carry seat X/Y/Z offsets, a position mode, a pose and an anchor,
 * while the server keeps only a pose per entity. isActive and seatPoseMode pick the half from the
 * f_46443_ flag of the entity's m_9236_(). Each getter falls back to 0, UNIFIED, SITTING or
 * SeatAnchor.defaults() when there is no entry, so a caller never gets null. Concurrent
 * collections let several threads read and write. A thread-local marks dismounts that run inside
 * runExplicitDismount.
 */
package com.mivinor.findmesalvation.common;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class GenericRideAuthority {
    private static final Set<UUID> CLIENT_ACTIVE = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Float> CLIENT_SEAT_Y = new ConcurrentHashMap<>();
    private static final Map<UUID, Float> CLIENT_SEAT_X = new ConcurrentHashMap<>();
    private static final Map<UUID, Float> CLIENT_SEAT_Z = new ConcurrentHashMap<>();
    private static final Map<UUID, SeatPositionMode> CLIENT_SEAT_MODE = new ConcurrentHashMap<>();
    private static final Map<UUID, SeatPoseMode> CLIENT_SEAT_POSE = new ConcurrentHashMap<>();
    private static final Map<UUID, SeatAnchor> CLIENT_SEAT_ANCHOR = new ConcurrentHashMap<>();
    private static final Set<UUID> SERVER_ACTIVE = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, SeatPoseMode> SERVER_SEAT_POSE = new ConcurrentHashMap<>();
    /**
     * Per thread, so a mark set on one thread is not seen by isExplicitDismount on another.
     */
    private static final ThreadLocal<UUID> EXPLICIT_DISMOUNT = new ThreadLocal<>();

    private GenericRideAuthority() {}

    public static boolean isActive(Entity entity) {
        return (entity.m_9236_().f_46443_ ? CLIENT_ACTIVE : SERVER_ACTIVE).contains(entity.m_20148_());
    }

    public static void authorizeClient(
            final UUID entityUuid,
            final float seatXOffset,
            final float seatYOffset,
            final float seatZOffset,
            final SeatPositionMode seatMode,
            final SeatPoseMode seatPoseMode,
            final SeatAnchor seatAnchor
    ) {
        CLIENT_ACTIVE.add(entityUuid);
        // NaN and infinite offsets are stored as 0, and null modes and anchors get the same
        // defaults the getters use, so stored client values are always finite and non-null.
        CLIENT_SEAT_X.put(entityUuid, Float.isFinite(seatXOffset) ? seatXOffset : 0.0F);
        CLIENT_SEAT_Y.put(entityUuid, Float.isFinite(seatYOffset) ? seatYOffset : 0.0F);
        CLIENT_SEAT_Z.put(entityUuid, Float.isFinite(seatZOffset) ? seatZOffset : 0.0F);
        CLIENT_SEAT_MODE.put(entityUuid, seatMode == null ? SeatPositionMode.UNIFIED : seatMode);
        CLIENT_SEAT_POSE.put(entityUuid, seatPoseMode == null ? SeatPoseMode.SITTING : seatPoseMode);
        CLIENT_SEAT_ANCHOR.put(entityUuid, seatAnchor == null ? SeatAnchor.defaults() : seatAnchor);
    }

    /**
     * Removes the UUID from every client collection that authorizeClient writes. A new client
     * collection has to be added here and in clearClient too, or its stale seat data outlives the
     * entry.
     */
    public static void revokeClient(final UUID entityUuid) {
        CLIENT_ACTIVE.remove(entityUuid);
        CLIENT_SEAT_Y.remove(entityUuid);
        CLIENT_SEAT_X.remove(entityUuid);
        CLIENT_SEAT_Z.remove(entityUuid);
        CLIENT_SEAT_MODE.remove(entityUuid);
        CLIENT_SEAT_POSE.remove(entityUuid);
        CLIENT_SEAT_ANCHOR.remove(entityUuid);
    }

    public static void clearClient() {
        CLIENT_ACTIVE.clear();
        CLIENT_SEAT_Y.clear();
        CLIENT_SEAT_X.clear();
        CLIENT_SEAT_Z.clear();
        CLIENT_SEAT_MODE.clear();
        CLIENT_SEAT_POSE.clear();
        CLIENT_SEAT_ANCHOR.clear();
    }

    public static float clientSeatYOffset(final UUID entityUuid) {
        return CLIENT_SEAT_Y.getOrDefault(entityUuid, 0.0F);
    }

    public static float clientSeatXOffset(final UUID entityUuid) {
        return CLIENT_SEAT_X.getOrDefault(entityUuid, 0.0F);
    }

    public static float clientSeatZOffset(final UUID entityUuid) {
        return CLIENT_SEAT_Z.getOrDefault(entityUuid, 0.0F);
    }

    public static SeatPositionMode clientSeatMode(final UUID entityUuid) {
        return CLIENT_SEAT_MODE.getOrDefault(entityUuid, SeatPositionMode.UNIFIED);
    }

    public static SeatPoseMode clientSeatPoseMode(final UUID entityUuid) {
        return CLIENT_SEAT_POSE.getOrDefault(entityUuid, SeatPoseMode.SITTING);
    }

    public static SeatAnchor clientSeatAnchor(final UUID entityUuid) {
        return CLIENT_SEAT_ANCHOR.getOrDefault(entityUuid, SeatAnchor.defaults());
    }

    /**
     * Makes the server set equal to entityUuids. retainAll drops ids that are not listed, along
     * with their poses, and addAll then adds the new ones. An id in both the old and new sets is
     * never removed, so a concurrent isActive on it keeps returning true. Example: active {A,B}
     * with input {B,C} becomes {B,C}, where B keeps its pose and C has none and reads as SITTING.
     */
    public static void setServerActive(final Set<UUID> entityUuids) {
        SERVER_ACTIVE.retainAll(entityUuids);
        SERVER_SEAT_POSE.keySet().retainAll(entityUuids);
        SERVER_ACTIVE.addAll(entityUuids);
    }

    public static void authorizeServer(final UUID entityUuid, final SeatPoseMode seatPoseMode) {
        if (entityUuid == null) {
            return;
        }
        SERVER_ACTIVE.add(entityUuid);
        SERVER_SEAT_POSE.put(entityUuid, seatPoseMode == null ? SeatPoseMode.SITTING : seatPoseMode);
    }

    public static void revokeServer(final UUID entityUuid) {
        SERVER_ACTIVE.remove(entityUuid);
        SERVER_SEAT_POSE.remove(entityUuid);
    }

    public static void clearServer() {
        SERVER_ACTIVE.clear();
        SERVER_SEAT_POSE.clear();
    }

    public static SeatPoseMode seatPoseMode(final Entity entity) {
        if (entity == null) {
            return SeatPoseMode.SITTING;
        }
        return entity.m_9236_().f_46443_
                ? clientSeatPoseMode(entity.m_20148_())
                : SERVER_SEAT_POSE.getOrDefault(entity.m_20148_(), SeatPoseMode.SITTING);
    }

    /**
     * Marks the player's UUID for the current thread only while action runs. The finally clears
     * the mark even when action throws, so a later dismount on this thread is not taken as
     * explicit.
     */
    public static void runExplicitDismount(final Player player, final Runnable action) {
        EXPLICIT_DISMOUNT.set(player.m_20148_());
        try {
            action.run();
        } finally {
            EXPLICIT_DISMOUNT.remove();
        }
    }

    /**
     * True only on the thread running runExplicitDismount for this same player. With no mark,
     * get() returns null and equals gives false.
     */
    public static boolean isExplicitDismount(final Player player) {
        return player.m_20148_().equals(EXPLICIT_DISMOUNT.get());
    }
}
