// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.client.sounds;

// No audio device here; widgets hand their click sound to this manager, which plays nothing.
public class SoundManager {
}
