/*
 * Checks the banker villager profession, which a villager takes on beside an ATM block, on a test
 * server driven by commands. The banker helper sets up Alice, an ATM at 2 0 0 and a villager at 2
 * 0 1; tests then interact with the villager and read the screen or inventory. offers and text
 * flatten a profession's trade table into one-line strings so the whole table can be compared at
 * once. The bankervillager game rule and the item and block ids of the kuronomy namespace are
 * checked through console commands.
 */
package de.norvovex.kuronomics.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.block.MachineKind;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The banker villager: its job at an ATM, its trades, the game rule that closes it, and the old mod's ids. */
class BankerVillagerTest {
    /**
     * Per-test temp directory for the server's world and config.
     */
    @TempDir
    Path dir;

    @Test
    void aVillagerBesideAnAtmBecomesABankerAndTradesDiamondsForCash() {
        try (TestServer test = banker()) {
            test.run("give Alice minecraft:diamond 3");
            test.run("interact Alice 2 0 1");
            List<String> screen = test.screen("Alice");
            // Either row order is accepted, because the two level-1 offers are listed in random
            // order.
            assertTrue(screen.containsAll(List.of("Alice's screen: Banker (MerchantScreen)", "  item \"$50 Bill\" at 175,72", "  item \"5 $10 Bill\" at 175,92"))
                    || screen.containsAll(List.of("Alice's screen: Banker (MerchantScreen)", "  item \"5 $10 Bill\" at 175,72", "  item \"$50 Bill\" at 175,92")), screen.toString());
            // The offers come in random order: the button of the $10 offer is the row its result is drawn on.
            test.run("click Alice 150 " + (screen.contains("  item \"5 $10 Bill\" at 175,72") ? 80 : 100));
            // Slot 2 is the merchant result slot; taking from it pays one diamond for five $10
            // bills.
            test.run("slot Alice 2");
            test.run("close Alice");
            // Three diamonds minus the one paid leaves 2.
            assertEquals(List.of("Alice's inventory (holding slot 0):", "  0: 5 kuronomics:dollar_10 [$10 Bill]", "  1: 2 minecraft:diamond [item.minecraft.diamond]"),
                    test.console("inv Alice"));
        }
    }

    @Test
    void bankerTradesCashForDiamondsAndVendingMachinesForCash() {
        try (TestServer test = TestServer.start(dir)) {
            // Each string reads level: cost -> result (max uses, xp), as built by offers.
            assertEquals(List.of(
                    "1: 1 diamond -> 5 dollar_10 (100 uses, 1 xp)", "1: 1 diamond -> 1 dollar_50 (50 uses, 1 xp)",
                    "2: 2 diamond -> 1 dollar_100 (50 uses, 1 xp)", "2: 10 diamond -> 1 dollar_500 (25 uses, 3 xp)",
                    "3: 2 dollar_500 -> 1 vending_machine (10 uses, 5 xp)", "3: 2 dollar_500 -> 1 vending_machine_stack (10 uses, 5 xp)"),
                    test.call(() -> offers(test, BankerContent.BANKER.get())));
            // Only the banker has trades here; the jobless profession yields an empty list at
            // every level.
            assertEquals(List.of(), test.call(() -> offers(test, VillagerProfession.NONE)));
        }
    }

    @Test
    void anAtmTakesOneBanker() {
        try (TestServer test = banker()) {
            // A second villager, also beside the ATM, at 3 0 0.
            assertEquals(List.of("Summoned new Villager"), test.console("/summon minecraft:villager 3 0 0"));
            test.run("interact Alice 3 0 0");
            // It does not get the banker job, so no trade screen opens.
            assertEquals(List.of("Alice has no screen open"), test.screen("Alice"));
            test.run("interact Alice 2 0 1");
            assertEquals("Alice's screen: Banker (MerchantScreen)", test.screen("Alice").get(0));
        }
    }

    @Test
    void bankerRefusesToTradeWhileTheGameRuleIsOff() {
        try (TestServer test = banker()) {
            // With the rule off, the existing banker opens no screen.
            assertEquals(List.of("Gamerule bankervillager is now set to: false"), test.console("/gamerule bankervillager false"));
            test.run("interact Alice 2 0 1");
            assertEquals(List.of("Alice has no screen open"), test.screen("Alice"));
        }
    }

    @Test
    void idsOfTheOldModNameTheCurrentContent() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            // Ids in the kuronomy namespace still resolve: the item arrives as
            // kuronomics:dollar_100, and the placed block is the ATM.
            test.run("give Alice kuronomy:dollar_100 2");
            test.run("place Alice kuronomy:atm_block 2 0 0");
            assertEquals(List.of("Alice's inventory (holding slot 0):", "  0: 2 kuronomics:dollar_100 [$100 Bill]"), test.console("inv Alice"));
            assertEquals(ModContent.block(MachineKind.ATM), test.call(() -> test.server().overworld().getBlockState(new BlockPos(2, 0, 0)).getBlock()));
        }
    }

    /** A server where Alice (operator) stands by an ATM at 2 0 0 with a villager summoned beside it at 2 0 1. */
    private TestServer banker() {
        TestServer test = TestServer.start(dir);
        test.run("join Alice op");
        test.run("place Alice kuronomics:atm_block 2 0 0");
        test.run("/summon minecraft:villager 2 0 1");
        return test;
    }

    /** The profession's trades as loaded with the data packs, level by level. */
    private static List<String> offers(TestServer test, VillagerProfession profession) {
        List<String> offers = new ArrayList<>();
        // Levels run from the minimum to the maximum inclusive, giving each line its level prefix.
        for (int level = VillagerData.MIN_VILLAGER_LEVEL; level <= VillagerData.MAX_VILLAGER_LEVEL; level++) {
            for (VillagerTrades.ItemListing listing : VillagerTrades.TRADES.get(profession).get(level)) {
                // No trader entity is passed; the overworld's random supplies any random parts of
                // the offer.
                MerchantOffer offer = listing.getOffer(null, test.server().overworld().getRandom());
                // Only the first cost is printed, so a second cost would not show in the string.
                offers.add(level + ": " + text(offer.getItemCostA().itemStack()) + " -> " + text(offer.getResult())
                        + " (" + offer.getMaxUses() + " uses, " + offer.getXp() + " xp)");
            }
        }
        return offers;
    }

    /**
     * Count and registry path only, so the namespace drops out: kuronomics:dollar_10 prints as
     * dollar_10.
     */
    private static String text(ItemStack stack) { return stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath(); }
}
