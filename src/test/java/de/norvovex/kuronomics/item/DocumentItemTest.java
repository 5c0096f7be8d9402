/*
 * Exercises the document items on a test server. Passes are given, used and sneak-used, and the
 * results are read back as chat messages, a dump of the client's screen and the client-side
 * tooltip. The holder's first use stamps a pass, and later uses open the viewer instead, so the
 * order of the use commands in each test matters. The last test edits the main config file and
 * reloads it twice, to show that a broken file leaves the previous city names in force.
 */
package de.norvovex.kuronomics.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.registry.ModContent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ID cards and the driver's license: validation on first use, the viewer screen, tooltips and the configured city names. */
class DocumentItemTest {
    /**
     * Fixed once when the class loads, in ISO form, which is the form the validation date is shown
     * in.
     */
    private static final String TODAY = LocalDate.now().toString();

    @TempDir
    Path dir;

    @Test
    void firstUseValidatesThePassAndLaterUsesShowIt() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("give Alice kuronomics:id1");
            // The holder's first use validates the pass; the second use below opens the viewer and
            // sends no message, so the message count stays at one.
            test.run("useitem Alice");
            assertEquals(List.of("Pass successfully validated."), test.messages("Alice"));
            // Six tooltip lines: item name, holder, validation date, city, occupation and the
            // quoted entry line.
            assertEquals(List.of("Blue ID Card", "Alice", TODAY, "Blue city", "Unemployed", "\"no entry\""), tooltip(test, "Alice"));
            test.run("useitem Alice");
            assertEquals(List.of("Alice's screen: Blue ID Card (DocumentScreen)", "  text \"Name:\" at 207,94", "  text \"Alice\" at 252,94",
                    "  text \"City:\" at 207,112", "  text \"Blue city\" at 252,112", "  text \"Occ.:\" at 207,130", "  text \"Unemployed\" at 252,130",
                    "  text \"Date Created:\" at 162,157", "  text \"" + TODAY + "\" at 252,157"), test.console("screen Alice"));
            assertEquals(1, test.messages("Alice").size());
        }
    }

    @Test
    void onlyItsOwnerRevalidatesAPassAndTheLicenseShowsItsOwnFields() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("join Bob");
            test.run("give Alice kuronomics:drivers_license");
            test.run("useitem Alice");
            // Alice hands her license to Bob: using it, even sneaking, only shows Alice's data.
            test.call(() -> test.player("Bob").getInventory().add(test.player("Alice").getInventory().removeItemNoUpdate(0)));
            test.run("use Bob 1 0 0 sneak");
            assertEquals(List.of("Bob's screen: Driver's License (DocumentScreen)", "  text \"Name:\" at 207,94", "  text \"Alice\" at 252,94",
                    "  text \"Date:\" at 207,112", "  text \"" + TODAY + "\" at 252,112", "  text \"Occ.:\" at 207,130", "  text \"Unemployed\" at 252,130"),
                    test.console("screen Bob"));
            test.run("close Bob");
            // Bob is not the owner, so nothing was validated and no message reached him.
            assertEquals(List.of(), test.messages("Bob"));
            assertEquals("Driver's License", test.call(() -> Prices.data(test.player("Bob").getInventory().getItem(0)).getString("ship")));
            // A pass from the old mod keeps a job summary in its status; only the job's name is shown.
            test.call(() -> {
                // Index 2 is the item whose tooltip reads Red ID Card; its data is written by
                // hand, with a status holding a whole job summary.
                ItemStack old = new ItemStack(ModContent.DOCUMENTS.get(2).get());
                CustomData.update(DataComponents.CUSTOM_DATA, old, tag -> {
                    tag.putString("uuid", test.player("Alice").getStringUUID());
                    tag.putString("name", "Alice");
                    tag.putString("date", "2020-01-01");
                    tag.putString("status", "Miner | STATIC | Base: $50");
                });
                // Alice's slot 0 was emptied above, so the old pass lands there, where the tooltip
                // helper reads it.
                return test.player("Alice").getInventory().add(old);
            });
            // Such a pass shows only four lines, with no city and no entry line, and only Miner
            // out of its status.
            assertEquals(List.of("Red ID Card", "Alice", "2020-01-01", "Miner"), tooltip(test, "Alice"));
            // Sneaking, the owner validates her pass again; it keeps the date of its first validation.
            test.run("use Alice 1 0 0 sneak");
            assertEquals(List.of("Pass successfully validated.", "Pass successfully validated."), test.messages("Alice"));
            // Validating again adds the city and replaces the stored summary with the current
            // occupation, while the date stays 2020-01-01.
            assertEquals(List.of("Red ID Card", "Alice", "2020-01-01", "Red city", "Unemployed", "\"no entry\""), tooltip(test, "Alice"));
        }
    }

    @Test
    void cityNamesComeFromTheConfigAndAFailedReloadKeepsThePreviousOnes() throws IOException {
        try (TestServer test = TestServer.start(dir)) {
            Path config = dir.resolve("config/economy/economy_config.toml");
            String text = Files.readString(config);
            // The first reload succeeds, and the first city becomes Harbor.
            Files.writeString(config, text.replace("\"Blue city\"", "\"Harbor\""));
            test.run("/reloadec");
            // Built from the original text, this file no longer contains Harbor, so seeing Harbor
            // later proves the failed reload kept the configuration loaded before it.
            Files.writeString(config, text.replace("[cities]", "[towns]"));
            test.run("/reloadec");
            List<String> console = test.messages(TestServer.CONSOLE);
            // The console gets one line per reload: the success first, then the refusal.
            assertEquals("Kuronomics config reloaded.", console.get(0));
            assertTrue(console.get(1).startsWith("Cannot load ") && console.get(1).endsWith("previous configuration retained on reload"), console.get(1));
            test.run("join Alice");
            test.run("give Alice kuronomics:id1");
            test.run("useitem Alice");
            // Index 3 of the tooltip is the city line, after item name, holder and date.
            assertEquals("Harbor", tooltip(test, "Alice").get(3));
        }
    }

    /** The tooltip of the stack in the player's hotbar slot 0, as the player's client shows it. */
    private static List<String> tooltip(TestServer test, String player) {
        test.run(""); // lets the inventory reach the client
        // Runs on the player's client and builds the tooltip as the game does for a hovered item,
        // flattened to plain strings.
        return test.onClient(player, minecraft -> Screen.getTooltipFromItem(minecraft, minecraft.player.getInventory().getItem(0))
                .stream().map(Component::getString).toList());
    }
}
