/*
 * Holds the setup and lookups the company tests repeat: a server where Alice founds Acme while Bob
 * has joined but is not hired, the rank refusal text, the balance view read as a member's last
 * message, and a player's pending income read from the ledger.
 */
package de.norvovex.kuronomics.company;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.economy.data.EconomyLedger;

import java.nio.file.Path;
import java.util.UUID;

/** What the company tests share: a server with Acme, the refusal of a rank's missing right, the balance view and pending income. */
final class Companies {
    static final String DENIED = "Your rank does not have access to this command.";

    private Companies() {}

    /** A server on that game folder where Alice and Bob have joined and Alice has founded Acme. */
    static TestServer acme(Path dir) {
        TestServer test = TestServer.start(dir);
        test.run("join Alice");
        test.run("join Bob");
        test.found("Alice", "Acme");
        return test;
    }

    /** The company's balance view (/company balance) as the member sees it. */
    static String balance(TestServer test, String member) {
        // The view is produced by running the command as that member, so it reflects what their
        // rank may see.
        test.run(member + " /company balance");
        return test.last(member);
    }

    /** The player's income waiting for the next payday, in cents. */
    static long pending(TestServer test, String name) {
        UUID id = test.player(name).getUUID();
        // The amount is in cents, so $50 waiting reads 5000. The account is keyed by
        // EconomicOwner.player.
        return test.call(() -> EconomyLedger.get(test.server()).account(EconomicOwner.player(id)).pendingIncome());
    }
}
