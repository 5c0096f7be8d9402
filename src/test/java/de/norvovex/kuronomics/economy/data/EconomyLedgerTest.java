/*
 * Ledger persistence tests through KuronomyApi and commands. Most first run start(), which has
 * Alice as operator with $100 and Bob online, close that server, then start again on the same
 * directory or change the saved file in between. Each API call carries an EconomyApi.Context whose
 * random reference identifies the operation; sending the same context again is a replay, answered
 * ALREADY_APPLIED when it matches and INVALID when it differs. refusesToStart is also used by
 * CashTransactionStoreTest.
 */
package de.norvovex.kuronomics.economy.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.api.ContractApi;
import de.norvovex.kuronomics.api.EconomyApi;
import de.norvovex.kuronomics.api.EconomyApi.Timing;
import de.norvovex.kuronomics.api.KuronomyApi;
import de.norvovex.kuronomics.api.OperationResult;
import de.norvovex.kuronomics.api.OperationResult.Status;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The economy ledger in world/data/kuronomics_economy.dat: what a restart keeps, history pruning, the old file name, a broken file. */
class EconomyLedgerTest {
    @TempDir
    Path dir;

    @Test
    void holdsPendingIncomeContractsSettingsAndReplayGuardsSurviveARestart() {
        // Two references are kept so the second server can look up the hold and replay the
        // payment.
        EconomyApi.Context hold = context(), payment = context();
        try (TestServer test = start()) {
            // A $20 hold on Alice's own account.
            assertEquals(Status.SUCCESS, test.call(() -> api(test).reserve(test.player("Alice"), player(test, "Alice"), 2_000, hold)).status());
            // The $10 payment is timed for Bob's next payday, so it shows as pending for him.
            assertEquals(Status.SUCCESS, transfer(test, 1_000, Timing.NEXT_PAYDAY, payment).status());
            test.run("Alice /contract create Bob 5 Allowance");
            test.run("Alice /setfee 3.5");
            test.run("Alice /payday disable");
        }
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op");
            test.run("join Bob");
            EconomyApi.Balance alice = test.balance("Alice");
            // Alice's $100 minus the $10 already taken for Bob leaves 9_000 posted; with 2_000
            // held, 7_000 is spendable.
            assertEquals(List.of(9_000L, 2_000L, 7_000L), List.of(alice.posted(), alice.reserved(), alice.spendable()));
            assertTrue(test.call(() -> api(test).reservation(hold.reference()).orElseThrow().active()));
            assertEquals(1_000, test.balance("Bob").pending());
            // The $5 contract is stored as 500 cents.
            assertEquals(List.of(new ContractApi.PersonalContract(player(test, "Alice"), player(test, "Bob"), 500, "Allowance")),
                    test.call(() -> KuronomyApi.contracts(test.server()).personalOutgoing(test.player("Alice").getUUID())));
            test.run("Alice /fee");
            test.run("Alice /payday");
            // In the new server Alice's only messages are the replies to these two commands, which
            // show that the fee and the pause survived.
            assertEquals(List.of("Current transfer fee: 3.5%", "PayDays are paused."), test.messages("Alice"));
            // The stored reference still recognises the payment.
            assertEquals(Status.ALREADY_APPLIED, transfer(test, 1_000, Timing.NEXT_PAYDAY, payment).status());
            // The same reference with a different timing does not match the stored operation and
            // is refused.
            assertEquals(Status.INVALID, transfer(test, 1_000, Timing.IMMEDIATE, payment).status());
            // Neither replay changed Bob's pending amount.
            assertEquals(1_000, test.balance("Bob").pending());
        }
    }

    @Test
    void prunedReferencesStillRefuseReplaysAfterARestart() throws IOException {
        EconomyApi.Context first = context();
        try (TestServer test = start()) {
            Path config = dir.resolve("config/economy/economy_config.toml");
            // The cap on kept records drops to 32, so 41 transfers must prune some.
            Files.writeString(config, Files.readString(config).replace("maxCompletedRecords = 10000", "maxCompletedRecords = 32"));
            test.run("Alice /reloadec");
            assertEquals(Status.SUCCESS, transfer(test, 1, Timing.IMMEDIATE, first).status());
            // 40 more transfers, each under a new reference, push the first one out of the kept
            // records.
            for (int i = 0; i < 40; i++) transfer(test, 1, Timing.IMMEDIATE, context());
            // The ledger prunes on every sixth tick; each console line lasts at least two.
            for (int i = 0; i < 4; i++) test.run("Alice /fee");
        }
        try (TestServer test = TestServer.start(dir)) {
            // The file is read after the first server closed; the accounter allows up to 64 MiB.
            CompoundTag ledger = NbtIo.readCompressed(dir.resolve("world/data/kuronomics_economy.dat"), NbtAccounter.create(64L << 20)).getCompound("data");
            List<UUID> kept = ledger.getList("transactions", Tag.TAG_COMPOUND).stream().map(tag -> ((CompoundTag) tag).getUUID("reference")).toList();
            assertTrue(kept.size() <= 32, kept.size() + " references kept");
            assertFalse(kept.contains(first.reference()));
            test.run("join Alice op");
            test.run("join Bob");
            // The first reference is gone from the saved transactions, yet its replay is still
            // recognised after the restart.
            assertEquals(Status.ALREADY_APPLIED, transfer(test, 1, Timing.IMMEDIATE, first).status());
            // The same reference with a different amount is refused.
            assertEquals(Status.INVALID, transfer(test, 2, Timing.IMMEDIATE, first).status());
            // Bob received 1 + 40 = 41 cents, and no replay added more.
            assertEquals(41, test.balance("Bob").posted());
        }
    }

    @Test
    void aLedgerUnderTheOldNameIsMigrated() throws IOException {
        try (TestServer test = start()) {
            transfer(test, 2_500, Timing.IMMEDIATE, context());
        }
        Path data = dir.resolve("world/data");
        // The saved ledger is renamed to the old file name before the next start.
        Files.move(data.resolve("kuronomics_economy.dat"), data.resolve("kuronomy_economy.dat"));
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("join Bob");
            // 10_000 - 2_500 = 7_500 for Alice and 2_500 for Bob show the old file was read.
            assertEquals(List.of(7_500L, 2_500L), List.of(test.balance("Alice").posted(), test.balance("Bob").posted()));
        }
        // The migrated ledger is written under the new name.
        assertTrue(Files.exists(data.resolve("kuronomics_economy.dat")));
    }

    @Test
    void anUnreadableLedgerStopsTheStart() throws IOException {
        try (TestServer test = start()) {
            test.run("Alice /fee");
        }
        // Plain text replaces the compressed NBT, so the ledger cannot be read.
        Files.writeString(dir.resolve("world/data/kuronomics_economy.dat"), "not a ledger");
        assertTrue(refusesToStart(dir));
    }

    @Test
    void anUnreadableLedgerIsKeptUntilRestored() throws IOException {
        try (TestServer test = start()) {
            test.run("Alice /fee");
        }
        Path file = dir.resolve("world/data/kuronomics_economy.dat");
        Files.writeString(file, "not a ledger");
        assertTrue(refusesToStart(dir));
        // ISO-8859-1 maps each byte to one character, so equal text means the broken file was left
        // byte for byte.
        assertEquals("not a ledger", new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1));
        // The untouched broken file stops a second start as well.
        assertTrue(refusesToStart(dir));
    }

    /** Starts the server and reports whether it stopped by itself (or never came up) instead of running. */
    static boolean refusesToStart(Path dir) {
        // A server that stops by itself within 10 seconds, polled every 10 ms, counts as refusing;
        // one still running after that counts as started. An IllegalStateException from
        // TestServer.start is taken to mean the server never came up.
        try (TestServer test = TestServer.start(dir)) {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            while (test.server().getRunningThread().isAlive() && System.nanoTime() < deadline) LockSupport.parkNanos(10_000_000);
            return !test.server().getRunningThread().isAlive();
        } catch (IllegalStateException notStarted) {
            return true;
        }
    }

    /** A server with Alice (operator, $100) and Bob ($0). */
    private TestServer start() {
        TestServer test = TestServer.start(dir);
        test.run("join Alice op");
        test.run("join Bob");
        // Alice's $100 is the 10_000 cents that the balance checks start from.
        test.run("Alice /bal add Alice 100");
        return test;
    }

    private static EconomyApi.Context context() {
        // A fresh random reference each time, so every call is a new operation unless a test
        // reuses the same context.
        return new EconomyApi.Context(UUID.randomUUID(), ResourceLocation.parse("kuronomics-test:ledger"), "ledger test");
    }

    private static EconomyApi api(TestServer test) { return KuronomyApi.economy(test.server()); }

    private static de.norvovex.kuronomics.economy.EconomicOwner player(TestServer test, String name) {
        return EconomyApi.player(test.player(name).getUUID());
    }

    /** Alice pays Bob through the API. */
    private static OperationResult transfer(TestServer test, long cents, Timing timing, EconomyApi.Context context) {
        // The transfer runs on the server thread through test.call, with Alice as both the acting
        // player and the payer.
        return test.call(() -> api(test).transfer(test.player("Alice"), player(test, "Alice"), player(test, "Bob"), cents, timing, context));
    }
}
