/*
 * Shop tests on a server set up by shop(): Alice places a shop block at SHOP and stocks it with 5
 * diamonds at $30. Bob then acts through the "use" and "slot" console commands. The checks cover
 * his messages and balances, the screen text, and slot 0 of the block entity, read by stock(). The
 * crash test does not buy through the screen; it writes a prepared trade straight into
 * PlayerShopTransactionStore and saves, then checks that Bob's rejoins complete it exactly once.
 */
package de.norvovex.kuronomics.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.block.MachineBlockEntity;
import de.norvovex.kuronomics.block.MachineKind;
import de.norvovex.kuronomics.economy.data.PlayerShopTransactionStore;
import de.norvovex.kuronomics.item.Prices;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Buying from a player's shop with the account balance, and finishing a purchase a crash interrupted. */
class ShopPurchaseTest {
    /**
     * This position has to match the "2 0 0" in the commands, because stock() reads the block
     * entity here.
     */
    private static final BlockPos SHOP = new BlockPos(2, 0, 0);
    @TempDir
    Path dir;

    @Test
    void purchaseDebitsTheBuyerAndPaysTheOwnerAtHisNextPayday() {
        try (TestServer test = shop()) {
            test.run("/bal add Bob 50");
            test.run("use Bob 2 0 0");
            // Two clicks on the stock slot: the first spends $30 of Bob's $50, and the second
            // meets a $20 balance and is refused.
            test.run("slot Bob 0");
            test.run("slot Bob 0");
            assertEquals(List.of("You received a payment of $50 from the bank.", "You bought item.minecraft.diamond for $30!", "Not enough money!"), test.messages("Bob"));
            // The screen shows the stock down to 4, a diamond in slot 45 and Bob's remaining $20.
            assertTrue(test.console("screen Bob").containsAll(List.of("  slot 0: 4 item.minecraft.diamond at 159,78", "  slot 45: 1 item.minecraft.diamond at 160,194", "  text \"$20\" at 158,122")));
            // The sale waits in Alice's payday income; the fixed payments of the default config add $20.
            assertEquals(List.of("The balance of Alice is $0"), test.console("/bal show Alice"));
            test.run("Alice /payday now");
            // The $30 sale plus the fixed $20 makes $50.
            test.waitFor("Alice", "New balance: $50");
            assertTrue(test.messages("Alice").contains("+ Shop Sales: $30"), test.messages("Alice").toString());
        }
    }

    @Test
    void purchaseWithNoRoomForTheItemIsRefusedBeforeAnyMoneyMoves() {
        try (TestServer test = shop()) {
            test.run("/bal add Bob 50");
            // 36 × 64 coins fill a player's 36 main inventory slots, so the diamond has nowhere to
            // go.
            test.run("give Bob kuronomics:dollar_coin " + 36 * 64);
            test.run("use Bob 2 0 0");
            test.run("slot Bob 0");
            assertEquals("Not enough inventory space!", test.messages("Bob").getLast());
            assertEquals(List.of("The balance of Bob is $50"), test.console("/bal show Bob"));
            // The stock is still all 5 diamonds, so nothing moved.
            assertEquals(5, stock(test).getCount());
        }
    }

    @Test
    void purchaseLeftPendingByACrashIsFinishedOnceWhenTheBuyerJoinsAgain() {
        try (TestServer test = shop()) {
            test.run("/bal add Bob 50");
            // The UUIDs are read while both players are online.
            UUID alice = test.player("Alice").getUUID(), bob = test.player("Bob").getUUID();
            // Bob is offline while the trade is written, so his next join is what finishes it.
            test.run("leave Bob");
            // What the shop stores and saves before it takes stock, money or delivers.
            test.call(() -> {
                ItemStack bought = Prices.clear(stock(test).copyWithCount(1));
                // 3000 is the $30 price in cents. The last three flags are false, so no step has
                // been applied yet.
                PlayerShopTransactionStore.get(test.server()).prepare(new PlayerShopTransactionStore.Trade(UUID.randomUUID(), "pending", bob, alice,
                        "minecraft:overworld", SHOP.asLong(), MachineKind.SHOP, 0, stock(test).copyWithCount(1), bought, 3000, false, false, false));
                FinancialPersistence.save(test.server());
                return null;
            });
            // The second round shows that rejoining delivers nothing more: still one diamond, $20
            // and a stock of 4.
            for (int i = 0; i < 2; i++) {
                test.run("join Bob");
                assertEquals(List.of("Bob's inventory (holding slot 0):", "  0: 1 minecraft:diamond [item.minecraft.diamond]"), test.console("inv Bob"));
                assertEquals(List.of("The balance of Bob is $20"), test.console("/bal show Bob"));
                assertEquals(4, stock(test).getCount());
                test.run("leave Bob");
            }
        }
    }

    /** Alice (operator) runs a shop at 2 0 0 selling 5 diamonds at $30 each; Bob is online. */
    private TestServer shop() {
        TestServer test = TestServer.start(dir);
        test.run("join Alice op");
        test.run("join Bob");
        test.run("place Alice kuronomics:shop_block 2 0 0");
        test.run("give Alice minecraft:diamond 5");
        // $30 becomes the 3000-cent price the pending trade records.
        test.run("Alice /price 30");
        test.run("use Alice 2 0 0");
        // A shift-click on slot 45 of the open shop screen moves Alice's 5 diamonds into the
        // stock.
        test.run("slot Alice 45 shift");
        test.run("close Alice");
        return test;
    }

    private static ItemStack stock(TestServer test) {
        // The item is copied, so the test holds a snapshot of slot 0 and not the block entity's
        // live stack.
        return test.call(() -> ((MachineBlockEntity) test.server().overworld().getBlockEntity(SHOP)).getItem(0).copy());
    }
}
