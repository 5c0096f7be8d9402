// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.level.biome;

public final class Biome {
}
