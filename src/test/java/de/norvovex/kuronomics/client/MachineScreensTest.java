/*
 * Checks the full text dump of several machine screens line by line. It covers the vending machine
 * as seen by a buyer and by its owner, the pass reader holding an ID card, and the ATM of a
 * suspended account. Each test builds its state with the same commands the players would use.
 */
package de.norvovex.kuronomics.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.norvovex.kuronomics.TestServer;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the machine screens show, other than the ATM's start and deposit pages and the printer. */
class MachineScreensTest {
    @TempDir
    Path dir;

    @Test
    void vendingMachineShowsItsProfitAndButtonsOnlyToItsOwner() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("join Bob");
            // Alice prices both diamonds at $10 and stocks the whole stack. Bob's one purchase
            // leaves one diamond in slot 0, puts one in his slot 48, and makes Alice's profit $10.
            test.run("give Alice minecraft:diamond 2");
            test.run("Alice /price 10");
            test.run("place Alice kuronomics:vending_machine 2 0 0");
            test.run("use Alice 2 0 0");
            test.run("slot Alice 48");
            test.run("slot Alice 0");
            test.run("close Alice");
            test.run("give Bob kuronomics:dollar_10");
            test.run("use Bob 2 0 0");
            test.run("slot Bob 0");
            // The buyer's dump has no buttons and no profit line.
            assertEquals(List.of("Bob's screen: Vending Machine (MachineScreen)", "  slot 0: 1 item.minecraft.diamond at 177,50", "  slot 48: 1 item.minecraft.diamond at 160,212",
                    "  text \"Vending Machine\" at 194,33", "  text \"x1\" at 311,139"), test.console("screen Bob"));
            test.run("use Alice 2 0 0");
            // The owner also sees X, $ and the profit text, and no slot 48, since her diamonds are
            // all in the machine.
            assertEquals(List.of("Alice's screen: Vending Machine (MachineScreen)", "  button [X] at 330,211 35x20", "  button [$] at 330,189 35x20", "  slot 0: 1 item.minecraft.diamond at 177,50",
                    "  text \"Vending Machine\" at 194,33", "  text \"Profit: $10\" at 160,139", "  text \"x1\" at 311,139"), test.console("screen Alice"));
        }
    }

    @Test
    void passReaderShowsThePassPutIntoIt() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("give Alice kuronomics:id_3");
            // Alice uses the card in her hand before it goes into the reader; the expected dump
            // shows her name on it.
            test.run("useitem Alice");
            test.run("place Alice kuronomics:block_pass_reader 2 0 0");
            test.run("use Alice 2 0 0");
            // Shift-clicking moves the card from slot 28 into the reader's slot 0.
            test.run("slot Alice 28 shift");
            // The Created line expects LocalDate.now(), the day the test runs. The Record value
            // includes its own quotation marks.
            assertEquals(List.of("Alice's screen: Pass Reader (MachineScreen)", "  slot 0: 1 Red ID Card at 141,77", "  text \"Name:\" at 176,67", "  text \"Alice\" at 221,67",
                    "  text \"City:\" at 176,76", "  text \"Red city\" at 221,76", "  text \"Occup:\" at 176,85", "  text \"Unemployed\" at 221,85",
                    "  text \"Created:\" at 176,94", "  text \"" + LocalDate.now() + "\" at 221,94", "  text \"Record:\" at 131,112",
                    "  text \"\"no entry\"\" at 176,112"), test.console("screen Alice"));
        }
    }

    @Test
    void atmOfASuspendedAccountOffersOnlyTheInboxAndShowsTheReason() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op");
            test.run("/suspend Alice Audit pending");
            test.run("place Alice kuronomics:atm_block 2 0 0");
            test.run("use Alice 2 0 0");
            List<String> screen = test.console("screen Alice");
            // A suspended account's screen keeps only the Inbox button. The last three lines carry
            // the notice and the reason given to /suspend.
            assertEquals(List.of("Alice's screen: ATM (MachineScreen)", "  button [Inbox] at 234,167 130x20"), screen.subList(0, 2));
            assertEquals(List.of("  text \"Your account has been suspended.\" at 149,113", "  text \"Reason:\" at 104,203", "  text \"Audit pending\" at 104,212"),
                    screen.subList(screen.size() - 3, screen.size()));
        }
    }
}
