// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher, not the real one.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private boolean shouldRenderShadow = true;

    /**
     * Stored only; no shadow is drawn, unlike Minecraft.
     */
    public void m_114468_(boolean renderShadow) { this.shouldRenderShadow = renderShadow; }

    // render: nothing is drawn
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yRot, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int packedLight) {}
}
