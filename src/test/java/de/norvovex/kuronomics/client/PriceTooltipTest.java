/*
 * Puts four diamonds with hand-made name and price data into Alice's inventory on the server and
 * lets them sync. It then reads each one's tooltip on her client. Priced stacks store dollars as a
 * double under "price", and their names may end in " | $<price>".
 */
package de.norvovex.kuronomics.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.norvovex.kuronomics.TestServer;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The price line the client adds to item tooltips, for stacks priced by the old mod. */
class PriceTooltipTest {
    @TempDir
    Path dir;

    @Test
    void oldPricesShowWithoutTheirNameLabelAndBrokenOnesAreFlagged() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.call(() -> {
                var inventory = test.player("Alice").getInventory();
                // The " | $3.00" part of the name is hidden and shown as its own "Price: $3,00"
                // line.
                inventory.setItem(0, priced("Gem | $3.00", 3.0));
                // A price of 0.0 still counts as a price and shows as "$0,00".
                inventory.setItem(1, priced("Gem", 0.0));
                // NaN shows as "Invalid price" instead of an amount.
                inventory.setItem(2, priced("Gem", Double.NaN));
                // An unpriced diamond gets no price line and keeps its translation key.
                inventory.setItem(3, new ItemStack(Items.DIAMOND));
                return null;
            });
            test.run(""); // lets the inventory reach the client
            // Each slot's tooltip becomes a list of plain strings, in slot order 0 to 3.
            assertEquals(List.of(List.of("Gem", "Price: $3,00"), List.of("Gem", "Price: $0,00"), List.of("Gem", "Invalid price"),
                    List.of("item.minecraft.diamond")), test.onClient("Alice", minecraft -> List.of(0, 1, 2, 3).stream()
                    .map(slot -> Screen.getTooltipFromItem(minecraft, minecraft.player.getInventory().getItem(slot)).stream().map(Component::getString).toList())
                    .toList()));
        }
    }

    private static ItemStack priced(String name, double dollars) {
        ItemStack stack = new ItemStack(Items.DIAMOND);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        // Dollars are stored as a double, unlike the whole-cent long that /price writes.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putDouble("price", dollars));
        return stack;
    }
}
