/*
 * Tests the /bank, /statebank, /bankcontract and /setjob commands with the three players from
 * Economy.start, reading replies through test.messages and balances through console commands. Bank
 * payments and debits first answer "Bank transaction processing…" and finish later, so results are
 * checked only after test.waitFor sees the completing message. A command refused for rank or by
 * settings is reported like a syntax error: the error text followed by the echoed command. Dollar
 * amounts print a dot for thousands, and screen amounts add a comma before the cents.
 */
package de.norvovex.kuronomics.economy;

import static de.norvovex.kuronomics.economy.Economy.payday;
import static de.norvovex.kuronomics.economy.Economy.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The central bank: /bank payments, debits, balances, loans and staff, its overview screen, its settings and bank contracts. */
class CentralBankTest {
    /**
     * UNKNOWN comes back when the root command is not available to the sender at all, and HIDDEN
     * when a subcommand is refused. Each is followed by an echo of the command.
     */
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error", HIDDEN = "Incorrect argument for command";
    @TempDir
    Path dir;

    @Test
    void bankPaysFromTheTreasuryAndABankerStaysWithinHisDailyLimit() {
        try (TestServer test = start(dir)) {
            test.run("/statebank set 50000");
            test.run("Alice /bank pay Bob 100");
            test.waitFor("Alice", "Payment sent.");
            assertEquals(List.of("Bank transaction processing…", "Payment sent."), test.messages("Alice"));
            test.run("/setjob Bob banker");
            test.run("Bob /bank pay Carol 10000.01");
            test.run("Bob /bank pay Carol 10000");
            test.waitFor("Bob", "Payment sent.");
            test.run("Bob /bank pay Carol 1");
            assertEquals(List.of("Bank payment: +$100 (by Alice).", "You are now working as Banker.", "That exceeds your remaining daily payment limit.",
                    "Bank transaction processing…", "Payment sent.", "That exceeds your remaining daily payment limit."), test.messages("Bob"));
            assertEquals(List.of("Bank payment: +$10.000 (by Bob)."), test.messages("Carol"));
            assertEquals(List.of("The balance of Carol is $10.000", "Treasury: $39.900"), test.console("/bal show Carol", "/statebank balance"));
        }
    }

    @Test
    void debitsNeedFundsBalancesNeedProximityAndLoansNeedValidTermsAndTreasuryFunds() {
        try (TestServer test = start(dir)) {
            test.run("Alice /bank debit Carol 10");
            test.run("/bal add Carol 100");
            test.run("Alice /bank debit Carol 10");
            test.waitFor("Alice", "Debit completed.");
            test.run("Alice /bank balance Carol");
            // Moving Carol 20 blocks along x puts her outside the range /bank balance requires.
            // The move runs on the server thread through test.call.
            test.call(() -> { test.player("Carol").setPos(20, 0, 0); return null; });
            test.run("Alice /bank balance Carol");
            test.run("Alice /bank loan player Carol 100 2 10");
            test.run("/statebank add 1000");
            test.run("Alice /bank loan player Carol 100 2 -1");
            assertEquals(List.of("The player has insufficient available funds.", "Bank transaction processing…", "Debit completed.", "Carol · $90",
                    "The player must be near you!", "Not enough available Treasury funds.",
                    "Use positive loan periods and a nonnegative interest rate with up to six decimals."), test.messages("Alice"));
            assertEquals("Bank debit: -$10 (by Alice).", test.messages("Carol").getLast());
            assertEquals(List.of("The balance of Carol is $90", "Treasury: $1.010"), test.console("/bal show Carol", "/statebank balance"));
            // A banker (rank 1) may not grant loans (rank 2).
            test.run("/setjob Bob banker");
            test.run("Bob /bank loan player Carol 1 1 0");
            // The error text is second to last because the echoed command follows it.
            assertEquals(HIDDEN, test.messages("Bob").get(test.messages("Bob").size() - 2));
        }
    }

    @Test
    void governorPromotesDemotesAndFiresBankStaff() {
        try (TestServer test = start(dir)) {
            test.run("Alice /bank promote Bob");
            test.run("Alice /bank promote Bob");
            test.run("Alice /bank demote Bob banker");
            test.run("Alice /bank demote Bob");
            test.run("Alice /bank fire Bob");
            test.run("/setjob Carol guard");
            test.run("Alice /bank promote Carol");
            assertEquals(List.of("You got promoted to Banker!", "You got promoted to Bank Chairman!", "You got demoted to Banker.", "You no longer work for the bank."),
                    test.messages("Bob"));
            assertEquals(List.of("Bank position updated.", "Bank position updated.", "Bank position updated.", "Bank position updated.",
                    "That player does not work for the bank.", "That player must quit their current job first."), test.messages("Alice"));
            // A chairman (rank 2) has no staff commands (rank 3).
            test.run("Alice /bank promote Bob bank_chairman");
            test.run("Bob /bank promote Carol");
            assertEquals(HIDDEN, test.messages("Bob").get(test.messages("Bob").size() - 2));
        }
    }

    @Test
    void overviewScreenShowsTheTreasuryTodaysMovementsAndEachCategorysAccounts() {
        try (TestServer test = start(dir)) {
            test.run("/statebank set 1000");
            test.run("Alice /bank pay Bob 100");
            test.waitFor("Alice", "Payment sent.");
            test.run("Alice /bank");
            List<String> overview = test.console("screen Alice");
            assertTrue(overview.containsAll(List.of("Alice's screen: Central Bank (CentralBankScreen)", "  text \"Administrator\" at 296,54", "  text \"$900\" at 228,70",
                    "  text \"Bank payments\" at 110,154", "  text \"-$100,00\" at 318,154", "  text \"Others\" at 110,178", "  text \"+$1.000,00\" at 306,178")), overview.toString());
            test.run("click Alice Today");
            assertTrue(test.console("screen Alice").contains("  text \"Central Bank · Last 7 days\" at 162,35"));
            // The click at these coordinates opens the Bank payments category, as the next
            // screen's title confirms. Its detail lists Bob as the single recipient.
            test.clickAt("Alice", 100, 131, 0);
            List<String> payments = test.console("screen Alice");
            assertTrue(payments.containsAll(List.of("  text \"Bank payments · Last 7 days\" at 106,99", "  text \"Bob\" at 128,109", "  text \"-$100,00\" at 324,109",
                    "  text \"Received from bank · 1 payments\" at 128,118")), payments.toString());
            test.run("Carol /bank");
            assertEquals("You need a bank job to do that.", test.messages("Carol").getLast());
        }
    }

    @Test
    void bankSettingsDisableCommandsOrTheWholeBank() throws IOException {
        try (TestServer test = start(dir)) {
            Path file = dir.resolve("config/economy/economy_bank.toml");
            Files.writeString(file, Files.readString(file).replace("pay = true", "pay = false"));
            assertEquals(List.of("Bank settings reloaded."), test.console("/bank reload"));
            test.run("Alice /bank pay Bob 5");
            Files.writeString(file, Files.readString(file).replace("enabled = true", "enabled = false"));
            test.run("/reloadec");
            test.run("Alice /bank");
            test.run("Alice /bankcontract list");
            assertEquals(List.of(HIDDEN, "bank pay Bob 5<--[HERE]", "Bank features are disabled.", UNKNOWN, "bankcontract list<--[HERE]"), test.messages("Alice"));
        }
    }

    @Test
    void bankContractsAreForOperatorsAndChairmenAndSettleWithTheTreasuryAtPayday() {
        try (TestServer test = start(dir)) {
            test.run("Carol /bankcontract list");
            assertEquals(UNKNOWN, test.messages("Carol").getFirst());
            test.run("/bal add Carol 100");
            test.run("Alice /bankcontract create Carol -25 Fine");
            assertEquals("Contract created: Fine ($-25) per payday.", test.messages("Carol").getLast());
            test.run("Alice /bankcontract list");
            assertEquals("- Bank contract for Carol | Name: Fine | Amount: $-25  [Cancel]", test.messages("Alice").getLast());
            assertTrue(payday(test, "Carol").contains("- Fine: $25"));
            // The treasury received the fine and paid the fixed payments' net $20.
            assertEquals(List.of("The balance of Carol is $95", "Treasury: $5"), test.console("/bal show Carol", "/statebank balance"));
            // The Cancel button carries a command naming the contract by the holder's UUID and its
            // name. Running that text as Alice cancels it, and the next payday lists no Fine.
            assertEquals("/bankcontract cancelid " + test.player("Carol").getUUID() + " Fine", test.button("Alice", "Cancel"));
            test.run("Alice " + test.button("Alice", "Cancel"));
            assertEquals("Contract 'Fine' was cancelled by Alice", test.messages("Carol").getLast());
            assertTrue(payday(test, "Carol").stream().noneMatch(line -> line.contains("Fine")));
        }
    }
}
