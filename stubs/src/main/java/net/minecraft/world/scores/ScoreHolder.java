// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public interface ScoreHolder {
    String getScoreboardName();

    default Component getDisplayName() { return Component.literal(getScoreboardName()); }

    static ScoreHolder forNameOnly(String name) { return () -> name; }
}
