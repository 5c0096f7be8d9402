// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public record PlayerScoreEntry(String owner, int value, Component display, Object numberFormatOverride) {
}
