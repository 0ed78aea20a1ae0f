// Stand-in for Minecraft's net.minecraft.world.entity.boss.EnderDragonPart, not the real one.
package net.minecraft.world.entity.boss;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraftforge.entity.PartEntity;

public class EnderDragonPart extends PartEntity<EnderDragon> {
    public final EnderDragon f_31010_;
    public final String f_31011_;
    private final float partWidth, partHeight;

    public EnderDragonPart(EnderDragon parent, String name, float width, float height) {
        super(parent);
        this.f_31010_ = parent; this.f_31011_ = name; this.partWidth = width; this.partHeight = height;
        m_6210_();
    }
    @Override public void m_6210_() { setSize(partWidth, partHeight); }
}
