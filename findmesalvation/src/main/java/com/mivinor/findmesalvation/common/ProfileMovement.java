/*
 * Encodes which movement kinds a profile allows as a 3-bit mask (WALK 1, FLY 2, SWIM 4), with one
 * constant for each combination and AUTO for none. toggle flips one kind and looks the new mask
 * up, so toggling away the only allowed kind returns AUTO. resolveActive picks the kind to use for
 * an entity at this moment. Under AUTO it chooses SWIM or WALK from the entity's m_20072_() check.
 * Otherwise SWIM wins when it is supported and that check holds, and FLY wins when walking is
 * unsupported or the entity is not grounded. After that it falls back to WALK, then FLY, then
 * SWIM.
 */
package com.mivinor.findmesalvation.common;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;

public enum ProfileMovement {
    AUTO(0),
    WALK(1),
    FLY(2),
    SWIM(4),
    WALK_FLY(3),
    WALK_SWIM(5),
    FLY_SWIM(6),
    ALL(7);

    private final int mask;

    ProfileMovement(final int mask) {
        this.mask = mask;
    }

    public boolean isAuto() {
        return mask == 0;
    }

    public boolean supports(final CompanionMoveType type) {
        return (mask & bit(type)) != 0;
    }

    public ProfileMovement toggle(final CompanionMoveType type) {
        final int typeBit = bit(type);
        // Example: WALK_FLY.toggle(FLY) gives 3 ^ 2 = 1, which is WALK, and WALK.toggle(FLY) gives
        // 3, which is WALK_FLY.
        return typeBit == 0 ? this : fromMask(mask ^ typeBit);
    }

    public Optional<CompanionMoveType> explicitType() {
        return switch (mask) {
            case 1 -> Optional.of(CompanionMoveType.WALK);
            case 2 -> Optional.of(CompanionMoveType.FLY);
            case 4 -> Optional.of(CompanionMoveType.SWIM);
            default -> Optional.empty();
        };
    }

    public CompanionMoveType resolveActive(final LivingEntity entity) {
        if (isAuto()) {
            return entity.m_20072_() ? CompanionMoveType.SWIM : CompanionMoveType.WALK;
        }
        if (supports(CompanionMoveType.SWIM) && entity.m_20072_()) {
            return CompanionMoveType.SWIM;
        }
        // Grounded when on ground or when the space just below the bounding box is blocked.
        final boolean grounded = entity.m_20096_()
                || !entity.m_9236_().m_45756_(entity, entity.m_20191_().m_82386_(0.0, -0.1, 0.0));
        // Example: WALK_FLY gives WALK while grounded and FLY in the air, while FLY alone gives
        // FLY either way.
        if (supports(CompanionMoveType.FLY) && (!supports(CompanionMoveType.WALK) || !grounded)) {
            return CompanionMoveType.FLY;
        }
        if (supports(CompanionMoveType.WALK)) return CompanionMoveType.WALK;
        if (supports(CompanionMoveType.FLY)) return CompanionMoveType.FLY;
        // Reached only for a SWIM-only mask when the m_20072_() check is false.
        return CompanionMoveType.SWIM;
    }

    public static ProfileMovement fromType(final CompanionMoveType type) {
        return fromMask(bit(type));
    }

    private static ProfileMovement fromMask(final int mask) {
        final int bounded = mask & 0b111;
        for (final ProfileMovement value : values()) {
            if (value.mask == bounded) {
                return value;
            }
        }
        return AUTO;
    }

    private static int bit(final CompanionMoveType type) {
        return switch (type) {
            case WALK -> 1;
            case FLY -> 2;
            case SWIM -> 4;
        };
    }
}
