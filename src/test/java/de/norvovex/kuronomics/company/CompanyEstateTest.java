/*
 * Tests company-owned estates on a WorldGuard region named plot. Each test builds the region with
 * a price and a rent, founds Acme with a $1.000 grant and Bob hired, then runs company, landlord
 * and admin commands as players. It checks the chat replies, the company balance view and the
 * region's owner and member sets. Confirmation prompts are answered either by running the command
 * behind a Confirm button or by appending confirm. Region state is read and changed through the
 * WorldGuard region container of the overworld, and destroys checks whether a player may break the
 * block at POS.
 */
package de.norvovex.kuronomics.company;

import static de.norvovex.kuronomics.TestServer.offline;
import static de.norvovex.kuronomics.company.Companies.DENIED;
import static de.norvovex.kuronomics.company.Companies.balance;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.worldguard.api.WorldGuardNeoForge;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Company estates on WorldGuard regions: buying, selling, renting out, giving away, closing, recovery and the region access of ranks. */
class CompanyEstateTest {
    /**
     * Lies within the region corners -5 -5 -5 and 5 5 5 that setup passes, so breaking this block
     * tests region rights.
     */
    private static final BlockPos POS = new BlockPos(2, 0, 2);

    @TempDir
    Path dir;

    @Test
    void aCompanyBuysAStateEstateAndItsTeamMayBuildThere() {
        try (TestServer test = setup(dir)) {
            test.run("Alice /company estate buy plot");
            // The first run only asks for confirmation. Running the Confirm button's command
            // completes the purchase, leaving 1000 − 300 = 700.
            assertTrue(test.last("Alice").contains("Buy plot for $300?"), test.last("Alice"));
            test.run("Alice " + test.button("Alice", "Confirm"));
            assertEquals("Bought plot for the company.", test.last("Alice"));
            assertTrue(balance(test, "Alice").contains("Account Balance: $700"), test.last("Alice"));
            test.run("Alice /company estate info plot");
            assertEquals("--- plot ---\nOwner: Acme\nPrice: $300\nRent: $5 per tenant payday\n--------------------------------", test.last("Alice"));
            // The CEO becomes a region owner and the employee a member. Carol, who is outside the
            // company, may not break blocks there.
            assertEquals(Set.of(offline("Alice")), plot(test).getOwners().getUniqueIds());
            assertEquals(Set.of(offline("Bob")), plot(test).getMembers().getUniqueIds());
            assertTrue(test.destroys("Bob", POS));
            assertFalse(test.destroys("Carol", POS));
            // After the restart Alice must join again before she can send commands. The list shows
            // that the ownership was stored.
            test.restart();
            test.run("join Alice op");
            test.run("Alice /company estate list");
            assertEquals("--- Properties · Acme ---\nplot\n--------------------------------", test.last("Alice"));
        }
    }

    @Test
    void buyingNeedsAssetRightsAnAvailableEstateAndCreditForThePrice() {
        try (TestServer test = setup(dir)) {
            // Bob's employee rank lacks the right to buy, even with confirm given.
            test.run("Bob /company estate buy plot confirm");
            assertEquals(DENIED, test.last("Bob"));
            test.run("Alice /estate setprice 1200");
            test.run("Alice /company estate buy plot");
            // At a price of 1200 against 1000 in the account, the prompt shows the credit use:
            // 1200 − 1000 = 200 of debt.
            assertTrue(test.last("Alice").contains("This uses the company's credit.\nDebt after payment: $200"), test.last("Alice"));
            // The price changes after the prompt was shown, so its button is refused as stale
            // instead of buying at the new price.
            test.run("Alice /estate setprice 11001");
            test.run("Alice " + test.button("Alice", "Confirm"));
            assertEquals("The property changed. Run the command again.", test.last("Alice"));
            // Buying at 11001 would leave 10001 of debt, past the limit, so the company is
            // refused.
            test.run("Alice /company estate buy plot confirm");
            assertEquals("The company cannot afford this within its debt limit.", test.last("Alice"));
            test.run("Alice /estate setprice 300");
            test.run("/bal add Carol 300");
            // Carol buys the plot herself, so it is no longer available to the company, nor the
            // company's to inspect or sell.
            test.run("Carol /estate buy");
            test.run("Alice /company estate buy plot confirm");
            assertEquals("This property is not available to buy.", test.last("Alice"));
            for (String action : List.of("info", "sell")) {
                test.run("Alice /company estate " + action + " plot");
                assertEquals("This property doesn't belong to the company.", test.last("Alice"));
            }
        }
    }

    @Test
    void sellingReturnsTheEstateToTheStateForHalfItsPrice() {
        try (TestServer test = setup(dir)) {
            test.run("Alice /company estate buy plot confirm");
            test.run("Alice /company estate sell plot");
            // The refund is half the price, 150, so the balance goes 700 + 150 = 850 and both
            // region sets are cleared.
            assertTrue(test.last("Alice").contains("Sell plot back to the Bank?\nCompany refund: $150"), test.last("Alice"));
            test.run("Alice " + test.button("Alice", "Confirm"));
            assertEquals("Sold plot.", test.last("Alice"));
            assertTrue(balance(test, "Alice").contains("Account Balance: $850"), test.last("Alice"));
            assertTrue(plot(test).getOwners().getUniqueIds().isEmpty() && plot(test).getMembers().getUniqueIds().isEmpty());
            assertFalse(test.destroys("Bob", POS));
            test.run("Alice /company estate list");
            assertTrue(test.last("Alice").contains("No properties yet."), test.last("Alice"));
        }
    }

    @Test
    void anUnlockedCompanyEstateIsRentedOutAndKeptWhileRented() {
        try (TestServer test = setup(dir)) {
            test.run("Alice /company estate buy plot confirm");
            test.run("/bal add Carol 100");
            test.run("Carol /rent plot");
            // Estates start locked for rent; the landlord unlock makes this one rentable.
            assertEquals("Property is not available for rent", test.last("Carol"));
            test.run("Alice /landlord estate unlock plot");
            test.run("Carol /rent plot");
            assertEquals("◆ RENT ◆ You are now renting plot for $5.", test.last("Carol"));
            // The first rent is charged on renting, Carol 100 − 5 = 95, and it waits as an open
            // payment for the company until its payday.
            assertEquals(List.of("The balance of Carol is $95"), test.console("/bal show Carol"));
            assertTrue(balance(test, "Alice").contains("Open Payments: $5"), test.last("Alice"));
            assertTrue(test.destroys("Carol", POS));
            // A rented estate cannot be sold.
            test.run("Alice /company estate sell plot confirm");
            assertEquals("End the rental before selling this property.", test.last("Alice"));
            // Later rents come with the tenant's payday, and the company gets both at its own.
            test.run("/payday now Carol");
            test.waitFor("Carol", "- Rent plot: $5");
            test.run("/companyadmin dopayday confirm");
            // The company payday lists the rent paid on renting and the rent taken at Carol's
            // payday as separate entries.
            assertTrue(test.last("Alice").contains("+$5 Rent from Carol\n+$5 Rent plot from Carol"), test.last("Alice"));
        }
    }

    @Test
    void aLandlordGivesACompanyEstateToAPlayerAfterConfirming() {
        try (TestServer test = setup(dir)) {
            test.run("Alice /company estate buy plot confirm");
            // Bob's rank may not give estates away.
            test.run("Bob /landlord estate transfer plot Carol");
            assertEquals(DENIED, test.last("Bob"));
            test.run("Alice /landlord estate transfer plot Carol");
            assertTrue(test.last("Alice").contains("Give plot to Carol?\nThe company loses this property. It receives no money."), test.last("Alice"));
            test.run("Alice " + test.button("Alice", "Confirm"));
            assertEquals("Property given to Carol.", test.last("Alice"));
            // Carol now owns the region alone, and Bob, no longer a member, loses building rights.
            assertEquals(Set.of(offline("Carol")), plot(test).getOwners().getUniqueIds());
            assertTrue(test.destroys("Carol", POS));
            assertFalse(test.destroys("Bob", POS));
            test.run("Alice /company estate list");
            assertTrue(test.last("Alice").contains("No properties yet."), test.last("Alice"));
        }
    }

    @Test
    void closingReturnsTheEstatesAndPaysTheRestToTheCeo() {
        try (TestServer test = setup(dir)) {
            test.run("Alice /company estate buy plot confirm");
            test.run("Bob /company close");
            assertEquals(DENIED, test.last("Bob"));
            test.run("Alice /company close");
            assertTrue(test.last("Alice").contains("Close Acme for good?"), test.last("Alice"));
            test.run("Alice " + test.button("Alice", "Confirm"));
            assertEquals("Company closing.", test.last("Alice"));
            // Closing returned the plot without the sell refund: Alice got the company's 700, not
            // 850.
            assertEquals(List.of("The balance of Alice is $700"), test.console("/bal show Alice"));
            test.run("Alice /company info Acme");
            assertTrue(test.last("Alice").contains("Account Balance: $0\n\nCEO: Alice\nStatus: Closed\nEmployees: 0"), test.last("Alice"));
            assertTrue(plot(test).getOwners().getUniqueIds().isEmpty() && plot(test).getMembers().getUniqueIds().isEmpty());
            // Bob belongs to no open company now, so a company command that does not name a
            // company with /company for is refused.
            test.run("Bob /company balance");
            assertEquals("Choose a company with /company for <name> <command>.", test.last("Bob"));
            // A company in debt cannot close.
            test.found("Carol", "Beta");
            // Beta holds no money, so paying 10 to the state puts it 10 in debt, and that debt
            // blocks closing.
            test.run("Carol /company pay state 10 confirm");
            test.run("Carol /company close confirm");
            assertEquals("Pay off the company's debt first.", test.last("Carol"));
        }
    }

    @Test
    void aPropertyChangeWorldGuardRefusesStaysPendingUntilRecovered() {
        try (TestServer test = setup(dir)) {
            test.run("Alice /company estate buy plot confirm");
            UUID stranger = UUID.randomUUID();
            // A WorldGuard owner the company does not manage makes the region change fail after
            // the sale has been saved.
            region(test, plot -> plot.getOwners().addPlayer(stranger));
            test.run("Alice /company estate sell plot confirm");
            assertEquals("The property change is saved but could not finish. Ask an admin to use /companyadmin recover. "
                    + "Details: Unmanaged WorldGuard owners require administrator review before ownership transfer", test.last("Alice"));
            test.run("Alice /company close confirm");
            // The unfinished change also blocks closing.
            assertEquals("Finish pending purchases and property changes before closing.", test.last("Alice"));
            assertEquals(List.of("Retried unfinished property changes. Still pending: 1"), test.console("/companyadmin recover"));
            // No refund is paid while the change is pending. Removing the stranger lets recover
            // finish it and pay the 150, taking the balance from 700 to 850.
            assertTrue(balance(test, "Alice").contains("Account Balance: $700"), test.last("Alice"));
            region(test, plot -> plot.getOwners().removePlayer(stranger));
            assertEquals(List.of("Retried unfinished property changes. Still pending: 0"), test.console("/companyadmin recover"));
            assertTrue(balance(test, "Alice").contains("Account Balance: $850"), test.last("Alice"));
            assertTrue(plot(test).getOwners().getUniqueIds().isEmpty());
            // A pending change is kept and resumed when the server starts.
            test.run("Alice /company estate buy plot confirm");
            region(test, plot -> plot.getOwners().addPlayer(stranger));
            test.run("Alice /landlord estate transfer plot Carol confirm");
            assertTrue(test.last("Alice").startsWith("The property change is saved but could not finish."), test.last("Alice"));
            region(test, plot -> plot.getOwners().removePlayer(stranger));
            test.restart();
            // After the restart the pending transfer resumes on its own. The loop polls every 20
            // ms for up to five seconds until Carol owns the region, and recover then finds
            // nothing left.
            long deadline = System.nanoTime() + 5_000_000_000L;
            while (!plot(test).getOwners().getUniqueIds().equals(Set.of(offline("Carol"))) && System.nanoTime() < deadline) LockSupport.parkNanos(20_000_000);
            assertEquals(Set.of(offline("Carol")), plot(test).getOwners().getUniqueIds());
            assertEquals(List.of("Retried unfinished property changes. Still pending: 0"), test.console("/companyadmin recover"));
        }
    }

    @Test
    void regionAccessFollowsANewCeoAtOnceAndOtherRankChangesAtPayday() {
        try (TestServer test = setup(dir)) {
            test.run("Alice /company estate buy plot confirm");
            test.hire("Alice", "Carol");
            // Hiring Carol does not change the region at once; her membership appears at the
            // company payday.
            assertEquals(Set.of(offline("Bob")), plot(test).getMembers().getUniqueIds());
            test.run("/companyadmin dopayday confirm");
            assertEquals(Set.of(offline("Bob"), offline("Carol")), plot(test).getMembers().getUniqueIds());
            test.run("Alice /company ceo Bob confirm");
            test.run("Bob " + test.button("Bob", "Become CEO"));
            // The CEO handover takes effect once Bob presses Become CEO: he moves from members to
            // owners at once, and Alice stays an owner.
            assertEquals(Set.of(offline("Alice"), offline("Bob")), plot(test).getOwners().getUniqueIds());
            assertEquals(Set.of(offline("Carol")), plot(test).getMembers().getUniqueIds());
        }
    }

    /** Region "plot" around the spawn as an estate for $300 (rent $5); Acme of Alice (op) with $1.000 and Bob employed; Carol joined. */
    private static TestServer setup(Path dir) {
        TestServer test = TestServer.start(dir);
        // The coordinates span the region, "300 5" sets the price and the rent, and the remaining
        // entries are the players who join, with Alice as op.
        test.estate("-5 -5 -5 5 5 5", "300 5", "Alice op", "Bob", "Carol");
        test.found("Alice", "Acme");
        test.run("/companyadmin grant Acme 1000");
        test.hire("Alice", "Bob");
        return test;
    }

    /**
     * Looks the region up afresh on each call, so the assertions always see its current owners and
     * members.
     */
    private static ProtectedRegion plot(TestServer test) {
        return test.call(() -> WorldGuard.getInstance().getPlatform().getRegionContainer()
                .get(WorldGuardNeoForge.world(test.server().overworld())).getRegion("plot"));
    }

    /** Changes the region as an admin would in WorldGuard itself. */
    private static void region(TestServer test, Consumer<ProtectedRegion> change) {
        // test.call expects a result, so the change returns null.
        test.call(() -> {
            change.accept(plot(test));
            return null;
        });
    }
}
