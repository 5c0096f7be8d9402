/*
 * Runs financial journal appends in order, one lane for each data directory, using the parent of
 * the file. Each lane has one writer thread that does every append and publishes checkpoints. A
 * second thread prepares checkpoints, so the appends can go on meanwhile. writeUpdate chains each
 * task onto lane.tail, so writes run in the order they were submitted. A failed write or
 * checkpoint then makes later writeUpdate, check and awaitDurable calls rethrow. depth counts
 * queued writes: busy reports the soft limit of 16 for admission, and writeUpdate refuses work at
 * 32. close drains the lane, checkpoints every journal and shuts both threads down.
 */
package de.norvovex.kuronomics.economy;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/** Serializes financial journal writes per data directory. */
public final class FinancialWriter {
    private static final class Lane {
        /**
         * Every journal append and checkpoint publication runs on this one thread, which is why
         * journals is a plain HashMap.
         */
        final ExecutorService executor =
                Executors.newSingleThreadExecutor(task -> {
                    Thread thread = new Thread(task, "Kuronomy financial writer");
                    thread.setDaemon(true);
                    return thread;
                });
        /**
         * Daemon threads here and above do not keep the JVM alive if close is never called.
         */
        final ExecutorService checkpointExecutor =
                Executors.newSingleThreadExecutor(task -> {
                    Thread thread = new Thread(task, "Kuronomy checkpoint preparation");
                    thread.setDaemon(true);
                    return thread;
                });
        /**
         * Assigned on the writer thread in prepareCheckpoint and read from callers, hence
         * volatile.
         */
        volatile CompletableFuture<Void> maintenance = CompletableFuture.completedFuture(null);
        /**
         * Atomic because the increment happens under the class lock while the decrement runs on
         * the writer thread.
         */
        final AtomicInteger depth = new AtomicInteger();
        /**
         * Read and replaced only while holding the FinancialWriter class lock.
         */
        CompletableFuture<Void> tail = CompletableFuture.completedFuture(null);
        final Map<Path, FinancialJournal> journals = new HashMap<>();
    }

    /**
     * Guarded by the FinancialWriter class lock; keys are normalized absolute directories.
     */
    private static final Map<Path, Lane> lanes = new HashMap<>();

    public static synchronized void write(Path file, Supplier<CompoundTag> snapshot) {
        // A plain snapshot has no base, so the update carries no patch.
        writeUpdate(file, () -> FinancialUpdate.between(null, snapshot.get()));
    }

    /** Queues an update for ordered journal append on the lane's writer thread. */
    public static synchronized void writeUpdate(Path file, Supplier<FinancialUpdate> update) {
        // Normalizing makes different spellings of one file share the same journal and lane.
        Path absolute = file.toAbsolutePath().normalize();
        Path root = absolute.getParent();
        Lane lane = lanes.computeIfAbsent(root, ignored -> new Lane());
        CompletableFuture<Void> previous = lane.tail;
        // thenRunAsync skips its task when the previous stage failed, so one failed write would
        // fail every later one; this rethrows that first failure to the caller at once.
        if (previous.isCompletedExceptionally()) {
            previous.join();
        }
        checkMaintenance(lane);
        // Hard cap of 32 queued writes, twice the threshold that busy reports.
        if (lane.depth.get() >= 16 * 2) {
            throw new RejectedExecutionException(
                    "Financial writer is full; retry after pending writes settle");
        }
        // Counted before scheduling and released in whenComplete, whether the task succeeds or
        // fails.
        lane.depth.incrementAndGet();
        lane.tail = previous.thenRunAsync(() -> {
            try {
                // Checked again on the writer thread, because a checkpoint may have failed after
                // this write was queued.
                checkMaintenance(lane);
                FinancialJournal journal = lane.journals.get(absolute);
                if (journal == null) {
                    journal = new FinancialJournal(absolute);
                    lane.journals.put(absolute, journal);
                }
                // The supplier runs here on the writer thread, not on the calling thread.
                journal.appendOwned(update.get(), false);
                // Only one checkpoint runs at a time; while one is in flight, later appends do not
                // start another.
                if (journal.needsCheckpoint() && lane.maintenance.isDone()) {
                    prepareCheckpoint(lane, journal);
                }
            } catch (Exception failure) {
                LogUtils.getLogger()
                        .error("Financial write failed; later checkpoints will not overtake it: {}", absolute, failure);
                // Rethrowing makes the new tail fail, which blocks every later write on this lane.
                throw new CompletionException(
                        "Could not save financial data " + absolute, failure);
            }
        }, lane.executor).whenComplete((ignored, failure) -> lane.depth.decrementAndGet());
    }

    private static void checkMaintenance(Lane lane) {
        if (lane.maintenance.isCompletedExceptionally()) {
            lane.maintenance.join();
        }
    }

    /**
     * The capture runs on the writer thread, so it matches exactly the appends made so far.
     * Preparation runs on the checkpoint thread, and publication returns to the writer thread so
     * it stays ordered with appends. whenComplete passes a failure on, so maintenance stays
     * failed, and checkMaintenance rethrows it from then on.
     */
    private static void prepareCheckpoint(Lane lane, FinancialJournal journal) {
        FinancialJournal.Checkpoint captured = journal.captureCheckpoint();
        lane.maintenance = CompletableFuture
                .supplyAsync(() -> {
                    try {
                        return journal.prepareCheckpoint(captured);
                    } catch (IOException failure) {
                        throw new CompletionException(
                                "Financial checkpoint preparation failed", failure);
                    }
                }, lane.checkpointExecutor)
                .thenAcceptAsync(prepared -> {
                    try {
                        journal.publishCheckpoint(prepared);
                    } catch (IOException failure) {
                        throw new CompletionException(
                                "Financial checkpoint publication failed", failure);
                    }
                }, lane.executor)
                .whenComplete((ignored, failure) -> {
                    if (failure != null) {
                        LogUtils.getLogger()
                                .error("Financial checkpoint failed; journal evidence is retained and later financial work is blocked",
                                        failure);
                    }
                });
    }

    private static Path root(MinecraftServer server) {
        // Resolves to the world's data directory, normalized the same way as the write paths, so
        // it finds the same lane.
        return server.getWorldPath(LevelResource.ROOT).resolve("data").toAbsolutePath().normalize();
    }

    private synchronized static CompletableFuture<Void> pending(Path root) {
        Lane lane = lanes.get(root);
        // A directory with no lane counts as already finished.
        return lane == null ? CompletableFuture.completedFuture(null) : lane.tail;
    }

    /** Nonblocking brake for newly admitted economy mutations. */
    public static synchronized boolean busy(MinecraftServer server) {
        Lane lane = lanes.get(root(server));
        return lane != null && lane.depth.get() >= 16;
    }

    /** Waits for queued financial writes to finish. */
    public static void await(MinecraftServer server) {
        awaitDurable(root(server));
    }

    /**
     * The join happens outside the class lock, so writers can still queue while this waits. An
     * in-flight checkpoint is not waited for; it only rethrows if it has already failed.
     */
    public static void awaitDurable(Path directory) {
        Path root = directory.toAbsolutePath().normalize();
        pending(root).join();
        synchronized (FinancialWriter.class) {
            Lane lane = lanes.get(root);
            if (lane != null) {
                checkMaintenance(lane);
            }
        }
    }

    /**
     * Does not block: it rethrows a failure only if the tail or the maintenance future has already
     * failed.
     */
    public static void check(MinecraftServer server) {
        EconomicEventQueue.checkMutation();
        CompletableFuture<Void> pending = pending(root(server));
        if (pending.isCompletedExceptionally()) {
            pending.join();
        }
        synchronized (FinancialWriter.class) {
            Lane lane = lanes.get(root(server));
            if (lane != null) {
                checkMaintenance(lane);
            }
        }
    }

    /** Returns the tail of the pending writes for the directory. */
    public static CompletableFuture<Void> completion(Path directory) {
        return pending(directory.toAbsolutePath().normalize());
    }

    /** Blocks until writes finish, checkpoints the journals, and releases the lane. */
    public static void close(MinecraftServer server) {
        Path root = root(server);
        try {
            Lane lane;
            synchronized (FinancialWriter.class) {
                lane = lanes.get(root);
            }
            if (lane != null) {
                // Waits for every queued write and any running checkpoint before the final
                // checkpoint of each journal runs on the writer thread.
                lane.tail.join();
                lane.maintenance.join();
                lane.tail.thenRunAsync(() -> {
                            try {
                                for (FinancialJournal journal : lane.journals.values()) {
                                    journal.checkpoint();
                                }
                            } catch (IOException failure) {
                                throw new CompletionException(failure);
                            }
                        }, lane.executor)
                        .join();
            }
        } finally {
            // The lane is removed and its executors shut down even if waiting or checkpointing
            // failed; a later write creates a new lane.
            synchronized (FinancialWriter.class) {
                Lane lane = lanes.remove(root);
                if (lane != null) {
                    lane.executor.shutdown();
                    lane.checkpointExecutor.shutdown();
                }
            }
        }
    }

    /**
     * Tails are joined before maintenance, since finishing writes can start a checkpoint. Each
     * snapshot is taken under the lock, and each join happens outside it.
     */
    public static void awaitAll() {
        CompletableFuture<?>[] futures;
        synchronized (FinancialWriter.class) {
            futures = lanes.values().stream().map(lane -> lane.tail).toArray(CompletableFuture[]::new);
        }
        CompletableFuture.allOf(futures).join();
        synchronized (FinancialWriter.class) {
            futures = lanes.values().stream().map(lane -> lane.maintenance).toArray(CompletableFuture[]::new);
        }
        CompletableFuture.allOf(futures).join();
    }

    private FinancialWriter() {
    }
}
