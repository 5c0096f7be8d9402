package de.norvovex.kuronomics.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.block.MachineKind;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The banker villager: its trades, the game rule that closes it, and the old mod's ids. */
class BankerVillagerTest {
    @TempDir
    Path dir;

    @Test
    void bankerTradesCashForDiamondsAndVendingMachinesForCash() {
        try (TestServer test = TestServer.start(dir)) {
            assertEquals(List.of(
                    "1: 1 diamond -> 5 dollar_10 (100 uses, 1 xp)", "1: 1 diamond -> 1 dollar_50 (50 uses, 1 xp)",
                    "2: 2 diamond -> 1 dollar_100 (50 uses, 1 xp)", "2: 10 diamond -> 1 dollar_500 (25 uses, 3 xp)",
                    "3: 2 dollar_500 -> 1 vending_machine (10 uses, 5 xp)", "3: 2 dollar_500 -> 1 vending_machine_stack (10 uses, 5 xp)"),
                    test.call(() -> offers(test, BankerContent.BANKER.get())));
            assertEquals(List.of(), test.call(() -> offers(test, VillagerProfession.NONE)));
        }
    }

    @Test
    void bankerRefusesToTradeWhileTheGameRuleIsOff() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            assertEquals(List.of(InteractionResult.PASS, InteractionResult.FAIL, InteractionResult.PASS), test.call(() -> {
                ServerPlayer alice = test.player("Alice");
                Villager banker = villager(test, BankerContent.BANKER.get()), farmer = villager(test, VillagerProfession.NONE);
                InteractionResult open = alice.interactOn(banker, InteractionHand.MAIN_HAND);
                test.server().getGameRules().getRule(BankerContent.ENABLED).set(false, test.server());
                return List.of(open, alice.interactOn(banker, InteractionHand.MAIN_HAND), alice.interactOn(farmer, InteractionHand.MAIN_HAND));
            }));
        }
    }

    @Test
    void idsOfTheOldModNameTheCurrentContent() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("give Alice kuronomy:dollar_100 2");
            test.run("place Alice kuronomy:atm_block 2 0 0");
            assertEquals(List.of("Alice's inventory (holding slot 0):", "  0: 2 kuronomics:dollar_100 [$100 Bill]"), test.console("inv Alice"));
            assertEquals(ModContent.block(MachineKind.ATM), test.call(() -> test.server().overworld().getBlockState(new BlockPos(2, 0, 0)).getBlock()));
        }
    }

    private static Villager villager(TestServer test, VillagerProfession profession) {
        Villager villager = new Villager(EntityType.VILLAGER, test.server().overworld());
        villager.setVillagerData(new VillagerData(profession, 1));
        return villager;
    }

    /** The profession's trades as loaded with the data packs, level by level. */
    private static List<String> offers(TestServer test, VillagerProfession profession) {
        List<String> offers = new ArrayList<>();
        for (int level = VillagerData.MIN_VILLAGER_LEVEL; level <= VillagerData.MAX_VILLAGER_LEVEL; level++) {
            for (VillagerTrades.ItemListing listing : VillagerTrades.TRADES.get(profession).get(level)) {
                MerchantOffer offer = listing.getOffer(null, test.server().overworld().getRandom());
                offers.add(level + ": " + text(offer.getItemCostA().itemStack()) + " -> " + text(offer.getResult())
                        + " (" + offer.getMaxUses() + " uses, " + offer.getXp() + " xp)");
            }
        }
        return offers;
    }

    private static String text(ItemStack stack) { return stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath(); }
}
