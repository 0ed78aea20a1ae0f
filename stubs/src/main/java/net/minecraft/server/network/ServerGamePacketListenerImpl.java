// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl, not the real one.
package net.minecraft.server.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** A player's connection; no network here, so it acts on the player directly. */
public class ServerGamePacketListenerImpl {
    /** player */
    public final ServerPlayer f_9743_;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.f_9743_ = player; }

    /** teleport(x, y, z, yRot, xRot) */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) { f_9743_.m_7678_(x, y, z, yRot, xRot); }

    /** The player's riding changed: when it is the local client's player, that player rides the client level's copy
     *  of the vehicle (same UUID, made on first sight where the server vehicle is) or gets off. */
    public void sendPassengers() {
        LocalPlayer local = localPlayer();
        Entity vehicle = f_9743_.m_20202_();
        if (local == null) return;
        if (vehicle == null) { local.m_8127_(); return; }
        Minecraft mc = Minecraft.m_91087_();
        Entity copy = null;
        for (Entity e : mc.f_91073_.getAllEntities()) if (e.m_20148_().equals(vehicle.m_20148_())) copy = e;
        if (copy == null) {
            copy = vehicle.m_6095_().m_20615_(mc.f_91073_);
            copy.m_20084_(vehicle.m_20148_());
            copy.m_7678_(vehicle.m_20185_(), vehicle.m_20186_(), vehicle.m_20189_(), vehicle.m_146908_(), vehicle.m_146909_());
            mc.f_91073_.m_7967_(copy);
        }
        if (local.m_20202_() != copy) local.m_7998_(copy, true);
    }

    /** Host-facing (MinecraftServer.tickServer runs it first): the vehicle-move packet. The vehicle the local client's
     *  player rides moves (with collisions) to where the client put its copy, and takes its rotation. */
    public void handleMoveVehicle() {
        LocalPlayer local = localPlayer();
        Entity vehicle = f_9743_.m_20202_(), copy = local == null ? null : local.m_20202_();
        if (vehicle == null || copy == null || !copy.m_20148_().equals(vehicle.m_20148_())) return;
        // This stub has no speed or wrong-move check, while Minecraft's handler moves back a
        // vehicle that went too fast or too far.
        vehicle.m_6478_(MoverType.PLAYER, copy.m_20182_().m_82546_(vehicle.m_20182_()));
        vehicle.m_146922_(copy.m_146908_());
        vehicle.m_146926_(copy.m_146909_());
    }

    /** Host-facing: the packets of one right-click on an entity. The client acts on nothing here (a mob's interactAt
     *  passes), so for each hand, main hand first, it sends INTERACT_AT then INTERACT, and the server handles them in
     *  one tick: Forge's EntityInteractSpecific, then interactOn. Returns the server's first result that is not PASS. */
    public InteractionResult handleRightClick(Entity target) {
        InteractionResult result = InteractionResult.PASS;
        for (InteractionHand hand : InteractionHand.values()) {
            PlayerInteractEvent.EntityInteractSpecific at = new PlayerInteractEvent.EntityInteractSpecific(f_9743_, hand, target, Vec3.f_82478_);
            if (MinecraftForge.EVENT_BUS.post(at) && result == InteractionResult.PASS) result = at.getCancellationResult();
            InteractionResult on = f_9743_.m_36157_(target, hand);
            if (result == InteractionResult.PASS) result = on;
        }
        return result;
    }

    private LocalPlayer localPlayer() {
        Minecraft mc = Minecraft.m_91087_();
        return mc == null || mc.f_91074_ == null || mc.f_91073_ == null || !mc.f_91074_.m_20148_().equals(f_9743_.m_20148_()) ? null : mc.f_91074_;
    }
}
