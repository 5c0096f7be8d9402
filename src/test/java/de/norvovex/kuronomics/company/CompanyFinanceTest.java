/*
 * Tests how money moves through a company account: member deposits, company payments to players,
 * companies and the state Bank, recurring contracts in each direction, Bank contracts set from the
 * console, and admin grants. Each test starts a server, founds one or two companies and runs
 * commands as players or from the console. It then checks chat replies, the balance view and, for
 * players, the income that stays pending until their payday. Payments finish after a "Payment
 * processing…" reply, so those tests wait for the final message before checking balances.
 */
package de.norvovex.kuronomics.company;

import static de.norvovex.kuronomics.company.Companies.DENIED;
import static de.norvovex.kuronomics.company.Companies.acme;
import static de.norvovex.kuronomics.company.Companies.balance;
import static de.norvovex.kuronomics.company.Companies.pending;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Company money: deposits, payments, recurring company, personal and bank contracts, and admin grants. */
class CompanyFinanceTest {
    @TempDir
    Path dir;

    @Test
    void anyMemberDepositsOwnMoneyIntoTheCompany() {
        try (TestServer test = acme(dir)) {
            // Bob is hired so that he counts as a member; a deposit needs no finance right.
            test.hire("Alice", "Bob");
            test.run("/bal add Bob 80");
            // 30 moves from Bob's 80 into the company, leaving him 50, so a deposit of 51 then
            // exceeds what he can spend.
            test.run("Bob /company deposit 30");
            assertEquals("Deposit made.", test.last("Bob"));
            assertEquals(List.of("The balance of Bob is $50"), test.console("/bal show Bob"));
            assertTrue(balance(test, "Alice").contains("Account Balance: $30"), test.last("Alice"));
            test.run("Bob /company deposit 51");
            assertEquals("Insufficient spendable funds", test.last("Bob"));
            test.run("Bob /company deposit 0");
            assertEquals("Amount must be positive", test.last("Bob"));
        }
    }

    @Test
    void paymentsToPlayersAndCompaniesArriveAtTheirNextPaydayAndToTheBankAtOnce() {
        try (TestServer test = TestServer.start(dir)) {
            for (String name : List.of("Alice", "Bob", "Carol")) test.run("join " + name);
            test.found("Alice", "Acme");
            test.found("Carol", "Beta");
            test.run("/companyadmin grant Acme 500");
            // Acme holds 500 from the grant.
            test.run("Alice /company pay player Bob 50");
            assertEquals("Payment processing…", test.last("Alice"));
            test.waitFor("Alice", "Paid Bob $50.");
            assertEquals("Payment from Acme: $50 (available at next payday).", test.last("Bob"));
            // Bob's $50 waits as pending income, 5000 cents, until his payday; Beta's $20 likewise
            // shows as an open payment.
            assertEquals(5000, pending(test, "Bob"));
            test.run("Alice /company pay company Beta 20");
            test.waitFor("Alice", "Paid Beta $20.");
            assertEquals("Payment from Acme to Beta: $20 (available at next payday).", test.last("Carol"));
            assertTrue(balance(test, "Carol").contains("Open Payments: $20"), test.last("Carol"));
            test.run("Alice /company pay state 30");
            test.waitFor("Alice", "Paid Bank $30.");
            // A payment to the state settles at once, and all three payments have already left the
            // account: 500 − 50 − 20 − 30 = 400.
            assertTrue(balance(test, "Alice").contains("Account Balance: $400"), test.last("Alice"));
        }
    }

    @Test
    void paymentsNeedFinanceAndPayingBeyondTheBalanceIsAConfirmedDebt() {
        try (TestServer test = acme(dir)) {
            test.hire("Alice", "Bob");
            test.run("/companyadmin grant Acme 500");
            test.run("Bob /company pay player Alice 1");
            // Bob's employee rank lacks the finance right.
            assertEquals(DENIED, test.last("Bob"));
            test.run("Alice /company pay company Acme 5");
            assertEquals("You cannot pay the same account", test.last("Alice"));
            test.run("Alice /company pay player Bob 0");
            assertEquals("Amount must be positive", test.last("Alice"));
            test.run("Alice /company pay state 600");
            // 600 against 500 in the account asks to use credit, leaving 100 of debt after paying.
            assertTrue(test.last("Alice").contains("Pay Bank $600?\nThis uses the company's credit.\nDebt after payment: $100"), test.last("Alice"));
            test.run("Alice " + test.button("Alice", "Confirm"));
            assertEquals("Payment processing…", test.last("Alice"));
            test.waitFor("Alice", "Payment sent.");
            // 9.900 is 10.000 less the debt of 100, and the debt grows by 20% at each payday.
            assertTrue(balance(test, "Alice").contains("Credit Left: $9.900\nDebt: $100 (+20% each payday)"), test.last("Alice"));
            // Credit ends at the debt limit ($10.000).
            test.run("Alice /company pay state 9901 confirm");
            // 9901 would take the debt to 10001.
            assertEquals("Insufficient spendable funds", test.last("Alice"));
        }
    }

    @Test
    void aCompanyContractIsConfirmedListedAndCancelledByEitherSidesButton() {
        try (TestServer test = acme(dir)) {
            test.run("Alice /company contract create player Bob Wage 10");
            assertTrue(test.last("Alice").contains("Start Wage?\nPay Bob $10 every company payday."), test.last("Alice"));
            test.run("Alice " + test.button("Alice", "Confirm"));
            assertEquals("Company contract created.", test.last("Alice"));
            // Appending confirm skips the prompt that the Wage contract needed.
            test.run("Alice /company contract create player Bob Tip 5 confirm");
            // Both contracts survive the restart; Alice must join again to list them.
            test.restart();
            test.run("join Alice");
            test.run("Alice /company contract list");
            assertTrue(test.last("Alice").contains("Incoming\nNone.\n\nOutgoing\nTip · To Bob · $5 / company payday [Cancel]\n"
                    + "Wage · To Bob · $10 / company payday [Cancel]"), test.last("Alice"));
            String cancel = test.button("Alice", "Cancel");
            // The Cancel button names the company through /company for, then the direction, the
            // partner and the contract.
            assertEquals("/company for Acme contract cancel outgoing player Bob Tip", cancel);
            test.run("Alice " + cancel);
            assertEquals("Company contract cancelled.", test.last("Alice"));
            // The paid player may end it too.
            test.run("join Bob");
            test.run("Bob /company contract personal list");
            // Bob sees Wage as incoming and cancels it from his own list. With Tip already gone,
            // Acme has no contracts left.
            assertTrue(test.last("Bob").contains("Incoming\nWage · From Acme · $10 / company payday [Cancel]\n\nOutgoing\nNone."), test.last("Bob"));
            test.run("Bob " + test.button("Bob", "Cancel"));
            assertEquals("Company contract cancelled.", test.last("Bob"));
            test.run("Alice /company contract list");
            assertEquals("--- Contracts ---\nNo active contracts.\n--------------------------------", test.last("Alice"));
        }
    }

    @Test
    void aPlayerContractsToPayACompanyAndCancelsItByItsButton() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("join Bob");
            // A company name with a space is quoted, and the quotes carry over into the Cancel
            // button's command.
            test.found("Alice", "\"Acme Corp\"");
            test.run("Bob /company contract personal create \"Acme Corp\" Dues 5");
            assertEquals("Company contract created.", test.last("Bob"));
            test.run("Alice /company contract list");
            assertTrue(test.last("Alice").contains("Incoming\nDues · From Bob · $5 / personal payday [Cancel]"), test.last("Alice"));
            test.run("Bob /company contract personal list");
            assertTrue(test.last("Bob").contains("Outgoing\nDues · To Acme Corp · $5 / personal payday [Cancel]"), test.last("Bob"));
            assertEquals("/company contract personal cancel outgoing \"Acme Corp\" Dues", test.button("Bob", "Cancel"));
            test.run("Bob " + test.button("Bob", "Cancel"));
            assertEquals("Company contract cancelled.", test.last("Bob"));
            test.run("Alice /company contract list");
            assertTrue(test.last("Alice").contains("No active contracts."), test.last("Alice"));
        }
    }

    @Test
    void aPlayersCompanyContractIsPaidAtThePlayersPaydayAndEndsWhenItCannotBe() {
        try (TestServer test = acme(dir)) {
            test.run("Bob /company contract personal create Acme Dues 5");
            test.run("Bob /company contract personal create Acme Club 100000");
            // Club asks for 100000, which Bob cannot pay at his payday, so it ends while Dues is
            // paid and waits as an open payment for Acme.
            test.run("/payday now Bob");
            test.waitFor("Bob", "===============================");
            assertTrue(balance(test, "Alice").contains("Open Payments: $5"), test.last("Alice"));
            test.run("Bob /company contract personal list");
            assertTrue(test.last("Bob").contains("Outgoing\nDues · To Acme") && !test.last("Bob").contains("Club"), test.last("Bob"));
            test.run("/companyadmin dopayday confirm");
            // Acme receives the Dues at its own payday.
            assertTrue(test.last("Alice").contains("+$5 Contract 'Dues' from Bob"), test.last("Alice"));
        }
    }

    @Test
    void contractNamesAreUniquePerPartnerAndACancelMustNameOneContract() {
        try (TestServer test = TestServer.start(dir)) {
            for (String name : List.of("Alice", "Bob", "Carol", "Dave")) test.run("join " + name);
            test.found("Alice", "Acme");
            test.found("Carol", "Beta");
            test.hire("Alice", "Dave");
            test.run("Dave /company contract create player Bob Tip 5 confirm");
            // Dave is an employee and may not create contracts.
            assertEquals(DENIED, test.last("Dave"));
            test.run("Alice /company contract create player Bob Wage 10 confirm");
            test.run("Alice /company contract create player Bob wage 5 confirm");
            // Names are compared ignoring case for each recipient, so wage clashes with Wage.
            assertEquals("You already have a contract called 'wage' with that recipient.", test.last("Alice"));
            test.run("Alice /company contract create player Bob \"Rent: x\" 5 confirm");
            // A name beginning with Rent: is refused as reserved.
            assertEquals("That name is reserved for shops or rent.", test.last("Alice"));
            test.run("Alice /company contract create player Bob Bonus 5 confirm");
            test.run("Alice /company contract cancel player Bob");
            // A cancel needs a name, and no contract called Tip exists, so neither attempt
            // matches.
            assertEquals("Choose a contract name.", test.last("Alice"));
            test.run("Alice /company contract cancel player Bob Tip");
            assertEquals("No matching contract.", test.last("Alice"));
            test.run("Alice /company contract create company Beta Deal 5 confirm");
            test.run("Carol /company contract create company Acme Deal 7 confirm");
            test.run("Alice /company contract cancel company Beta Deal");
            // Acme has both an outgoing and an incoming Deal with Beta, so a cancel must say
            // which. The incoming one, matched ignoring case, is Beta's deal of 7, which leaves
            // Carol with only Acme's deal of 5.
            assertEquals("Choose cancel incoming or cancel outgoing.", test.last("Alice"));
            test.run("Alice /company contract cancel incoming company Beta deal");
            assertEquals("Company contract cancelled.", test.last("Alice"));
            test.run("Carol /company contract list");
            assertTrue(test.last("Carol").contains("Incoming\nDeal · From Acme · $5 / company payday [Cancel]\n\nOutgoing\nNone."), test.last("Carol"));
            test.run("Bob /company contract personal create Acme Dues 0");
            // A personal contract also needs a positive amount.
            assertEquals("Amount must be positive", test.last("Bob"));
        }
    }

    @Test
    void bankContractsAreSetAndCancelledOnlyByAdmins() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.found("Alice", "Acme");
            // Bank contracts are made from the console; a name that differs only in case clashes,
            // and a zero amount is refused.
            assertEquals(List.of("Company contract created."), test.console("/bankcontract company Acme Grant 100"));
            assertEquals(List.of("A Bank contract already has that name."), test.console("/bankcontract company Acme grant 50"));
            assertEquals(List.of("Choose a non-zero amount."), test.console("/bankcontract company Acme Zero 0"));
            // A negative amount makes a contract paid to the Bank, listed as outgoing for $20.
            test.run("/bankcontract company Acme Levy -20");
            test.run("Alice /company contract list");
            assertTrue(test.last("Alice").contains("Incoming\nGrant · From Bank · $100 / company payday \n\nOutgoing\nLevy · To Bank · $20 / company payday \n"),
                    test.last("Alice"));
            // Bank contracts carry no Cancel button, so the company cannot end them itself.
            assertNull(test.button("Alice", "Cancel"));
            // Alice is not an op in this test, so she cannot run /bankcontract.
            test.run("Alice /bankcontract company Acme Gift 5");
            assertTrue(test.messages("Alice").contains("Unknown or incomplete command, see below for error"), test.last("Alice"));
            // The cancel matches grant to Grant ignoring case. The repeat finds nothing, and Levy
            // stays.
            assertEquals(List.of("Company contract cancelled."), test.console("/bankcontract company cancel Acme grant"));
            assertEquals(List.of("No matching Bank contract."), test.console("/bankcontract company cancel Acme Grant"));
            test.run("Alice /company contract list");
            assertTrue(!test.last("Alice").contains("Grant") && test.last("Alice").contains("Levy"), test.last("Alice"));
        }
    }

    @Test
    void anAdminGrantAddsToTheCompanyBalance() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.found("Alice", "Acme");
            assertEquals(List.of("Company grant added."), test.console("/companyadmin grant Acme 100"));
            // An unknown company name is refused. The earlier grant shows in the balance and in
            // the history as from Server to Acme.
            assertEquals(List.of("No company has that name."), test.console("/companyadmin grant Nope 100"));
            assertTrue(balance(test, "Alice").contains("Account Balance: $100"), test.last("Alice"));
            test.run("Alice /company history");
            assertTrue(test.last("Alice").contains("Admin grant · Server\nAcme → Acme $100"), test.last("Alice"));
        }
    }
}
