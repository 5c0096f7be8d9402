/*
 * Drives the company and contract facades on a live TestServer where Alice founds Acme and hires
 * Bob. It checks lookups, permission and rank predicates, rank, salary and removal changes, and
 * company and personal contracts. Each test adds a listener to the global NeoForge event bus
 * before the server starts and removes it in finally, so events from one test never reach another.
 * Every API call runs through test.call. A replay reuses one Context, so its random reference
 * marks the second call as a repeat.
 */
package de.norvovex.kuronomics.api;

import static de.norvovex.kuronomics.api.EconomyApiTest.context;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.api.OperationResult.Status;
import de.norvovex.kuronomics.api.event.CompanyChangedEvent;
import de.norvovex.kuronomics.api.event.ContractChangedEvent;
import de.norvovex.kuronomics.company.Company;
import de.norvovex.kuronomics.company.CompanyContract;
import de.norvovex.kuronomics.economy.EconomicOwner;

import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The company and contract facades on a company Acme founded by Alice that employs Bob. */
class CompanyApiTest {
    @TempDir
    Path dir;

    @Test
    void membersAreLookedUpAndChangedOncePerReference() {
        // Events may arrive off the test thread, so a copy-on-write list lets the listener append
        // while the assertions stream over it.
        List<CompanyChangedEvent> seen = new CopyOnWriteArrayList<>();
        Consumer<CompanyChangedEvent> listener = seen::add;
        NeoForge.EVENT_BUS.addListener(CompanyChangedEvent.class, listener);
        try (TestServer test = start()) {
            // Acme's id is looked up by name because the company was founded by a command.
            UUID acme = acme(test), alice = test.player("Alice").getUUID(), bob = test.player("Bob").getUUID();
            assertEquals(acme, test.call(() -> companies(test).find(acme).orElseThrow().id()));
            assertEquals(Set.of(acme), test.call(() -> companies(test).memberships(bob)));
            assertTrue(test.call(() -> companies(test).hasPermission(alice, acme, CompanyApi.Permission.FINANCE)));
            // Bob was hired as an ordinary member, so the finance condition fails for him, while
            // Alice, the founder, holds that right.
            assertFalse(test.call(() -> EconomicConditions.companyPermission(acme, CompanyApi.Permission.FINANCE).test(test.player("Bob"))));
            assertTrue(test.call(() -> EconomicConditions.accountExists(EconomyApi.company(acme)).test(test.player("Bob"))));
            assertFalse(test.call(() -> companies(test).hasPermission(bob, UUID.randomUUID(), CompanyApi.Permission.MEMBER)));
            // Before his promotion Bob is below manager, so even the form with true fails.
            assertFalse(test.call(() -> EconomicConditions.companyRank(acme, Company.Rank.MANAGER, true).test(test.player("Bob"))));

            EconomyApi.Context promotion = context("promote");
            // The second call reuses promotion, so it is a replay with the same reference and
            // arguments: it reports ALREADY_APPLIED and does not act again.
            assertEquals(Status.SUCCESS, test.call(() -> companies(test).rank(test.player("Alice"), acme, bob, Company.Rank.MANAGER, promotion)).status());
            assertEquals(Status.ALREADY_APPLIED, test.call(() -> companies(test).rank(test.player("Alice"), acme, bob, Company.Rank.MANAGER, promotion)).status());
            // As a manager, Bob passes an EMPLOYEE check when the flag is true, which accepts
            // higher ranks. He fails it when the flag is false, which demands the exact rank.
            assertTrue(test.call(() -> EconomicConditions.companyRank(acme, Company.Rank.EMPLOYEE, true).test(test.player("Bob"))));
            assertFalse(test.call(() -> EconomicConditions.companyRank(acme, Company.Rank.EMPLOYEE, false).test(test.player("Bob"))));
            assertEquals(Status.SUCCESS, test.call(() -> companies(test).salary(test.player("Alice"), acme, bob, 2_500, context("salary"))).status());
            // The salary is stored in cents on Bob's member entry, and here it is read back
            // through the lookup by name.
            assertEquals(2_500, test.call(() -> companies(test).find("Acme").orElseThrow().members().get(bob).salary()));
            // A manager may not change the CEO.
            assertEquals(Status.DENIED, test.call(() -> companies(test).rank(test.player("Bob"), acme, alice, Company.Rank.EMPLOYEE, context("coup"))).status());
            assertEquals(Status.SUCCESS, test.call(() -> companies(test).remove(test.player("Alice"), acme, bob, context("fire"))).status());
            assertEquals(Set.of(), test.call(() -> companies(test).memberships(bob)));

            // The event is announced after the change and may still be missing when rank returns,
            // so the test polls for it. Choosing it by the promotion reference skips the salary,
            // denied and removal events.
            TestServer.awaitTrue(() -> seen.stream().anyMatch(e -> e.reference().equals(promotion.reference())));
            CompanyChangedEvent promoted = seen.stream().filter(e -> e.reference().equals(promotion.reference())).findFirst().orElseThrow();
            // before and after are whole company snapshots, so Bob's rank is read from each one.
            assertEquals(Company.Rank.EMPLOYEE, promoted.before().members().get(bob).rank());
            assertEquals(Company.Rank.MANAGER, promoted.after().members().get(bob).rank());
            assertEquals(alice, promoted.actor());
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
        }
    }

    @Test
    void companyContractsAreCreatedAndCancelledThroughTheApi() {
        List<ContractChangedEvent> seen = new CopyOnWriteArrayList<>();
        Consumer<ContractChangedEvent> listener = seen::add;
        NeoForge.EVENT_BUS.addListener(ContractChangedEvent.class, listener);
        try (TestServer test = start()) {
            // Both sides are economic owners: the company account built from Acme's id, and Bob's
            // player account.
            EconomicOwner acme = EconomyApi.company(acme(test)), bob = EconomyApi.player(test.player("Bob").getUUID());
            EconomyApi.Context creation = context("wage");
            // The company pays Bob; only someone with its finance right may set that up.
            assertEquals(Status.DENIED, test.call(() -> contracts(test).createCompanyContract(test.player("Bob"), acme, bob, "Wage", 1_500, context("wage"))).status());
            assertEquals(Status.SUCCESS, test.call(() -> contracts(test).createCompanyContract(test.player("Alice"), acme, bob, "Wage", 1_500, creation)).status());
            // Reusing creation with the same arguments is a replay. The next line reuses it with
            // 1_600, which is refused as INVALID and creates no second contract.
            assertEquals(Status.ALREADY_APPLIED, test.call(() -> contracts(test).createCompanyContract(test.player("Alice"), acme, bob, "Wage", 1_500, creation)).status());
            assertEquals(Status.INVALID, test.call(() -> contracts(test).createCompanyContract(test.player("Alice"), acme, bob, "Wage", 1_600, creation)).status());
            // Bob is the recipient, so the contract appears among his company contracts.
            CompanyContract contract = test.call(() -> contracts(test).companyContracts(bob)).getFirst();
            assertEquals(List.of(acme, bob, 1_500L), List.of(contract.payer(), contract.recipient(), contract.amount()));
            assertEquals(Status.SUCCESS, test.call(() -> contracts(test).cancelCompanyContract(test.player("Alice"), acme, contract.id(), context("end"))).status());
            // After cancellation, the payer's side lists nothing.
            assertEquals(List.of(), test.call(() -> contracts(test).companyContracts(acme)));

            // Personal contracts: player to player, and bank contracts by the sign of their amount.
            test.run("Alice /contract create Bob 5 Allowance");
            // Command amounts are in dollars, so 5 becomes 500 cents. The negative -2.50 makes Bob
            // the payer and the state the recipient of 250 cents.
            test.run("Alice /bankcontract create Bob -2.50 Licence");
            UUID alice = test.player("Alice").getUUID();
            assertEquals(List.of(new ContractApi.PersonalContract(EconomyApi.player(alice), bob, 500, "Allowance")),
                    test.call(() -> contracts(test).personalOutgoing(alice)));
            assertEquals(List.of(new ContractApi.PersonalContract(bob, EconomyApi.state(), 250, "Licence")),
                    test.call(() -> contracts(test).personalOutgoing(bob.id())));
            // Only events that carry a company are counted, which leaves out the personal
            // contracts. Exactly two arrive because the denied, replayed and invalid calls
            // announce nothing.
            TestServer.awaitTrue(() -> seen.stream().filter(e -> e.company().isPresent()).count() == 2);
            assertEquals(List.of(ContractChangedEvent.Change.CREATED, ContractChangedEvent.Change.CANCELLED),
                    seen.stream().filter(e -> e.company().isPresent()).map(ContractChangedEvent::change).toList());
            // The first event in the list is the creation, so it carries creation's reference.
            assertEquals(creation.reference(), seen.getFirst().reference());
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
        }
    }

    /** Alice ($20,000, operator) founds Acme and hires Bob, who accepts. */
    private TestServer start() {
        TestServer test = TestServer.start(dir);
        test.run("join Alice op");
        test.run("join Bob");
        test.run("Alice /bal add Alice 20000");
        test.run("Alice /company found Acme confirm");
        test.hire("Alice", "Bob");
        return test;
    }

    /**
     * Reads Acme's id on the server thread through test.call.
     */
    private static UUID acme(TestServer test) {
        return test.call(() -> companies(test).find("Acme").orElseThrow().id());
    }

    private static CompanyApi companies(TestServer test) { return KuronomyApi.companies(test.server()); }

    private static ContractApi contracts(TestServer test) { return KuronomyApi.contracts(test.server()); }
}
