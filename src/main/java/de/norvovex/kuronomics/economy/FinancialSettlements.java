/*
 * Holds each server's economy callbacks until the write that covers them has been persisted, all
 * on the server thread. Callers call requireCapacity before changing any state, then after to add
 * a ticket with its success and failure callbacks. tick moves the pending tickets into one batch
 * tied to a single FinancialPersistence.submit future, once INTERVAL has passed and the writer is
 * not busy. It then notifies finished batches in order until the shared tick deadline. A submit
 * failure is kept on the queue and makes every later requireCapacity throw. stop flushes and waits
 * for every batch, then drops the queue.
 */
package de.norvovex.kuronomics.economy;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

/** Tick-time fan-in for per-request economy writes. */
public final class FinancialSettlements {
    /** Maximum number of unsettled requests held per server. */
    public static final int CAPACITY = 256;

    /** Delay between the first pending request and its batch being flushed. */
    private static final long INTERVAL = 250_000_000L;

    /**
     * Exactly one of the two callbacks runs for a ticket, depending on how its batch's future
     * ended.
     */
    private record Ticket(Runnable success, Consumer<Throwable> failure) {
    }

    /**
     * All tickets flushed together share one durable future, so they succeed or fail together.
     */
    private record Batch(ArrayDeque<Ticket> tickets, CompletableFuture<Void> durable) {
    }

    private static final class Queue {
        final ArrayDeque<Ticket> pending = new ArrayDeque<>();
        final ArrayDeque<Batch> batches = new ArrayDeque<>();
        /**
         * System.nanoTime value after which the current pending tickets may be flushed.
         */
        long due;
        /**
         * Counts pending tickets plus batched tickets not yet notified; it drops only as each
         * callback is delivered.
         */
        int size;
        /**
         * Stays set for the life of the queue once a submit fails; only stop, by removing the
         * queue, discards it.
         */
        RuntimeException failure;
    }

    /**
     * Weak keys let a discarded server object release its queue; the map has no locking and relies
     * on server-thread use.
     */
    private static final Map<MinecraftServer, Queue> QUEUES = new WeakHashMap<>();

    /**
     * A server with no queue yet is never busy.
     */
    public static boolean busy(MinecraftServer server) {
        Queue queue = QUEUES.get(server);
        return queue != null && queue.size >= CAPACITY;
    }

    /** Rejects before any mutating helper can change caller-visible state. */
    public static void requireCapacity(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Settlement off server thread");
        }
        // Rethrows an earlier writer or maintenance failure before any new request is admitted.
        FinancialWriter.check(server);
        Queue queue = QUEUES.get(server);
        if (queue != null && queue.failure != null) {
            throw new CompletionException(queue.failure);
        }
        // Rejects when either this queue or the writer lane has reached its soft limit.
        if ((queue != null && queue.size >= CAPACITY) || FinancialWriter.busy(server)) {
            throw new IllegalStateException("Economy requests are still processing. Please try again shortly.");
        }
    }

    /** Queues one callback to run once the batch containing it has been persisted. */
    public static void after(MinecraftServer server, Runnable success, Consumer<Throwable> failure) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Settlement off server thread");
        }
        Queue queue = QUEUES.computeIfAbsent(server, ignored -> new Queue());
        // Reaching this means requireCapacity was skipped or ignored before the caller mutated
        // state.
        if (queue.size >= CAPACITY) {
            throw new IllegalStateException("Settlement admission was not checked before mutation");
        }
        // The due time is set only when pending goes from empty to non-empty, so later arrivals
        // cannot postpone the flush: a first ticket at time t is flushable from t + 250 ms.
        if (queue.pending.isEmpty()) {
            queue.due = System.nanoTime() + INTERVAL;
        }
        queue.pending.addLast(new Ticket(success, failure));
        queue.size++;
    }

    /** Flushes due pending requests, then notifies tickets of finished batches until the tick deadline. */
    public static void tick(MinecraftServer server) {
        Queue queue = QUEUES.get(server);
        if (queue == null) {
            return;
        }
        // While the writer is busy, pending keeps growing until CAPACITY stops admission.
        if (!queue.pending.isEmpty() && System.nanoTime() >= queue.due && !FinancialWriter.busy(server)) {
            flush(server, queue);
        }
        long deadline = EconomyWorkCoordinator.deadline();
        while (!queue.batches.isEmpty() && System.nanoTime() < deadline) {
            Batch batch = queue.batches.peekFirst();
            // Batches are notified strictly in order, so a finished later batch waits behind an
            // unfinished earlier one.
            if (!batch.durable().isDone()) {
                break;
            }
            Throwable error = null;
            try {
                // isDone was checked, so join does not block; a failed or cancelled future throws
                // here as a RuntimeException.
                batch.durable().join();
            } catch (RuntimeException failure) {
                error = failure;
            }
            // One ticket per loop pass lets the deadline be checked between callbacks; size drops
            // before the callback, so a throwing callback still frees its slot.
            Ticket ticket = batch.tickets().removeFirst();
            queue.size--;
            if (batch.tickets().isEmpty()) {
                queue.batches.removeFirst();
            }
            try {
                if (error == null) {
                    ticket.success().run();
                } else {
                    ticket.failure().accept(error);
                }
            } catch (RuntimeException failure) {
                LogUtils.getLogger().error("Settlement notification failed", failure);
            }
        }
    }

    private static void flush(MinecraftServer server, Queue queue) {
        // Copying before clearing gives the next after call a fresh pending list and a fresh due
        // time.
        ArrayDeque<Ticket> tickets = new ArrayDeque<>(queue.pending);
        queue.pending.clear();
        CompletableFuture<Void> durable;
        try {
            durable = FinancialPersistence.submit(server);
        } catch (RuntimeException failure) {
            // The batch still gets a failed future, so its tickets receive failure callbacks on a
            // later tick.
            queue.failure = failure;
            durable = CompletableFuture.failedFuture(failure);
        }
        queue.batches.addLast(new Batch(tickets, durable));
    }

    public static void stop(MinecraftServer server) {
        Queue queue = QUEUES.get(server);
        if (queue == null) {
            return;
        }
        try {
            // Flushes leftovers without waiting for the due time or the writer's busy state.
            if (!queue.pending.isEmpty()) {
                flush(server, queue);
            }
            for (Batch batch : queue.batches) {
                // stop only waits; it delivers no callbacks, and a failed batch throws out of the
                // loop while finally still removes the queue.
                batch.durable().join();
            }
        } finally {
            QUEUES.remove(server);
        }
    }

    private FinancialSettlements() {
    }
}
