/*
 * Builds the action-bar line a player sees after job task pay changes their account. record
 * compares the account before and after one change, merges it into the player's entry for the
 * current server tick in a per-server map, and sends the merged total, the raised rule counters
 * and, when the job is in the registry, the salary for the next PayDay. An entry from an earlier
 * tick is replaced rather than merged, so the map holds at most one entry per player. stop drops a
 * server's whole map.
 */
package de.norvovex.kuronomics.jobs;

import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.data.Account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Tells players on the action bar what their task work has earned. */
public final class JobTaskProgress {
    private record Progress(int tick, long gained, Map<String, Long> counters) {}
    /**
     * The last report per player. Reports in the same server tick (several fish drops, a
     * multi-block placement) are added together, so the action bar shows the tick's whole gain
     * instead of only its last part. Keyed weakly by server; stop also removes the entry.
     */
    private static final Map<MinecraftServer, Map<UUID, Progress>> progress = new WeakHashMap<>();

    private JobTaskProgress() {}

    public static void record(ServerPlayer player, Account before, Account after) {
        long gained = after.jobEarnings() - before.jobEarnings();
        // Changes that did not raise job earnings, losses included, send nothing and leave the
        // stored entry as it was.
        if (gained <= 0) return;
        int tick = player.server.getTickCount();
        Map<UUID, Progress> players = progress.computeIfAbsent(player.server, ignored -> new HashMap<>());
        Progress last = players.get(player.getUUID());
        // Two reports count as one only when both carry the same tick number; a report in tick 101
        // after one in tick 100 starts fresh, counters included.
        boolean sameTick = last != null && last.tick() == tick;
        Map<String, Long> counters = new LinkedHashMap<>(sameTick ? last.counters() : Map.of());
        // Only rule counters that this change raised are shown, with their new totals.
        after.taskEarnings().forEach((rule, value) -> {
            if (!Objects.equals(before.taskEarnings().get(rule), value)) counters.put(rule, value);
        });
        // Within one tick gains add up: reports of 5 and then 3 in tick 100 show +8. Math.addExact
        // throws instead of wrapping if the sum overflows a long.
        Progress now = new Progress(tick, sameTick ? Math.addExact(last.gained(), gained) : gained, counters);
        players.put(player.getUUID(), now);
        List<String> rules = new ArrayList<>();
        now.counters().forEach((rule, value) -> rules.add(rule + " " + Money.format(value)));
        // A job id missing from the registry leaves out the PayDay part of the message rather than
        // failing.
        JobRegistry.Job job = JobService.get(player.server).registry().jobs().get(after.job());
        player.displayClientMessage(Component.literal("+" + Money.format(now.gained()) + " job pay"
                + (rules.isEmpty() ? "" : " (" + String.join(", ", rules) + ")")
                + (job == null ? "" : " | Next PayDay: " + Money.format(job.salary(after))))
                .withStyle(ChatFormatting.GREEN), true);
    }

    public static void stop(MinecraftServer server) {
        progress.remove(server);
    }
}
