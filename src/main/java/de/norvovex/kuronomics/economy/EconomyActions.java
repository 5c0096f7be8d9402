/*
 * Queues player economy actions and runs a few of them each tick. On the server thread, submit
 * rejects a request id that is still pending for the same player. It also rejects requests past
 * 2048 in total or 32 per player, warning that player at most once per 20 ticks. tick takes
 * players in round-robin order and makes at most 16 attempts, with at most two actions per player
 * per call. It stops early when storage or settlements are busy or the time slice runs out. left
 * drops a departing player's requests, and stop discards the whole server queue.
 */
package de.norvovex.kuronomics.economy;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletionException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Coalesces and limits player requests to prevent input or command spam from creating unbounded server work. */
public final class EconomyActions {
    private record Request(ServerPlayer player, AbstractContainerMenu menu, UUID id, Runnable action) {}

    private static final class Queue {
        /**
         * Insertion order serves as the rotation: a player removed from the front and put back
         * lands at the end. Only non-empty deques are kept in this map.
         */
        final LinkedHashMap<UUID, ArrayDeque<Request>> players = new LinkedHashMap<>();
        /**
         * Holds "playerUUID:requestId" keys that mirror the queued requests. Every path that
         * removes a request must also remove its key, or later submits with that id are refused.
         */
        final Set<String> pending = new HashSet<>();
        final Map<UUID, Integer> warnings = new HashMap<>();
        /**
         * Total request count across all deques, kept in step with them by submit, tick and left.
         */
        int size;
    }

    /**
     * Keyed weakly by server, so a queue can disappear once its server is unreachable; stop
     * removes it explicitly.
     */
    private static final Map<MinecraftServer, Queue> queues = new WeakHashMap<>();

    private EconomyActions() {}

    public static boolean submit(ServerPlayer player, AbstractContainerMenu menu, UUID requestId, Runnable action) {
        if (!player.server.isSameThread()) {
            throw new IllegalStateException("Economy request off server thread");
        }
        Queue queue = queues.computeIfAbsent(player.server, ignored -> new Queue());
        String duplicateKey = player.getUUID() + ":" + requestId;
        if (queue.pending.contains(duplicateKey)) {
            return false;
        }
        ArrayDeque<Request> playerQueue = queue.players.get(player.getUUID());
        if (queue.size >= 2048 || (playerQueue != null && playerQueue.size() >= 32)) {
            int currentTick = player.server.getTickCount();
            Integer previous = queue.warnings.get(player.getUUID());
            // Example: a player warned at tick 100 gets no message for a rejection at tick 115,
            // but does get one at tick 120.
            if (previous == null || currentTick - previous >= 20) {
                queue.warnings.put(player.getUUID(), currentTick);
                player.sendSystemMessage(Component.literal(
                        "Your economy requests are still processing. Please wait before trying again."));
            }
            return false;
        }
        queue.players.computeIfAbsent(player.getUUID(), ignored -> new ArrayDeque<>())
                .addLast(new Request(player, menu, requestId, action));
        queue.pending.add(duplicateKey);
        queue.size++;
        return true;
    }

    public static void tick(MinecraftServer server) {
        if (FinancialWriter.busy(server) || FinancialSettlements.busy(server)) {
            return;
        }
        Queue queue = queues.get(server);
        if (queue == null || queue.size == 0) {
            return;
        }
        long deadline = EconomyWorkCoordinator.deadline();
        Map<UUID, Integer> perPlayer = new HashMap<>();
        // Attempts count players that are skipped for the per-player cap too. Example: one player
        // with 5 requests gives 5 attempts; the first two run, and the other three only rotate
        // that player to the back.
        for (int i = 0, attempts = Math.min(queue.size, 16); i < attempts; i++) {
            // The i > 0 test guarantees that the first attempt runs even if the deadline has
            // already passed.
            if (FinancialWriter.busy(server) || FinancialSettlements.busy(server) || i > 0 && System.nanoTime() >= deadline) {
                return;
            }
            // Safe because size > 0 implies at least one non-empty deque remains in the map.
            var first = queue.players.entrySet().iterator().next();
            queue.players.remove(first.getKey());
            UUID playerId = first.getKey();
            ArrayDeque<Request> playerQueue = first.getValue();
            if (perPlayer.getOrDefault(playerId, 0) >= 2) {
                queue.players.put(playerId, playerQueue);
                continue;
            }
            Request request = playerQueue.removeFirst();
            if (!playerQueue.isEmpty()) {
                queue.players.put(playerId, playerQueue);
            }
            // The request is dequeued and counted out before the validity check, so a request
            // whose player left or whose menu changed is dropped silently.
            queue.pending.remove(playerId + ":" + request.id());
            queue.size--;
            perPlayer.merge(playerId, 1, Integer::sum);
            ServerPlayer player = request.player();
            if (server.getPlayerList().getPlayer(playerId) == player
                    && player.containerMenu == request.menu()
                    && request.menu().stillValid(player)) {
                try {
                    // A CompletionException from the writer check or from the action is shown as
                    // storage being unavailable and is logged. Any other runtime exception shows
                    // its own message, or a generic one when the message is null.
                    FinancialWriter.check(server);
                    request.action().run();
                } catch (RuntimeException failure) {
                    player.sendSystemMessage(Component.literal(failure instanceof CompletionException
                            ? "Economy storage is unavailable. Please contact an administrator."
                            : Objects.toString(failure.getMessage(), "The economy request could not be completed.")));
                    if (failure instanceof CompletionException) {
                        LogUtils.getLogger().error("Economy checkpoint failed; request stopped", failure);
                    }
                }
            }
        }
    }

    public static void left(ServerPlayer player) {
        Queue queue = queues.get(player.server);
        if (queue == null) {
            return;
        }
        // Keeps pending and size consistent by removing one key and one count for each dropped
        // request.
        ArrayDeque<Request> removed = queue.players.remove(player.getUUID());
        if (removed != null) {
            for (Request request : removed) {
                queue.pending.remove(player.getUUID() + ":" + request.id());
                queue.size--;
            }
        }
        queue.warnings.remove(player.getUUID());
    }

    public static void stop(MinecraftServer server) {
        queues.remove(server);
    }
}
