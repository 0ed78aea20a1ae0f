// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData, not the real one.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    /** save: write the data into the tag and return it */
    public abstract CompoundTag m_7176_(CompoundTag tag);
    /** setDirty() */
    public void m_77762_() { dirty = true; }
    /** setDirty(flag) */
    public void m_77760_(boolean d) { dirty = d; }
    /** isDirty */
    public boolean m_77764_() { return dirty; }
}
