/*
 * Tests the wallet menu's rules by clicking and key-swapping in it, then reading the screen dump
 * and, after closing, the inventory. Refused actions are verified by a dump that shows the hotbar
 * unchanged.
 */
package de.norvovex.kuronomics.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.norvovex.kuronomics.TestServer;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.inventory.ClickType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The open wallet beyond opening: what it accepts, the locked slot of the wallet itself, and taking money out. */
class WalletMenuTest {
    @TempDir
    Path dir;

    @Test
    void walletTakesOnlyMoneyAndPapersAndKeepsItsOwnSlotLocked() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("give Alice kuronomics:wallet");
            test.run("give Alice minecraft:diamond");
            test.run("give Alice kuronomics:dollar_5 3");
            test.run("useitem Alice");
            // Menu slots: 0-17 the wallet, 45-53 the hotbar (wallet, diamond, bills).
            test.run("slot Alice 46 shift");
            // A plain click on the wallet's own slot picks nothing up.
            test.run("slot Alice 45");
            // The number key of the wallet's own hotbar slot cannot swap it away.
            test.onClient("Alice", minecraft -> {
                // A SWAP with button 0 pairs the bills' slot 47 with hotbar slot 0, where the
                // wallet lies, and it must leave both where they are.
                minecraft.gameMode.handleInventoryMouseClick(minecraft.player.containerMenu.containerId, 47, 0, ClickType.SWAP, minecraft.player);
                return null;
            });
            assertEquals(List.of("Alice's screen: Wallet (WalletScreen)", "  slot 45: 1 Wallet at 160,197", "  slot 46: 1 item.minecraft.diamond at 178,197", "  slot 47: 3 $5 Bill at 196,197",
                    "  text \"Wallet\" at 223,66"), test.console("screen Alice"));
            // Bills go in, and out again to the far end of the hotbar.
            test.run("slot Alice 47 shift");
            assertEquals("  slot 0: 3 $5 Bill at 159,77", test.console("screen Alice").get(1));
            test.run("slot Alice 0 shift");
            test.run("close Alice");
            List<String> inventory = test.console("inv Alice");
            assertEquals(List.of("  1: 1 minecraft:diamond [item.minecraft.diamond]", "  8: 3 kuronomics:dollar_5 [$5 Bill]"), inventory.subList(2, 4));
        }
    }
}
