/*
 * Server-backed payday tests. Each starts a server through Economy.start, drives it with commands
 * and compares the summary lines that the local payday helper cuts from the player's messages. The
 * config helper edits the TOML file by plain text replacement and reloads it with /reloadec, so
 * every change starts from the exact default text. Amounts show a dot for thousands and a comma
 * before cents. With the default config every payday adds the same fixed lines, -$50, -$30 and
 * +$100, a net $20 that most of the expected balances include.
 */
package de.norvovex.kuronomics.economy;

import static de.norvovex.kuronomics.economy.Economy.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.economy.tax.MarketplaceTaxService;
import de.norvovex.kuronomics.economy.tax.MarketplaceTaxService.SourceType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Player paydays, forced and automatic: interest, salary, taxes, fixed payments, contracts, loans, marketplace income and how the summary is grouped. */
class PaydayTest {
    @TempDir
    Path dir;

    @Test
    void forcedPaydayPaysInterestAndSalaryChargesTaxAndFixedPaymentsAndSettlesWithTheTreasury() {
        try (TestServer test = start(dir)) {
            // The treasury is funded first, because the payday is settled against it.
            test.run("/statebank set 1000000");
            test.run("/setjob Carol guard");
            test.run("/bal set Carol 250000");
            // 2% interest, the guard's salary and a flat 10% tax on both (their $6.500 fall in the $5.000-$10.000 bracket).
            assertEquals(List.of("Old balance: $250.000", "+ Interest: $5.000", "+ Job Salary: $1.500", "- Health Insurance: $50", "- Guild Tax: $30",
                    "+ Universal Bonus: $100", "- Tax: $650", "= Net change: $5.870,00", "New balance: $255.870"), payday(test, "Carol"));
            // The treasury pays exactly the net change: 1,000,000 - 5,870 = 994,130.
            assertEquals(List.of("The balance of Carol is $255.870", "Treasury: $994.130"), test.console("/bal show Carol", "/statebank balance"));
        }
    }

    @Test
    void personalContractIsPaidByThePayerAndReachesTheReceiverAtHisPaydayUntilCancelled() {
        try (TestServer test = start(dir)) {
            test.run("/bal add Alice 100");
            // Refused for being under the $1 minimum.
            test.run("Alice /contract create Bob 0.99 Allowance");
            // Refused with a request for another name, so this name is not accepted for a
            // contract.
            test.run("Alice /contract create Bob 5 Shop Sale");
            test.run("Alice /contract create Bob 20 Allowance");
            test.run("Alice /contract cancel Bob Pocket money");
            // The subList skips Alice's first message, which precedes the contract commands, and
            // keeps one reply for each of the four commands.
            assertEquals(List.of("Minimum contract amount is $1", "Please choose a different contract name.", "✔ Contract created.", "No matching contract found."),
                    test.messages("Alice").subList(1, 5));
            assertEquals("Contract created: Allowance ($20) per payday.", test.messages("Bob").getLast());
            test.run("Bob /contract list");
            assertEquals("- From Alice | Name: Allowance | Amount: $20  [Cancel]", test.messages("Bob").getLast());
            assertTrue(payday(test, "Alice").contains("- Allowance: $20"));
            // Bob starts at $0 and gets the $20 contract plus the fixed lines: 20 - 50 - 30 + 100
            // = $40.
            assertEquals(List.of("Old balance: $0", "+ Contract 'Allowance' from Alice: $20", "- Health Insurance: $50", "- Guild Tax: $30", "+ Universal Bonus: $100",
                    "= Net change: $40,00", "New balance: $40"), payday(test, "Bob"));
            // The name given here is lowercase, yet it cancels "Allowance"; the notice repeats the
            // name as typed.
            test.run("Alice /contract cancel Bob allowance");
            assertEquals("Contract 'allowance' was cancelled by Alice", test.messages("Bob").getLast());
            // Alice's first payday left her at 100 - 20 - 50 - 30 + 100 = $100. With the contract
            // gone, this one gives 100 - 80 + 100 = $120.
            assertEquals(List.of("Old balance: $100", "- Health Insurance: $50", "- Guild Tax: $30", "+ Universal Bonus: $100", "= Net change: $20,00",
                    "New balance: $120"), payday(test, "Alice"));
        }
    }

    @Test
    void bankLoanIsRepaidInInstalmentsAtPaydaysAndThenStops() {
        try (TestServer test = start(dir)) {
            test.run("/statebank set 1000");
            // $100 over 2 paydays at 10% comes to $110 repaid, or $55 per payday.
            test.run("Alice /bank loan player Carol 100 2 10");
            // The test waits for the confirmation before it reads Carol's messages.
            test.waitFor("Alice", "Loan granted.");
            assertEquals("Bank loan: +$100 (by Alice). Repayment: $110 over 2 paydays (~ $55 per payday).", test.messages("Carol").getLast());
            assertTrue(payday(test, "Carol").contains("- Bank loan (1 left): $55"));
            assertTrue(payday(test, "Carol").contains("- Bank loan (0 left): $55"), test.messages("Carol").toString());
            // The third payday has no loan line, because both instalments were paid.
            assertTrue(payday(test, "Carol").stream().noneMatch(line -> line.contains("loan")));
            // The treasury lent $100, got $110 back and paid three rounds of fixed payments worth -$20 each.
            assertEquals(List.of("The balance of Carol is $50", "Treasury: $950"), test.console("/bal show Carol", "/statebank balance"));
        }
    }

    @Test
    void paydaysComeByThemselvesOnlyWhileEnabled() throws IOException {
        try (TestServer test = start(dir)) {
            // The payday interval falls from 72000 ticks to 40, about two seconds at 20 ticks a
            // second.
            config(test, "ticks = 72000", "ticks = 40");
            assertEquals(List.of("✖ PayDay-System deactivated.", "PayDays are paused."), test.console("/payday disable", "/payday"));
            // Three seconds is more than one 40-tick interval, so a payday would have come here if
            // the system were enabled.
            LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(3));
            assertEquals(List.of(), test.messages("Bob"));
            assertEquals(List.of("✔ PayDay-System activated."), test.console("/payday enable"));
            // Bob's first automatic payday gives only the fixed $20.
            test.waitFor("Bob", "New balance: $20");
            test.run("Bob /payday");
            // The 40-tick interval is shown as 0.03 minutes and progress restarts at 0. The regex
            // accepts "0 minutes" or "1 minute" for the rounded time left.
            assertTrue(test.messages("Bob").getLast().matches("Next PayDay in [01] minutes? \\(0/0\\.03 minutes\\)"), test.messages("Bob").getLast());
        }
    }

    @Test
    void marketplaceIncomeIsTaxedAtTheConfiguredRateAndPaidAtPayday() throws IOException {
        try (TestServer test = start(dir)) {
            config(test, "[auction]\ncycleMinutes = 60\nlistingFee = 25.0\nsaleTaxPercent = 5.0", "[auction]\ncycleMinutes = 60\nlistingFee = 25.0\nsaleTaxPercent = 2.345");
            UUID bob = test.player("Bob").getUUID();
            MarketplaceTaxService.Breakdown sale = test.call(() -> {
                int rate = MarketplaceTaxService.configuredBasisPoints(SourceType.AUCTION_SALE);
                // 19_999 cents is $199.99, taxed at the rate read from the reloaded config.
                MarketplaceTaxService.Breakdown breakdown = MarketplaceTaxService.calculate(SourceType.AUCTION_SALE, 19_999, rate);
                // The payout is queued through an EconomyService on the server's ledger and then
                // saved, all on the server thread, so Bob is paid at his payday and not at once.
                MarketplaceTaxService.queuePayout(new EconomyService(EconomyLedger.get(test.server())), bob, UUID.randomUUID(), breakdown, "Auction: Diamond");
                FinancialPersistence.save(test.server());
                return breakdown;
            });
            // 2.345% rounds to 235 basis points; 2.35% of $199.99 is $4.70 (4.699 rounded).
            assertEquals(List.of(235, 470L, 19_529L), List.of(sale.taxBasisPoints(), sale.tax(), sale.net()));
            List<String> summary = payday(test, "Bob");
            // The net 19_999 - 470 = 19_529 cents, plus the fixed $20, is $215,29.
            assertEquals("New balance: $215,29", summary.getLast(), summary.toString());
        }
    }

    @Test
    void displayLimitsCollapseACategoryIntoOneLineAndABadLimitIsRefused() throws IOException {
        try (TestServer test = start(dir)) {
            // With a display limit of 1, the two fixed payments, $50 and $30, collapse into one
            // $80 line.
            config(test, "fixedPayments = 10", "fixedPayments = 1");
            assertEquals(List.of("Old balance: $0", "- Fees and bonuses (2): $80", "+ Universal Bonus: $100", "= Net change: $20,00", "New balance: $20"),
                    payday(test, "Bob"));
            Path file = dir.resolve("config/economy/economy_config.toml");
            // 51 is refused by the reload, and the old limit of 1 stays in force, as the later
            // payday with the collapsed line shows.
            Files.writeString(file, Files.readString(file).replace("fixedPayments = 1", "fixedPayments = 51"));
            test.run("/reloadec");
            assertEquals("Cannot load " + file + "; previous configuration retained on reload", test.messages(TestServer.CONSOLE).getLast());
            assertTrue(payday(test, "Bob").contains("- Fees and bonuses (2): $80"));
        }
    }

    /**
     * The file is edited only after checking that the expected text is there, so a changed default
     * fails here instead of silently leaving the config as it was.
     */
    private void config(TestServer test, String from, String to) throws IOException {
        Path file = dir.resolve("config/economy/economy_config.toml");
        String text = Files.readString(file);
        assertTrue(text.contains(from), from);
        Files.writeString(file, text.replace(from, to));
        assertEquals(List.of("Kuronomics config reloaded."), test.console("/reloadec"));
    }

    /** Forces the player's payday and returns its summary between the title and the closing line. */
    private static List<String> payday(TestServer test, String name) {
        // The summary starts after Economy.TITLE. If the title is missing, indexOf gives -1 and
        // the whole list is returned.
        List<String> told = Economy.payday(test, name);
        return told.subList(told.indexOf(Economy.TITLE) + 1, told.size());
    }
}
