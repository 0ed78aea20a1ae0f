/*
 * Settings screen with four boolean toggles and a done button. Each toggle writes its new value
 * straight to the matching SalvationConfig setter when cycled, so there is no cancel step. The
 * done button and closing both return to the parent screen.
 */
package com.mivinor.findmesalvation.client;

import com.mivinor.findmesalvation.config.SalvationConfig;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class SalvationConfigScreen extends Screen {
    private final Screen parent;

    public SalvationConfigScreen(Screen parent) {
        super(Component.m_237115_("config.findme_salvation.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Controls are up to 310 wide with at least 16 pixels of margin per side, so a 400-wide
        // screen gives 310 at x 45. Rows are 28 apart from a top of at least 54.
        int controlWidth = Math.min(310, this.f_96543_ - 32);
        int left = (this.f_96543_ - controlWidth) / 2;
        int top = Math.max(54, this.f_96544_ / 2 - 52);
        addToggle(left, top, "config.findme_salvation.speed_fov",
                SalvationConfig.speedFovEnabled(), SalvationConfig::setSpeedFovEnabled);
        addToggle(left, top + 28, "config.findme_salvation.sprint",
                SalvationConfig.sprintEnabled(), SalvationConfig::setSprintEnabled);
        addToggle(left, top + 56, "config.findme_salvation.hidden_technique_boosts",
                SalvationConfig.hiddenTechniqueBoostsEnabled(),
                SalvationConfig::setHiddenTechniqueBoostsEnabled);
        addToggle(left, top + 84, "config.findme_salvation.diagnostic_logging",
                SalvationConfig.diagnosticLoggingEnabled(),
                SalvationConfig::setDiagnosticLoggingEnabled);
        // The done button sits 124 below the first row but stays at least 30 above the bottom
        // edge.
        m_142416_(Button.m_253074_(CommonComponents.f_130655_, button -> m_7379_())
                .m_252987_((this.f_96543_ - 150) / 2, Math.min(this.f_96544_ - 30, top + 124), 150, 20)
                .m_253136_());
    }

    private void addToggle(int x, int y, String key, boolean initial, Consumer<Boolean> setter) {
        // The starting value is the config value read when the screen is built.
        m_142416_(CycleButton.m_168916_(initial)
                .m_168936_(x, y, Math.min(310, this.f_96543_ - 32), 20,
                        Component.m_237115_(key), (button, value) -> setter.accept(value)));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 24, 0xFFFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Closing shows the parent screen that was passed to the constructor.
        this.f_96541_.m_91152_(parent);
    }
}
