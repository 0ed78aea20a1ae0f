/*
 * Opens the mod's config screen through the factory registered for the mods list, then clicks each
 * of four labelled toggles twice. The first click must flip both the live value and the saved
 * value of the matching SalvationConfig entry. The second click must save the original value back,
 * and Done must leave no screen open.
 */
package com.mivinor.findmesalvation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mivinor.findmesalvation.TestHost;
import com.mivinor.findmesalvation.config.SalvationConfig;

import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import org.junit.jupiter.api.Test;

/** J10: the mods-list config button opens SalvationConfigScreen; each toggle sets and saves its setting. */
class ConfigScreenJobTest {
    @Test
    void togglesSetAndSaveEachSetting() {
        TestHost.load();
        var factory = ModLoadingContext.get().getExtension(ConfigScreenHandler.ConfigScreenFactory.class);
        // The factory is applied with a null parent screen, and the final assertion expects Done
        // to leave the game with no screen at all.
        TestHost.minecraft.m_91152_(factory.screenFunction().apply(TestHost.minecraft, null));
        ScreenDriver.render();
        String[][] toggles = {{"Speed FOV", "enableSpeedFov"}, {"Mount Sprint", "enableSprint"},
                {"Hidden Technique Boosts", "enableHiddenTechniqueBoosts"},
                {"Diagnostic Logging", "enableDiagnosticLogging"}};
        for (String[] toggle : toggles) {
            ForgeConfigSpec.ConfigValue<?> value = SalvationConfig.SPEC.values.get(toggle[1]);
            // The starting value is read rather than assumed, so the test holds whatever the
            // config held before it ran.
            boolean before = (Boolean) value.get();
            ScreenDriver.click(toggle[0]);
            assertEquals(!before, value.get(), toggle[0]);
            // Checks the saved copy as well as the live value, so a toggle that only changes
            // memory fails here.
            assertEquals(!before, value.saved, toggle[0]);
            ScreenDriver.click(toggle[0]);
            assertEquals(before, value.saved, toggle[0]);
        }
        ScreenDriver.click("Done");
        assertNull(TestHost.minecraft.f_91080_);
    }
}
