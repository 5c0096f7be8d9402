/*
 * Helpers shared by the job tests: write lays down the jobs config before a server starts, put
 * changes blocks on the server thread without any player, and told runs one console line and
 * returns only the messages Bob got during it.
 */
package de.norvovex.kuronomics.jobs;

import de.norvovex.kuronomics.TestServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** What the job tests share: their jobs file, blocks put into the world as it generates them, and what Bob was told. */
final class Jobs {
    private Jobs() {}

    /** Writes these jobs as config/economy/economy_jobs.toml of the game folder. */
    static void write(Path dir, String jobs) {
        try {
            // The config directory may not exist in a fresh temp folder, so it is created first.
            Files.createDirectories(dir.resolve("config/economy"));
            Files.writeString(dir.resolve("config/economy/economy_jobs.toml"), jobs);
        } catch (IOException failure) {
            // Rethrown unchecked so that callers can run this without declaring IOException.
            throw new UncheckedIOException(failure);
        }
    }

    /** Sets the block there, as the world generates it (no player placed it). */
    static void put(TestServer test, BlockPos pos, BlockState state) {
        // Runs on the server thread through test.call; as no player is involved, the block does
        // not count as player-placed.
        test.call(() -> test.server().overworld().setBlock(pos, state, Block.UPDATE_ALL));
    }

    /** Runs the console line; the messages Bob received meanwhile. */
    static List<String> told(TestServer test, String line) {
        // Counting the messages first lets the sublist hold only what this line caused.
        int before = test.messages("Bob").size();
        test.run(line);
        List<String> all = test.messages("Bob");
        return all.subList(before, all.size());
    }
}
