// Stand-in for Minecraft's net.minecraft.client.model.PlayerModel, not the real one.
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> {
    /** crouching (HumanoidModel's): the renderer sets it from the player before drawing */
    public boolean f_102817_;
}
