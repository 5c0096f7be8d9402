/*
 * Plays the Real Estate Market terminal through a player's client screen: use opens it, clicks
 * press buttons by label or by screen position, type fills the focused field, and onClient reads
 * the client-side RealEstateMenu state back. market sets up a world in which Alice owns plot and
 * can list it, and the list helpers fill in the Sell tab the same way each time. Server-side
 * effects are checked through chat replies, balances, PayDay lines and /estate info. One test
 * calls the menu's action directly on the server to look at Alice's client between a pushed inbox
 * entry and the next full snapshot.
 */
package de.norvovex.kuronomics.estate;

import static de.norvovex.kuronomics.TestServer.awaitTrue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.menu.RealEstateMenu;
import de.norvovex.kuronomics.network.RealEstateAction;
import de.norvovex.kuronomics.network.RealEstateSnapshot;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Real Estate Market terminal at 3 0 0, outside the region "plot" (-1..1 around the spawn) that Alice bought as an
 * estate: listing it from the Sell tab, browsing, buying, editing and cancelling through the screen's buttons.
 * The 360×230 screen sits at 60,20 in the 480×270 window.
 */
class RealEstateMarketTest {
    /**
     * JUnit makes a fresh directory for each test, and it holds the server's world, which the
     * restarted server loads again.
     */
    @TempDir
    Path dir;

    @Test
    void ownerListsTheEstateAndABuyerWithEnoughMoneyBuysItFromTheCatalog() {
        try (TestServer test = market()) {
            list(test, "Nice plot", "Old Town", "200");
            assertTrue(test.showsExactly("Alice", "Property listed successfully."));
            // Bob's $150 is short of the $200 price, so his first Buy below must be refused.
            test.run("Alice /bal add Bob 150");
            test.run("use Bob 3 0 0");
            assertTrue(test.showsExactly("Bob", "Nice plot") && test.showsExactly("Bob", "by Alice") && test.showsExactly("Bob", "$200"));
            test.run("click Bob Details");
            test.run("click Bob Buy");
            assertTrue(test.showsExactly("Bob", "Your current balance is insufficient."));
            test.run("Alice /bal add Bob 100");
            // With $250, the purchase leaves Bob the $50 checked below.
            test.run("click Bob Buy");
            assertTrue(test.showsExactly("Bob", "Property purchased successfully."));
            assertTrue(test.showsExactly("Bob", "No properties currently listed"));
            assertEquals(List.of("The balance of Bob is $50"), test.console("/bal show Bob"));
            assertTrue(test.messages("Alice").contains("[Real Estate] One of your listings has been purchased."));
            // The seller is paid the price less the 5% sale tax at the next PayDay.
            test.run("Alice /payday enable");
            // The 5% tax on $200 is $10, so Alice's net payout is $190.
            assertTrue(test.payday("Alice").contains("+ Real Estate Sale net payout: $190"));
            test.restart();
            test.run("join Bob");
            test.run("Bob /estate info plot");
            // After the restart the estate belongs to Bob and is rent-locked, as a newly bought
            // estate is.
            assertTrue(test.messages("Bob").contains("Owner: Bob | Tenant: None | Rent locked: Yes"), test.messages("Bob").toString());
        }
    }

    @Test
    void sellerChangesThePriceAndCancelsTheListingWhichUnlocksTheEstate() {
        try (TestServer test = market()) {
            list(test, "Nice plot", "Old Town", "200");
            test.run("Alice /estate sell plot");
            // While the estate is listed, it cannot be sold back.
            assertEquals("This property is locked in an active auction or market listing.", test.messages("Alice").getLast());
            // My Listings shows the new listing's details with its fields filled in: the price is selected and retyped.
            test.run("click Alice 170 165");
            test.run("key Alice ctrl+a");
            test.run("type Alice 250");
            test.run("click Alice Save changes");
            assertTrue(test.showsExactly("Alice", "Listing updated successfully."));
            test.run("click Alice Inbox");
            // The inbox records both the old price and the new one.
            assertTrue(test.showsExactly("Alice", "Price changed from $200") && test.showsExactly("Alice", "$250"));
            test.run("click Alice My Listings");
            test.run("click Alice Details");
            test.run("click Alice Cancel listing");
            assertTrue(test.showsExactly("Alice", "Listing cancelled."));
            assertTrue(test.showsExactly("Alice", "You have no active listings"));
            test.run("Alice /estate sell plot");
            // The cancellation unlocked the estate: the sell-back now goes through and pays half
            // of the $100 purchase price.
            assertEquals("◆ ESTATE ◆ You sold plot for $50.", test.messages("Alice").getLast());
        }
    }

    @Test
    void catalogIsSearchedAndSortedByPrice() {
        try (TestServer test = market()) {
            // Alice's plot is listed first, so Carol's later listing counts as the newest.
            list(test, "Villa", "Hill", "400");
            // Carol's estate "cabin" lies 20 blocks east: the operator registers it standing there.
            test.run("/rg define cabin 19 -1 -1 21 1 1");
            test.run("join Carol");
            moveTo(test, "Alice", new Vec3(20.5, 0, 0.5));
            test.run("Alice /estate setprice 50");
            // Alice goes back beside her plot and the terminal, so later commands run for her act
            // there again.
            moveTo(test, "Alice", new Vec3(0.5, 0, 0.5));
            test.run("Alice /bal add Carol 50");
            // Carol names the region, and her $50 exactly meets the $50 price.
            test.run("Carol /estate buy cabin");
            list(test, "Carol", "Cabin", "Lake", "150");
            test.run("use Bob 3 0 0");
            test.run("click Bob Newest");
            // Carol's later Cabin listing comes above Villa.
            assertEquals(List.of("Cabin", "Villa"), titles(test, "Bob"));
            test.run("click Bob Price: low-high");
            // After that click, Villa ($400) is shown above Cabin ($150).
            assertEquals(List.of("Villa", "Cabin"), titles(test, "Bob"));
            // The search goes out once typing has paused for 7 client ticks.
            test.run("type Bob vil");
            // awaitTrue keeps polling, because the filtered page arrives only after that pause.
            awaitTrue(() -> titles(test, "Bob").equals(List.of("Villa")));
        }
    }

    @Test
    void liveInboxEntryAppearsOnTheOpenInboxPage() {
        try (TestServer test = market()) {
            list(test, "Nice plot", "Old Town", "200");
            test.run("Alice /bal add Bob 300");
            test.run("use Bob 3 0 0");
            // Bob opens the listing's details, so his menu state holds the detail that the direct
            // buy below reads.
            test.run("click Bob Details");
            // Alice's screen is still on the terminal from the listing step, and she moves to its
            // Inbox page.
            test.run("click Alice Inbox");
            assertEquals(List.of("Property listed"), inbox(test.onClient("Alice", minecraft -> menu(minecraft).state)));
            // Bob's Buy as the server runs it; what Alice's client shows is read right after the pushed entry,
            // before the next tick's full snapshot could bring it.
            CompletableFuture<RealEstateSnapshot> shown = test.call(() -> {
                ServerPlayer bob = test.player("Bob");
                RealEstateMenu menu = (RealEstateMenu) bob.containerMenu;
                RealEstateSnapshot.ListingView detail = menu.state.detail();
                // The buy action carries the id and revision of the listing Bob was shown and a
                // fresh random UUID, with its text fields left empty.
                menu.action(bob, new RealEstateAction(menu.containerId, "buy", 0, 0, detail.revision(), detail.id(), UUID.randomUUID(), "", "", ""));
                CompletableFuture<RealEstateSnapshot> state = new CompletableFuture<>();
                // The read is queued on Alice's client from inside the same call that ran the buy,
                // and the future completes with whatever her screen holds when the client runs it.
                test.server().client(test.player("Alice")).execute(() -> state.complete(menu(Minecraft.getInstance()).state));
                return state;
            });
            // join blocks the test thread until Alice's client has run that read.
            RealEstateSnapshot alice = shown.join();
            // The sale notice, with the $10 tax and $190 net, comes above the older listing entry.
            assertEquals(List.of("Tax $10 • PayDay net $190", "Property listed"), inbox(alice));
            assertEquals(2, alice.total());
        }
    }

    @Test
    void listingOfAnEstateWhoseRegionVanishedIsInvalidatedAtTheNextStart() {
        try (TestServer test = market()) {
            list(test, "Nice plot", "Old Town", "200");
            // The region is removed while the listing is still active; the listing is checked when
            // the server starts, so a restart follows.
            test.run("/rg remove plot");
            test.restart();
            test.run("join Alice op");
            test.run("use Alice 3 0 0");
            assertTrue(test.showsExactly("Alice", "No properties currently listed"));
            test.run("click Alice Inbox");
            assertEquals(List.of("Property ownership could not be verified with WorldGuard.", "Property listed"),
                    inbox(test.onClient("Alice", minecraft -> menu(minecraft).state)));
        }
    }

    /** A server where Alice (operator, $400 left) owns the estate "plot" around the spawn, with a terminal at 3 0 0; Bob has joined. */
    private TestServer market() {
        TestServer test = TestServer.start(dir);
        // The region spans -1..1 with a $100 price; Alice joins as operator and Bob joins too.
        test.estate("-1 -1 -1 1 1 1", "100", "Alice op", "Bob");
        // Alice gives herself $500 and keeps $400 after buying plot.
        test.run("Alice /bal add Alice 500");
        test.run("Alice /estate buy");
        // The terminal goes at 3 0 0, outside the region.
        test.run("place Alice kuronomics:real_estate_terminal 3 0 0");
        return test;
    }

    private static void list(TestServer test, String name, String location, String price) {
        list(test, "Alice", name, location, price);
    }

    /** Lists the seller's (first) eligible property from the Sell tab: name, then location and price typed into their clicked boxes. */
    private static void list(TestServer test, String seller, String name, String location, String price) {
        test.run("use " + seller + " 3 0 0");
        test.run("click " + seller + " Sell Property");
        test.run("type " + seller + " " + name);
        // The name is typed without a click, into the field focused when the Sell tab opens;
        // 170,142 and 170,165 are the window positions of the location and price boxes.
        test.run("click " + seller + " 170 142");
        test.run("type " + seller + " " + location);
        test.run("click " + seller + " 170 165");
        test.run("type " + seller + " " + price);
        test.run("click " + seller + " Create Listing");
    }

    /** The listing names on the player's catalog page, top to bottom. */
    private static List<String> titles(TestServer test, String name) {
        // This reads the client's copy of the catalog, so it reflects what has reached that
        // player's screen.
        return test.onClient(name, minecraft -> menu(minecraft).state.listings().stream().map(RealEstateSnapshot.ListingView::name).toList());
    }

    /**
     * The cast fails with a ClassCastException unless the player's client has the terminal screen
     * open.
     */
    private static RealEstateMenu menu(Minecraft minecraft) { return (RealEstateMenu) minecraft.player.containerMenu; }

    /**
     * Messages are kept in the snapshot's order, and the tests expect the newest first.
     */
    private static List<String> inbox(RealEstateSnapshot state) { return state.inbox().stream().map(entry -> entry.message()).toList(); }

    private static void moveTo(TestServer test, String name, Vec3 pos) {
        test.call(() -> {
            // Moving the player through test.call makes later commands that depend on where the
            // player stands act on the new position.
            test.player(name).setPos(pos);
            return null;
        });
    }
}
