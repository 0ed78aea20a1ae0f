// Stand-in for Minecraft's net.minecraft.client.gui.components.BossHealthOverlay, not the real one.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;

public class BossHealthOverlay {
    // The boss bars shown, by id (the host adds/removes entries like the boss event packets would).
    public final Map<UUID, LerpingBossEvent> f_93699_ = new LinkedHashMap<>();

}
