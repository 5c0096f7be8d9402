// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.scores;

public interface ScoreAccess {
    int get();

    void set(int value);

    default int add(int amount) { int value = get() + amount; set(value); return value; }

    default int increment() { return add(1); }
}
