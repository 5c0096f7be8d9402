package de.norvovex.kuronomics.company;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.economy.data.EconomyLedger;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Company money: deposits, payments, recurring company, personal and bank contracts, and admin grants. */
class CompanyFinanceTest {
    private static final String DENIED = "Your rank does not have access to this command.";

    @TempDir
    Path dir;

    @Test
    void anyMemberDepositsOwnMoneyIntoTheCompany() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("join Bob");
            found(test, "Alice", "Acme");
            hire(test, "Alice", "Bob");
            test.run("/bal add Bob 80");
            test.run("Bob /company deposit 30");
            assertEquals("Deposit made.", last(test, "Bob"));
            assertEquals(List.of("The balance of Bob is $50"), test.console("/bal show Bob"));
            assertTrue(balance(test, "Alice").contains("Account Balance: $30"), last(test, "Alice"));
            test.run("Bob /company deposit 51");
            assertEquals("Insufficient spendable funds", last(test, "Bob"));
            test.run("Bob /company deposit 0");
            assertEquals("Amount must be positive", last(test, "Bob"));
        }
    }

    @Test
    void paymentsToPlayersAndCompaniesArriveAtTheirNextPaydayAndToTheBankAtOnce() {
        try (TestServer test = TestServer.start(dir)) {
            for (String name : List.of("Alice", "Bob", "Carol")) test.run("join " + name);
            found(test, "Alice", "Acme");
            found(test, "Carol", "Beta");
            test.run("/companyadmin grant Acme 500");
            test.run("Alice /company pay player Bob 50");
            assertEquals("Payment processing…", last(test, "Alice"));
            await(test, "Alice", "Paid Bob $50.");
            assertEquals("Payment from Acme: $50 (available at next payday).", last(test, "Bob"));
            assertEquals(5000, pending(test, "Bob"));
            test.run("Alice /company pay company Beta 20");
            await(test, "Alice", "Paid Beta $20.");
            assertEquals("Payment from Acme to Beta: $20 (available at next payday).", last(test, "Carol"));
            assertTrue(balance(test, "Carol").contains("Open Payments: $20"), last(test, "Carol"));
            test.run("Alice /company pay state 30");
            await(test, "Alice", "Paid Bank $30.");
            assertTrue(balance(test, "Alice").contains("Account Balance: $400"), last(test, "Alice"));
        }
    }

    @Test
    void paymentsNeedFinanceAndPayingBeyondTheBalanceIsAConfirmedDebt() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("join Bob");
            found(test, "Alice", "Acme");
            hire(test, "Alice", "Bob");
            test.run("/companyadmin grant Acme 500");
            test.run("Bob /company pay player Alice 1");
            assertEquals(DENIED, last(test, "Bob"));
            test.run("Alice /company pay company Acme 5");
            assertEquals("You cannot pay the same account", last(test, "Alice"));
            test.run("Alice /company pay player Bob 0");
            assertEquals("Amount must be positive", last(test, "Alice"));
            test.run("Alice /company pay state 600");
            assertTrue(last(test, "Alice").contains("Pay Bank $600?\nThis uses the company's credit.\nDebt after payment: $100"), last(test, "Alice"));
            test.run("Alice " + test.button("Alice", "Confirm"));
            assertEquals("Payment processing…", last(test, "Alice"));
            await(test, "Alice", "Payment sent.");
            assertTrue(balance(test, "Alice").contains("Credit Left: $9.900\nDebt: $100 (+20% each payday)"), last(test, "Alice"));
            // Credit ends at the debt limit ($10.000).
            test.run("Alice /company pay state 9901 confirm");
            assertEquals("Insufficient spendable funds", last(test, "Alice"));
        }
    }

    @Test
    void aCompanyContractIsConfirmedListedAndCancelledByEitherSidesButton() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("join Bob");
            found(test, "Alice", "Acme");
            test.run("Alice /company contract create player Bob Wage 10");
            assertTrue(last(test, "Alice").contains("Start Wage?\nPay Bob $10 every company payday."), last(test, "Alice"));
            test.run("Alice " + test.button("Alice", "Confirm"));
            assertEquals("Company contract created.", last(test, "Alice"));
            test.run("Alice /company contract create player Bob Tip 5 confirm");
            test.restart();
            test.run("join Alice");
            test.run("Alice /company contract list");
            assertTrue(last(test, "Alice").contains("Incoming\nNone.\n\nOutgoing\nTip · To Bob · $5 / company payday [Cancel]\n"
                    + "Wage · To Bob · $10 / company payday [Cancel]"), last(test, "Alice"));
            String cancel = test.button("Alice", "Cancel");
            assertEquals("/company for Acme contract cancel outgoing player Bob Tip", cancel);
            test.run("Alice " + cancel);
            assertEquals("Company contract cancelled.", last(test, "Alice"));
            // The paid player may end it too.
            test.run("join Bob");
            test.run("Bob /company contract personal list");
            assertTrue(last(test, "Bob").contains("Incoming\nWage · From Acme · $10 / company payday [Cancel]\n\nOutgoing\nNone."), last(test, "Bob"));
            test.run("Bob " + test.button("Bob", "Cancel"));
            assertEquals("Company contract cancelled.", last(test, "Bob"));
            test.run("Alice /company contract list");
            assertEquals("--- Contracts ---\nNo active contracts.\n--------------------------------", last(test, "Alice"));
        }
    }

    @Test
    void aPlayerContractsToPayACompanyAndCancelsItByItsButton() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("join Bob");
            found(test, "Alice", "\"Acme Corp\"");
            test.run("Bob /company contract personal create \"Acme Corp\" Dues 5");
            assertEquals("Company contract created.", last(test, "Bob"));
            test.run("Alice /company contract list");
            assertTrue(last(test, "Alice").contains("Incoming\nDues · From Bob · $5 / personal payday [Cancel]"), last(test, "Alice"));
            test.run("Bob /company contract personal list");
            assertTrue(last(test, "Bob").contains("Outgoing\nDues · To Acme Corp · $5 / personal payday [Cancel]"), last(test, "Bob"));
            assertEquals("/company contract personal cancel outgoing \"Acme Corp\" Dues", test.button("Bob", "Cancel"));
            test.run("Bob " + test.button("Bob", "Cancel"));
            assertEquals("Company contract cancelled.", last(test, "Bob"));
            test.run("Alice /company contract list");
            assertTrue(last(test, "Alice").contains("No active contracts."), last(test, "Alice"));
        }
    }

    @Test
    void aPlayersCompanyContractIsPaidAtThePlayersPaydayAndEndsWhenItCannotBe() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("join Bob");
            found(test, "Alice", "Acme");
            test.run("Bob /company contract personal create Acme Dues 5");
            test.run("Bob /company contract personal create Acme Club 100000");
            test.run("/payday now Bob");
            await(test, "Bob", "===============================");
            assertTrue(balance(test, "Alice").contains("Open Payments: $5"), last(test, "Alice"));
            test.run("Bob /company contract personal list");
            assertTrue(last(test, "Bob").contains("Outgoing\nDues · To Acme") && !last(test, "Bob").contains("Club"), last(test, "Bob"));
            test.run("/companyadmin dopayday confirm");
            assertTrue(last(test, "Alice").contains("+$5 Contract 'Dues' from Bob"), last(test, "Alice"));
        }
    }

    @Test
    void contractNamesAreUniquePerPartnerAndACancelMustNameOneContract() {
        try (TestServer test = TestServer.start(dir)) {
            for (String name : List.of("Alice", "Bob", "Carol", "Dave")) test.run("join " + name);
            found(test, "Alice", "Acme");
            found(test, "Carol", "Beta");
            hire(test, "Alice", "Dave");
            test.run("Dave /company contract create player Bob Tip 5 confirm");
            assertEquals(DENIED, last(test, "Dave"));
            test.run("Alice /company contract create player Bob Wage 10 confirm");
            test.run("Alice /company contract create player Bob wage 5 confirm");
            assertEquals("You already have a contract called 'wage' with that recipient.", last(test, "Alice"));
            test.run("Alice /company contract create player Bob \"Rent: x\" 5 confirm");
            assertEquals("That name is reserved for shops or rent.", last(test, "Alice"));
            test.run("Alice /company contract create player Bob Bonus 5 confirm");
            test.run("Alice /company contract cancel player Bob");
            assertEquals("Choose a contract name.", last(test, "Alice"));
            test.run("Alice /company contract cancel player Bob Tip");
            assertEquals("No matching contract.", last(test, "Alice"));
            test.run("Alice /company contract create company Beta Deal 5 confirm");
            test.run("Carol /company contract create company Acme Deal 7 confirm");
            test.run("Alice /company contract cancel company Beta Deal");
            assertEquals("Choose cancel incoming or cancel outgoing.", last(test, "Alice"));
            test.run("Alice /company contract cancel incoming company Beta deal");
            assertEquals("Company contract cancelled.", last(test, "Alice"));
            test.run("Carol /company contract list");
            assertTrue(last(test, "Carol").contains("Incoming\nDeal · From Acme · $5 / company payday [Cancel]\n\nOutgoing\nNone."), last(test, "Carol"));
            test.run("Bob /company contract personal create Acme Dues 0");
            assertEquals("Amount must be positive", last(test, "Bob"));
        }
    }

    @Test
    void bankContractsAreSetAndCancelledOnlyByAdmins() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            found(test, "Alice", "Acme");
            assertEquals(List.of("Company contract created."), test.console("/bankcontract company Acme Grant 100"));
            assertEquals(List.of("A Bank contract already has that name."), test.console("/bankcontract company Acme grant 50"));
            assertEquals(List.of("Choose a non-zero amount."), test.console("/bankcontract company Acme Zero 0"));
            test.run("/bankcontract company Acme Levy -20");
            test.run("Alice /company contract list");
            assertTrue(last(test, "Alice").contains("Incoming\nGrant · From Bank · $100 / company payday \n\nOutgoing\nLevy · To Bank · $20 / company payday \n"),
                    last(test, "Alice"));
            assertNull(test.button("Alice", "Cancel"));
            test.run("Alice /bankcontract company Acme Gift 5");
            assertTrue(test.messages("Alice").contains("Unknown or incomplete command, see below for error"), last(test, "Alice"));
            assertEquals(List.of("Company contract cancelled."), test.console("/bankcontract company cancel Acme grant"));
            assertEquals(List.of("No matching Bank contract."), test.console("/bankcontract company cancel Acme Grant"));
            test.run("Alice /company contract list");
            assertTrue(!last(test, "Alice").contains("Grant") && last(test, "Alice").contains("Levy"), last(test, "Alice"));
        }
    }

    @Test
    void anAdminGrantAddsToTheCompanyBalance() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            found(test, "Alice", "Acme");
            assertEquals(List.of("Company grant added."), test.console("/companyadmin grant Acme 100"));
            assertEquals(List.of("No company has that name."), test.console("/companyadmin grant Nope 100"));
            assertTrue(balance(test, "Alice").contains("Account Balance: $100"), last(test, "Alice"));
            test.run("Alice /company history");
            assertTrue(last(test, "Alice").contains("Admin grant · Server\nAcme → Acme $100"), last(test, "Alice"));
        }
    }

    private static String last(TestServer test, String name) { return test.messages(name).getLast(); }

    private static void found(TestServer test, String ceo, String company) {
        test.run("/bal add " + ceo + " 10000");
        test.run(ceo + " /company found " + company + " confirm");
    }

    private static void hire(TestServer test, String ceo, String player) {
        test.run(ceo + " /company hire " + player);
        test.run(player + " " + test.button(player, "Join Company"));
    }

    private static String balance(TestServer test, String member) {
        test.run(member + " /company balance");
        return last(test, member);
    }

    /** The player's income waiting for the next payday, in cents. */
    private static long pending(TestServer test, String name) {
        UUID id = test.player(name).getUUID();
        return test.call(() -> EconomyLedger.get(test.server()).account(EconomicOwner.player(id)).pendingIncome());
    }

    /** Waits for a message that is sent once the payment is stored (within a few ticks). */
    private static void await(TestServer test, String name, String message) {
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (!test.messages(name).contains(message) && System.nanoTime() < deadline) LockSupport.parkNanos(20_000_000);
        assertTrue(test.messages(name).contains(message), test.messages(name).toString());
    }
}
