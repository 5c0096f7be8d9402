/*
 * Drives a test server through commands, clicks and field fills to check the /market marketplace
 * end to end. Each test calls start, which edits the economy config so the market is open at every
 * hour and reloads it. start then joins Alice as operator with five diamonds and Bob with $100.
 * The helpers sell, buyView and inventory wrap the click sequences and the console inventory dump
 * that the tests repeat. configure can be called again mid-test to change a rule. Every TestServer
 * is opened in try-with-resources, so it is closed when its test ends.
 */
package de.norvovex.kuronomics.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.block.MachineBlockEntity;
import de.norvovex.kuronomics.economy.data.EconomyLedger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The global marketplace (/market): listing, buying, managing listings, browsing, its rules and admin commands. */
class MarketplaceTest {
    /**
     * Translation key the console inventory dump prints after a diamond's id, used to build
     * expected inventory lines.
     */
    private static final String DIAMOND = "item.minecraft.diamond";

    /**
     * JUnit supplies a fresh directory per test, and TestServer.start and configure both resolve
     * the server's files under it, so tests share no saved state.
     */
    @TempDir
    Path dir;

    /** A server whose marketplace is open all day, with Alice (5 diamonds in hotbar slot 0) and Bob ($100). */
    private TestServer start() {
        TestServer test = TestServer.start(dir);
        // Opening and closing hour 0 gives the window the screen renders as 00:00–00:00, which the
        // market treats as open all day; UTC keeps the shown hours independent of the host's zone.
        configure(test, "openingHour = 0", "closingHour = 0", "timeZone = \"UTC\"");
        test.run("join Alice op");
        test.run("join Bob");
        test.run("/bal add Bob 100");
        // Given into an empty inventory, the diamonds land in hotbar slot 0, the stack that sell
        // lists.
        test.run("give Alice minecraft:diamond 5");
        return test;
    }

    /** Sets these lines of the [marketplace] settings (replacing the line with the same key) and reloads them with /market reload. */
    private void configure(TestServer test, String... settings) {
        // The path is resolved under the temp dir, so the server must already have written its
        // default config there before this runs.
        Path file = dir.resolve("config/economy/economy_config.toml");
        try {
            String text = Files.readString(file);
            // The key is the text before the first space, e.g. "openingHour" from "openingHour =
            // 0". The multiline anchors replace the first whole line that starts with that key,
            // and quoteReplacement keeps characters such as $ or a backslash in the value literal.
            // A key absent from the file leaves the text unchanged without any error.
            for (String setting : settings) text = text.replaceFirst("(?m)^" + setting.split(" ")[0] + " = .*$", java.util.regex.Matcher.quoteReplacement(setting));
            Files.writeString(file, text);
        } catch (IOException failure) {
            // Wrapped unchecked so the helpers and tests need not declare IOException.
            throw new UncheckedIOException(failure);
        }
        // Checking the reply makes a failed reload stop the test here rather than leave the old
        // rules in force.
        assertEquals(List.of("Marketplace settings reloaded."), test.console("/market reload"));
    }

    /** The seller opens the marketplace and lists the stack in hotbar slot 0 at that unit price. */
    private static void sell(TestServer test, String seller, String price) {
        test.run(seller + " /market");
        // Create switches to the listing form; slot 28 of that screen picks the hotbar stack, and
        // field 0 is the unit price.
        test.run("click " + seller + " Create");
        test.run("slot " + seller + " 28");
        test.fill(seller, 0, price);
        test.run("click " + seller + " Create Listing");
    }

    /** Right-clicks the Buy button of the catalog's first row: the purchase page with a quantity. */
    private static void buyView(TestServer test, String name) { test.clickAt(name, 316, 71, 1); }

    /**
     * Joins the console's reply lines so a whole inventory can be compared as one string.
     */
    private static String inventory(TestServer test, String name) { return String.join("\n", test.console("inv " + name)); }

    @Test
    void listingMovesTheStackIntoTheCatalogAndOutlivesARestart() {
        try (TestServer test = start()) {
            test.run("Alice /market");
            assertTrue(test.screen("Alice").containsAll(List.of("  button [Catalog] at 68,14 65x20", "  button [My Listings] at 138,14 80x20", "  button [Create] at 223,14 65x20")));
            assertTrue(test.shows("Alice", "No matching listings") && test.shows("Alice", "Open · 00:00–00:00 UTC"));
            test.run("click Alice Create");
            // The Create Listing button stays inactive until a stack is picked.
            assertTrue(test.screen("Alice").contains("  button [Create Listing] at 314,104 98x20 inactive") && test.shows("Alice", "Select an inventory stack"));
            test.run("slot Alice 28");
            test.fill("Alice", 0, "2.50");
            test.run("click Alice Create Listing");
            // Prices print with a comma decimal, so the 2.50 entered shows as $2,50; the whole
            // stack of 5 becomes the stock.
            assertTrue(test.shows("Alice", "Listing created.") && test.shows("Alice", "Listings: 1 / 10") && test.shows("Alice", "$2,50 · Stock: 5"));
            assertEquals("Alice's inventory (holding slot 0):\n  (empty)", inventory(test, "Alice"));
            // The restart drops connected players, so Bob has to join again; the listing and his
            // $100 both come back from saved data.
            test.restart();
            test.run("join Bob");
            test.run("Bob /market");
            assertTrue(test.screen("Bob").contains("  button [Buy] at 348,69 56x20"));
            assertTrue(test.shows("Bob", "$2,50 · Stock: 5") && test.shows("Bob", "[P] Alice") && test.shows("Bob", "$100"));
        }
    }

    @Test
    void buyersPayTheListedPriceAndTheSellerIsPaidAfterTaxAtPayday() {
        try (TestServer test = start()) {
            sell(test, "Alice", "2.50");
            test.run("Bob /market");
            test.run("click Bob Buy");
            // One click buys one unit: stock 5 becomes 4, and Bob's $100 becomes $97,50.
            assertTrue(test.shows("Bob", "Purchase complete.") && test.shows("Bob", "$2,50 · Stock: 4") && test.shows("Bob", "$97,50"));
            buyView(test, "Bob");
            // Field 0 of the purchase page is the quantity; the shown total is quantity times unit
            // price.
            test.fill("Bob", 0, "3");
            assertTrue(test.shows("Bob", "Unit price: $2,50") && test.shows("Bob", "3 × $2,50 = $7,50"));
            test.run("click Bob Confirm Purchase");
            assertTrue(test.shows("Bob", "Purchase complete."));
            // Four diamonds in all, one plus three, and $100 − $2,50 − $7,50 leaves $90.
            assertEquals("Bob's inventory (holding slot 0):\n  0: 4 minecraft:diamond [" + DIAMOND + "]", inventory(test, "Bob"));
            assertEquals(List.of("The balance of Bob is $90"), test.console("/bal show Bob"));
            // Alice's share comes with her PayDay, less the 3% sales tax of each sale ($0,08 and $0,23).
            test.run("/payday now Alice");
            // Runs empty steps, at most twenty, until the PayDay summary line arrives; the
            // assertion below prints every message if it never does.
            for (int i = 0; i < 20 && !test.messages("Alice").contains("+ Marketplace sales: $9,69"); i++) test.run("");
            assertTrue(test.messages("Alice").containsAll(List.of("Marketplace sales (gross): $10", "Marketplace Sale sales tax withheld: $0,31",
                    "+ Marketplace sales: $9,69")), test.messages("Alice").toString());
        }
    }

    @Test
    void sellerChangesThePriceRestocksWithdrawsAndRemovesTheListing() {
        try (TestServer test = start()) {
            sell(test, "Alice", "2.50");
            // Three more diamonds in slot 0 give the Restock below something to deposit.
            test.run("give Alice minecraft:diamond 3");
            test.run("click Alice Edit");
            assertTrue(test.screen("Alice").containsAll(List.of("  edit box [$2,50] at 260,90 145x18", "  button [Change Price] at 260,114 145x20", "  button [Remove Listing] at 302,142 103x20")));
            // Field 0 is the price box; field 1 is the quantity used by both Restock and Withdraw.
            test.fill("Alice", 0, "3");
            test.run("click Alice Change Price");
            assertTrue(test.shows("Alice", "Price updated."));
            test.fill("Alice", 1, "3");
            test.run("click Alice Restock");
            // 5 listed plus 3 deposited is 8; withdrawing 2 leaves 6 in the listing and 2 in slot
            // 0.
            assertTrue(test.shows("Alice", "Stock deposited.") && test.shows("Alice", "Stock: 8"));
            test.fill("Alice", 1, "2");
            test.run("click Alice Withdraw");
            assertTrue(test.shows("Alice", "Stock withdrawn.") && test.shows("Alice", "Stock: 6"));
            assertEquals("Alice's inventory (holding slot 0):\n  0: 2 minecraft:diamond [" + DIAMOND + "]", inventory(test, "Alice"));
            test.run("Bob /market");
            assertTrue(test.shows("Bob", "$3 · Stock: 6"));
            // The first click only asks for confirmation; the second removes the listing and
            // returns its 6 in stock to slot 0, giving 8 diamonds.
            test.run("click Alice Remove Listing");
            assertTrue(test.shows("Alice", "Remove this listing?"));
            test.run("click Alice Remove Listing");
            assertTrue(test.shows("Alice", "Listing removed.") && test.shows("Alice", "Listings: 0 / 10"));
            assertEquals("Alice's inventory (holding slot 0):\n  0: 8 minecraft:diamond [" + DIAMOND + "]", inventory(test, "Alice"));
        }
    }

    @Test
    void catalogPagesSearchesAndFiltersBySellerKind() {
        try (TestServer test = start()) {
            // Each round lists what is in slot 0, then gives the next item, which lands in the
            // freed slot. With the final sell this makes five listings: diamond, wheat, cod,
            // salmon, beetroot.
            for (String item : List.of("wheat", "cod", "salmon", "beetroot")) {
                sell(test, "Alice", "1");
                test.run("give Alice minecraft:" + item);
            }
            sell(test, "Alice", "1");
            test.run("Bob /market");
            // Four active Buy rows fit on a page, so five listings need two pages.
            assertEquals(4, test.screen("Bob").stream().filter(line -> line.startsWith("  button [Buy] at ") && !line.endsWith(" inactive")).count());
            assertTrue(test.shows("Bob", "1 / 2"));
            test.run("click Bob >");
            assertTrue(test.shows("Bob", "2 / 2"));
            test.fill("Bob", 0, "salmon");
            // A few empty steps let the typed search take effect before the screen is read.
            for (int i = 0; i < 4; i++) test.run("");
            assertEquals(1, test.screen("Bob").stream().filter(line -> line.equals("  button [Buy] at 348,69 56x20")).count());
            assertTrue(test.shows("Bob", "item.minecraft.salmon") && test.shows("Bob", "1 / 1"));
            // Alice is a private seller, so the companies filter hides her only matching listing.
            test.run("click Bob Companies");
            assertTrue(test.shows("Bob", "No matching listings"));
            test.run("click Bob Players");
            assertTrue(test.shows("Bob", "item.minecraft.salmon"));
        }
    }

    @Test
    void listingsAndPurchasesFollowTheMarketplaceRules() {
        try (TestServer test = start()) {
            sell(test, "Alice", "2.50");
            test.run("click Alice Catalog");
            // Her own listing: she cannot buy it.
            assertTrue(test.screen("Alice").contains("  button [Buy] at 348,69 56x20 inactive"));
            test.run("join Carol");
            test.run("Carol /market");
            // Carol joined with no money, so even one unit at $2,50 is refused.
            test.run("click Carol Buy");
            assertTrue(test.shows("Carol", "Not enough money."));
            test.run("Bob /market");
            buyView(test, "Bob");
            // Six exceeds the stock of five.
            test.fill("Bob", 0, "6");
            test.run("click Bob Confirm Purchase");
            assertTrue(test.shows("Bob", "Choose a quantity between 1 and the available stock."));
            // The stack chosen for a listing must still be the same when it is listed.
            test.run("give Alice minecraft:wheat");
            test.run("Alice /market");
            test.run("click Alice Create");
            test.run("slot Alice 28");
            // The second wheat stacks onto the picked one, so the stack no longer matches the
            // selection.
            test.run("give Alice minecraft:wheat");
            test.fill("Alice", 0, "1");
            test.run("click Alice Create Listing");
            assertTrue(test.shows("Alice", "The selected stack changed. Select it again."));
            // A private seller's listings are limited.
            configure(test, "maxPrivateListings = 1");
            // Alice already has the diamond listing, which meets the limit of one; slot 0 still
            // holds the wheat.
            sell(test, "Alice", "1");
            assertTrue(test.shows("Alice", "This seller has reached its listing limit."));
            // Outside the opening hours nothing can be bought.
            int hour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
            configure(test, "openingHour = " + (hour + 2) % 24, "closingHour = " + (hour + 3) % 24);
            test.run("Bob /market");
            assertTrue(test.screen("Bob").contains("  button [Buy] at 348,69 56x20 inactive"));
            assertTrue(test.shows("Bob", String.format("Marketplace Closed · %02d:00–%02d:00 UTC", (hour + 2) % 24, (hour + 3) % 24)));
        }
    }

    @Test
    void companyListingsSellForTheCompanyAndOnlyClosedCompaniesStockIsRecovered() {
        try (TestServer test = start()) {
            // found makes Alice the owner of the company Acme.
            test.found("Alice", "Acme");
            test.run("Alice /market");
            test.run("click Alice Create");
            // Clicking the seller button switches the seller from her own account to the company.
            test.run("click Alice Seller: Personal Account");
            test.run("slot Alice 28");
            test.fill("Alice", 0, "2.50");
            test.run("click Alice Create Listing");
            // The company's limit grows with its employees: 10 plus 5 for its one member.
            assertTrue(test.shows("Alice", "[C] Acme") && test.shows("Alice", "Listings: 1 / 15"));
            test.run("close Alice");
            test.run("Bob /market");
            test.run("click Bob Buy");
            assertTrue(test.shows("Bob", "Purchase complete."));
            test.run("Alice /company balance");
            // The company's net ($2,50 less 3%) is an open payment for its PayDay.
            assertTrue(test.messages("Alice").getLast().contains("Open Payments: $2,42"), test.messages("Alice").getLast());
            // Stock of an active company is not for an admin to take.
            UUID listing = test.call(() -> EconomyLedger.get(test.server()).market().listings().keySet().iterator().next());
            test.run("Alice /market recover " + listing);
            assertEquals("Only admins may recover stock from a closed company.", test.messages("Alice").getLast());
            // The admin branches are not there for a player without permission.
            test.run("Bob /market reload");
            test.run("Bob /market recover " + listing);
            assertEquals(List.of("Incorrect argument for command", "Incorrect argument for command"),
                    test.messages("Bob").stream().filter(line -> line.startsWith("Incorrect")).toList());
        }
    }

    @Test
    void companyShopIsAssignedToTheCompanyChosenInTheAssignView() {
        try (TestServer test = start()) {
            // Funds Alice so she can found two companies.
            test.run("/bal add Alice 20000");
            test.run("Alice /company found Acme confirm");
            test.run("Alice /company found Beta confirm");
            // With two companies to choose from, placing the shop asks which one it is for.
            test.run("place Alice kuronomics:company_shop 2 0 0");
            assertEquals(List.of("Alice's screen: Assign Company Shop (MarketScreen)", "  button [Acme] at 142,107 196x20", "  button [Assign Shop] at 142,137 196x20",
                    "  text \"Company Shop\" at 204,85"), test.screen("Alice"));
            test.run("click Alice Acme");
            test.run("click Alice Assign Shop");
            assertEquals("Alice's screen: Company Shop (MachineScreen)", test.screen("Alice").getFirst());
            // Reads which company the block entity placed at 2 0 0 now holds.
            assertEquals("Beta", test.call(() -> ((MachineBlockEntity) test.player("Alice").level().getBlockEntity(new BlockPos(2, 0, 0))).company().name()));
        }
    }
}
