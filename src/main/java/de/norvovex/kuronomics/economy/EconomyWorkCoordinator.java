/*
 * Runs several economy actions within one time slice per call, rotating which action goes first
 * based on the tick count. It also accumulates timing metrics for each server. run publishes a 1
 * ms deadline in a thread-local that actions read through deadline(); outside run, deadline()
 * returns now plus 1 ms. The first action always runs, and each later one starts only if the
 * deadline has not passed.
 */
package de.norvovex.kuronomics.economy;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/** Shared round-robin scheduler for economy work queues with a per-slice time budget. */
public final class EconomyWorkCoordinator {
    /**
     * Totals across calls to run: the number of slices, the total and longest elapsed nanoseconds,
     * and how many slices went over 1 ms.
     */
    public record Metrics(long slices, long totalNanos, long maximumNanos, long overBudget) {}

    private static final Map<MinecraftServer, Metrics> METRICS = new WeakHashMap<>();

    public static Metrics metrics(MinecraftServer server) {
        return METRICS.getOrDefault(server, new Metrics(0, 0, 0, 0));
    }

    public static void resetMetrics(MinecraftServer server) {
        METRICS.remove(server);
    }

    private static final ThreadLocal<Long> DEADLINE = new ThreadLocal<>();

    public static long deadline() {
        Long active = DEADLINE.get();
        return active == null ? System.nanoTime() + 1_000_000L : active;
    }

    public static void run(MinecraftServer server, Runnable... actions) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Economy scheduling off server thread");
        }
        if (actions.length == 0) {
            return;
        }
        long start = System.nanoTime();
        long nanoDeadline = start + 1_000_000L;
        // Example: with 3 actions at tick 7, first is 1, so the run order is 1, 2, 0; at tick 8 it
        // is 2, 0, 1.
        int first = Math.floorMod(server.getTickCount(), actions.length);
        DEADLINE.set(nanoDeadline);
        try {
            for (int offset = 0; offset < actions.length && (offset == 0
                    || System.nanoTime() < nanoDeadline); offset++) {
                actions[(first + offset) % actions.length].run();
            }
        } finally {
            // The deadline is cleared and metrics recorded in finally, so a throwing action still
            // counts as a slice while its exception propagates.
            DEADLINE.remove();
            long elapsed = System.nanoTime() - start;
            Metrics previous = metrics(server);
            METRICS.put(server, new Metrics(previous.slices() + 1, previous.totalNanos() + elapsed,
                    Math.max(previous.maximumNanos(), elapsed),
                    previous.overBudget() + (elapsed > 1_000_000L ? 1 : 0)));
        }
    }

    private EconomyWorkCoordinator() {}
}
