/*
 * Drives checks and vending machines through their menus by slot clicks; clicking one slot and
 * then another moves a stack between them. A check goes from printed blank, to Written Check once
 * /checkdefine sets its amount, to validated Check when the ATM's Confirm debits that amount from
 * the balance. Redeem credits the amount back once. A vending machine's sales paid in notes
 * collect as profit, which the owner takes out as a check item.
 */
package de.norvovex.kuronomics.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Checks validated and redeemed at the ATM, and vending machines paid with notes whose profit is collected as a check. */
class CheckFlowTest {
    @TempDir
    Path dir;

    @Test
    void writtenCheckIsPaidFromTheBalanceAtValidationAndRedeemedOnlyOnce() {
        try (TestServer test = checkPage(1000)) {
            blankCheckInHand(test);
            test.run("Alice /checkdefine 600");
            test.run("slot Alice 39");
            test.run("slot Alice 2");
            test.run("click Alice Confirm");
            assertTrue(test.console("screen Alice").containsAll(List.of("  slot 1: 1 Check ($600) at 348,123", "  text \"$400\" at 266,50")));
            // A copy of the validated check, as a duplicated item would be.
            ItemStack copy = test.call(() -> test.player("Alice").containerMenu.getSlot(1).getItem().copy());
            test.run("slot Alice 1");
            test.run("slot Alice 0");
            test.run("click Alice Redeem");
            assertTrue(test.console("screen Alice").contains("  text \"$1.000\" at 266,50"));
            // Hotbar slot 8 is menu slot 39, from which the next two clicks move the copy into the
            // redeem slot.
            test.call(() -> { test.player("Alice").getInventory().setItem(8, copy); return null; });
            test.run("slot Alice 39");
            test.run("slot Alice 0");
            test.run("click Alice Redeem");
            assertEquals("This check has already been redeemed or is invalid.", test.messages("Alice").getLast());
            assertEquals(List.of("The balance of Alice is $1.000"), test.console("/bal show Alice"));
        }
    }

    @Test
    void validationRefusesUndefinedChecksAndAmountsAboveTheBalance() {
        try (TestServer test = checkPage(100)) {
            blankCheckInHand(test);
            test.run("slot Alice 39");
            test.run("slot Alice 2");
            test.run("click Alice Confirm");
            test.run("slot Alice 2");
            test.run("slot Alice 39");
            test.run("Alice /checkdefine 600");
            test.run("slot Alice 39");
            test.run("slot Alice 2");
            test.run("click Alice Confirm");
            assertEquals(List.of("You received a payment of $100 from the bank.", "Define the check amount first with /checkdefine",
                    "Check amount defined: $600. Complete validation at an ATM.", "Your current balance is insufficient."), test.messages("Alice"));
            assertTrue(test.console("screen Alice").containsAll(List.of("  slot 2: 1 Written Check ($600) at 312,96", "  text \"$100\" at 266,50")));
        }
    }

    @Test
    void vendingMachineTakesNotesGivesChangeAndItsProfitBecomesACheck() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op");
            test.run("join Bob");
            test.run("place Alice kuronomics:vending_machine 2 0 0");
            test.run("give Alice minecraft:diamond 5");
            test.run("Alice /price 30");
            test.run("give Alice minecraft:diamond 1");
            test.run("hold Alice 1");
            test.run("Alice /price 0.5");
            test.run("use Alice 2 0 0");
            test.run("slot Alice 48 shift");
            test.run("slot Alice 49 shift");
            test.run("close Alice");
            test.run("give Bob kuronomics:dollar_10 2");
            test.run("use Bob 2 0 0");
            test.run("slot Bob 0");
            test.run("slot Bob 1");
            test.run("give Bob kuronomics:dollar_50 1");
            test.run("slot Bob 0");
            assertEquals(List.of("Not enough cash", "Cash purchases require a whole-dollar price", "You bought item.minecraft.diamond for $30!"), test.messages("Bob"));
            // The notes are taken smallest first, each rounded up: both $10 notes and the $50 note, with $40 back.
            assertEquals(List.of("Bob's inventory (holding slot 0):", "  0: 4 kuronomics:dollar_10 [$10 Bill]", "  1: 1 minecraft:diamond [item.minecraft.diamond]"),
                    test.console("inv Bob"));
            test.run("close Bob");
            test.run("use Alice 2 0 0");
            test.run("click Alice $");
            test.run("click Alice $");
            assertEquals("This vending machine has not made any money yet!", test.messages("Alice").getLast());
            test.run("close Alice");
            test.run("hold Alice 0");
            test.run("Alice /val");
            assertEquals(List.of("Price set to $30,00", "Price set to $0,50", "This vending machine has not made any money yet!", "$30"), test.messages("Alice"));
        }
    }

    /** Alice, an operator with that many dollars, on an ATM's check page. */
    private TestServer checkPage(int dollars) {
        // The balance is added before the ATM opens, so the bank payment notice is the first
        // player message that the later assertions expect.
        TestServer test = TestServer.start(dir);
        test.run("join Alice op");
        test.run("/bal add Alice " + dollars);
        test.run("place Alice kuronomics:atm_block 2 0 0");
        test.run("use Alice 2 0 0");
        test.run("click Alice Check Management");
        return test;
    }

    /** Prints an empty check and moves it to hotbar slot 8 (menu slot 39), which Alice then holds. */
    private static void blankCheckInHand(TestServer test) {
        test.run("click Alice Print");
        test.run("slot Alice 3 shift");
        test.run("hold Alice 8");
    }
}
