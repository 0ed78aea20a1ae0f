// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents, not the real one.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Gives three sounds, unregistered unlike Minecraft's.
 */
public class SoundEvents {
    public static final SoundEvent f_11871_ = sound("block.note_block.chime"),
        f_12275_ = sound("entity.experience_orb.pickup"),
        f_12507_ = sound("block.note_block.bass");

    private static SoundEvent sound(String path) { return SoundEvent.m_262824_(new ResourceLocation("minecraft", path)); }
}
