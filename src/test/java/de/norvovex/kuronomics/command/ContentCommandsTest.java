package de.norvovex.kuronomics.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The item shortcuts: /price, /checkdefine and /val on the stack in the main hand. */
class ContentCommandsTest {
    @TempDir
    Path dir;

    @Test
    void priceCommandPricesTheHeldStackAndItsTooltipShowsIt() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("give Alice minecraft:diamond 3");
            // 12.5 becomes 1250 cents (price:1250L) on all three diamonds, shown as "$12,50".
            test.run("Alice /price 12.5");
            assertEquals(List.of("Price set to $12,50"), test.messages("Alice"));
            assertEquals("  0: 3 minecraft:diamond [item.minecraft.diamond] {\"minecraft:custom_data\":{kuronomicsPriceLabel:0b,price:1250L}}",
                    test.console("inv Alice").get(1));
            // Under the mouse in a container screen (the wallet's, its slot 45 is hotbar slot 0), the stack's tooltip shows its price.
            test.run("give Alice kuronomics:wallet");
            // The wallet lands in slot 1; selecting and using it opens its container screen.
            test.run("hold Alice 1");
            test.run("useitem Alice");
            test.run("hover Alice 165 200");
            assertTrue(test.screen("Alice").containsAll(List.of("  tooltip \"item.minecraft.diamond\" at 177,188", "  tooltip \"Price: $12,50\" at 177,198")));
        }
    }

    @Test
    void priceCommandRefusesAnEmptyHandAndBadAmountsAndDropsAnOldPriceLabel() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            // Run with an empty hand, so it gets the first refusal.
            test.run("Alice /price 3");
            test.run("give Alice minecraft:diamond");
            test.run("Alice /price -1");
            // "3x" produces a third message whose text is not pinned. Only the count of three is
            // checked.
            test.run("Alice /price 3x");
            List<String> messages = test.messages("Alice");
            assertEquals(List.of("Hold an item and enter a non-negative price", "Hold an item and enter a non-negative price"), messages.subList(0, 2));
            assertEquals(3, messages.size());
            // Neither bad amount wrote custom data, so the diamond stays unpriced.
            assertEquals("  0: 1 minecraft:diamond [item.minecraft.diamond]", test.console("inv Alice").get(1));
            // The old mod priced a stack by naming it "<name> | $<price>"; a new price takes that label off.
            test.call(() -> {
                var stack = test.player("Alice").getMainHandItem();
                stack.set(DataComponents.CUSTOM_NAME, Component.literal("Gem | $3.00"));
                CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putDouble("price", 3.0));
                return null;
            });
            // 0 is accepted, since only negative amounts are refused.
            test.run("Alice /price 0");
            assertEquals("Price set to $0,00", test.messages("Alice").getLast());
            // The name loses its " | $3.00" part and the price becomes 0L. startsWith leaves
            // anything after price:0L unchecked.
            assertTrue(test.console("inv Alice").get(1).startsWith("  0: 1 minecraft:diamond [Gem] {\"minecraft:custom_data\":{kuronomicsPriceLabel:0b,price:0L}"));
        }
    }

    @Test
    void checkdefineWritesAnAmountOfAtLeast500DollarsOnAnEmptyCheck() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("give Alice minecraft:diamond");
            test.run("give Alice kuronomics:check_item");
            // Held in slot 0, the diamond is no check, so this first try is refused.
            test.run("Alice /checkdefine 600");
            test.run("hold Alice 1");
            test.run("Alice /checkdefine 499.99");
            // 499.99 was below the $500 minimum. 600 is accepted and stored as draftCents 60000
            // (600 × 100), and the check is named "Written Check ($600)".
            test.run("Alice /checkdefine 600");
            assertEquals(List.of("You need an empty check! You can get one at the ATM.", "Minimum check is $500",
                    "Check amount defined: $600. Complete validation at an ATM."), test.messages("Alice"));
            assertTrue(test.console("inv Alice").get(2).startsWith("  1: 1 kuronomics:check_item [Written Check ($600)] {\"minecraft:custom_data\":{draftCents:60000L}"));
        }
    }

    @Test
    void valShowsOperatorsWhatTheHeldCheckIsWorth() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op");
            test.run("join Bob");
            test.run("give Alice kuronomics:check_item 2");
            // A check written by the old mod carries its worth in dollars; a draft is worth nothing yet.
            test.call(() -> {
                // The two checks land in slots 0 and 1, since /checkdefine on slot 1 succeeds;
                // only slot 0 gets a worth of 750.5 dollars.
                CustomData.update(DataComponents.CUSTOM_DATA, test.player("Alice").getInventory().getItem(0), tag -> tag.putDouble("worth", 750.5));
                return null;
            });
            // The worth of 750.5 is shown as "$750,50".
            test.run("Alice /val");
            test.run("hold Alice 1");
            test.run("Alice /checkdefine 600");
            test.run("Alice /val");
            assertEquals(List.of("$750,50", "Check amount defined: $600. Complete validation at an ATM.", "$0"), test.messages("Alice"));
            test.run("give Bob kuronomics:check_item");
            test.run("Bob /val");
            // Bob is no operator, so /val is not a command he can run.
            assertEquals("Unknown or incomplete command, see below for error", test.messages("Bob").getFirst());
        }
    }
}
