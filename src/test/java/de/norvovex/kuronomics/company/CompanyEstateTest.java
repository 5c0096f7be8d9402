package de.norvovex.kuronomics.company;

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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Company estates on WorldGuard regions: buying, selling, renting out, giving away, closing, recovery and the region access of ranks. */
class CompanyEstateTest {
    private static final String DENIED = "Your rank does not have access to this command.";
    private static final BlockPos POS = new BlockPos(2, 0, 2);

    @TempDir
    Path dir;

    @Test
    void aCompanyBuysAStateEstateAndItsTeamMayBuildThere() {
        try (TestServer test = setup(dir)) {
            test.run("Alice /company estate buy plot");
            assertTrue(last(test, "Alice").contains("Buy plot for $300?"), last(test, "Alice"));
            test.run("Alice " + test.button("Alice", "Confirm"));
            assertEquals("Bought plot for the company.", last(test, "Alice"));
            assertTrue(balance(test).contains("Account Balance: $700"), last(test, "Alice"));
            test.run("Alice /company estate info plot");
            assertEquals("--- plot ---\nOwner: Acme\nPrice: $300\nRent: $5 per tenant payday\n--------------------------------", last(test, "Alice"));
            assertEquals(Set.of(id("Alice")), plot(test).getOwners().getUniqueIds());
            assertEquals(Set.of(id("Bob")), plot(test).getMembers().getUniqueIds());
            assertTrue(breakAs(test, "Bob"));
            assertFalse(breakAs(test, "Carol"));
            test.restart();
            test.run("join Alice op");
            test.run("Alice /company estate list");
            assertEquals("--- Properties · Acme ---\nplot\n--------------------------------", last(test, "Alice"));
        }
    }

    @Test
    void buyingNeedsAssetRightsAnAvailableEstateAndCreditForThePrice() {
        try (TestServer test = setup(dir)) {
            test.run("Bob /company estate buy plot confirm");
            assertEquals(DENIED, last(test, "Bob"));
            test.run("Alice /estate setprice 1200");
            test.run("Alice /company estate buy plot");
            assertTrue(last(test, "Alice").contains("This uses the company's credit.\nDebt after payment: $200"), last(test, "Alice"));
            test.run("Alice /estate setprice 11001");
            test.run("Alice " + test.button("Alice", "Confirm"));
            assertEquals("The property changed. Run the command again.", last(test, "Alice"));
            test.run("Alice /company estate buy plot confirm");
            assertEquals("The company cannot afford this within its debt limit.", last(test, "Alice"));
            test.run("Alice /estate setprice 300");
            test.run("/bal add Carol 300");
            test.run("Carol /estate buy");
            test.run("Alice /company estate buy plot confirm");
            assertEquals("This property is not available to buy.", last(test, "Alice"));
            for (String action : List.of("info", "sell")) {
                test.run("Alice /company estate " + action + " plot");
                assertEquals("This property doesn't belong to the company.", last(test, "Alice"));
            }
        }
    }

    @Test
    void sellingReturnsTheEstateToTheStateForHalfItsPrice() {
        try (TestServer test = setup(dir)) {
            test.run("Alice /company estate buy plot confirm");
            test.run("Alice /company estate sell plot");
            assertTrue(last(test, "Alice").contains("Sell plot back to the Bank?\nCompany refund: $150"), last(test, "Alice"));
            test.run("Alice " + test.button("Alice", "Confirm"));
            assertEquals("Sold plot.", last(test, "Alice"));
            assertTrue(balance(test).contains("Account Balance: $850"), last(test, "Alice"));
            assertTrue(plot(test).getOwners().getUniqueIds().isEmpty() && plot(test).getMembers().getUniqueIds().isEmpty());
            assertFalse(breakAs(test, "Bob"));
            test.run("Alice /company estate list");
            assertTrue(last(test, "Alice").contains("No properties yet."), last(test, "Alice"));
        }
    }

    @Test
    void anUnlockedCompanyEstateIsRentedOutAndKeptWhileRented() {
        try (TestServer test = setup(dir)) {
            test.run("Alice /company estate buy plot confirm");
            test.run("/bal add Carol 100");
            test.run("Carol /rent plot");
            assertEquals("Property is not available for rent", last(test, "Carol"));
            test.run("Alice /landlord estate unlock plot");
            test.run("Carol /rent plot");
            assertEquals("◆ RENT ◆ You are now renting plot for $5.", last(test, "Carol"));
            assertEquals(List.of("The balance of Carol is $95"), test.console("/bal show Carol"));
            assertTrue(balance(test).contains("Open Payments: $5"), last(test, "Alice"));
            assertTrue(breakAs(test, "Carol"));
            test.run("Alice /company estate sell plot confirm");
            assertEquals("End the rental before selling this property.", last(test, "Alice"));
            // Later rents come with the tenant's payday, and the company gets both at its own.
            test.run("/payday now Carol");
            await(test, "Carol", "- Rent plot: $5");
            test.run("/companyadmin dopayday confirm");
            assertTrue(last(test, "Alice").contains("+$5 Rent from Carol\n+$5 Rent plot from Carol"), last(test, "Alice"));
        }
    }

    @Test
    void aLandlordGivesACompanyEstateToAPlayerAfterConfirming() {
        try (TestServer test = setup(dir)) {
            test.run("Alice /company estate buy plot confirm");
            test.run("Bob /landlord estate transfer plot Carol");
            assertEquals(DENIED, last(test, "Bob"));
            test.run("Alice /landlord estate transfer plot Carol");
            assertTrue(last(test, "Alice").contains("Give plot to Carol?\nThe company loses this property. It receives no money."), last(test, "Alice"));
            test.run("Alice " + test.button("Alice", "Confirm"));
            assertEquals("Property given to Carol.", last(test, "Alice"));
            assertEquals(Set.of(id("Carol")), plot(test).getOwners().getUniqueIds());
            assertTrue(breakAs(test, "Carol"));
            assertFalse(breakAs(test, "Bob"));
            test.run("Alice /company estate list");
            assertTrue(last(test, "Alice").contains("No properties yet."), last(test, "Alice"));
        }
    }

    @Test
    void closingReturnsTheEstatesAndPaysTheRestToTheCeo() {
        try (TestServer test = setup(dir)) {
            test.run("Alice /company estate buy plot confirm");
            test.run("Bob /company close");
            assertEquals(DENIED, last(test, "Bob"));
            test.run("Alice /company close");
            assertTrue(last(test, "Alice").contains("Close Acme for good?"), last(test, "Alice"));
            test.run("Alice " + test.button("Alice", "Confirm"));
            assertEquals("Company closing.", last(test, "Alice"));
            assertEquals(List.of("The balance of Alice is $700"), test.console("/bal show Alice"));
            test.run("Alice /company info Acme");
            assertTrue(last(test, "Alice").contains("Account Balance: $0\n\nCEO: Alice\nStatus: Closed\nEmployees: 0"), last(test, "Alice"));
            assertTrue(plot(test).getOwners().getUniqueIds().isEmpty() && plot(test).getMembers().getUniqueIds().isEmpty());
            test.run("Bob /company balance");
            assertEquals("Choose a company with /company for <name> <command>.", last(test, "Bob"));
            // A company in debt cannot close.
            test.run("/bal add Carol 10000");
            test.run("Carol /company found Beta confirm");
            test.run("Carol /company pay state 10 confirm");
            test.run("Carol /company close confirm");
            assertEquals("Pay off the company's debt first.", last(test, "Carol"));
        }
    }

    @Test
    void aPropertyChangeWorldGuardRefusesStaysPendingUntilRecovered() {
        try (TestServer test = setup(dir)) {
            test.run("Alice /company estate buy plot confirm");
            UUID stranger = UUID.randomUUID();
            region(test, plot -> plot.getOwners().addPlayer(stranger));
            test.run("Alice /company estate sell plot confirm");
            assertEquals("The property change is saved but could not finish. Ask an admin to use /companyadmin recover. "
                    + "Details: Unmanaged WorldGuard owners require administrator review before ownership transfer", last(test, "Alice"));
            test.run("Alice /company close confirm");
            assertEquals("Finish pending purchases and property changes before closing.", last(test, "Alice"));
            assertEquals(List.of("Retried unfinished property changes. Still pending: 1"), test.console("/companyadmin recover"));
            assertTrue(balance(test).contains("Account Balance: $700"), last(test, "Alice"));
            region(test, plot -> plot.getOwners().removePlayer(stranger));
            assertEquals(List.of("Retried unfinished property changes. Still pending: 0"), test.console("/companyadmin recover"));
            assertTrue(balance(test).contains("Account Balance: $850"), last(test, "Alice"));
            assertTrue(plot(test).getOwners().getUniqueIds().isEmpty());
            // A pending change is kept and resumed when the server starts.
            test.run("Alice /company estate buy plot confirm");
            region(test, plot -> plot.getOwners().addPlayer(stranger));
            test.run("Alice /landlord estate transfer plot Carol confirm");
            assertTrue(last(test, "Alice").startsWith("The property change is saved but could not finish."), last(test, "Alice"));
            region(test, plot -> plot.getOwners().removePlayer(stranger));
            test.restart();
            long deadline = System.nanoTime() + 5_000_000_000L;
            while (!plot(test).getOwners().getUniqueIds().equals(Set.of(id("Carol"))) && System.nanoTime() < deadline) LockSupport.parkNanos(20_000_000);
            assertEquals(Set.of(id("Carol")), plot(test).getOwners().getUniqueIds());
            assertEquals(List.of("Retried unfinished property changes. Still pending: 0"), test.console("/companyadmin recover"));
        }
    }

    @Test
    void regionAccessFollowsANewCeoAtOnceAndOtherRankChangesAtPayday() {
        try (TestServer test = setup(dir)) {
            test.run("Alice /company estate buy plot confirm");
            test.run("Alice /company hire Carol");
            test.run("Carol " + test.button("Carol", "Join Company"));
            assertEquals(Set.of(id("Bob")), plot(test).getMembers().getUniqueIds());
            test.run("/companyadmin dopayday confirm");
            assertEquals(Set.of(id("Bob"), id("Carol")), plot(test).getMembers().getUniqueIds());
            test.run("Alice /company ceo Bob confirm");
            test.run("Bob " + test.button("Bob", "Become CEO"));
            assertEquals(Set.of(id("Alice"), id("Bob")), plot(test).getOwners().getUniqueIds());
            assertEquals(Set.of(id("Carol")), plot(test).getMembers().getUniqueIds());
        }
    }

    /** Region "plot" around the spawn as an estate for $300 (rent $5); Acme of Alice (op) with $1.000 and Bob employed; Carol joined. */
    private static TestServer setup(Path dir) {
        TestServer test = TestServer.start(dir);
        test.run("/rg define plot -5 -5 -5 5 5 5");
        for (String name : List.of("Alice op", "Bob", "Carol")) test.run("join " + name);
        test.run("Alice /estate setprice 300 5");
        test.run("/bal add Alice 10000");
        test.run("Alice /company found Acme confirm");
        test.run("/companyadmin grant Acme 1000");
        test.run("Alice /company hire Bob");
        test.run("Bob " + test.button("Bob", "Join Company"));
        return test;
    }

    private static void await(TestServer test, String name, String message) {
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (!test.messages(name).contains(message) && System.nanoTime() < deadline) LockSupport.parkNanos(20_000_000);
        assertTrue(test.messages(name).contains(message), test.messages(name).toString());
    }

    private static String last(TestServer test, String name) { return test.messages(name).getLast(); }

    private static String balance(TestServer test) {
        test.run("Alice /company balance");
        return last(test, "Alice");
    }

    private static UUID id(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)); }

    private static ProtectedRegion plot(TestServer test) {
        return test.call(() -> WorldGuard.getInstance().getPlatform().getRegionContainer()
                .get(WorldGuardNeoForge.world(test.server().overworld())).getRegion("plot"));
    }

    /** Changes the region as an admin would in WorldGuard itself. */
    private static void region(TestServer test, Consumer<ProtectedRegion> change) {
        test.call(() -> {
            change.accept(plot(test));
            return null;
        });
    }

    /** Puts a block in the region and lets the player break it; true when it is gone. */
    private static boolean breakAs(TestServer test, String name) {
        return test.call(() -> {
            ServerPlayer player = test.server().getPlayerList().getPlayerByName(name);
            player.serverLevel().setBlock(POS, Blocks.COAL_ORE.defaultBlockState(), 3);
            player.gameMode.destroyBlock(POS);
            return player.serverLevel().getBlockState(POS).isAir();
        });
    }
}
