/*
 * Two tests run a TestServer on a per-test temporary directory, which survives a restart within a
 * test. The first writes an old-format world before the server starts and checks what is imported:
 * player NBT with a balance and an entry, global map variables with the fee, a JSON buffer of
 * deferred income and a JSON bank-contract list. It then restarts to prove the import is not
 * repeated. The second counts the server ticks Alice spends online, zeroes her payday scoreboard
 * score while she is away, and checks that joining puts back a score within that count.
 */
package de.norvovex.kuronomics.economy;

import static de.norvovex.kuronomics.economy.Economy.payday;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.economy.payday.PaydayClock;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.scores.ScoreHolder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A world of the mod's earlier version is imported once, and a player's payday progress follows him across logins. */
class LegacyAndLoginTest {
    /**
     * Player files are written under this UUID before any server runs, so it has to be the same
     * UUID the server gives "Alice" on her join.
     */
    private static final UUID ALICE = TestServer.offline("Alice");
    @TempDir
    Path dir;

    @Test
    void legacyWorldImportsBalancesRecordsFeeDeferredIncomeAndBankContractsOnce() throws IOException {
        Path world = Files.createDirectories(dir.resolve("world"));
        CompoundTag variables = new CompoundTag();
        variables.putDouble("bal", 1234.5);
        variables.putString("entry", "Founder");
        CompoundTag attachments = new CompoundTag();
        attachments.put("kuronomy:player_variables", variables);
        CompoundTag player = new CompoundTag();
        player.put("neoforge:attachments", attachments);
        // The legacy player data is one compressed NBT file per UUID under playerdata, holding the
        // variables two compound levels down.
        NbtIo.writeCompressed(player, Files.createDirectories(world.resolve("playerdata")).resolve(ALICE + ".dat"));
        CompoundTag globals = new CompoundTag();
        globals.putDouble("fee", 3.5);
        CompoundTag root = new CompoundTag();
        root.put("data", globals);
        // The global fee sits under the root key "data" of its own file.
        NbtIo.writeCompressed(root, Files.createDirectories(world.resolve("data")).resolve("kuronomy_mapvars.dat"));
        // The deferred amount is a JSON string, "7.5", not a number; it must wait for the payday
        // rather than be credited on import.
        Files.writeString(Files.createDirectories(world.resolve("serverconfig/buffers")).resolve(ALICE + "_buffer.json"),
                "[{\"amount\": \"7.5\", \"name\": \"Shop sale\", \"from\": \"Bob\"}]");
        // A negative contract amount is a charge to the player at every payday.
        Files.writeString(Files.createDirectories(world.resolve("serverconfig/bankcontracts")).resolve("contracts.json"),
                "[{\"playerId\": \"" + ALICE + "\", \"amount\": \"-10\", \"name\": \"Licence\"}]");
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op");
            // 1234.5 is shown as $1.234,50, with a dot grouping thousands and a comma before the
            // cents.
            assertEquals(List.of("The balance of Alice is $1.234,50", "Current transfer fee: 3.5%"), test.console("/bal show Alice", "/fee"));
            assertEquals("Founder", test.call(() -> EconomyLedger.get(test.server()).account(ALICE).entry()));
            // A restart that imported again would reset the balance to $1.234,50 and lose this
            // $10, which is what the next assertion detects.
            test.run("/bal add Alice 10");
            test.restart();
            test.run("join Alice op");
            // The import ran once: the later deposit is kept and the deferred income and contract are paid only at the payday.
            assertEquals(List.of("The balance of Alice is $1.244,50"), test.console("/bal show Alice"));
            List<String> summary = payday(test, "Alice");
            // $1.244,50 plus $7,50 minus $10 gives $1.242; the other $44,89 up to $1.286,89 comes
            // from payday lines this assertion does not pin down.
            assertTrue(summary.containsAll(List.of("+ Shop Sales: $7,50", "- Licence: $10", "New balance: $1.286,89")), summary.toString());
        }
    }

    @Test
    void paydayProgressIsKeptInTheAccountWhenThePlayerLeavesAndRestoredWhenHeJoins() {
        try (TestServer test = TestServer.start(dir)) {
            // The tick count is read before the join, so the difference taken after the leave is
            // an upper bound on Alice's online ticks.
            int start = test.call(() -> test.server().getTickCount());
            test.run("join Alice op");
            // The ticks Alice is online are payday progress, counted into the account when she leaves.
            LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(1));
            test.run("leave Alice");
            int online = test.call(() -> test.server().getTickCount()) - start;
            // Even when the scoreboard loses the clock, joining restores it from the account.
            setScore(test, 0);
            test.run("join Alice op");
            int score = test.call(() -> PaydayClock.score(test.player("Alice")));
            // At the nominal 20 ticks a second, one second gives about 20 ticks; the lower bound
            // of 10 leaves room for a slow server.
            assertTrue(score >= 10 && score <= online, "score " + score + " of " + online + " ticks");
        }
    }

    /**
     * The score is written on the server thread through test.call, which needs a return value,
     * hence the null. It uses the existing "payday" objective.
     */
    private static void setScore(TestServer test, int ticks) {
        test.call(() -> {
            var scoreboard = test.server().getScoreboard();
            scoreboard.getOrCreatePlayerScore(ScoreHolder.forNameOnly("Alice"), scoreboard.getObjective("payday")).set(ticks);
            return null;
        });
    }
}
