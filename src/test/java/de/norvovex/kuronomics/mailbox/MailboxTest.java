/*
 * Tests the mailbox as the ATM's Inbox page shows it after payments and auction listings, and
 * checks how it is kept across restarts. start() gives Alice an operator role and $200 and places
 * an ATM, pay sends $5 from Alice to Bob and waits until it is received, and inbox opens the Inbox
 * page and returns the screen's lines. shows matches a text element by its beginning, so entries
 * that carry something after a fixed prefix can still be found.
 */
package de.norvovex.kuronomics.mailbox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mailbox: what other features post to it, as the ATM's Inbox page shows it, and what it keeps. */
class MailboxTest {
    private static final String RECEIVED = "You received a payment of $5 from Alice.";

    @TempDir
    Path dir;

    /** A server with the operator Alice ($200), Bob and an ATM at 2 0 0. */
    private TestServer start() {
        TestServer test = TestServer.start(dir);
        test.run("join Alice op");
        test.run("join Bob");
        // The $200 covers the payments and the auction fee in these tests.
        test.run("/bal add Alice 200");
        test.run("place Alice kuronomics:atm_block 2 0 0");
        return test;
    }

    /** Alice pays Bob $5 and the payment completes. */
    private static void pay(TestServer test) {
        // The payment shows up after some ticks, so the test counts the receipt messages before
        // sending.
        long before = test.messages("Bob").stream().filter(RECEIVED::equals).count();
        test.run("Alice /pay Bob 5");
        // Advances one tick at a time, at most 20, until one more receipt arrives.
        for (int i = 0; i < 20 && test.messages("Bob").stream().filter(RECEIVED::equals).count() == before; i++) test.run("");
    }

    private static List<String> inbox(TestServer test, String name) {
        test.run("use " + name + " 2 0 0");
        test.run("click " + name + " Inbox");
        return test.screen(name);
    }

    /**
     * Screen lines for text elements begin with two spaces and text "…", so this is a prefix match
     * on the shown text.
     */
    private static boolean shows(List<String> screen, String text) { return screen.stream().anyMatch(line -> line.startsWith("  text \"" + text)); }

    @Test
    void paymentsArriveInTheAtmInboxButAuctionMailStaysOutOfIt() {
        try (TestServer test = start()) {
            assertTrue(shows(inbox(test, "Bob"), "No messages yet."));
            // The ATM screen is closed so that the next inbox call opens it again with the new
            // mail.
            test.run("close Bob");
            pay(test);
            List<String> bob = inbox(test, "Bob");
            assertTrue(shows(bob, "Payment received") && shows(bob, "From Alice • ") && shows(bob, "+$5") && shows(bob, "Balance: $5"), bob.toString());
            // Listing an auction posts a fee withdrawal and a notice; both belong to the auction house, not the ATM.
            test.run("give Alice minecraft:diamond");
            test.run("place Alice kuronomics:auction_terminal -2 0 0");
            test.run("use Alice -2 0 0");
            test.run("click Alice Sell");
            // Slot 27 is where Alice's diamond sits in the Sell page's inventory view.
            test.run("slot Alice 27");
            test.run("click Alice Create listing");
            test.run("close Alice");
            List<String> alice = inbox(test, "Alice");
            // "1 / 1" shows a single page, so the auction mail is not hidden on a later page
            // either.
            assertTrue(shows(alice, "Payment sent") && shows(alice, "1 / 1"), alice.toString());
            // The listing went through ($200 less $5,10 paid to Bob and the $25 fee), yet her inbox shows only the payment.
            assertEquals(List.of("The balance of Alice is $169,90"), test.console("/bal show Alice"));
            // "uction" matches both "Auction" and "auction".
            assertFalse(alice.stream().anyMatch(line -> line.contains("uction") || line.contains("Withdrawal")), alice.toString());
        }
    }

    @Test
    void mailShowsAtOnceInAnOpenInbox() {
        try (TestServer test = start()) {
            assertTrue(shows(inbox(test, "Bob"), "No messages yet."));
            pay(test);
            // Bob's Inbox is still open from the first call, so the screen is read without opening
            // it again.
            List<String> bob = test.screen("Bob");
            assertTrue(shows(bob, "Payment received") && shows(bob, "+$5"), bob.toString());
        }
    }

    @Test
    void mailboxKeepsItsSixteenNewestEntriesAcrossARestart() {
        try (TestServer test = start()) {
            // Nineteen payments produce nineteen receipt messages but more mail than the mailbox
            // keeps.
            for (int i = 0; i < 19; i++) pay(test);
            assertEquals(19, test.messages("Bob").stream().filter(RECEIVED::equals).count());
            test.restart();
            test.run("join Bob");
            // 16 entries, three to a page.
            assertTrue(shows(inbox(test, "Bob"), "1 / 6"));
        }
    }

    @Test
    void namesOfPlayersWhoLeftAreRememberedWithTheMail() throws IOException {
        try (TestServer test = start()) {
            pay(test);
            test.run("leave Alice");
            // The server is closed first, so its name cache is written out before the file is
            // deleted.
            test.close();
            // Without the server's own name cache, the mailbox still knows who Alice was.
            Files.deleteIfExists(dir.resolve("usercache.json"));
            test.restart();
            test.run("join Bob");
            assertTrue(shows(inbox(test, "Bob"), "From Alice • "));
        }
    }

    @Test
    void unreadableMailboxDataStopsTheStartAndIsKept() throws IOException {
        try (TestServer test = start()) {
            pay(test);
        }
        // The mailbox's save file in the world data, written by the first server after one
        // payment.
        Path file = dir.resolve("world/data/kuronomics_mailbox.dat");
        byte[] damaged = new byte[] {31, -117, 8, 0, 1, 2, 3};
        Files.write(file, damaged);
        // A start with the damaged file fails with this fixed message rather than running with an
        // empty mailbox.
        assertEquals("The server did not start; see its log", assertThrows(IllegalStateException.class, () -> TestServer.start(dir)).getMessage());
        // The damaged file is left byte for byte as it was, not replaced.
        assertArrayEquals(damaged, Files.readAllBytes(file));
    }
}
