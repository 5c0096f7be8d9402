/*
 * Keeps a scoreboard objective named payday, counted by the vanilla play-time criterion, as each
 * player's payday timer. ensure creates the objective, or rebuilds it when its criterion differs.
 * On creation, if payday is enabled in the ledger, it seeds every online player's score from the
 * ledger's stored play ticks. ready, score and reset all call ensure first, so they work even
 * after the objective was removed.
 */
package de.norvovex.kuronomics.economy.payday;

import com.mojang.logging.LogUtils;

import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.data.EconomyLedger;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreAccess;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public final class PaydayClock {
    private static final String NAME = "payday";
    @SuppressWarnings("unchecked")
    private static final ObjectiveCriteria CRITERIA = ((Optional<ObjectiveCriteria>) (Optional<?>) ObjectiveCriteria.byName("minecraft.custom:minecraft.play_time"))
            .orElseThrow(() -> new IllegalStateException("Vanilla play-time scoreboard criterion is unavailable"));
    private PaydayClock() {}

    public static Objective ensure(MinecraftServer server) {
        ServerScoreboard scoreboard = server.getScoreboard();
        Objective objective = scoreboard.getObjective(NAME);
        // Compared by identity with the resolved criterion; an objective with any other criterion
        // is dropped and rebuilt.
        if (objective != null && objective.getCriteria() != CRITERIA) {
            LogUtils.getLogger().warn("Repairing payday scoreboard criterion; online timer progress will be restored from the economy ledger");
            scoreboard.removeObjective(objective);
            objective = null;
        }
        if (objective == null) {
            // A fresh objective has no scores, so online players' progress is copied back from the
            // ledger.
            objective = scoreboard.addObjective(NAME, CRITERIA, Component.literal(NAME), ObjectiveCriteria.RenderType.INTEGER, false, null);
            EconomyLedger ledger = EconomyLedger.get(server);
            if (ledger.paydayEnabled()) for (ServerPlayer player : server.getPlayerList().getPlayers()) restore(player, ledger, objective);
        }
        return objective;
    }

    /**
     * Does nothing when no objective exists; the next ensure call recreates it.
     */
    public static void remove(MinecraftServer server) {
        Objective objective = server.getScoreboard().getObjective(NAME);
        if (objective != null) server.getScoreboard().removeObjective(objective);
    }

    public static void join(ServerPlayer player, EconomyLedger ledger) {
        if (!ledger.paydayEnabled()) return;
        Objective objective = ensure(player.server);
        restore(player, ledger, objective);
    }

    /**
     * Ledger play ticks are a long and are clamped before the int cast, so 3,000,000,000 ticks
     * becomes 2,147,483,647 instead of wrapping negative.
     */
    private static void restore(ServerPlayer player, EconomyLedger ledger, Objective objective) {
        // The scoreboard clock is set from the play time stored in the ledger.
        player.server.getScoreboard().getOrCreatePlayerScore(ScoreHolder.forNameOnly(player.getScoreboardName()), objective)
                .set((int) Math.min(Integer.MAX_VALUE, new EconomyService(ledger).account(player.getUUID()).playTicks()));
    }

    /**
     * Only raises the score: with interval 72,000, a score of 10,000 becomes 72,000, while 90,000
     * stays 90,000.
     */
    public static void ready(ServerPlayer player, int interval) {
        ScoreAccess score = player.server.getScoreboard().getOrCreatePlayerScore(ScoreHolder.forNameOnly(player.getScoreboardName()), ensure(player.server));
        if (score.get() < interval) score.set(interval);
    }

    /**
     * A player without a score gets one created before it is read.
     */
    public static int score(ServerPlayer player) {
        ServerScoreboard scoreboard = player.server.getScoreboard();
        Objective objective = ensure(player.server);
        return scoreboard.getOrCreatePlayerScore(ScoreHolder.forNameOnly(player.getScoreboardName()), objective).get();
    }

    public static void reset(ServerPlayer player) {
        ServerScoreboard scoreboard = player.server.getScoreboard();
        scoreboard.getOrCreatePlayerScore(ScoreHolder.forNameOnly(player.getScoreboardName()), ensure(player.server)).set(0);
    }
}
