/*
 * Shared setup for the bank and PayDay tests. start joins the same three players on a fresh
 * server, and payday triggers /payday now for one player and polls that player's messages until
 * the closing line arrives.
 */
package de.norvovex.kuronomics.economy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/** What the bank and PayDay tests share: their three players, and a PayDay read up to its closing line (TestServer.payday reads to the new balance, waiting less). */
final class Economy {
    static final String TITLE = "======== PayDay Summary ========", CLOSING = "===============================";

    private Economy() {}

    /** A server on that game folder where Alice (an operator, so bank administrator), Bob and Carol have joined at the spawn, without money. */
    static TestServer start(Path dir) {
        TestServer test = TestServer.start(dir);
        test.run("join Alice op");
        test.run("join Bob");
        test.run("join Carol");
        return test;
    }

    /** Forces the player's PayDay and returns the messages the player received from then until its closing line, which it waits up to ten seconds for. */
    static List<String> payday(TestServer test, String name) {
        // Counting first lets the search skip everything received before this PayDay, including an
        // earlier summary's closing line.
        int before = test.messages(name).size();
        test.run("/payday now " + name);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            List<String> since = test.messages(name).subList(before, test.messages(name).size());
            int end = since.indexOf(CLOSING);
            // The returned lines stop just before the closing line and do not include it.
            if (end >= 0) return since.subList(0, end);
            // The deadline is checked only after a search fails, so a closing line found on the
            // last pass still counts. A timeout fails the test with what arrived so far.
            assertTrue(System.nanoTime() < deadline, name + " got no payday: " + since);
            LockSupport.parkNanos(10_000_000);
        }
    }
}
