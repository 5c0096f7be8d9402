/*
 * Places three terminal blocks at separate spots and right-clicks each one. For each, it checks
 * that the server opens the expected menu bound to that block's position. It also checks that
 * Alice's client builds a menu of the same class and containerId and shows the matching screen.
 * Alice is an operator throughout.
 */
package de.norvovex.kuronomics.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.menu.AuctionMenu;
import de.norvovex.kuronomics.menu.RealEstateMenu;
import de.norvovex.kuronomics.menu.ServerShopTerminalMenu;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerminalBlocksTest {
    @TempDir
    Path dir;

    /**
     * One row per terminal: the block id path, the x and z of its spot, and the expected menu and
     * screen class names.
     */
    private record Terminal(String block, int x, int z, String menu, String screen) {}

    @Test
    void placedTerminalOpensItsMenuWhenRightClicked() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op");
            // The three spots are two blocks from the origin in different directions, so the
            // terminals never share a position.
            for (Terminal terminal : List.of(new Terminal("server_shop_terminal", 2, 0, "ServerShopTerminalMenu", "ServerShopTerminalScreen"),
                    new Terminal("auction_terminal", 0, 2, "AuctionMenu", "AuctionScreen"),
                    new Terminal("real_estate_terminal", -2, 0, "RealEstateMenu", "RealEstateScreen"))) {
                test.run("place Alice kuronomics:" + terminal.block() + " " + terminal.x() + " 0 " + terminal.z());
                test.run("use Alice " + terminal.x() + " 0 " + terminal.z());
                AbstractContainerMenu menu = test.player("Alice").containerMenu;
                assertEquals(terminal.menu(), menu.getClass().getSimpleName());
                // Each menu class has its own pos field. Any other class yields null, which fails
                // the next check.
                BlockPos pos = switch (menu) {
                    case ServerShopTerminalMenu shop -> shop.pos;
                    case AuctionMenu auction -> auction.pos;
                    case RealEstateMenu realEstate -> realEstate.pos;
                    default -> null;
                };
                assertEquals(new BlockPos(terminal.x(), 0, terminal.z()), pos);
                // The client half: the same menu built from the open data, shown by its registered screen.
                assertEquals(List.of(terminal.menu(), menu.containerId, terminal.screen()), test.onClient("Alice", minecraft -> List.of(
                        minecraft.player.containerMenu.getClass().getSimpleName(), minecraft.player.containerMenu.containerId,
                        minecraft.screen.getClass().getSimpleName())));
            }
        }
    }
}
