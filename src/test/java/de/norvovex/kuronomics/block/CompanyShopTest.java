/*
 * Places company_shop blocks through the test server's commands, then checks who may place, open,
 * manage, pick up and break them, reading both messages and the block in the overworld. test.found
 * and test.hire set up companies and employees before placement. A shop is assigned to a company
 * of its placer. An unassigned shop can only be taken back by its placer, and an assigned shop
 * resists breaking by outsiders.
 */
package de.norvovex.kuronomics.block;

import static de.norvovex.kuronomics.block.Drops.dropped;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Company shops: assignment to the placer's company, what its staff may do, and the protection of assigned shops. */
class CompanyShopTest {
    /**
     * The same position the commands address as "2 0 0".
     */
    private static final BlockPos POS = new BlockPos(2, 0, 0);

    @TempDir
    Path dir;

    @Test
    void companyShopGoesToItsPlacersCompanyWhoseEmployeesStockButNeitherPlaceNorRemoveIt() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("join Bob");
            test.run("join Carol");
            test.found("Alice", "Acme");
            test.run("place Alice kuronomics:company_shop 2 0 0");
            // Placing the shop adds no chat message of its own: the founding message is still the
            // last one.
            assertEquals("Founded Acme.", test.messages("Alice").getLast());
            test.run("use Alice 2 0 0");
            // The shop's screen shows Alice, the founder, a 35-wide X button that Bob never gets.
            assertTrue(test.console("screen Alice").contains("  button [X] at 331,188 35x20"));
            test.run("close Alice");
            test.hire("Alice", "Bob");
            test.run("give Bob kuronomics:company_shop");
            test.run("place Bob kuronomics:company_shop 0 0 2");
            assertEquals("Employees can stock company shops, but cannot place them.", test.messages("Bob").getLast());
            // The refused placement leaves the block at 0 0 2 empty.
            assertTrue(test.call(() -> test.server().overworld().getBlockState(new BlockPos(0, 0, 2)).isAir()));
            test.run("use Bob 2 0 0");
            assertFalse(test.console("screen Bob").stream().anyMatch(line -> line.startsWith("  button [X] at ")));
            // Bob may not remove the shop, yet the shop entity still lets him manage it.
            assertTrue(test.call(() -> ((MachineBlockEntity) test.server().overworld().getBlockEntity(POS)).canManage(test.player("Bob"))));
            // Not even a player in creative mode breaks another company's shop; its CEO in creative mode breaks it while it is empty.
            test.run("/gamemode creative Carol");
            assertEquals(List.of("Carol could not break kuronomics:company_shop at 2 0 0"), test.console("break Carol 2 0 0"));
            test.run("/gamemode creative Alice");
            test.run("break Alice 2 0 0");
            assertTrue(test.call(() -> test.server().overworld().getBlockState(POS).isAir()));
        }
    }

    @Test
    void unassignedCompanyShopSaysWhyAndItsPlacerPicksItBackUpSneakingEmptyHanded() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("join Bob");
            test.run("give Alice minecraft:diamond");
            test.run("place Alice kuronomics:company_shop 2 0 0");
            // Alice has no company, so the shop stays unassigned.
            assertEquals(List.of("You need Manager or higher to assign this shop. Sneak-right-click to pick it back up."), test.messages("Alice"));
            test.run("use Bob 2 0 0 sneak");
            assertEquals(List.of("This shop is not assigned yet."), test.messages("Bob"));
            // Alice's hand holds the diamond, so this sneak-use does not pick up the shop.
            test.run("use Alice 2 0 0 sneak");
            assertFalse(test.call(() -> test.server().overworld().getBlockState(POS).isAir()));
            // Slot 1 is empty, so the next sneak-use is empty-handed and returns the shop as a
            // dropped item.
            test.run("hold Alice 1");
            test.run("use Alice 2 0 0 sneak");
            assertTrue(test.call(() -> test.server().overworld().getBlockState(POS).isAir()));
            assertEquals(List.of("1 kuronomics:company_shop"), dropped(test));
        }
    }

    @Test
    void placerOfSeveralCompaniesPicksTheCompanyForTheShop() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.found("Alice", "Acme");
            test.found("Alice", "Bolt");
            test.run("place Alice kuronomics:company_shop 2 0 0");
            assertEquals(List.of("Alice's screen: Assign Company Shop (MarketScreen)", "  button [Acme] at 142,107 196x20", "  button [Assign Shop] at 142,137 196x20"),
                    test.console("screen Alice").subList(0, 3));
            // The company button steps through her companies.
            test.run("click Alice Acme");
            // One click on the company button moved the choice from Acme to Bolt, so the shop goes
            // to Bolt.
            test.run("click Alice Assign Shop");
            assertEquals("Alice's screen: Company Shop (MachineScreen)", test.console("screen Alice").getFirst());
            assertEquals("Bolt", test.call(() -> ((MachineBlockEntity) test.server().overworld().getBlockEntity(POS)).company().name()));
        }
    }
}
