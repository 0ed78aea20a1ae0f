// Stand-in for Forge's net.minecraftforge.client.event.sound.PlaySoundEvent, not the real one.
package net.minecraftforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.eventbus.api.Event;

public class PlaySoundEvent extends Event {
    private final SoundInstance originalSound;
    private SoundInstance sound;

    public PlaySoundEvent(SoundInstance sound) { this.originalSound = sound; this.sound = sound; }


    /** The sound that will play; null means none. */
    public SoundInstance getSound() { return sound; }

    public void setSound(SoundInstance newSound) { sound = newSound; }
}
