// Stand-in for Minecraft's net.minecraft.client.Camera, not the real one.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private boolean detached;

    public Vec3 m_90583_() { return position; }
    public boolean m_90594_() { return detached; }

    // Host: place the camera / switch to third person.
    public void setPosition(Vec3 position) { this.position = position; }
}
