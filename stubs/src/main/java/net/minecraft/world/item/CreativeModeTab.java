// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab, not the real one.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

/** A creative tab: a name and a generator for its items (run on rebuild). */
public class CreativeModeTab {
    private final Component name;
    private final Supplier<? extends Collection<ItemStack>> generator;
    private List<ItemStack> displayItems = List.of();

    /** Host-facing. */
    public CreativeModeTab(Component name, Supplier<? extends Collection<ItemStack>> generator) { this.name = name; this.generator = generator; }

    /** getDisplayName */
    public Component m_40786_() { return name; }
    /** getDisplayItems: empty until the tabs are rebuilt */
    public Collection<ItemStack> m_260957_() { return Collections.unmodifiableList(displayItems); }
    /** buildContents (CreativeModeTabs.tryRebuildTabContents calls it) */
    public void m_269498_() { displayItems = new ArrayList<>(generator.get()); }
}
