/*
 * Spawns a ring of particles around an entity at about half its height, perpendicular to its
 * direction of travel and shifted back along it. A burst ring is wider, denser and faster than a
 * trail ring. The ring size scales with the entity's size and with a speed value clamped to a
 * fixed range.
 */
package com.mivinor.findmesalvation.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class ClientRideEffects {
    private static final DustParticleOptions CYAN =
            new DustParticleOptions(new Vector3f(0.08f, 0.72f, 0.88f), 0.85f);

    private ClientRideEffects() {
    }

    static void burst(Entity entity, float speed, boolean verticalMotion) {
        emitRing(entity, speed, verticalMotion, true);
    }

    static void trailRing(Entity entity, float speed, boolean verticalMotion) {
        emitRing(entity, speed, verticalMotion, false);
    }

    private static void emitRing(Entity entity, float speed, boolean verticalMotion, boolean burst) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is emitted for a null entity, when there is no client level, or when the entity
        // is in a different level.
        if (entity == null || minecraft.f_91073_ == null || entity.m_9236_() != minecraft.f_91073_) {
            return;
        }
        Vec3 movement = entity.m_20184_();
        // The direction falls back step by step: first the motion (horizontal only unless
        // verticalMotion), then m_20154_() flattened the same way, then +Z. This way the normalize
        // below never sees a zero vector.
        Vec3 forward = verticalMotion ? movement : movement.m_82542_(1, 0, 1);
        if (forward.m_82556_() < 1.0E-5) {
            forward = entity.m_20154_();
        }
        if (!verticalMotion) {
            forward = forward.m_82542_(1, 0, 1);
        }
        if (forward.m_82556_() < 1.0E-5) {
            forward = new Vec3(0, 0, 1);
        }
        forward = forward.m_82541_();
        // Orthonormal basis around the travel direction for the ring plane
        Vec3 reference = Math.abs(forward.f_82480_) > 0.86 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 right = forward.m_82537_(reference).m_82541_();
        Vec3 up = right.m_82537_(forward).m_82541_();
        double width = entity.m_20205_();
        // Width 0.6 and height 1.8 give a base of max(0.38, max(0.6, 0.756)) = 0.756. A speed of 2
        // clamps to 1.2, so a burst radius is 0.756 × 1.2 × 1.16 ≈ 1.05.
        double baseRadius = Math.max(0.38, Math.max(width, entity.m_20206_() * 0.42));
        double speedFactor = Mth.m_14036_(speed, 0.35f, 1.2f);
        double radius = baseRadius * speedFactor * (burst ? 1.16 : 0.92);
        Vec3 center = entity.m_20182_()
                .m_82520_(0, entity.m_20206_() * 0.48, 0)
                .m_82546_(forward.m_82490_(Math.max(0.2, width * (burst ? 0.38 : 0.55))));
        // Points are spaced evenly around the circle. Each point's velocity pushes outward from
        // the ring and back against forward.
        int particles = burst ? 28 : 20;
        for (int i = 0; i < particles; i++) {
            double angle = Math.PI * 2.0 * i / particles;
            Vec3 direction = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            Vec3 position = center.m_82549_(direction.m_82490_(radius));
            Vec3 velocity = direction.m_82490_(burst ? 0.035 : 0.012)
                    .m_82546_(forward.m_82490_(burst ? 0.025 : 0.008));
            // Every fourth point uses ParticleTypes.f_123810_ and the rest use cyan dust, for
            // example 7 of 28 points in a burst and 5 of 20 in a trail.
            entity.m_9236_().m_7106_(
                    i % 4 == 0 ? ParticleTypes.f_123810_ : CYAN,
                    position.f_82479_, position.f_82480_, position.f_82481_,
                    velocity.f_82479_, velocity.f_82480_, velocity.f_82481_
            );
        }
    }
}
