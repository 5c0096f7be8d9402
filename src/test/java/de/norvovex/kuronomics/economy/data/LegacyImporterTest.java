/*
 * Writes legacy economy data into a fresh world folder, starts a TestServer on it and reads the
 * imported result back through KuronomyApi. playerFile and json only lay out files under dir/world
 * before a server starts, because the import reads them at startup or, for a player file added
 * later, at that player's login. Amounts that the legacy files give in dollars come back in cents,
 * so a contract of 5 becomes 500 and a price of 100 becomes 10_000. A player file whose name is
 * not a UUID must keep the server from starting and must be left where it is.
 */
package de.norvovex.kuronomics.economy.data;

import static de.norvovex.kuronomics.TestServer.offline;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.api.ContractApi;
import de.norvovex.kuronomics.api.EconomyApi;
import de.norvovex.kuronomics.api.KuronomyApi;
import de.norvovex.kuronomics.estate.Estate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The one-time import of the legacy economy files of a world, and of a legacy player file on first login. */
class LegacyImporterTest {
    /**
     * Offline UUIDs serve both as player file names and as the ids inside the JSON, so the
     * importer can match the two.
     */
    private static final UUID ALICE = offline("Alice"), BOB = offline("Bob");

    /**
     * JUnit makes a fresh directory for each test, and it serves as the server root; every legacy
     * file goes under its world folder.
     */
    @TempDir
    Path dir;

    /** Balances, the fee, deferred income, bank contracts and importing only once are in economy.LegacyAndLoginTest. */
    @Test
    void legacyJobsContractsAndEstatesAreImported() throws IOException {
        playerFile("Alice", 12.5, "guard");
        // Alice's outgoing file holds one contract she pays Bob and one that Bob pays her, named
        // after the estate plot; the estate import is expected to absorb that second one.
        json("serverconfig/contracts/" + ALICE + "_outgoing.json", """
                [{"payerUUID": "%s", "receiverUUID": "%s", "amount": 5, "name": "Allowance"},
                 {"payerUUID": "%s", "receiverUUID": "%s", "amount": 20, "name": "Rent:plot"}]""".formatted(ALICE, BOB, BOB, ALICE));
        json("serverconfig/estates.json", """
                {"plot": {"dimensionId": "minecraft:overworld", "regionName": "plot", "price": 100, "rentPrice": 20,
                          "ownerUUID": "%s", "tenantUUID": "%s", "rentLocked": true}}""".formatted(ALICE, BOB));
        try (TestServer test = TestServer.start(dir)) {
            assertEquals("guard", test.call(() -> KuronomyApi.jobs(test.server()).employment(ALICE).orElseThrow().job().id()));
            assertEquals(List.of(new ContractApi.PersonalContract(EconomyApi.player(ALICE), EconomyApi.player(BOB), 500, "Allowance")),
                    test.call(() -> KuronomyApi.contracts(test.server()).personalOutgoing(ALICE)));
            // The estate's rent replaces the legacy "Rent:plot" contract.
            assertEquals(List.of(), test.call(() -> KuronomyApi.contracts(test.server()).personalOutgoing(BOB)));
            // Estates are looked up by dimension id and region name joined with a bar.
            Estate plot = test.call(() -> KuronomyApi.estates(test.server()).find("minecraft:overworld|plot").orElseThrow());
            // The owner becomes a player account while the tenant stays a bare UUID; the $100
            // price and $20 rent come out in cents, and no region binding is set.
            assertEquals(List.of(EconomyApi.player(ALICE), BOB, 10_000L, 2_000L, true, ""),
                    List.of(plot.economicOwner(), plot.tenant(), plot.price(), plot.rent(), plot.locked(), plot.regionBinding()));
        }
    }

    @Test
    void aLegacyPlayerFileIsImportedOnFirstLogin() throws IOException {
        // A first start with no legacy files lets the world's one-time import run, so Dave's file,
        // written only afterwards, must be picked up at his login rather than by that import.
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Bob");
        }
        playerFile("Dave", 40, "miner");
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Dave");
            UUID dave = offline("Dave");
            // The 40 legacy dollars arrive as 4_000 posted cents.
            assertEquals(4_000, test.balance("Dave").posted());
            assertEquals("miner", test.call(() -> KuronomyApi.jobs(test.server()).employment(dave).orElseThrow().job().id()));
        }
    }

    @Test
    void aPlayerFileNamedOtherThanAUuidStopsTheImport() throws IOException {
        playerFile("Alice", 12.5, "guard");
        // This is a byte copy of a valid player file, so only its name differs from a file the
        // importer accepts.
        Path stray = dir.resolve("world/playerdata/backup.dat");
        Files.copy(dir.resolve("world/playerdata/" + ALICE + ".dat"), stray);
        assertTrue(EconomyLedgerTest.refusesToStart(dir));
        // The refused start must not delete or move the offending file.
        assertTrue(Files.exists(stray));
    }

    /** A legacy player file: balance in dollars in the player variables attachment, the job in NeoForgeData. */
    private void playerFile(String name, double dollars, String job) throws IOException {
        CompoundTag root = new CompoundTag(), attachments = new CompoundTag(), variables = new CompoundTag(), forge = new CompoundTag();
        variables.putDouble("bal", dollars);
        attachments.put("kuronomy:player_variables", variables);
        root.put("neoforge:attachments", attachments);
        forge.putString("job", job);
        root.put("NeoForgeData", forge);
        // Written as gzip-compressed NBT and named by the player's offline UUID; createDirectories
        // makes playerdata on the first call and leaves it alone afterwards.
        NbtIo.writeCompressed(root, Files.createDirectories(dir.resolve("world/playerdata")).resolve(offline(name) + ".dat"));
    }

    private void json(String path, String text) throws IOException {
        // Paths are taken relative to the world folder, and missing parents are created first so
        // nested paths such as serverconfig/contracts can be written.
        Path file = dir.resolve("world").resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
