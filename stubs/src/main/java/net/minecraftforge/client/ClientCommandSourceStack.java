// Stand-in for Forge's net.minecraftforge.client.ClientCommandSourceStack, not the real one.
package net.minecraftforge.client;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;

/** The source client commands run with: the local player, no server or server level. */
public class ClientCommandSourceStack extends CommandSourceStack {
    /** Host: a source for the local player (usually Minecraft's f_91074_) with a permission level. */
    public ClientCommandSourceStack(Entity entity, int permissionLevel) { super(null, null, entity, permissionLevel); }
}
