// Stand-in for Minecraft's net.minecraft.world.entity.player.Player, not the real one.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Abilities abilities = new Abilities();
    private final List<Message> messages = new ArrayList<>();
    private int permissionLevel;
    private boolean spectator;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    public GameProfile m_36316_() { return profile; }
    @Override public Component m_5446_() { return m_7770_() != null ? m_7770_() : Component.m_237113_(profile.getName()); }
    public Abilities m_150110_() { return abilities; }
    public boolean m_7578_() { return false; }
    public boolean m_5833_() { return spectator; }
    /** Host: spectator game mode on/off. */
    @Override public boolean m_20310_(int level) { return permissionLevel >= level; }
    /** Host: op permission level (0..4). */
    public void setPermissionLevel(int level) { permissionLevel = level; }
    @Override public double m_6049_() { return -0.35D; }

    public void m_5661_(Component message, boolean actionBar) { messages.add(new Message(message, actionBar)); }
    /** Host: every message shown through displayClientMessage, oldest first. */
    public List<Message> displayedMessages() { return messages; }
    public record Message(Component text, boolean actionBar) {}

    /** interactOn: Forge's EntityInteract event first, then the entity's own interact. */
    public InteractionResult m_36157_(Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(this, hand, target);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        // The entity's result is returned directly. Minecraft's interactOn first turns spectators
        // away with PASS and, when the entity does not consume the action, lets the held item
        // interact with a living target.
        return target.m_6096_(this, hand);
    }
}
