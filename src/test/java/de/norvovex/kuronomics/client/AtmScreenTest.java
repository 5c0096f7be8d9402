/*
 * Drives the ATM's screens from placing the block through one $100 deposit. It checks the layout
 * of the start page, the deposit page, the balance that /bal reports, and the bills left in
 * Alice's inventory.
 */
package de.norvovex.kuronomics.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AtmScreenTest {
    @TempDir
    Path dir;

    @Test
    void placedAtmShowsItsScreenAndDepositsCashThroughItsButtons() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op");
            test.run("give Alice kuronomics:dollar_100 3");
            test.run("place Alice kuronomics:atm_block 2 0 0");
            test.run("use Alice 2 0 0");
            List<String> start = test.console("screen Alice");
            // The last screen line is cut off before comparing, so only the lines before it are
            // fixed.
            assertEquals(List.of("Alice's screen: ATM (MachineScreen)", "  button [Deposit] at 104,113 103x20", "  button [Withdraw] at 104,140 103x20", "  button [Check Management] at 104,167 103x20",
                    "  button [Inbox] at 234,167 130x20", "  text \"Balance:\" at 104,50", "  text \"$0\" at 149,50", "  text \"Welcome,\" at 104,68",
                    "  text \"Alice\" at 149,68"), start.subList(0, start.size() - 1));
            // The page button opens the deposit page (the screen's cursor restore through GLFW fails here and is only logged).
            assertEquals(List.of(), test.console("click Alice Deposit"));
            assertTrue(test.console("screen Alice").contains("  button [100$] at 131,185 51x20"));
            // One click on 100$ deposits exactly one of the three bills.
            assertEquals(List.of(), test.console("click Alice 100$"));
            assertTrue(test.console("screen Alice").contains("  text \"$100\" at 221,59"));
            test.run("Alice /bal");
            assertEquals("$100", test.messages("Alice").getLast());
            // Three bills minus the one deposited leaves two in slot 0, matching the $100 balance.
            assertEquals(List.of("Alice's inventory (holding slot 0):", "  0: 2 kuronomics:dollar_100 [$100 Bill]"), test.console("inv Alice"));
        }
    }
}
