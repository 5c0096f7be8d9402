/*
 * Checks that using a held wallet opens its menu, and that a shift-click in that menu stores bills
 * in that same wallet's container data. The hotbar appears in the menu as slots 45 to 53, so
 * hotbar slot 0 with the bills is menu slot 45 and hotbar slot 1 with the wallet is slot 46.
 */
package de.norvovex.kuronomics.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.menu.WalletMenu;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WalletItemTest {
    @TempDir
    Path dir;

    @Test
    void walletOpensItsMenuOnUse() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("give Alice kuronomics:dollar_100 2");
            test.run("give Alice kuronomics:wallet");
            // Selecting hotbar slot 1 makes the wallet, not the bills, the item being used.
            test.run("hold Alice 1");
            test.run("useitem Alice");
            assertInstanceOf(WalletMenu.class, test.player("Alice").containerMenu);
            assertEquals(List.of("Alice's screen: Wallet (WalletScreen)", "  slot 45: 2 $100 Bill at 160,197", "  slot 46: 1 Wallet at 178,197", "  text \"Wallet\" at 223,66"),
                    test.console("screen Alice"));
            // A shift-click moves the bills into the wallet the menu was opened for (hotbar slot 1).
            test.run("slot Alice 45 shift");
            test.run("close Alice");
            List<String> inventory = test.console("inv Alice");
            // After the move only the header and the wallet's line are left; slot 0 is now empty.
            assertEquals(2, inventory.size());
            // The bills now sit in the wallet's minecraft:container component.
            assertTrue(inventory.get(1).startsWith("  1: 1 kuronomics:wallet [Wallet] {\"minecraft:container\":[{"), inventory.get(1));
            assertTrue(inventory.get(1).contains("kuronomics:dollar_100"), inventory.get(1));
        }
    }
}
