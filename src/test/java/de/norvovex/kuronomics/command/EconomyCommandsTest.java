/*
 * Drives the economy commands through a TestServer whose game folder is the JUnit temp directory.
 * Each test starts a server with the operator Alice and the plain player Bob, runs chat or console
 * commands, then checks the messages a player received and the console replies. Console checks
 * read Alice's, Bob's and the treasury balance back in one call, so every money movement is
 * verified on both sides and at the treasury. Amounts print with a comma before cents and a dot
 * between thousands, as in $12,50.
 */
package de.norvovex.kuronomics.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.economy.data.EconomyLedger;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Personal money commands: /pay, the admin /bal and treasury trees, gifts, the fee and account records. */
class EconomyCommandsTest {
    /**
     * A new directory for each test keeps stored balances, fees and suspensions from carrying into
     * other tests. restart reuses it, which is what lets the persistence checks see the earlier
     * data.
     */
    @TempDir
    Path dir;

    @Test
    void payMovesMoneyAndChargesTheFeeToTheTreasuryOnceStored() {
        try (TestServer test = start()) {
            test.run("/bal add Alice 100");
            test.run("Alice /pay Bob 50");
            // The payee's notice comes separately, so the test waits for it before reading the
            // payer's messages.
            test.waitFor("Bob", "You received a payment of $50 from Alice.");
            // The slice starts at 1 because index 0 is the credit notice from /bal add. The fee is
            // charged on top of the amount, 100 − 50 − 1 = 49, and only that $1 reaches the
            // treasury.
            assertEquals(List.of("Payment processing…", "Payment to Bob succeeded.", "------ Bank ------", "Old balance: $100", "-$50",
                    "-$1 (fee)", "New balance: $49", "------------------"), test.messages("Alice").subList(1, 9));
            assertEquals(List.of("The balance of Alice is $49", "The balance of Bob is $50", "Treasury: $1"),
                    test.console("/bal show Alice", "/bal show Bob", "/statebank balance"));
        }
    }

    @Test
    void payRefusesSmallAmountsOverdraftsAndSuspendedPayers() {
        try (TestServer test = start()) {
            test.run("/bal add Bob 10");
            // 4.99 falls under the $5 minimum and 11 exceeds Bob's 10. The suspension is set in
            // between, so the third refusal carries the reason given to /suspend.
            test.run("Bob /pay Alice 4.99");
            test.run("Bob /pay Alice 11");
            test.run("/suspend Bob fraud");
            test.run("Bob /pay Alice 5");
            assertEquals(List.of("Minimum payment is $5", "Insufficient spendable funds", "Account suspended: fraud"), test.messages("Bob").subList(1, 4));
            // No attempt moved money: Bob keeps 10 and the treasury stays at 0.
            assertEquals(List.of("The balance of Alice is $0", "The balance of Bob is $10", "Treasury: $0"),
                    test.console("/bal show Alice", "/bal show Bob", "/statebank balance"));
        }
    }

    @Test
    void balanceCommandsAreForOperatorsAndReportTheResultingBalance() {
        try (TestServer test = start()) {
            // /bal sub replies with the resulting balance, 12,50 − 10 = 2,50, and a zero amount is
            // rejected without changing anything.
            assertEquals(List.of("The balance of Bob has been set to $12,50", "Enter an amount greater than zero.", "The balance of Bob has been set to $2,50",
                    "The balance of Bob is $2,50"), test.console("/bal set Bob 12.5", "/bal sub Bob 0", "/bal sub Bob 10", "/bal show Bob"));
            assertEquals("-$10 have been debited from your account.", test.messages("Bob").getLast());
            // Plain /bal is open to Bob but the add subcommand is not, so the parser rejects it.
            // The refusal is the second-to-last message because one more line follows it.
            test.run("Bob /bal");
            test.run("Bob /bal add Bob 100");
            assertEquals("Unknown or incomplete command, see below for error", test.messages("Bob").get(test.messages("Bob").size() - 2));
            test.run("Alice /bal");
            assertEquals("$0", test.messages("Alice").getLast());
            assertEquals(List.of("The balance of Bob is $2,50"), test.console("/bal show Bob"));
        }
    }

    @Test
    void treasuryCommandsSetAddAndRemoveOnlyWhatTheTreasuryHas() {
        try (TestServer test = start()) {
            // Removal only succeeds for amounts the treasury holds: 150.01 is refused against 150,
            // removing 150 empties it, and adding zero is refused.
            assertEquals(List.of("Treasury: $100", "Treasury: $150", "Not enough Treasury funds.", "Treasury: $0", "Amount must be positive", "Treasury: $0"),
                    test.console("/statebank set 100", "/statebank add 50", "/statebank remove 150.01", "/statebank remove 150", "/statebank add 0",
                            "/statebank balance"));
            // /bal statebank reaches the same treasury, 0 + 20 − 5 = 15, and that value survives
            // the restart.
            assertEquals(List.of("Treasury: $20", "Treasury: $15", "Treasury: $15"), test.console("/bal statebank add 20", "/bal statebank sub 5", "/bal statebank show"));
            test.restart();
            assertEquals(List.of("Treasury: $15"), test.console("/statebank balance"));
        }
    }

    @Test
    void giftMoneyCreditsEverySelectedPlayerWithItsMessage() {
        try (TestServer test = start()) {
            // @a selects both players and each is credited 12,50 while the treasury stays at 0, so
            // gifts are not taken from it. Bob's list holds only the gift, which shows that
            // joining left it empty.
            assertEquals(List.of("Enter a gift amount greater than zero.", "Gift delivered."), test.console("/giftmoney @a 0 Nothing", "/giftmoney @a 12.5 Happy birthday"));
            assertEquals(List.of("You received $12,50: Happy birthday"), test.messages("Bob"));
            assertEquals(List.of("The balance of Alice is $12,50", "The balance of Bob is $12,50", "Treasury: $0"),
                    test.console("/bal show Alice", "/bal show Bob", "/statebank balance"));
            // A reminder only tells the other player; no money moves.
            test.run("Bob /remind Alice 5 lunch");
            assertEquals("Bob has reminded you of a payment due of $5 with comment: \"lunch\"", test.messages("Alice").getLast());
            assertEquals("Reminder successfully sent to Alice.", test.messages("Bob").getLast());
            assertEquals(List.of("The balance of Alice is $12,50"), test.console("/bal show Alice"));
        }
    }

    @Test
    void feeAndAccountRecordsChangeAndSurviveARestart() {
        try (TestServer test = start()) {
            // 101 lies outside 0 to 100 and is refused; 5 is stored and then reported.
            assertEquals(List.of("Fee must be between 0 and 100 percent", "Transaction fee updated.", "Current transfer fee: 5%"),
                    test.console("/setfee 101", "/setfee 5", "/fee"));
            assertEquals(List.of("The bank account of Bob has been suspended with reason \"fraud\".", "The account of Bob is currently suspended.",
                    "The last reason for the account suspension of Bob was \"fraud\".", "The ID record for Bob has been changed."),
                    test.console("/suspend Bob fraud", "/suspendstatus Bob", "/suspendreason Bob", "/entry Bob Citizen since 2020"));
            test.restart();
            // Bob must join again after the restart before test.player can find him for the ledger
            // lookup.
            test.run("join Bob");
            assertEquals(List.of("Current transfer fee: 5%", "The account of Bob is currently suspended."), test.console("/fee", "/suspendstatus Bob"));
            // The ID record is read straight from the ledger's account for Bob rather than through
            // a command reply.
            assertEquals("Citizen since 2020", test.call(() -> EconomyLedger.get(test.server())
                    .account(test.player("Bob").getUUID()).entry()));
            assertEquals(List.of("The bank account ban of Bob has been revoked.", "The account of Bob is currently not suspended."),
                    test.console("/unsuspend Bob", "/suspendstatus Bob"));
        }
    }

    /** Alice is an operator, Bob a plain player. */
    private TestServer start() {
        // Alice joins with op, which the operator-only /bal subcommands need; Bob joins without
        // it.
        TestServer test = TestServer.start(dir);
        test.run("join Alice op");
        test.run("join Bob");
        return test;
    }
}
