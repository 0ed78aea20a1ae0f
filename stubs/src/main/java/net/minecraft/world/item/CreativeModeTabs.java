// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTabs, not the real one.
package net.minecraft.world.item;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.flag.FeatureFlagSet;

public class CreativeModeTabs {
    private static final List<CreativeModeTab> TABS = new CopyOnWriteArrayList<>();

    /** Host-facing: add a tab. */
    public static CreativeModeTab register(CreativeModeTab tab) { TABS.add(tab); return tab; }
    /** allTabs */
    public static List<CreativeModeTab> m_257478_() { return List.copyOf(TABS); }
    /** tryRebuildTabContents(features, hasPermissions, registries): rebuilds every tab, returns true */
    public static boolean m_269226_(FeatureFlagSet features, boolean hasPermissions, RegistryAccess registries) {
        TABS.forEach(CreativeModeTab::m_269498_);
        return true;
    }
}
