/*
 * Exercises FinancialJournal directly on files in a temporary folder. appendOwned writes
 * FinancialUpdate records into a .journal beside the .dat: the first record is a whole state, and
 * later ones are patches from the state before. A new instance or recoverDirectory folds the
 * journal into the .dat and deletes it, ignoring a torn tail. It refuses, and keeps untouched, a
 * journal that does not continue from the .dat or is damaged before a complete record. Checkpoints
 * take three calls, captureCheckpoint, prepareCheckpoint and publishCheckpoint, and keep any
 * records appended between them.
 */
package de.norvovex.kuronomics.economy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FinancialJournalTest {
    @TempDir
    Path dir;

    /** A ledger-like root; the bulky "history" is shared by identity between states, as the encoders do. */
    private static CompoundTag state(CompoundTag previous, long balance) {
        // State i has balance 100 + i. From the second state on, companies holds the first state's
        // company tag again, shared by identity, plus a new one whose funds are twice the balance.
        // Each update therefore differs from its predecessor in both a value and a list.
        CompoundTag data = new CompoundTag();
        data.putLong("balance", balance);
        data.put("history", previous == null ? history() : previous.getCompound("data").get("history"));
        ListTag companies = new ListTag();
        // Type 10 asks getList for compound entries.
        if (previous != null) companies.add(previous.getCompound("data").getList("companies", 10).get(0));
        CompoundTag company = new CompoundTag();
        company.putLong("funds", balance * 2);
        companies.add(company);
        data.put("companies", companies);
        CompoundTag root = new CompoundTag();
        root.put("data", data);
        // Stamps the current data version, which the checkpoint test expects to find in the stored
        // file.
        return NbtUtils.addCurrentDataVersion(root);
    }

    private static CompoundTag history() {
        CompoundTag history = new CompoundTag();
        // 4096 longs are 32 KiB uncompressed, bulk that makes a whole record far larger than a
        // patch that reuses it.
        history.putLongArray("entries", new long[4096]);
        return history;
    }

    private static CompoundTag[] states(int count) {
        CompoundTag[] states = new CompoundTag[count];
        // Each state is built from the one before it, so every state shares the first one's
        // history tag.
        for (int i = 0; i < count; i++) states[i] = state(i == 0 ? null : states[i - 1], 100 + i);
        return states;
    }

    /** Appends the states as FinancialWriter does: the first whole, the rest as updates from the one before. */
    private static void append(FinancialJournal journal, CompoundTag[] states, int from, int to) throws IOException {
        for (int i = from; i < to; i++) {
            journal.appendOwned(FinancialUpdate.between(i == 0 ? null : states[i - 1], states[i]), false);
        }
    }

    private CompoundTag stored(Path file) throws IOException {
        // 16L << 20 is 16 MiB, the read limit NbtAccounter enforces while decoding.
        return NbtIo.readCompressed(file, NbtAccounter.create(16L << 20));
    }

    @Test
    void appendedWritesSurviveARestart() throws IOException {
        Path file = dir.resolve("kuronomics_economy.dat"), journal = dir.resolve("kuronomics_economy.dat.journal");
        CompoundTag[] states = states(3);
        FinancialJournal first = new FinancialJournal(file);
        append(first, states, 0, 1);
        long whole = Files.size(journal);
        append(first, states, 1, 3);
        // Later updates store only their patches, not the shared history again.
        assertTrue(Files.size(journal) - whole < whole / 4);
        assertFalse(Files.exists(file));

        // No checkpoint ran: a new instance, as after a crash, folds the journal into the .dat.
        FinancialJournal second = new FinancialJournal(file);
        assertEquals(states[2], stored(file));
        assertFalse(Files.exists(journal));
        second.appendOwned(FinancialUpdate.between(null, states[0]), false);
        FinancialJournal.recoverDirectory(dir.resolve(".").resolve("missing"));
        FinancialJournal.recoverDirectory(dir.resolve("."));
        assertEquals(states[0], stored(file));
    }

    @Test
    void tornLastRecordIsIgnored() throws IOException {
        Path file = dir.resolve("kuronomics_mailbox.dat"), journal = dir.resolve("kuronomics_mailbox.dat.journal");
        CompoundTag[] states = states(3);
        append(new FinancialJournal(file), states, 0, 3);
        byte[] bytes = Files.readAllBytes(journal);
        Files.write(journal, Arrays.copyOf(bytes, bytes.length - 5));
        FinancialJournal.recoverDirectory(dir);
        assertEquals(states[1], stored(file));

        // A tail the file system left as zeros is torn too.
        append(new FinancialJournal(file), states, 2, 3);
        Files.write(journal, new byte[64], StandardOpenOption.APPEND);
        FinancialJournal.recoverDirectory(dir);
        assertEquals(states[2], stored(file));
        assertFalse(Files.exists(journal));
    }

    @Test
    void unreconcilableJournalsAreRefusedAndKept() throws IOException {
        Path file = dir.resolve("kuronomics_cash_transactions.dat"), journal = dir.resolve("kuronomics_cash_transactions.dat.journal");
        CompoundTag[] states = states(4);
        FinancialJournal live = new FinancialJournal(file);
        append(live, states, 0, 2);
        live.checkpoint();
        append(live, states, 2, 4);
        byte[] bytes = Files.readAllBytes(journal);

        // The .dat was swapped for an older backup: the journal's patches no longer continue from it.
        NbtIo.writeCompressed(states[0], file);
        IOException refused = assertThrows(IOException.class, () -> FinancialJournal.recoverDirectory(dir));
        assertTrue(refused.getMessage().contains("does not continue"));
        assertArrayEquals(bytes, Files.readAllBytes(journal));
        assertEquals(states[0], stored(file));

        // A damaged record with a complete one behind it is not a torn tail.
        NbtIo.writeCompressed(states[1], file);
        // Flipping one bit at byte 12 damages a record that complete records follow.
        bytes[12] ^= 1;
        Files.write(journal, bytes);
        assertThrows(IOException.class, () -> FinancialJournal.recoverDirectory(dir));
        assertArrayEquals(bytes, Files.readAllBytes(journal));
    }

    @Test
    void checkpointKeepsAppendsMadeWhileItWasPrepared() throws Exception {
        Path file = dir.resolve("kuronomics_auction_house.dat"), journal = dir.resolve("kuronomics_auction_house.dat.journal");
        CompoundTag[] states = states(5);
        FinancialJournal live = new FinancialJournal(file);
        append(live, states, 0, 2);
        FinancialJournal.Checkpoint captured = live.captureCheckpoint();
        CompletableFuture<FinancialJournal.Prepared> preparing =
                CompletableFuture.supplyAsync(() -> {
                    try {
                        return live.prepareCheckpoint(captured);
                    } catch (IOException failure) {
                        // A Supplier cannot throw a checked exception, so the IOException is
                        // wrapped, and join rethrows it inside a CompletionException.
                        throw new RuntimeException(failure);
                    }
                });
        append(live, states, 2, 4);
        FinancialJournal.Prepared prepared = preparing.join();
        // Saved before publishing, while the journal still holds all four records, for the crash
        // case below.
        byte[] uncovered = Files.readAllBytes(journal);
        live.publishCheckpoint(prepared);
        // The .dat is the game's own format, as the start-up validators read it.
        CompoundTag root = stored(file);
        assertEquals(states[1], root);
        assertEquals(101L, root.getCompound("data").getLong("balance"));
        // Tag type 3 is an int tag, the type the data version is stored as.
        assertTrue(root.contains("DataVersion", 3));
        assertTrue(Files.size(journal) < uncovered.length);

        append(live, states, 4, 5);
        // Recovery applies the kept patches to states 2 and 3 and the new one to states[4].
        FinancialJournal.recoverDirectory(dir);
        assertEquals(states[4], stored(file));

        // A crash after the .dat moved but before the covered records were dropped replays only the rest.
        Files.write(journal, uncovered);
        NbtIo.writeCompressed(states[1], file);
        FinancialJournal.recoverDirectory(dir);
        assertEquals(states[3], stored(file));

        // A whole states[4] followed by checkpoint() ends in the .dat, with no journal file left.
        FinancialJournal closing = new FinancialJournal(file);
        closing.appendOwned(FinancialUpdate.between(null, states[4]), false);
        closing.checkpoint();
        assertEquals(states[4], stored(file));
        assertFalse(Files.exists(journal));
    }
}
