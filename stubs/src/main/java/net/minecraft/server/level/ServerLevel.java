// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel, not the real one.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { super(false, dimension); this.server = server; }

    /** getServer */
    @Override public MinecraftServer m_7654_() { return server; }
    /** getDataStorage */
    public DimensionDataStorage m_8895_() { return dataStorage; }
    /** getEntity(uuid) */
    public Entity m_8791_(UUID id) { for (Entity e : getAllEntities()) if (e.m_20148_().equals(id)) return e; return null; }
    /** players */
    @Override public List<ServerPlayer> m_6907_() { return players(ServerPlayer.class); }
    /** sendParticles: counted; returns how many players would see them */
    public <T extends ParticleOptions> int m_8767_(T p, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        countParticles(count);
        return m_6907_().size();
    }
    /** Host-facing (MinecraftServer.tickServer calls it): advance game time and tick the entities. */
    public void tick() { setGameTime(m_46467_() + 1); tickEntities(); }
}
