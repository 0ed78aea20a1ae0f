// Stand-in for Forge's net.minecraftforge.fml.loading.FMLEnvironment, not the real one.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** Physical side; the host sets it (default: client, i.e. a client with its integrated server). */
    public static Dist dist = Dist.CLIENT;
}
