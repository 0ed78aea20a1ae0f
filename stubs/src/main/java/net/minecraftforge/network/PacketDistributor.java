// Stand-in for Forge's net.minecraftforge.network.PacketDistributor, not the real one.
package net.minecraftforge.network;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>("PLAYER");
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>("NEAR");

    private final String name;

    private PacketDistributor(String name) { this.name = name; }

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(this, input.get()); }

    @Override
    public String toString() { return name; }

    /** Where a server-to-client message goes: the distributor and its argument (player / point). */
    public record PacketTarget(PacketDistributor<?> distributor, Object argument) {}

    /** Players in dimension dim within radius r2 (used as a plain radius, as Forge passes it on) of x,y,z. */
    public static final class TargetPoint {
        public final ServerPlayer excluded;
        public final double x, y, z, r2;
        public final ResourceKey<Level> dim;

        public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.excluded = excluded; this.x = x; this.y = y; this.z = z; this.r2 = r2; this.dim = dim;
        }

        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) { this(null, x, y, z, r2, dim); }
    }
}
