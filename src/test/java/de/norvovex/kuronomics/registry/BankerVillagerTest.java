package de.norvovex.kuronomics.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.block.MachineKind;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The banker villager: its job at an ATM, its trades, the game rule that closes it, and the old mod's ids. */
class BankerVillagerTest {
    private static final String TEN = "1 item.minecraft.diamond -> 5 $10 Bill";

    @TempDir
    Path dir;

    @Test
    void aVillagerBesideAnAtmBecomesABankerAndTradesDiamondsForCash() {
        try (TestServer test = banker()) {
            test.run("give Alice minecraft:diamond 3");
            test.run("interact Alice 2 0 1");
            assertTrue(test.screen("Alice").containsAll(List.of("Alice's screen: Banker (MerchantScreen)",
                    "  button [" + TEN + "]", "  button [1 item.minecraft.diamond -> 1 $50 Bill]")));
            test.run("click Alice " + TEN);
            test.run("slot Alice 2");
            test.run("close Alice");
            assertEquals(List.of("Alice's inventory (holding slot 0):", "  0: 5 kuronomics:dollar_10 [$10 Bill]", "  1: 2 minecraft:diamond [item.minecraft.diamond]"),
                    test.console("inv Alice"));
        }
    }

    @Test
    void anAtmTakesOneBanker() {
        try (TestServer test = banker()) {
            assertEquals(List.of("Summoned new Villager"), test.console("/summon minecraft:villager 3 0 0"));
            test.run("interact Alice 3 0 0");
            assertEquals(List.of("Alice has no screen open"), test.screen("Alice"));
            test.run("interact Alice 2 0 1");
            assertEquals("Alice's screen: Banker (MerchantScreen)", test.screen("Alice").get(0));
        }
    }

    @Test
    void bankerRefusesToTradeWhileTheGameRuleIsOff() {
        try (TestServer test = banker()) {
            assertEquals(List.of("Gamerule bankervillager is now set to: false"), test.console("/gamerule bankervillager false"));
            test.run("interact Alice 2 0 1");
            assertEquals(List.of("Alice has no screen open"), test.screen("Alice"));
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

    /** A server where Alice (operator) stands by an ATM at 2 0 0 with a villager summoned beside it at 2 0 1. */
    private TestServer banker() {
        TestServer test = TestServer.start(dir);
        test.run("join Alice op");
        test.run("place Alice kuronomics:atm_block 2 0 0");
        test.run("/summon minecraft:villager 2 0 1");
        return test;
    }
}
