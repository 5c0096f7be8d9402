/*
 * Drives a test server through text commands that join players, give items, place blocks, use the
 * terminal, click buttons, pick inventory slots and fill screen fields, then checks the resulting
 * screen lines, chat messages, console replies and balances. The helpers start, list, bid and
 * propertySale hold the shared setup and the common screen steps. Each test opens its own server
 * in try-with-resources over the temporary directory, so every test begins from a fresh world and
 * config. The recovery test closes one server and starts another over the same files after editing
 * the saved auction data.
 */
package de.norvovex.kuronomics.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.menu.AuctionMenu;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The auction house: listing, bidding, removing, settling, claiming, its results and recovery, through the terminal's screen. */
class AuctionHouseTest {
    /**
     * How the screens and chat describe Alice's five diamonds, which is the stack that start gives
     * her. It is shared by the listing, selection and claim checks.
     */
    private static final String DIAMONDS = "5x item.minecraft.diamond";

    /**
     * JUnit supplies a new directory for each test. The world save and the economy config live
     * there, which is why a config edit or an NBT edit takes effect in the server that reads them.
     */
    @TempDir
    Path dir;

    /** A server with the operator Alice ($100, 5 diamonds in hotbar slot 0), Bob ($100) and an auction terminal at 2 0 0. */
    private TestServer start() {
        // Players must join before the balance and give commands can name them. Starting Alice at
        // $100 is what makes the $25 listing fee show up as "Balance: $75" later.
        TestServer test = TestServer.start(dir);
        test.run("join Alice op");
        test.run("join Bob");
        test.run("/bal add Alice 100");
        test.run("/bal add Bob 100");
        test.run("give Alice minecraft:diamond 5");
        test.run("place Alice kuronomics:auction_terminal 2 0 0");
        return test;
    }

    /** The seller lists the stack in hotbar slot 0 at the screen's default values ($1 start, $1 steps, 1 cycle). */
    private static void list(TestServer test, String seller) {
        // Screen slot 27 picks the stack in hotbar slot 0, as the "Selected 5x
        // item.minecraft.diamond" check in the first test shows. Closing the screen at the end
        // makes the next use open the terminal on its default page again.
        test.run("use " + seller + " 2 0 0");
        test.run("click " + seller + " Sell");
        test.run("slot " + seller + " 27");
        test.run("click " + seller + " Create listing");
        test.run("close " + seller);
    }

    /** The bidder opens the terminal and bids that amount (blank: the minimum next bid) on the first auction. */
    private static void bid(TestServer test, String bidder, String amount) {
        test.run("use " + bidder + " 2 0 0");
        // Field 1 is the bid amount. Leaving it unfilled keeps the screen's prefilled minimum next
        // bid, so bidding "" on a $10 lead bids $11.
        if (!amount.isEmpty()) test.fill(bidder, 1, amount);
        test.run("click " + bidder + " Bid");
    }

    /** Bob buys the region "plot" defined with these corners as an estate for $50 and opens the terminal's Property page of its Sell tab. */
    private static void propertySale(TestServer test, String corners) {
        // Alice sets the estate price and Bob buys it for $50, so Bob owns exactly one estate when
        // the Property page opens.
        test.run("/rg define plot " + corners);
        test.run("Alice /estate setprice 50");
        test.run("Bob /estate buy");
        test.run("use Bob 2 0 0");
        test.run("click Bob Sell");
        test.run("click Bob Property");
    }

    /**
     * The balance left after money held in open bids, counted in cents: 9000 means $90. It is read
     * on the server thread through test.call.
     */
    private static long available(TestServer test, String name) {
        UUID id = test.player(name).getUUID();
        return test.call(() -> new EconomyService(EconomyLedger.get(test.server())).getAvailableBalance(id));
    }

    @Test
    void listingAnItemChargesTheFeeAndTakesTheStack() {
        try (TestServer test = start()) {
            test.run("use Alice 2 0 0");
            test.run("click Alice Sell");
            // The Sell page states the fee, tax and cycle range before anything is chosen. The $25
            // fee is the difference between the $100 start and the $75 shown after listing.
            assertTrue(test.shows("Alice", "Click an inventory stack to select it") && test.shows("Alice", "Listing fee: $25")
                    && test.shows("Alice", "Sale tax: 5% of final bid") && test.shows("Alice", "cycles (60 min each, 1-168)"));
            test.run("slot Alice 27");
            assertTrue(test.shows("Alice", "Selected " + DIAMONDS));
            test.run("click Alice Create listing");
            List<String> mine = test.screen("Alice");
            // The inactive My Auctions button marks the tab the screen switched to after listing.
            // Its X button removes the new listing.
            assertTrue(mine.containsAll(List.of("  button [My Auctions] at 201,16 76x20 inactive", "  button [X] at 380,48 21x20")), mine.toString());
            assertTrue(test.shows("Alice", "Listed " + DIAMONDS + " for $1") && test.shows("Alice", "Balance: $75"));
            // The whole stack leaves the seller's inventory as soon as it is listed.
            assertEquals(List.of("Alice's inventory (holding slot 0):", "  (empty)"), test.console("inv Alice"));
            test.run("use Bob 2 0 0");
            assertTrue(test.screen("Bob").contains("  button [Bid] at 359,48 42x20"));
            // With no bids yet, the current price equals the $1 start and the next bid is also $1.
            assertTrue(test.shows("Bob", "by Alice") && test.shows("Bob", "Current $1") && test.shows("Bob", "Next $1"));
        }
    }

    @Test
    void listingIsRefusedWithoutSelectionValidValuesFeeOrFreeSlot() throws IOException {
        try (TestServer test = start()) {
            Path config = dir.resolve("config/economy/economy_config.toml");
            // Lowering the active-auction limit from 10 to 1 lets a second listing hit the cap.
            // /reloadec makes the running server read the edited file.
            Files.writeString(config, Files.readString(config).replace("maxActivePerPlayer = 10", "maxActivePerPlayer = 1"));
            test.run("/reloadec");
            test.run("use Alice 2 0 0");
            test.run("click Alice Sell");
            test.run("click Alice Create listing");
            assertTrue(test.shows("Alice", "Select an item stack to sell."));
            test.run("slot Alice 27");
            // Field 2 holds the number of cycles, and 169 is one past the upper bound of 168.
            test.fill("Alice", 2, "169");
            test.run("click Alice Create listing");
            assertTrue(test.shows("Alice", "Auction duration must be between 1 and 168"));
            // Values that do not parse are caught by the screen.
            test.fill("Alice", 0, "abc");
            test.run("click Alice Create listing");
            assertTrue(test.shows("Alice", "Enter valid positive listing values."));
            // With valid values restored, this listing succeeds and uses Alice's single allowed
            // slot. It charges the only fee she pays in this test.
            test.fill("Alice", 0, "1");
            test.fill("Alice", 2, "1");
            test.run("click Alice Create listing");
            // The wheat fills the hotbar slot the diamonds left, so the next pick of slot 27
            // selects it.
            test.run("give Alice minecraft:wheat");
            test.run("click Alice Sell");
            test.run("slot Alice 27");
            test.run("click Alice Create listing");
            assertTrue(test.shows("Alice", "You may have at most 1 active auctions at once."));
            // Carol has no money, which is less than the $25 fee.
            test.run("join Carol");
            test.run("give Carol minecraft:cod");
            test.run("use Carol 2 0 0");
            test.run("click Carol Sell");
            test.run("slot Carol 27");
            test.run("click Carol Create listing");
            assertTrue(test.shows("Carol", "Your current balance is insufficient for the auction"));
            // Only the one successful listing cost a fee: 100 − 25 = 75. The refused attempts
            // charged nothing.
            assertEquals(List.of("The balance of Alice is $75"), test.console("/bal show Alice"));
        }
    }

    @Test
    void bidsHoldTheBiddersMoneyUntilTheyAreOutbid() {
        try (TestServer test = start()) {
            list(test, "Alice");
            bid(test, "Bob", "10");
            assertTrue(test.shows("Bob", "Bid accepted: $10") && test.shows("Bob", "Next $11"));
            // The bid holds $10 without taking it: available drops to 9000 cents while the shown
            // balance stays $100.
            assertEquals(List.of(9000L, "The balance of Bob is $100"), List.of(available(test, "Bob"), test.console("/bal show Bob").getFirst()));
            test.run("join Carol");
            test.run("/bal add Carol 100");
            bid(test, "Carol", "");
            assertTrue(test.shows("Carol", "Bid accepted: $11"));
            // Being outbid releases Bob's hold, back to 10000. Carol's blank bid held the minimum
            // next bid, 10 + 1 step = $11, leaving 10000 − 1100 = 8900.
            assertEquals(List.of(10000L, 8900L), List.of(available(test, "Bob"), available(test, "Carol")));
            // Bob's open screen follows: Carol leads now.
            assertTrue(test.shows("Bob", "Carol") && test.shows("Bob", "Next $12"));
            // $11 only matches the current lead, and the next bid must be at least 11 + 1 = $12.
            test.fill("Bob", 1, "11");
            test.run("click Bob Bid");
            assertTrue(test.shows("Bob", "The minimum next bid is $12."));
            // Bob has $100 available, so $101 cannot be covered.
            test.fill("Bob", 1, "101");
            test.run("click Bob Bid");
            assertTrue(test.shows("Bob", "Missing funds."));
            // The leader may raise with the money she holds in her own bid.
            test.fill("Carol", 1, "100");
            test.run("click Carol Bid");
            // Carol had $11 held and $89 available, so a $100 bid fits exactly and leaves 0
            // available.
            assertTrue(test.shows("Carol", "Bid accepted: $100"));
            assertEquals(0L, available(test, "Carol"));
            test.run("use Alice 2 0 0");
            // The seller's own auction shows its Bid button inactive.
            assertTrue(test.screen("Alice").contains("  button [Bid] at 359,48 42x20 inactive"));
        }
    }

    @Test
    void suspendedBidderIsToldItsAccountIsUnavailable() {
        try (TestServer test = start()) {
            list(test, "Alice");
            test.run("/suspend Bob fraud");
            test.run("use Bob 2 0 0");
            // The reason is read from the auction state the client's open AuctionMenu received,
            // not from a screen text.
            assertEquals("ACCOUNT_UNAVAILABLE", test.onClient("Bob",
                    minecraft -> ((AuctionMenu) minecraft.player.containerMenu).state.auctions().getFirst().bidBlockReason()));
            assertTrue(test.screen("Bob").contains("  button [Bid] at 359,48 42x20 inactive"));
        }
    }

    @Test
    void endedAuctionPaysTheSellerAndTheWinnerClaimsTheItem() {
        try (TestServer test = start()) {
            list(test, "Alice");
            bid(test, "Bob", "10");
            test.run("close Bob");
            // Without an id, /finishauction ends every active auction.
            assertEquals(List.of("Finished 1 active auction."), test.console("/finishauction"));
            // Settling takes the held $10 from Bob: 100 − 10 = 90.
            assertEquals(List.of("The balance of Bob is $90"), test.console("/bal show Bob"));
            test.run("use Bob 2 0 0");
            test.run("click Bob Inbox");
            assertTrue(test.screen("Bob").contains("  button [Claim] at 349,67 52x20"));
            assertTrue(test.shows("Bob", DIAMONDS) && test.shows("Bob", "Purchased item"));
            test.run("click Bob Claim");
            assertTrue(test.shows("Bob", "Claimed 5x") && test.shows("Bob", "No assets ready to claim."));
            assertEquals(List.of("Bob's inventory (holding slot 0):", "  0: 5 minecraft:diamond [item.minecraft.diamond]"), test.console("inv Bob"));
            test.run("click Bob History");
            // The History tab records the sale, its winner and the payment as made.
            assertTrue(test.shows("Bob", "Sold") && test.shows("Bob", "Winner: Bob") && test.shows("Bob", "Paid •"));
            // The seller's net arrives with her PayDay.
            test.run("/payday now Alice");
            // Sale tax is 5% of the $10 final bid, so the net payout is $9.50, printed with a
            // decimal comma. The loop runs up to 20 empty commands until that message arrives.
            for (int i = 0; i < 20 && !test.messages("Alice").contains("+ Auction Sale net payout: $9,50"); i++) test.run("");
            assertTrue(test.messages("Alice").contains("+ Auction Sale net payout: $9,50"), test.messages("Alice").toString());
        }
    }

    @Test
    void claimWaitsUntilTheInventoryHasRoom() {
        try (TestServer test = start()) {
            list(test, "Alice");
            // 36 × 64 = 2304 coal ore fills all 36 inventory slots with full stacks, so the won
            // diamonds have nowhere to go.
            test.run("give Bob minecraft:coal_ore " + 36 * 64);
            bid(test, "Bob", "10");
            test.run("/finishauction");
            test.run("click Bob Inbox");
            test.run("click Bob Claim");
            // A failed claim keeps the item in the inbox, so its Claim button is still there.
            assertTrue(test.shows("Bob", "Not enough inventory") && test.screen("Bob").contains("  button [Claim] at 349,67 52x20"));
            // Bob makes room by auctioning a stack of his own; then the diamonds fit.
            list(test, "Bob");
            test.run("use Bob 2 0 0");
            test.run("click Bob Inbox");
            test.run("click Bob Claim");
            assertTrue(test.shows("Bob", "Claimed 5x"));
            // The diamonds land in slot 0, the slot the listing freed.
            assertEquals("  0: 5 minecraft:diamond [item.minecraft.diamond]", test.console("inv Bob").get(1));
        }
    }

    @Test
    void sellerRemovesAnUnbidAuctionAndClaimsItsItemBack() {
        try (TestServer test = start()) {
            list(test, "Alice");
            test.run("give Alice minecraft:wheat");
            // The diamonds are listed first and the wheat second, and Bob's bid goes to the first
            // auction, the diamonds.
            list(test, "Alice");
            bid(test, "Bob", "");
            test.run("use Alice 2 0 0");
            test.run("click Alice My Auctions");
            // The auction with a bid stays; only the other one can be removed.
            assertTrue(test.screen("Alice").containsAll(List.of("  button [X] at 380,48 21x20 inactive", "  button [X] at 380,78 21x20")));
            // The only active X belongs to the unbid wheat auction, so this click removes that
            // one.
            test.run("click Alice X");
            assertTrue(test.shows("Alice", "Auction removed. Its asset has been returned."));
            // One X button is left, the inactive one of the auction with a bid.
            assertEquals(1, test.screen("Alice").stream().filter(line -> line.startsWith("  button [X]")).count());
            test.run("click Alice Inbox");
            assertTrue(test.shows("Alice", "1x item.minecraft.wheat") && test.shows("Alice", "Returned: auction removed"));
            test.run("click Alice Claim");
            assertEquals(List.of("Alice's inventory (holding slot 0):", "  0: 1 minecraft:wheat [item.minecraft.wheat]"), test.console("inv Alice"));
            // The listing fee is not refunded.
            assertEquals(List.of("The balance of Alice is $50"), test.console("/bal show Alice"));
        }
    }

    @Test
    void buyersBrowsePagesAndSearchTheListings() {
        try (TestServer test = start()) {
            // Four listings at $25 each need more than the $100 start, so Alice gets $200.
            test.run("/bal add Alice 100");
            for (String item : List.of("wheat", "cod", "salmon")) {
                // Each give lands in the hotbar slot the previous listing emptied. The loop lists
                // diamonds, wheat and cod, and the final call lists the salmon.
                list(test, "Alice");
                test.run("give Alice minecraft:" + item);
            }
            list(test, "Alice");
            test.run("use Bob 2 0 0");
            // Four auctions do not fit on one page, and the fourth, the salmon, appears on page 2.
            assertTrue(test.shows("Bob", "1 / 2"));
            test.run("click Bob >");
            assertTrue(test.shows("Bob", "2 / 2") && test.shows("Bob", "item.minecraft.salmon"));
            test.run("click Bob My Bids");
            assertTrue(test.shows("Bob", "No bids yet."));
            test.run("click Bob Auctions");
            // Field 0 is the search text. The four empty commands give the filtered list time to
            // reach the screen.
            test.fill("Bob", 0, "cod");
            for (int i = 0; i < 4; i++) test.run("");
            List<String> found = test.screen("Bob");
            // Only one auction matches "cod", so exactly one Bid button sits in the first row.
            assertEquals(1, found.stream().filter(line -> line.equals("  button [Bid] at 359,48 42x20")).count(), found.toString());
            assertTrue(test.shows("Bob", "item.minecraft.cod") && test.shows("Bob", "1 / 1"));
            test.fill("Bob", 0, "nothing");
            for (int i = 0; i < 4; i++) test.run("");
            assertTrue(test.shows("Bob", "No matching auctions."));
        }
    }

    @Test
    void propertyAuctionHandsTheEstateToTheWinner() {
        try (TestServer test = start()) {
            // A small plot around the players, the terminal outside it.
            propertySale(test, "-1 0 -1 1 3 1");
            // "1 eligible" counts the one estate Bob bought.
            assertTrue(test.shows("Bob", "plot") && test.shows("Bob", "1 eligible"));
            test.run("click Bob Create listing");
            assertTrue(test.shows("Bob", "Listed property plot for $1"));
            test.run("join Carol");
            test.run("/bal add Carol 100");
            // Carol's $30 bid becomes the final price, which leaves her $70.
            bid(test, "Carol", "30");
            test.run("/finishauction");
            test.run("click Carol Inbox");
            assertTrue(test.shows("Carol", "Property: plot") && test.shows("Carol", "Purchased property"));
            test.run("click Carol Claim Property");
            assertTrue(test.shows("Carol", "Claimed property plot"));
            test.run("close Carol");
            // The region is Carol's now: she may build in it, Bob no longer.
            test.run("place Carol minecraft:coal_ore 1 2 1");
            test.run("break Bob 1 2 1");
            // Once the region belongs to Carol, region protection refuses Bob's break.
            assertEquals("Hey! Sorry, but you can't break that block here.", test.messages("Bob").getLast());
            test.run("break Carol 1 2 1");
            // Carol's earlier break removed the block, so a second break finds nothing.
            assertEquals(List.of("There is no block at 1 2 1"), test.console("break Carol 1 2 1"));
            assertEquals(List.of("The balance of Carol is $70"), test.console("/bal show Carol"));
        }
    }

    @Test
    void auctionEndedForAnInvalidPropertyShowsItsPaymentAsNotCharged() {
        try (TestServer test = start()) {
            // This plot spans −5 to 5 on every axis, so it contains the terminal at 2 0 0.
            propertySale(test, "-5 -5 -5 5 5 5");
            test.run("click Bob Create listing");
            // The region goes away under the auction: its escrow is no longer valid.
            test.run("/rg remove plot");
            // Finishing by id needs the auction's id, which is read from the service's active list
            // on the server thread.
            assertTrue(test.console("/finishauction " + test.call(() -> new AuctionHouseService(test.server()).active().getFirst().id()))
                    .getFirst().endsWith("Status: FAILED_INVALID_ASSET"));
            test.run("click Bob Inbox");
            test.run("click Bob History");
            // An auction that failed this way has no winner in its History entry.
            assertTrue(test.shows("Bob", "Invalid asset") && test.shows("Bob", "No winner"));
            // No one was charged, and the results say so in the screen's own words.
            assertTrue(test.shows("Bob", "Not charged •"), test.screen("Bob").toString());
        }
    }

    @Test
    void adminFinishesAuctionsAndAnUnbidOneReturnsItsItem() {
        try (TestServer test = start()) {
            test.run("Bob /finishauction");
            // Bob is not an operator, so the command is unknown to him. The second chat line
            // carries that error.
            assertEquals("Unknown or incomplete command, see below for error", test.messages("Bob").get(1));
            assertEquals(List.of("There are no active auctions."), test.console("/finishauction"));
            list(test, "Alice");
            UUID id = test.call(() -> new AuctionHouseService(test.server()).active().getFirst().id());
            // Finished without any bids, the auction fails and its item goes back to the seller's
            // inbox.
            assertEquals(List.of("Finished auction " + id + ". Status: FAILED_NO_BIDS"), test.console("/finishauction " + id));
            // The same auction can only be finished once.
            assertEquals(List.of("Only active auctions can be finished."), test.console("/finishauction " + id));
            test.run("use Alice 2 0 0");
            test.run("click Alice Inbox");
            assertTrue(test.shows("Alice", "Returned: no bids"));
            test.run("click Alice History");
            assertTrue(test.shows("Alice", "No bids") && test.shows("Alice", "No payment •"));
        }
    }

    @Test
    void auctionsPastTheirDeadlineSettleOnStartAndClaimsStayClaimed() throws IOException {
        try (TestServer test = start()) {
            list(test, "Alice");
            // Closing the first server saves the auction with Bob's $10 bid to the world data.
            bid(test, "Bob", "10");
        }
        // The server was down when the auction's time ran out.
        Path file = dir.resolve("world/data/kuronomics_auctions.dat");
        // 64L << 20 limits the read to 64 MiB (67,108,864 bytes) of NBT.
        CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.create(64L << 20));
        for (Tag auction : root.getCompound("data").getList("auctions", Tag.TAG_COMPOUND)) {
            ((CompoundTag) auction).putLong("deadline", ((CompoundTag) auction).getLong("createdAt") + 1);
        }
        NbtIo.writeCompressed(root, file);
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Bob");
            // The new server settled the overdue auction on start, so Bob has already paid his
            // $10.
            assertEquals(List.of("The balance of Bob is $90"), test.console("/bal show Bob"));
            test.run("use Bob 2 0 0");
            test.run("click Bob Inbox");
            test.run("click Bob Claim");
            assertTrue(test.shows("Bob", "Claimed 5x"));
            // The restart shows that the claim was saved: the inbox is empty and the diamonds stay
            // in Bob's inventory.
            test.restart();
            test.run("join Bob");
            test.run("use Bob 2 0 0");
            test.run("click Bob Inbox");
            assertTrue(test.shows("Bob", "No assets ready to claim."));
            assertFalse(test.screen("Bob").stream().anyMatch(line -> line.startsWith("  button [Claim] at ")));
            assertEquals(List.of("Bob's inventory (holding slot 0):", "  0: 5 minecraft:diamond [item.minecraft.diamond]"), test.console("inv Bob"));
        }
    }
}
