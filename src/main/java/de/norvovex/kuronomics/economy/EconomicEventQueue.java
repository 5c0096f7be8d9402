/*
 * Holds economy events until the data they describe is durably written, then posts them on the
 * NeoForge event bus from the server thread. add collects events into pending. saved freezes them
 * into a batch tied to FinancialWriter.completion for the data directory; when that future
 * finishes, a zero-delay tick task runs dispatch. dispatch drains batches in FIFO order and stops
 * at the first one that is unfinished or failed. The thread-local DISPATCHING flag makes
 * checkMutation throw inside listeners and blocks nested dispatch.
 */
package de.norvovex.kuronomics.economy;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

/** Commit-first event transport. Records become public only on the server thread after their writer reports durability. */
public final class EconomicEventQueue {
    /**
     * True only while accrual or dispatch is posting events on this thread; it is removed in
     * finally blocks rather than set back to false.
     */
    private static final ThreadLocal<Boolean> DISPATCHING = ThreadLocal.withInitial(() -> false);

    public static void checkMutation() {
        if (DISPATCHING.get()) {
            throw new SecurityException("Economic event listeners must defer mutations with KuronomyApi.defer(server, action)");
        }
    }

    private record Batch(List<Event> events, CompletableFuture<Void> durable) {}

    private final MinecraftServer server;
    private final List<Event> pending = new ArrayList<>();
    private final Deque<Batch> batches = new ArrayDeque<>();

    public EconomicEventQueue(MinecraftServer server) {
        this.server = server;
    }

    public void add(Event event) {
        pending.add(Objects.requireNonNull(event));
    }

    public void saved(Path dataDirectory) {
        if (pending.isEmpty()) {
            return;
        }
        Batch batch = new Batch(List.copyOf(pending), FinancialWriter.completion(dataDirectory));
        batches.addLast(batch);
        pending.clear();
        // thenRun fires on whichever thread completes the future, so dispatch is handed to the
        // server thread with server.tell. If the future fails, nothing is scheduled and the batch
        // stays at the head of the queue.
        batch.durable().thenRun(() -> server.tell(new TickTask(0, this::dispatch)));
    }

    /**
     * Posts a single event immediately, without batching or waiting for durability. Listener
     * exceptions are logged and swallowed.
     */
    public static void accrual(Event event) {
        if (DISPATCHING.get()) {
            throw new SecurityException("Recursive economic event dispatch");
        }
        DISPATCHING.set(true);
        try {
            NeoForge.EVENT_BUS.post(event);
        } catch (RuntimeException failure) {
            LogUtils.getLogger().error("Job accrual listener failed after recording", failure);
        } finally {
            DISPATCHING.remove();
        }
    }

    public void dispatch() {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Economic events off server thread");
        }
        // A nested call made from a listener returns at once; the outer loop still drains the
        // remaining batches.
        if (DISPATCHING.get()) {
            return;
        }
        DISPATCHING.set(true);
        try {
            while (!batches.isEmpty()) {
                Batch batch = batches.peekFirst();
                // A batch that is unfinished or failed stays at the head, and every batch queued
                // after it waits behind it.
                if (!batch.durable().isDone() || batch.durable().isCompletedExceptionally()) {
                    return;
                }
                // The batch is removed before its events are posted, so a throwing listener cannot
                // cause the same batch to be posted again.
                batches.removeFirst();
                for (Event event : batch.events()) {
                    try {
                        NeoForge.EVENT_BUS.post(event);
                    } catch (RuntimeException failure) {
                        LogUtils.getLogger().error("Economic listener failed after durable commit", failure);
                    }
                }
            }
        } finally {
            DISPATCHING.remove();
        }
    }
}
