// Stand-in for Minecraft's net.minecraft.client.Minecraft, not the real one.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.MinecraftServer;

// The client singleton. The host creates it, then sets the player, level and integrated server.
public class Minecraft {
    private static volatile Minecraft instance;

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final Gui f_91065_ = new Gui();
    private final GameNarrator narrator = new GameNarrator();
    private final TextureManager textureManager = new TextureManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private MinecraftServer integratedServer;
    private int guiWidth;
    private int guiHeight;

    // Host: creates the client and makes it the instance returned by m_91087_().
    public Minecraft(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        instance = this;
    }

    public static Minecraft m_91087_() { return instance; }

    // setScreen: the old screen is told it was removed, the new one is initialised at the gui size
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) {
            KeyMapping.releaseAll();
            screen.m_6575_(this, guiWidth, guiHeight);
        }
    }

    public MinecraftServer m_91092_() { return integratedServer; }

    public GameNarrator m_240477_() { return narrator; }

    public TextureManager m_91097_() { return textureManager; }

    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }

    // getConnection: the local player's connection, null when no player
    public ClientPacketListener m_91403_() { return f_91074_ == null ? null : f_91074_.f_108617_; }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }

    // Host: set the integrated server (MinecraftServer) the client talks to.
    public void setIntegratedServer(MinecraftServer server) { this.integratedServer = server; }

    // Host: resize the window (gui-scaled); the open screen is re-initialised like on a real resize.
    public void resize(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        if (f_91080_ != null) f_91080_.m_6575_(this, guiWidth, guiHeight);
    }
}
