/*
 * Tests for the ATM journal file. write() builds compressed NBT with the journal under "data",
 * stamped with the current data version, and the server is started on it. A version-1 journal with
 * a half-finished deposit must be completed exactly once on Alice's join and saved back as version
 * 2. A version the loader cannot read must stop the start, which EconomyLedgerTest.refusesToStart
 * checks.
 */
package de.norvovex.kuronomics.economy.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import de.norvovex.kuronomics.TestServer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ATM transaction journal in world/data/kuronomics_cash_transactions.dat (ATM flows and pruning are in economy.AtmCashTest). */
class CashTransactionStoreTest {
    private static final UUID ALICE = TestServer.offline("Alice");

    @TempDir
    Path dir;

    @Test
    void versionOneDataIsLoadedItsDepositFinishedAndRewrittenAsVersionTwo() throws IOException {
        UUID reference = UUID.randomUUID();
        // Version 1 data, as an older release left it: the notes were taken, the money not yet credited.
        CompoundTag deposit = new CompoundTag();
        deposit.putUUID("reference", reference);
        // The fingerprint joins the type, player UUID and amount with "|".
        deposit.putString("fingerprint", "DEPOSIT|" + ALICE + "|5000");
        deposit.putUUID("player", ALICE);
        deposit.putString("type", "DEPOSIT");
        deposit.putInt("denomination", 5_000);
        deposit.putLong("amount", 5_000);
        // The notes were already taken and only the credit is left, so the server has to apply the
        // money and not the physical side again.
        deposit.putBoolean("physicalApplied", true);
        deposit.putBoolean("moneyApplied", false);
        ListTag pending = new ListTag();
        pending.add(deposit);
        CompoundTag data = new CompoundTag();
        data.putInt("version", 1);
        data.put("pending", pending);
        data.put("completed", new ListTag());
        write(data);
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            // 5_000 cents, that is $50, is credited when Alice joins.
            assertEquals(5_000, test.balance("Alice").posted());
            test.run("leave Alice");
            // A second join must not credit the deposit again.
            test.run("join Alice");
            assertEquals(5_000, test.balance("Alice").posted());
        }
        // Rewritten as version 2 with the deposit completed.
        try (TestServer test = TestServer.start(dir)) {
            // The first server has closed and saved, so the file read here is what it wrote. The
            // accounter allows up to 16 MiB.
            CompoundTag stored = NbtIo.readCompressed(file(), NbtAccounter.create(16L << 20)).getCompound("data");
            assertEquals(2, stored.getInt("version"));
            assertEquals(List.of(), stored.getList("pending", Tag.TAG_COMPOUND));
            assertEquals(reference, stored.getList("completed", Tag.TAG_COMPOUND).getCompound(0).getUUID("reference"));
        }
    }

    @Test
    void anUnreadableJournalStopsTheStart() throws IOException {
        CompoundTag data = new CompoundTag();
        // A version-3 journal, with no lists at all, is enough to test refusal.
        data.putInt("version", 3);
        write(data);
        assertTrue(EconomyLedgerTest.refusesToStart(dir));
    }

    private Path file() { return dir.resolve("world/data/kuronomics_cash_transactions.dat"); }

    private void write(CompoundTag data) throws IOException {
        CompoundTag root = new CompoundTag();
        root.put("data", data);
        Files.createDirectories(file().getParent());
        // addCurrentDataVersion stamps the root with the running game's data version, as a saved
        // file carries.
        NbtIo.writeCompressed(NbtUtils.addCurrentDataVersion(root), file());
    }
}
