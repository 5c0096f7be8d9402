/*
 * Drives the ATM through a TestServer with text commands and checks inventories, balances and
 * player messages. Where no command reaches the code, it calls CashService, CashTransactionStore
 * and FinancialPersistence on the server thread through test.call. Two tests look at what survives
 * a restart: one copies the game folder, the other writes a pending record. Both temporary folders
 * are fresh for each test. dir is the live game folder, and crashed receives a copy taken while
 * the first server still runs, so that server's closing save never reaches it.
 */
package de.norvovex.kuronomics.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.economy.data.CashTransactionStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cash at the ATM: deposits of every note, withdrawals, their refusals, crash recovery and the pruning of finished records. */
class AtmCashTest {
    @TempDir
    Path dir;
    @TempDir
    Path crashed;

    @Test
    void depositAllAndWithdrawalMoveNotesAndMoneyThatACrashRightAfterKeeps() {
        try (TestServer test = atm()) {
            test.run("give Alice kuronomics:dollar_100 3");
            test.run("give Alice kuronomics:dollar_5 2");
            test.run("click Alice Deposit");
            test.run("click Alice Dp. All");
            assertEquals(List.of("Alice's inventory (holding slot 0):", "  (empty)"), test.console("inv Alice"));
            test.run("/bal add Alice 700");
            test.run("click Alice Back");
            test.run("click Alice Withdraw");
            test.run("click Alice 1.000$");
            assertEquals(List.of("Alice's inventory (holding slot 0):", "  0: 2 kuronomics:dollar_500 [$500 Bill]"), test.console("inv Alice"));
            assertEquals(List.of("The balance of Alice is $10"), test.console("/bal show Alice"));
            // The world as a crash would leave it now: nothing more is saved than what the withdrawal wrote itself.
            copy(dir, crashed);
        }
        // The second server reads only the copied folder, and Alice must join again before her
        // inventory or balance can be read.
        try (TestServer test = TestServer.start(crashed)) {
            test.run("join Alice op");
            assertEquals(List.of("Alice's inventory (holding slot 0):", "  0: 2 kuronomics:dollar_500 [$500 Bill]"), test.console("inv Alice"));
            assertEquals(List.of("The balance of Alice is $10"), test.console("/bal show Alice"));
        }
    }

    @Test
    void atmRefusesEmptyDepositsOverdraftsAndNotesThatDoNotFit() {
        try (TestServer test = atm()) {
            test.run("click Alice Deposit");
            test.run("click Alice Dp. All");
            test.run("click Alice Back");
            test.run("click Alice Withdraw");
            test.run("click Alice 5$");
            test.run("/bal add Alice 100");
            test.run("give Alice minecraft:diamond " + 36 * 64);
            test.run("click Alice 1$");
            assertEquals(List.of("Choose some cash to deposit.", "Your current balance is insufficient.", "You received a payment of $100 from the bank.",
                    "Not enough inventory space!"), test.messages("Alice"));
            assertEquals(List.of("The balance of Alice is $100"), test.console("/bal show Alice"));
        }
    }

    @Test
    void withdrawalLeftPendingByACrashIsFinishedWhenThePlayerJoinsAgain() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("/bal add Alice 150");
            UUID alice = test.player("Alice").getUUID();
            test.run("leave Alice");
            // What the ATM stores and saves before it takes any money or hands out notes.
            test.call(() -> {
                CashTransactionStore.get(test.server()).prepare(new CashTransactionStore.Transaction(UUID.randomUUID(), "WITHDRAWAL|" + alice + "|10000",
                        alice, CashTransactionStore.Type.WITHDRAWAL, 0, 10_000, false, false));
                FinancialPersistence.save(test.server());
                return null;
            });
            for (int i = 0; i < 2; i++) {
                test.run("join Alice");
                assertEquals(List.of("Alice's inventory (holding slot 0):", "  0: 1 kuronomics:dollar_100 [$100 Bill]"), test.console("inv Alice"));
                assertEquals(List.of("The balance of Alice is $50"), test.console("/bal show Alice"));
                test.run("leave Alice");
            }
        }
    }

    @Test
    void finishedAtmRecordsBeyondTheHistoryLimitArePrunedAndTheirReferencesStayRefused() throws IOException {
        try (TestServer test = TestServer.start(dir)) {
            Path config = dir.resolve("config/economy/economy_config.toml");
            // String.replace changes nothing if the file lacks this exact line, and the limit
            // would then stay at 10000.
            Files.writeString(config, Files.readString(config).replace("maxCompletedRecords = 10000", "maxCompletedRecords = 32"));
            test.run("/reloadec");
            test.run("join Alice");
            test.run("give Alice kuronomics:dollar_coin 40");
            List<UUID> references = new ArrayList<>();
            for (int i = 0; i < 33; i++) references.add(UUID.randomUUID());
            // References are used in list order, so the first one is the oldest finished record
            // and the last one is the newest.
            test.call(() -> { references.forEach(reference -> CashService.deposit(test.player("Alice"), 1, reference)); return null; });
            // Pruning visits the cash store every 6th tick; a second is 20 ticks.
            LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(1));
            ServerPlayer alice = test.player("Alice");
            // The newest finished deposit is still known and repeating it changes nothing; the oldest was pruned and is refused.
            assertEquals("done", deposit(test, alice, references.getLast()));
            assertEquals("This request was already finalized; its history has expired.", deposit(test, alice, references.getFirst()));
            assertEquals(List.of("The balance of Alice is $33"), test.console("/bal show Alice"));
            assertEquals(List.of("Alice's inventory (holding slot 0):", "  0: 7 kuronomics:dollar_coin [$1 Coin]"), test.console("inv Alice"));
        }
    }

    /**
     * Runs the deposit on the server through test.call and turns a refusal into its message, so
     * success and refusal can be compared as strings. Exceptions of any other type still
     * propagate.
     */
    private static String deposit(TestServer test, ServerPlayer player, UUID reference) {
        return test.call(() -> {
            try {
                CashService.deposit(player, 1, reference);
                return "done";
            } catch (IllegalArgumentException refused) {
                return refused.getMessage();
            }
        });
    }

    /** Alice, an operator, at an ATM's start page. */
    private TestServer atm() {
        // The caller owns the returned server and closes it in its try-with-resources block.
        TestServer test = TestServer.start(dir);
        test.run("join Alice op");
        test.run("place Alice kuronomics:atm_block 2 0 0");
        test.run("use Alice 2 0 0");
        return test;
    }

    /**
     * Files.walk lists a directory before its contents, so every folder exists before files are
     * copied into it. The root maps to the target itself, which already exists and which
     * createDirectories accepts. Files.copy without options refuses an existing target, so the
     * destination must start empty, as a fresh TempDir does.
     */
    private static void copy(Path from, Path to) {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : files.toList()) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target); else Files.copy(file, target);
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
