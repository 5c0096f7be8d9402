/*
 * Checks that /shop, /auction, /realestate and /jobs each report that no terminal is near, then
 * open the menu of the nearest terminal of their kind. A TestServer in a JUnit temp folder runs
 * text lines for joining, placing blocks and player commands, and the test reads back the player's
 * messages and open container menu.
 */
package de.norvovex.kuronomics.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.menu.AuctionMenu;
import de.norvovex.kuronomics.menu.JobMenu;
import de.norvovex.kuronomics.menu.RealEstateMenu;
import de.norvovex.kuronomics.menu.ServerShopTerminalMenu;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerminalCommandsTest {
    @TempDir
    Path dir;

    @Test
    void terminalCommandsOpenTheNearestTerminalOrSaySoWhenThereIsNone() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op");
            // Every command runs before any terminal exists, so each adds exactly one message, in
            // command order.
            for (String command : List.of("/shop", "/auction", "/realestate", "/jobs")) test.run("Alice " + command);
            assertEquals(List.of("No shop nearby.", "No auction terminal nearby.", "No Real Estate terminal nearby.", "No Job Terminal nearby."),
                    test.messages("Alice"));
            // Alice stands at 0.5 0 0.5: one terminal of each kind about 2 blocks away, another about 4 blocks away.
            List<String> blocks = List.of("server_shop_terminal", "auction_terminal", "real_estate_terminal");
            for (int z = 0; z < blocks.size(); z++) {
                // Rows z = -1, 0 and 1 hold the shop, auction and real estate terminals; the
                // farther x = -4 copy goes down first, so picking the first placed terminal
                // instead of the nearest fails the test.
                test.run("place Alice kuronomics:" + blocks.get(z) + " -4 0 " + (z - 1));
                test.run("place Alice kuronomics:" + blocks.get(z) + " 2 0 " + (z - 1));
            }
            test.run("place Alice kuronomics:job_terminal 0 0 2");
            test.run("Alice /shop");
            // pos must be the x = 2 copy, the nearer of the two.
            assertEquals(new BlockPos(2, 0, -1), assertInstanceOf(ServerShopTerminalMenu.class, test.player("Alice").containerMenu).pos);
            test.run("Alice /auction");
            assertEquals(new BlockPos(2, 0, 0), assertInstanceOf(AuctionMenu.class, test.player("Alice").containerMenu).pos);
            test.run("Alice /realestate");
            assertEquals(new BlockPos(2, 0, 1), assertInstanceOf(RealEstateMenu.class, test.player("Alice").containerMenu).pos);
            test.run("Alice /jobs");
            assertInstanceOf(JobMenu.class, test.player("Alice").containerMenu);
            // Still four: opening a menu adds no message.
            assertEquals(4, test.messages("Alice").size());
        }
    }
}
