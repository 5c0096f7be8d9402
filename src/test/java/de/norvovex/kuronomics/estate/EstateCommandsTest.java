/*
 * Drives the estate commands as players typing them into a TestServer and checks their chat
 * replies, their balances and whether WorldGuard lets them break a block inside the region. Each
 * test starts from owned, which registers the region around the spawn and has Bob buy it, so
 * owner, rent lock and membership all follow from that purchase. last reads only the tail of a
 * player's messages, so each assertion looks at the replies to the command just run. skipToTick
 * moves the server clock so the periodic eviction pass comes due at once, and restart checks that
 * tenants and flags survive a reload.
 */
package de.norvovex.kuronomics.estate;

import static de.norvovex.kuronomics.TestServer.awaitTrue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.economy.data.EconomyLedger;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /estate, /rent, /unrent and /landlord on a WorldGuard region around the spawn, where the players stand. */
class EstateCommandsTest {
    /**
     * This position lies inside the -2..2 region that owned registers, so every break attempt
     * targets the estate.
     */
    private static final BlockPos POS = new BlockPos(1, 0, 1);
    /**
     * WorldGuard sends this reply to a player who may not build in the region.
     */
    private static final String DENIED = "Hey! Sorry, but you can't break that block here.";

    @TempDir
    Path dir;

    @Test
    void estateInfoShowsItsTermsAndTheOwnerSellsItBackForHalfThePrice() {
        // The terms are a $100 price and a $10 rent.
        try (TestServer test = owned("100 10")) {
            test.run("Bob /estate info");
            assertEquals(List.of("◆ ESTATE ◆ plot | minecraft:overworld", "Price: $100 | Rent: $10",
                    "Owner: Bob | Tenant: None | Rent locked: Yes", "Building: Allowed", "Interaction guests: None"), last(test, "Bob", 5));
            test.run("Carol /estate sell plot");
            assertEquals("You don't own that estate.", last(test, "Carol", 1).getFirst());
            test.run("Bob /estate sell plot");
            // Selling back pays half the $100 price: Bob's $400 left after buying plus $50 gives
            // the $450 checked next.
            assertEquals("◆ ESTATE ◆ You sold plot for $50.", last(test, "Bob", 1).getFirst());
            assertEquals(List.of("The balance of Bob is $450"), test.console("/bal show Bob"));
            // Back with the state: unowned and unlocked, the seller no longer builds there, and it can be bought again.
            test.run("Bob /estate info");
            // Of the five info lines, the third from the end is the owner line.
            assertEquals("Owner: Bank | Tenant: None | Rent locked: No", last(test, "Bob", 3).getFirst());
            assertFalse(test.breaks("Bob", POS));
            test.run("Carol /estate buy");
            // Carol has not been given any money yet, so the $100 price is refused.
            assertEquals("Insufficient funds", last(test, "Carol", 1).getFirst());
            test.run("Alice /bal add Carol 100");
            test.run("Carol /estate buy");
            assertEquals("◆ ESTATE ◆ You bought plot for $100.", last(test, "Carol", 1).getFirst());
        }
    }

    @Test
    void onlyOperatorsRemoveAnEstate() {
        try (TestServer test = owned("100")) {
            test.run("Bob /estate remove plot");
            // Bob is no operator, so the remove subcommand fails to parse and only Brigadier's
            // error marker comes back.
            assertEquals("estate remove plot<--[HERE]", last(test, "Bob", 1).getFirst());
            test.run("Alice /estate remove plot");
            assertEquals("◆ ESTATE ◆ Estate updated: plot", last(test, "Alice", 1).getFirst());
            test.run("Bob /estate info");
            assertEquals("This zone is not registered as an estate.", last(test, "Bob", 1).getFirst());
            // The region keeps no owner: the former owner may not build any more.
            assertFalse(test.breaks("Bob", POS));
        }
    }

    @Test
    void tenantRentsAnUnlockedEstateBuildsWhileAllowedAndLeaves() {
        try (TestServer test = owned("100 10")) {
            // The $15 covers the first $10 of rent and leaves the $5 checked below.
            test.run("Alice /bal add Carol 15");
            // A bought estate starts rent-locked; the owner cannot rent it himself.
            test.run("Carol /rent");
            assertEquals("This estate is not available for rent", last(test, "Carol", 1).getFirst());
            test.run("Bob /landlord estate unlock");
            // The estate is unlocked now, yet the owner is still refused as a tenant.
            test.run("Bob /rent");
            assertEquals("You cannot rent your own estate", last(test, "Bob", 1).getFirst());
            test.run("Carol /rent");
            assertEquals("◆ RENT ◆ You are now renting plot for $10.", last(test, "Carol", 1).getFirst());
            assertEquals(List.of("The balance of Carol is $5"), test.console("/bal show Carol"));
            // Dave is refused because plot already has a tenant.
            test.run("Dave /rent");
            assertEquals("This estate is not available for rent", last(test, "Dave", 1).getFirst());
            // The tenant is a member of the region: building follows the landlord's building flag.
            assertTrue(test.breaks("Carol", POS));
            test.run("Bob /landlord estate building disallow");
            assertFalse(test.breaks("Carol", POS));
            assertEquals(DENIED, last(test, "Carol", 1).getFirst());
            test.restart();
            // After the restart the players must join again, with Alice as operator again, before
            // any commands are run for them.
            join(test, "Alice op", "Bob", "Carol");
            test.run("Bob /landlord estate info");
            // The tenant and the unlocked state come back from the reload.
            assertEquals("Owner: Bob | Tenant: Carol | Rent locked: No", last(test, "Bob", 3).getFirst());
            test.run("Carol /unrent plot");
            assertEquals("◆ RENT ◆ You are no longer renting plot.", last(test, "Carol", 1).getFirst());
            test.run("Bob /landlord estate building allow");
            // Once she has left, Carol is no longer a member, so allowing building again does not
            // let her build.
            assertFalse(test.breaks("Carol", POS));
        }
    }

    @Test
    void paydayChargesRentAndEvictsATenantWhoCannotPay() {
        // PayDay as configured by default: +$100 bonus, -$50 insurance, -$30 tax, so $20 more to spend each time.
        try (TestServer test = owned("100 50")) {
            test.run("Bob /landlord estate unlock");
            test.run("Alice /bal add Carol 100");
            test.run("Carol /rent");
            test.run("Alice /payday enable");
            assertTrue(test.payday("Carol").contains("- Rent plot: $50"));
            assertEquals(List.of("The balance of Carol is $20"), test.console("/bal show Carol"));
            assertTrue(test.payday("Carol").contains("! Rent unpaid: plot: $50"), test.messages("Carol").toString());
            // Queued evictions are carried out by a pass every 1200 ticks; the clock skips to just before it.
            skipToTick(test, 1200);
            // Only one estate exists, so the ledger's first estate is plot; the check is repeated
            // until the eviction pass has cleared the tenant.
            awaitTrue(() -> test.call(() -> EconomyLedger.get(test.server()).estates().iterator().next().tenant() == null));
            test.run("Bob /estate info");
            assertEquals("Owner: Bob | Tenant: None | Rent locked: No", last(test, "Bob", 3).getFirst());
            // The eviction also took away Carol's right to build.
            assertFalse(test.breaks("Carol", POS));
        }
    }

    @Test
    void landlordGrantsGuestsListsAndTransfersTheEstate() {
        try (TestServer test = owned("100 10")) {
            test.run("Bob /landlord permit add Carol");
            assertEquals("◆ ESTATE ◆ You were granted interaction-only access to plot by Bob.", last(test, "Carol", 1).getFirst());
            // An owner cannot add himself as a guest.
            test.run("Bob /landlord permit add Bob");
            assertEquals("Owners and renters already have access; use /unrent to end a rental.", last(test, "Bob", 1).getFirst());
            test.run("Bob /landlord estate rent 25");
            test.run("Bob /landlord estate lock");
            test.run("Bob /landlord estate list");
            // The list shows the rent of 25 and the lock set just before, and the estate is still
            // shown as Available because it has no tenant.
            assertEquals(List.of("◆ LANDLORD ◆ Owned estates: 1", "• plot [Locked] | Rent: $25 | Available | Owner: Bob | minecraft:overworld"),
                    last(test, "Bob", 2));
            test.run("Bob /estate info");
            assertEquals("Interaction guests: Carol", last(test, "Bob", 1).getFirst());
            test.run("Carol /landlord estate info");
            // Being a guest does not let Carol manage the estate.
            assertEquals("You don't own that estate.", last(test, "Carol", 1).getFirst());
            test.run("Bob /landlord estate transfer plot Carol");
            assertEquals("Property given to Carol.", last(test, "Bob", 1).getFirst());
            assertEquals("◆ ESTATE ◆ Bob transferred plot to you.", last(test, "Carol", 1).getFirst());
            // The transfer moves the right to build: the new owner may build and the old one may
            // not.
            assertTrue(test.breaks("Carol", POS));
            assertFalse(test.breaks("Bob", POS));
            test.run("Carol /landlord estate info");
            // The rent lock set earlier stays in place after the transfer.
            assertEquals("Owner: Carol | Tenant: None | Rent locked: Yes", last(test, "Carol", 3).getFirst());
        }
    }

    /** A server with the region "plot" around the spawn registered at that price (and rent) and bought by Bob for $100 of his $500; Alice is an operator. */
    private TestServer owned(String terms) {
        TestServer test = TestServer.start(dir);
        // The region spans -2..2 on all three axes around the spawn, and the listed players join,
        // with Alice as operator.
        test.estate("-2 -2 -2 2 2 2", terms, "Alice op", "Bob", "Carol", "Dave");
        test.run("Alice /bal add Bob 500");
        // Bob stands inside the region, so /estate buy with no name buys plot.
        test.run("Bob /estate buy");
        return test;
    }

    private static void join(TestServer test, String... players) {
        for (String player : players) test.run("join " + player);
    }

    /** The last n messages the player received. */
    private static List<String> last(TestServer test, String name, int n) {
        List<String> all = test.messages(name);
        // Math.max keeps the start at 0 when fewer than n messages have arrived, so all of them
        // are returned.
        return all.subList(Math.max(0, all.size() - n), all.size());
    }

    /** Moves the server's tick counter to one before the next multiple of n, so that work done every n ticks runs next. */
    private static void skipToTick(TestServer test, int n) {
        test.call(() -> {
            try {
                Field ticks = MinecraftServer.class.getDeclaredField("tickCount");
                ticks.setAccessible(true);
                // Example: at tick 345 with n = 1200 the counter becomes (0 + 1) × 1200 − 1 =
                // 1199, so the next tick is 1200; at exactly tick 1200 it becomes 2399, one whole
                // period later.
                ticks.setInt(test.server(), (test.server().getTickCount() / n + 1) * n - 1);
                return null;
            } catch (ReflectiveOperationException failure) {
                // Any reflection failure becomes an unchecked exception, so the test stops here
                // and does not go on to wait for an eviction the clock never brings.
                throw new IllegalStateException(failure);
            }
        });
    }
}
