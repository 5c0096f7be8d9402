/*
 * Exercises admin server shops through /svshop console commands, the in-game editor screen and the
 * server shop terminal block. start creates the shop Tools, with Alice as operator holding one
 * diamond and Bob with $500. offer builds an offer through the editor, and bind places a terminal
 * at 2 0 0 and binds it to Tools. Most tests therefore call start, offer and bind before Bob uses
 * the terminal. The local shows checks drawn text only, while tests also read buttons, console
 * replies and chat. Restarts check that shops, offers and bindings persist.
 */
package de.norvovex.kuronomics.servershop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.menu.ServerShopTerminalMenu;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server shops: the /svshop commands, the editor, the terminal's binding, trades and rotation. */
class ServerShopTest {
    /**
     * Translation key of the diamond, found in trade messages and inventory lines.
     */
    private static final String DIAMOND = "item.minecraft.diamond";

    @TempDir
    Path dir;

    /** A server with the operator Alice (holding a diamond), Bob with $500 and the shop "Tools". */
    private TestServer start() {
        TestServer test = TestServer.start(dir);
        test.run("join Alice op");
        test.run("join Bob");
        test.run("/bal add Bob 500");
        // Each test starts with exactly this one empty shop.
        test.run("/svshop create Tools");
        test.run("give Alice minecraft:diamond");
        return test;
    }

    /** Through the editor, Alice adds the diamond in her hotbar slot 0 as the shop's offer number index, presses these buttons and saves. */
    private static void offer(TestServer test, int index, String buy, String sell, String... buttons) {
        test.run("Alice /svshop edit Tools");
        // Offer slots sit in two columns 161 apart and rows 64 apart: index 0 at 20,40, index 1 at
        // 181,40 and index 2 at 20,104.
        test.clickAt("Alice", 20 + index % 2 * 161, 40 + index / 2 * 64, 0);
        // Shift-clicking slot 28 puts the hotbar diamond into the chosen offer; later calls use
        // the same diamond again.
        test.run("slot Alice 28 shift");
        // Field 1 is the buy price and field 2 the sell price; field 0, the quantity, keeps its
        // default of 1.
        test.fill("Alice", 1, buy);
        test.fill("Alice", 2, sell);
        // Buttons such as Mode or Stock are pressed after the prices are filled and before Save.
        for (String button : buttons) test.run("click Alice " + button);
        test.run("click Alice Save");
        test.run("click Alice Done");
    }

    /** Alice places a terminal at 2 0 0 and binds it to the (only) shop in its admin panel (an overlay at this screen width). */
    private static void bind(TestServer test) {
        test.run("place Alice kuronomics:server_shop_terminal 2 0 0");
        test.run("use Alice 2 0 0");
        // Bind... opens the admin panel; Bind there links the terminal to Tools, the only shop.
        test.run("click Alice Bind...");
        test.run("click Alice Bind");
        test.run("close Alice");
    }

    /** Whether the player's screen draws a text starting with these words (unlike TestServer.shows, not an item's name). */
    private static boolean shows(TestServer test, String name, String text) {
        // Matches the start of a text line, so a prefix such as "$3" also matches a longer price.
        return test.screen(name).stream().anyMatch(line -> line.startsWith("  text \"" + text));
    }

    @Test
    void adminCommandsCreateListDescribeAndDeleteShops() {
        try (TestServer test = start()) {
            test.run("Bob /svshop create Mine");
            // The command is rejected for Bob, who is not an operator.
            assertEquals("Unknown or incomplete command, see below for error", test.messages("Bob").get(1));
            assertEquals(List.of("Server shop 'Iron Works' created."), test.console("/svshop create \"Iron Works\""));
            // Names clash regardless of case: tools matches Tools.
            assertEquals(List.of("A server shop named 'tools' already exists."), test.console("/svshop create tools"));
            // Iron Works is listed before Tools although it was created later.
            assertEquals(List.of("Server shops (2):", "Iron Works - Player buys, 0 offers", "Tools - Player buys, 0 offers"),
                    test.console("/svshop list"));
            assertEquals(List.of("Server shop: Tools", "Mode: Player buys | Offers: 0 (0 permanent, 0 rotating)", "Stock: 0 shared, 0 infinite",
                    "Rotation: Disabled"), test.console("/svshop info Tools"));
            assertEquals(List.of("Server shop 'Iron Works' deleted."), test.console("/svshop delete \"Iron Works\""));
            assertEquals(List.of("That server shop does not exist."), test.console("/svshop info \"Iron Works\""));
            // The deletion persists across the restart; players must join again afterwards.
            test.restart();
            assertEquals(List.of("Server shops (1):", "Tools - Player buys, 0 offers"), test.console("/svshop list"));
            // A terminal bound to a deleted shop is not set up any more.
            test.run("join Alice op");
            test.run("join Bob");
            bind(test);
            test.run("/svshop delete Tools");
            test.run("use Bob 2 0 0");
            // Using a terminal whose shop is gone gives the same message as an unbound one.
            assertEquals("No server shop setup", test.messages("Bob").getLast());
            assertEquals(List.of("No server shops have been created."), test.console("/svshop list"));
        }
    }

    @Test
    void editorSavesAnOfferThatOutlivesARestart() {
        try (TestServer test = start()) {
            test.run("Alice /svshop edit Tools");
            assertTrue(shows(test, "Alice", "Click an empty slot to add an item"));
            test.clickAt("Alice", 20, 40, 0);
            test.run("slot Alice 28 shift");
            test.fill("Alice", 1, "12.50");
            List<String> editor = test.screen("Alice");
            // Field 1 is focused because it was filled last; the quantity shows its default of 1.
            assertTrue(editor.containsAll(List.of("  edit box [1] at 167,53 49x18", "  edit box [12.50] at 245,53 55x18 focused", "  slot 0: 1 " + DIAMOND + " at 118,57")), editor.toString());
            assertTrue(shows(test, "Alice", "Mode: PLAYER BUYS") && shows(test, "Alice", "Offer 1 / 1"));
            test.run("click Alice Save");
            // After saving, the editor returns to the grid, where the saved slot has an Edit
            // button.
            assertTrue(test.screen("Alice").contains("  button [Edit] at 88,79 70x18"));
            assertTrue(shows(test, "Alice", "x1 · Infinite") && shows(test, "Alice", "$12,50") && shows(test, "Alice", "Saved Tools"));
            test.run("click Alice Done");
            assertEquals(List.of("Alice has no screen open"), test.screen("Alice"));
            test.restart();
            // The second info line counts offers; the saved one is permanent.
            assertEquals("Mode: Player buys | Offers: 1 (1 permanent, 0 rotating)", test.console("/svshop info Tools").get(1));
        }
    }

    @Test
    void editorCyclesSettingsValidatesFieldsAndGuardsAgainstStaleSessions() {
        try (TestServer test = start()) {
            offer(test, 0, "5", "2");
            test.run("Alice /svshop edit Tools");
            test.run("click Alice Edit");
            test.run("click Alice Mode");
            test.run("click Alice Stock");
            // One Mode click turns PLAYER BUYS into PLAYER SELLS, and one Stock click sets the
            // stock to SHARED.
            assertTrue(shows(test, "Alice", "Mode: PLAYER SELLS") && shows(test, "Alice", "Stock: SHARED"));
            // Back drops the unsaved changes.
            test.run("click Alice Back");
            test.run("click Alice Edit");
            assertTrue(shows(test, "Alice", "Mode: PLAYER BUYS"));
            // A field that does not parse sends nothing and says why.
            test.fill("Alice", 0, "0");
            test.run("click Alice Save");
            assertTrue(shows(test, "Alice", "Quantity must be a positive whole number."));
            // A second operator's save makes Alice's session stale.
            test.run("join Carol op");
            test.run("Carol /svshop edit Tools");
            test.run("click Carol Edit");
            test.run("click Carol Mode");
            // Carol saves after one Mode click, so the stored offer becomes Player sells.
            test.run("click Carol Save");
            test.fill("Alice", 0, "2");
            // Alice's session was opened before Carol's save, so even a valid quantity is refused.
            test.run("click Alice Save");
            assertTrue(shows(test, "Alice", "This server shop was changed by another editor"));
            assertEquals("Mode: Player sells | Offers: 1 (1 permanent, 0 rotating)", test.console("/svshop info Tools").get(1));
            // Remove deletes the offer at once.
            test.run("click Carol Edit");
            test.run("click Carol Remove");
            assertEquals("Mode: Player sells | Offers: 0 (0 permanent, 0 rotating)", test.console("/svshop info Tools").get(1));
        }
    }

    @Test
    void operatorsBindTerminalsThatPlayersThenUse() {
        try (TestServer test = start()) {
            offer(test, 0, "12.50", "10");
            test.run("place Alice kuronomics:server_shop_terminal 2 0 0");
            // An unbound terminal sends Bob a message and opens nothing for him.
            test.run("use Bob 2 0 0");
            assertEquals("No server shop setup", test.messages("Bob").getLast());
            test.run("use Alice 2 0 0");
            // Operators get the shop screen with a Bind... button instead.
            assertTrue(test.screen("Alice").contains("  button [Bind...] at 345,14 53x20") && shows(test, "Alice", "No server shop setup"));
            test.run("click Alice Bind...");
            assertTrue(test.screen("Alice").containsAll(List.of("  button [Bind] at 184,101 53x20", "  button [Unbind] at 243,101 53x20", "  button [Close] at 345,14 53x20")));
            assertTrue(shows(test, "Alice", "Shop Edit") && shows(test, "Alice", "Tools"));
            test.run("click Alice Bind");
            assertTrue(shows(test, "Alice", "Terminal bound to Tools"));
            test.run("close Alice");
            // The binding is kept with the block.
            test.restart();
            test.run("join Alice op");
            test.run("join Bob");
            test.run("use Bob 2 0 0");
            List<String> shop = test.screen("Bob");
            assertTrue(shop.contains("  button [Buy] at 88,79 62x18") && shows(test, "Bob", "Tools") && shows(test, "Bob", "x1 • Infinite"), shop.toString());
            // Bob sees no admin controls.
            assertTrue(shop.stream().noneMatch(line -> line.contains("Bind") || line.contains("Shop Edit")), shop.toString());
            test.run("close Bob");
            test.run("use Alice 2 0 0");
            test.run("click Alice Bind...");
            test.run("click Alice Unbind");
            assertTrue(shows(test, "Alice", "Terminal unbound"));
            test.run("use Bob 2 0 0");
            assertEquals("No server shop setup", test.messages("Bob").getLast());
        }
    }

    @Test
    void playersBuyFromAndSellToTheShop() {
        try (TestServer test = start()) {
            // Two Mode clicks leave the offer in a mode that shows both Buy and Sell.
            offer(test, 0, "12.50", "10", "Mode", "Mode");
            bind(test);
            test.run("use Bob 2 0 0");
            // Sell is inactive while Bob has no diamond.
            assertTrue(test.screen("Bob").containsAll(List.of("  button [Buy] at 88,79 62x18", "  button [Sell] at 169,79 62x18 inactive")));
            test.run("click Bob Buy");
            // $500 less $12,50 is $487,50.
            assertTrue(shows(test, "Bob", "Bought 1x " + DIAMOND + " for $12,50") && shows(test, "Bob", "Balance: $487,50"));
            assertEquals(List.of("Bob's inventory (holding slot 0):", "  0: 1 minecraft:diamond [" + DIAMOND + "]"), test.console("inv Bob"));
            test.run("click Bob Sell");
            assertTrue(shows(test, "Bob", "Sold 1x " + DIAMOND + " for $10"));
            assertEquals(List.of("Bob's inventory (holding slot 0):", "  (empty)"), test.console("inv Bob"));
            // Selling the diamond back at $10: $487,50 + $10 = $497,50.
            assertEquals(List.of("The balance of Bob is $497,50"), test.console("/bal show Bob"));
        }
    }

    @Test
    void tradesRespectModeFundsSharedStockAndTheDailySellLimit() throws IOException {
        try (TestServer test = start()) {
            Path config = dir.resolve("config/economy/economy_config.toml");
            // Precondition: the default config holds exactly this line; /reloadec then loads the
            // lowered $10 limit.
            Files.writeString(config, Files.readString(config).replace("dailySellLimit = 16000.0", "dailySellLimit = 10.0"));
            test.run("/reloadec");
            test.run("Alice /svshop edit Tools");
            test.clickAt("Alice", 20, 40, 0);
            test.run("slot Alice 28 shift");
            // Stock set to shared; field 3 is the shared stock count, here 1.
            test.run("click Alice Stock");
            test.fill("Alice", 1, "12.50");
            // Sell price $6, so two sales earn $12.
            test.fill("Alice", 2, "6");
            test.fill("Alice", 3, "1");
            test.run("click Alice Mode");
            test.run("click Alice Mode");
            test.run("click Alice Save");
            test.run("click Alice Done");
            bind(test);
            test.run("join Carol");
            test.run("use Carol 2 0 0");
            // No money and no diamonds: neither direction.
            assertTrue(test.screen("Carol").containsAll(List.of("  button [Buy] at 88,79 62x18 inactive", "  button [Sell] at 169,79 62x18 inactive")) && shows(test, "Carol", "x1 • Stock 1"));
            test.run("use Bob 2 0 0");
            test.run("click Bob Buy");
            // Bob's one purchase took the only shared unit, so stock is 0 and Buy is inactive.
            assertTrue(test.screen("Bob").containsAll(List.of("  button [Buy] at 88,79 62x18 inactive", "  button [Sell] at 169,79 62x18")) && shows(test, "Bob", "x1 • Stock 0"));
            test.run("give Bob minecraft:diamond 2");
            test.run("click Bob Sell");
            // Each sale returns a diamond to the shared stock, hence Stock 2 after two sales.
            test.run("click Bob Sell");
            // The second sale reaches the $10 limit: $12 earned today, one diamond left.
            assertTrue(test.screen("Bob").contains("  button [Sell] at 169,79 62x18 inactive") && shows(test, "Bob", "x1 • Stock 2"));
            assertEquals("  0: 1 minecraft:diamond [" + DIAMOND + "]", test.console("inv Bob").get(1));
            // $500 − $12,50 + $6 + $6 = $499,50.
            assertEquals(List.of("The balance of Bob is $499,50"), test.console("/bal show Bob"));
        }
    }

    @Test
    void rotationShowsPermanentOffersAndOneChosenPoolOfferAndMovesOn() throws InterruptedException {
        try (TestServer test = start()) {
            offer(test, 0, "1", "1");
            offer(test, 1, "2", "2");
            // The two offers so far go into the rotation pool; the third stays permanent.
            test.run("Alice /svshop edit Tools");
            test.run("click Alice Edit");
            test.run("click Alice Pool");
            test.run("click Alice Save");
            test.run("click Alice Done");
            // Added after the pool change, so this offer stays permanent.
            offer(test, 2, "3", "3");
            test.run("Alice /svshop edit Tools");
            test.run("click Alice Edit");
            test.run("click Alice Rotation");
            test.run("click Alice Save");
            // The first rotation is due a second after the save, so by then at the latest.
            long firstDue = System.currentTimeMillis() + 1000;
            test.run("click Alice Done");
            // Three infinite offers: the permanent one and the two in the pool, of which one is
            // active at a time.
            assertEquals(List.of("Server shop: Tools", "Mode: Player buys | Offers: 3 (1 permanent, 2 rotating)", "Stock: 0 shared, 3 infinite",
                    "Rotation: Enabled | 1 active every 1 min"), test.console("/svshop info Tools"));
            bind(test);
            test.run("use Bob 2 0 0");
            // Two active Buy buttons: the permanent offer and one pool offer.
            assertEquals(2, test.screen("Bob").stream().filter(line -> line.startsWith("  button [Buy] at ") && !line.endsWith(" inactive")).count());
            // $3 is the price of the permanent third offer, which is always shown.
            assertTrue(shows(test, "Bob", "$3"));
            // Rotated every second: the deadline the terminal shows moves past the first one.
            Thread.sleep(2500);
            // One step after the sleep lets the server rotate and send the new state to Bob's
            // client.
            test.run("");
            // Reads the rotation deadline from the terminal menu on Bob's client; the cast needs
            // that screen still open.
            long next = test.onClient("Bob", minecraft -> ((ServerShopTerminalMenu) minecraft.player.containerMenu).state.nextRotationAt());
            assertTrue(next > firstDue, next + " vs " + firstDue);
        }
    }
}
