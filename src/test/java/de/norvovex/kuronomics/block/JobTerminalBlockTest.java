/*
 * Checks the job terminal block on a running TestServer. Placing it sets its facing, edits made
 * through its block entity survive a restart, and using it opens a JobMenu with its screen. Offers
 * read from a hand-built chunk file are filtered by the terminal's rules as they load. The second
 * test writes its compressed NBT into the TempDir before TestServer.start, so the file is already
 * there when the world loads. Each test gets a fresh TempDir, so no world carries over from one
 * test to the next.
 */
package de.norvovex.kuronomics.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.block.JobTerminalBlockEntity.Availability;
import de.norvovex.kuronomics.block.JobTerminalBlockEntity.Offer;
import de.norvovex.kuronomics.menu.JobMenu;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobTerminalBlockTest {
    /**
     * The one position both tests use; terminal(...) always reads the block entity here.
     */
    private static final BlockPos POS = new BlockPos(2, 0, 0);

    @TempDir
    Path dir;

    @Test
    void jobTerminalFacesItsPlacerOpensTheJobBoardAndKeepsItsOffersOverARestart() {
        // try-with-resources stops the server even when an assertion in the block fails.
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("place Alice kuronomics:job_terminal 2 0 0 west");
            // The last word of the place command is the direction Alice looks, and the terminal
            // turns to face her, so west gives EAST.
            assertEquals(Direction.EAST, test.call(() -> test.server().overworld().getBlockState(POS).getValue(JobTerminalBlock.FACING)));
            // Offers as the terminal editor sets them: the board's order, texts and modes are saved with the block.
            test.call(() -> {
                // Both adds run in one test.call, so all four edits are made on the server before
                // the restart.
                terminal(test).add("miner");
                terminal(test).add("baker");
                // The text is given with spaces around it and is expected back trimmed as "Bread
                // at dawn".
                terminal(test).update("baker", "  Bread at dawn  ", Availability.APPLICATION_REQUIRED);
                // Moving baker by -1 puts it one place earlier, ahead of miner, which is why the
                // reloaded list starts with baker.
                terminal(test).move("baker", -1);
                return null;
            });
            test.restart();
            // After the restart Alice has to join again before the use command can act for her.
            test.run("join Alice");
            // miner was added with no edits, so it keeps an empty description and OPEN.
            assertEquals(List.of(new Offer("baker", "Bread at dawn", Availability.APPLICATION_REQUIRED), new Offer("miner", "", Availability.OPEN)),
                    test.call(() -> terminal(test).offers()));
            // The four edits (two adds, one update, one move) are expected to leave revision 4,
            // and that count is also saved.
            assertEquals(4L, test.call(() -> terminal(test).revision()));
            test.run("use Alice 2 0 0");
            assertInstanceOf(JobMenu.class, test.player("Alice").containerMenu);
            assertEquals("Alice's screen: Job Terminal (JobScreen)", test.console("screen Alice").getFirst());
        }
    }

    @Test
    void savedOffersThatBreakTheTerminalsRulesAreDroppedOnLoad() throws IOException {
        // A saved terminal (the stand-in's chunk file) with a bad availability, a blank id, a duplicate and an overlong text.
        CompoundTag block = new CompoundTag(), terminal = new CompoundTag();
        block.putString("Name", "kuronomics:job_terminal");
        terminal.putString("id", "kuronomics:job_terminal");
        ListTag offers = new ListTag();
        // Each row is job id, description and availability name, written as one compound in the
        // Offers list.
        for (String[] row : new String[][]{{"miner", "Deep shafts", "SOMETIMES"}, {" ", "", "OPEN"}, {"miner", "", "OPEN"}, {"baker", "x".repeat(1001), "OPEN"}}) {
            CompoundTag offer = new CompoundTag();
            offer.putString("JobId", row[0]);
            offer.putString("Description", row[1]);
            offer.putString("Availability", row[2]);
            offers.add(offer);
        }
        terminal.put("Offers", offers);
        // The block entry and the block-entity entry carry the same x, y and z, so together they
        // describe one terminal at POS.
        for (CompoundTag tag : List.of(block, terminal)) {
            tag.putInt("x", POS.getX());
            tag.putInt("y", POS.getY());
            tag.putInt("z", POS.getZ());
        }
        ListTag blocks = new ListTag(), entities = new ListTag();
        blocks.add(block);
        entities.add(terminal);
        CompoundTag chunk = new CompoundTag();
        chunk.put("blocks", blocks);
        chunk.put("block_entities", entities);
        Files.createDirectories(dir.resolve("world/region"));
        // Written compressed under world/region before the server starts, so it is read when the
        // world loads.
        NbtIo.writeCompressed(chunk, dir.resolve("world/region/c.0.0.dat"));
        try (TestServer test = TestServer.start(dir)) {
            // Traced through the rows: the first miner survives with its unknown availability read
            // as OPEN. The blank id is dropped, the second miner is dropped as a duplicate, and
            // baker is dropped whole because its 1001-character text is too long.
            assertEquals(List.of(new Offer("miner", "Deep shafts", Availability.OPEN)), test.call(() -> terminal(test).offers()));
        }
    }

    /**
     * Casts without a check. Every caller runs it inside test.call, on the server.
     */
    private static JobTerminalBlockEntity terminal(TestServer test) {
        return (JobTerminalBlockEntity) test.server().overworld().getBlockEntity(POS);
    }
}
