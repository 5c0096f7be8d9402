// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.entity;

import net.minecraft.sounds.SoundSource;

public interface Shearable {
    void shear(SoundSource source);
    boolean readyForShearing();
}
