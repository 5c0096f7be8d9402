/*
 * Registers a region as an estate, has Bob buy it, and then checks that WorldGuard lets Bob break
 * a block at POS while it denies Carol both breaking and using it, with its own messages. After a
 * restart the same checks run again, so the region and its new owner must come back from the world
 * folder. The item use goes straight into the server player's game mode, the way a right click on
 * the block would.
 */
package de.norvovex.kuronomics.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import de.norvovex.kuronomics.TestServer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A WorldGuard region registered as an estate and bought: the buyer may build in it, another player may not. */
class EstateProtectionTest {
    private static final String DENIED = "Hey! Sorry, but you can't break that block here.";
    /**
     * This position lies inside the -5..5 region.
     */
    private static final BlockPos POS = new BlockPos(2, 0, 2);

    @TempDir
    Path dir;

    @Test
    void boughtEstateAdmitsOnlyItsBuyer() {
        try (TestServer test = TestServer.start(dir)) {
            test.estate("-5 -5 -5 5 5 5", "100", "Alice op", "Bob", "Carol");
            test.run("Alice /bal add Bob 500");
            test.run("Bob /estate buy");
            assertTrue(test.messages("Bob").contains("◆ ESTATE ◆ You bought plot for $100."), test.messages("Bob").toString());
            assertFalse(test.destroys("Carol", POS));
            assertEquals(DENIED, test.messages("Carol").getLast());
            // An empty-hand use on the top face of POS, aimed at the block's centre, must come
            // back as FAIL.
            assertEquals(InteractionResult.FAIL, test.call(() -> {
                ServerPlayer carol = test.player("Carol");
                return carol.gameMode.useItemOn(carol, carol.serverLevel(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(POS), Direction.UP, POS, false));
            }));
            assertEquals("Hey! Sorry, but you can't use that here.", test.messages("Carol").getLast());
            assertTrue(test.destroys("Bob", POS));
            // The region and its new owner are read again from the world folder.
            test.restart();
            test.run("join Bob");
            test.run("join Carol");
            assertFalse(test.destroys("Carol", POS));
            assertTrue(test.destroys("Bob", POS));
            // None of Bob's successful breaks produced the denial text.
            assertFalse(test.messages("Bob").contains(DENIED));
        }
    }
}
