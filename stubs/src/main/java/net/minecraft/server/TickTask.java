// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.server;

public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) { this.tick = tick; this.runnable = runnable; }

    public int getTick() { return tick; }

    @Override public void run() { runnable.run(); }
}
