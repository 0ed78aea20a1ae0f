// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel, not the real one.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.*;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * One-process channel: each message is encoded to bytes, decoded again and handed to its handler.
 * Client to server: sender = the integrated server's player with the local player's UUID.
 * Server to client: delivered only when the target includes the local client's player.
 */
public class SimpleChannel {
    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {}

    public final ResourceLocation name;
    public final String protocolVersion;
    private final Map<Class<?>, Message<?>> byType = new LinkedHashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    /** Host-readable counters: messages handed to a handler / dropped (no matching receiver). */
    public int delivered, dropped;

    public SimpleChannel(ResourceLocation name, String protocolVersion) { this.name = name; this.protocolVersion = protocolVersion; }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
        if (byIndex.containsKey(index) || byType.containsKey(type)) throw new IllegalArgumentException("Message index/type registered twice: " + index + " " + type);
        Message<M> m = new Message<>(index, type, encoder, decoder, handler, direction);
        byType.put(type, m);
        byIndex.put(index, m);
    }

    /** Host: the registered message classes, in registration order. */
    public List<Class<?>> messageTypes() { return List.copyOf(byType.keySet()); }

    public void sendToServer(Object message) {
        Minecraft mc = Minecraft.m_91087_();
        MinecraftServer server = mc == null ? null : mc.m_91092_();
        ServerPlayer sender = server == null || mc.f_91074_ == null ? null : server.m_6846_().m_11259_(mc.f_91074_.m_20148_());
        // With no integrated server, as when the client is connected to a remote one, the message
        // is only counted as dropped, whereas Forge's sendToServer sends it over the connection.
        if (sender == null) { dropped++; return; }
        deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    public void send(PacketDistributor.PacketTarget target, Object message) {
        Minecraft mc = Minecraft.m_91087_();
        UUID local = mc == null || mc.f_91074_ == null ? null : mc.f_91074_.m_20148_();
        boolean reaches = local != null && switch (target.distributor().toString()) {
            case "PLAYER" -> target.argument() instanceof ServerPlayer p && local.equals(p.m_20148_());
            case "NEAR" -> near((PacketDistributor.TargetPoint) target.argument(), local, mc);
            default -> false;
        };
        if (reaches) deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
        else dropped++;
    }

    private static boolean near(PacketDistributor.TargetPoint point, UUID local, Minecraft mc) {
        MinecraftServer server = mc.m_91092_();
        ServerPlayer p = server == null ? null : server.m_6846_().m_11259_(local);
        if (p == null || p == point.excluded || !p.m_9236_().m_46472_().equals(point.dim)) return false;
        Vec3 pos = p.m_20182_();
        double dx = pos.f_82479_ - point.x, dy = pos.f_82480_ - point.y, dz = pos.f_82481_ - point.z;
        return dx * dx + dy * dy + dz * dz < point.r2 * point.r2;
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(Object message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> m = (Message<M>) byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        if (m.direction().isPresent() && m.direction().get() != direction) { dropped++; return; }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(m.index());
        m.encoder().accept((M) message, buf);
        Message<M> received = (Message<M>) byIndex.get(buf.readByte() & 0xFF);
        M decoded = received.decoder().apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        // The handler runs synchronously on the caller's thread, inside send or sendToServer,
        // whereas with Forge it runs when the packet arrives on the receiving side's network
        // thread.
        received.handler().accept(decoded, () -> context);
        delivered++;
    }
}
