/*
 * Runs company paydays on a test server with a config written per test. Each payday time is set 12
 * hours away so none starts by itself. Paydays are set off by "/companyadmin dopayday confirm" or
 * by a restart that catches up a missed one. The statement each member receives is compared with
 * exact text after its dated title line is cut off. Amounts are traced from grants, salaries,
 * contracts, bank contracts, debt fees, taxes and interest. One test listens on the NeoForge event
 * bus to see which contract changes are announced.
 */
package de.norvovex.kuronomics.company;

import static de.norvovex.kuronomics.company.Companies.pending;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.api.event.ContractChangedEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The company payday: the daily one (caught up at start when it passed while the server was down; the
 * zones UTC-12 and UTC+14 put its last time, 12 hours ago, on different days) and the admin's extra one,
 * with what it pays, charges and cancels, in its order, bankruptcy, and the tax a closing company pays on income
 * that waited for the payday.
 */
class CompanyPaydayTest {
    /**
     * In the Etc/GMT names the sign is reversed, so WEST is UTC-12 and EAST is UTC+14; they are 26
     * hours apart.
     */
    private static final String WEST = "Etc/GMT+12", EAST = "Etc/GMT-14";

    @TempDir
    Path dir;

    @Test
    void aPaydayThatPassedWhileStoppedRunsAtStartOnceEvenAfterAnExtraOne() throws IOException {
        // With no extra TOML, the daily payday is 12 hours away in the western zone.
        config(WEST, false, "");
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("join Bob");
            found(test, "Alice", "Acme");
            test.run("/companyadmin grant Acme 500");
            test.hire("Alice", "Bob");
            test.run("Alice /company salary Bob 40 confirm");
            test.run("/companyadmin dopayday confirm");
            // One extra payday has paid Bob's $40 salary.
            assertEquals(4000, pending(test, "Bob"));
            // Rewriting the config for the eastern zone before the restart makes the server find a
            // daily payday that passed while stopped, and run it once at start.
            config(EAST, false, "");
            test.restart();
            test.run("join Alice");
            test.run("join Bob");
            // The catch-up adds a second $40 salary: 500 granted minus 40 gives the old balance
            // 460, and minus 40 again gives the new balance 420.
            assertEquals(8000, pending(test, "Bob"));
            test.run("Alice /company lastpayday");
            assertEquals("Old balance: $460\n-$40 Salaries\n\nNet change: -$40,00\n= New balance: $420\n--------------------------------", body(test.last("Alice")));
            test.restart();
            test.run("join Alice");
            test.run("join Bob");
            // A second restart runs no further payday, so the pending amount stays 8000 and the
            // balance stays $420.
            assertEquals(8000, pending(test, "Bob"));
            test.run("Alice /company lastpayday");
            assertTrue(test.last("Alice").contains("= New balance: $420"), test.last("Alice"));
        }
    }

    @Test
    void anExtraPaydayRunsWhenItsRequesterConfirmsAndSendsTheStatementToCeoAndDirectors() throws IOException {
        config(WEST, false, "");
        try (TestServer test = TestServer.start(dir)) {
            // "Alice op" makes Alice an operator, so she could run admin commands but still cannot
            // use the console's button.
            for (String name : List.of("Alice op", "Bob", "Carol")) test.run("join " + name);
            found(test, "Alice", "Acme");
            test.hire("Alice", "Bob");
            test.hire("Alice", "Carol");
            test.run("Alice /company promote Bob director confirm");
            List<String> prompt = test.console("/companyadmin dopayday");
            // The button belongs to the console, which asked for it.
            String confirm = test.button(TestServer.CONSOLE, "Run Payday");
            assertEquals("Confirm with: " + confirm, prompt.getFirst());
            assertTrue(prompt.getLast().startsWith("--- Run Company Payday ---\nThis is a real extra payday for every company."), prompt.getLast());
            test.run("Alice " + confirm);
            assertEquals("This payday confirmation has expired. Run /companyadmin dopayday again.", test.last("Alice"));
            // The console runs the same command text as its confirmation.
            assertEquals(List.of("Company payday completed."), test.console(confirm));
            for (String name : List.of("Alice", "Bob")) assertTrue(test.last(name).startsWith("--- Company Payday · Acme · "), test.last(name));
            // Carol is only an employee, so she gets no statement; her last message is still the
            // welcome.
            assertTrue(test.last("Carol").startsWith("--- Welcome to Acme ---"), test.last("Carol"));
            assertEquals(List.of("This payday confirmation has expired. Run /companyadmin dopayday again."), test.console(confirm));
        }
    }

    @Test
    void aPaydayPaysBankContractsThenSalariesThenContractsAndCancelsWhatItCannotFund() throws IOException {
        config(WEST, false, "");
        // The listener may run on another thread than the test, so the list must be safe for
        // concurrent use.
        List<String> events = new CopyOnWriteArrayList<>();
        Consumer<ContractChangedEvent> listener = event -> events.add(event.change() + " " + event.company().orElseThrow().name());
        NeoForge.EVENT_BUS.addListener(ContractChangedEvent.class, listener);
        try (TestServer test = TestServer.start(dir)) {
            for (String name : List.of("Alice", "Bob", "Carol")) test.run("join " + name);
            found(test, "Alice", "Acme");
            found(test, "Carol", "Beta");
            test.run("/companyadmin grant Acme 500");
            test.hire("Alice", "Bob");
            test.run("Alice /company salary Bob 40 confirm");
            // Supply 30 goes to Beta; Big 1561 and "big" 1 go to Carol, and "big" is refused as a
            // taken name.
            test.run("Alice /company contract create company Beta Supply 30 confirm");
            // Contracts are paid in the order of their ids; Big is beyond the credit ($1.000) in either order.
            test.run("Alice /company contract create player Carol Big 1561 confirm");
            test.run("Alice /company contract create player Carol big 1 confirm");
            test.run("/bankcontract company Acme Grant 100");
            test.run("/bankcontract company Beta Levy -20");
            // Acme: 500 + 100 − 30 − 40 = 530, and paying Big would leave −1031, past the −1000
            // credit, so Big is cancelled.
            test.run("/companyadmin dopayday confirm");
            assertEquals("Old balance: $500\n+$100 Bank contract 'Grant'\n-$30 Contract 'Supply' to Beta\n-$40 Salaries\n"
                    + "! Contract 'Big' cancelled to Carol: $1.561\n\nNet change: +$30,00\n= New balance: $530\n--------------------------------",
                    body(test.last("Alice")));
            // Contract income is taxed (10 %), after the opening assessment.
            assertEquals("Old balance: $0\n+$30 Contract 'Supply' from Acme\n-$20 Bank contract 'Levy'\n-$3 Income tax adjustment\n\n"
                    + "Net change: +$7,00\n= New balance: $7\n--------------------------------", body(test.last("Carol")));
            // Bob's $40 salary was paid despite the cancellation.
            assertEquals(4000, pending(test, "Bob"));
            test.run("Alice /company contract list");
            assertTrue(!test.last("Alice").contains("Big") && test.last("Alice").contains("Supply"), test.last("Alice"));
            // Listeners hear of the created and the unfunded contracts, not of refused ones (a taken name) or bank contracts.
            TestServer.awaitTrue(() -> events.size() >= 3);
            assertEquals(List.of("CREATED Supply", "CREATED Big", "UNFUNDED Big"), events);
        } finally {
            // The listener is removed in finally, so later tests on the shared bus never hear it,
            // even after a failure.
            NeoForge.EVENT_BUS.unregister(listener);
        }
    }

    @Test
    void debtGrowsByTheFeeAndAtTheLimitTheCompanyClosesAndChargesItsCeo() throws IOException {
        config(WEST, false, "");
        try (TestServer test = TestServer.start(dir)) {
            acmeAndBeta(test);
            test.run("/bal add Alice 2000");
            // Alice founds with exactly the $100 fee, so she holds $2.000 from the added money;
            // Acme starts at $0 and goes $950 into debt.
            test.run("Alice /company pay state 950 confirm");
            test.run("Carol /company pay state 100 confirm");
            // The test waits for Beta's payment to finish before the payday runs.
            test.waitFor("Carol", "Payment sent.");
            // Acme: −950 − 95 fee = −1045, which reaches the 1000 limit; 50 % of 1045 = 522.50 is
            // charged to Alice, leaving 2000 − 522.50 = 1477.50.
            test.run("/companyadmin dopayday confirm");
            // 10 % of the debt is added; Acme's $1.045 reach the $1.000 limit, and its CEO pays 50 % of them.
            assertTrue(body(test.last("Alice")).startsWith("Old balance: $-950\n-$95 Debt fee\n! Bankrupt — CEO charged Alice: $522,50\n\n"
                    + "Net change: -$95,00\n= New balance: $-1.045\nCompany bankrupt. Properties return to the Bank."), test.last("Alice"));
            assertEquals(List.of("The balance of Alice is $1.477,50"), test.console("/bal show Alice"));
            test.run("Carol /company info Acme");
            assertTrue(test.last("Carol").contains("Status: Closed\nEmployees: 0"), test.last("Carol"));
            assertTrue(test.last("Carol").contains("Bankrupt · CEO penalty: $522,50"), test.last("Carol"));
            test.run("Carol /company balance");
            // Beta: −100 − 10 fee = −110, so 1000 − 110 = 890 of credit is left.
            assertTrue(test.last("Carol").contains("Account Balance: $-110\nCredit Left: $890\nDebt: $110 (+10% each payday)"), test.last("Carol"));
        }
    }

    @Test
    void interestAndFixedPaymentsFromTheConfigArePaidAndTaxableIncomeIsTaxed() throws IOException {
        // Interest is switched on, and two fixed payments are appended as TOML tables: a +12 bonus
        // and a −5 fee.
        config(WEST, true, """
                [[fixedPayments]]
                name = "Bonus"
                amount = 12
                [[fixedPayments]]
                name = "Fee"
                amount = -5
                """);
        try (TestServer test = TestServer.start(dir)) {
            acmeAndBeta(test);
            test.run("/companyadmin grant Acme 1000");
            test.run("/companyadmin grant Beta 100");
            test.run("Carol /company pay company Acme 50");
            test.waitFor("Carol", "Paid Acme $50.");
            test.restart();
            test.run("join Alice");
            test.run("join Carol");
            // Acme: 1000 + 12 + 50 − 5 − 6.50 tax (10 % of the 50 and of the 15) + 15 (2 % of 1000
            // = 20, capped at 15) = 1065.50; the bonus is not taxed.
            test.run("/companyadmin dopayday confirm");
            // Interest: 2 % of $1.000 capped at $15; tax: 10 % of the $50 payment and the interest.
            assertEquals("Old balance: $1.000\n+$12 Bonus\n+$50 Payment from Beta\n-$5 Fee\n-$6,50 Income tax\n+$15 Interest\n\n"
                    + "Net change: +$65,50\n= New balance: $1.065,50\n--------------------------------", body(test.last("Alice")));
            // Beta's $50 are below the $500 needed for interest.
            assertEquals("Old balance: $50\n+$12 Bonus\n-$5 Fee\n\nNet change: +$7,00\n= New balance: $57\n--------------------------------",
                    body(test.last("Carol")));
        }
    }

    @Test
    void closingTaxesAndFoldsInPendingIncomeAndPaysTheRestToTheCeo() throws IOException {
        config(WEST, false, "");
        try (TestServer test = TestServer.start(dir)) {
            acmeAndBeta(test);
            test.run("/companyadmin grant Acme 100");
            test.run("/companyadmin grant Beta 50");
            test.run("Alice /company contract create company Beta Supply 5 confirm");
            test.run("Carol /company pay company Acme 50");
            test.waitFor("Carol", "Paid Acme $50.");
            // Acme has 100, the pending 50 from Beta less 5 tax, and the unpaid contract dropped,
            // so Alice gets 145 after spending her 100 on founding.
            test.run("Alice /company close confirm");
            assertEquals("Company closing.", test.last("Alice"));
            // $100, and the $50 waiting for the payday less 10 % tax.
            assertEquals(List.of("The balance of Alice is $145"), test.console("/bal show Alice"));
            test.run("Carol /company contract list");
            // Closing Acme also ended the contract it had with Beta.
            assertTrue(test.last("Carol").contains("No active contracts."), test.last("Carol"));
            test.run("Carol /company info Acme");
            assertTrue(test.last("Carol").contains("Status: Closed"), test.last("Carol"));
        }
    }

    private void config(String zone, boolean interest, String extra) throws IOException {
        Path file = dir.resolve("config/economy/economy_companies.toml");
        Files.createDirectories(file.getParent());
        // The full company config is rewritten each time: the founding cost is 100, a confirmation
        // lasts 60 seconds, and the debt, tax and interest values are the ones the tests trace.
        Files.writeString(file, """
                [company]
                foundingCost = 100
                confirmationSeconds = 60
                [debt]
                maximum = 1000
                paydayFeePercent = 10
                ceoPenaltyPercent = 50
                [payday]
                time = "%s"
                timezone = "%s"
                [tax]
                incomePercent = 10
                [interest]
                enabled = %s
                percent = 2
                minimumBalance = 500
                maximumPayment = 15
                """.formatted(away(zone), zone, interest) + extra);
    }

    /** The payday time 12 hours from now in that zone, so that none runs during the test. */
    private static String away(String zone) {
        // Wraps past midnight to the zone's hour and minute as HH:mm, the form used in the payday
        // time field.
        return LocalTime.now(ZoneId.of(zone)).plusHours(12).format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    /** A payday statement without its dated title line. */
    private static String body(String statement) { return statement.substring(statement.indexOf('\n') + 1); }

    /** The player gets this config's founding cost ($100) and founds the company at once. */
    private static void found(TestServer test, String ceo, String company) {
        // This config's founding cost is 100, so the founder ends with $0 of his own.
        test.run("/bal add " + ceo + " 100");
        test.run(ceo + " /company found " + company + " confirm");
    }

    /** Alice and Carol join and found Acme and Beta. */
    private static void acmeAndBeta(TestServer test) {
        // Each player must join before the admin can add money to them or run commands as them.
        test.run("join Alice");
        test.run("join Carol");
        found(test, "Alice", "Acme");
        found(test, "Carol", "Beta");
    }
}
